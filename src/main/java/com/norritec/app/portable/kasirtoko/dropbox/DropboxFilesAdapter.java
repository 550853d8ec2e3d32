/*
 * Shows DropboxFileItem rows with a title and delete and download buttons, and forwards button
 * clicks to the OnFileClick listener set through setListClick.
 */
package com.norritec.app.portable.kasirtoko.dropbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;

public class DropboxFilesAdapter extends ArrayAdapter<DropboxFileItem> {

    Context mContext;
    OnFileClick mOnFileClick;

    public DropboxFilesAdapter(Context context) {
        // Passes txtTitle as the text view, so the base class fills it with the item's toString
        // before getView replaces it with getTitle.
        super(context, R.layout.dropbox_files_adapter, R.id.txtTitle);
        // save context
        this.mContext = context;
    }

    public  void setListClick(OnFileClick mOnFileClick) {
        this.mOnFileClick = mOnFileClick;
    }


    public void addItem(DropboxFileItem cache) {
        this.add(cache);
    }

    /**
     * Ids are positions, so they change when rows are cleared and refilled.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row; the title and listeners are then set again
        // each time, because recycled rows keep old values.
        final View rowView = super.getView(position, convertView, parent);
        DropboxFileItem item = getItem(position);

        TextView mTextTitle = (TextView) rowView.findViewById(R.id.txtTitle);

        mTextTitle.setText(item.getTitle());
        mTextTitle.setSelected(true);

        ImageButton mButtonDelete = (ImageButton) rowView.findViewById(R.id.buttonDelete);
        ImageButton mButtonDownload = (ImageButton) rowView.findViewById(R.id.buttonDownload);

        final DropboxFileItem finalItem = item;

        // Listeners are set again on every bind so a recycled row acts on its current item; with
        // no listener set, clicks do nothing.
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnFileClick!=null) {
                    mOnFileClick.onDelete(finalItem);
                }
            }
        });

        mButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnFileClick!=null) {
                    mOnFileClick.onDownload(finalItem);
                }
            }
        });

        return rowView;
    }

    //interface
    public interface OnFileClick {
        void onDownload(DropboxFileItem dropboxFileItem);

        void onDelete(DropboxFileItem dropboxFileItem);
    }
}
