/*
 * Lets the user draw a signature and stores it as a PNG in a KasirToko folder on external storage,
 * reloading any earlier signature into the pad when the screen opens. The pad's signed and clear
 * callbacks enable the save button only while the pad holds strokes. Saving overwrites that one
 * file with the transparent bitmap and then closes the screen.
 */
package com.norritec.app.portable.kasirtoko.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;

public class SignaturePadActivity extends Activity {

    /**
     * One fixed path, used both to load the previous signature at startup and to write the new one
     * on save.
     */
    File mSignatureFile;
    Button btnClear;
    Button btnSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_signature_pad_activity);
        // The folder is created only when absent, and mkdir creates just this one level under the
        // external storage root.
        File externalDisk = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if(!externalDisk.exists()){
            externalDisk.mkdir();
        }
        // The enum name PNG lowercased gives "signature.png", so load and save always refer to the
        // same single file.
        String filename = "signature."+ Bitmap.CompressFormat.PNG.name().toLowerCase();
        mSignatureFile = new File(externalDisk, filename);;


        btnClear = (Button) findViewById(R.id.clear);
        btnSave = (Button) findViewById(R.id.getsign);
        // Starts disabled so an empty pad cannot be saved, and onSigned and onClear below switch
        // it on and off as strokes appear or are cleared.
        btnSave.setEnabled(false);
        final SignaturePad signaturePad = (SignaturePad) findViewById(R.id.signaturePad);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                btnSave.setEnabled(true);
            }

            @Override
            public void onClear() {
                btnSave.setEnabled(false);
            }
        });

        if(mSignatureFile.exists()) {
            // The file is decoded right away, but applying it is posted to the pad's queue so it
            // runs after onCreate returns, once the view has been laid out and has a size.
            final Bitmap oldSign = BitmapFactory.decodeFile(mSignatureFile.getAbsolutePath());
            signaturePad.post(new Runnable() {
                @Override
                public void run() {
                    signaturePad.setSignatureBitmap(oldSign);
                }
            });
        }

        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                signaturePad.clear();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    // Opening the stream truncates any earlier signature, and for PNG the quality
                    // value 100 has no effect because the format is lossless.
                    FileOutputStream fos = new FileOutputStream(mSignatureFile);
                    signaturePad.getTransparentSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    // Any failure, such as an unwritable folder, is logged and shown to the user,
                    // and the return skips finish() below.
                    Log.v("log_tag", e.toString());
                    Toast.makeText(SignaturePadActivity.this, "Signature could not be saved", Toast.LENGTH_LONG).show();
                    return;
                }
                // The activity closes only after the file was written; on failure it stays open.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
