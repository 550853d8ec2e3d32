/*
 * Lists cashboxes page by page from CashboxDataSource and offers add, edit and delete on them. The
 * view loads the first page, and each downward scroll appends the page that starts at the current
 * row count. Every page is merged into the adapter by uxid, so a row already shown is updated in
 * place rather than added twice. Edit and delete are gated by the rights in the stored login
 * detail. A delete also removes the cashbox's cashflows and then drops its row from the adapter
 * without reloading.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.CashboxAdapter;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CashboxForm;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;

import java.util.LinkedList;

public class FragmentCashbox extends Fragment {
    Context mContext;
    AppSettings appSettings;
    CashboxAdapter cashboxAdapter;

    ProgressView progressView;

    /**
     * Starts empty and is replaced in onCreateView when a stored login detail string exists; the
     * rights checks in option() read it.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds this fragment's items to the action bar; onActivityCreated enables this through
        // setHasOptionsMenu.
        inflater.inflate(R.menu.menu_fragment_cashbox, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the add item is handled; the form reloads the first page through its finish
        // callback once it completes.
        if (id == R.id.menu_add) {
            CashboxForm cashboxForm = new CashboxForm(mContext);
            cashboxForm.add(new CashboxForm.OnCashbox() {
                @Override
                public void onFinish() {
                    cashboxLoad();
                }
            });
        }

        // Returns true for every item, including ones this fragment does not handle, so the
        // selection is reported as consumed here.
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        appSettings = new AppSettings(mContext);
        // "false" is the default returned when no login detail has been saved; any other value is
        // parsed into a LoginDetail.
        String ldet = appSettings.getString("login_detail", "false");
        if (!ldet.equals("false")) {
            loginDetail = new LoginDetail(ldet);
        }

        // Update title bar title
        ((PosActivity) getActivity()).setActionBarTitle("Cashbox");

        // Get view from R
        View view = inflater.inflate(R.layout.f_fragment_cashbox, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) view.findViewById(R.id.progressView);

        ListView listView = (ListView)view.findViewById(R.id.listView);
        // Reaching downward in the list triggers loading of the next page; upward scrolling does
        // nothing.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {
                cashboxOlder();
            }

            @Override
            public void onUpScrolling() {

            }
        });

        // The adapter starts empty and is filled by cashboxLoad and cashboxOlder through add and
        // update.
        LinkedList<Cashbox> cashboxes = new LinkedList<>();
        cashboxAdapter = new CashboxAdapter(mContext,R.layout.a_cashbox_adapter, cashboxes);
        listView.setAdapter(cashboxAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cashbox cashbox = cashboxAdapter.getItem(position);
                option(cashbox);
            }
        });

        // Must run after the adapter is created and attached, since it fills cashboxAdapter
        // directly.
        cashboxLoad();

        return view;
    }

    /**
     * Clears the adapter and loads the page starting at offset 0, so after an add or edit the list
     * shrinks back to its first page.
     */
    private void cashboxLoad(){
        cashboxAdapter.clear();
        CashboxDataSource dataSource = new CashboxDataSource(mContext);
        // Each load opens the data source for one query and closes it straight after.
        dataSource.open();
        LinkedList<Cashbox> cashboxes = dataSource.listPart(0);
        dataSource.close();

        for(int i=0; i<cashboxes.size(); i++){
            Cashbox cashbox = cashboxes.get(i);
            if(cashboxAdapter.exists(cashbox.getUxid())){
                cashboxAdapter.update(cashbox);
            } else {
                cashboxAdapter.add(cashbox);
            }
        }
    }

    private void cashboxOlder(){
        // The offset is the number of rows already shown; with 20 rows loaded, the next query
        // starts at 20.
        int startFrom = cashboxAdapter.getCount();
        CashboxDataSource dataSource = new CashboxDataSource(mContext);
        dataSource.open();
        final LinkedList<Cashbox> cashboxes = dataSource.listPart(startFrom);
        dataSource.close();

        for(int i=0; i<cashboxes.size(); i++){
            Cashbox cashbox = cashboxes.get(i);
            // Merging by uxid keeps a cashbox that is already shown from being added a second time
            // if a page overlaps the loaded rows.
            if(cashboxAdapter.exists(cashbox.getUxid())){
                cashboxAdapter.update(cashbox);
            } else {
                cashboxAdapter.add(cashbox);
            }
        }
    }

    private void option(final Cashbox cashbox) {
        Activity activity = getActivity();
        // The bottom sheet is titled with the cashbox name; its item ids select the branch in the
        // switch below.
        new BottomSheet.Builder(activity).title(cashbox.getName()).sheet(R.menu.sheet_cashbox).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case R.id.delete:
                        // Deletion needs the delete right stored as "1"; any other value shows a
                        // no-rights toast.
                        if(loginDetail.getRightsDelete().equals("1")){
                            // Only a cashbox whose default field is "0" may be deleted; otherwise
                            // a refusal toast is shown.
                            if(cashbox.getDefault().equals("0")) {
                                Confirm confirm = new Confirm(mContext);
                                confirm.open("Penghapusan cashbox akan ikut menghapus arus uang didalamnya. Yakin ingin hapus cashbox " + cashbox.getName() + "?", new Confirm.OnConfirm() {
                                    @Override
                                    public void onYes() {
                                        // Deletes the cashbox row, then every cashflow tied to its
                                        // uxid, each with its own open and close.
                                        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                                        cashboxDataSource.open();
                                        cashboxDataSource.deleteUxid(cashbox.getUxid());
                                        cashboxDataSource.close();

                                        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                                        cashflowDataSource.open();
                                        cashflowDataSource.deleteByCashboxUxid(cashbox.getUxid());
                                        cashflowDataSource.close();

                                        // Removes just this row from the adapter instead of
                                        // reloading, so pages already scrolled in stay in the
                                        // list.
                                        cashboxAdapter.delete(cashbox.getUxid());
                                    }

                                    @Override
                                    public void onNo() {

                                    }
                                });
                            } else {
                                Toast.makeText(mContext, "Maaf tidak diperbolehkan menghapus cashbox ini", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mContext,"Anda tidak memiliki hak akses untuk menghapus",Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.edit:
                        // Editing needs the edit right stored as "1"; after the form finishes, the
                        // list reloads from its first page.
                        if(loginDetail.getRightsEdit().equals("1")){
                            CashboxForm cashboxForm = new CashboxForm(mContext);
                            cashboxForm.edit(cashbox, new CashboxForm.OnCashbox() {
                                @Override
                                public void onFinish() {
                                    cashboxLoad();
                                }
                            });
                        } else {
                            Toast.makeText(mContext,"Anda tidak memiliki hak akses untuk mengedit",Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }).show();
    }
}
