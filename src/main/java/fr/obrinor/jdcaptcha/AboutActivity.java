/*
 * Shows the about screen: a version line built from the app name and version strings, and three
 * star icons that reflect flags stored under the "config" settings. onCreate sets up an action bar
 * with an up arrow, the title and the layout. The up arrow closes the screen.
 */
package fr.obrinor.jdcaptcha;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.ui.TextView;

public class AboutActivity extends FragmentActivity {

    @Override
    public void initUI() {
        TextView versionText = (TextView) findViewById(R.id.version);
        // The version_format string receives the app name and the version as its two arguments.
        versionText.setCustomText(Utilities.getString(context, R.string.version_format, Utilities
                .getString(context, R.string.app_name), Utilities.getString(context, R.string
                .app_version)));
        // Each flag defaults to false when absent, which shows the empty star; star0 follows user,
        // star1 contributor and star2 administrator.
        Config config = new Config(context, "config");
        if (config.getKeyAsBoolean("administrator", false)) {
            ((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.favorite);
        } else {
            ((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.notfavorite);
        }
        if (config.getKeyAsBoolean("contributor", false)) {
            ((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.favorite);
        } else {
            ((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.notfavorite);
        }
        if (config.getKeyAsBoolean("user", false)) {
            ((ImageView) findViewById(R.id.star0)).setImageResource(R.drawable.favorite);
        } else {
            ((ImageView) findViewById(R.id.star0)).setImageResource(R.drawable.notfavorite);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, which onOptionsItemSelected receives as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        setInstance(this);
        setTitle(Utilities.getString(context, R.string.about));
        setContentView(R.layout.about);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up closes this activity rather than opening a parent screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
