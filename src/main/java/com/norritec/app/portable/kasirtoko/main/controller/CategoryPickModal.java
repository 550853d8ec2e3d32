/*
 * Opens a full-screen category picker with a search box and page-by-page loading as the list
 * scrolls down. It reports the user's choice through OnPick. The adapter created in onBuildDone is
 * the shared state. dataLoad and searchLoad clear it and fetch from offset zero, while dataOlder
 * and searchOlder use its current count as the offset for the next page. mSearchText chooses which
 * pair runs. Every way out of the dialog calls exactly one OnPick method: a picked category, a
 * request for a new one, or a cancel.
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

public class CategoryPickModal {
    Context mContext;
    /**
     * Null until open's dialog has been built. The four load methods dereference it, so they must
     * only run after onBuildDone.
     */
    CategoryAdapter categoryAdapter;
    ProgressView progressView;
    /**
     * The trimmed search text, where an empty value means browse-all mode. It is a field, so it
     * outlives a single dialog on the same instance.
     */
    String mSearchText = "";

    public CategoryPickModal(Context context){
        mContext = context;
    }

    public void open(final OnPick onPick){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // With back and outside taps disabled, the dialog can only close through an item
                // click or one of the two buttons, and each of those calls onPick.
                dialog.setCancelable(false);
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
                        // Stores the text here; afterTextChanged runs after this and reads the
                        // stored value.
                        mSearchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit reloads from the first page. Typing "ab" runs searchLoad
                        // twice, once for "a" and once for "ab", while clearing the box returns to
                        // the unfiltered list.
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
                        // The next page follows the current mode, so scrolling during a search
                        // keeps fetching filtered results.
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

                txtTitle.setText("Pilih Kategori");

                categoryAdapter = new CategoryAdapter(
                        CategoryPickModal.this.mContext,
                        R.layout.a_category_select_adapter,
                        new LinkedList<Category>()
                );
                listView.setAdapter(categoryAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter directly, which holds exactly the rows
                        // loaded so far.
                        Category category = categoryAdapter.getItem(position);
                        onPick.onClick(category);
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The positive button reports a cancel rather than a choice.
                        onPick.onCancel();
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog only closes itself here; creating the category is left to the
                        // caller's onNew.
                        onPick.onNew();
                        dialog.dismiss();
                    }
                });

                // Reset because the field survives earlier opens. Without it, an old search term
                // would decide the first load and the scroll mode of the new dialog.
                mSearchText = "";
                dataLoad();
            }
        };

        builder.neutralAction("BUAT KATEGORI")
                .positiveAction("TUTUP")
                .contentView(R.layout.mdl_category_modal);

        builder.build(mContext).show();
    }

    private void dataLoad(){
        // Clearing first makes the first page replace whatever was shown, instead of merging with
        // it.
        categoryAdapter.clear();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        // Offset 0 fetches the first page; the page size is decided by the data source.
        LinkedList<Category> categories = categoryDataSource.listPart(0);
        categoryDataSource.close();
        for(int i=0; i<categories.size(); i++){
            Category category = categories.get(i);
            // Matching by uxid updates an existing row in place, so overlapping results never
            // produce duplicate rows.
            if(categoryAdapter.exists(category.getUxid())){
                categoryAdapter.update(category);
            } else {
                categoryAdapter.add(category);
            }
        }
    }

    private void dataOlder(){
        // The offset is the number of rows already shown. For example, with 20 rows loaded, the
        // next request starts at 20, and nothing is cleared.
        int count = categoryAdapter.getCount();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        // The query runs synchronously inside the scroll callback, with the data source opened and
        // closed around it.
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
        // Like dataLoad, but filtered by the keyword and starting again at offset 0.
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
        // Like dataOlder, but the offset counts only the filtered rows already loaded for this
        // keyword.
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

    /**
     * Three outcomes of the picker; each time the dialog closes, exactly one of these methods is
     * called.
     */
    public interface OnPick{
        void onClick(Category category);
        void onNew();
        void onCancel();
    }
}
