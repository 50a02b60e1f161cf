/*
 * Robolectric tests for how AndroidUtils stores HibernatedState in the application's preferences.
 * A stored state reads back equal, with the same hash even without a user id, until its time to
 * live runs out. The "wsc_sid" preference keeps the stored session ids as one space-separated
 * string that shrinks cleanly as sessions are cleaned.
 */
package oracle.wsc.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import oracle.wsc.android.data.HibernatedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    private final AndroidUtils utils = new AndroidUtils(RuntimeEnvironment.getApplication(), null);

    private HibernatedState persist(String id, int ttl) {
        // Builds a state with a user, time to live, sequence numbers and one cookie, stores it,
        // and returns it so the read-back can be compared.
        HibernatedState state = new HibernatedState(id).setUserId("alice").setTimeToLive(ttl)
                .setLastInboundSeq(4).setUnAckedUpperSeq(7)
                .setCookies(Collections.singletonMap("set-cookie", Collections.singletonList("a=1; Path=/")));
        utils.persistSessionData(state);
        return state;
    }

    @Test
    public void storedStateRoundTripsUntilItExpires() {
        HibernatedState state = persist("s1", 60);
        assertEquals(state, utils.retriveSessionData("s1"));
        // A time to live of 0 counts as already expired, so reading it back gives null just like
        // an id that was never stored.
        persist("s2", 0);
        assertNull(utils.retriveSessionData("s2"));
        assertNull(utils.retriveSessionData("unknown"));
        // a state without a user id compares and hashes too
        HibernatedState anonymous = new HibernatedState("s3").setTimeToLive(60)
                .setCookies(state.getCookies());
        utils.persistSessionData(anonymous);
        assertEquals(anonymous, utils.retriveSessionData("s3"));
        assertEquals(anonymous.hashCode(), utils.retriveSessionData("s3").hashCode());
    }

    @Test
    public void sessionIdListKeepsItsDelimiters() {
        for (String id : new String[] {"s1", "s2", "s3", "s4"}) {
            persist(id, 60);
        }
        // Ids are joined by single spaces in the order they were stored.
        assertEquals("s1 s2 s3 s4", utils.getPreference("wsc_sid"));
        utils.cleanSessionData("s2");
        // Removing from the middle, front and end leaves no doubled or trailing spaces behind.
        assertEquals("s1 s3 s4", utils.getPreference("wsc_sid"));
        utils.cleanSessionData("s1");
        assertEquals("s3 s4", utils.getPreference("wsc_sid"));
        utils.cleanSessionData("s4");
        assertEquals("s3", utils.getPreference("wsc_sid"));
        assertNull(utils.retriveSessionData("s4"));
        utils.cleanSessionData("s3");
        // Removing the last id removes the key entirely, giving null rather than an empty string.
        assertNull(utils.getPreference("wsc_sid"));
    }
}
