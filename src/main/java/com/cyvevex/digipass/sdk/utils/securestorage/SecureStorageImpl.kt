/*
 * Keeps key-value entries encrypted in memory and persists them to one file per storage name. Each
 * put seals its value with a random AES key owned by the instance. write decrypts all entries,
 * serialises them with entries, and encrypts the result under a file key derived from the
 * fingerprint and the keystore HMAC key; save then appends an HMAC of everything. init reverses
 * this: unseal checks the version and the HMAC, the header gives the salt and IVs, and load
 * re-seals each entry. A key is held in strings or in bytes but never both, which size, remove and
 * getAll rely on.
 */
package com.cyvevex.digipass.sdk.utils.securestorage

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.cyvevex.digipass.sdk.utils.securestorage.biometrics.BiometricWriteProtectionSettings
import com.cyvevex.digipass.sdk.utils.securestorage.biometrics.SecureStorageBiometricWriteCallback
import com.cyvevex.digipass.sdk.utils.securestorage.initialization.SecureStorageInitCallback
import com.cyvevex.digipass.sdk.utils.securestorage.model.IVEncryptedData
import com.cyvevex.digipass.sdk.utils.securestorage.obfuscated.StorageFiles
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The storage behind [SecureStorage] and [SecureStorageSDK].
 *
 * In memory each value is kept as [IVEncryptedData] under a key that lives as long as the instance.
 * The file holds the entries encrypted with AES-GCM under a key made of the fingerprint, stretched
 * by PBKDF2 with the iteration count, and the storage's HMAC key in the Android keystore; that
 * keystore key also seals the whole file with an HMAC. A biometry-protected write adds a layer under
 * an AES key of the keystore that only a biometric authentication unlocks.
 *
 * File: version, flags (1 = biometry protected), PBKDF2 salt, IV, [biometric IV], body, HMAC.
 */
open class SecureStorageImpl : SecureStorage {

    /**
     * Set by init once the name and iteration count pass their checks, even if opening then fails.
     * write, delete and the keystore aliases all derive from it.
     */
    private var fileName = ""
    /**
     * Entries set by putString. A key present here is absent from bytes, and the reverse.
     */
    private val strings = HashMap<String, IVEncryptedData>()
    private val bytes = HashMap<String, IVEncryptedData>()
    /**
     * Random for each instance and never stored, so values sealed in memory can only be read
     * through this instance; entries survive only through write.
     */
    private val memoryKey = SecretKeySpec(random(32), "AES")

    /**
     * Returns copies, so callers cannot change the internal maps; the values stay sealed under
     * memoryKey.
     */
    override val stringsMap: Map<String, IVEncryptedData> get() = HashMap(strings)
    override val bytesMap: Map<String, IVEncryptedData> get() = HashMap(bytes)

