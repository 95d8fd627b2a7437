/*
 * Calls moveStop with the captured index and offset -1.
 */
package online.elvotro.mapka.preview

internal class MoveUpAction(
    private val model: RoutingViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke(): Unit = run { model.moveStop(index, -1) }
}
