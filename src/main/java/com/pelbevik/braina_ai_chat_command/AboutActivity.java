/*
 * Shows the app's about screen. On creation it applies the app theme, sets a toolbar as the action
 * bar with an up arrow, and fills a text view with HTML that includes the installed version. The
 * version is looked up through the application singleton kept by App. The up arrow is handled in
 * onOptionsItemSelected by going back.
 */
package com.pelbevik.braina_ai_chat_command;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity
{
     private Toolbar toolbar;
     private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, the point at which the layout's views are
        // inflated.
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_about);
        toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("About");
        actionBar.setDisplayHomeAsUpEnabled(true);

        new PrefsManager(this);
        LinearLayout main_container = findViewById(R.id.main_container);

        showAboutText();
    }

    /**
     * Joins versionName and versionCode with a dot, so name "1.2" and code 7 give "1.2.7". If the
     * package lookup throws NameNotFoundException, the error is logged and the fixed fallback text
     * is returned instead.
     */
    private static String getVersionText(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName + "." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
        }
        catch (PackageManager.NameNotFoundException error)
        {
            error.printStackTrace();
        }
        return "Unkown";
    }

    private void showAboutText()
    {
        TextView txtView = (TextView)findViewById(R.id.abouttext);
        // Without LinkMovementMethod the anchor tags in the HTML would render as links but would
        // not respond to taps.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
        txtView.setText(Html.fromHtml(
                "<h1 color=\"red\">Braina AI Chat Version " + getVersionText(App.getInstance()) + "</h1>" +
                        "&copy; 2023 Examplesoft.<br/>All rights reserved." +
                        "<p>Braina AI Chat app for Android lets you talk with Braina's advanced AI engine and get replies on any query." +
                        "<br/>Braina AI Chat supports both Speech to Text and Text to speech for interacting with the AI Chatbot." +
                        "</p>" +
                        "<p>" +
                        "<i>Website:</i> <a href=\"https://www.examplesoft.example/chat/\">www.examplesoft.example/chat/</a></p>" +
                        "<p>" +
                        "<i>Email:</i> <a href=\"mailto:support@examplesoft.example\">support@examplesoft.example</a>" +
                        "</p>" +
                        "<p>" +
                        "<i>License:</i> <a href=\"https://www.examplesoft.example/chat/android/license.html\">www.examplesoft.example/chat/android/license.html</a>" +
                        "</p>"
        ));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item, so all menu events count as handled. Only the home id
        // triggers back navigation.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if(id == android.R.id.home)
            onBackPressed();
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
