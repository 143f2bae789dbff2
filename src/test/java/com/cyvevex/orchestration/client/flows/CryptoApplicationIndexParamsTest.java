/*
 * Checks that the setter taking a CryptoAppIndex stores the CryptoApplicationIndex with the same
 * index number for every constant, and that passing null clears the stored value.
 */
package com.cyvevex.orchestration.client.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CryptoApplicationIndexParamsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void setCryptoAppIndexSetsMatchingIndex() {
        // The empty anonymous subclass adds nothing, so only the inherited setter and getter are
        // exercised.
        CryptoApplicationIndexParams params = new CryptoApplicationIndexParams() { };
        for (CryptoAppIndex old : CryptoAppIndex.values()) {
            params.setCryptoAppIndex(old);
            assertEquals(old.getIndex(), params.getCryptoApplicationIndex().getIndex());
        }
        params.setCryptoAppIndex(CryptoAppIndex.APP_3);
        // The index is matched by number, so APP_3 must give exactly the APPLICATION_3 constant.
        assertEquals(CryptoApplicationIndex.APPLICATION_3, params.getCryptoApplicationIndex());
        params.setCryptoAppIndex(null);
        assertNull(params.getCryptoApplicationIndex());
    }
}
