/*
 * Runs the foreground location service that keeps geolocation work alive while GeoRuntime still
 * needs it in the background. onCreate registers the two notification channels, and every start
 * command builds a fresh ongoing notification from GeoRuntime state. The "STOP" and "STOP_NAV"
 * actions come from this service's own notification buttons. Each path that ends the service calls
 * stopSelf, and onDestroy then reports the stop, so GeoRuntime gets serviceStarted, serviceFailed
 * and serviceStopped calls that follow the service's lifecycle.
 */
package online.elvotro.mapka.preview

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class GeoService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Both channels must exist before the "geo-running" notification is posted in
        // onStartCommand; creating an existing channel again on a later onCreate is allowed.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("geo-running", "Геолокация Mapk", NotificationManager.IMPORTANCE_LOW),
        )
        manager.createNotificationChannel(
            NotificationChannel("geo-zones", "События геозон", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // "Выключить всё" stops all sharing and ends the service without posting the notification
        // again.
        if (intent?.action == "STOP") {
            GeoRuntime.stopAll()
            stopSelf()
            return START_NOT_STICKY
        }
        // Only route navigation ends here; if other background work remains, control falls through
        // and rebuilds the notification without the route button.
        if (intent?.action == "STOP_NAV") {
            GeoRuntime.navigationStop?.invoke()
            if (!GeoRuntime.backgroundNeeded()) {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        val stop = PendingIntent.getService(
            this,
            2,
            Intent(this, GeoService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val open = PendingIntent.getActivity(
            this,
            3,
            Intent(this, MainActivity::class.java)
                .setAction(if (GeoRuntime.navigationActive) "ROUTE_NAV" else "GEO_SETTINGS")
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(this, "geo-running")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Mapk · геолокация включена")
            .setContentText(GeoRuntime.backgroundDescription())
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Выключить всё", stop).build())
        // The "Завершить маршрут" button is added only while navigation is active.
        if (GeoRuntime.navigationActive) {
            val stopNavigation = PendingIntent.getService(
                this,
                4,
                Intent(this, GeoService::class.java).setAction("STOP_NAV"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    "Завершить маршрут",
                    stopNavigation,
                ).build(),
            )
        }
        val notification = builder.build()
        // Any RuntimeException from going foreground is reported to GeoRuntime, and the service
        // stops instead of crashing.
        try {
            // Only Android Q and later accept a foreground service type, so older versions use the
            // untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(410, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(410, notification)
            }
        } catch (e: RuntimeException) {
            GeoRuntime.serviceFailed(e)
            stopSelf()
            return START_NOT_STICKY
        }
        // Checked after startForeground, so a start that finds no remaining background work still
        // goes foreground and then stops at once.
        if (!GeoRuntime.backgroundNeeded()) {
            stopSelf()
            return START_NOT_STICKY
        }
        GeoRuntime.serviceStarted()
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // runs again only when started anew.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        GeoRuntime.serviceStopped()
        super.onDestroy()
    }
}
