/*
 * Turns Drive metadata from buffers the activity appends into list rows showing title with size,
 * creation date and a delete button. Title and delete clicks are forwarded with the row's DriveId
 * to the listener set through setListClick.
 */
package com.norritec.app.portable.kasirtoko.gdrive;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.TextView;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;

public class GoogleDriveFilesAdapter extends DataBufferAdapter<Metadata>{

    Context mContext;

    /**
     * Listener may be null; until setListClick is called, row clicks are ignored.
     */
    OnDriveFileClick mOnDriveFileClick;

    public interface OnDriveFileClick{
        void onTitleClick(DriveId mDriveId);
        void onDelete(DriveId mDriveId);
    }

    public GoogleDriveFilesAdapter(Context context) {
        super(context, R.layout.gdrive_files_adapter);
        mContext = context;
    }

    public void setListClick(OnDriveFileClick onDriveFileClick){
        mOnDriveFileClick = onDriveFileClick;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and the listeners are attached again on every bind so its
        // clicks target the metadata now shown.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.gdrive_files_adapter, null);
        }
        final Metadata metadata = getItem(position);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
        // The size is appended as a raw number: "KasirToko.zip" with 2048 shows as "KasirToko.zip
        // 2048".
        txtTitle.setText(metadata.getTitle() + " " + metadata.getFileSize());

        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
        // The date is shown with the default toString of the value returned by getCreatedDate.
        txtDate.setText(metadata.getCreatedDate().toString());

        ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.buttonDelete);

        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own DriveId is passed, so the activity knows which file to restore.
                if(mOnDriveFileClick != null)mOnDriveFileClick.onTitleClick(metadata.getDriveId());
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnDriveFileClick != null)mOnDriveFileClick.onDelete(metadata.getDriveId());
            }
        });

        return convertView;
    }
}
