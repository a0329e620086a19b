/*
 * Settings screen that loads stored values into three spinners and two switches, and writes each
 * change straight back to the preferences from PrefsManager.getPrefs. The switches use the conv
 * and wword booleans; the spinners use the caware and langid integers and the theme id. Building a
 * PrefsManager early in onCreate fills that static preferences instance before it is read.
 * Toggling the hotword switch also sends a local my-event broadcast carrying the new state as a
 * message extra.
 */
package com.pelbevik.braina_ai_chat_command;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private Spinner languageSpinner,themeSpinner,contextSpinner;
    private Switch conversationSwitch;
    private Switch hotwordSwitch;
    private PrefsManager prefsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_setting);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Settings");
        App.attachActivity(this, "Settings");
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Must run before PrefsManager.getPrefs below, because only a PrefsManager constructor
        // sets that static field.
        prefsManager=new PrefsManager(this);

        actionBar.setDisplayShowHomeEnabled(true);
        languageSpinner = (Spinner) findViewById(R.id.lang_spinner);
        conversationSwitch = (Switch) findViewById(R.id.conv_mode);
        hotwordSwitch = (Switch) findViewById(R.id.hotword);
        contextSpinner = (Spinner) findViewById(R.id.context_spinner);
        SharedPreferences prefs= PrefsManager.getPrefs();
        // Missing keys fall back to conv on and caware position 1.
        boolean conv = prefs.getBoolean("conv", true);
        int caware = prefs.getInt("caware", 1);
        // Restored at once, before its listener is attached further down, so the first layout
        // reports no change.
        contextSpinner.setSelection(caware, false);
        // The switch state is set before its listener is attached, so restoring it does not fire
        // the listener or write the value back.
        if (conv) {
            conversationSwitch.setChecked(true);
        } else
            conversationSwitch.setChecked(false);
        conversationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs=PrefsManager.getPrefs();
                // commit writes synchronously, and its boolean result is ignored here.
                SharedPreferences.Editor editor=prefs.edit();
                editor.putBoolean("conv",b);
                editor.commit();
            }
        });

        boolean wakeword = prefs.getBoolean("wword", false);
        if (wakeword) {
            hotwordSwitch.setChecked(true);
        } else
            hotwordSwitch.setChecked(false);
        // Each toggle saves wword, then broadcasts my-event with message wwee when turned on or
        // wwed when turned off. LocalBroadcastManager delivers it only to receivers registered
        // inside this app.
        hotwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs=PrefsManager.getPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                if (b) {
                    editor.putBoolean("wword",true);
                    editor.commit();
                    Intent intent = new Intent("my-event");
                    // add data
                    intent.putExtra("message","wwee");
                    LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(intent);
                }else {
                    editor.putBoolean("wword",false);
                    editor.commit();
                    Intent intent = new Intent("my-event");
                    // add data
                    intent.putExtra("message","wwed");
                    LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(intent);
                }
            }
        });


        int msent = prefs.getInt("msent", 20);
        int langid=prefs.getInt("langid",24);
        // If a selection callback fires for a restored position, the language and theme listeners
        // just write back the same value.
        languageSpinner.setSelection(langid);
        themeSpinner=(Spinner) findViewById(R.id.theme_spinner);
        // Spinner positions are stored directly as the theme id.
        themeSpinner.setSelection(prefsManager.getTheme());
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the stored id changes here; the current screen is not recreated.
                prefsManager.setTheme(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        contextSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting position 4 shows an information dialog about quota use, but the choice
                // is still saved below.
                if(position==4){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

                       builder.setMessage("Keeping maximum context can quickly deplete your remaining AI request quota!")
                            .setTitle("Information")
                            .setCancelable(true);
                   AlertDialog dialog=builder.create();
                   dialog.show();
                }
                SharedPreferences prefs=PrefsManager.getPrefs();
                SharedPreferences.Editor editor=prefs.edit();
                editor.putInt("caware",position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences prefs=PrefsManager.getPrefs();
                SharedPreferences.Editor editor=prefs.edit();
                // The language is stored by spinner position, so the order of the spinner's
                // entries must stay fixed for saved values to keep their meaning.
                editor.putInt("langid",position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item; only the home (up) arrow acts, by going back.
        return true;
    }

}
