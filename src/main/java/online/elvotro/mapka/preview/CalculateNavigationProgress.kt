/*
 * Copies a GeoFix into a NavigationSample and passes it, with the current time, to the tracker.
 */
package online.elvotro.mapka.preview

internal fun calculateNavigationProgress(
    calculator: NavigationProgressTracker,
    fix: GeoFix,
    now: Long,
): NavigationProgress? =
    calculator.update(
        NavigationSample(fix.latitude, fix.longitude, fix.accuracy, fix.elapsed, fix.bearing),
        now,
    )
