/*
 * Each test drives the app through AppRun the way a user would and checks the outcome in
 * preferences, activity state and toasts. Signing in is checked for the encrypted stored reply,
 * the fetched profile and the closing of stacked login screens. Failed sign-ins are checked for
 * the message shown, a second App start for the licence flag, and logout for the confirmation
 * dialog and the wiped session.
 */
package com.pelbevik.braina_ai_chat_command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelbevik.braina_ai_chat_command.auth.AesCipher;
import com.pelbevik.braina_ai_chat_command.data.session.UserPrefs;
import com.pelbevik.braina_ai_chat_command.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, the licence check and log out, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void logInStoresTheKeyFetchesTheProfileAndReturnsToTheChat() throws Exception {
        MainActivity main = AppRun.signedInMain();  // checks RESULT_OK and waits for the profile
        SharedPreferences prefs = PrefsManager.getPrefs();
        // Sign-in leaves an encrypted value under "kc", a 32-character string under "ps" from
        // which the key is built, and a decrypted key of 32 lowercase hex digits.
        assertNotNull(prefs.getString("kc", null));
        assertEquals(32, prefs.getString("ps", "").length());
        assertTrue(App.getDecryptedKey().matches("[0-9a-f]{32}"));
        // the stored reply decrypts whole, its prefix too, with the IV stored beside it
        String[] ivText = prefs.getString("mba", "").replaceAll("[\\[\\]]", "").split(", ");
        // The IV under "mba" is stored as bracketed, comma-separated byte values; stripping the
        // brackets and splitting on ", " turns "[12, -3]" into the bytes 12 and -3.
        byte[] iv = new byte[ivText.length];
        for (int i = 0; i < iv.length; i++)
            iv[i] = Byte.parseByte(ivText[i]);
        String stored = AesCipher.decrypt("AES/CBC/PKCS5Padding", prefs.getString("kc", null), AesCipher.createKey(prefs.getString("ps", null)), iv);
        // Passing the decrypted text as the assertion message shows it whole if the prefix check
        // fails.
        assertTrue(stored, stored.startsWith("0100000000000199lsuccess:"));
        assertEquals("Ada", prefs.getString("fname", null));
        assertTrue(App.hasCredentials());
        assertFalse(main.isFinishing());
        // the first launch opened more than one login screen; those beneath close when they resume
        assertTrue(AppRun.loginScreens.size() > 1);
        for (ActivityController<LoginActivity> beneath : AppRun.loginScreens.subList(0, AppRun.loginScreens.size() - 1)) {
            // Pausing and resuming runs onResume, which finds the stored credentials and finishes
            // that screen with RESULT_OK.
            beneath.pause().resume();
            assertTrue(beneath.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(beneath.get()).getResultCode());
        }
    }

    @Test
    public void wrongPasswordAndNoServiceAreTold() throws Exception {
        AppRun.startBackend();
        AppRun.launchMain();
        LoginActivity login = AppRun.logIn(AppRun.USER, "wrong");
        // A rejected password shows the server's message, keeps the screen open and stores no
        // credentials.
        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(App.hasCredentials());

        // With the backend process gone the connection fails, and the same screen reports a
        // network error instead.
        AppRun.stopBackend();
        login = AppRun.logIn(AppRun.USER, AppRun.PASSWORD);
        assertEquals("Result NULL/Network Error", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void licenceCheckAtStartLeavesTheAppUnlicensed() throws Exception {
        AppRun.signedInMain();
        App app = App.getInstance();
        // Running onCreate again on the same App repeats the start-up path with credentials
        // present; its worker thread must end within 20 seconds.
        app.onCreate();  // the next start, now with stored credentials
        app.worker.join(20000);
        assertFalse(app.worker.isAlive());
        assertFalse(App.licensed);
        assertTrue(App.hasCredentials());
    }

    @Test
    public void logOutAsksWithTheEmailThenClearsAndOpensLogin() throws Exception {
        MainActivity main = AppRun.signedInMain();
        AppRun.started(main);
        shadowOf(main).clickMenuItem(R.id.action_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.endsWith("\n" + AppRun.USER));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a condition that is already true, idleUntil runs the main looper once and returns.
        AppRun.idleUntil(() -> true);
        assertNull(PrefsManager.getPrefs().getString("kc", null));
        assertEquals("", UserPrefs.getEmail());
        assertNull(PrefsManager.getPrefs().getString("email", null));
        // Request code 1 is the one the chat screen uses to open the login screen after logout.
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
