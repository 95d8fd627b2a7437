/*
 * Sets the accessibility content description to a fixed remove phrase followed by the stop's
 * title, naming the stop this control deletes.
 */
package online.elvotro.mapka.preview

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class RemoveDescription(private val identity: RouteStopIdentity) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Удалить: ${identity.title}"
    }
}
