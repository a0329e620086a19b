package com.pelbevik.braina_ai_chat_command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Holds one process-wide SharedPreferences in a static field. It is null until a PrefsManager is
 * first constructed, so getPrefs() called earlier returns null.
 */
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
    /**
     * On API 21+ it tries encrypted preferences: an AES256-GCM master key, AES256-SIV for keys,
     * AES256-GCM for values. A GeneralSecurityException or IOException falls through to plain
     * private preferences under the same "prefs" name.
     */
    private void initPrefs(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
            b.p.a.b_2.b_3 masterKeyBuilder = new b.p.a.b_2.b_3(context);
            masterKeyBuilder.c(b.p.a.b_2.c_2.AES256_GCM);
            b.p.a.b_2 masterKey = masterKeyBuilder.a();
            prefs = b.p.a.a_2.a(
                    context,
                    "prefs",
                    masterKey,
                    b.p.a.a_2.d.AES256_SIV,
                    b.p.a.a_2.e.AES256_GCM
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
        return prefs.getInt("current_theme",2);
    }

    public void setTheme(int themeId){
        editor=prefs.edit();
        editor.putInt("current_theme",themeId);
        // apply() writes in the background, unlike the commit() calls in SettingActivity.
        editor.apply();
    }
}
