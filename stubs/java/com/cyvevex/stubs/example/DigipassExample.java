// Example (not SDK code): an instance provisioned by the authentication-server stand-in, activated
// offline, then a response-only OTP and a signature that the stand-in checks.
package com.cyvevex.stubs.example;

import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.stubs.server.AuthenticationServer;

public final class DigipassExample {

    public static void main(final String[] args) {
        final AuthenticationServer server = new AuthenticationServer();
        final AuthenticationServer.Instance instance = server.provision();
        System.out.println("1. Server provisioned " + instance.serialNumber + ": activation code " + instance.activationCode
                + ", ERC " + instance.erc + ", activation password " + instance.activationPassword);

        final String fingerprint = "example-device-fingerprint";
        final String password = "735194";
        final ActivationResponse activation = DigipassSDK.activateOfflineWithFingerprint(instance.staticVector, instance.serialNumber,
                instance.activationCode, instance.erc, instance.activationPassword, password, fingerprint, null);
        System.out.println("2. Offline activation: " + DigipassSDK.getMessageForReturnCode(activation.getReturnCode())
                + " (status " + activation.getStatus() + ", " + activation.getAttemptLeft() + " attempts)");
        if (activation.getReturnCode() != 0) {
            System.exit(1);
        }
        final byte[] sv = activation.getStaticVector();
        byte[] dv = activation.getDynamicVector();

        final GenerationResponse otp = DigipassSDK.generateResponseOnly(sv, dv, password, 0, 1, fingerprint);
        dv = otp.getDynamicVector();
        final boolean otpOk = server.checkResponse(instance.serialNumber, 1, otp.getResponse());
        System.out.println("3. Response-only OTP " + otp.getResponse() + ": server says " + (otpOk ? "valid" : "INVALID"));

        final String[] fields = {"BE71096123456769", "250.00"};
        final GenerationResponse signature = DigipassSDK.generateSignature(sv, dv, fields, password, 0, 1, fingerprint);
        final boolean signatureOk = server.checkSignature(instance.serialNumber, 1, fields, signature.getResponse());
        System.out.println("4. Signature " + signature.getResponse() + " over account and amount: server says " + (signatureOk ? "valid" : "INVALID"));
        if (!otpOk || !signatureOk) {
            System.exit(1);
        }
    }
}
