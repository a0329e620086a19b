/*
 * Opens the app's preferences file named prefs and stores it in a static field that other classes
 * read through getPrefs. Every construction re-runs initPrefs and replaces that shared instance,
 * so getPrefs returns null until some PrefsManager has been built. It also reads and writes the
 * current_theme integer.
 */
package com.pelbevik.braina_ai_chat_command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class PrefsManager {
    Context context;
    public static SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public PrefsManager(Context context){
        this.context=context;
        initPrefs();
    }
    public static SharedPreferences getPrefs(){
        return prefs;
    }
    private void initPrefs(){
        // From API 21 an encrypted store is tried, and the return skips the plain file. A
        // GeneralSecurityException or IOException is only printed, and execution falls through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
            MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context);
            masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = masterKeyBuilder.build();
            prefs = EncryptedSharedPreferences.create(
                    context,
                    "prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                       );
            return;
            }catch (GeneralSecurityException gse){
                gse.printStackTrace();
            } catch (IOException ioe){
               ioe.printStackTrace();
            }

        }
        // plain preferences when encrypted ones are unavailable
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public int getTheme(){
        // Returns 2 when no theme has been saved.
        return prefs.getInt("current_theme",2);
    }

    public void setTheme(int themeId){
        editor=prefs.edit();
        editor.putInt("current_theme",themeId);
        editor.apply();
    }
}
