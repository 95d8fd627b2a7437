/*
 * Holds the state for choosing point objects from one collection to build a route, and exposes it
 * to Compose. bind attaches the account, and open resets the state before starting refresh, which
 * runs load in a coroutine. load fetches the collection header and one page of point objects, and
 * fetches again each point already selected. A generation counter lets close and hiding the screen
 * make an unfinished load drop its results. The selection edits are refused while busy or
 * checking, and a refresh given a ready callback hands off two or more points and then clears the
 * state.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class CollectionTripViewModel : ViewModel() {
  private lateinit var account: AccountViewModel
  var id by mutableStateOf<String?>(null)
    private set
  var name by mutableStateOf("")
    private set
  var rows by mutableStateOf<List<org.json.JSONObject>>(emptyList())
    private set
  var selected by mutableStateOf<List<RoutePoint>>(emptyList())
    private set
  private var cursor: String? = null
  var next by mutableStateOf<String?>(null)
    private set
  var busy by mutableStateOf(false)
    private set
  var checking by mutableStateOf(false)
    private set
  var message by mutableStateOf<String?>(null)
    private set
  var roundTrip by mutableStateOf(false)
    private set
  private var identity = ""
  private var generation = 0
  private var job: Job? = null

  fun bind(value: AccountViewModel, key: String) {
    account = value
    // Only a different key clears the state; with the same key the selection stays and only the
    // account is replaced.
    if (identity != key) {
      close()
      identity = key
    }
  }

  fun close() {
    // Raising generation makes a running load see a stale ticket and skip its writes, even if the
    // cancel comes too late.
    generation++
    job?.cancel()
    id = null
    name = ""
    rows = emptyList()
    selected = emptyList()
    cursor = null
    next = null
    busy = false
    checking = false
    message = null
    roundTrip = false
  }

  fun open(cid: String) {
    close()
    id = cid
    refresh()
  }

  private fun point(row: JSONObject, collection: String): RoutePoint {
    require(row.optString("geometry_kind", "point") == "point")
    val coordinate = row.getJSONObject("point")
    return RoutePoint(
      latitude = coordinate.getDouble("latitude"),
      longitude = coordinate.getDouble("longitude"),
      label = row.getString("title"),
      objectId = row.getString("id"),
      collectionId = collection,
    )
  }

  private suspend fun load(collection: String) {
    val header = account.objectRequest("collections/$collection")
      .getJSONObject("collection")
    // A null cursor requests the first page; otherwise the cursor goes in the after query
    // parameter.
    val pageCursor = cursor?.let { "&after=$it" }.orEmpty()
    val response = account.objectRequest(
      "collections/$collection/objects?geometry_kind=point$pageCursor",
    )

    // Re-fetch every already selected point so stale entries fail the load.
    val refreshed = selected.map { cached ->
      val objectRow = account.objectRequest(
        "collections/$collection/objects/${cached.objectId}",
      ).getJSONObject("object")
      // point() throws when geometry_kind is not point, and refresh treats that like any other
      // failure, so the selection is cleared.
      point(objectRow, collection)
    }
    // No state is written until every request has succeeded and the coroutine is still active, so
    // a cancelled or failed load leaves the old values untouched.
    ensureActiveContext()
    name = header.getString("name")
    rows = response.getJSONArray("objects").objects()
    // A missing field gives an empty string, and the literal text null is also read as having no
    // next page.
    next = response.optString("next").takeIf {
      it.isNotBlank() && it != "null"
    }
    selected = refreshed
  }

  private suspend fun ensureActiveContext() {
    coroutineContext.ensureActive()
  }

  fun refresh(
    after: String? = cursor,
    ready: ((List<RoutePoint>, Boolean) -> Unit)? = null,
  ) {
    val collection = id ?: return
    // A refresh that comes while another is running is ignored, and so is one that comes before
    // bind.
    if (busy || !::account.isInitialized) return
    // The default after is the current cursor, so a plain refresh reloads the same page.
    cursor = after
    busy = true
    checking = true
    message = null
    // Results of a load started before a later close or hide are dropped.
    val ticket = generation
    job = viewModelScope.launch {
      try {
        load(collection)
        ensureActive()
        if (ticket == generation) {
          checking = false
          // The points and the roundTrip flag are captured before close clears them; with fewer
          // than two points, ready is not called and the state stays.
          if (ready != null && selected.size >= 2) {
            val points = selected
            val loop = roundTrip
            close()
            ready(points, loop)
          }
        }
      } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it is not reported as an access failure; finally still runs.
        throw cancellation
      } catch (throwable: Exception) {
        if (ticket == generation) {
          checking = false
          rows = emptyList()
          selected = emptyList()
          name = ""
          next = null
          message = (if (throwable is AccountProblem) throwable.message else
            "Не удалось подтвердить доступ. Проверьте связь.") +
            " Выберите объекты заново; маршрут не изменён."
        }
      } finally {
        // After close or hide the generation has moved on, so an old load must not reset busy for
        // the new state.
        if (ticket == generation) busy = false
      }
    }
  }

  fun visibility(visible: Boolean) {
    if (id == null) return
    if (visible) {
      refresh()
    } else {
      generation++
      job?.cancel()
      busy = false
      // checking stays true while the screen is hidden, which blocks edits until a refresh after
      // it becomes visible finishes.
      checking = true
    }
  }

  fun toggle(obj: JSONObject) {
    if (busy || checking) return
    val collection = id ?: return
    val objectId = obj.getString("id")
    if (selected.any { it.objectId == objectId }) {
      selected = selected.filterNot { it.objectId == objectId }
      return
    }
    // The return to the start counts as a point, so the limit is 9 in a round trip: with 9
    // selected, a 10th is refused.
    if (selected.size < if (roundTrip) 9 else 10) {
      selected = selected + point(obj, collection)
    } else {
      message = "Не больше 10 точек, включая возврат к началу. " +
        "Уберите одну остановку самостоятельно."
    }
  }

  fun move(index: Int, delta: Int) {
    if (busy || checking) return
    val destination = index + delta
    if (destination !in selected.indices || index !in selected.indices) return
    val updated = selected.toMutableList()
    // Given the list [A,B,C], index 0 and delta 1: removeAt takes A, and add puts it at index 1,
    // giving [B,A,C].
    updated.add(destination, updated.removeAt(index))
    selected = updated
  }

  fun remove(index: Int) {
    if (!busy && !checking) {
      // An index outside the list leaves the selection unchanged.
      selected = selected.filterIndexed { remaining, _ -> remaining != index }
    }
  }

  fun loop(value: Boolean) {
    if (busy || checking) return
    // Turning the round trip on needs 9 or fewer points; turning it off is always allowed.
    if (value && selected.size > 9) {
      message = "Для возврата к началу оставьте не больше 9 выбранных объектов."
    } else {
      roundTrip = value
    }
  }

}
