/*
 * Checks that BehavioSecData.Builder copies every field it is given into the built object, adds
 * the WebView user agent and a timestamp taken at build time, and rejects incomplete or malformed
 * input with error -5537 thrown as a CDDCSDKException.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BehavioSecDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildGivesFieldsUserAgentAndTimestamp() throws Exception {
        // The time is read before build(), so the timestamp must fall between this value and the
        // time read right after.
        long before = System.currentTimeMillis();
        BehavioSecData data = new BehavioSecData.Builder(context)
                .withUserIdentifier("user-42")
                .withBehavioTimingData("[[\"k\",1,2],[\"m\",3]]")
                .withBehavioSessionId("session-1")
                .withIp("::1")
                .withReportFlags(3)
                .withTenantId("tenant")
                .build();
        assertEquals("user-42", data.getUserIdentifier());
        assertEquals("[[\"k\",1,2],[\"m\",3]]", data.getBehavioTimingData());
        assertEquals("session-1", data.getBehavioSessionId());
        assertEquals("::1", data.getIp());
        assertEquals(Integer.valueOf(3), data.getReportFlags());
        assertEquals("tenant", data.getTenantId());
        // Fields that were never set stay null after build().
        assertNull(data.getNotes());
        assertNull(data.getOperatorFlags());
        // The expected user agent comes from a new WebView's settings in the same context.
        String userAgent = new WebView(context).getSettings().getUserAgentString();
        assertNotNull(userAgent);
        assertEquals(userAgent, data.getUserAgent());
        assertTrue(data.getTimestamp() >= before && data.getTimestamp() <= System.currentTimeMillis());
    }

    @Test
    public void missingOrMalformedFieldsGive5537() {
        // These are, in order: timing data without a user identifier, an identifier without timing
        // data, and timing data that is a JSON object rather than an array.
        BehavioSecData.Builder[] bad = {
                new BehavioSecData.Builder(context).withBehavioTimingData("[]"),
                new BehavioSecData.Builder(context).withUserIdentifier("user-42"),
                new BehavioSecData.Builder(context).withUserIdentifier("user-42").withBehavioTimingData("{\"k\":1}"),
        };
        for (BehavioSecData.Builder builder : bad) {
            assertEquals(-5537, assertThrows(CDDCSDKException.class, builder::build).getErrorCode());
        }
        // A null context fails when the builder is constructed, with NullPointerException rather
        // than the SDK's exception.
        assertThrows(NullPointerException.class, () -> new BehavioSecData.Builder(null));
    }
}
