package online.elvotro.mapka.preview

import org.json.JSONObject

/**
 * Sorts JSON track points by their "time" value, earliest first.
 */
internal class TrackPointTimeComparator : Comparator<JSONObject> {
    override fun compare(
        o1: JSONObject,
        o2: JSONObject,
    ): Int {
        return compareValues(o1.getLong("time"), o2.getLong("time"))
    }
}
