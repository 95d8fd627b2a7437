/*
 * Persists geo entries per owner in SQLite, with each JSON payload encrypted by an AES-GCM key
 * held in the Android keystore. put seals the payload before inserting it, and list decrypts
 * payloads back in creation order. Rows are keyed by owner and id, while kind groups them for
 * listing, counting and bulk removal. Every public method is synchronized on the instance.
 */
package online.elvotro.mapka.preview

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class GeoStore(context: Context) : SQLiteOpenHelper(context, "geo-v1.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE entries (owner TEXT NOT NULL, id TEXT NOT NULL, kind TEXT NOT NULL, payload TEXT NOT NULL, created INTEGER NOT NULL, PRIMARY KEY(owner,id))")
        // This index matches the owner and kind filter and the created ordering used by list and
        // count.
        db.execSQL("CREATE INDEX entry_kind ON entries(owner,kind,created)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Reuses the key stored under the alias and generates one only when none exists;
     * synchronization stops two threads from both generating one.
     */
    @Synchronized
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("mapk.geo.v1", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "mapk.geo.v1",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    // Stored as "<base64 IV>:<base64 ciphertext>".
    private fun seal(data: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Initialized without parameters, the cipher picks a fresh IV on each call, so the IV has
        // to be stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val text = Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
        return "$iv:$text"
    }

    private fun read(data: String): JSONObject {
        // Base64 output never contains a colon, so the split yields exactly the IV and the
        // ciphertext.
        val parts = data.split(":")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A payload that fails GCM tag verification makes doFinal throw, which aborts the whole
        // list call.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
        )
        return JSONObject(String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))))
    }

    @Synchronized
    fun put(owner: String, id: String, kind: String, data: JSONObject) {
        // CONFLICT_REPLACE overwrites a row with the same owner and id, which also resets its
        // created time and may change its kind.
        val ok = writableDatabase.insertWithOnConflict(
            "entries",
            null,
            ContentValues().also {
                it.put("owner", owner)
                it.put("id", id)
                it.put("kind", kind)
                it.put("payload", seal(data.toString()))
                it.put("created", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        if (ok == -1L) error("Не удалось сохранить геоданные")
    }

    @Synchronized
    fun list(owner: String, kind: String): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        // Ordering by created and then id gives entries written in the same millisecond a stable
        // order.
        readableDatabase.query(
            "entries",
            arrayOf("payload"),
            "owner=? AND kind=?",
            arrayOf(owner, kind),
            null,
            null,
            "created,id",
        ).use {
            while (it.moveToNext()) result += read(it.getString(0))
        }
        return result
    }

    @Synchronized
    fun remove(owner: String, id: String) {
        writableDatabase.delete("entries", "owner=? AND id=?", arrayOf(owner, id))
    }

    @Synchronized
    fun removeKind(owner: String, kind: String) {
        writableDatabase.delete("entries", "owner=? AND kind=?", arrayOf(owner, kind))
    }

    @Synchronized
    fun count(owner: String, kind: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM entries WHERE owner=? AND kind=?",
        arrayOf(owner, kind),
    ).use {
        // COUNT(*) always returns one row, so moveToFirst succeeds even when nothing matches.
        it.moveToFirst()
        it.getInt(0)
    }

    @Synchronized
    fun prune(owner: String) {
        // The cutoff is 30 days, 2,592,000,000 ms, before now.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        // Both deletions apply together, and because the age deletion runs first, the points of a
        // track removed by age go in the same call.
        writableDatabase.beginTransaction()
        // SQL substr is 1-based, so for kind p:t7 substr(kind,3) yields t7, the id of the track
        // row it must match.
        try {
            // Entries older than 30 days go, except zones.
            writableDatabase.delete(
                "entries",
                "owner=? AND created<? AND kind<>'zone'",
                arrayOf(owner, cutoff.toString()),
            )
            // Point entries ("p:<trackId>") whose track no longer exists go too.
            writableDatabase.execSQL(
                "DELETE FROM entries WHERE owner=? AND kind LIKE 'p:%' AND NOT EXISTS (" +
                    "SELECT 1 FROM entries AS t WHERE t.owner=entries.owner " +
                    "AND t.kind='track' AND t.id=substr(entries.kind,3))",
                arrayOf(owner),
            )
            // Without this call, endTransaction rolls both deletions back.
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }
}
