/*
 * Listens continuously for one keyphrase with the PocketSphinx recognizer and hands control to
 * MainActivity when it is heard. The constructor starts an AsyncTask that copies the model assets
 * and builds the recognizer off the main thread. On success, onPostExecute starts the wakeup
 * keyphrase search. disable shuts the recognizer down. The context passed in must be a
 * MainActivity.
 */
package com.pelbevik.braina_ai_chat_command;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

public class WakeWordListener implements RecognitionListener {
    private SpeechRecognizer recognizer;
    /**
     * wakeWordActive is set by startWakeWord and cleared by stopWakeWord. listeningEnabled is set
     * in the constructor, even before the model has loaded, and stays true until disable.
     */
    protected boolean wakeWordActive =false;
    public boolean listeningEnabled=false;
    private Context context;

    public WakeWordListener(Context context) {
        this.context = context;
        // Loading is asynchronous: recognizer stays null until the background work finishes, so
        // startWakeWord and stopWakeWord do nothing before then.
        loadModelAsync();
        listeningEnabled=true;
    }

    private void loadModelAsync()
    {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    Assets assets = new Assets(context);
                    File assetDir = assets.syncAssets();
                    setupRecognizer(assetDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                // An IOException from copying the assets or from setup is returned here, and the
                // search simply never starts.
                if (result == null) {
                    startWakeWord();
                }
            }
        }.execute();
    }
    private void setupRecognizer(File assetsDir) throws IOException {
        SpeechRecognizerSetup config = SpeechRecognizerSetup.defaultSetup();
        config.setAcousticModel(new File(assetsDir, "en-us-ptm"));
        config.setDictionary(new File(assetsDir, "8585.dic"));
        // A threshold this low makes the keyphrase spotter report matches very readily.
        config.setKeywordThreshold(1e-20f);
        recognizer = config.getRecognizer();
        recognizer.addListener(this);
        recognizer.addKeyphraseSearch("wakeup", "BRAINA");
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        // The search is cancelled on every final result, with or without a hypothesis.
        recognizer.cancel();
        if (hypothesis != null) {

            String text = hypothesis.getHypstr();

            if (text.contains("BRAINA") )
            {

            }
        }
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;
        String text = hypothesis.getHypstr();
        // Hands over to MainActivity only when recognizer.cancel() returns true.
        if (text.contains("BRAINA") ) {
            boolean result=recognizer.cancel();
            if(result) {
                ((MainActivity) context).startListening();
            }
        }
    }

    public void disable(){
        if (recognizer != null) {
             // Cancels any running search before shutting the recognizer down.
             boolean result=recognizer.cancel();
            recognizer.shutdown();
        }
        listeningEnabled=false;
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }
    public void startWakeWord(){
        if (recognizer != null) {
            recognizer.startListening("wakeup");
            wakeWordActive =true;
        }
    }

    public void stopWakeWord(){
        if (recognizer != null) {
            recognizer.cancel();
            wakeWordActive=false;
        }
    }

}
