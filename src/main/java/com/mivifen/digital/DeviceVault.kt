/*
 * Keeps an append-only log of action records as one encrypted file in the app's private files
 * directory. logAction reads the whole log through readAllRecords, adds one record, and rewrites
 * the file. The new file holds a JSON array that is GZIP-compressed and sealed with AES-GCM, laid
 * out as a 12-byte IV followed by the ciphertext with its tag. The key is a random one kept in the
 * Android Keystore; a vault sealed earlier under the key derived from device and build properties
 * is still read. logAction and readAllRecords share the object's lock, so two appends cannot
 * interleave their read-modify-write cycles.
 */
package com.mivifen.digital

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.KeySpec
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * DeviceVault — Encrypted Storage Layer
 *
 * Jab Mivifen kisi ek Android device pe chalega, toh yeh apna data
 * GZIP compress karke AES-256-GCM encrypted format mein ek hi binary file mein store karega
 * jo internal application storage private container (Context.filesDir) mein save hoga.
 */
object DeviceVault {
    private const val VAULT_FILENAME = "device_vault.enc"
    /**
     * readAllRecords splits the file at this byte offset, so the writer and the reader must agree
     * on this value.
     */
    private const val IV_LENGTH = 12
    /**
     * The tag length is given in bits, not bytes, because GCMParameterSpec takes bits.
     */
    private const val GCM_TAG_LENGTH = 128
    private const val KEY_LENGTH = 256
    /**
     * Changing ITERATIONS, KEY_LENGTH or SALT changes the derived key, so existing vault files
     * would fail to decrypt and read back as empty.
     */
    private const val ITERATIONS = 10000
    private const val SALT = "QuantisHardwareVaultSalt2026"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "device_vault_key"

    /**
     * Hardware Fingerprint Binding Logic:
     * Android device ke manufacturer, model aur ANDROID_ID se fingerprint derive karna.
     */
    fun getDeviceFingerprint(context: Context): String {
        // A null ANDROID_ID falls back to fixed text, so the fingerprint is always a non-null
        // string.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN_DEV"
        val model = Build.MODEL ?: "MODEL"
        val brand = Build.MANUFACTURER ?: "DEV"
        // Combined string, truncated to 32 characters
        return "ANDROID-$brand-$model-$androidId".take(32)
    }

    /**
     * Key Derivation Logic: PBKDF2-HMAC-SHA256 over the fingerprint, build fingerprint and board.
     * Anyone who knows those properties can derive this key again, so it only opens vaults that
     * were sealed with it before the Keystore key; the next logAction reseals them.
     */
    private fun deriveKey(context: Context): SecretKeySpec {
        val fingerPrint = getDeviceFingerprint(context)
        // Build.FINGERPRINT and BOARD are added after the 32-character cut, so they feed the key
        // in full even when take(32) has shortened the ANDROID_ID.
        val hardwareIdSource = "${fingerPrint}_${Build.FINGERPRINT}_${Build.BOARD}"

        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec: KeySpec = PBEKeySpec(
            hardwareIdSource.toCharArray(),
            SALT.toByteArray(Charsets.UTF_8),
            ITERATIONS,
            KEY_LENGTH
        )
        val derivedSecret = factory.generateSecret(spec)
        // The 256-bit PBKDF2 output is used directly as raw AES key bytes, which gives AES-256.
        return SecretKeySpec(derivedSecret.encoded, "AES")
    }

