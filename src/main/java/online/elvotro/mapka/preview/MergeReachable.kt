/*
 * Merges both lists, a new entry replacing an old one with the same objectId, sorted by seconds
 * then objectId.
 */
package online.elvotro.mapka.preview

fun mergeReachable(old: List<ReachableObject>, new: List<ReachableObject>): List<ReachableObject> {
    val result = (old + new).associateBy { it.point.objectId }.values
        .sortedWith(compareBy<ReachableObject> { it.seconds }.thenBy { it.point.objectId })
    // Throws IllegalArgumentException above 200 objects instead of truncating.
    require(result.size <= 200)
    return result
}
