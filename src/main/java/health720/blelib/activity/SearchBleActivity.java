package health720.blelib.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import health720.blelib.R;
import health720.blelib.SearchDevice;
import zxing.activity.CaptureActivity;

/**
 * Start of the device setup: the device's QR code is scanned for its serial, then the Wi-Fi search
 * opens.
 */
public class SearchBleActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ble);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.scan_qr_code);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_scan_qr_code).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_scan_qr_code) {
            // The camera permission is asked for first; once granted, the next tap scans.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        SearchDevice.REQUEST_CAMERA_CODE_PERMISSION);
            } else {
                startCaptureActivityForResult();
            }
        } else if (id == R.id.iv_back) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x0000F0F0 && resultCode == Activity.RESULT_OK && data != null) {
            // The QR code holds the device's serial; a new setup starts outside the recovery screen.
            mDeviceSN = data.getStringExtra(CaptureActivity.EXTRA_RESULT);
            mFormInfo = false;
            startActivity(new Intent(this, SearchWiFiActivity.class));
        }
    }
}
