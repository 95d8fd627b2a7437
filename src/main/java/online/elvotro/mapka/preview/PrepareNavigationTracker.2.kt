package online.elvotro.mapka.preview

/**
 * Car direction ordering applies only in "auto" mode, bicycle safety only in "bicycle" mode.
 */
internal fun RoutingViewModel.prepareNavigationTracker(route: RouteResult): NavigationProgressTracker =
    NavigationProgressTracker(
        route.coordinates,
        route.instructions.map { it.begin },
        mode == "auto",
        route.distance,
        route.seconds,
        mode == "bicycle",
    )
