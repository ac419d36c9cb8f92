/*
 * Lets the user dictate text into an edit box. A tap on the recognise button disables it and
 * starts the platform SpeechRecognizer for Mandarin with partial results turned on. The inner
 * listener then writes the growing transcript into the box, and re-enables the button when speech
 * ends or recognition fails. The OK button puts the box's text into a result intent. The
 * recognizer exists between onCreate, which builds it and attaches the listener, and onDestroy,
 * which releases it.
 */
package com.brabevia.kmeditor.speech;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

import java.util.ArrayList;

public class ActivitySpeechRecognise extends AppCompatActivity implements View.OnClickListener {

    private Button btnRecognise;
    private EditText textResult;
    private SpeechRecognizer speechRecognizer;

    /**
     * Five callbacks do real work. The other ones are required by the interface and are left
     * empty.
     */
    private class SpeechListener implements RecognitionListener {

        public void onReadyForSpeech(Bundle params) {

        }

        public void onBeginningOfSpeech() {
            Log.i("SPEECHRECOGNISE", "onBeginningOfSpeech");
            // Clearing the box here wipes whatever the previous attempt left, so this utterance's
            // partial results start from an empty box.
            textResult.setText("");
        }

        public void onRmsChanged(float rmsdB) {

        }

        public void onBufferReceived(byte[] buffer) {

        }

        public void onEndOfSpeech() {
            Log.i("SPEECHRECOGNISE", "onEndOfSpeech");
            // The button was disabled in doSpeechRecognition. Re-enabling it here and in onError
            // lets the user start another attempt.
            btnRecognise.setEnabled(true);
        }

        public void onError(int error) {
            Log.i("SPEECHRECOGNISE", "onError");
            btnRecognise.setEnabled(true);
        }

        public void onResults(Bundle results) {
            Log.i("SPEECHRECOGNISE", "onResults");

            // The key is the value of SpeechRecognizer.RESULTS_RECOGNITION. Index 0 is the
            // recognizer's top candidate, and a null or empty list leaves the box as it is.
            ArrayList<String> x = results.getStringArrayList("results_recognition");
            if (x != null && x.size() > 0) {
                String result = x.get(0);
                // The final text replaces the last partial text and gets a trailing full stop. For
                // example, a partial "hello" followed by a final "hello world" leaves "hello
                // world." in the box.
                textResult.setText(result + ".");
            }
        }

        public void onPartialResults(Bundle partialResults) {
            Log.i("SPEECHRECOGNISE", "onPartialResults");

            // Each partial result overwrites the box rather than being appended to it.
            ArrayList<String> x = partialResults.getStringArrayList("results_recognition");
            if (x != null && x.size() > 0) {
                String result = x.get(0);
                textResult.setText(result);
            }
        }

        public void onEvent(int eventType, Bundle params) {

        }
    }

    public void doSpeechRecognition(View view) {
        // view is the recognise button. It stays disabled until onEndOfSpeech or onError fires.
        view.setEnabled(false);

        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Partial results make onPartialResults fire while the user is still speaking.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        speechRecognizer.startListening(recognizerIntent);
    }

    public void onClick(View view) {
        // Both buttons share this handler and are told apart by id. Any other id does nothing.
        int id = view.getId();
        if (id == R.id.btnRecogniseSpeech) {
            doSpeechRecognition(view);
        }

        if (id == R.id.btnOK) {
            Intent data = new Intent();
            // The text goes back under the key "result" to whichever activity started this one for
            // a result.
            data.putExtra("result", textResult.getText().toString());
            setResult(RESULT_OK, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognise);

        btnRecognise = (Button) findViewById(R.id.btnRecogniseSpeech);
        btnRecognise.setOnClickListener(this);

        textResult = (EditText) findViewById(R.id.editText);
        findViewById(R.id.btnOK).setOnClickListener(this);

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new SpeechListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        speechRecognizer.destroy();
    }
}
