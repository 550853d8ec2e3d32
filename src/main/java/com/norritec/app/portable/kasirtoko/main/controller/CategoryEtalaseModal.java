/*
 * Builds a full-screen picker dialog of categories that loads its list one page at a time and can
 * be filtered by typed text. The shared fields categoryAdapter and mSearchText are set inside
 * onBuildDone. The text watcher and the scroll listener read them to choose between four loaders:
 * dataLoad and dataOlder for the full list, searchLoad and searchOlder for matches. Each loader
 * opens a new CategoryDataSource, runs one query and closes it, all on the calling listener's
 * thread. It then merges the rows into the adapter by uxid. The loaders are private and run only
 * from the dialog's callbacks.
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
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

/**
 * Full-screen category list with search and paging for the etalase screen. Picking a row reports
 * it through onClick; the SEMUA PRODUK action reports onClose, which the etalase takes as "no
 * category filter". Every close goes through exactly one of the two.
 */
public class CategoryEtalaseModal {
    /**
     * Used to build the dialog and the adapter, and to create each CategoryDataSource.
     */
    Context mContext;
    /**
     * Recreated on each open; the load methods below depend on it being set first.
     */
    CategoryAdapter categoryAdapter;
    /**
     * Last trimmed search text. Empty means the plain list is showing.
     */
    String mSearchText = "";

    /**
     * Only stores the context; nothing is built or queried until open is called.
     */
    public CategoryEtalaseModal(Context context){
        mContext = context;
    }

    /**
     * Each call builds a new dialog and replaces the shared adapter and search text, so the fields
     * always follow the most recently opened dialog; onSelect is captured by the click listeners
     * of that dialog only.
     */
    public void open(final OnSelect onSelect){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Stretches the dialog to the full width and height of the window instead of the
                // default dialog size.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Back presses and outside taps do not close this dialog, so the caller always
                // hears either onClick or onClose.
                dialog.setCancelable(false);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // Every edit is handled in two steps: onTextChanged stores the trimmed text, then
                // afterTextChanged reloads from the first page, so paging restarts on each
                // keystroke.
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Trimming means spaces alone never start a search: typing two spaces
                        // leaves mSearchText empty and shows the plain list, while " sabun "
                        // searches for "sabun".
                        mSearchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty text returns to the unfiltered list; any other text replaces
                        // the list with the first page of matches.
                        if(TextUtils.isEmpty(mSearchText)){
                            dataLoad();
                        } else {
                            searchLoad(mSearchText);
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                // Paging uses the same empty-text test as the watcher, so the next page always
                // comes from the same query that filled the list.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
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

                txtTitle.setText("Kategori Etalase");

                // The listeners read this field rather than a local variable, so they always use
                // the adapter of the current dialog; it starts with an empty list that the loaders
                // fill.
                categoryAdapter = new CategoryAdapter(
                        CategoryEtalaseModal.this.mContext,
                        R.layout.a_category_select_adapter,
                        new LinkedList<Category>()
                );
                listView.setAdapter(categoryAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes straight into categoryAdapter because it is the
                        // list's adapter.
                        Category category = categoryAdapter.getItem(position);
                        // The caller is told before the dialog is dismissed, so it receives the
                        // category while the dialog is still open.
                        onSelect.onClick(category);
                        dialog.dismiss();
                    }
                });

                // The positive action reports onClose with no category and then dismisses.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect.onClose();
                        dialog.dismiss();
                    }
                });

                // Must run after the adapter is created above.
                mSearchText = "";
                // Clearing mSearchText before the first load matters on a second open. Without it,
                // search text left from an earlier dialog would make the first downward scroll
                // call searchOlder on an unfiltered list.
                dataLoad();
            }
        };

        // The positive button is the only action button. Together with setCancelable(false), it
        // means the dialog closes only by picking a row or pressing this button.
        builder.positiveAction("SEMUA PRODUK")
                .contentView(R.layout.mdl_category_etalase_modal);

        builder.build(mContext).show();
    }

    /**
     * Clears the adapter, then loads the first page of all categories.
     */
    private void dataLoad(){
        // Clearing first lets the first page replace whatever was shown, such as earlier search
        // results, instead of being merged into it.
        categoryAdapter.clear();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        // Offset 0 asks listPart for the first page.
        LinkedList<Category> categories = categoryDataSource.listPart(0);
        categoryDataSource.close();
        // Merge by uxid: a row whose uxid is already in the adapter is updated in place, and any
        // other row is appended. After the clear above, an update happens only if the page repeats
        // a uxid.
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
     * Offset equals the rows shown.
     */
    private void dataOlder(){
        // The offset for the next page is the number of rows already shown. For example, 20 rows
        // shown gives listPart(20).
        int count = categoryAdapter.getCount();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        LinkedList<Category> categories = categoryDataSource.listPart(count);
        categoryDataSource.close();
        // A returned row whose uxid is already listed is updated rather than added twice, so it
        // does not raise the count used as the next offset.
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
     * Clears the adapter so the later searchOlder offsets count only matching rows.
     */
    private void searchLoad(String keyword){
        categoryAdapter.clear();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        // Offset 0 asks searchPart for the first page of matches for the keyword.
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

    /**
     * Loads the next page of matches. Because searchLoad cleared the adapter, every row counted is
     * a match: with 15 matches shown, the call is searchPart(keyword, 15).
     */
    private void searchOlder(String keyword){
        int count = categoryAdapter.getCount();
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        LinkedList<Category> categories = categoryDataSource.searchPart(keyword, count);
        categoryDataSource.close();
        for(int i=0; i<categories.size(); i++){
            Category category = categories.get(i);
            // Same merge by uxid as the other loaders: existing rows are updated and new ones are
            // appended.
            if(categoryAdapter.exists(category.getUxid())){
                categoryAdapter.update(category);
            } else {
                categoryAdapter.add(category);
            }
        }
    }

    /**
     * Callback of the picker: onClick carries the tapped category, and onClose carries none.
     */
    public interface OnSelect{
        void onClick(Category category);
        void onClose();
    }
}