    /**
     * Opens the storage [fileName], or starts an empty one when it has no file yet, and hands this
     * instance, or the error, to [secureStorageInitCallback]. A biometry-protected file is opened
     * after a biometric authentication, with the settings the callback gives.
     */
    @Throws(SecureStorageSDKException::class)
    fun init(
        fileName: String,
        fingerprint: String?,
        iterationNumber: Int,
        context: Context,
        secureStorageInitCallback: SecureStorageInitCallback
    ) {
        // Only SecureStorageSDKException is turned into onInitFailed; any other exception
        // propagates to the caller.
        try {
            StorageFiles.checkName(fileName)
            checkIterations(iterationNumber)
            this.fileName = fileName
            val file = StorageFiles.file(fileName, context)
            if (!file.exists()) {
                // No file yet: only the storage's keystore key is requested, and no entries are
                // loaded.
                StorageFiles.storageKey(fileName)
            } else {
                val stored = try {
                    file.readBytes()
                } catch (e: IOException) {
                    throw SecureStorageSDKException(SecureStorageSDKErrorCodes.UNREADABLE_STORAGE, e)
                }
                // A file whose keystore key is gone can be neither checked nor decrypted, hence
                // the corrupted-key error.
                val key = StorageFiles.key(StorageFiles.storageAlias(fileName))
                    ?: throw SecureStorageSDKException(SecureStorageSDKErrorCodes.STORAGE_CORRUPTED_KEY_CORRUPTED)
                val content = unseal(stored, key)
                // Layout after unseal: byte 0 is the version and byte 1 the flags, the salt is at
                // 2..17 and the file IV at 18..29. A biometric file then has a 12-byte IV at
                // 30..41 and its body from 42; otherwise the body starts at 30.
                val biometric = content[1] == BIOMETRIC
                val salt = content.copyOfRange(2, 2 + SALT_LENGTH)
                val iv = content.copyOfRange(2 + SALT_LENGTH, HEADER_LENGTH)
                val body = content.copyOfRange(HEADER_LENGTH + if (biometric) IV_LENGTH else 0, content.size)
                if (biometric) {
                    val settings = secureStorageInitCallback.biometricProtectionSettings()
                    val activity = checkPrompt(settings)
                    val cipher = biometricCipher(Cipher.DECRYPT_MODE, content.copyOfRange(HEADER_LENGTH, HEADER_LENGTH + IV_LENGTH))
                    // checkPrompt throws for null settings, so settings!! holds. The biometric
                    // layer is removed first with the unlocked cipher, then the file key's AES-GCM
                    // layer, the reverse of writeBiometryProtected.
                    prompt(activity, settings!!, cipher) { unlocked, error ->
                        try {
                            if (unlocked == null) {
                                // A cancelled prompt, with both arguments null, counts as an
                                // authentication error here, whereas writeBiometryProtected
                                // reports it as a cancel.
                                throw error ?: SecureStorageSDKException(SecureStorageSDKErrorCodes.BIOMETRIC_AUTHENTICATION_ERROR)
                            }
                            load(aes(Cipher.DECRYPT_MODE, fileKey(fingerprint, iterationNumber, salt, key), iv, crypt { unlocked.doFinal(body) }))
                        } catch (e: SecureStorageSDKException) {
                            secureStorageInitCallback.onInitFailed(e)
                            return@prompt
                        }
                        secureStorageInitCallback.onInitSuccess(this)
                    }
                    // The prompt calls the callback later, so this path must not reach the
                    // onInitSuccess below.
                    return
                }
                // A wrong fingerprint or iteration count fails the GCM tag and surfaces as
                // UNREADABLE_STORAGE through crypt.
                load(aes(Cipher.DECRYPT_MODE, fileKey(fingerprint, iterationNumber, salt, key), iv, body))
            }
        } catch (e: SecureStorageSDKException) {
            secureStorageInitCallback.onInitFailed(e)
            return
        }
        secureStorageInitCallback.onInitSuccess(this)
    }

    /**
     * The init of [SecureStorageSDK]: the same as the one above, its failure thrown. A
     * biometry-protected file cannot be opened here (no prompt settings), which gives
     * [SecureStorageSDKErrorCodes.INITIALIZATION_FRAGMENTACTIVITY_NULL].
     */
    @Throws(SecureStorageSDKException::class)
    fun init(fileName: String, fingerprint: String?, iterationNumber: Int, context: Context) {
        // The non-biometric path calls the callback before init returns, so error is already set
        // when it is checked.
        var error: SecureStorageSDKException? = null
        init(fileName, fingerprint, iterationNumber, context, object : SecureStorageInitCallback {
            override fun onInitSuccess(secureStorage: SecureStorage) {}
            override fun onInitFailed(exception: SecureStorageSDKException) {
                error = exception
            }
        })
        error?.let { throw it }
    }

    // =============================================================
    // Write Operation
    // =============================================================

    @Throws(SecureStorageSDKException::class)
    override fun write(fingerprint: String?, iterationNumber: Int, context: Context) {
        checkIterations(iterationNumber)
        val key = StorageFiles.storageKey(fileName)
        // A fresh salt and IV on every write, so no file key and IV pair repeats across writes.
        val salt = random(SALT_LENGTH)
        val iv = random(IV_LENGTH)
        // Flags byte 0 marks a file without the biometric layer; save appends the HMAC.
        save(context, key, byteArrayOf(VERSION, 0) + salt + iv + aes(Cipher.ENCRYPT_MODE, fileKey(fingerprint, iterationNumber, salt, key), iv, entries()))
    }

