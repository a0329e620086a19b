/*
 * Runs a two-step login that shares the loginTask field: reLogin starts a background
 * LoginRequestTask with the stored device id, and login later reads that task's response. On a
 * reply beginning with "lsuccess:", it stores a random IV, a random key and the encrypted reply in
 * shared preferences, then starts a ProfileTask with the text after the prefix. login needs
 * reLogin to have run first, because it reads loginTask.
 */
package com.pelbevik.braina_ai_chat_command.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbevik.braina_ai_chat_command.PrefsManager;
import com.pelbevik.braina_ai_chat_command.data.session.UserPrefs;
import com.pelbevik.braina_ai_chat_command.ui.login.LoginActivity;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.SecretKey;

public class AuthService {
    public String lastResponse = "";
    LoginRequestTask loginTask;

    /**
     * The request runs asynchronously, so the returned string says nothing about this request's
     * reply; the reply is read later from loginTask.response.
     */
    private String startLogin(String username,String password, String deviceID){
        loginTask = new LoginRequestTask(LoginActivity.instance);
        loginTask.username = username;
        loginTask.password = password;
        loginTask.deviceId = deviceID;

        // execute returns at once, and the task's response field is filled in on a background
        // thread.
        loginTask.execute();

            return lastResponse;
    }

    private static SharedPreferences getPreferences(Context context) {
        return PrefsManager.getPrefs();
    }

    public void reLogin(String username,String password){
        try {
            SharedPreferences sharedPreferences = getPreferences(LoginActivity.appContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Device id stored earlier under "diu"; it is null when none was saved.
            String deviceid = sharedPreferences.getString("diu", null);
            String did = new String();
            startLogin(username, password, deviceid);
        } catch (Exception ex) {
        }
    }
    public Result<UserPrefs> login() {

        String response = "";
        UserPrefs userPrefs = null;
        // Whatever the last LoginRequestTask collected. An empty string results from no network, a
        // failed request or a task that has not finished, and all three become the network error
        // below.
        response = loginTask.response;
        String key="";
        byte[] IV = new byte[16];
        SharedPreferences sharedPreferences = getPreferences(LoginActivity.appContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String deviceid= sharedPreferences.getString("diu", null);
         if(response == null || response.equals("")) {
            return new Result.Error(new IOException("Result NULL/Network Error"));
        }
          // Only replies that start with this prefix after trimming count as success; any other
          // non-empty text ends in the invalid-credentials error at the bottom.
          if(response.trim().startsWith("lsuccess:")) {
            try {
                new SecureRandom().nextBytes(IV);
                // Arrays.toString stores the IV as text such as "[12, -3, 7]", and the lines below
                // parse that form back.
                editor.putString("mba",Arrays.toString(IV));

                editor.commit();
                String ivS = sharedPreferences.getString("mba",null);

                if(ivS==null)
                    return new Result.Error(new IOException("Error logging in"));
                // Strips the brackets and splits on ", " to rebuild the bytes, so "[12, -3, 7]"
                // becomes {12, -3, 7}, the same 16 bytes just stored.
                ivS = ivS.substring(1, ivS.length() - 1);
                String[] array = ivS.split(", ");
                IV = new byte[array.length];
                for (int i = 0; i < array.length; i++) {
                    IV[i] = Byte.parseByte(array[i]);
                }
                // A UUID without dashes is exactly 32 hex characters, so the min keeps all 32 and
                // createKey gets a 32-byte AES key.
                key = UUID.randomUUID().toString().replaceAll("-", "");
                int endIndex = Math.min(key.length(), 32);
                key = key.substring(0, endIndex);
                SecretKey sec = AesCipher.createKey(key);

                // the text after "lsuccess:" is passed on to the profile request
                String ck = response.substring(response.indexOf("lsuccess:") + 9, response.length());
                // The prefix is added after ck is taken, so it appears in the encrypted copy and
                // in the UserPrefs text below but not in the profile request.
                response = "0100000000000199" + response;

                // Encrypted with the IV saved under "mba", which getDecryptedKey reads back.
                editor.putString("kc",AesCipher.encrypt("AES/CBC/PKCS5Padding", response, sec, IV));
                editor.putString("ps",key);
                editor.commit();

                ProfileTask pt = new ProfileTask();
                pt.ck = ck;
                pt.dev = deviceid;
                pt.execute();

          }
         catch (Exception e){
              // Any failure while storing or encrypting is only printed, and the method still goes
              // on to report success.
              e.printStackTrace();
         }

          // Only the lsuccess branch gets here, so every Success carries a fresh random id and the
          // prefixed reply text.
          userPrefs = new UserPrefs(
                  java.util.UUID.randomUUID().toString(),
                  "result" + response);
            return new Result.Success<>(userPrefs);
    }
        return new Result.Error(new IOException("Invalid username or password."));
    }
}
