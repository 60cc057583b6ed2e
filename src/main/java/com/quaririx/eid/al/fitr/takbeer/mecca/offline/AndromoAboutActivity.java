package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Without a toolbar in the layout nothing is installed, and getSupportActionBar then
        // yields whatever action bar the theme supplies, possibly none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        
        // ab is null when neither the toolbar nor the theme gave an action bar, and the screen
        // then has no title or Up button.
        if (ab != null) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);

            ab.setDisplayShowCustomEnabled(false);

            // The Up arrow's click reaches onOptionsItemSelected as android.R.id.home.
            ab.setDisplayHomeAsUpEnabled(true);

            ab.setDisplayShowTitleEnabled(true);

            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        
        // Add a little formatted text under the app's version.
        final TextView appVersion = (TextView)findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml renders any tags in the formatted version string instead of showing
            // them literally.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version ,AppLabels.getAppVersion(this))));

        }

        final TextView appDeveloper = (TextView)findViewById(R.id.app_developer);

        if (appDeveloper != null) {
            // The name is wrapped in <b> so fromHtml draws it bold, and making the view visible
            // overrides whatever visibility the layout gives it.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by ,"<b>Sample Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        //Set application version
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }
        //Set copyright date
        final TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // If analytics tracking is enabled then show the analytics disclamer.  Otherwise hide it.
        View aboutDivider = findViewById(R.id.analytics_notice);
        if (aboutDivider != null) {
            // Tracking state is read once here, so a change made while this screen is open only
            // shows after the activity is recreated.
            aboutDivider.setVisibility(AnalyticsHelper.isTrackingEnabled() ? View.VISIBLE : View.GONE);
        }

        // Add a horizontal rule so that the list doesn't fall directly under version number
        aboutDivider = findViewById(R.id.about_separator);
        if (aboutDivider != null){
            aboutDivider.setVisibility(View.VISIBLE);
        }

        // These four views are always hidden, whatever visibility the layout declares.
        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home id is handled, and every item, handled or not, still goes on to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {
        case android.R.id.home:
          // Respond to the action bar's Up/Home button
          finish();
          
          break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        new StringBuilder("About ").append(getString(R.string.app_name));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }    
}
