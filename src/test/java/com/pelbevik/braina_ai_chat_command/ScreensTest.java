/*
 * Tests reach each screen from the chat screen's menu: open() clicks the item and builds the
 * activity from the intent it started. backToMain() finishes that screen, delivers a cancelled
 * result to the chat screen, takes it through stop and restart, and follows any relaunch the chat
 * screen made to apply a new theme. Settings tests change spinners and switches, check the stored
 * preferences, then ask questions on the returned chat screen to see the choices used. The other
 * tests check help sections, the about text, the PC app shortcut and the keep-screen-on and
 * dimming timers with the main looper's clock advanced.
 */
package com.pelbevik.braina_ai_chat_command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Settings, theme, help, about, the PC app and the screen timers, reached from the chat menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static <T extends Activity> T open(MainActivity main, int menuItem, Class<T> type) {
        // Drains earlier started activities so the lookup sees only what this menu click starts.
        AppRun.started(main);
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = AppRun.startedOf(AppRun.started(main), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Leaves a screen opened for a result and comes back to the chat, as the system does. */
    private static MainActivity backToMain(Activity screen, int requestCode) {
        screen.finish();
        // The result arrives before the chat screen restarts, as when the system returns from a
        // screen opened for a result.
        shadowOf(AppRun.mainController.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        AppRun.mainController.pause().stop().restart().start().resume();
        // If the chat screen finished itself to relaunch in a new theme, the successor is returned
        // instead of the old instance.
        return AppRun.followRelaunch();
    }

    private static android.content.res.Resources getResources() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean listening(MainActivity main) {
        return main.findViewById(R.id.voice_layout).getVisibility() == View.VISIBLE;
    }

    /** Says the wake word until the chat screen on top listens, while its detector starts. */
    private static void sayWakeWord() throws InterruptedException {
        // The condition reads mainController each time, so after a relaunch the newest chat screen
        // is the one checked.
        AppRun.idleUntil(() -> {
            edu.cmu.pocketsphinx.SpeechRecognizer.hear("braina");
            return listening(AppRun.mainController.get());
        });
    }

    @Test
    public void settingsShowAndSaveTheChoicesAndTheChatUsesThem() throws Exception {
        MainActivity main = AppRun.signedInMain();
        SharedPreferences prefs = PrefsManager.getPrefs();
        // With "langid" 10 and "caware" 2 stored first, the settings screen must open showing
        // German, context position 2, conversation on, wake word off and theme position 2.
        prefs.edit().putInt("langid", 10).putInt("caware", 2).commit();
        SettingActivity settings = open(main, R.id.action_settings, SettingActivity.class);
        Spinner language = settings.findViewById(R.id.lang_spinner);
        Spinner context = settings.findViewById(R.id.context_spinner);
        Switch conversation = settings.findViewById(R.id.conv_mode);
        Switch wakeWord = settings.findViewById(R.id.hotword);
        assertEquals("German", language.getSelectedItem());
        assertEquals(2, context.getSelectedItemPosition());
        assertTrue(conversation.isChecked());
        assertFalse(wakeWord.isChecked());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.theme_spinner)).getSelectedItemPosition());

        // Selecting language position 31 and context 4, then letting the looper run the listeners,
        // stores a "langid" whose entry in the language_code array is fr-FR.
        language.setSelection(31);
        context.setSelection(4);
        idle();
        assertEquals("fr-FR", getResources().getStringArray(R.array.language_code)[prefs.getInt("langid", 0)]);
        assertEquals(4, prefs.getInt("caware", 0));
        // Choosing maximum context shows a warning about the request quota.
        assertEquals("Keeping maximum context can quickly deplete your remaining AI request quota!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Each switch tap saves its new state at once, before any return to the chat screen.
        conversation.performClick();
        assertFalse(prefs.getBoolean("conv", true));

        wakeWord.performClick();
        assertTrue(prefs.getBoolean("wword", false));
        // With the wake word on, saying it makes the chat screen listen; after the switch is off
        // again, saying it leaves the screen idle.
        sayWakeWord();
        main.findViewById(R.id.cancel).performClick();
        wakeWord.performClick();
        idle();
        assertFalse(prefs.getBoolean("wword", true));
        edu.cmu.pocketsphinx.SpeechRecognizer.hear("braina");
        assertFalse(listening(main));

        // Back on the chat screen, maximum context sends every earlier message: by the third
        // question that is two exchanges, 2 × 2 = 4.
        main = backToMain(settings, 3);
        AppRun.ask(main, "with context");
        AppRun.ask(main, "and more");
        AppRun.ask(main, "and all");
        assertTrue(AppRun.lastBubble(main).contains("with it: 4"));  // maximum context
        idle();
        assertFalse(listening(main));  // conversation mode is off
        main.findViewById(R.id.mic_container).performClick();
        // Recognition now uses the language chosen in settings.
        Intent recognition = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("fr-FR", recognition.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        main.findViewById(R.id.cancel).performClick();
        // A chat screen taken through to destroy must not react when the wake word is switched on
        // and said.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        wakeWord.performClick();
        sayWakeWord();
        assertFalse(listening(closed));  // a closed chat screen is told nothing
    }

    private static int resolved(Activity activity, int attr) {
        // resolveAttribute with resolveRefs true yields the final colour value in data rather than
        // a resource reference.
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void themeChoiceRelaunchesTheChatInThatTheme() throws Exception {
        MainActivity main = AppRun.signedInMain();
        // The second settings menu item opens the same settings screen.
        SettingActivity settings = open(main, R.id.action_settings2, SettingActivity.class);
        // Each array is indexed by theme spinner position: 0, 1 and 2 give the expected primary
        // colour, status-bar colour and toolbar background.
        int[] styles = {R.color.orangeTheme, R.color.redTheme, R.color.darkTheme};
        int[] statusBars = {R.color.orangeThemeDark, R.color.redThemeDark, R.color.darkThemeDark};
        int[] toolbars = {R.drawable.gradiant_orange, R.drawable.gradiant_red, R.drawable.gradient_dark};
        for (int theme = 0; theme < 3; theme++) {
            ((Spinner) settings.findViewById(R.id.theme_spinner)).setSelection(theme);
            idle();
            // Returning to the chat relaunches it in the chosen theme, so the checks run on the
            // new instance.
            main = backToMain(settings, 3);
            assertEquals(getResources().getColor(styles[theme], null), resolved(main, androidx.appcompat.R.attr.colorPrimary));
            assertEquals(getResources().getColor(statusBars[theme], null), main.getWindow().getStatusBarColor());
            Toolbar toolbar = main.findViewById(R.id.main_toolbar);
            assertEquals(toolbars[theme], shadowOf(toolbar.getBackground()).getCreatedFromResId());
            AppRun.ask(main, "colour " + theme);
            int bubbles = AppRun.bubbles(main).size();
            // The user's question is the second-to-last bubble, and its message view sits directly
            // inside the card whose colour must match the theme's primary colour.
            View user = ((View) AppRun.bubble(main, bubbles - 2).getParent());
            assertEquals(ThemeUtils.getPrimaryColor(), ((CardView) user).getCardBackgroundColor().getDefaultColor());
            // Settings are reopened from the relaunched chat screen for the next theme.
            settings = open(main, R.id.action_settings2, SettingActivity.class);
        }
    }

    @Test
    public void helpSectionsCollapseAndExpand() throws Exception {
        // These tests launch the chat screen without signing in.
        MainActivity main = AppRun.launchMain();
        HelpActivity help = open(main, R.id.action_help, HelpActivity.class);
        LinearLayout sections = help.findViewById(R.id.main_container);
        // Help shows three sections, the first expanded; each header tap toggles its body after an
        // animation that two seconds of looper time let finish.
        assertEquals(3, sections.getChildCount());
        View section = sections.getChildAt(0);
        TextView header = section.findViewById(R.id.header_text);
        View body = section.findViewById(R.id.content_container);
        assertEquals("Introduction", header.getText().toString());
        assertEquals(View.VISIBLE, body.getVisibility());
        header.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, body.getVisibility());
        header.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, body.getVisibility());
        TextView text = body.findViewById(R.id.content_text);
        // The expanded text carries one URL link.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void aboutShowsTheVersionAndLinks() throws Exception {
        MainActivity main = AppRun.launchMain();
        AboutActivity about = open(main, R.id.action_about, AboutActivity.class);
        TextView text = about.findViewById(R.id.abouttext);
        assertTrue(text.getText().toString(), text.getText().toString().contains(" Version 1.0.1\n"));
        // The about text shows the version and exactly three URL links.
        assertEquals(3, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void pcAppOpensWhenInstalledElseItsStorePage() throws Exception {
        MainActivity main = AppRun.launchMain();
        AppRun.started(main);
        shadowOf(main).clickMenuItem(R.id.action_brainapc);
        // With no app of that package installed, the menu item opens the store listing through
        // ACTION_VIEW.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelbevik.braina", store.getDataString());

        ComponentName pcApp = new ComponentName("com.pelbevik.braina", "com.pelbevik.braina.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the package makes the same menu item start that
        // activity instead.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(pcApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(pcApp, launcher);
        shadowOf(main).clickMenuItem(R.id.action_brainapc);
        assertEquals(pcApp, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void screenStaysOnFiveMinutesAndDimsAfterOneWithoutInteraction() throws Exception {
        MainActivity main = AppRun.launchMain();
        WindowManager.LayoutParams window = main.getWindow().getAttributes();
        // On launch the window keeps the screen on and brightness is -1, which lets the system
        // brightness setting apply.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(-1f, window.screenBrightness, 0f);
        // After 61 seconds with no interaction, brightness is forced to 0, dimming the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0f, main.getWindow().getAttributes().screenBrightness, 0f);

        // Interaction restores brightness and restarts the keep-on period: 290 seconds later the
        // flag is still set, and by 310 it has been cleared, so the limit lies between the two.
        main.onUserInteraction();
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
