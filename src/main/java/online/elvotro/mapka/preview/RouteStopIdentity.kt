/*
 * Picks the marker label, title and colours for a stop by its position.
 */
package online.elvotro.mapka.preview

data class RouteStopIdentity(
    val label: String,
    val title: String,
    val color: String,
    val ink: String
)

fun routeStopIdentity(
    index: Int,
    count: Int,
    hasStart: Boolean,
    hasFinish: Boolean,
): RouteStopIdentity {
    require(index in 0 until count)
    if (index == 0 && hasStart) {
        return RouteStopIdentity("А", "Старт", "#329452", "#081C16")
    }
    if (index == count - 1 && hasFinish) {
        return RouteStopIdentity("Б", "Финиш", "#C8814D", "#081C16")
    }
    /**
     * Without a start marker, numbering begins at 1, so index 0 becomes stop 1.
     */
    val number = index + if (hasStart) 0 else 1
    return RouteStopIdentity(number.toString(), "Остановка $number", "#194B40", "#FFFFFF")
}
