package online.elvotro.mapka.preview

import online.elvotro.mapka.standin.AndroidKeyStoreStandIn
import online.elvotro.mapka.standin.StandInServer

/** The host's part for tests: the phone's key store and the app's server, as the phone and the network give them. */
object StandIn {
    fun begin() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
    }
}
