/*
 * Restores a saved route from JSON into the routing model. The route is parsed on the default
 * dispatcher, then points, mode and options are copied in. Any non-cancellation failure ends in
 * clearing and reopening the model with an error message. The ticket is checked against the
 * model's epoch before anything is written.
 */
package online.elvotro.mapka.preview

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CoroutineScope.restoreSavedRoute(
    obj: JSONObject,
    ticket: Long,
    model: RoutingViewModel,
) {
    try {
        val route = obj.getJSONObject("route")
        // Parsing runs on Dispatchers.Default, off the caller's thread; ensureActive afterwards
        // stops work if the coroutine was cancelled meanwhile.
        val result = withContext(Dispatchers.Default) { RouteResult.parse(route) }
        ensureActive()
        // A changed epoch means a newer request owns the model, so this result is discarded.
        if (ticket != model.epoch) return
        // Entries and points are paired by index, and zip stops at the shorter array. An entry
        // with object_id is labelled as a map object. Blank ids become null.
        model.assignPoints(
            route.getJSONArray("entries").objects().zip(route.getJSONArray("points").objects())
                .map { (entry, point) ->
                    RoutePoint(
                        point.getDouble("latitude"),
                        point.getDouble("longitude"),
                        if (entry.has("object_id")) {
                            "Объект на карте"
                        } else {
                            "Сохранённая точка"
                        },
                        entry.optString("object_id").takeIf { it.isNotBlank() },
                        entry.optString("collection_id").takeIf { it.isNotBlank() },
                    )
                },
        )
        model.mode = route.getString("mode")
        // An unknown mode throws here; the generic catch then treats it like any parse failure.
        require(model.mode in listOf("auto", "pedestrian", "bicycle"))
        model.bicycle = BicyclePreferences.read(route.getJSONObject("options"))
        model.avoidFerries = route.getJSONObject("options").optBoolean("avoid_ferries")
        model.avoidTolls = route.getJSONObject("options").optBoolean("avoid_tolls")
        model.result = result
        model.busy = false
        model.message = "Сохранённая линия. Обновление OSM не меняет её автоматически."
        model.verifyAccess()
        return
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (_: Exception) {
        // restoreSavedRoute reports the failure to the user.
    }
    // Only the request still owning the epoch resets the model and shows the failure.
    if (ticket == model.epoch) {
        model.clear()
        model.open()
        model.message = "Не удалось открыть сохранённый маршрут."
    }
}
