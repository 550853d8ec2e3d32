/*
 * Opens a full-screen category list with a search box and paging on scroll, and reports a tapped
 * category through OnSelect. The adapter built in onBuildDone holds the shared state. dataLoad and
 * searchLoad clear it and load from offset zero, while dataOlder and searchOlder append from an
 * offset equal to its current count. mSearchText decides between browse and search mode. Unlike
 * CategoryPickModal, the dialog stays cancelable and has only a close button, so closing it
 * without choosing sends no callback.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.CategoryAdapter;
import com.norritec.app.portable.kasirtoko.database.CategoryDataSource;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class CategorySelectModal {
    Context mContext;
    /**
     * Assigned in onBuildDone and used by every load method, so those methods only work once the
     * dialog exists.
     */
    CategoryAdapter categoryAdapter;
    ProgressView progressView;
    /**
     * An empty value means unfiltered browsing. It is kept per instance and reset on each open.
     */
    String mSearchText = "";

    public CategorySelectModal(Context context){
        mContext = context;
    }

    public void open(final OnSelect onSelect){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Cancelable is left untouched here, so back or an outside tap can dismiss the
                // dialog without any callback.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                /**
                 * view elements
                 */
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Captured here and read by afterTextChanged, which runs after it.
                        mSearchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit restarts from the first page, and an empty box falls back to
                        // the plain list.
                        if(TextUtils.isEmpty(mSearchText)){
                            dataLoad();
                        } else {
                            searchLoad(mSearchText);
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                /**
                 * listener
                 */
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        // Scrolling down loads the next page in whichever mode the search box is
                        // in.
                        if(TextUtils.isEmpty(mSearchText)){
                            dataOlder();
                        } else {
                            searchOlder(mSearchText);
                        }

                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });

                txtTitle.setText("Kategori Produk");

                categoryAdapter = new CategoryAdapter(
                        CategorySelectModal.this.mContext,
                        R.layout.a_category_select_adapter,
                        new LinkedList<Category>()
                );
                listView.setAdapter(categoryAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position maps straight into the adapter, which holds only rows fetched
                        // so far.
                        Category category = categoryAdapter.getItem(position);
                        onSelect.onClick(category);
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing only dismisses; OnSelect has no cancel method.
                        dialog.dismiss();
                    }
                });

                // Clears any search kept from an earlier open on this instance before the first
                // load runs.
                mSearchText = "";
                dataLoad();
            }
        };

        builder.positiveAction("TUTUP")
                .contentView(R.layout.mdl_category_modal);

        builder.build(mContext).show();
    }

    private void dataLoad(){
        // The adapter is emptied so the first page replaces the old rows rather than adding to
        // them.
        categoryAdapter.clear();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        LinkedList<Category> categories = categoryDataSource.listPart(0);
        categoryDataSource.close();
        for(int i=0; i<categories.size(); i++){
            Category category = categories.get(i);
            // A row whose uxid is already listed is updated in place, which prevents duplicates
            // when pages overlap.
            if(categoryAdapter.exists(category.getUxid())){
                categoryAdapter.update(category);
            } else {
                categoryAdapter.add(category);
            }
        }
    }

    private void dataOlder(){
        // Offset equals rows already shown; for example, 40 loaded rows make the next query start
        // at 40.
        int count = categoryAdapter.getCount();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        // Opened and closed around a single synchronous query inside the scroll callback.
        categoryDataSource.open();
        LinkedList<Category> categories = categoryDataSource.listPart(count);
        categoryDataSource.close();
        for(int i=0; i<categories.size(); i++){
            Category category = categories.get(i);
            if(categoryAdapter.exists(category.getUxid())){
                categoryAdapter.update(category);
            } else {
                categoryAdapter.add(category);
            }
        }
    }

    private void searchLoad(String keyword){
        categoryAdapter.clear();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        // Same as dataLoad with the keyword filter applied.
        LinkedList<Category> categories = categoryDataSource.searchPart(keyword, 0);
        categoryDataSource.close();
        for(int i=0; i<categories.size(); i++){
            Category category = categories.get(i);
            if(categoryAdapter.exists(category.getUxid())){
                categoryAdapter.update(category);
            } else {
                categoryAdapter.add(category);
            }
        }
    }

    private void searchOlder(String keyword){
        // Counts the filtered rows on screen, so paging continues within the current keyword.
        int count = categoryAdapter.getCount();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        LinkedList<Category> categories = categoryDataSource.searchPart(keyword, count);
        categoryDataSource.close();
        for(int i=0; i<categories.size(); i++){
            Category category = categories.get(i);
            if(categoryAdapter.exists(category.getUxid())){
                categoryAdapter.update(category);
            } else {
                categoryAdapter.add(category);
            }
        }
    }

    public interface OnSelect{
        void onClick(Category category);
    }
}