    @Throws(SecureStorageSDKException::class)
    override fun writeBiometryProtected(
        fingerprint: String?,
        iterationNumber: Int,
        biometricWriteProtectionSettings: BiometricWriteProtectionSettings,
        biometricWriteCallback: SecureStorageBiometricWriteCallback
    ) {
        checkIterations(iterationNumber)
        // All checks and the inner encryption run before the prompt, so their failures are thrown
        // to the caller rather than passed to biometricWriteCallback.
        val activity = checkPrompt(biometricWriteProtectionSettings)
        val key = StorageFiles.storageKey(fileName)
        val salt = random(SALT_LENGTH)
        val iv = random(IV_LENGTH)
        // entries() is read now, so changes made while the prompt is open are not in this write.
        val body = aes(Cipher.ENCRYPT_MODE, fileKey(fingerprint, iterationNumber, salt, key), iv, entries())
        // A null IV asks biometricCipher for an encryption cipher, creating the key if needed. The
        // keystore picks the biometric IV, which is read back below from unlocked.iv.
        prompt(activity, biometricWriteProtectionSettings, biometricCipher(Cipher.ENCRYPT_MODE, null)) { unlocked, error ->
            try {
                when {
                    // The activity serves as the context for the file. init reads exactly
                    // IV_LENGTH bytes for the biometric IV.
                    unlocked != null -> save(activity, key, byteArrayOf(VERSION, BIOMETRIC) + salt + iv + unlocked.iv + crypt { unlocked.doFinal(body) })
                    error != null -> throw error
                    else -> {
                        biometricWriteCallback.onWriteCanceled()
                        return@prompt
                    }
                }
            } catch (e: SecureStorageSDKException) {
                biometricWriteCallback.onWriteFailed(e)
                return@prompt
            }
            biometricWriteCallback.onWriteSuccess()
        }
    }

    // =============================================================
    // Data Manipulation
    // =============================================================

    override fun getKeyName(): String = fileName

    @Throws(SecureStorageSDKException::class)
    override fun putBytes(key: String, value: ByteArray) {
        checkKey(key)
        // Removing the key from strings keeps each key in one map only, so putting a key again can
        // change its type.
        strings.remove(key)
        bytes[key] = seal(value)
    }

