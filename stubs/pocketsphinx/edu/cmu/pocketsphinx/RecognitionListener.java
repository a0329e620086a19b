/*
 * Stand-in for pocketsphinx's on-device keyword spotter: the callbacks of a recognizer.
 * c is the partial result, d the result.
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void c(Hypothesis hypothesis);

    void d(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
