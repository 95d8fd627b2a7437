// Stand-in for the phone's AndroidKeyStore (a JCA provider), written for this app's tests:
// Robolectric has none. It offers the KeyStore and the AES KeyGenerator that GeoStore calls; keys
// live in memory for the JVM run and are plain SecretKeySpecs, so the ordinary AES/GCM cipher
// takes them.
package online.elvotro.mapka.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    // alias -> key, shared by the key store and the generator
    private val entries: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

    /**
     * Registers the provider once. A provider left by another class loader (an earlier Robolectric
     * sandbox) is replaced, since it reads that loader's KeyGenParameterSpec.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is StandInProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "Stand-in for AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGeneratorSpi()
            })
        }
    }

    /** The key store: only keys made by the generator, no certificates; load(null) is the only load. */
    private class StoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw UnsupportedOperationException("AndroidKeyStore loads only from null")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> =
            Collections.enumeration(synchronized(entries) { entries.keys.toList() })

        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys come from the KeyGenerator")

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys come from the KeyGenerator")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates")

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
    }

    /** AES keys, initialised with a KeyGenParameterSpec; each new key is stored under its alias. */
    private class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            // An unset key size (-1) means the AES default, 128 bits.
            val bits = if (spec.keySize < 0) 128 else spec.keySize
            val bytes = ByteArray(bits / 8).also { (random ?: SecureRandom()).nextBytes(it) }
            val key = SecretKeySpec(bytes, "AES")
            entries[spec.keystoreAlias] = Entry(key, Date())
            return key
        }
    }
}
