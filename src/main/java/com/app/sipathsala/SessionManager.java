/*
 * Keeps the signed-in user's token, profile fields, login time and expiry in one preferences file
 * named secure_prefs. The file is encrypted when the AndroidX security library can open it, and
 * plain private preferences are used otherwise. createSession writes every field and a 90-day
 * expiry, and updateToken swaps the token and restarts that window. isSessionValid reads the login
 * flag, token and expiry together and clears the file once the expiry has passed. Every read and
 * write goes through the single SharedPreferences instance chosen in the constructor.
 */
package com.app.sipathsala;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SessionManager {

    private static final String TAG = "SessionManager";
    /**
     * Assigned once in the constructor on both the encrypted and the fallback path, so later
     * methods can use it without a null check.
     */
    private SharedPreferences sharedPreferences;
    private Context context;

    public SessionManager(Context context) {
        this.context = context;
        initEncryptedPreferences();
    }

    private void initEncryptedPreferences() {
        // Keys use AES256-SIV, which is deterministic, so the same key name always maps to the
        // same stored entry and lookups work; values use AES256-GCM.
        try {
            // Create or get master key
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Create encrypted shared preferences
            sharedPreferences = EncryptedSharedPreferences.create(
                    "secure_prefs",
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            Log.d(TAG, "Encrypted preferences initialized");

        } catch (GeneralSecurityException | IOException e) {
            // The fallback below reuses the name secure_prefs in ordinary private mode, so the
            // rest of the class still has a working instance.
            Log.e(TAG, "Error initializing encrypted preferences: " + e.getMessage());
            // Fallback to normal shared preferences
            sharedPreferences = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
        }
    }

    public void createSession(String token, String userId, String userName,
                              String userMobile, String email, String address) {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("session_token", token);
        editor.putString("user_id", userId);
        editor.putString("user_name", userName);
        editor.putString("user_mobile", userMobile);
        // Null email or address is stored as an empty string, so once a session exists these
        // getters return "" rather than null.
        editor.putString("user_email", email != null ? email : "");
        editor.putString("user_address", address != null ? address : "");
        editor.putBoolean("is_logged_in", true);
        editor.putLong("login_time", System.currentTimeMillis());

        // Set session expiry to 90 days from now
        long expiryTime = System.currentTimeMillis() + (90L * 24L * 60L * 60L * 1000L);
        // 90 days is 90*24*60*60*1000 = 7,776,000,000 ms, beyond the int range, hence the long
        // literals; the sum is an absolute epoch-millisecond deadline later read by
        // isSessionValid.
        editor.putLong("token_expiry", expiryTime);

        // apply makes the new values visible to the getters at once and writes the file in the
        // background.
        editor.apply();

        Log.d(TAG, "Session created for user: " + userId);
    }

    /**
     * Each getter returns its default (null, false or 0) when the key was never written or after
     * clearSession.
     */
    public String getToken() {
        return sharedPreferences.getString("session_token", null);
    }

    public String getUserId() {
        return sharedPreferences.getString("user_id", null);
    }

    public String getUserName() {
        return sharedPreferences.getString("user_name", null);
    }

    public String getUserMobile() {
        return sharedPreferences.getString("user_mobile", null);
    }

    public String getUserEmail() {
        return sharedPreferences.getString("user_email", null);
    }

    public String getUserAddress() {
        return sharedPreferences.getString("user_address", null);
    }

    public boolean isLoggedIn() {
        return sharedPreferences.getBoolean("is_logged_in", false);
    }

    public boolean isSessionValid() {
        if (!isLoggedIn()) {
            return false;
        }

        // A missing expiry reads as 0, which any current time exceeds, so a login flag without an
        // expiry is cleared below.
        long expiryTime = sharedPreferences.getLong("token_expiry", 0);
        String token = getToken();

        // An absent or empty token fails before the expiry test, so this path returns false
        // without clearing anything.
        if (token == null || token.isEmpty()) {
            return false;
        }

        // Expired sessions are cleared
        if (System.currentTimeMillis() > expiryTime) {
            // For a session created at time T the deadline is T + 7,776,000,000; the first check
            // after it wipes the file, so isLoggedIn is also false on later calls.
            clearSession();
            return false;
        }
        return true;
    }

    public long getSessionExpiry() {
        return sharedPreferences.getLong("token_expiry", 0);
    }

    public long getLoginTime() {
        return sharedPreferences.getLong("login_time", 0);
    }

    public void clearSession() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear removes every key in this preferences file, not just the session entries.
        editor.clear();
        editor.apply();
        Log.d(TAG, "Session cleared");
    }

    public void logout() {
        clearSession();
    }

    /**
     * Only the token and expiry change; the user fields, login_time and is_logged_in stay as
     * createSession left them.
     */
    public void updateToken(String newToken) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("session_token", newToken);

        // Refresh expiry time
        long newExpiry = System.currentTimeMillis() + (90L * 24L * 60L * 60L * 1000L);
        editor.putLong("token_expiry", newExpiry);

        editor.apply();
        Log.d(TAG, "Token updated");
    }
}
