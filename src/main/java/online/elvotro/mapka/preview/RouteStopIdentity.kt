package online.elvotro.mapka.preview

/**
 * Equality and copy cover all four strings.
 */
data class RouteStopIdentity(
    val label: String,
    val title: String,
    val color: String,
    val ink: String
)
