/*
 * Collects feedback text and, when the send button is tapped, hands it to a mail app through a
 * mailto intent. The toolbar and the shared overflow menu are set up the same way as on the other
 * screens.
 */
package com.selredor.temp_free;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

/**
 * Feedback screen: the typed text goes out through the phone's mail app, with the app's label
 * as subject.
 */
public class FeedbackActivity extends AppCompatActivity {

    /**
     * Read only when the feedback is sent, so whatever is in the box at that moment is what goes
     * out.
     */
    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.feedback_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        feedbackText = findViewById(R.id.feedbackText);
    }

    /**
     * Any failure, such as no mail app on the phone, is printed and the tap does nothing, as in
     * TermsActivity.openLegalNotice.
     */
    public void sendFeedback(View view) {
        try {
            // A bare "mailto:" with ACTION_SENDTO offers only mail apps and sets no recipient, so
            // the user fills in the address in the mail app.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.AppLabel));
            // The text is copied when the tap happens; an empty box still opens the mail app with
            // an empty body.
            intent.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that Sub.openMenuItem does not handle fall through to the activity's default
        // handling.
        return Sub.openMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);
    }
}
