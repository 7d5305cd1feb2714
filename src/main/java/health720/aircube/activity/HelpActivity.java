/*
 * Shows the help layout and sets its title bar text from the help string. A tap on the back icon
 * closes the screen, and no other view in the layout has a click handler.
 */
package health720.aircube.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import health720.aircube.R;

/**
 * Help screen, opened by the chart page's info://help link.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.help);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }
}
