/*
 * Runs an opt-in background check for calendar notices tied to the signed-in account. Private
 * preferences hold the on/off flag, the account it was turned on for, and one notice cursor per
 * account. enable and accountChanged schedule or cancel a persisted periodic job served by
 * CalendarNoticeJob. poll fetches notices after the saved cursor, posts at most one notification
 * and then advances the cursor.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.TimeUnit

object CalendarNotifications {
  private const val CHANNEL = "calendar-v1"
  private const val JOB = 6301
  private const val NOTICE = 6302

  private fun prefs(c: Context) =
    c.getSharedPreferences("calendar-notifications-v1", Context.MODE_PRIVATE)

  /**
   * Null when no session is stored or it has no user id; any exception while reading is also
   * turned into null.
   */
  private fun user(c: Context): String? = runCatching {
    AccountStore(c).read()?.getJSONObject("user")?.getString("id")
  }.getOrNull()

  /**
   * Becomes false as soon as another user signs in, without the stored flag being touched.
   */
  fun enabled(c: Context) =
    prefs(c).getBoolean("enabled", false) &&
      prefs(c).getString("user", null) == user(c) &&
      user(c) != null

  fun enable(c: Context, on: Boolean) {
    val account = user(c)
    prefs(c).edit()
      .putBoolean("enabled", on && account != null)
      .putString("user", account)
      .apply()
    val scheduler = c.getSystemService(JobScheduler::class.java)
    // Scheduling again with the same job id replaces the earlier job, so repeated calls keep a
    // single job.
    if (on && account != null) {
      val job = JobInfo.Builder(JOB, ComponentName(c, CalendarNoticeJob::class.java))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(TimeUnit.MINUTES.toMillis(15))
        .setPersisted(true)
        .build()
      scheduler.schedule(job)
    } else {
      // Turning the setting off, or having no account, removes both the job and any posted notice.
      scheduler.cancel(JOB)
      c.getSystemService(NotificationManager::class.java).cancel(NOTICE)
    }
  }

  fun accountChanged(c: Context) {
    c.getSystemService(NotificationManager::class.java).cancel(NOTICE)
    // The notice is always dropped; the job is scheduled again when the setting matches the new
    // account, and cancelled otherwise.
    if (enabled(c)) enable(c, true) else c.getSystemService(JobScheduler::class.java).cancel(JOB)
  }

  suspend fun poll(c: Context) {
    if (!enabled(c)) return
    val session = AccountStore(c).read() ?: return
    val account = session.getJSONObject("user").getString("id")
    val token = session.getString("token")
    val p = prefs(c)
    // The cursor is kept per account, so switching users never reuses another user's position; it
    // is 0 until a first save.
    val after = p.getLong("after-$account", 0)
    val body = AccountApi().request("calendar/notices?after=$after", token = token)
    val notices = body.getJSONArray("notices").objects()
    // The request suspends; if the setting was switched off or the session token changed
    // meanwhile, the results are dropped without notifying or moving the cursor.
    if (!enabled(c)) return
    val live = AccountStore(c).read()
    if (live?.optString("token") != token) return
    val fresh = notices.firstOrNull {
      !it.optBoolean("read") && it.optString("kind") != "unavailable"
    }
    if (fresh != null) {
      // Returning here skips the cursor update below, so the same notices are checked again on the
      // next run.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) return
      val manager = c.getSystemService(NotificationManager::class.java)
      manager.createNotificationChannel(
        NotificationChannel(
          CHANNEL,
          "События и напоминания",
          NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { lockscreenVisibility = Notification.VISIBILITY_PRIVATE },
      )
      if (!manager.areNotificationsEnabled()) return
      val open = PendingIntent.getActivity(
        c,
        NOTICE,
        Intent(c, MainActivity::class.java).setAction("CALENDAR_NOTICES"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      // A fixed id makes a newer notification replace the previous one instead of stacking.
      manager.notify(
        NOTICE,
        Notification.Builder(c, CHANNEL)
          .setSmallIcon(R.drawable.ic_mapk_monochrome)
          .setContentTitle("Mapk · календарь")
          .setContentText("Есть новые сообщения о событиях. Откройте календарь.")
          .setContentIntent(open)
          .setAutoCancel(true)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .build(),
      )
    }
    // Runs whether or not anything was posted, so the next poll asks only for notices after the
    // last id in this response.
    notices.lastOrNull()?.let {
      p.edit().putLong("after-$account", it.getLong("id")).apply()
    }
  }
}
