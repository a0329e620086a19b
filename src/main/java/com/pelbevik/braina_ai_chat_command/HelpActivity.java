/*
 * Shows a help screen of collapsible sections built when the activity is created. Each entry of
 * sectionTitles pairs by index with the HTML string at the same index of sectionBodies.
 * buildHelpItems inflates one item per pair, sets its header, renders the body as HTML with
 * tappable links, and makes the header toggle the body. The toolbar's up arrow returns through
 * onBackPressed.
 */
package com.pelbevik.braina_ai_chat_command;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private LinearLayout mainContainer;
    /**
     * Titles and bodies are matched by index, so both arrays must keep the same length and order;
     * a longer title array would throw ArrayIndexOutOfBoundsException in buildHelpItems.
     */
    private String []sectionTitles={"Introduction","Braina AI Chat vs Braina PC Voice Commands","Usage Quotas"};
    private String introHtml = "<p>Braina (Brain Artificial) is an intelligent and cognitive personal assistant software that has amazing natural language understanding capabilities. Braina AI Chat is an app that allows you to chat with Braina's advanced AI engine using speech recognition. You can download Braina for Windows PC from this link: <a href=\"https://www.vendor.example/assistant/\">https://www.vendor.example/assistant/</a></p>";
    private String compareHtml = "<p>Braina AI Chat is a standalone app that you can use to chat with Braina's advanced AI online engine.</p><p><a href=\"https://play.google.com/store/apps/details?id=com.pelbevik.braina\">Braina PC Voice Commands</a> is a different app that you can use to control your computer and dictate wirelessly over WiFi network using voice commands.</p><p>Braina's PC Voice Command app is used to connect to Braina software installed on your computer over local network. Braina PC Voice Commands also has Braina AI chat option.</p>";
    private String quotaHtml="The is a limit for free requests/queries. You can check your remaining request quota here: <a href=\"https://portal.example/quotas/\">https://portal.example/quotas/</a>. You can purchase more requests here: <a href=\"https://portal.example/shop/\">https://portal.example/shop/</a><p>Please note that a total of 150 or less words in a single input and reply pair is considered as one request or query.</p>";
    /**
     * Java runs field initializers in declaration order and rejects forward references, so the
     * three HTML fields must stay declared above this array.
     */
    private String []sectionBodies={introHtml,compareHtml,quotaHtml};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_help);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Help");
        App.attachActivity(this, "Connect");
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Constructing a PrefsManager also sets the static PrefsManager.prefs instance that other
        // screens read.
        prefsManager=new PrefsManager(this);
        mainContainer=findViewById(R.id.main_container);
        buildHelpItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Always returns true, marking every item as handled; only the home (up) item has an
        // action, which behaves like the back button.
        return true;
    }

    private void buildHelpItems(){
        for (int i = 0; i < sectionTitles.length; i++) {
            // With a null parent the item's root layout attributes are ignored, so addView below
            // gives it mainContainer's default layout params.
            View view= LayoutInflater.from(this).inflate(R.layout.help_item,null,false);
            TextView header_text=view.findViewById(R.id.header_text);
            header_text.setText(sectionTitles[i]);
            LinearLayout content_container =view.findViewById(R.id.content_container);
            // Each click tests the body's current visibility: a visible body is collapsed, and
            // anything else (invisible or gone) is expanded.
            header_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(content_container.getVisibility()==View.VISIBLE){
                        ThemeUtils.collapseView(content_container,true);
                    }
                    else {
                        ThemeUtils.expandView(content_container);
                    }
                }
            });
            TextView contentTextView=view.findViewById(R.id.content_text);
            // The LinkMovementMethod lets the anchors produced by Html.fromHtml respond to taps.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            contentTextView.setText(Html.fromHtml(sectionBodies[i]));
            mainContainer.addView(view);
        }
    }

    PrefsManager prefsManager;

    @Override
    protected void onResume() {
        super.onResume();

    }
}