    @Throws(SecureStorageSDKException::class)
    override fun putString(key: String, value: String) {
        checkKey(key)
        // canEncode rejects text that UTF-8 cannot represent, such as an unpaired surrogate, so
        // every stored string round-trips.
        if (!Charsets.UTF_8.newEncoder().canEncode(value)) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.VALUE_INCORRECT_FORMAT)
        }
        bytes.remove(key)
        strings[key] = seal(value.toByteArray(Charsets.UTF_8))
    }

    @Throws(SecureStorageSDKException::class)
    override fun getBytes(key: String): ByteArray? = open(entry(key, bytes, strings))

    @Throws(SecureStorageSDKException::class)
    override fun getString(key: String): String? = String(open(entry(key, strings, bytes)), Charsets.UTF_8)

    @Throws(SecureStorageSDKException::class)
    override fun remove(key: String) {
        checkKey(key)
        // Because a key is in at most one map, the second removal runs only when the first found
        // nothing.
        if (strings.remove(key) == null && bytes.remove(key) == null) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.UNKNOWN_KEY)
        }
    }

    override fun clear() {
        strings.clear()
        bytes.clear()
    }

    @Throws(SecureStorageSDKException::class)
    override fun contains(key: String): Boolean {
        checkKey(key)
        return key in strings || key in bytes
    }

    /**
     * Keys never sit in both maps, so the sum counts each entry once.
     */
    override fun size(): Int = strings.size + bytes.size

    @Throws(SecureStorageSDKException::class)
    override fun delete(context: Context) {
        // The file is deleted first; if that throws, the entries stay in memory.
        StorageFiles.delete(fileName, context)
        clear()
    }

    /**
     * Every value is decrypted. The two maps have disjoint keys, so the + merge loses nothing.
     */
    @Throws(SecureStorageSDKException::class)
    override fun getAll(): Map<String, Any> =
        strings.mapValues { String(open(it.value), Charsets.UTF_8) } + bytes.mapValues { open(it.value) }

    /**
     * False when the key is missing or its KeyInfo cannot be read; otherwise whether the keystore
     * reports the key as inside secure hardware.
     */
    override fun isSecureHardwareProtected(): Boolean = try {
        StorageFiles.key(StorageFiles.storageAlias(fileName))?.let {
            val info = SecretKeyFactory.getInstance(it.algorithm, StorageFiles.ANDROID_KEY_STORE).getKeySpec(it, KeyInfo::class.java) as KeyInfo
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        } ?: false
    } catch (e: SecureStorageSDKException) {
        false
    } catch (e: GeneralSecurityException) {
        false
    }

    // =============================================================
    // Keys, encryption and the file
    // =============================================================

    private fun checkIterations(iterationNumber: Int) {
        // Zero or negative counts are rejected before any key derivation.
        if (iterationNumber < 1) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ITERATION_COUNT_INCORRECT)
        }
    }

    private fun checkKey(key: String) {
        // The length is counted in UTF-16 chars, not bytes.
        if (key.isEmpty() || key.length > SecureStorage.STORAGE_KEY_MAX_LENGTH) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.KEY_INCORRECT_LENGTH)
        }
        if (!Charsets.UTF_8.newEncoder().canEncode(key)) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.KEY_INCORRECT_FORMAT)
        }
    }

    /**
     * The entry of [key] in [map]; a key of the [other] map was read with the wrong getter.
     */
    private fun entry(key: String, map: Map<String, IVEncryptedData>, other: Map<String, IVEncryptedData>): IVEncryptedData {
        checkKey(key)
        return map[key] ?: throw SecureStorageSDKException(
            if (key in other) SecureStorageSDKErrorCodes.INCORRECT_GETTER else SecureStorageSDKErrorCodes.UNKNOWN_KEY
        )
    }

    private fun seal(value: ByteArray): IVEncryptedData {
        // Each value gets its own random IV, because the same memoryKey encrypts every value.
        val iv = random(IV_LENGTH)
        return IVEncryptedData(iv, aes(Cipher.ENCRYPT_MODE, memoryKey, iv, value))
    }

    private fun open(value: IVEncryptedData) = aes(Cipher.DECRYPT_MODE, memoryKey, value.iv, value.encryptedData)

    /**
     * The entries in plain, for the file: for each one, whether it is a string, its key and value.
     */
    private fun entries(): ByteArray {
        // Format: the entry count, then for each entry a boolean (true for a string), the key in
        // writeUTF's modified UTF-8, the value length and the value bytes. load reads exactly
        // this.
        val out = ByteArrayOutputStream()
        val count = size()
        DataOutputStream(out).run {
            writeInt(count)
            // Strings are written before bytes; load puts each entry into the map its flag names.
            for ((isString, map) in listOf(true to strings, false to bytes)) {
                for ((key, value) in map) {
                    val plain = open(value)
                    writeBoolean(isString)
                    writeUTF(key)
                    writeInt(plain.size)
                    write(plain)
                }
            }
        }
        return out.toByteArray()
    }

    private fun load(plain: ByteArray) {
        try {
            DataInputStream(ByteArrayInputStream(plain)).run {
                // readFully throws EOFException on a truncated body, which is reported as
                // UNREADABLE_STORAGE.
                repeat(readInt()) {
                    val map = if (readBoolean()) strings else bytes
                    val key = readUTF()
                    map[key] = seal(ByteArray(readInt()).also { readFully(it) })
                }
            }
        } catch (e: IOException) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.UNREADABLE_STORAGE, e)
        } finally {
            // The decrypted body is zeroed whether or not parsing succeeds.
            plain.fill(0)
        }
    }

    /**
     * The file key: PBKDF2 of the fingerprint, passed through the keystore HMAC key, so neither the
     * fingerprint nor the device's keystore alone opens the file. (PBKDF2 with HMAC-SHA1 is there
     * from API 24; the SHA-256 one only from API 26.)
     */
    private fun fileKey(fingerprint: String?, iterationNumber: Int, salt: ByteArray, key: SecretKey): SecretKey {
        // A 256-bit PBKDF2 output. orEmpty derives a null fingerprint the same way as an empty
        // one.
        val stretched = crypt {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(PBEKeySpec(fingerprint.orEmpty().toCharArray(), salt, iterationNumber, 256)).encoded
        }
        // HMAC-SHA256 of the 32-byte PBKDF2 output under the keystore key gives 32 bytes, used as
        // an AES-256 key.
        return SecretKeySpec(hmac(key, stretched), "AES")
    }

    private fun hmac(key: SecretKey, data: ByteArray): ByteArray = crypt {
        Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256).run {
            init(key)
            doFinal(data)
        }
    }

    /**
     * AES-GCM. A tag that does not match means another key: a wrong fingerprint or iteration count.
     */
    private fun aes(mode: Int, key: SecretKey, iv: ByteArray, input: ByteArray): ByteArray = crypt {
        Cipher.getInstance(AES_GCM).run {
            // A 128-bit tag. In decrypt mode, doFinal checks it and throws AEADBadTagException on
            // a mismatch.
            init(mode, key, GCMParameterSpec(128, iv))
            doFinal(input)
        }
    }

    private fun save(context: Context, key: SecretKey, content: ByteArray) {
        try {
            // The HMAC covers the header and the body and is written as the last MAC_LENGTH bytes.
            StorageFiles.file(fileName, context).writeBytes(content + hmac(key, content))
        } catch (e: IOException) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.INTERNAL_ERROR, e)
        }
    }

    /**
     * The file's content once its version and HMAC are checked.
     */
    private fun unseal(stored: ByteArray, key: SecretKey): ByteArray {
        // An empty file skips the version check and is rejected by the length check below.
        if (stored.isNotEmpty() && stored[0] != VERSION) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.UNSUPPORTED_VERSION)
        }
        // Example: a 40-byte file leaves 8 bytes of content, under HEADER_LENGTH 30, so it is
        // rejected. A file under 32 bytes leaves no content at all.
        val content = stored.copyOfRange(0, maxOf(0, stored.size - MAC_LENGTH))
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (content.size < HEADER_LENGTH || !MessageDigest.isEqual(hmac(key, content), stored.copyOfRange(content.size, stored.size))) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.STORAGE_CORRUPTED_HMAC_INCONSISTENT)
        }
        return content
    }

    /**
     * The cipher of the biometric layer, usable once the user is authenticated. A write makes the
     * key when it is missing or was invalidated by a new biometric enrolment; a read then cannot
     * find it.
     */
    private fun biometricCipher(mode: Int, iv: ByteArray?): Cipher {
        // One key per file name, separate from the HMAC key.
        val alias = StorageFiles.biometricAlias(fileName)
        val cipher = crypt { Cipher.getInstance(AES_GCM) }
        // Deferred, so a key is generated only when a write finds none or finds an invalidated
        // one.
        val newKey = {
            StorageFiles.generate(
                KeyProperties.KEY_ALGORITHM_AES,
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build()
            )
        }
        try {
            val key = StorageFiles.key(alias)
            if (iv == null) {
                // Encrypt mode takes the existing key or a new one, and the keystore chooses the
                // IV.
                cipher.init(mode, key ?: newKey())
            } else {
                // Decrypt mode needs the key that wrote the file and the IV from its header.
                cipher.init(mode, key ?: throw SecureStorageSDKException(SecureStorageSDKErrorCodes.BIOMETRIC_KEY_NOT_FOUND), GCMParameterSpec(128, iv))
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            if (iv != null) {
                throw SecureStorageSDKException(SecureStorageSDKErrorCodes.BIOMETRIC_KEY_NOT_FOUND, e)
            }
            // A write generates a fresh key under the same alias.
            crypt { cipher.init(mode, newKey()) }
        } catch (e: GeneralSecurityException) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.INTERNAL_ERROR, e)
        }
        return cipher
    }

    private fun checkPrompt(settings: BiometricWriteProtectionSettings?): FragmentActivity {
        val activity = settings?.fragmentActivity
            ?: throw SecureStorageSDKException(SecureStorageSDKErrorCodes.INITIALIZATION_FRAGMENTACTIVITY_NULL)
        // timeout is in seconds (prompt multiplies it by 1000) and must be positive.
        if (settings.timeout <= 0) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.INVALID_TIMEOUT_VALUE)
        }
        // Only strong biometrics are accepted, as a prompt bound to a CryptoObject requires.
        when (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> Unit
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                throw SecureStorageSDKException(SecureStorageSDKErrorCodes.BIOMETRIC_AUTH_NOT_ENROLLED_ERROR)
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                throw SecureStorageSDKException(SecureStorageSDKErrorCodes.BIOMETRIC_NO_HARDWARE_ERROR)
            else -> throw SecureStorageSDKException(SecureStorageSDKErrorCodes.BIOMETRIC_UNSPECIFIED_ERROR)
        }
        return activity
    }

    /**
     * Shows the prompt and hands its outcome to [done] once, on the main thread: the unlocked
     * cipher, or the error, or neither when the prompt was cancelled. A biometric that is not
     * recognized, or the timeout, ends the prompt.
     */
    private fun prompt(
        activity: FragmentActivity,
        settings: BiometricWriteProtectionSettings,
        cipher: Cipher,
        done: (Cipher?, SecureStorageSDKException?) -> Unit
    ) {
        val handler = Handler(Looper.getMainLooper())
        // The callbacks and the timeout all run on the main thread, so a plain flag is enough to
        // report only once.
        var finished = false
        lateinit var prompt: BiometricPrompt
        lateinit var timeout: Runnable
        fun finish(unlocked: Cipher?, errorCode: Int?, cause: Throwable? = null) {
            if (!finished) {
                finished = true
                // The timeout is cancelled once any outcome arrives.
                handler.removeCallbacks(timeout)
                done(unlocked, errorCode?.let { SecureStorageSDKException(it, cause) })
            }
        }
        // finish runs before cancelAuthentication, so the cancel error that cancelling triggers is
        // ignored instead of being reported as a user cancel.
        timeout = Runnable {
            finish(null, SecureStorageSDKErrorCodes.BIOMETRIC_AUTHENTICATION_ERROR)
            prompt.cancelAuthentication()
        }
        prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val unlocked = result.cryptoObject?.cipher
                // A success without a cipher in the crypto object is reported as an authentication
                // error.
                finish(unlocked, if (unlocked == null) SecureStorageSDKErrorCodes.BIOMETRIC_AUTHENTICATION_ERROR else null)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                finish(null, when (errorCode) {
                    // These three map to a null error, which a write treats as a cancel and init
                    // treats as a failure.
                    BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_CANCELED -> null
                    BiometricPrompt.ERROR_NO_BIOMETRICS -> SecureStorageSDKErrorCodes.BIOMETRIC_AUTH_NOT_ENROLLED_ERROR
                    BiometricPrompt.ERROR_HW_NOT_PRESENT, BiometricPrompt.ERROR_HW_UNAVAILABLE -> SecureStorageSDKErrorCodes.BIOMETRIC_NO_HARDWARE_ERROR
                    else -> SecureStorageSDKErrorCodes.BIOMETRIC_AUTHENTICATION_ERROR
                }, Exception("$errorCode: $errString"))
            }

            override fun onAuthenticationFailed() {
                // By default the prompt stays open after a rejected biometric; here a single
                // failure ends it.
                finish(null, SecureStorageSDKErrorCodes.BIOMETRIC_AUTHENTICATION_FAILED)
                prompt.cancelAuthentication()
            }
        })
        // Example: a timeout of 30 schedules the runnable after 30000 ms.
        handler.postDelayed(timeout, settings.timeout * 1000L)
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(settings.title)
                .setSubtitle(settings.subtitle)
                .setDescription(settings.description)
                .setNegativeButtonText(settings.negativeButtonText)
                .build(),
            BiometricPrompt.CryptoObject(cipher)
        )
    }

    private companion object {
        /**
         * Checked against byte 0 of every file; files of any other version are refused.
         */
        const val VERSION: Byte = 1
        const val BIOMETRIC: Byte = 1
        const val SALT_LENGTH = 16
        const val IV_LENGTH = 12
        /**
         * 2 + 16 + 12 = 30 bytes come before the biometric IV or the body.
         */
        const val HEADER_LENGTH = 2 + SALT_LENGTH + IV_LENGTH
        /**
         * The HMAC-SHA256 output length.
         */
        const val MAC_LENGTH = 32
        const val AES_GCM = "AES/GCM/NoPadding"
        /**
         * Shared by all instances for keys, salts and IVs.
         */
        private val secureRandom = SecureRandom()

        fun random(length: Int) = ByteArray(length).also { secureRandom.nextBytes(it) }

        /**
         * Runs a crypto call, its failures turned into codes.
         */
        fun <T> crypt(call: () -> T): T = try {
            call()
        } catch (e: AEADBadTagException) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.UNREADABLE_STORAGE, e)
        } catch (e: GeneralSecurityException) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.INTERNAL_ERROR, e)
        }
    }
}
