// Stands for the authentication server: provisions Digipass instances at random, checks what they return,
// and builds and reads their secure-channel messages (the server half of the engine's formats).
package com.cyvevex.stubs.server;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.ActivationService;
import com.cyvevex.digipass.sdk.obfuscated.ResponseGenerator;
import com.cyvevex.digipass.sdk.obfuscated.ReturnCodes;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelManager;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelParser;
import com.cyvevex.digipass.sdk.obfuscated.StaticVector;
import com.cyvevex.digipass.sdk.obfuscated.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public final class AuthenticationServer {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int EVENT_WINDOW = 10;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Instance> instances = new HashMap<>();
    private final KeyPair serverKeys;

    /**
     * What the server hands out for an instance (and keeps, with its secrets).
     */
    public static final class Instance {
        public final String serialNumber;
        public final String staticVector;
        public final String activationCode;
        public final String erc;
        public final String activationPassword;
        public final String xfad;
        public final String xerc;
        public final String nonce;
        final StaticVector sv;
        final byte[] seed;
        final long[] counters;
        byte[] channelKey;
        byte[] codeKey;
        byte[] licenseId;
        byte[] deviceKey;
        int jailbreakStatus = -1;

        Instance(final StaticVector sv, final byte[] seed, final String activationPassword, final byte[] xerc, final String nonce) {
            this.sv = sv;
            this.seed = seed;
            this.serialNumber = sv.serialNumber;
            this.staticVector = ByteUtils.hex(sv.toBytes());
            this.activationPassword = activationPassword;
            final String[] codes = ActivationService.offlineCodes(sv, seed, activationPassword);
            this.activationCode = codes[0];
            this.erc = codes[1];
            this.xerc = ByteUtils.hex(xerc);
            this.xfad = ActivationService.xfad(sv, seed, xerc, activationPassword);
            this.nonce = nonce;
            this.counters = new long[sv.applications.size()];
        }

        /**
         * Jailbreak status the device reported in its device code, -1 before one was accepted.
         */
        public int getJailbreakStatus() {
            return jailbreakStatus;
        }
    }

    public AuthenticationServer() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            serverKeys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The default instance: application 1 response-only, challenge and signature, 6 digits, 30 s
     * steps; application 2 response-only, 8 digits, event based; passwords 6 to 16, weak ones
     * refused, 3 attempts; password or key; multi-device capable.
     */
    public static StaticVector defaultTemplate() {
        final StaticVector template = new StaticVector();
        template.multiDevice = true;
        template.applications.add(new StaticVector.Application(1,
                StaticVector.KIND_RESPONSE_ONLY | StaticVector.KIND_CHALLENGE | StaticVector.KIND_SIGNATURE, 6, 30));
        template.applications.add(new StaticVector.Application(2, StaticVector.KIND_RESPONSE_ONLY, 8, 0));
        return template;
    }

    public Instance provision() {
        return provision(defaultTemplate());
    }

    /**
     * A new instance on the template's settings, with a random serial number, static key, seed,
     * activation password, XERC and nonce.
     */
    public synchronized Instance provision(final StaticVector template) {
        final StaticVector sv = new StaticVector();
        String serial;
        do {
            final StringBuilder serialBuilder = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                serialBuilder.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
            serial = serialBuilder.append(String.format("%07d", random.nextInt(10_000_000))).toString();
        } while (instances.containsKey(serial));
        sv.serialNumber = serial;
        sv.staticKey = ByteUtils.random(16);
        sv.protection = template.protection;
        sv.multiDevice = template.multiDevice;
        sv.passwordMinLength = template.passwordMinLength;
        sv.passwordMaxLength = template.passwordMaxLength;
        sv.weakPasswordCheck = template.weakPasswordCheck;
        sv.maxAttempts = template.maxAttempts;
        sv.applications.addAll(template.applications);
        final Instance instance = new Instance(sv, ByteUtils.random(ActivationService.SEED_LENGTH), String.format("%06d", random.nextInt(1_000_000)),
                ByteUtils.random(16), ByteUtils.hex(ByteUtils.random(8)));
        instances.put(serial, instance);
        return instance;
    }

    /**
     * The public key for the ES variants: hex of its X.509 encoding.
     */
    public String getServerPublicKey() {
        return ByteUtils.hex(serverKeys.getPublic().getEncoded());
    }

    // Checks of what the instance returns

    public boolean checkResponse(final String serial, final int app, final String otp) {
        return check(serial, app, 1, null, null, null, otp, now(), 1);
    }

    /**
     * Response-only at a given server time, in that time step only (event-based applications ignore the time).
     */
    public boolean checkResponse(final String serial, final int app, final String otp, final long serverTime) {
        return check(serial, app, 1, null, null, null, otp, serverTime, 0);
    }

    public boolean checkChallengeResponse(final String serial, final int app, final String challenge, final String otp) {
        return check(serial, app, 2, challenge, null, null, otp, now(), 1);
    }

    public boolean checkSignature(final String serial, final int app, final String[] dataFields, final String otp) {
        return check(serial, app, 3, null, dataFields, null, otp, now(), 1);
    }

    /**
     * Any kind (1 response-only, 2 challenge, 3 signature), with the score of the deprecated score variants when not null.
     */
    public synchronized boolean check(final String serial, final int app, final int kind, final String challenge, final String[] dataFields,
                                      final Byte score, final String otp, final long serverTime, final int window) {
        final Instance instance = instances.get(serial);
        final int position = instance == null ? -1 : instance.sv.position(app);
        if (position < 0 || otp == null) {
            return false;
        }
        final StaticVector.Application application = instance.sv.applications.get(position);
        final byte[] key = ResponseGenerator.applicationKey(instance.seed, app);
        final long from;
        final long to;
        if (application.timeStep > 0) {
            from = Math.floorDiv(serverTime, application.timeStep) - window;
            to = Math.floorDiv(serverTime, application.timeStep) + window;
        } else {
            from = instance.counters[position];
            to = from + EVENT_WINDOW;
        }
        for (long factor = from; factor <= to; factor++) {
            final byte[] mac = ResponseGenerator.mac(key, kind, factor, challenge, dataFields, score == null ? 0 : score, score != null);
            if (ResponseGenerator.otp(mac, application.digits).equals(otp)) {
                if (application.timeStep == 0) {
                    instance.counters[position] = factor + 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the ES data with the server's private key: it must name this instance and carry the MAC
     * of the challenge or data fields (null when none) at a moving factor the server accepts, the MAC
     * that gives this OTP.
     */
    public synchronized boolean checkEncryptedData(final String serial, final String challenge, final String[] dataFields, final String otp,
                                                   final String encryptedData) {
        final Instance instance = instances.get(serial);
        final byte[] encrypted = ByteUtils.unhex(encryptedData);
        if (instance == null || encrypted == null) {
            return false;
        }
        final byte[] data;
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), ResponseGenerator.OAEP);
            data = cipher.doFinal(encrypted);
        } catch (Exception e) {
            return false;
        }
        if (data.length != 20 + 32) {
            return false;
        }
        final ByteBuffer in = ByteBuffer.wrap(data);
        final byte[] serialBytes = new byte[10];
        in.get(serialBytes);
        final int app = in.get() & 0xFF;
        final int kind = in.get();
        final long factor = in.getLong();
        final byte[] mac = new byte[in.remaining()];
        in.get(mac);
        final int position = instance.sv.position(app);
        if (!serial.equals(new String(serialBytes, StandardCharsets.US_ASCII)) || position < 0 || kind < 1 || kind > 3) {
            return false;
        }
        final StaticVector.Application application = instance.sv.applications.get(position);
        final long expected = application.timeStep > 0 ? Math.floorDiv(now(), application.timeStep) : instance.counters[position];
        final boolean inWindow = application.timeStep > 0 ? Math.abs(factor - expected) <= 1 : factor >= expected && factor <= expected + EVENT_WINDOW;
        return inWindow && ResponseGenerator.otp(mac, application.digits).equals(otp) && ByteUtils.same(mac,
                ResponseGenerator.mac(ResponseGenerator.applicationKey(instance.seed, app), kind, factor, challenge, dataFields, (byte) 0, false));
    }

    public boolean checkDerivationCode(final String serial, final int app, final String challenge, final String derivationCode) {
        final Instance instance = instances.get(serial);
        return instance != null && ResponseGenerator.derivationCode(ResponseGenerator.applicationKey(instance.seed, app), challenge).equals(derivationCode);
    }

    /**
     * The online activation's device code: proves the seed and the nonce this server issued.
     */
    public boolean checkOnlineActivation(final String serial, final String deviceCode) {
        final Instance instance = instances.get(serial);
        return instance != null && ActivationService.onlineDeviceCode(instance.seed, serial, ByteUtils.unhex(instance.nonce)).equals(deviceCode);
    }

    // Secure channel

    /**
     * License activation (type 0, encrypted under the static vector's key): new channel key,
     * device-code key and license id.
     */
    public synchronized String licenseActivationMessage(final String serial) {
        final Instance instance = instance(serial);
        instance.channelKey = ByteUtils.random(16);
        instance.codeKey = ByteUtils.random(16);
        instance.licenseId = ByteUtils.random(6);
        instance.deviceKey = null;
        return build(SecureChannelManager.message(SecureChannelManager.TYPE_LICENSE_ACTIVATION, SecureChannelManager.PROTECTION_ENCRYPTED, serial,
                ByteUtils.hex(ByteUtils.concat(1, instance.channelKey, instance.codeKey, instance.licenseId))), SecureChannelManager.licenseKey(instance.sv));
    }

    /**
     * Checks the device code of the license activation; once accepted, the device's channel key is known.
     */
    public synchronized boolean checkDeviceCode(final String serial, final String deviceCode) {
        final Instance instance = instances.get(serial);
        final byte[] code = ByteUtils.fromCode(deviceCode, SecureChannelManager.DEVICE_CODE_LENGTH);
        if (instance == null || instance.codeKey == null || code == null) {
            return false;
        }
        final byte[] deviceNonce = Arrays.copyOf(code, 4);
        if (!ByteUtils.same(SecureChannelManager.deviceCodeMac(instance.codeKey, serial, instance.licenseId, deviceNonce, code[4]), Arrays.copyOfRange(code, 5, SecureChannelManager.DEVICE_CODE_LENGTH))) {
            return false;
        }
        instance.deviceKey = SecureChannelManager.deviceKey(instance.channelKey, deviceNonce);
        instance.jailbreakStatus = code[4];
        return true;
    }

    /**
     * Instance activation (type 1, encrypted under the device key): the seed and the license id.
     */
    public synchronized String instanceActivationMessage(final String serial) {
        final Instance instance = instance(serial);
        return build(SecureChannelManager.message(SecureChannelManager.TYPE_INSTANCE_ACTIVATION, SecureChannelManager.PROTECTION_ENCRYPTED, serial,
                ByteUtils.hex(ByteUtils.concat(instance.seed, instance.licenseId))), deviceKey(instance));
    }

    /**
     * Transaction (type 2) whose body is the text in UTF-8: plain, or encrypted with a tag.
     */
    public synchronized String transactionMessage(final String serial, final String text, final boolean encrypted) {
        final Instance instance = instance(serial);
        return build(SecureChannelManager.message(SecureChannelManager.TYPE_TRANSACTION,
                encrypted ? SecureChannelManager.PROTECTION_ENCRYPTED : SecureChannelManager.PROTECTION_NONE, serial,
                ByteUtils.hex(text.getBytes(StandardCharsets.UTF_8))), encrypted ? deviceKey(instance) : null);
    }

    /**
     * A signature over a transaction message: its one data field is the text's UTF-8 in hex.
     */
    public boolean checkTransactionSignature(final String serial, final int app, final String text, final String otp) {
        return checkSignature(serial, app, new String[]{ByteUtils.hex(text.getBytes(StandardCharsets.UTF_8))}, otp);
    }

    /**
     * Reads an information message (type 3) of the instance: the plain body in hex, or null when it
     * is not one, or its tag is wrong.
     */
    public synchronized String readInformationMessage(final String serial, final String message) {
        final Instance instance = instances.get(serial);
        final SecureChannelMessage msg = SecureChannelParser.parse(message).getMessage();
        if (instance == null || msg == null || msg.messageType != SecureChannelManager.TYPE_INFORMATION || !serial.equals(msg.serialNumber)) {
            return null;
        }
        try {
            return ByteUtils.hex(SecureChannelManager.open(msg, msg.protectionType == SecureChannelManager.PROTECTION_NONE ? null : deviceKey(instance)));
        } catch (ReturnCodes.Failure e) {
            return null;
        }
    }

    private Instance instance(final String serial) {
        final Instance instance = instances.get(serial);
        if (instance == null) {
            throw new IllegalArgumentException("Unknown serial number " + serial);
        }
        return instance;
    }

    private static byte[] deviceKey(final Instance instance) {
        if (instance.deviceKey == null) {
            throw new IllegalStateException("No device code accepted for " + instance.serialNumber);
        }
        return instance.deviceKey;
    }

    private static String build(final SecureChannelMessage msg, final byte[] key) {
        try {
            return SecureChannelManager.build(msg, key);
        } catch (ReturnCodes.Failure e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
