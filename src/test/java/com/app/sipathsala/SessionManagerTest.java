/*
 * Checks SessionManager through the shared preferences it writes. A session created by one
 * instance is read back by a new one. The stored token_expiry decides whether the session is
 * valid, and expiry or logout clear the user's data. expire writes that key directly to force a
 * session into the past.
 */
package com.app.sipathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(context);

    /**
     * An expiry of 1 ms after the epoch is long past. commit writes at once, so the next check
     * sees it.
     */
    private void expire() {
        context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit().putLong("token_expiry", 1).commit();
    }

    @Test
    public void createdSessionIsStoredAndValid() {
        session.createSession("token", "7", "Nimal", "0771234567", null, "Colombo");
        // A new instance proves the values come from storage, not from fields of the first object.
        SessionManager reopened = new SessionManager(context);
        assertEquals("token", reopened.getToken());
        assertEquals("7", reopened.getUserId());
        assertEquals("Nimal", reopened.getUserName());
        assertEquals("0771234567", reopened.getUserMobile());
        // A null email reads back as an empty string.
        assertEquals("", reopened.getUserEmail());
        assertEquals("Colombo", reopened.getUserAddress());
        // 90 days is 7,776,000,000 ms; the gap between expiry and login time may differ from that
        // by up to 1 s.
        long ninetyDays = 90L * 24 * 60 * 60 * 1000;
        assertEquals(ninetyDays, reopened.getSessionExpiry() - reopened.getLoginTime(), 1000);
        assertTrue(reopened.isSessionValid());
    }

    @Test
    public void expiredSessionIsClearedAndEmptyTokenIsInvalid() {
        session.createSession("token", "7", "Nimal", "0771234567", "n@example.com", null);
        expire();
        assertFalse(session.isSessionValid());
        // Checking an expired session also clears it, so the user id is null afterwards.
        assertNull(session.getUserId());
        assertFalse(session.isLoggedIn());

        // An empty token alone makes a newly created session invalid.
        session.createSession("", "7", "Nimal", "0771234567", null, null);
        assertFalse(session.isSessionValid());
    }

    @Test
    public void updateTokenRenewsExpiryAndLogoutEndsTheSession() {
        session.createSession("old", "7", "Nimal", "0771234567", null, null);
        expire();
        // updateToken renews the expiry, which makes the expired session valid again.
        session.updateToken("new");
        assertEquals("new", session.getToken());
        assertTrue(session.isSessionValid());

        session.logout();
        assertNull(session.getUserId());
        // After logout no user remains, so a new token does not make the session valid.
        session.updateToken("again");
        assertFalse(session.isSessionValid());
    }
}
