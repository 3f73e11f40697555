/*
 * Checks that getContent joins every "w" value across the nested rt, ws and cw arrays in document
 * order. Input without that structure, or not JSON at all, comes back unchanged.
 */
package com.fentero.ws;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WsIatClientTest {
    @Test
    public void getContentJoinsEveryWordInOrderOrReturnsTheRawMessage() {
        WsIatClient client = WsIatClient.getInstance();
        String result = "{\"ls\":false,\"cn\":{\"st\":{\"rt\":[{\"ws\":[{\"cw\":[{\"w\":\"今\"},{\"w\":\"天\"}]},{\"cw\":[{\"w\":\"好\"}]}]},"
                + "{\"ws\":[{\"cw\":[{\"w\":\"!\"}]}]}]}}}";
        assertEquals("今天好!", client.getContent(result));
        // The three cases are an object with no "cn", plain text, and a "cn" object with no "st".
        for (String message : Arrays.asList("{\"action\":\"result\"}", "not json", "{\"ls\":true,\"cn\":{}}")) {
            assertEquals(message, client.getContent(message));
        }
    }
}
