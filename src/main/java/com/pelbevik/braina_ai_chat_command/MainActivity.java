/*
 * Runs the main chat screen: typed text or a recognized utterance becomes a user message, is
 * wrapped with earlier turns into a JSON message array, and is posted over HTTPS by a background
 * task. The reply is read line by line, and each line is appended to one chat entry and, when
 * replies are spoken, passed to text-to-speech. When the task ends, it sends a result code to a
 * Handler that stores the full reply at the front of the assistant history. User and assistant
 * histories are vectors kept newest-first, so the request builder can take the most recent turns
 * from index 0. Speech recognition, the wake-word detector and text-to-speech take turns with the
 * microphone: speaking or listening stops the detector, and finishing restarts it or, in
 * conversation mode, opens a new recognition session. Every user interaction also pushes back the
 * keep-screen-on and dimming timers.
 */
package com.pelbevik.braina_ai_chat_command;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.braina_ai_chat_command.data.session.UserPrefs;
import com.pelbevik.braina_ai_chat_command.ui.login.LoginActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Entry activity that owns the chat screen, the speech-recognizer, text-to-speech engine,
 * networking, and the AI request/response flow.
 */
public class MainActivity extends AppCompatActivity implements RecognitionListener {

    /**
     * Supplies the theme id. It is created in onCreate and read again in onResume, so onResume
     * depends on onCreate having run first.
     */
    private PrefsManager themeManager;
    /**
     * Null until the wake-word preference in onCreate or the enable broadcast creates it. Most
     * callers guard it with wakeWordEnabled or a null test before calling it.
     */
    private WakeWordListener wakeDetector;

    // Chat UI
    private RecyclerView recordList;
    private MessageAdapter chatAdapter;
    /**
     * Backing list for the adapter. Entries are appended at the end, so the newest message sits at
     * records.size()-1, which is the opposite order to the history vectors.
     */
    private ArrayList<ChatMessage> records;
    private LinearLayoutManager layoutManager;
    /**
     * Kept up to date by the text watcher. It is true while the field is blank after trimming, and
     * the send button ignores taps while it is true.
     */
    private boolean inputEmpty = true;
    private ActionBar actionBar;

    // Streaming / context tracking
    private boolean resultReceived; // set once the recognizer delivered a result
    /**
     * Replaced on every end of speech. Its task fires 1000 ms later and ends the session if no
     * result has arrived by then.
     */
    Timer silenceTimer;
    /**
     * Starts true, is set false once the reply stream opens, and returns to true when the task
     * finishes. onUtteranceFinished restarts listening only while it is true, so speech that ends
     * mid-stream does not reopen the mic.
     */
    private boolean requestInFlight = true;
    /**
     * Loaded from the "von" preference and written back by the volume button. It is checked before
     * every full reply or streamed chunk is spoken.
     */
    private boolean speakReplies = true;
    /**
     * When true, the end of a spoken reply opens a new recognition session, provided the request
     * has finished and nothing is still queued for speech.
     */
    private boolean conversationMode;
    /**
     * Read only in onActivityResult for request code 12. When set, the recognized text gets a
     * prefix and is kept out of the chat list.
     */
    private boolean translateMode = false;
    private int contextMode = 1; // previous turns sent as context: 1-3 = that many, 4 = all, 5 = last user turn only, other = none

    // Speech recognition
    private SpeechRecognizer recognizer;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private EditText inputField;
    private ImageView cancelButton, sendButton, volumeButton, micButton;
    private RelativeLayout inputLayout, voiceLayout;
    private TextView voiceText;
    private PulsatorLayout pulsator;
    private LinearLayout micContainer;
    /**
     * Loaded once in initViews from a resource array and indexed by the stored language id, which
     * defaults to 24. A stored index outside the array makes the lookup throw.
     */
    String[] languageCodes;
    boolean replyPending;
    /**
     * Most recent text sent or recognized. It is filled by the send button, onResults and
     * onActivityResult.
     */
    String lastQuery = "";
    /**
     * Recognition language put in the recognizer intent. onResume refreshes it from the stored
     * index, so a change made in settings applies to the next session.
     */
    String languageTag = "";

    // Handlers
    private Handler screenHandler = new Handler() {@Override public void handleMessage(Message msg) {}};
    /**
     * A separate handler from the one that clears the keep-screen-on flag, so removing the dim
     * callback never cancels that one. Both handlers are used only to post runnables.
     */
    private Handler dimHandler = new Handler() {@Override public void handleMessage(Message msg) {}};

    // Text to speech
    private TextToSpeech tts;
    /**
     * Never set false in this class. Together with conversationMode and requestInFlight, it gates
     * the automatic restart in onUtteranceFinished.
     */
    private boolean autoListen = true;

    /**
     * Reset in onReadyForSpeech and onEndOfSpeech, so the next session's result is accepted after
     * an earlier one set it.
     */
    private boolean resultHandled = false;  // flag to prevent handling onResults twice or more times


