package online.elvotro.mapka.preview

/**
 * Car direction ordering applies only in "auto" mode, bicycle safety only in "bicycle" mode.
 */
internal fun RoutingViewModel.prepareNavigationTracker(route: RouteResult): NavigationProgressTracker =
    NavigationProgressTracker(
        coordinates = route.coordinates,
        instructionStarts = route.instructions.map { it.begin },
        carDirectionOrder = mode == "auto",
        totalMeters = route.distance,
        totalSeconds = route.seconds,
        bicycleSafety = mode == "bicycle",
    )
