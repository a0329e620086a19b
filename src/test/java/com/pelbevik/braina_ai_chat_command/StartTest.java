/*
 * Runs MainActivity under Robolectric and checks what its first launch leaves behind. With a
 * network, it should show exactly one chat bubble starting with "Connected to", store the "diu"
 * and "mba" preferences, and start LoginActivity. Without a network, it should show no bubble and
 * raise a toast instead.
 */
package com.pelbevik.braina_ai_chat_command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.pelbevik.braina_ai_chat_command.ui.login.LoginActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstLaunchShowsBannerStoresIdsAndOpensLogin() {
        MainActivity main = AppRun.launchMain();
        List<String> bubbles = AppRun.bubbles(main);
        assertEquals(1, bubbles.size());
        assertTrue(bubbles.get(0), bubbles.get(0).startsWith("Connected to"));
        SharedPreferences prefs = PrefsManager.getPrefs();
        assertNotNull(prefs.getString("diu", null));
        // The pattern matches sixteen integers, each possibly negative, in the "[a, b, ...]" form,
        // for example "[12, -4, ..., 7]": fifteen groups of a number, a comma and a space, then
        // the last number before the closing bracket.
        assertTrue(prefs.getString("mba", "").matches("\\[(-?\\d+, ){15}-?\\d+\\]"));
        assertNotNull(AppRun.startedOf(AppRun.started(main), LoginActivity.class));
    }

    @Test
    public void withoutNetworkTheBannerGivesWayToAToast() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is cleared before launchMain, so the activity sees no connection from
        // its first start; cleared after launch, it would come too late for the assertions below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = AppRun.launchMain();
        assertEquals(0, AppRun.bubbles(main).size());
        assertEquals("No Internet connection!", ShadowToast.getTextOfLatestToast());
    }
}
