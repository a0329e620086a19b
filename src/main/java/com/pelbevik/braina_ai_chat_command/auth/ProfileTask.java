/*
 * Fetches the user's profile over HTTPS by posting the device id and the token from the login
 * reply, then parses the reply on the UI thread. A reply of "ok:" followed by a JSON array copies
 * the first object's fields into UserPrefs and turns remember-me on; any other completed reply, or
 * a parse error, turns it off. AuthService sets ck and dev before calling execute.
 */
package com.pelbevik.braina_ai_chat_command.auth;

import android.net.Uri;
import android.os.AsyncTask;

import com.pelbevik.braina_ai_chat_command.App;
import com.pelbevik.braina_ai_chat_command.NetworkUtils;
import com.pelbevik.braina_ai_chat_command.TlsSocketFactoryProvider;
import com.pelbevik.braina_ai_chat_command.data.session.UserPrefs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTask extends AsyncTask<Void, Void, Void> {
    /**
     * Reset at the start of each run and filled line by line from the reply.
     */
    String response = "";
    String ck = "";
    String dev = "";

    private final String url = "https://api.example/login/getup.php";

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL url;
            response = "";
            // With no network, the request is skipped and response stays empty, so onPostExecute
            // turns remember-me off.
            if (NetworkUtils.isNetworkAvailable(App.getInstance())) {
                HttpsURLConnection conn;
                url = new URL(this.url);

                conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Connecting and reading each time out after 5 seconds; the exception goes to the
                // catch below.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout (5000);
                conn.setSSLSocketFactory(new TlsSocketFactoryProvider().createSocketFactory());

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("dev", dev)
                        .appendQueryParameter("ck", ck);
                // Produces "dev=...&ck=..." with percent-encoded values as the form body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // An error status makes getInputStream throw, which leads to the catch and the
                // cancellation there.
                conn.getResponseCode();
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line = "";

                // Line breaks are dropped as lines are joined, which does not change how the JSON
                // below parses.
                while ((line = reader.readLine()) != null) {
                    this.response += line;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // a failed fetch is no rejection: onCancelled runs instead, leaving remember-me as it was
            cancel(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The check trims, and indexOf finds the prefix past any leading whitespace, so "
        // ok:[{...}]" leaves "[{...}]" for parsing.
        if (response.trim().startsWith("ok:")) {
            try {
                response = response.substring(response.indexOf("ok:") + 3, response.length());
                JSONArray jsonArr = new JSONArray(response);
                // Only the first element is read; an empty array throws JSONException and turns
                // remember-me off.
                JSONObject jsonObject = jsonArr.getJSONObject(0);
                String fname="", lname="", city="", country="", gender="", birthdate=null, email="", area="";
                // getString throws JSONException for a missing key. Every read comes before any
                // setter, so one absent field leaves all the UserPrefs values unchanged.
                fname = jsonObject.getString("fname");
                lname = jsonObject.getString("lname");
                city=jsonObject.getString("city");
                area = jsonObject.getString("area");
                country = jsonObject.getString("country");
                gender = jsonObject.getString("gender");
                birthdate = jsonObject.getString("birthdate");
                email = jsonObject.getString("email");

                UserPrefs.setArea(area);

                UserPrefs.setCity(city);
                UserPrefs.setCountry(country);
                UserPrefs.setEmail(email);
                UserPrefs.setBirthdate(birthdate);
                UserPrefs.setFirstName(fname);
                UserPrefs.setLastName(lname);
                UserPrefs.setGender(gender);

                // Set only after every field has been stored.
                UserPrefs.setRememberMe(true);

            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be parsed is treated like one without the "ok:" prefix.
                UserPrefs.setRememberMe(false);
            }
        }
        else
            UserPrefs.setRememberMe(false);
    }
}
