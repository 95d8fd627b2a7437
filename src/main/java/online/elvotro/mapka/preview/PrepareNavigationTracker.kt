/*
 * Builds a NavigationProgressTracker from a route's coordinates, each instruction's begin,
 * distance and seconds, plus auto and bicycle flags read from the model's mode. Both functions
 * pass the same arguments; one takes the model as a parameter, the other as receiver.
 */
package online.elvotro.mapka.preview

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

internal fun RoutingViewModel.prepareNavigationTracker(route: RouteResult): NavigationProgressTracker =
    NavigationProgressTracker(
        route.coordinates,
        route.instructions.map { it.begin },
        mode == "auto",
        route.distance,
        route.seconds,
        mode == "bicycle",
    )
