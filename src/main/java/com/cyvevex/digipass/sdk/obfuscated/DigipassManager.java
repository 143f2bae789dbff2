/*
 * Reports an instance's settings and state, and changes an application's enabled flag inside the
 * dynamic vector. Properties come from the static and dynamic vectors, or from an XFAD before
 * activation. The enabling change goes through ValidationManager.open and returns the rewritten
 * dynamic vector, which the caller must keep in place of the old one. Failures become the
 * response's return code, as in the other services.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of an instance, enabling and disabling its applications, return-code messages and
 * the client-server time shift.
 */
public final class DigipassManager {

    private DigipassManager() {
    }

    /**
     * From the vectors, or from an XFAD alone (then the status is "not activated" and the
     * applications have no state yet).
     */
    public static DigipassPropertiesResponse getProperties(final byte[] staticVector, final byte[] dynamicVector, final String xfad) {
        try {
            final StaticVector sv;
            final DynamicVector dv;
            // A non-null XFAD takes precedence and both vectors are ignored. Its fresh vector has
            // a random salt and is not returned, and lastUse is zeroed because create stamps the
            // current time.
            if (xfad != null) {
                sv = ActivationService.staticVectorOf(ActivationService.readXfad(xfad));
                dv = DynamicVector.create(sv, DynamicVector.STATUS_NOT_ACTIVATED);
                dv.lastUse = 0;
            } else {
                sv = StaticVector.parse(staticVector);
                dv = DynamicVector.parse(dynamicVector, sv);
            }
            final List<DigipassPropertiesResponse.Application> applications = new ArrayList<>();
            // Positions in sv.applications line up with the vector's arrays, while app.index is
            // the number that callers pass in.
            for (int i = 0; i < sv.applications.size(); i++) {
                final StaticVector.Application app = sv.applications.get(i);
                applications.add(new DigipassPropertiesResponse.Application(app.index,
                        (app.kinds & StaticVector.KIND_RESPONSE_ONLY) != 0, (app.kinds & StaticVector.KIND_CHALLENGE) != 0,
                        (app.kinds & StaticVector.KIND_SIGNATURE) != 0, app.digits, app.timeStep, dv.counters[i], dv.enabled[i]));
            }
            return new DigipassPropertiesResponse(ReturnCodes.SUCCESS, dv.status, xfad != null ? null : dv.toBytes(), dv.attemptsLeft,
                    sv.serialNumber, sv.maxAttempts, sv.passwordMinLength, sv.passwordMaxLength, sv.weakPasswordCheck,
                    (sv.protection & StaticVector.PROTECTION_PASSWORD) != 0, (sv.protection & StaticVector.PROTECTION_KEY) != 0,
                    sv.multiDevice, dv.lastUse, applications);
        } catch (ReturnCodes.Failure f) {
            return new DigipassPropertiesResponse(f.code);
        } catch (RuntimeException e) {
            return new DigipassPropertiesResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    public static ManageApplicationResponse setApplicationEnabled(final byte[] staticVector, final byte[] dynamicVector,
                                                                  final int cryptoApplicationIndex, final boolean enabled) {
        try {
            final StaticVector sv = StaticVector.parse(staticVector);
            final DynamicVector dv = ValidationManager.open(sv, dynamicVector);
            // position maps the caller's application index to its slot; a negative value means the
            // instance has no such application.
            final int position = sv.position(cryptoApplicationIndex);
            if (position < 0) {
                // The failure carries dv, so the response still returns the current vector and the
                // attempts left.
                throw new ReturnCodes.Failure(ReturnCodes.APPLICATION_UNKNOWN, dv);
            }
            dv.enabled[position] = enabled;
            return new ManageApplicationResponse(ReturnCodes.SUCCESS, dv.status, dv.toBytes(), dv.attemptsLeft);
        } catch (ReturnCodes.Failure f) {
            return new ManageApplicationResponse(f.code, f.status, f.dynamicVector, f.attemptsLeft);
        } catch (RuntimeException e) {
            return new ManageApplicationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    public static String getMessageForReturnCode(final int returnCode) {
        return ReturnCodes.message(returnCode);
    }

    /**
     * Server time minus local time, in seconds.
     */
    public static long computeClientServerTimeShift(final long serverTimeInSeconds) {
        // Milliseconds are truncated to whole seconds; a server 90 s ahead gives 90, which
        // ResponseGenerator adds to local time.
        return serverTimeInSeconds - System.currentTimeMillis() / 1000;
    }
}
