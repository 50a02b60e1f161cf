/*
 * Checks frame-level rules of the data classes. It covers the status-code ranges and the lookup of
 * a frame's status, extension headers that cannot override system headers, and a debug text that
 * hides credentials and the payload.
 */
package oracle.wsc.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.wsc.android.constants.StatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    @Test
    public void statusCodeRanges() {
        // Codes are grouped by range, so RINGING is provisional and BUSY_EVERYWHERE is global but
        // not a server error.
        assertTrue(StatusCode.RINGING.isProvisional());
        assertTrue(StatusCode.OK.isSuccess());
        assertFalse(StatusCode.OK.isProvisional());
        assertTrue(StatusCode.REQUEST_PENDING.isClientError());
        assertTrue(StatusCode.WEBSOCKET_ERROR.isServerError());
        assertTrue(StatusCode.BUSY_EVERYWHERE.isGlobalError());
        assertFalse(StatusCode.BUSY_EVERYWHERE.isServerError());
        // A code with no constant, here 302, maps to UNKNOWN.
        assertEquals(StatusCode.UNKNOWN, StatusCode.getByCode(302));
    }

    @Test
    public void statusOfAFramePrefersTheErrorCode() throws Exception {
        // error_code 486 wins over response_code 200, giving BUSY_HERE.
        Frame frame = new Frame("{\"control\":{\"type\":\"error\"},\"header\":{\"error_code\":486,\"response_code\":200}}");
        assertEquals(Control.Type.ERROR, frame.getControl().getType());
        assertEquals(StatusCode.BUSY_HERE, StatusCode.getStatusCode(frame));
        // A frame with no header has no status.
        assertNull(StatusCode.getStatusCode(new Frame()));
    }

    @Test
    public void extensionHeadersLeaveSystemHeadersAlone() {
        Frame frame = FrameFactory.createFrame(Control.Type.REQUEST, "send", "messaging", "s", "sub", "c1");
        frame.getHeaders().setTarget("bob");
        Map<String, Object> ext = new HashMap<>();
        // "target" is a system header, so the extension map cannot replace the "bob" set above.
        ext.put("target", "mallory");
        ext.put("x-topic", "greeting");
        ext.put("ttl", 5);
        frame.getHeaders().setExtensionHeaders(ext);
        assertEquals("bob", frame.getHeaders().getTarget());

        Map<String, ?> read = frame.getHeaders().getExtensionHeaders();
        // Only two of the three entries come back as extension headers, because "target" is
        // filtered out.
        assertEquals(2, read.size());
        assertEquals("greeting", read.get("x-topic"));
        assertEquals(5, read.get("ttl"));
    }

    @Test
    public void debugMessageHidesCredentialsAndPayload() {
        Frame frame = FrameFactory.createFrame(Control.Type.REQUEST, "connect", "register", "s", "sub", "c1");
        frame.getHeaders().setAuthorization(Collections.singletonMap("ha1", "0123abcd"));
        frame.getPayload().setSdp("v=0");
        String debug = frame.getDebugMessage();
        // The debug text drops the authorization value and the SDP but keeps control fields such
        // as the action.
        assertFalse(debug, debug.contains("0123abcd") || debug.contains("v=0"));
        assertTrue(debug, debug.contains("\"action\":\"connect\""));
        // Hiding applies only to the debug text; the header itself still holds the value.
        assertEquals("0123abcd", frame.getHeaders().getAuthorization().get("ha1"));
        // a header without the field reads as missing
        assertNull(frame.getHeaders().getHibernateTTL());
    }
}
