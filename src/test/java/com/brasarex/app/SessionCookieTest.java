/*
 * Tests SessionCookie.parse on Cookie header strings. The session may be "base64-" plus URL-safe
 * Base64 or URL-encoded JSON, and it may be split into numbered chunks. It is reduced to t, u and
 * e, or to null.
 */
package com.brasarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionCookieTest {

    private static final String NAME = SessionCookie.NAME + "=";

    private static String base64(String json) {
        return "base64-" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes());
    }

    private static String session(String uid) {
        return "{\"access_token\":\"tok\",\"user\":{\"id\":\"" + uid + "\"},\"expires_at\":42}";
    }

    @Test
    public void readsBase64AndUrlEncodedSessions() throws Exception {
        String parsed = SessionCookie.parse("theme=dark; " + NAME + base64(session("u1"))).toString();
        // access_token becomes t, user.id becomes u and expires_at becomes e; the unrelated theme
        // cookie is skipped.
        assertEquals("{\"t\":\"tok\",\"u\":\"u1\",\"e\":42}", parsed);
        assertEquals("u2", SessionCookie.parse(NAME + URLEncoder.encode(session("u2"), "UTF-8")).getString("u"));
    }

    @Test
    public void chunksAreJoinedUpToAGapAndASingleCookieWins() throws Exception {
        String whole = base64(session("u1"));
        // The value is cut at character 30 into NAME.0 and NAME.1, which parse must join back
        // together.
        String chunks = SessionCookie.NAME + ".0=" + whole.substring(0, 30) + "; " + SessionCookie.NAME + ".1=" + whole.substring(30);
        assertEquals("u1", SessionCookie.parse(chunks).getString("u"));
        // Renaming .1 to .2 leaves a gap after .0, so joining stops there and the partial value
        // fails to parse.
        assertNull(SessionCookie.parse(chunks.replace(".1=", ".2=")));
        // An unchunked cookie next to the chunks is the one that is used.
        assertEquals("u2", SessionCookie.parse(chunks + "; " + NAME + base64(session("u2"))).getString("u"));
    }

    @Test
    public void sessionWithoutTokenOrUserOrThatDoesNotParseIsNull() {
        assertNull(SessionCookie.parse("theme=dark"));
        assertNull(SessionCookie.parse(NAME + base64("{\"user\":{\"id\":\"u1\"}}")));
        assertNull(SessionCookie.parse(NAME + base64("{\"access_token\":\"tok\"}")));
        assertNull(SessionCookie.parse(NAME + base64("not json")));
    }
}