    // Receives broadcast events from background components (wake word, preferences).
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Picks a branch from the "message" extra of a local broadcast. One value opens a
        // recognition session. One builds a new detector, starts it and sets the flag. The third
        // stops and disables the current detector and clears the flag.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            if (message=="data")
                    startListening();
            else if (message=="wwee")
                { // wakeword enabled
                    wakeDetector = new WakeWordListener(MainActivity.this);
                    wakeDetector.startWakeWord();
                    wakeWordEnabled = true;
            } else if (message=="wwed")
                { // wakeword disabled
                wakeDetector.stopWakeWord();
                wakeDetector.disable();
                wakeWordEnabled = false;

            }
        }
    };

    /**
     * Speaks with QUEUE_FLUSH, dropping anything already queued. Html.fromHtml strips markup first
     * so tags are not read aloud. The detector is paused beforehand, and onUtteranceFinished
     * decides later whether to resume it. The utterance id is this activity's hash code, the same
     * on every call, and it is passed so the completion listener fires. On releases before
     * Lollipop this does nothing, and callers use speakLegacy there instead.
     */
    private void speakAloud(String text){
        if (wakeWordEnabled){
            wakeDetector.stopWakeWord();

        }
        String utteranceId=this.hashCode() + "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            tts.speak(Html.fromHtml(text).toString(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    /**
     * Same as speakAloud but uses QUEUE_ADD, so the text plays after whatever is already queued.
     * The stream uses it for every line after the first.
     */
    private void speakQueued(String text){
        if (wakeWordEnabled){
            wakeDetector.stopWakeWord();
        }
        String utteranceId=this.hashCode() + "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            tts.speak(Html.fromHtml(text).toString(), TextToSpeech.QUEUE_ADD, null, utteranceId);
    }

    /**
     * Pre-Lollipop form of speakAloud. The utterance id travels in the parameter map under
     * KEY_PARAM_UTTERANCE_ID, and the queue is flushed.
     */
    private void speakLegacy(String text){
        HashMap<String, String> map = new HashMap();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"stdsfringId");
        if (wakeWordEnabled){
            wakeDetector.stopWakeWord();
        }

        tts.speak(Html.fromHtml(text).toString(), TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Queued counterpart of speakLegacy, used for stream lines after the first on older releases.
     */
    private void speakLegacyQueued(String text){
        HashMap<String, String> map = new HashMap();  // for older android versions
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"stdsfringId");
        if (wakeWordEnabled){
            wakeDetector.stopWakeWord();
        }

        tts.speak(Html.fromHtml(text).toString(), TextToSpeech.QUEUE_ADD, map);
    }


    /**
     * Loaded from the "wword" preference in onCreate and changed afterwards only by the broadcast
     * receiver.
     */
    boolean wakeWordEnabled = false;


    /**
     * Newest-first: sendQuery inserts each sent query at index 0, so index k holds the k-th most
     * recent user turn. It pairs with assistantTurns by index. The pairing holds because each sent
     * query later adds exactly one assistant entry, either the reply through code 99 or the error
     * marker.
     */
    Vector<String> userTurns = new Vector<String>(100);
    /**
     * Newest-first, like userTurns. Entries come from the handler on code 99, from the handler's
     * code-9 path, or from onPostExecute when the request failed.
     */
    Vector<String> assistantTurns = new Vector<String>(100);


    /**
     * Static, so it is shared by every instance. onPostExecute writes it, and the handler reads it
     * when the posted code is dispatched on the main thread.
     */
    static String lastResponse = "";

    /**
     * Linear count of one character; an empty string gives 0. buildRequestBody uses the count of
     * spaces as a rough size for each history item.
     */
    private int countChar(String str, char c)
    {
        int count = 0;

        for(int i = 0; i < str.length(); i++)
        {    if(str.charAt(i) == c)
            count++;
        }

        return count;
    }

    /**
     * Escapes quotes, backslashes, \b, \f and \t, but leaves \n and \r as they are. It is used for
     * assistant turns. For input a"b it returns a\"b.
     */
    public static String escapeJsonMinimal(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Like escapeJsonMinimal, but also turns \n and \r into their two-character escapes. A
     * two-line query such as hi, newline, there comes out as one line with \n between the words.
     * It is used for every user turn and the new query.
     */
    public static String escapeJson(String input) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");   // Escape double quotes
                    break;
                case '\\':
                    sb.append("\\\\");   // Escape backslashes
                    break;
                case '\n':
                    sb.append("\\n");    // Escape newlines
                    break;
                case '\r':
                    sb.append("\\r");    // Escape carriage returns
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }




    /**
     * Builds the JSON message array sent as the request, always ending with the new query as a
     * user message. Modes 1 to 4 take recent turn pairs from index 0 of the newest-first vectors
     * and then append them in reverse, so the oldest comes first. Mode 5 sends only the latest
     * user turn with a fixed assistant answer. Any other value sends the query alone. History is
     * read as it stands at the call, before the query itself is stored.
     */
    private String buildRequestBody(String query) {
        StringBuilder reqArrayBuilder = new StringBuilder("[");
        // Modes 1 to 3 cap the scan at that many positions; mode 4 raises the cap to the length of
        // the shorter history, so every stored pair is a candidate.
        if (contextMode > 0 && contextMode < 5) {  // Limited history
            // Bounding k by the shorter vector keeps elementAt in range for both histories while a
            // reply is still missing.
            int minVectorLength = Math.min(userTurns.size(), assistantTurns.size());
            Vector<String> convVector = new Vector<String>(100);
            int limit = this.contextMode;
            if (this.contextMode == 4)
                limit = minVectorLength;
            int cost=0;
            int totalCost=0;
            // Walks from newest to oldest. k counts positions, not added pairs, so a pair dropped
            // by the emptiness test still uses one slot of the limit.
            for (int k = 0; k < minVectorLength && k < limit; k++) {
                if (userTurns.elementAt(k) != "" && assistantTurns.elementAt(k) != "") {
                    String item = "{\"role\":\"user\",\"content\":\"" + escapeJson(userTurns.elementAt(k)) + "\"},"
                            + "{\"role\":\"assistant\",\"content\":\"" + escapeJsonMinimal(assistantTurns.elementAt(k)) + "\"}";
                    // The item's size is estimated as its space count plus 2, roughly a word
                    // count. When the running total passes 2000 the loop stops, dropping that pair
                    // and every older one. Example: with items of 98 spaces each costing 100,
                    // twenty pairs total exactly 2000 and fit, and the twenty-first brings 2100
                    // and ends the loop.
                    cost=countChar(item, ' ') +2;
                    totalCost+=cost;
                    if (totalCost>2000){
                        break;
                    }
                    convVector.add(item);
                }
            }
            // convVector is newest-first, so iterating from its end puts the oldest pair first,
            // with a comma before every item except the first one appended. With pairs P0 (newest)
            // and P1 the result reads [P1,P0,{user query}].
            int pairCount = convVector.size();
            for (int i = pairCount - 1; i >= 0; i--) {
                if (i == pairCount - 1) {
                    reqArrayBuilder.append(convVector.elementAt(i));
                } else {
                    reqArrayBuilder.append(",").append(convVector.elementAt(i));
                }
            }
            // The separating comma is needed only when history items precede the query's object.
            if (pairCount == 0) {  // No messages to add
                reqArrayBuilder.append("{\"role\":\"user\",\"content\":\"");
            } else {
                reqArrayBuilder.append(",{\"role\":\"user\",\"content\":\"");
            }
            String escQuery = escapeJson(query);

            reqArrayBuilder.append(escQuery).append("\"}]");
            convVector.clear();

        }
        else if (contextMode == 5) { // Only the previous user turn, answered with "ok"
            int minVectorLength = userTurns.size();
            Vector<String> convVector = new Vector<String>(100);
            int cost=0;
            int totalCost=0;

            // Only index 0, the latest user turn, is read, and assistantTurns is never consulted,
            // so this mode works even while the previous reply has not been stored.
            for (int k = 0; k < minVectorLength && k<1; k++) {
                if (userTurns.elementAt(k) != "") {
                    String item = "{\"role\":\"user\",\"content\":\"" + escapeJson(userTurns.elementAt(k)) + "\"},"
                            + "{\"role\":\"assistant\",\"content\":\"ok\"}";
                    // The same 2000 budget applies. A previous query whose item holds more than
                    // 1998 spaces costs over 2000 and is left out, so only the new query is sent.
                    cost=countChar(item, ' ') +2;
                    totalCost+=cost;
                    if (totalCost>2000){
                        break;
                    }
                    convVector.add(item);
                }
            }
            int pairCount = convVector.size();
            for (int i = pairCount - 1; i >= 0; i--) {
                if (i == pairCount - 1) {
                    reqArrayBuilder.append(convVector.elementAt(i));
                } else {
                    reqArrayBuilder.append(",").append(convVector.elementAt(i));
                }
            }
            if (pairCount == 0) {  // No messages to add
                reqArrayBuilder.append("{\"role\":\"user\",\"content\":\"");
            } else {
                reqArrayBuilder.append(",{\"role\":\"user\",\"content\":\"");
            }
            String escQuery = escapeJson(query);

            reqArrayBuilder.append(escQuery).append("\"}]");

        } else {
            // With no history the array holds a single element; for the query hi it is
            // [{"role":"user","content":"hi"}].
            String escQuery = escapeJson(query);
            reqArrayBuilder.append("{\"role\":\"user\",\"content\":\"").append(escQuery).append("\"}").append("]");
        }
        return reqArrayBuilder.toString();
    }

    /**
     * Posts the "Connected to Braina AI Chat!" info message into the chat list.
     * The RecyclerView is refreshed to reflect the new record.
     */
    public void showConnectedBanner() {
        // Allow HTML markup so this can render colored spans or emphasis like "<span style=\"color:red\">"
        records.add(new ChatMessage("<small><i>Connected to "
                + "\"<span style=\"color:red\">Braina AI Chat!</span>\""
                + "</b></i></small>", false));
        this.chatAdapter.refresh();
        this.recordList.smoothScrollToPosition(records.size());
    }  

    /**
     * Asks for RECORD_AUDIO with request code 1, which onRequestPermissionsResult matches. When
     * the platform says a rationale should be shown, as after an earlier refusal, the method
     * returns without asking.
     */
    public void requestMicPermission(Activity activity) {
        String[] PERMISSIONS_AUDIO = {
                Manifest.permission.RECORD_AUDIO
        };
        for (String permission: PERMISSIONS_AUDIO) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
            }
        }

    }

    /**
     * Needs an installed app that handles ACTION_VIEW for the URL, because startActivity is called
     * without a check.
     */
    final void openUrl(String url)
    {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Maps SpeechRecognizer error codes to short user text. Any code not listed, such as
     * ERROR_RECOGNIZER_BUSY, gives an empty string, and onError then leaves the voice text
     * unchanged.
     */
    public static String errorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = "Network error. Please check Internet connection.";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = "No match";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "Server error. Please check Internet connection.";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = "No speech input";
                break;
            default:
                message = "";
        }
        return message;

    }

   /**
    * Returns what follows the first occurrence of trigger; for example, textAfter("a<spck>b",
    * "<spck>") gives b. Every caller first checks contains or startsWith, so trigger is present.
    */
   private String textAfter(String text, String trigger) {
        return text.substring(text.indexOf(trigger) + trigger.length());
    }


    /**
     * Returns the text before the first occurrence of trigger. If trigger were absent, indexOf
     * would give -1 and substring would throw, which is why callers test contains first.
     */
    private String textBefore(String text, String trigger) {
        return text.substring(0, text.indexOf(trigger));
    }

    // This Handler receives messages from the AsyncTask for each type of server response.
    Handler responseHandler = new Handler() {

        /**
         * Handles messages sent from the background request handlers and updates UI state.
         * This routing ties protocol-level result codes to chat rendering and TTS behavior.
         */
        @Override
        public void handleMessage(Message msg) {
            // Code 99 comes from onPostExecute. The finished reply, possibly empty, is stored as
            // the newest assistant turn. It is not added to the chat list here, because
            // onProgressUpdate already built that entry line by line.
            if (msg.what == 99) {
               assistantTurns.add(0,lastResponse);

            } else if (msg.what == 9) {
                String spokeReply="";
                if (lastResponse.contains("<spck>")) {
                    spokeReply = textAfter(lastResponse, "<spck>");
                    lastResponse = textBefore(lastResponse, "<spck>");
                    // Each pass removes everything from the first <skip> to the first </skip>. The
                    // loop ends once either tag is gone, so an unpaired tag stays in the spoken
                    // text.
                    while (spokeReply.contains("<skip>")&&spokeReply.contains("</skip>")) {
                        String str1=textBefore(spokeReply, "<skip>");
                        String str2=textAfter(spokeReply, "</skip>");
                        spokeReply=str1+str2;

                    }

                } else {
                    spokeReply = lastResponse;
                    while (spokeReply.contains("<skip>")&&spokeReply.contains("</skip>")) {
                        String str1=textBefore(spokeReply, "<skip>");
                        String str2=textAfter(spokeReply, "</skip>");
                        spokeReply=str1+str2;

                    }
                }
                // A reply starting with tst: is only toasted without its prefix and enters neither
                // the list nor the history. The toast text is also what gets spoken.
                if (lastResponse.startsWith("tst:")) {
                    spokeReply = textAfter(lastResponse, "tst:");
                    Toast.makeText(MainActivity.this, spokeReply, Toast.LENGTH_SHORT).show();
                } else {
                    // Otherwise the reply is shown and pushed onto index 0 of assistantTurns via
                    // addToHistory.
                    records.add(new ChatMessage(lastResponse, false));
                    addToHistory(assistantTurns, lastResponse);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            chatAdapter.refresh();
                            // Aligns the top of the last row 20 dp below the top of the list, so
                            // the beginning of a long reply stays in view.
                            layoutManager.scrollToPositionWithOffset(records.size()-1, ThemeUtils.dpToPx(MainActivity.this, 20));
                        }
                    });
                }


                replyPending = true;
                // Speak the reply unless speech is off or it is marked <dontspeak>.
                if (speakReplies && !lastResponse.contains("<dontspeak>")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        speakAloud(spokeReply);

                    else {
                        speakLegacy(spokeReply);
                    }
                }

            } else if (msg.what == 4) {
                Toast.makeText(MainActivity.this, "Error: Not connected!", Toast.LENGTH_SHORT).show();
                replyPending = false;
            } else if (msg.what == 3) {
                Toast.makeText(MainActivity.this, "Error: Please check whether Braina is running on PC.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Immediately sends a query to the AI backend and appends a visible user message.
     * The query is stored in history for later context reconstruction.
     */
    private void sendQuery(String q) {
        // Without stored credentials, the query is dropped before it is even shown.
        if (!App.hasCredentials()) return;
        records.add(new ChatMessage(q, true));
        this.chatAdapter.refresh();
        recordList.smoothScrollToPosition(records.size());
        // When offline, the query is shown but neither sent nor stored in userTurns, which keeps
        // the two histories paired by index.
        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(App.getInstance(), "No Internet connection!", Toast.LENGTH_LONG).show();
        } else {
            QueryTask queryTask = new QueryTask();
            queryTask.query = buildRequestBody(q);
            // Stored only after buildRequestBody has read the history; storing it first would put
            // the query into its own context as well as at the end.
            userTurns.add(0,q);

            queryTask.execute();
        }
    }

    /**
     * Initializes UI components and wires up controls:
     *  - Toolbar and theme-based background
     *  - Voice and text input panels, buttons (mic, cancel, send, speak-toggle)
     *  - RecyclerView chat list and its adapter
     *  - TextToSpeech engine
     */
    private void initViews() {
        pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
        pulsator.start();
        SharedPreferences prefs = PrefsManager.getPrefs();

        // The connection settings go into static fields on App; a missing "ip" leaves the field
        // null.
        App.ipAddress = (prefs.getString("ip", null));
        App.connectionMode = (short)prefs.getInt("cmode",0);
        // If a key holds a value of a different type, getBoolean or getInt throws
        // ClassCastException. The empty catch then leaves every field not yet read at its default.
        try {
            speakReplies = prefs.getBoolean("von", true);
            prefs.getBoolean("cont", false);
            conversationMode = prefs.getBoolean("conv", true);
            prefs.getBoolean("actph", false);
            prefs.getBoolean("isp", false);
            prefs.getBoolean("cond", false);
            // Selects how much history buildRequestBody sends with each query.
            contextMode = prefs.getInt("caware", 1);


        } catch (Exception e) {

        }
        requestMicPermission(this);

        micButton = (ImageView) findViewById(R.id.mic);

        VoiceView voiceView = (VoiceView) findViewById(R.id.waves);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar); // Attaching the layout to the toolbar object
        toolbar.setTitleTextColor(Color.WHITE);

        inputField = (EditText) findViewById(R.id.msg);

        micContainer = (LinearLayout) findViewById(R.id.mic_container);
        View logo = findViewById(R.id.logo);
        logo.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // The language and the completion listener are set only when onInit reports success. If it
        // fails, neither is set, and the end of speech never reaches onUtteranceFinished.
        try {
            tts = new TextToSpeech(getApplicationContext(),  // Hardcoded to English
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status != TextToSpeech.ERROR) {
                                tts.setLanguage(Locale.US);
                                setupTtsListener();
                            }
                        }
                    }

            );
        }catch (Exception e)
        {
            Toast.makeText(MainActivity.this, "Text to speech unavailable!", Toast.LENGTH_SHORT).show();
        }
        setSupportActionBar(toolbar);

        languageCodes = getResources().getStringArray(R.array.language_code);
        int appLanguageIndex=24;
        try {
            appLanguageIndex=prefs.getInt("langid", 24);
        }catch (Exception e)
        {}

        // Uses the stored index directly, so the preference must stay within the bounds of the
        // language_code array.
        this.languageTag = languageCodes[appLanguageIndex];


        this.actionBar = getSupportActionBar();

        this.actionBar.setTitle("");
        this.actionBar.setBackgroundDrawable(ThemeUtils.getBackgroundDrawable(this));

        inputLayout = (RelativeLayout) findViewById(R.id.input_layout);
        voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
        voiceText = (TextView) findViewById(R.id.voice_input);

        sendButton = (ImageView) findViewById((R.id.send));
        volumeButton = (ImageView) findViewById((R.id.volume));
        // The icon starts out matching the stored speech setting.
        if (!speakReplies)
            volumeButton.setImageResource(R.drawable.volume_off);
        cancelButton = (ImageView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopListening();

            }
        });


        // Taps do nothing while the field is blank; otherwise the trimmed text is sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revealFromView(sendButton);
                if (!inputEmpty) {
                    String value = inputField.getText().toString();
                    if (!value.trim().isEmpty()) {
                        // Ensure empty or whitespace-only queries are not sent to the backend.
                        lastQuery = inputField.getText().toString().trim();


                        if (lastQuery != null && !lastQuery.trim().equals("")) {
                            ThemeUtils.hideKeyboard(MainActivity.this);
                            sendQuery(lastQuery);
                            // Clearing the field fires the text watcher, which marks the input
                            // empty and shows the mic container again.
                            inputField.setText("");
                        }
                    }
                }
            }
        });

        micContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeUtils.hideKeyboard(MainActivity.this);
                // Acts as a toggle on the listening flag. Before opening the mic it pauses the
                // detector and cuts off any reply being spoken.
                if (listening == false) {
                    if (wakeWordEnabled)
                        wakeDetector.stopWakeWord();
                    tts.stop();
                    startListening();

                } else {
                    stopListening();

                }
            }
        });


        // Turning speech off also stops the current utterance. The new state is committed
        // synchronously under "von", so initViews restores it at the next creation.
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revealFromView(volumeButton);
                if (speakReplies) {
                    speakReplies = false;
                    volumeButton.setImageResource(R.drawable.volume_off);
                    if (tts.isSpeaking()) {
                        tts.stop();
                    }
                } else {
                    volumeButton.setImageResource(R.drawable.volume_on);

                    speakReplies = true;
                }
                SharedPreferences.Editor preferencesEditor = PrefsManager.getPrefs().edit();
                preferencesEditor.putBoolean("von", speakReplies);
                preferencesEditor.commit();
            }
        });


        // Only one of the two inputs is offered at a time: non-blank text hides the mic container
        // and enables sending, and blank text brings the mic back.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!s.toString().trim().isEmpty()) {
                    inputEmpty = false;
                    micContainer.setVisibility(View.GONE);
                } else {
                    inputEmpty = true;
                    micContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The list and its adapter are created last, and showConnectedBanner and sendQuery both
        // need them, so onCreate calls initViews before either.
        records = new ArrayList<ChatMessage>();
        layoutManager = new LinearLayoutManager(this);
        recordList = (RecyclerView) findViewById(R.id.record_list);
        recordList.setLayoutManager(layoutManager);

        this.chatAdapter = new MessageAdapter(this, records);
        recordList.setAdapter(this.chatAdapter);
    }

    /**
     * Asks for a single free-form result, so onResults can read index 0 as the best match. The
     * package name identifies the caller to the recognition service.
     */
    private Intent buildRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        if (languageTag != "en")
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    /**
     * Animates a circular reveal from the view's center.
     * Works on Lollipop+ and is a no-op on older releases.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealFromView(View myView) {
        // The radius grows from 0 to the view's diagonal, enough to cover it from the centre; a 48
        // by 48 view ends at about 67.9. The animation lasts 1000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator a = ViewAnimationUtils.createCircularReveal(myView, myView.getWidth() / 2, myView.getHeight() / 2, 0, (float) Math.hypot(myView.getWidth(), myView.getHeight()));
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(1000);
            a.start();

        }
    }

    /**
     * Registers the callback that drives onUtteranceFinished. It is called only from onInit after
     * a successful start, and if registration fails, only users with conversation mode on are
     * told.
     */
    private void setupTtsListener() {
        int result = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                onUtteranceFinished(utteranceId);
            }
        });
        if (result != TextToSpeech.SUCCESS && this.conversationMode == true) {
            Toast.makeText(MainActivity.this, "Cannot start coversation mode!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * AsyncTask that executes the AI chat request on a background thread,
     * streams the server's response back to the UI with partial updates, and
     * pushes the final assistant message onto history for future context.
     */
    private class QueryTask extends AsyncTask<Void, String, Void> {
        /**
         * Set by sendQuery to the JSON array before execute. An empty query skips the network
         * entirely and leaves response empty.
         */
        String query = "";
        ChatMessage replyMessage = null;  // reference to the message UI element that's being appended to
        /**
         * Number of lines appended so far. At 0 the next line gets no <br>, and after the
         * increment a value of 1 marks the first line, which flushes the speech queue.
         */
        int lineNo = 0;
        /**
         * Collects every line with no separator, so the lines a and b become ab. It is set to null
         * on failure, which onPostExecute treats as an error.
         */
        String response;

        QueryTask(){
            response = "";

        }
        /**
         * Posts the request body to the API and reads the reply line by line.
         * Publishes each line as progress to update the UI incrementally.
         */
        @Override
        protected Void doInBackground(Void... unused) {
            // Failures in the small setup try blocks are only logged. The next call on a null URL
            // or connection then throws into the outer catch, which cancels the task.
            try {
                if (!App.hasCredentials()) return null;

                if (!query.equals("")) {
                    URL url = null;
                    try {
                        url = new URL("https://service.example/api/msainew.php");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    HttpsURLConnection httpsconnection = null;
                    try {
                        httpsconnection = (HttpsURLConnection) url.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        httpsconnection.setRequestMethod("POST");
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    }
                    httpsconnection.setDoOutput(true);
                    httpsconnection.setDoInput(true);
                    httpsconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The read timeout applies to each blocking read, so a stream that pauses more
                    // than 40 s between lines fails. Connecting is limited to 10 s.
                    httpsconnection.setReadTimeout(40000);
                    httpsconnection.setConnectTimeout(10000);
                    httpsconnection.setSSLSocketFactory(new TlsSocketFactoryProvider().createSocketFactory());
                    // The body is form-encoded: the JSON array travels as one field next to the
                    // device id and key. Uri.Builder percent-encodes each value, so quotes and
                    // braces in the JSON arrive intact.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rq", query)
                            .appendQueryParameter("dev", App.getDeviceUid())
                            .appendQueryParameter("ck", App.getDecryptedKey());
                    String body = builder.build().getEncodedQuery();
                    OutputStream outputStream = httpsconnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(body);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    httpsconnection.connect();

                    // For a status of 400 or above, getInputStream throws IOException, which sends
                    // the task to the outer catch and so to onCancelled.
                    httpsconnection.getResponseCode();
                    InputStream inputStream = httpsconnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    // Cleared once the reply starts arriving, so the end of a spoken chunk does
                    // not reopen the mic while more lines may still come.
                    requestInFlight = false;
                    while ((line = reader.readLine()) != null) {
                        response += line;


                        // Each line goes to onProgressUpdate on the main thread as soon as it is
                        // read, before the rest of the reply arrives.
                        this.publishProgress(line);
                    }

                    response = response.trim();


                    reader.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // onCancelled then runs in place of onPostExecute, after the lines already read
                cancel(false);
            }
            return null;
        }

        /** A failed request is told, and takes the error branch: "error" enters history. */
        @Override
        protected void onCancelled(final Void unused) {
            postResultCode(4);
            response = null;
            onPostExecute(unused);
        }

        @Override
        protected void onPostExecute(final Void unused) {

            // Posts 99 when response holds a string, even an empty one when nothing was sent, so
            // an empty assistant turn can enter history.
            lastResponse = response;
            if (lastResponse == null) {
                // Both branches set the flag back to true, which lets conversation mode restart
                // listening once the last chunk has been spoken.
                requestInFlight = true;
                postResultCode(2);
                assistantTurns.add(0, "error");
            } else {
                requestInFlight = true;
                postResultCode(99);
            }
        }

        /**
         * Runs on the main thread, where runOnUiThread executes its block immediately. That means
         * replyMessage is already set by the time the second check runs, even for the first line.
         */
        @Override
        protected void onProgressUpdate(final String... line) {

            // if the chat record does not yet exist, create it

            if (replyMessage == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        replyMessage = new ChatMessage("", false);
                        records.add(replyMessage);
                        chatAdapter.refresh();
                        recordList.smoothScrollToPosition(records.size());
                    }
                });
            }

            // Append the new line to the chat record text

            if (replyMessage != null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Lines after the first are joined with a <br> tag in the shown entry,
                        // while response joins them with nothing.
                        replyMessage.appendText((lineNo == 0) ? line[0] : "<br>" + line[0]);
                        lineNo++;
                        chatAdapter.refresh();


                        recordList.smoothScrollToPosition(records.size());

                        // The spoken chunk is the part after <spck> when the line has one, with
                        // <skip> spans removed. The shown entry keeps the whole line, markers
                        // included.
                        String spokeReplyChunk="";
                        if (line[0].contains("<spck>")) {
                            spokeReplyChunk = textAfter(line[0], "<spck>");

                            while (spokeReplyChunk.contains("<skip>")&&spokeReplyChunk.contains("</skip>")) {
                                String str1=textBefore(spokeReplyChunk, "<skip>");
                                String str2=textAfter(spokeReplyChunk, "</skip>");
                                spokeReplyChunk=str1+str2;

                            }
                        } else {
                            spokeReplyChunk = line[0];
                            while (spokeReplyChunk.contains("<skip>")&&spokeReplyChunk.contains("</skip>")) {
                                String str1=textBefore(spokeReplyChunk, "<skip>");
                                String str2=textAfter(spokeReplyChunk, "</skip>");
                                spokeReplyChunk=str1+str2;

                            }
                        }


                        replyPending = true;
                        // Speak the chunk unless speech is off or the reply is marked <dontspeak>;
                        // the first line flushes the speech queue, later lines are queued.
                        if (speakReplies && !response.contains("<dontspeak>")) {
                            // The first else belongs to the inner lineNo test, and the braced else
                            // to the version test. lineNo was just incremented, so 1 means this is
                            // the first line, which flushes the queue. response holds every line
                            // so far, so a <dontspeak> arriving in a later line silences that line
                            // and the ones after it, not those already spoken.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            if (lineNo == 1)
                                    speakAloud(spokeReplyChunk);
                            else
                                speakQueued(spokeReplyChunk);
                            else {
                                if (lineNo == 1)
                                    speakLegacy(spokeReplyChunk);
                                else
                                    speakLegacyQueued(spokeReplyChunk);
                            }

                        }
                    }
                });
            }

        }

    }




    /**
     * Removes only the pending clear; the keep-screen-on flag itself stays set.
     */
    public void cancelKeepScreenOn() {
        screenHandler.removeCallbacks(keepScreenOnRunnable);
    }

    /**
     * Every chunk shares one utterance id, so the isSpeaking test is what picks out the last
     * chunk: while lines are still queued, nothing restarts. The restart is posted with
     * runOnUiThread because the engine's callback does not arrive on the main thread.
     */
    public void onUtteranceFinished(String utteranceId) {
        // Restart listening for the next utterance if both "conversation mode" and "auto" listen flags are enabled.
        if (this.conversationMode && this.autoListen && requestInFlight && !tts.isSpeaking()) {

            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    if (languageTag != "en")
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.pelbevik.braina");
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    if (wakeWordEnabled)
                        wakeDetector.stopWakeWord();

                    startListening();


                }
            });
        } else if (wakeWordEnabled&& !tts.isSpeaking()) {
            wakeDetector.startWakeWord();
        }
    }

    /**
     * Brings back the typing panel, ends the recognizer session, returns the pulsator to its idle
     * look (grey, 4 rings, 4000 ms) and resumes the detector. It relies on the recognizer and
     * views that onCreate sets up.
     */
    public void stopListening() {
        micButton.setVisibility(View.VISIBLE);
        // Show the input layout
        inputLayout.setVisibility(View.VISIBLE);
        voiceLayout.setVisibility(View.GONE);

        recognizer.stopListening();
        listening = false;
        pulsator.setColor(Color.GRAY);
        pulsator.setCount(4);
        pulsator.setDuration(4000);
        micButton.setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.SRC_ATOP);
        progressBar.setVisibility(View.GONE);
        if (wakeWordEnabled)
            wakeDetector.startWakeWord();
    }

    /**
     * Inserts at index 0 to keep the newest-first order that buildRequestBody relies on.
     */
    public void addToHistory(Vector<String> vector, String str)
    {
        vector.add(0, str);
    }

    /**
     * True between startListening and stopListening. The mic container uses it as a toggle, and
     * onEndOfSpeech and the silence check test it before acting.
     */
    private boolean listening;

    /**
     * Posted by keepScreenOn 300 s after the last interaction, which lets the screen time out
     * normally again.
     */
    private Runnable keepScreenOnRunnable = new Runnable() {
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Posted 60 s after the last interaction; it sets brightness to 0 and dimAmount to 1, and
     * resetDimTimer reverses both.
     */
    private Runnable dimRunnable = new Runnable() {
        public void run() {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 0;
            layout.dimAmount = 1;
            getWindow().setAttributes(layout);
        }
    };

    /**
     * Applies the theme and sets up views, the speech recognizer, the wake word listener
     * and the login check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_main);
        // Registered here and removed in onDestroy, so the broadcasts reach this activity even
        // while it is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,  new IntentFilter("my-event"));
        SharedPreferences prefs = PrefsManager.getPrefs();
        themeManager = new PrefsManager(this);
        // Apply selected theme

        if (this.themeManager.getTheme() == 2)
            getWindow().getDecorView().setBackgroundColor(Color.DKGRAY);
        this.wakeWordEnabled = prefs.getBoolean("wword", false);
        App.attachMainActivity(this);
        App.attachActivity(this, "Main");
        String iv = prefs.getString("mba", null);
        String auth = prefs.getString("diu", null);
        // On first launch this stores 16 random bytes in Arrays.toString form, such as [12, -5,
        // …], and the next block stores a random UUID. Later launches find both values and skip
        // the blocks.
        if (iv == null) {
            SharedPreferences.Editor preferencesEditor = prefs.edit();  // Stores a random 16-byte value on first launch
            byte[] buf = new byte[16];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(buf);
            String str = Arrays.toString(buf);

            preferencesEditor.putString("mba", str);
            preferencesEditor.commit();
            prefs.getString("mba", null);

        }
        if (auth == null) {
            SharedPreferences.Editor preferencesEditor = prefs.edit();  // Stores a random device UUID on first launch
            String auth01 = UUID.randomUUID().toString();
            preferencesEditor.putString("diu", auth01);
            preferencesEditor.commit();
            prefs.getString("diu", null);
        }

        initViews();
        if (SpeechRecognizer.isRecognitionAvailable(this))
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        else {
            Toast.makeText(this, "Speech recognition service is not installed on this device!", Toast.LENGTH_SHORT).show();
            // Fall back to the Google recognition service
            recognizer = SpeechRecognizer.createSpeechRecognizer(this, ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        // Routes every recognition callback to this activity's RecognitionListener methods.
        recognizer.setRecognitionListener(this);
        if (wakeWordEnabled) {
            wakeDetector = new WakeWordListener(MainActivity.this);
            wakeDetector.startWakeWord();
        }

        // If no stored credentials exist, guide the user through the login flow before accessing chat.
        if (!App.hasCredentials()) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            // Request code 159 has no case in onActivityResult and falls through to the default.
            startActivityForResult(intent, 159);
        }

        // The banner appears only when a network is available at creation.
        if (!App.getInstance().isNetworkAvailable())
            Toast.makeText(App.getInstance(), "No Internet connection!", Toast.LENGTH_LONG).show();
        else
            showConnectedBanner();
    }

    /**
     * Inflates the main options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Stops the broadcasts and releases the speech engine, the recognizer and the wake word
     * detector. Any of the last three may be null if creation never ran.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        if (tts != null)
            tts.shutdown();
        if (recognizer != null)
            recognizer.destroy();
        if (wakeDetector != null)
            wakeDetector.disable();
        super.onDestroy();
    }

    @Override
    public void onEndOfSpeech() {
        // Cleared so this utterance's result is accepted even if an earlier session had set the
        // guard.
        resultHandled = false;
        if (listening == true) {
            progressBar.setVisibility(View.VISIBLE);
        }
        voiceText.setText("Recognizing..");
        // Any earlier timer is cancelled first, so at most one give-up check is pending. TimerTask
        // runs on a background thread, so the check is moved to the main thread before it touches
        // views.
        if (silenceTimer != null)
            silenceTimer.cancel();
        silenceTimer = new Timer();
        try {
            if (listening == true) {
                silenceTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (listening == true && resultReceived == false) {
                                    stopListening();
                                    Toast.makeText(MainActivity.this, "Sorry, I didn't get that.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }, 1000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onError(int error) {
        // NO_MATCH ends the session with a toast. Other errors leave the voice panel open with the
        // mapped message, if there is one, and only hide the progress bar.
        if (error != SpeechRecognizer.ERROR_NO_MATCH) {
            if (!errorMessage(error).isEmpty()) {
                voiceText.setText(errorMessage(error));
            }
            progressBar.setVisibility(View.GONE);
        } else {
            stopListening();
            Toast.makeText(MainActivity.this, "Sorry, I didn't get that.", Toast.LENGTH_SHORT).show();

        }
        // Resumes the detector unless it is already active, so wake-word listening continues after
        // a failed session.
        if (wakeWordEnabled) {
            if (!wakeDetector.wakeWordActive)
                wakeDetector.startWakeWord();
        }

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    /**
     * Options menu event router for quota, settings, logout, the PC app, about and help.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Switch statement to check for the specific item that was pressed and then handle each case one at a time
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            // The reply is shown by QuotaTask.onPostExecute in a dialog, even when the request
            // fails.
            case R.id.action_quota: {
                QuotaTask quotaTask = new QuotaTask();
                quotaTask.url = "https://service.example/api/usecnt.php";
                quotaTask.execute();
                return true;
            }

            case R.id.action_settings:

            {
                // Request code 3 makes onActivityResult reload the conversation and context
                // settings when the screen closes; the second settings entry does the same.
                Intent intent = new Intent(this, SettingActivity.class);
                startActivityForResult(intent, 3);
                return true;
            }

            case R.id.action_settings2:

            {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivityForResult(intent, 3);
                return true;
            }

            case R.id.action_logout:

            {
                androidx.appcompat.app.AlertDialog.Builder logoutDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                logoutDialog.setTitle("Logout Confirmation");
                logoutDialog.setMessage("Are you sure you want to logout?\n" + UserPrefs.getEmail());
                logoutDialog.setNegativeButton(android.R.string.no, null);
                logoutDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Credentials are cleared before the login screen opens with code 1, which
                        // onActivityResult ignores. If the user returns without logging in,
                        // onResume opens login again because the credentials are now gone.
                        App.clearCredentials();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 1);
                    }


                });
                androidx.appcompat.app.AlertDialog dialog = logoutDialog.create();
                dialog.show();

                return true;

            }

            case R.id.action_brainapc: {
                // Launches the companion app by package name, or its store listing when it is not
                // installed.
                this.openApp(this, "com.pelbevik.braina");
                return true;
            }

            case R.id.action_about: {
                Intent intent = new Intent(this.getApplicationContext(), AboutActivity.class);

                startActivity(intent);
                return true;
            }

            case R.id.action_help: {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }

        }
        return true;
    }

    @Override
    public void onPause() {
        // Stops speech so a reply does not keep playing while the screen is hidden.
        if (tts != null) {
            tts.stop();
        }

        // Pauses the detector only while it is listening; onResume starts it again.
        if (wakeWordEnabled&&wakeDetector!=null&&wakeDetector.listeningEnabled) {
            wakeDetector.stopWakeWord();

        }
        super.onPause();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        resultHandled = false;
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        ThemeUtils.dpToPx(this, 15);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.chatAdapter.refresh();

    }

    /**
     * Sends a bare code to responseHandler. Because the handler belongs to the main thread,
     * background code such as QuotaTask.doInBackground can post to it safely.
     */
    void postResultCode(int result) {
        responseHandler.sendEmptyMessage(result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Code 1 matches the request made by requestMicPermission.
            case 1:
                if (grantResults.length > 0) {

                    int permissionCheck = grantResults[0];
                }
                break;
        }
    }

    @Override
    public void onResults(Bundle result) {


        if (resultHandled) return;
        resultHandled = true;

        ArrayList<String> data = result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        lastQuery = data.get(0);

        // The query is sent before the session is torn down. Setting resultReceived and cancelling
        // the timer then keeps the pending silence check from showing its toast.
        sendQuery(lastQuery);

        stopListening();
        resultReceived = true;
        silenceTimer.cancel();
    }


    /**
     * Handles activity results: reloads settings after the settings screen closes and
     * shows recognized speech returned for request code 12.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                break;

            // Reloads only the conversation and context settings; the language is picked up in
            // onResume instead.
            case 3:
                SharedPreferences prefs = PrefsManager.getPrefs();
                prefs.getBoolean("cont", false);
                conversationMode = prefs.getBoolean("conv", true);
                prefs.getBoolean("actph", false);
                prefs.getBoolean("cond", false);
                prefs.getBoolean("isp", false);
                contextMode = prefs.getInt("caware", 1);
                break;

            case 12:

                // The first match becomes lastQuery. In translate mode it gets a prefix and stays
                // off the list; otherwise it is shown as a user message.
                if (resultCode == RESULT_OK) {
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    this.lastQuery = matches.get(0);
                    if (this.translateMode)
                        this.lastQuery = "dct:" + this.lastQuery;
                    if (!this.translateMode) {
                        records.add(new ChatMessage(this.lastQuery, true));
                        this.chatAdapter.refresh();


                        recordList.smoothScrollToPosition(records.size());
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Reapply the selected theme when the activity becomes visible.
        ThemeUtils.switchTheme(this, themeManager.getTheme());
        // Each return to the screen restarts both the 300 s keep-on timer and the 60 s dim timer.
        keepScreenOn();
        resetDimTimer();

        // Reopens login whenever credentials are missing, including after a logout or a cancelled
        // login screen.
        if (!App.hasCredentials()) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivityForResult(intent, 159);
        }
        SharedPreferences prefs = PrefsManager.getPrefs();
        int appLanguageIndex=24;
        try {
            appLanguageIndex=prefs.getInt("langid", 24);
        }catch (Exception e)
        {}

        // Relies on languageCodes from initViews, which onCreate always runs before the first
        // onResume.
        this.languageTag = languageCodes[appLanguageIndex];

        // Starts the detector if it is not already active, which undoes the pause made in onPause.
        if (wakeWordEnabled) {
            if (!wakeDetector.wakeWordActive)
                wakeDetector.startWakeWord();
        }

        if (wakeWordEnabled&&wakeDetector!=null&&wakeDetector.listeningEnabled) {
            wakeDetector.startWakeWord();

        }

    }

    /**
     * Starts the speech recognizer session and updates UI to show listening state.
     * Wake-word listening is stopped first.
     */
    public void startListening() {
        // The detector is paused only if it is active, so the recognizer does not compete with it
        // for the mic.
        if (wakeWordEnabled&&wakeDetector.wakeWordActive) {
            wakeDetector.stopWakeWord();

        }

        inputLayout.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.VISIBLE);
        voiceText.setText("Listening....");
        Toast.makeText(MainActivity.this, "Listening", Toast.LENGTH_SHORT).show();
        listening = true;
        // Use a red color for the mic when active to indicate recording.
        micButton.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        // Switches the pulsator to its active look: primary colour, 10 rings, 1500 ms.
        pulsator.setColor(ThemeUtils.getPrimaryColor());
        pulsator.setCount(10);
        pulsator.setDuration(1500);
        pulsator.start();
        // Cleared before the session starts, so the silence check for this session begins
        // unanswered.
        resultReceived = false;
        recognizer.startListening(buildRecognizerIntent());


    }


    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Removes both pending timer callbacks while hidden; onResume and the next interaction post
     * them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelKeepScreenOn();
        cancelDimTimer();
    }

    /**
     * Called for every touch or key event, and each one pushes both timers back to their full
     * length.
     */
    @Override
    public void onUserInteraction() {
        keepScreenOn();
        resetDimTimer();
    }

    /**
     * Removing the callback before posting keeps a single pending clear; 1000 * 300 ms is 5
     * minutes.
     */
    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenHandler.removeCallbacks(keepScreenOnRunnable);
        screenHandler.postDelayed(keepScreenOnRunnable, 1000 * 300);
    }

    /**
     * A brightness of -1 hands control back to the system setting, and a dimAmount of 0 undoes
     * dimRunnable. The dim reapplies after 60000 ms, one minute without interaction.
     */
    public void resetDimTimer() {
        dimHandler.removeCallbacks(dimRunnable);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = -1;
        layout.dimAmount = 0;    // Reset dim amount
        getWindow().setAttributes(layout);

            dimHandler.postDelayed(dimRunnable, 60000);
    }

    public void cancelDimTimer() {
        dimHandler.removeCallbacks(dimRunnable);
    }

    /* Launch external apps using Package Names */
    public void openApp(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity; the store page is then opened with ACTION_VIEW.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Posts the user key and shows the raw reply text in a dialog, and url must be set before
     * execute. On any failure code 4 is posted and the dialog still opens, with whatever resp
     * held, which is empty if nothing was read.
     */
    private class QuotaTask extends AsyncTask<Void, Void, Void> {
        String url = "";
        String resp = "";

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                if (!App.hasCredentials()) return null;

                URL address = null;
                try {
                    address = new URL(this.url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) address.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Both timeouts are 5 s, shorter than the chat request's, so a stalled reply fails
                // quickly.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setSSLSocketFactory(new TlsSocketFactoryProvider().createSocketFactory());
                Uri.Builder uriBuilder = new Uri.Builder()
                        .appendQueryParameter("ur", App.getDecryptedKey());
                String body = uriBuilder.build().getEncodedQuery();
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                outputStream.close();
                connection.connect();
                connection.getResponseCode();
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, and the result is trimmed after the
                    // loop.
                    this.resp = this.resp + line;
                }
                this.resp = this.resp.trim();
                reader.close();

            } catch (Exception e) {
                e.printStackTrace();
                postResultCode(4);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Not cancelable, so the dialog closes only through one of its two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(this.resp)
                    .setTitle("Remaining Requests:")
                    .setCancelable(false)
                    .setPositiveButton("Get More Quota",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Uri uri = Uri.parse("https://service.example/shop/");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();


            alert.show();
            // The message TextView can be found only after show(), so the styling comes after it:
            // 35 sp text in red.
            TextView textView = (TextView) alert.findViewById(android.R.id.message);
            textView.setTextSize(35);
            textView.setTextColor(Color.RED);
        }
    }
}
