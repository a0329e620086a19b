/*
 * Every test signs in through AppRun.signedInMain, then drives the chat screen by typing, tapping
 * the send, mic, cancel and volume views, or firing recognizer callbacks. Outcomes are read from
 * the bubbles AppRun binds, the spoken list of the last text-to-speech engine, toasts and dialogs.
 * The echo replies make each input's effect visible: the first line repeats the question, the
 * second counts the earlier messages sent with it, the third gives the requests left. Settings are
 * changed by writing preferences and then faking a return from the settings screen with request
 * code 3 before the next question.
 */
package com.pelbevik.braina_ai_chat_command;

import static com.pelbevik.braina_ai_chat_command.AppRun.ask;
import static com.pelbevik.braina_ai_chat_command.AppRun.lastBubble;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** What the chat screen does, signed in through the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Reads the most recently created text-to-speech engine, whose spoken texts accumulate across
     * the questions of a test.
     */
    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static void setContext(MainActivity main, int caware) {
        PrefsManager.getPrefs().edit().putInt("caware", caware).commit();
        // A cancelled result for request code 3 mimics coming back from settings, so the new
        // "caware" value is in place before the next question.
        shadowOf(main).callOnActivityResult(3, Activity.RESULT_CANCELED, null);  // back from settings
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static boolean voicePanelShown(MainActivity main) {
        // Both halves must hold: the voice layout visible and the typed-input row hidden.
        return main.findViewById(R.id.voice_layout).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.input_layout).getVisibility() == View.GONE;
    }

    private static String voiceText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.voice_input)).getText().toString();
    }

    @Test
    public void typedQuestionStreamsIntoOneBubbleAndIsSpokenLineByLine() throws Exception {
        MainActivity main = AppRun.signedInMain();
        List<String> bubbles = ask(main, "Hello there");
        assertEquals("Hello there", bubbles.get(bubbles.size() - 2));
        String reply = bubbles.get(bubbles.size() - 1);
        // The reply is three lines: the echoed question, the count of earlier messages sent with
        // it, and the remaining requests.
        assertTrue(reply, reply.matches("You asked: Hello there\nEarlier messages sent with it: 0\nRequests left: \\d+"));
        // The last three spoken items equal the reply's lines in order, so each line goes to the
        // engine separately and is queued with QUEUE_ADD rather than cutting off the one before.
        assertEquals(Arrays.asList(reply.split("\n")), spoken().subList(spoken().size() - 3, spoken().size()));
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getQueueMode());

        // A message of spaces only must add no bubble; idleUntil with a true condition gives the
        // screen one looper pass to act.
        int count = bubbles.size();
        ((EditText) main.findViewById(R.id.msg)).setText("   ");
        main.findViewById(R.id.send).performClick();
        AppRun.idleUntil(() -> true);
        assertEquals(count, AppRun.bubbles(main).size());

        AppRun.stopBackend();  // a request that fails is told
        ((EditText) main.findViewById(R.id.msg)).setText("anyone there?");
        main.findViewById(R.id.send).performClick();
        // The toast comes after a background request, so idleUntil polls up to 400 times at 25 ms,
        // about ten seconds.
        AppRun.idleUntil(() -> "Error: Not connected!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contextSettingChoosesTheEarlierTurnsSentAndTextIsEscaped() throws Exception {
        MainActivity main = AppRun.signedInMain();
        ask(main, "one");
        assertTrue(lastBubble(main).contains("with it: 0"));
        // The default context carries the last exchange, a question plus its reply, so "two" goes
        // with 2 earlier messages.
        ask(main, "two");
        assertTrue(lastBubble(main).contains("with it: 2"));  // default: the last exchange
        setContext(main, 0);
        ask(main, "three");
        assertTrue(lastBubble(main).contains("with it: 0"));
        setContext(main, 2);
        ask(main, "four");
        // A "caware" of 2 sends the last two exchanges: 2 × 2 = 4 messages.
        assertTrue(lastBubble(main).contains("with it: 4"));
        // With 4, all four earlier exchanges ("one" to "four") go along: 4 × 2 = 8 messages.
        setContext(main, 4);
        ask(main, "five");
        assertTrue(lastBubble(main).contains("with it: 8"));  // every exchange so far
        setContext(main, 5);
        ask(main, "six");
        assertTrue(lastBubble(main).contains("with it: 2"));  // the last question, answered "ok"

        // The question holds a double quote, a backslash and a tab; the reply echoing it unchanged
        // shows each survived the request as plain text.
        String tricky = "say \"hi\" \\ back\tslash";
        ask(main, tricky);
        assertTrue(lastBubble(main), lastBubble(main).startsWith("You asked: " + tricky + "\n"));
    }

    @Test
    public void spokenPartMarkupAndVolumeButton() throws Exception {
        MainActivity main = AppRun.signedInMain();
        ask(main, "<spck>only this");
        // The <spck> marker is removed from the bubble, and the spoken list gets just the text
        // after it.
        assertTrue(lastBubble(main).startsWith("You asked: only this\n"));
        assertTrue(spoken().contains("only this"));

        ask(main, "a<skip>b</skip>c");
        // Text inside <skip> tags is left out of what is spoken: "a<skip>b</skip>c" is heard as
        // "You asked: ac".
        assertTrue(spoken().contains("You asked: ac"));

        int said = spoken().size();
        ask(main, "<dontspeak>quiet");
        // <dontspeak> keeps the whole reply silent, so the spoken count is unchanged.
        assertEquals(said, spoken().size());

        main.findViewById(R.id.volume).performClick();
        // The volume button flips the "von" preference; while it is false replies add nothing to
        // the spoken list, and a second tap restores speech.
        assertFalse(PrefsManager.getPrefs().getBoolean("von", true));
        ask(main, "muted");
        assertEquals(said, spoken().size());
        main.findViewById(R.id.volume).performClick();
        assertTrue(PrefsManager.getPrefs().getBoolean("von", false));
        ask(main, "loud");
        assertTrue(spoken().size() > said);
    }

    @Test
    public void spokenQuestionIsSentErrorsAreShownAndCancelCloses() throws Exception {
        MainActivity main = AppRun.signedInMain();
        main.findViewById(R.id.mic_container).performClick();
        // Tapping the mic opens the voice panel in the listening state and starts recognition with
        // en-US as its language.
        assertTrue(voicePanelShown(main));
        assertEquals("Listening....", voiceText(main));
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        main.findViewById(R.id.cancel).performClick();
        assertFalse(voicePanelShown(main));

        main.findViewById(R.id.mic_container).performClick();
        // A network error leaves the panel open with an explanation, while a no-match error closes
        // it and shows a toast.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("Network error. Please check Internet connection.", voiceText(main));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(voicePanelShown(main));
        assertEquals("Sorry, I didn't get that.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.mic_container).performClick();
        recognizer().triggerOnEndOfSpeech();
        // End of speech switches the panel to "Recognizing.."; the recognized phrase is then sent
        // as a question and the panel closes.
        assertEquals("Recognizing..", voiceText(main));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("what time is it")));
        recognizer().triggerOnResults(results);
        assertFalse(voicePanelShown(main));
        AppRun.idleUntil(() -> lastBubble(main).startsWith("You asked: what time is it\n"));
    }

    @Test
    public void silenceAfterSpeechClosesThePanel() throws Exception {
        MainActivity main = AppRun.signedInMain();
        main.findViewById(R.id.mic_container).performClick();
        recognizer().triggerOnEndOfSpeech();
        // With no results after the end of speech the panel closes on its own, so the test polls
        // until it does and then checks the toast.
        AppRun.idleUntil(() -> !voicePanelShown(main));
        assertEquals("Sorry, I didn't get that.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversationModeReopensTheMicWhenTheSpokenReplyEnds() throws Exception {
        MainActivity main = AppRun.signedInMain();
        ask(main, "talk to me");
        // Conversation mode is on in this signed-in state, so the mic reopens once the reply has
        // been spoken.
        AppRun.idleUntil(() -> voicePanelShown(main));

        main.findViewById(R.id.cancel).performClick();
        PrefsManager.getPrefs().edit().putBoolean("conv", false).commit();
        // Turning "conv" off and faking the return from settings keeps the mic closed after the
        // next reply.
        shadowOf(main).callOnActivityResult(3, Activity.RESULT_CANCELED, null);
        ask(main, "quietly");
        AppRun.idleUntil(() -> true);
        assertFalse(voicePanelShown(main));
    }

    @Test
    public void wakeWordStartsListening() throws Exception {
        AppRun.signedInMain();
        PrefsManager.getPrefs().edit().putBoolean("wword", true).putBoolean("conv", false).commit();
        // A new chat screen is built after the preferences change so it starts with the wake word
        // on and conversation mode off.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Text without the wake word leaves the panel closed.
        edu.cmu.pocketsphinx.SpeechRecognizer.hear("nothing to hear");
        AppRun.idleUntil(() -> true);
        assertFalse(voicePanelShown(main));
        // The wake phrase is repeated on each poll because the detector may still be starting when
        // it is first said.
        AppRun.idleUntil(() -> {
            edu.cmu.pocketsphinx.SpeechRecognizer.hear("hey Braina");
            return voicePanelShown(main);
        });
        assertEquals("Listening....", voiceText(main));
    }

    @Test
    public void quotaShowsTheRemainingRequestsAndLinksToTheShop() throws Exception {
        MainActivity main = AppRun.signedInMain();
        // The count in the quota dialog drops by one for each question sent.
        int before = quota(main);
        ask(main, "spend one");
        assertEquals(before - 1, quota(main));
        // The positive button of the last quota dialog opens the shop page through an ACTION_VIEW
        // intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> true);
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://service.example/shop/", shop.getDataString());
    }

    private static int quota(MainActivity main) throws InterruptedException {
        // Remembers the dialog already showing so the wait ends only when the menu item has
        // produced a new one; that dialog's message is parsed as the remaining count.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.action_quota);
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remaining Requests:", shadowOf(dialog).getTitle().toString());
        return Integer.parseInt(shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void tappingALinkInAReplyOpensIt() throws Exception {
        MainActivity main = AppRun.signedInMain();
        // The question is an HTML link; the reply echoes it, and its bubble must carry exactly one
        // clickable span.
        ask(main, "<a href=\"https://example.org/page\">the page</a>");
        // Draining earlier started activities makes the next one read below the one the link
        // starts.
        AppRun.started(main);
        TextView reply = AppRun.bubble(main, AppRun.bubbles(main).size() - 1);
        ClickableSpan[] links = ((Spanned) reply.getText()).getSpans(0, reply.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(reply);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/page", open.getDataString());
    }
}
