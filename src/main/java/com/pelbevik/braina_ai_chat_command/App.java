/*
 * Holds process-wide static state and starts a background license check when the process launches.
 * onCreate stores the singleton and constructs a PrefsManager before the calls that read
 * PrefsManager.getPrefs(). It then starts the worker thread and initialises UserPrefs. Credentials
 * live in shared preferences under short keys: "kc" the stored key, "ps" a password, "mba" a
 * bracketed byte list passed to AesCipher.decrypt, and "diu" the device id. getDecryptedKey and
 * the worker decrypt the same way. The worker posts the result to a server and sets licensed from
 * the reply.
 */
package com.pelbevik.braina_ai_chat_command;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.pelbevik.braina_ai_chat_command.auth.AesCipher;
import com.pelbevik.braina_ai_chat_command.data.session.UserPrefs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class App extends Application
{
    public static String pendingMessage = "";
    /**
     * Set by the worker to the part of the decrypted key before the first colon.
     */
    public static String keyId = "";
    /**
     * Assigned in onCreate. getInstance returns null before that.
     */
    private static App instance;
    public static SSLSocket socket;
    public static short devicePlatform;
    /**
     * Written by the worker thread. It stays false until a reply of exactly "ok" arrives, ignoring
     * surrounding whitespace.
     */
    public static boolean licensed = false;
    public static String ipAddress;
    public static short connectionMode;

    public Thread worker;

    /**
     * Checks only that "kc" is present. The password entry under "ps" is not consulted.
     */
    public static boolean hasCredentials()
    {
        SharedPreferences prefs = PrefsManager.getPrefs();
        String key = prefs.getString("kc",null);
        return key != null;
    }


    public boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected.
        return ((cm.getActiveNetworkInfo() != null) && cm.getActiveNetworkInfo().isConnected());
    }


    public static void attachActivity(Activity activity, String text)
    {
    }


    public static void attachMainActivity(MainActivity activity)
    {
    }

    public static App getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so getInstance works for the rest of startup and for activities such as
        // AboutActivity.
        instance = this;

        getApplicationContext().getPackageName();
        new PrefsManager(instance);
        hasCredentials();
        startLicenseCheck();
        UserPrefs.init();

    }

    @Override
    public void onTerminate()
    { super.onTerminate();}

    /**
     * Returns an empty string when "kc" or "ps" is missing or "mba" is absent. Otherwise it
     * returns the decrypted text after the "lsuccess:" marker.
     */
    public static String getDecryptedKey()
    {


        SharedPreferences prefs = PrefsManager.getPrefs();

        String encryptedKey = prefs.getString("mba", null);
        String uid = prefs.getString("diu", null);

        String key = prefs.getString("kc", "notfound");
        String password = prefs.getString("ps", "notfound");

        // Missing entries come back as the "notfound" default passed to getString.
        if(key == "notfound" || password == "notfound")//if doesnt have credentials
            return "";

        if(encryptedKey != null)
        {
            try
            {
                // Strips the enclosing brackets and splits on ", ". For example, "[12, -3, 40]"
                // becomes the three bytes 12, -3 and 40.
                final String k = encryptedKey.substring(1, encryptedKey.length() - 1);
                String[] keys = k.split(", ");
                byte[] ky = new byte[keys.length];

                for (int i = 0; i < ky.length; i++)
                {
                    ky[i] = Byte.parseByte(keys[i]);
                }
                // If any of the caught crypto exceptions is thrown, key keeps the raw value stored
                // under "kc" and processing continues.
                key = AesCipher.decrypt("AES/CBC/PKCS5Padding", key, AesCipher.createKey(password), ky);
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
            catch (javax.crypto.BadPaddingException e) {
                e.printStackTrace();
            }
            catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            catch (javax.crypto.IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
        else
            key = "";

        if(key != "")
        {
            // Keeps the text after the marker, so "lsuccess:abc:def" gives "abc:def". If the
            // marker is absent, indexOf returns -1, so the first 8 characters are dropped.
            key = key.substring(key.indexOf("lsuccess:") + 9, key.length() );
        }

        String k = key.split(":")[0];

        // The whole remainder is returned, including anything after the first colon.
        return key;
    }

    public static String getDeviceUid()
    {
        SharedPreferences prefs = PrefsManager.getPrefs();
        return prefs.getString("diu", null);
    }

    /**
     * putString with null removes "kc" and "ip", so hasCredentials returns false afterwards.
     * commit writes synchronously. "ps", "mba" and "diu" are left in place.
     */
    public static void clearCredentials()
    {
        SharedPreferences prefs = PrefsManager.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kc", null);
        editor.putString("ip", null);
        editor.commit();

        if(socket != null)
            socket = null;

        UserPrefs.clear();
    }

    /**
     * The Runnable's fields are initialised on the calling thread when it is constructed.
     * encryptedKey and uid are therefore read at start-up, while "kc" and "ps" are read inside run
     * on the worker thread.
     */
    private void startLicenseCheck()
    {
        worker = new Thread(new Runnable() {
            String result = "";
            SharedPreferences prefs = PrefsManager.getPrefs();
            String encryptedKey = prefs.getString("mba", null);
            String uid = prefs.getString("diu", null);

            @Override
            public void run() {
                try
                {
                    char s[] = {':', 't', 'p', 'b', 'r', 'a', 'i', 'n', '.', 'm', 'e', 'c', 'k', 'l'};
                    // The request target is built by concatenating literals with characters taken
                    // from s by index.
                    String serverUrl = "h" + s[1] + s[1] + s[2] + "s" + s[0] + "//" + s[3] + s[4] + s[5]
                            + s[6] + s[7] + s[5] + s[8] + s[9] + s[10] + "/" + s[13] + "og"
                            + s[6] + s[7] + "/" + s[11] + "h" + s[10] + s[11] + s[12] + s[2] + "cl" + s[8] + s[2] + "h" + s[2];

                    String key = prefs.getString("kc", "notfound");
                    String password = prefs.getString("ps", "notfound");
                    // Without credentials the thread ends before any network call, with licensed
                    // false.
                    if (key == "notfound" || password == "notfound")//if doesnt have credentials
                    {
                        licensed = false;
                        return;
                    }

                    try
                    {
                        if (encryptedKey != null)
                        {
                            final String k = encryptedKey.substring(1, encryptedKey.length() - 1);
                            String[] keys = k.split(", ");
                            byte[] ky = new byte[keys.length];

                            for (int i = 0; i < ky.length; i++)
                            {
                                ky[i] = Byte.parseByte(keys[i]);
                            }
                            key = AesCipher.decrypt("AES/CBC/PKCS5Padding", key, AesCipher.createKey(password), ky);
                        }
                    }
                    catch (NoSuchAlgorithmException e) {e.printStackTrace();}
                    catch (InvalidKeySpecException e) {e.printStackTrace();}
                    catch (javax.crypto.BadPaddingException e) {e.printStackTrace();}
                    catch (InvalidKeyException e) {e.printStackTrace();}
                    catch (InvalidAlgorithmParameterException e) {e.printStackTrace();}
                    catch (NoSuchPaddingException e) {e.printStackTrace();}
                    catch (javax.crypto.IllegalBlockSizeException e) {e.printStackTrace();}

                    // Unlike getDecryptedKey there is no empty check here. The same marker rule
                    // applies, so a missing marker drops the first 8 characters.
                    key = key.substring(key.indexOf("lsuccess:") + 9, key.length() );

                    URL url = new URL(serverUrl);
                    result = "";
                    // Sends a form-encoded POST with a 5 s connect timeout and a 7 s read timeout.
                    HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();// Creating HttpsURLConnection
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    conn.setReadTimeout(7000);
                    conn.setConnectTimeout(5000);

                    // For example, "abc:def" sets keyId to "abc".
                    App.keyId = key.split(":")[0];

                    TlsSocketFactoryProvider provider = new TlsSocketFactoryProvider();
                    SSLSocketFactory customSocketFactory = provider.createSocketFactory();
                    // The connection uses the factory from TlsSocketFactoryProvider in place of
                    // the default one.
                    conn.setSSLSocketFactory(customSocketFactory);


                    // Sends the device id, the decrypted key and the device name. For example,
                    // manufacturer "Maker" and model "M1" give cname "Maker M1", which is encoded
                    // as "Maker%20M1".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("dev", uid)
                            .appendQueryParameter("ck", key)
                            .appendQueryParameter("cname", Build.MANUFACTURER+ " " + Build.MODEL);


                    // Encoding parameters as form data
                    String query = builder.build().getEncodedQuery();
                    // Sending parameters in the request body
                    OutputStream os = conn.getOutputStream();
                    // The body is written as UTF-8 and the stream is closed before the response is
                    // read.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    // For HTTP error statuses getInputStream throws an IOException. The outer
                    // catch then handles it and licensed keeps its previous value.
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // Lines are joined without separators before the reply is compared.
                        result += line;
                    }


                    // "ok" grants the license. A reply starting with "fail" also clears stored
                    // credentials. Any other reply only sets licensed to false.
                    if (result.trim().equals("ok"))
                        licensed = true;
                    else if(result.trim().startsWith("fail"))
                    { 
                        licensed = false;
                        clearCredentials();
                    }
                    else
                        licensed = false;
                }
                catch (Exception e)
                {
                    // Any failure, such as network, parsing or indexing, is logged and leaves
                    // licensed unchanged.
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

}
