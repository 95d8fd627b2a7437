/*
 * Closes the stop panel, then chooses the stop by a "stop:<index>" key.
 */
package online.elvotro.mapka.preview

internal class ChooseStopAction(
    private val model: RoutingViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke(): Unit = run { model.stopPanel = false; model.choose("stop:$index") }
}
