package online.elvotro.mapka.preview

/**
 * Mode flags are exact string matches, so "pedestrian" passes false for both.
 */
internal suspend fun prepareNavigationTracker(
    parsed: RouteResult,
    model: RoutingViewModel,
): NavigationProgressTracker =
    NavigationProgressTracker(
        parsed.coordinates,
        parsed.instructions.map { step -> step.begin },
        model.mode == "auto",
        parsed.distance,
        parsed.seconds,
        model.mode == "bicycle",
    )
