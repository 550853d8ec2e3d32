/*
 * Shows a full-screen dialog that lists cashboxes in parts and hands the tapped one back to the
 * caller. dataLoad fills the list from position 0, and each downward scroll calls dataOlder, which
 * asks for the part that starts at the current row count. Both merge rows by uxid, updating rows
 * already present and appending new ones. The adapter and progress view are set in onBuildDone, so
 * the loaders work only after open() has built the dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.CashboxAdapter;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class CashboxSelectModal {
    ProgressView progressView;

    /**
     * Replaced on every open(); dataLoad and dataOlder read it, so they must not run before
     * onBuildDone has assigned it.
     */
    CashboxAdapter cashboxAdapter;

    Context mContext;

    public CashboxSelectModal(Context ctx) {
        mContext = ctx;
    }

    public void open(final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                // MATCH_PARENT on both axes makes this dialog full screen, unlike the wrap-content
                // forms.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("CASHBOX");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final ListView mListView = (ListView) dialog.findViewById(R.id.listView);
                mListView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }
                    @Override
                    public void onDownScrolling() {
                        // Every downward scroll requests another part, so the list grows as the
                        // user keeps scrolling.
                        dataOlder();
                    }
                });
                cashboxAdapter = new CashboxAdapter(mContext, R.layout.a_cashbox_select_adapter, new LinkedList<Cashbox>());
                mListView.setAdapter(cashboxAdapter);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter, so the passed Cashbox is exactly the
                        // row that was tapped.
                        Cashbox cashbox = cashboxAdapter.getItem(position);
                        onSelect.onClick(cashbox);
                        dialog.dismiss();
                    }
                });

                dataLoad();
            }
        };
        builder.contentView(R.layout.mdl_cashbox_modal);
        builder.build(mContext).show();
    }

    /**
     * Clears the adapter first, so a reload always starts from the first part.
     */
    private void dataLoad() {
        cashboxAdapter.clear();
        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        LinkedList<Cashbox> cashboxList = cashboxDataSource.listPart(0);
        cashboxDataSource.close();

        for(int i=0; i < cashboxList.size(); i++) {
            Cashbox cashbox = cashboxList.get(i);

            // Matching by uxid updates an existing row instead of adding a second copy of it.
            if(cashboxAdapter.exists(cashbox.getUxid())) {
                cashboxAdapter.update(cashbox);
            } else {
                cashboxAdapter.add(cashbox);
            }
        }
    }

    private void dataOlder() {
        // Passing the current row count continues where the loaded rows end. For example, with 20
        // rows shown this calls listPart(20), just as dataLoad starts at listPart(0).
        int currentSize = cashboxAdapter.getCount();

        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        LinkedList<Cashbox> cashboxList = cashboxDataSource.listPart(currentSize);
        cashboxDataSource.close();

        for(int i=0; i < cashboxList.size(); i++) {
            Cashbox cashbox = cashboxList.get(i);

            // Overlapping results only update rows already present, and an empty result leaves the
            // list unchanged.
            if(cashboxAdapter.exists(cashbox.getUxid())) {
                cashboxAdapter.update(cashbox);
            } else {
                cashboxAdapter.add(cashbox);
            }
        }
    }

    public interface OnSelect {
        void onClick(Cashbox cashbox);
    }
}
