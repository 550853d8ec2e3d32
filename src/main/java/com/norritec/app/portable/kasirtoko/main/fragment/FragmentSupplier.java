/*
 * Shows the supplier list inside PosActivity and lets the user search, page, add, edit, delete,
 * contact and import suppliers. Rows come from SupplierDataSource in parts. dataLoad and
 * dataSearch refill the adapter from the first part, while scrolling down appends the next part
 * through dataOlder or dataSearchOlder, chosen by whether searchText is empty. searchText is
 * shared state: the search box sets it and dataLoad resets it, so adding, importing or a fresh
 * load always drops the filter. Each database access opens a data source, reads or writes, and
 * closes it within the same method.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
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
import com.norritec.app.portable.kasirtoko.adapter.SupplierAdapter;
import com.norritec.app.portable.kasirtoko.database.MDSupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.MTSupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.NunaSupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.PosmobSupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.SupplierForm;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;

import java.io.File;
import java.util.LinkedList;

public class FragmentSupplier extends Fragment {

  Context mContext;
  AppSettings appSettings;
  SupplierAdapter supplierAdapter;
  /**
   * Current trimmed search term. Empty means the unfiltered list is shown and paged. The scroll
   * listener reads it to decide which paging method to call.
   */
  String searchText = "";

  ProgressView progressView;

  /**
   * Holds the signed-in user's rights. It stays a default instance unless a stored login setting
   * is found. supplierOption checks its edit and delete rights.
   */
  LoginDetail loginDetail = new LoginDetail();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set here and set again in onCreateView, so the data sources and dialogs always get the
    // current activity as their context.
    mContext = getActivity();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Without this call onCreateOptionsMenu is never invoked, and the add item from
    // menu_fragment_supplier would not appear.
    setHasOptionsMenu(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onCreateOptionsMenu(
      Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.menu_fragment_supplier, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The add item opens the supplier form and reloads the first unfiltered page once the form
    // reports a saved supplier. The method returns true for every item id.
    if (id == R.id.menu_add) {
      new SupplierForm(mContext).add(new SupplierForm.OnSupplier() {
        @Override
        public void onFinish(Supplier supplier) {
          dataLoad();
        }
      });
    }

    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mContext = getActivity();
    appSettings = new AppSettings(mContext);

    // The setting is read as a string with "false" as the marker for nothing stored. Only a real
    // stored value is parsed into a LoginDetail.
    String login_details = appSettings.getString("login_detail", "false");
    if (!login_details.equals("false")) {
      loginDetail = new LoginDetail(login_details);
    }


    ((PosActivity) getActivity()).setActionBarTitle("Data Supplier");

    View view = inflater.inflate(
        R.layout.f_fragment_supplier, container, false);

    progressView = (ProgressView) view.findViewById(R.id.progressView);

    EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
    edtSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Stores the trimmed text so a box holding only spaces counts as empty. For example, "  "
        // becomes "", and afterTextChanged then reloads the full list.
        searchText = charSequence.toString().trim();
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Runs after every edit, so each keystroke queries the database again from the first part
        // instead of filtering the rows already shown.
        if (!TextUtils.isEmpty(searchText)) {
          dataSearch(searchText);
        } else {
          dataLoad();
        }

      }
    });

    final MyPopup myPopupOption = new MyPopup(mContext);
    myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
      @Override
      public void onItemClick(MyPopup source, int pos, int action) {

        // Options are told apart by the string value given when the FAB listener built each item,
        // not by their position in the popup.
        MyPopupItem mii = source.getMyPopupItem(pos);
        String myPopupKey = mii.getValue();

        if (myPopupKey.equals("optionAddNew")) {
          new SupplierForm(mContext).add(new SupplierForm.OnSupplier() {
            @Override
            public void onFinish(Supplier supplier) {
              dataLoad();
            }
          });
        }

        if (myPopupKey.equals("optionImportMT")) {
          // Each import runs only after the user confirms. Choosing no does nothing.
          final Confirm confirm = new Confirm(mContext);
          confirm.open("Yakin ingin import data supplier dari ManajemenToko ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromMT();
            }

            @Override
            public void onNo() {
            }
          });
        }

        if (myPopupKey.equals("optionImportPosmob")) {
          final Confirm confirm = new Confirm(mContext);
          confirm.open("Yakin ingin import data supplier dari POSMOB ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromPosmob();
            }

            @Override
            public void onNo() {
            }
          });
        }

        if (myPopupKey.equals("optionImportNuna")) {
          final Confirm confirm = new Confirm(mContext);
          confirm.open("Yakin ingin import data supplier dari NunaCashier ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromNuna();
            }

            @Override
            public void onNo() {
            }
          });
        }

        if (myPopupKey.equals("optionImportMD")) {
          final Confirm confirm = new Confirm(mContext);
          confirm.open("Yakin ingin import data supplier dari ManajemenDagang ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromMD();
            }

            @Override
            public void onNo() {
            }
          });
        }
      }
    });


    FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab_add);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The popup is cleared and rebuilt on every tap. This stops items from piling up and
        // re-checks the folders each time.
        myPopupOption.clear();
        MyPopupItem mii = new MyPopupItem(1, "optionAddNew", "Tambah Supplier");
        myPopupOption.addMyPopupItem(mii);
        // Import options appear only when the other app's data folder exists
        if (posmobExists()) {
          mii = new MyPopupItem(1, "optionImportPosmob", "Import Dari POSMOB");
          myPopupOption.addMyPopupItem(mii);
        }
        if (nunaExists()) {
          mii = new MyPopupItem(1, "optionImportNuna", "Import Dari NunaCashier");
          myPopupOption.addMyPopupItem(mii);
        }
        if (manajemenTokoExists()) {
          mii = new MyPopupItem(1, "optionImportMT", "Import Dari ManajemenToko");
          myPopupOption.addMyPopupItem(mii);
        }
        if (mdExists()) {
          mii = new MyPopupItem(1, "optionImportMD", "Import Dari ManajemenDagang");
          myPopupOption.addMyPopupItem(mii);
        }
        myPopupOption.show(view);
      }
    });


    ListView listView = (ListView) view.findViewById(R.id.listView);
    listView.setListViewScrollListener(new ListViewListener() {
      @Override
      public void onUpScrolling() {

      }

      @Override
      public void onDownScrolling() {
        // Appends the next part in the same mode as the current list. This keeps search results
        // from being mixed with unfiltered rows.
        if (TextUtils.isEmpty(searchText)) {
          dataOlder();
        } else {
          dataSearchOlder(searchText);
        }
      }
    });
    // The adapter starts empty. dataLoad at the end of this method fills it once the listeners are
    // in place.
    supplierAdapter = new SupplierAdapter(mContext, R.layout.a_supplier_adapter, new LinkedList<Supplier>());
    listView.setAdapter(supplierAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The clicked position indexes straight into the adapter, so the sheet gets the supplier
        // shown in that row.
        Supplier supplier = supplierAdapter.getItem(position);
        supplierOption(supplier);
      }
    });

    dataLoad();


    view.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    return view;
  }

  /**
   * Resets to the first unfiltered page. It always clears searchText, so adding or importing
   * shows the full list even while a search term is still typed.
   */
  private void dataLoad() {
    searchText = "";
    // Clearing first means the first part replaces the old rows entirely rather than being merged
    // into them.
    supplierAdapter.clear();
    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    LinkedList<Supplier> records = supplierDataSource.listPart(0);
    supplierDataSource.close();
    // Rows already in the adapter, matched by uxid, are updated in place and the rest are
    // appended. This keeps any uxid from appearing twice in the list.
    for (int i = 0; i < records.size(); i++) {
      Supplier supplier = records.get(i);
      if (supplierAdapter.exists(supplier.getUxid())) {
        supplierAdapter.update(supplier);
      } else {
        supplierAdapter.add(supplier);
      }
    }
  }

  private void dataOlder() {
    // The number of rows already shown is passed as the start argument. For example, with 20 rows
    // shown the call is listPart(20).
    int lastSize = supplierAdapter.getCount();
    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    LinkedList<Supplier> records = supplierDataSource.listPart(lastSize);
    supplierDataSource.close();
    for (int i = 0; i < records.size(); i++) {
      Supplier supplier = records.get(i);
      if (supplierAdapter.exists(supplier.getUxid())) {
        supplierAdapter.update(supplier);
      } else {
        supplierAdapter.add(supplier);
      }
    }
  }

  private void dataSearch(String keyword) {
    // Unlike dataLoad, this keeps searchText and only clears the adapter before asking for the
    // first part that matches the keyword.
    supplierAdapter.clear();
    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    LinkedList<Supplier> records = supplierDataSource.searchPart(keyword, 0);
    supplierDataSource.close();
    for (int i = 0; i < records.size(); i++) {
      Supplier supplier = records.get(i);
      if (supplierAdapter.exists(supplier.getUxid())) {
        supplierAdapter.update(supplier);
      } else {
        supplierAdapter.add(supplier);
      }
    }
  }

  private void dataSearchOlder(String keyword) {
    // Works like dataOlder but calls searchPart with the same keyword. For example, with 15
    // matches shown the call is searchPart(keyword, 15).
    int lastSize = supplierAdapter.getCount();
    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    LinkedList<Supplier> records = supplierDataSource.searchPart(keyword, lastSize);
    supplierDataSource.close();
    for (int i = 0; i < records.size(); i++) {
      Supplier supplier = records.get(i);
      if (supplierAdapter.exists(supplier.getUxid())) {
        supplierAdapter.update(supplier);
      } else {
        supplierAdapter.add(supplier);
      }
    }
  }

  private void dataDelete(Supplier supplier) {
    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    // The record is deleted from the database first and then from the adapter, both by uxid. The
    // list changes only after the database call returns.
    supplierDataSource.deleteByUxid(supplier.getUxid());
    supplierAdapter.delete(supplier.getUxid());
    supplierDataSource.close();
  }


  private void supplierOption(final Supplier supplier) {
    // The sheet is titled with the supplier's name. Each branch below is chosen by the id of the
    // tapped item in sheet_supplier.
    new BottomSheet.Builder(getActivity())
        .title(supplier.getRealname())
        .sheet(R.menu.sheet_supplier)
        .listener(new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case R.id.edit:
                // Editing needs the edit right to equal "1". Any other value shows a toast and
                // opens no form.
                if (loginDetail.getRightsEdit().equals("1")) {
                  new SupplierForm(mContext).edit(supplier, new SupplierForm.OnSupplier() {
                    @Override
                    public void onFinish(Supplier supplierX) {
                      // Only the edited row is refreshed in place. The list is not reloaded, so
                      // the current search and scroll position stay as they are.
                      supplierAdapter.update(supplierX);
                    }
                  });
                } else {
                  Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                }
                break;
              case R.id.delete:
                // Deleting needs the delete right to equal "1" plus a confirmation that names the
                // supplier.
                if (loginDetail.getRightsDelete().equals("1")) {
                  final Confirm confirm = new Confirm(mContext);
                  confirm.open("Yakin ingin hapus supplier " + supplier.getRealname() + "?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                      dataDelete(supplier);
                    }

                    @Override
                    public void onNo() {

                    }
                  });
                } else {
                  Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                }
                break;
              case R.id.call:
                // ACTION_DIAL opens the dialer with the number filled in. The user still has to
                // place the call.
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + supplier.getPhone()));
                startActivity(i);
                break;
              case R.id.email:
                // The email chooser opens only for an address that passes isValidEmail. For
                // example, an empty email shows a toast instead.
                if (isValidEmail(supplier.getEmail())) {
                  final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                  emailIntent.setType("text/plain");
                  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supplier.getEmail()});
                  startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } else {
                  Toast.makeText(mContext, supplier.getRealname() + " tidak memiliki alamat email yang valid", Toast.LENGTH_LONG).show();
                }
                break;
              case R.id.sms:
                // Opens a messaging screen with the supplier's phone passed in the "address"
                // extra.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", supplier.getPhone());
                startActivity(sendIntent);
                break;
            }
          }
        }).show();
  }

  /**
   * Returns false for null or empty input before any matching is done. Otherwise the whole text
   * must match the platform email pattern.
   */
  public static final boolean isValidEmail(CharSequence target) {
    if (TextUtils.isEmpty(target)) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  private boolean manajemenTokoExists() {
    // Only tests whether a folder with this name sits at the root of external storage. It does not
    // look inside the folder.
    File sdDir = Environment.getExternalStorageDirectory();
    File dataDir = new File(sdDir, "MANAJEMEN_TOKO");
    return dataDir.exists();
  }

  private boolean posmobExists() {
    File sdDir = Environment.getExternalStorageDirectory();
    File dataDir = new File(sdDir, "POSMOB");
    return dataDir.exists();
  }

  private boolean nunaExists() {
    File sdDir = Environment.getExternalStorageDirectory();
    File dataDir = new File(sdDir, "NUNA_CASHIER");
    return dataDir.exists();
  }

  private boolean mdExists() {
    File sdDir = Environment.getExternalStorageDirectory();
    File dataDir = new File(sdDir, "PointOfSale");
    return dataDir.exists();
  }

  private void importFromPosmob() {
    // The full source list is read and the source is closed before the local store is opened. The
    // two data sources are never open at once.
    PosmobSupplierDataSource posmobSupplierDataSource = new PosmobSupplierDataSource(mContext);
    posmobSupplierDataSource.open();
    LinkedList<Supplier> supplierList = posmobSupplierDataSource.listAll();
    posmobSupplierDataSource.close();

    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    for (int i = 0; i < supplierList.size(); i++) {
      Supplier supplier = supplierList.get(i);
      // Only suppliers whose uxid is not yet stored are saved. Existing local records are not
      // overwritten, and repeating the import skips those already saved.
      if (!supplierDataSource.existsByUxid(supplier.getUxid())) {
        supplierDataSource.save(supplier);
      }
    }
    supplierDataSource.close();

    // dataLoad also clears any search term, so the imported rows show up in the full list.
    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

  private void importFromNuna() {
    // Same steps as importFromPosmob, reading from NunaSupplierDataSource instead.
    NunaSupplierDataSource nunaSupplierDataSource = new NunaSupplierDataSource(mContext);
    nunaSupplierDataSource.open();
    LinkedList<Supplier> supplierList = nunaSupplierDataSource.listAll();
    nunaSupplierDataSource.close();

    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    for (int i = 0; i < supplierList.size(); i++) {
      Supplier supplier = supplierList.get(i);
      if (!supplierDataSource.existsByUxid(supplier.getUxid())) {
        supplierDataSource.save(supplier);
      }
    }
    supplierDataSource.close();

    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

  private void importFromMT() {
    // Same steps as importFromPosmob, reading from MTSupplierDataSource instead.
    MTSupplierDataSource mtSupplierDataSource = new MTSupplierDataSource(mContext);
    mtSupplierDataSource.open();
    LinkedList<Supplier> supplierList = mtSupplierDataSource.listAll();
    mtSupplierDataSource.close();

    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    for (int i = 0; i < supplierList.size(); i++) {
      Supplier supplier = supplierList.get(i);
      if (!supplierDataSource.existsByUxid(supplier.getUxid())) {
        supplierDataSource.save(supplier);
      }
    }
    supplierDataSource.close();

    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

  private void importFromMD() {
    // Same steps as importFromPosmob, reading from MDSupplierDataSource instead.
    MDSupplierDataSource mdSupplierDataSource = new MDSupplierDataSource(mContext);
    mdSupplierDataSource.open();
    LinkedList<Supplier> supplierList = mdSupplierDataSource.listAll();
    mdSupplierDataSource.close();

    SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
    supplierDataSource.open();
    for (int i = 0; i < supplierList.size(); i++) {
      Supplier supplier = supplierList.get(i);
      if (!supplierDataSource.existsByUxid(supplier.getUxid())) {
        supplierDataSource.save(supplier);
      }
    }
    supplierDataSource.close();

    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }
}
