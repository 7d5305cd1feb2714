/*
 * Stand-in for the camera QR-code scanner screen (zxing.activity.CaptureActivity), which no
 * registry serves and which needs a camera. In place of the camera view it shows a text field for
 * the code's text and a button that returns that text as the scan result.
 */
package zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    /** The scanned text, in the result intent. */
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setHint("QR code text");
        Button scan = new Button(this);
        scan.setText("Scan");
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, code.getText().toString()));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(scan);
        setContentView(layout);
    }
}
