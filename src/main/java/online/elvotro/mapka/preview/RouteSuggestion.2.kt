package online.elvotro.mapka.preview

fun collectionRoutePoints(selected: List<RoutePoint>, roundTrip: Boolean): List<RoutePoint>
{
    // A round trip allows at most 9 stops because a copy of the first is appended, capping the
    // result at 10.
    require(selected.size in 2 .. if (roundTrip) 9 else 10)
    require(selected.all { it.objectId != null && it.collectionId != null })
    require(selected.map { it.objectId }.distinct().size == selected.size)
    require(selected.map { it.collectionId }.distinct().size == 1)

    return selected + if (roundTrip) listOf(
        selected.first().copy(
            label = "Возврат: ${selected.first().label}",
        ),
    ) else emptyList()
}
