/*
 * Shows one token field and a save button. A non-empty token is saved to private preferences, and
 * the activity then finishes, returning to the screen that started it.
 */
package com.norritec.app.portable.kasirtoko.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;

/**
 * Stand-in for the Dropbox sign-in: the user pastes an access token, which is stored in the
 * preferences file and key that DropboxFilesActivity and DropboxBackupActivity read, and the
 * screen closes.
 */
public class DropboxLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_login_activity);

        final EditText edtAccessToken = (EditText) findViewById(R.id.edtAccessToken);
        Button buttonSave = (Button) findViewById(R.id.buttonSaveToken);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are trimmed, so a field holding only spaces counts as empty.
                String accessToken = edtAccessToken.getText().toString().trim();
                if (TextUtils.isEmpty(accessToken)) {
                    // The screen stays open and nothing is saved.
                    Toast.makeText(DropboxLoginActivity.this, "Silahkan isi access token", Toast.LENGTH_LONG).show();
                    return;
                }

                // The file name and the "access-token" key must match what the Dropbox screens
                // read. apply updates the in-memory preferences at once and writes to disk in the
                // background.
                SharedPreferences prefs = getSharedPreferences("com.norritec.app.portable.kasirtoko.dropbox", Context.MODE_PRIVATE);
                prefs.edit().putString("access-token", accessToken).apply();
                finish();
            }
        });
    }
}
