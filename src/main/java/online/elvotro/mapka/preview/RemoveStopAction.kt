/*
 * Stores the index and point as a pair in the shared removing state; it removes nothing itself.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState

internal class RemoveStopAction(
    private val index: Int,
    private val point: RoutePoint,
    private val removing: MutableState<Pair<Int, RoutePoint>?>,
) : () -> Unit {
    override fun invoke(): Unit = run { removing.value = index to point }
}
