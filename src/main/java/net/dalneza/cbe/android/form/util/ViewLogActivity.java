/*
 * Puts the text of FileLogger.readLogFile into a TextView under a toolbar whose Up arrow finishes
 * the activity. An exception anywhere while building the screen goes to ErrorHandler.Inform
 * instead of ending the activity, and the screen keeps whatever was set up before the failure.
 */
package net.dalneza.cbe.android.form.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FileLogger;

/**
 * Shows the maintenance log file (FileLogger) as plain text.
 */
public class ViewLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_view_log);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // getSupportActionBar returns the toolbar only because setSupportActionBar ran just
            // before; the title is hidden and the Up arrow is shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView tvContent = (TextView) findViewById(R.id.tvViewLogContent);
            // The log is read once, on the main thread, when the screen is created; lines written
            // later appear only when the screen is opened again.
            tvContent.setText(FileLogger.readLogFile());
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "ViewLog_onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate; finishing returns to the activity
        // underneath.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
