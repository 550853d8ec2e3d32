/*
 * Shows the operator list from OperatorDataSource in a ListView backed by OperatorAdapter. The
 * list can be filtered by a search box and grows by one page each time the user scrolls down. An
 * options-menu item adds an operator, and a bottom sheet on each row offers edit, password change
 * and delete. Those actions are gated by rights read from the login detail saved in AppSettings.
 * Every data method opens and closes its own data source and merges the rows into the adapter by
 * uxid.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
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
import com.norritec.app.portable.kasirtoko.adapter.OperatorAdapter;
import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.OperatorForm;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;

import java.util.LinkedList;

public class FragmentOperator extends Fragment {
    /**
     * Trimmed search-box text. When empty, the text watcher and the scroll listener take the
     * unfiltered load path; otherwise they take the search path.
     */
    String searchText = "";
    OperatorAdapter operatorAdapter;
    AppSettings appSettings;

    ProgressView progressView;

    /**
     * Starts as a default-built LoginDetail and is replaced in onCreateView only when settings
     * hold a stored login detail.
     */
    LoginDetail loginDetail = new LoginDetail();
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here and again in onCreateView; the data methods and forms use this context.
        this.mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment never gets onCreateOptionsMenu, so the add item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_operator, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the add item is acted on, yet the method returns true for every item, consuming all
        // selections.
        if (id == R.id.menu_add) {
            new OperatorForm(mContext).add(new OperatorForm.OnOperator() {
                @Override
                public void onFinish(Operator operator) {
                    // The list is rebuilt from the first page so the new operator appears without
                    // a manual refresh.
                    dataLoad();
                }

            });
        }

        return true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        appSettings = new AppSettings(mContext);
        // The string "false" is the fallback meaning nothing was saved; any other stored value is
        // parsed into a LoginDetail.
        String login_detail = appSettings.getString("login_detail","false");
        if(!login_detail.equals("false")){
            loginDetail = new LoginDetail(login_detail);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Data Operator");

        View v = inflater.inflate(R.layout.f_fragment_operator, container, false);

        progressView = (ProgressView)v.findViewById(R.id.progressView);

        com.norritec.mymaterial.widget.EditText edtSearch = (com.norritec.mymaterial.widget.EditText)v.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is stored here because afterTextChanged, which fires after this
                // callback, reads searchText instead of its Editable.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input that is only spaces trims to empty, so typing "  " reloads the full list
                // rather than searching.
                if(!TextUtils.isEmpty(searchText)) {
                    dataSearch(searchText);
                }
                else{
                    dataLoad();
                }
            }
        });

        ListView listView = (ListView)v.findViewById(R.id.listView);
        listView.setListViewScrollListener(new com.norritec.mymaterial.listener.ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                // Paging follows the current mode, so scrolling during a search appends further
                // matches, not unfiltered rows.
                if(TextUtils.isEmpty(searchText)) {
                    dataOlder();
                }
                else{
                    dataSearchOlder(searchText);
                }
            }
        });
        
        // The adapter must exist before dataLoad below, since every data method reads or writes
        // it.
        operatorAdapter = new OperatorAdapter(mContext,R.layout.a_operator_adapter,new LinkedList<Operator>());
        listView.setAdapter(operatorAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Operator operator = operatorAdapter.getItem(position);
                operatorOption(operator);
            }
        });

        // Fills the first page when the view is created; later refreshes come from the text
        // watcher, scrolling or the add form.
        dataLoad();

        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        return v;
    }

    /**
     * Clears the adapter and loads the page at offset 0. Rows are matched by uxid, so a uxid that
     * repeats within the page updates its row rather than adding a second one.
     */
    private void dataLoad(){
        operatorAdapter.clear();

        OperatorDataSource inquiryDataSource = new OperatorDataSource(mContext);
        inquiryDataSource.open();
        LinkedList<Operator> operators = inquiryDataSource.listPart(0);
        inquiryDataSource.close();

        for(int i=0; i<operators.size(); i++){
            Operator operator = operators.get(i);
            if(operatorAdapter.exists(operator.getUxid())){
                operatorAdapter.update(operator);
            }
            else{
                operatorAdapter.add(operator);
            }
        }
    }

    private void dataOlder(){
        // The number of rows already shown is the next offset. For example, with 20 rows
        // displayed, listPart(20) asks for the rows after them.
        final int offset = operatorAdapter.getCount();

        OperatorDataSource inquiryDataSource = new OperatorDataSource(mContext);
        inquiryDataSource.open();
        LinkedList<Operator> operators = inquiryDataSource.listPart(offset);
        inquiryDataSource.close();

        for(int i=0; i<operators.size(); i++){
            Operator operator = operators.get(i);
            // Rows already shown are refreshed in place, which keeps the list free of duplicate
            // uxids when pages overlap.
            if(operatorAdapter.exists(operator.getUxid())){
                operatorAdapter.update(operator);
            }
            else{
                operatorAdapter.add(operator);
            }
        }
    }

    /**
     * Same as dataLoad but filtered. Clearing first makes the adapter hold only matches, so
     * dataSearchOlder's offset counts search results alone.
     */
    private void dataSearch(String search){
        operatorAdapter.clear();

        OperatorDataSource inquiryDataSource = new OperatorDataSource(mContext);
        inquiryDataSource.open();
        LinkedList<Operator> operators = inquiryDataSource.searchPart(search,0);
        inquiryDataSource.close();
        for(int i=0; i<operators.size(); i++){
            Operator operator = operators.get(i);
            if(operatorAdapter.exists(operator.getUxid())){
                operatorAdapter.update(operator);
            }
            else{
                operatorAdapter.add(operator);
            }
        }
    }

    private void dataSearchOlder(String search){
        // Valid only because dataSearch cleared the adapter, so the count equals the matches
        // already fetched for this search.
        final int offset = operatorAdapter.getCount();
        OperatorDataSource inquiryDataSource = new OperatorDataSource(mContext);
        inquiryDataSource.open();
        LinkedList<Operator> operators = inquiryDataSource.searchPart(search,offset);
        inquiryDataSource.close();

        for(int i=0; i<operators.size(); i++){
            Operator operator = operators.get(i);
            if(operatorAdapter.exists(operator.getUxid())){
                operatorAdapter.update(operator);
            }
            else{
                operatorAdapter.add(operator);
            }
        }
    }

    /**
     * Deletes the database row first, then removes the same uxid from the adapter without
     * reloading, so the next paging offset drops by one.
     */
    private void dataDelete(Operator operator) {
        OperatorDataSource inquiryDataSource = new OperatorDataSource(mContext);
        inquiryDataSource.open();
        inquiryDataSource.deleteByUxid(operator.getUxid());
        inquiryDataSource.close();

        operatorAdapter.delete(operator.getUxid());
    }

    /**
     * Bottom sheet titled with the operator's real name. Each action checks the stored rights
     * before opening a form or confirmation.
     */
    private void operatorOption(final Operator operator){
        new BottomSheet.Builder(getActivity()).title(operator.getRealname()).sheet(R.menu.sheet_operator).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case R.id.edit :
                        // Edit rights are granted only when the stored value is exactly "1"; any
                        // other value shows a refusal toast.
                        if(loginDetail.getRightsEdit().equals("1")) {
                            new OperatorForm(mContext).edit(operator, new OperatorForm.OnOperator() {
                                @Override
                                public void onFinish(Operator operator) {
                                    // The edited operator returned by the form replaces its row by
                                    // uxid; the list is not reloaded, so scroll position and
                                    // loaded pages stay.
                                    operatorAdapter.update(operator);
                                }

                            });
                        }
                        else{
                            Toast toast = Toast.makeText(mContext,"Anda tidak memiliki hak akses untuk mengedit",Toast.LENGTH_LONG);
                            toast.show();
                        }
                        break;

                    case R.id.edit_psw :
                        if(loginDetail.getRightsEdit().equals("1")) {
                            // Password change uses the same edit right as the general edit action.
                            new OperatorForm(mContext).editPassword(operator, new OperatorForm.OnOperator() {
                                @Override
                                public void onFinish(Operator value) {
                                    operatorAdapter.update(value);
                                }
                            });
                        }
                        else{
                            Toast toast = Toast.makeText(mContext,"Anda tidak memiliki hak akses untuk mengedit",Toast.LENGTH_LONG);
                            toast.show();
                        }
                        break;

                    case R.id.delete :
                        // Delete has its own right, separate from edit, and still asks for
                        // confirmation before any row is removed.
                        if(loginDetail.getRightsDelete().equals("1")) {
                            new Confirm(mContext).open("Yakin ingin hapus operator " + operator.getRealname() + "?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    // Runs only on a yes answer; a no answer leaves both the
                                    // database and the list unchanged.
                                    dataDelete(operator);
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }
                        else{
                            Toast toast = Toast.makeText(mContext,"Anda tidak memiliki hak akses untuk menghapus",Toast.LENGTH_LONG);
                            toast.show();
                        }
                        break;
                }
            }
        }).show();
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
