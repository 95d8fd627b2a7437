/*
 * Sets the accessibility content description to the stop's title followed by a fixed move-down
 * phrase, naming the stop this control affects.
 */
package online.elvotro.mapka.preview

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class MoveDownDescription(private val identity: RouteStopIdentity) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "${identity.title}: переместить ниже"
    }
}
