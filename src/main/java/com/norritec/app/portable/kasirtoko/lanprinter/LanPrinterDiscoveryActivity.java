package com.norritec.app.portable.kasirtoko.lanprinter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.myutils.AppSettings;

/**
 * Picks the LAN printer target for LanPrinterSetActivity. The printer search of the vendor SDK is
 * not available, so the user types the target (for example "TCP:" and the printer's IP address),
 * starting from the saved one. OK returns it under the extra named by R.string.title_target; an
 * empty field or Back returns no target.
 */
public class LanPrinterDiscoveryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lan_printer_discovery_activity);
        setTitle(R.string.title_target);

        AppSettings appSettings = new AppSettings(this);
        final EditText edtTarget = (EditText) findViewById(R.id.edtDiscoveryTarget);
        edtTarget.setText(appSettings.getString("PRINTER_LAN_TARGET_IP", ""));

        Button btnOk = (Button) findViewById(R.id.btnDiscoveryOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String target = edtTarget.getText().toString().trim();
                if (TextUtils.isEmpty(target)) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.title_target), target);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }
}
