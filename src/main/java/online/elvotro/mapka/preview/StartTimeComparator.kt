/*
 * Sorts event objects by the plain text of their start field; a missing start sorts first.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject
import kotlin.comparisons.compareValues

class StartTimeComparator : Comparator<JSONObject> {
  override fun compare(a: JSONObject, b: JSONObject) =
    compareValues(a.optString("start"), b.optString("start"))
}
