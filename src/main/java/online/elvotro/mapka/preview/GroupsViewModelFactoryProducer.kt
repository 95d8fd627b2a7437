/*
 * Supplies the activity's default view-model factory each time it is invoked.
 */
package online.elvotro.mapka.preview

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class GroupsViewModelFactoryProducer(
    private val activity: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
