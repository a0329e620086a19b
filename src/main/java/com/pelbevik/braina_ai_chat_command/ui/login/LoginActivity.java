/*
 * A click disables the fields and button, shows the progress bar and hands the credentials to the
 * repository's reLogin. When the request ends, enableLoginControls turns the controls back on and
 * reads login() for the outcome. onCreate publishes the screen and the application context in
 * static fields, and each new login screen overwrites them.
 */
package com.pelbevik.braina_ai_chat_command.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelbevik.braina_ai_chat_command.App;
import com.pelbevik.braina_ai_chat_command.R;
import com.pelbevik.braina_ai_chat_command.ThemeUtils;
import com.pelbevik.braina_ai_chat_command.auth.AuthRepository;
import com.pelbevik.braina_ai_chat_command.auth.AuthService;
import com.pelbevik.braina_ai_chat_command.auth.Result;

/**
 * Login screen. The request runs in LoginRequestTask, which calls enableLoginControls when it
 * ends; the result of AuthRepository.login() then closes the screen or shows why it failed.
 */
public class LoginActivity extends AppCompatActivity {
    public static LoginActivity instance;
    public static Context appContext;

    private EditText usernameField, passwordField;
    private Button loginButton;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_login);
        instance = this;
        appContext = getApplicationContext();
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        loading = (ProgressBar) findViewById(R.id.loading);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsEnabled(false);
                // The username is trimmed of surrounding spaces; the password is passed exactly as
                // typed.
                AuthRepository.getInstance(new AuthService()).reLogin(
                        usernameField.getText().toString().trim(), passwordField.getText().toString());
            }
        });
    }

    /** A login screen left beneath the one the user logged in on closes as that one did. */
    @Override
    protected void onResume() {
        super.onResume();
        if (App.hasCredentials()) {
            // Reports RESULT_OK to whichever activity started this screen for a result.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void setControlsEnabled(boolean enabled) {
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        loginButton.setEnabled(enabled);
        // The progress bar is visible exactly while the inputs are disabled.
        loading.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    public void enableLoginControls() {
        setControlsEnabled(true);
        // Controls are enabled before the result is checked, so after a failure the user can edit
        // and resubmit at once.
        Result result = AuthRepository.getInstance(new AuthService()).login();
        if (result instanceof Result.Success) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Any result other than Success is cast to Result.Error and its exception message is
            // shown, for example "Invalid username or password." for a rejected login.
            Toast.makeText(this, ((Result.Error) result).getException().getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
