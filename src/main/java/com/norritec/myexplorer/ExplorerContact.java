/*
 * Starts a phone-number pick through ActivityResultFragment, so no onActivityResult is needed in
 * the caller. On an OK result it queries the returned Uri for the display name and number and
 * passes them to OnContactPick.
 */
package com.norritec.myexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Opens the phone's contact picker for a phone number and hands the chosen contact's name and
 * number to OnContactPick. Nothing is called when the pick is cancelled.
 */
public class ExplorerContact {

    private Context mContext;

    public ExplorerContact(Context context) {
        this.mContext = context;
    }

    public void open(final OnContactPick onContactPick) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        ActivityResultFragment.start(mContext, intent, new ActivityResultFragment.OnResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // A cancelled pick, or a result without a data Uri, ends here without any call, so
                // the callback runs only after a real selection.
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
                pick(data.getData(), onContactPick);
            }
        });
    }

    private void pick(Uri uri, OnContactPick onContactPick) {
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        // A null cursor means the provider could not be queried; the pick is then dropped without
        // notice.
        if (cursor == null) return;
        try {
            if (cursor.moveToFirst()) {
                // Indexes 0 and 1 follow the projection order: name first, then number.
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                // A row without a number is skipped, while a null name is still passed on.
                if (number != null) {
                    onContactPick.onSelected(name, number);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
