/*
 * Lists product categories page by page, with a search box that switches between the plain and the
 * search queries, and a bottom sheet on each row for editing or deleting. searchText is the shared
 * state: each text change updates it, and every reload, scroll page and form callback checks
 * whether it is empty to choose the query. First-page loads clear the adapter, and scroll-down
 * loads append, using the adapter count as the offset. Edit and delete depend on rights strings
 * from the saved login detail, and delete is also refused when the stored category count is one or
 * fewer.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.norritec.app.portable.kasirtoko.adapter.CategoryAdapter;
import com.norritec.app.portable.kasirtoko.database.CategoryDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryForm;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;

import java.util.LinkedList;

public class FragmentCategory extends Fragment {
    ProgressView progressView;
    Context mContext;
    AppSettings appSettings;
    CategoryAdapter categoryAdapter;
    /**
     * Trimmed contents of the search box; empty means the unfiltered list.
     */
    String searchText = "";
    /**
     * Default instance so the rights checks in option have an object even when no login detail is
     * saved.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // onCreateView reads appSettings without creating it, so it must be built here, before the
        // view is created.
        appSettings = new AppSettings(mContext);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_category, menu);
    }

    /**
     * Only the add item is handled, yet true is returned for every item.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.menu_add ) {
            new CategoryForm(mContext).add(new CategoryForm.OnCategory() {
                @Override
                public void onFinish(Category category) {
                    // Reloads the first page with the current search, if any.
                    if ( !TextUtils.isEmpty(searchText) ) categorySearchLoad();
                    else categoryLoad();
                }
            });
        }
        return true;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mContext = getActivity();

        // "false" is the default for a missing saved login, which leaves the default LoginDetail
        // in place.
        String login_detail = appSettings.getString("login_detail", "false");
        if ( !login_detail.equals("false") ) {
            loginDetail = new LoginDetail(login_detail);
        }

        ((PosActivity)getActivity()).setActionBarTitle("Kategori Produk");

        View rootView = inflater.inflate(R.layout.f_fragment_category, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        // onTextChanged stores the trimmed text, then afterTextChanged reloads from offset 0, so
        // each edit runs a fresh query; text of only spaces trims to empty and brings back the
        // full list.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ( !TextUtils.isEmpty(searchText) ) categorySearchLoad();
                else categoryLoad();
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Scrolling down fetches the next page of whichever query, search or plain, filled the
        // list.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override public void onDownScrolling() {
                if ( !TextUtils.isEmpty(searchText) ) categorySearchOlder();
                else categoryOlder();
            }
            @Override public void onUpScrolling() { }
        });

        categoryAdapter = new CategoryAdapter(mContext, R.layout.a_category_adapter, new LinkedList<Category>());
        listView.setAdapter(categoryAdapter);

        // Tapping a row opens the edit/delete sheet for that category.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Category category = categoryAdapter.getItem(position);
                option(category);
            }
        });

        categoryLoad();

        return rootView;
    }

    /**
     * Clears the list and fills it with the first unfiltered page (offset 0), merging by uxid so a
     * repeated uxid updates the existing row instead of adding a second one.
     */
    private void categoryLoad() {
        categoryAdapter.clear();

        CategoryDataSource dataSource = new CategoryDataSource(mContext);
        dataSource.open();
        LinkedList<Category> categories = dataSource.listPart(0);
        dataSource.close();

        for ( int i = 0; i < categories.size(); i++ ) {
            Category category = categories.get(i);
            if ( categoryAdapter.exists(category.getUxid()) ) categoryAdapter.update(category);
            else categoryAdapter.add(category);
        }
    }

    /**
     * Uses the number of rows already shown as the offset: with 15 categories loaded, listPart(15)
     * is called and the results are merged by uxid.
     */
    private void categoryOlder() {
        int category_count = categoryAdapter.getCount();

        CategoryDataSource dataSource = new CategoryDataSource(mContext);
        dataSource.open();
        LinkedList<Category> categories = dataSource.listPart(category_count);
        dataSource.close();

        for ( int i = 0; i < categories.size(); i++ ) {
            Category category = categories.get(i);
            if ( categoryAdapter.exists(category.getUxid()) ) categoryAdapter.update(category);
            else categoryAdapter.add(category);
        }
    }

    /**
     * First page of search results for the current searchText; the list is cleared first so
     * earlier results do not stay.
     */
    private void categorySearchLoad() {
        categoryAdapter.clear();

        CategoryDataSource dataSource = new CategoryDataSource(mContext);
        dataSource.open();
        LinkedList<Category> categories = dataSource.searchPart(searchText, 0);
        dataSource.close();

        for ( int i = 0; i < categories.size(); i++ ) {
            Category category = categories.get(i);
            if ( categoryAdapter.exists(category.getUxid()) ) categoryAdapter.update(category);
            else categoryAdapter.add(category);
        }
    }

    /**
     * Next page of search results, with the current row count as the offset, so it is only correct
     * while the adapter holds results of the same search.
     */
    private void categorySearchOlder() {
        int category_count = categoryAdapter.getCount();

        CategoryDataSource dataSource = new CategoryDataSource(mContext);
        dataSource.open();
        LinkedList<Category> categories = dataSource.searchPart(searchText, category_count);
        dataSource.close();

        for ( int i = 0; i < categories.size(); i++ ) {
            Category category = categories.get(i);
            if ( categoryAdapter.exists(category.getUxid()) ) categoryAdapter.update(category);
            else categoryAdapter.add(category);
        }
    }

    /**
     * The sheet's items come from a menu resource, and the listener switches on the tapped item
     * id; other ids do nothing.
     */
    private void option(final Category category) {
        Activity activity = getActivity();

        new BottomSheet.Builder(activity)
                .title(category.getName())
                .sheet(R.menu.sheet_category)
                .listener(new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case R.id.edit:
                                // Editing needs the edit right to be exactly "1"; once the form
                                // finishes, the first page of the current view is reloaded.
                                if ( loginDetail.getRightsEdit().equals("1") ) {
                                    new CategoryForm(mContext).edit(category, new CategoryForm.OnCategory() {
                                        @Override
                                        public void onFinish(Category cat) {
                                            if ( !TextUtils.isEmpty(searchText) ) categorySearchLoad();
                                            else categoryLoad();
                                        }
                                    });
                                } else {
                                    Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                                }

                                break;
                            case R.id.delete:
                                if ( loginDetail.getRightsDelete().equals("1") ) {
                                    // The count comes from the stored rows, not the adapter, so a
                                    // filtered or partly loaded list does not matter; with one
                                    // category stored (count 1), delete is refused and the last
                                    // category stays.
                                    if ( getCategoryCount() > 1 ) {
                                        new Confirm(mContext).open(
                                                "Yakin ingin hapus kategori produk "
                                                        + category.getName() + "?",
                                                new Confirm.OnConfirm() {
                                                    @Override
                                                    public void onYes() {
                                                        CategoryDataSource dataSource
                                                                = new CategoryDataSource(mContext);
                                                        dataSource.open();
                                                        dataSource.deleteUxid(category.getUxid());
                                                        dataSource.close();
                                                        // Only this row is dropped from the list, without a
                                                        // new query, so the loaded pages and the search view
                                                        // stay as they are.
                                                        categoryAdapter.delete(category.getUxid());
                                                    }

                                                    @Override public void onNo() {}
                                                });
                                    } else {
                                        Toast.makeText(mContext, "Maaf tidak diperbolehkan menghapus kategori",
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Opens a data source only to read its row count, then closes it before returning.
     */
    private int getCategoryCount() {
        CategoryDataSource dataSource = new CategoryDataSource(mContext);
        dataSource.open();
        int category_count = dataSource.rowCount();
        dataSource.close();
        return category_count;
    }

}