    /**
     * The vault key: a random AES-256 key made once in the Android Keystore, bound to this device
     * and never handed out, so neither device properties nor a system update change it.
     */
    private fun getVaultKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as SecretKey?)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_LENGTH)
                // logAction draws its own random IV for each write.
                .setRandomizedEncryptionRequired(false)
                .build()
        )
        return generator.generateKey()
    }

    private fun getVaultFile(context: Context): File {
        return File(context.filesDir, VAULT_FILENAME)
    }

    /**
     * Append action to Vault: decrypts existing array, appends new record, and re-encrypts.
     */
    @Synchronized
    fun logAction(context: Context, actionType: String, query: String, response: String, latencyMs: Long) {
        try {
            // A missing or unreadable vault comes back as an empty list here, so the write below
            // replaces it with a one-record array.
            val records = readAllRecords(context).toMutableList()
            val newRecord = JSONObject().apply {
                put("timestamp", System.currentTimeMillis())
                put("action", actionType)
                put("query", query)
                // Trim response snippet to 300 characters
                put("response", response.take(300))
                put("latency", latencyMs)
                put("fingerprint", getDeviceFingerprint(context))
            }
            records.add(newRecord)

            val jsonArray = JSONArray()
            for (r in records) {
                jsonArray.put(r)
            }
            val rawBytes = jsonArray.toString().toByteArray(Charsets.UTF_8)

            val byteStream = ByteArrayOutputStream()
            // use closes the GZIP stream, which writes its trailer; reading byteStream before the
            // close would give an incomplete archive.
            GZIPOutputStream(byteStream).use { it.write(rawBytes) }
            val compressedBytes = byteStream.toByteArray()

            // Encrypt with the hardware-bound Keystore key
            val key = getVaultKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A fresh random IV is drawn for each write because the key never changes between
            // writes, and GCM must not see the same IV twice under one key.
            val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
            val parameterSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec)
            val encryptedBytes = cipher.doFinal(compressedBytes)

            val vaultFile = getVaultFile(context)
            // FileOutputStream truncates the file, so each write replaces the whole vault with the
            // IV followed by the ciphertext.
            FileOutputStream(vaultFile).use { fos ->
                fos.write(iv)
                fos.write(encryptedBytes)
            }
        } catch (e: Exception) {
            // Any failure is printed and swallowed, so callers of logAction never receive an
            // exception.
            e.printStackTrace()
        }
    }

    /**
     * Reads decrypted vault archive; returns an empty list if it is missing or unreadable.
     */
    @Synchronized
    private fun readAllRecords(context: Context): List<JSONObject> {
        val vaultFile = getVaultFile(context)
        // A file no longer than the IV cannot hold any ciphertext, so it counts as empty without
        // an attempt to decrypt.
        if (!vaultFile.exists() || vaultFile.length() <= IV_LENGTH) return emptyList()

        return try {
            val fileBytes = vaultFile.readBytes()
            val iv = fileBytes.copyOfRange(0, IV_LENGTH)
            val cipherText = fileBytes.copyOfRange(IV_LENGTH, fileBytes.size)

            val key = getVaultKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val parameterSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec)
            // doFinal checks the GCM tag, so a changed file or one sealed under another key throws
            // here. A vault from before the Keystore key is then opened with the derived key, and
            // if that fails too, the catch returns an empty list.
            val decryptedCompressedBytes = try {
                cipher.doFinal(cipherText)
            } catch (e: AEADBadTagException) {
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, deriveKey(context), parameterSpec)
                }.doFinal(cipherText)
            }

            // Decompress using GZIPInputStream
            val gzipStream = GZIPInputStream(ByteArrayInputStream(decryptedCompressedBytes))
            val decompressedBytes = gzipStream.readBytes()
            val decryptedJson = String(decompressedBytes, Charsets.UTF_8)

            val jsonArray = JSONArray(decryptedJson)
            val list = mutableListOf<JSONObject>()
            // getJSONObject throws if an element is not an object, and that case also ends in the
            // empty list.
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray.getJSONObject(i))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Get basic vault statistics.
     */
    fun getVaultStats(context: Context): VaultStats {
        val vaultFile = getVaultFile(context)
        val sizeBytes = if (vaultFile.exists()) vaultFile.length() else 0L
        // For example, 900 bytes shows as "900 B" and 2048 bytes as "2.00 KB".
        val sizeFormatted = if (sizeBytes < 1024) {
            "$sizeBytes B"
        } else {
            String.format("%.2f KB", sizeBytes / 1024.0)
        }

        // Counting the records decrypts, decompresses and parses the entire file.
        val recordCount = readAllRecords(context).size

        return VaultStats(
            getDeviceFingerprint(context),
            true,
            recordCount,
            sizeBytes,
            sizeFormatted
        )
    }

    /**
     * Get recent vault records, newest first.
     */
    fun getRecentRecords(context: Context, limit: Int = 10): List<VaultRecord> {
        val all = readAllRecords(context)
        // Records are stored oldest first, so takeLast followed by reversed gives newest first;
        // with 25 records and limit 10 it returns records 25 down to 16. Missing fields get
        // defaults, and a missing timestamp becomes the current time.
        return all.takeLast(limit).reversed().map { json ->
            VaultRecord(
                json.optLong("timestamp", System.currentTimeMillis()),
                json.optString("action", "chat"),
                json.optString("query", ""),
                json.optString("response", ""),
                json.optLong("latency", 0)
            )
        }
    }
}
