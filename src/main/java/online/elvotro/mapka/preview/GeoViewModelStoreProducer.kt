/*
 * Supplies the activity's own view-model store, so view models are kept in that store.
 */
package online.elvotro.mapka.preview

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class GeoViewModelStoreProducer(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
