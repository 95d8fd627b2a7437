/*
 * Passes the point's latitude and longitude to the focus callback, then closes the stop panel.
 */
package online.elvotro.mapka.preview

internal class FocusStopAction(
    private val focus: (Double, Double) -> Unit,
    private val point: RoutePoint,
    private val model: RoutingViewModel,
) : () -> Unit {
    override fun invoke(): Unit = run { focus(point.latitude, point.longitude); model.stopPanel = false }
}
