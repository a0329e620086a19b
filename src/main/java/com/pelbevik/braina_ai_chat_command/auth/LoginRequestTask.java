/*
 * On a background thread, posts the username, password, device id and a description of the Android
 * version and device model over HTTPS as a URL-encoded form. The reply lines are joined into the
 * package-visible response field. AuthService sets the input fields before execute and reads
 * response afterwards; at the end, the task re-enables the login screen's controls. A missing
 * network or any exception leaves response empty or partly filled.
 */
package com.pelbevik.braina_ai_chat_command.auth;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.pelbevik.braina_ai_chat_command.App;
import com.pelbevik.braina_ai_chat_command.NetworkUtils;
import com.pelbevik.braina_ai_chat_command.TlsSocketFactoryProvider;
import com.pelbevik.braina_ai_chat_command.ui.login.LoginActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LoginRequestTask extends AsyncTask<Void, Void, Void> {
     /**
      * Reset to empty at the start of each run, so a reused task never carries an old reply.
      */
     String response = "";
     String username = "";
     String password = "";
     String deviceId = "";

    private final String url = "https://api.example/login/loginfpc.php";
    private LoginActivity loginActivity;

    public LoginRequestTask(LoginActivity activity){
        this.loginActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL url;
            response = "";
            // With no network, no request is made and response stays empty, which
            // AuthService.login reports as a network error.
            if (NetworkUtils.isNetworkAvailable(App.getInstance())) {
                HttpsURLConnection conn;
                url = new URL(this.url);

                conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Connecting and reading each give up after 5 seconds; the timeout exception goes
                // to the catch, and response keeps whatever was read so far.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout (5000);
                // The socket factory must be set before the output stream is opened, because
                // opening it starts the connection.
                conn.setSSLSocketFactory(new TlsSocketFactoryProvider().createSocketFactory());

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("usrname", username)
                        .appendQueryParameter("passwrd", password)
                        .appendQueryParameter("dev", deviceId)
                        .appendQueryParameter("winver", "Android " + Build.VERSION.RELEASE
                                + " SDK:" + Build.VERSION.SDK_INT)
                        .appendQueryParameter("cname", Build.MANUFACTURER + " " + Build.MODEL);
                // Produces "usrname=...&passwrd=...&..." with each value percent-encoded, the body
                // format the Content-Type header declares.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // For an error status, HttpURLConnection's getInputStream throws, so error bodies
                // are never read and the catch leaves response empty.
                conn.getResponseCode();
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line = "";

                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line reply is joined without
                    // separators.
                    this.response += line;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // onPostExecute already runs on the UI thread, so runOnUiThread runs enableLoginControls
        // right away.
        loginActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginActivity.enableLoginControls();
            }
        });
    }
}
