package com.norritec.mymaterial.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.mymaterial.R;
import com.norritec.mymaterial.widget.ListView;

/**
 * Menampilkan dialog untuk memilih satu item dari ListViewAdapter
 */
public class Select {

    Context mContext;

    /**
     * Menyimpan context
     * @param context
     */
    public Select(Context context){
        mContext = context;
    }

    /**
     * callback ini dijalankan saat sebuah item dipilih
     */
    public interface OnDialogSelect {
        public void onSelect(ListViewItem selectedItem);
    }

    /**
     * fungsi ini dipanggil untuk men generate dialog
     * @param adapter
     * @param listener
     */
    public void open(ListViewAdapter adapter, OnDialogSelect listener) {
        // Passes a single space as selectedValue, so an item is pre-checked only if the adapter
        // maps that value to a non-negative position.
        open(" ", adapter, listener);
    }


    /**
     * fungsi ini memasukkan item adapter ke dalam ListView dialog
     * @param selectedValue
     * @param adapter
     * @param listener
     */
    public void open(String selectedValue, ListViewAdapter adapter, OnDialogSelect listener) {
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {

                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ListView lv = (ListView) dialog.findViewById(R.id.listView);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListViewItem selectedItem = (ListViewItem) adapter.getItem(position);
                        view.setSelected(true);
                        // The listener receives the item before the dialog is dismissed.
                        listener.onSelect(selectedItem);
                        dialog.dismiss();
                    }
                });
                lv.setAdapter(adapter);
                // The adapter is set first so the looked-up position refers to its rows; a
                // negative position leaves nothing checked.
                int position = adapter.getPositionFromValue(selectedValue);
                if (position >= 0) {
                    lv.setItemChecked(position, true);
                }

            }
        };
        builder.contentView(R.layout.layout_dialog_select);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
