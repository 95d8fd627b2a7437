/*
 * Chooses the creation extras used when building a view model.
 */
package online.elvotro.mapka.preview

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class GroupsViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    /**
     * A supplied producer always wins; only when it is null are the activity's default extras
     * used.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
