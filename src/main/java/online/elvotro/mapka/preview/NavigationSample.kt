package online.elvotro.mapka.preview

/** Текущая навигационная частица. */
data class NavigationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val elapsed: Long,
    val bearing: Double? = null,
)
