/*
 * Keys live only in the static KEYS map, which is shared by every provider instance and emptied by
 * install(), so they are lost when the process ends. The Android keystore keeps keys on the device
 * across restarts, and engineStore and engineLoad here do nothing.
 */
package com.cyvevex.stubs.keystore;

// Stand-in for the device's Android keystore: a JCA provider named "AndroidKeyStore" whose secret keys stay
// in memory and never leave it, and whose keys made with setInvalidatedByBiometricEnrollment become invalid
// when a new biometric is enrolled. Tests install it with install().

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.StrongBoxUnavailableException;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    static final Map<String, KeystoreKey> KEYS = new ConcurrentHashMap<>();

    /** Whether the device has a StrongBox keymaster, and keeps keystore keys in secure hardware (a TEE); a test may take them away. */
    public static volatile boolean strongBox = true;
    public static volatile boolean insideSecureHardware = true;

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Android keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyGenerator.HmacSHA256", Hmac.class.getName());
        put("Cipher.AES", KeystoreCipher.class.getName());
        put("Cipher.AES SupportedKeyClasses", KeystoreKey.class.getName());
        put("Mac.HmacSHA256", KeystoreMac.class.getName());
        put("Mac.HmacSHA256 SupportedKeyClasses", KeystoreKey.class.getName());
        put("SecretKeyFactory.AES", Info.class.getName());
        put("SecretKeyFactory.HmacSHA256", Info.class.getName());
    }

    /** Installs the provider with an empty keystore, on a device with StrongBox and secure hardware. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        KEYS.clear();
        strongBox = true;
        insideSecureHardware = true;
    }

    /** A new biometric is enrolled on the device: keys bound to the enrolled set become invalid. */
    public static void enrollNewBiometric() {
        for (KeystoreKey key : KEYS.values()) {
            if (key.spec.isInvalidatedByBiometricEnrollment() && key.spec.isUserAuthenticationRequired()) {
                key.invalidated = true;
            }
        }
    }

    /** A key of the keystore: usable only through this provider, its material is not exported. */
    public static final class KeystoreKey implements SecretKey {
        final SecretKeySpec material;
        final KeyGenParameterSpec spec;
        volatile boolean invalidated;

        KeystoreKey(SecretKeySpec material, KeyGenParameterSpec spec) {
            this.material = material;
            this.spec = spec;
        }

        @Override public String getAlgorithm() { return material.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }

        SecretKeySpec use() throws InvalidKeyException {
            if (invalidated) {
                throw new KeyPermanentlyInvalidatedException();
            }
            return material;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the time of the call rather than when the key was made, unlike Android, which
         * returns the key's stored creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        /**
         * Importing keys is refused here, unlike Android, which can import a secret key given with
         * a KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    abstract static class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec.isStrongBoxBacked() && !strongBox) {
                throw new StrongBoxUnavailableException();
            }
            // A spec without a key size gives 256-bit keys for both generators, while Android's
            // AES KeyGenerator defaults to 128 bits.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            KeystoreKey key = new KeystoreKey(new SecretKeySpec(bytes, algorithm), spec);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Aes extends Generator { public Aes() { super("AES"); } }

    public static final class Hmac extends Generator { public Hmac() { super("HmacSHA256"); } }

    /** AES with the key's material, in the mode and padding asked for, done by the platform's own cipher. */
    public static final class KeystoreCipher extends CipherSpi {
        private String mode = "ECB";
        private String padding = "NoPadding";
        private Cipher cipher;

        @Override protected void engineSetMode(String mode) { this.mode = mode; }
        @Override protected void engineSetPadding(String padding) { this.padding = padding.replace("PKCS7", "PKCS5"); }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher == null ? null : cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher == null ? null : cipher.getParameters(); }

        /**
         * The spec's purposes, block modes, paddings and user authentication are not enforced
         * here, so the key works for any operation. Android rejects uses outside the spec and, for
         * keys that need user authentication, refuses use until the user has authenticated.
         */
        private void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof KeystoreKey)) {
                throw new InvalidKeyException("not a key of this keystore");
            }
            try {
                cipher = Cipher.getInstance("AES/" + mode + "/" + padding, "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (params == null) {
                cipher.init(opmode, ((KeystoreKey) key).use(), random);
            } else {
                cipher.init(opmode, ((KeystoreKey) key).use(), params, random);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(opmode, key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                init(opmode, key, params == null ? null : params.getParameterSpec(AlgorithmParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return cipher.update(input, offset, len); }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }

    /** KeyInfo of a key of this keystore, from its spec and from whether the device has secure hardware. */
    public static final class Info extends SecretKeyFactorySpi {
        @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("keys are made by KeyGenerator"); }
        @Override protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException { throw new InvalidKeyException("keys are not imported"); }

        @Override
        @SuppressWarnings("rawtypes")
        protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
            if (!(key instanceof KeystoreKey) || !KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("KeyInfo of a key of this keystore only");
            }
            KeyGenParameterSpec spec = ((KeystoreKey) key).spec;
            boolean hardware = insideSecureHardware;
            // StrongBox-backed keys are reported at the trusted-environment level here, whereas
            // Android reports SECURITY_LEVEL_STRONGBOX for them.
            return new KeyInfo(spec.getKeystoreAlias(), hardware, KeyProperties.ORIGIN_GENERATED,
                    ((KeystoreKey) key).material.getEncoded().length * 8, spec.getKeyValidityStart(),
                    spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                    spec.getEncryptionPaddings(), spec.getSignaturePaddings(), spec.isDigestsSpecified() ? spec.getDigests() : null,
                    spec.getBlockModes(), spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(), hardware && spec.isUserAuthenticationRequired(),
                    spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                    spec.isInvalidatedByBiometricEnrollment(), spec.isUserConfirmationRequired(),
                    hardware ? KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT : KeyProperties.SECURITY_LEVEL_SOFTWARE,
                    spec.getMaxUsageCount());
        }
    }

    /** HMAC-SHA-256 with the key's material. */
    public static final class KeystoreMac extends MacSpi {
        private Mac mac;

        @Override protected int engineGetMacLength() { return 32; }

        @Override
        protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
            if (!(key instanceof KeystoreKey)) {
                throw new InvalidKeyException("not a key of this keystore");
            }
            try {
                mac = Mac.getInstance("HmacSHA256", "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            mac.init(((KeystoreKey) key).use());
        }

        @Override protected void engineUpdate(byte input) { mac.update(input); }
        @Override protected void engineUpdate(byte[] input, int offset, int len) { mac.update(input, offset, len); }
        @Override protected byte[] engineDoFinal() { return mac.doFinal(); }
        @Override protected void engineReset() { mac.reset(); }
    }
}
