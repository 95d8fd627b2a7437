package online.elvotro.mapka.preview

import androidx.lifecycle.ViewModelProvider
import online.elvotro.mapka.standin.AndroidKeyStoreStandIn
import online.elvotro.mapka.standin.StandInServer

/** The host's part for tests: the phone's key store and the app's server, as the phone and the network give them. */
object StandIn {
    fun begin() {
        // Each test is a fresh process on the phone; the factory that makes every AndroidViewModel would
        // otherwise keep the first test's Application for the whole JVM.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
    }
}
