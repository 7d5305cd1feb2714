/*
 * Final step of device setup, reached with its back arrow hidden. Both the finish button and the
 * system back key go through onBackPressed, which closes any open settings and main screens,
 * copies the place id and file name chosen in the BLE library into preferences, and starts a new
 * main screen that reads them in its onResume.
 */
package health720.aircube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import health720.aircube.R;
import health720.aircube.util.Util;
import health720.blelib.util.CLog;

public class ConfigurationSuccessActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_configuration_success);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.str_setting_up);
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        findViewById(R.id.btn_over_configuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        mApp.finishActivity(SetActivity.class);
        mApp.finishActivity(AirCubeActivity.class);

        String placeID =  health720.blelib.activity.BaseActivity.mPlaceID;
        String filename = health720.blelib.activity.BaseActivity.mFileName;
        CLog.e(TAG,"placeID:"+placeID+" filename:"+filename);
        // The values are saved before the new AirCubeActivity starts, so its onResume finds the
        // place id and loads that chart instead of fetching the file list.
        mSharepre.saveColume(Util.KEY_PLACE_ID,placeID);
        mSharepre.saveColume(Util.KEY_FILE_NAME,filename);
        Intent inten = new Intent(getApplicationContext(),AirCubeActivity.class);
        startActivity(inten);
        finish();
    }
}
