/*
 * Shows the terms_body string as padded text inside a scroll view, so terms longer than the screen
 * can be scrolled; the activity does nothing else.
 */
package caltanex.rider;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

public class TermsAndConditions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView terms = new TextView(this);
        terms.setPadding(32, 32, 32, 32);
        terms.setText(R.string.terms_body);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(terms);
        setContentView(scrollView);
    }
}
