package com.pelbevik.braina_ai_chat_command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.braina_ai_chat_command.data.session.UserPrefs;
import com.pelbevik.braina_ai_chat_command.ui.login.LoginActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Runs the app as a user does: the stand-in backend, the launcher activity, the login screen. */
final class AppRun {
    static final String USER = "demo@example.com", PASSWORD = "demo1234";
    private static Process backend;

    private AppRun() {
    }

    /** Starts stubs/StandInServer.java in its own process unless it already answers. */
    static synchronized void startBackend() throws Exception {
        if (listening())
            return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        backend = new ProcessBuilder(java, "stubs/StandInServer.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 600 && !listening(); i++)
            Thread.sleep(100);
        assertTrue("stand-in server did not start", listening());
    }

    static synchronized void stopBackend() throws Exception {
        if (backend != null) {
            backend.destroy();
            backend.waitFor();
            backend = null;
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The activities that this one started, in order, taken off Robolectric's list. */
    static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            intents.add(i);
        return intents;
    }

    static Intent startedOf(List<Intent> intents, Class<?> type) {
        List<Intent> ofType = allStartedOf(intents, type);
        return ofType.isEmpty() ? null : ofType.get(0);
    }

    static List<Intent> allStartedOf(List<Intent> intents, Class<?> type) {
        List<Intent> ofType = new ArrayList<>();
        for (Intent i : intents)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                ofType.add(i);
        return ofType;
    }

    /** The chat screen that launchMain left on top. */
    static ActivityController<MainActivity> mainController;

    /** What the chat screens that finished for a relaunch started, in order. */
    static final List<Intent> startedBeforeRelaunch = new ArrayList<>();

    /** Launches MainActivity and follows its relaunch in the stored theme. */
    static MainActivity launchMain() {
        startedBeforeRelaunch.clear();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return followRelaunch();
    }

    /** Where the chat screen finished itself to apply a new theme, launches its successor. */
    static MainActivity followRelaunch() {
        while (mainController.get().isFinishing()) {
            List<Intent> intents = started(mainController.get());
            startedBeforeRelaunch.addAll(intents);
            Intent relaunch = startedOf(intents, MainActivity.class);
            mainController = Robolectric.buildActivity(MainActivity.class, relaunch).setup();
        }
        return mainController.get();
    }

    /** Fills in and submits a new login screen, then waits for the request to end. */
    static LoginActivity logIn(String user, String password) throws InterruptedException {
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
    }

    static LoginActivity logIn(LoginActivity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        idleUntil(() -> login.findViewById(R.id.login).isEnabled());
        return login;
    }

    /** The login screens that the first launch of signedInMain opened, in order; the last is on top. */
    static final List<ActivityController<LoginActivity>> loginScreens = new ArrayList<>();

    /** A chat screen signed in on the top login screen that its launch opened, with the profile fetched. */
    static MainActivity signedInMain() throws Exception {
        startBackend();
        MainActivity main = launchMain();
        List<Intent> intents = new ArrayList<>(startedBeforeRelaunch);
        intents.addAll(started(main));
        loginScreens.clear();
        for (Intent i : allStartedOf(intents, LoginActivity.class))
            loginScreens.add(Robolectric.buildActivity(LoginActivity.class, i).setup());
        LoginActivity login = logIn(loginScreens.get(loginScreens.size() - 1).get(), USER, PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        idleUntil(() -> USER.equals(UserPrefs.getEmail()));
        // the text-to-speech engine reports that it is ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return main;
    }

    /** The message view of the chat list's bubble at that position, as the adapter binds it. */
    static TextView bubble(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.record_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.txtMessage);
    }

    /** The texts the chat list shows, one per bubble. */
    static List<String> bubbles(MainActivity main) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) main.findViewById(R.id.record_list)).getAdapter().getItemCount(); i++)
            texts.add(bubble(main, i).getText().toString());
        return texts;
    }

    /** Types a question, sends it and waits for the whole reply. */
    static List<String> ask(MainActivity main, String text) throws InterruptedException {
        int before = bubbles(main).size();
        ((EditText) main.findViewById(R.id.msg)).setText(text);
        main.findViewById(R.id.send).performClick();
        idleUntil(() -> bubbles(main).size() == before + 2 && bubbles(main).get(before + 1).contains("Requests left"));
        return bubbles(main);
    }

    static String lastBubble(MainActivity main) {
        List<String> texts = bubbles(main);
        return texts.get(texts.size() - 1);
    }
}
