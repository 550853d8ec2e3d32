/*
 * Shows the store's customers in a paged list and lets the user add, edit, delete, call, text or
 * email them, and import customers from other apps' databases. All reads and writes go through
 * CustomerDataSource, which is opened and closed around each call. Rows are shown through
 * customerAdapter, which onCreateView creates, so every data method depends on onCreateView having
 * run. The search text decides whether scrolling down fetches the next page of all customers or
 * the next page of search results. The saved login detail decides whether delete and edit are
 * allowed.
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
import com.norritec.app.portable.kasirtoko.adapter.CustomerAdapter;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.KTCustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.MDCustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.MTCustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.NunaCustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.PosmobCustomerDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerForm;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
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

public class FragmentCustomer extends Fragment{

  /**
   * Created in onCreateView. Its row count also serves as the offset for fetching the next page,
   * so rows must only be removed through clear or delete.
   */
  CustomerAdapter customerAdapter;
  Context mContext;
  ProgressView progressView;
  AppSettings appSettings;
  /**
   * Trimmed contents of the search box. An empty value means browse mode and a non-empty value
   * means search mode. The scroll listener reads it to pick the paging method.
   */
  String searchText = "";
  /**
   * Kept when the settings hold no saved login. Otherwise onCreateView replaces it with one parsed
   * from the settings. customerOption reads the delete and edit rights from it.
   */
  LoginDetail loginDetail = new LoginDetail();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set here and again in onCreateView, so a context is available whichever callback runs first.
    mContext = getActivity();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Without this, onCreateOptionsMenu is not called and the add item never appears in the action
    // bar.
    setHasOptionsMenu(true);

  }
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  @Override
  public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_fragment_customer, menu);
      }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // After the form finishes, the list reloads from the first page so a newly added customer
    // shows up. The method returns true for every item, including items it does not handle.
    if (item.getItemId()==R.id.menu_add) {
      new CustomerForm(mContext).add(new CustomerForm.OnCustomer() {
        @Override
        public void onFinish(Customer customer) {
          dataLoad();
        }
      });
    }
    return true;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mContext = getActivity();

    appSettings = new AppSettings(mContext);
    // "false" is the default when nothing is stored. Any other stored string is treated as a
    // serialized login detail and parsed.
    String loginDetailStr = appSettings.getString("login_detail", "false");
    if (!loginDetailStr.equals("false")) {
      loginDetail = new LoginDetail(loginDetailStr);
    }

    ((PosActivity) getActivity()).setActionBarTitle("Data Customer");

    View rootView = inflater.inflate(R.layout.f_fragment_customer, container, false);

    progressView = (ProgressView) rootView.findViewById(R.id.progressView);

    EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
    // onTextChanged stores the trimmed text and afterTextChanged then acts on it. Input of only
    // spaces therefore trims to empty and reloads the full list instead of searching.
    edtSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchText = s.toString().trim();
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(Editable editable) {
        if (!TextUtils.isEmpty(searchText)) {
          dataSearch(searchText);
        }else {
          dataLoad();
        }
      }
    });

    // A single popup is reused. Its items are rebuilt on each FAB tap, and the click handler below
    // dispatches on the item's value string rather than its position.
    final MyPopup myPopupOption = new MyPopup(mContext);
    myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
      @Override
      public void onItemClick(MyPopup myPopup, int pos, int actionId) {
        MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
        String opt = myPopupItem.getValue();

        if (opt.equals("optionAddNew")) {
          new CustomerForm(mContext).add(new CustomerForm.OnCustomer() {
            @Override
            public void onFinish(Customer customer) {
              dataLoad();
            }
          });
        }

        // Each import option asks for confirmation first. Only onYes runs the import, and onNo
        // does nothing.
        if (opt.equals("optionImportMT")) {
          new Confirm(mContext).open("Yakin ingin import data customer dari ManajemenToko ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromMT();
            }
            @Override
            public void onNo() {

            }
          });
        }

        if (opt.equals("optionImportPosmob")) {
          new Confirm(mContext).open("Yakin ingin import data customer dari POSMOB ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromPosmob();
            }
            @Override
            public void onNo() {

            }
          });
        }

        if (opt.equals("optionImportNuna")) {
          new Confirm(mContext).open("Yakin ingin import data customer dari NunaCashier ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromNuna();
            }
            @Override
            public void onNo() {

            }
          });
        }

        if (opt.equals("optionImportKT")) {
          new Confirm(mContext).open("Yakin ingin import data customer dari KASIR TOKO versi lama ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
              importFromKT();
            }
            @Override
            public void onNo() {

            }
          });
        }

        if (opt.equals("optionImportMD")) {
          new Confirm(mContext).open("Yakin ingin import data supplier dari ManajemenDagang ?", new Confirm.OnConfirm() {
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

    FloatingActionButton fab_add = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
    fab_add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing first stops items from piling up across taps. "Tambah Customer" is always the
        // first entry, and each import entry follows only when its folder check passes at tap
        // time.
        myPopupOption.clear();
        MyPopupItem itemAddExisting = new MyPopupItem(1, "optionAddNew", "Tambah Customer");
        myPopupOption.addMyPopupItem(itemAddExisting);

        // Import options are offered only when the other app's data folder exists
        if (posmobExists()) {
          MyPopupItem itemImportPosmob = new MyPopupItem(1, "optionImportPosmob", "Import Dari POSMOB");
          myPopupOption.addMyPopupItem(itemImportPosmob);
        }

        if (kasirTokoExists()) {
          MyPopupItem itemImportKT = new MyPopupItem(1, "optionImportKT", "Import Dari KASIR TOKO");
          myPopupOption.addMyPopupItem(itemImportKT);
        }

        if (nunaExists()) {
          MyPopupItem itemImportNuna = new MyPopupItem(1, "optionImportNuna", "Import Dari NunaCashier");
          myPopupOption.addMyPopupItem(itemImportNuna);
        }

        if (manajemenTokoExists()) {
          MyPopupItem itemImportMT = new MyPopupItem(1, "optionImportMT", "Import Dari ManajemenToko");
          myPopupOption.addMyPopupItem(itemImportMT);
        }

        if (mdExists()) {
          MyPopupItem itemImportMD = new MyPopupItem(1, "optionImportMD", "Import Dari ManajemenDagang");
          myPopupOption.addMyPopupItem(itemImportMD);
        }

        myPopupOption.show(view);
      }
    });


    ListView listView = (ListView) rootView.findViewById(R.id.listView);
    // Paging is triggered only by scrolling down. The search text decides whether the next page
    // comes from the search query or from the unfiltered list.
    listView.setListViewScrollListener(new ListViewListener() {
      @Override
      public void onUpScrolling() {
      }
      @Override
      public void onDownScrolling() {
        if (TextUtils.isEmpty(searchText)) {
          dataOlder();
        }else {
          dataSearchOlder(searchText);
        }
      }
    });

    // The adapter starts empty and the dataLoad call below fills it with the first page.
    customerAdapter = new CustomerAdapter(mContext, R.layout.a_customer_adapter, new LinkedList<Customer>());
    listView.setAdapter(customerAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Customer customer = customerAdapter.getItem(position);
        customerOption(customer);
      }
    });

    dataLoad();

    rootView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    return rootView;
  }

  /**
   * Clears the adapter, then loads the page at offset 0. The data source is closed before the
   * adapter is touched. The exists check updates a row with the same uxid instead of adding a
   * duplicate.
   */
  private void dataLoad(){
    customerAdapter.clear();
    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    LinkedList<Customer> customerList = customerDataSource.listPart(0);
    customerDataSource.close();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (customerAdapter.exists(customer.getUxid())) {
        customerAdapter.update(customer);
      }else{
        customerAdapter.add(customer);
      }
    }
  }

  /**
   * Asks for the page that starts after the rows already shown. For example, with 20 rows in the
   * adapter, listPart(20) requests the records after those 20. The exists check keeps a record
   * returned again from being listed twice.
   */
  private void dataOlder(){
    int totalItem = customerAdapter.getCount();

    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    LinkedList<Customer> customerList = customerDataSource.listPart(totalItem);
    customerDataSource.close();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (customerAdapter.exists(customer.getUxid())) {
        customerAdapter.update(customer);
      }else{
        customerAdapter.add(customer);
      }
    }
  }

  /**
   * Same flow as dataLoad, but uses searchPart with the search text and offset 0, so the adapter
   * holds only matches.
   */
  private void dataSearch(String search){
    customerAdapter.clear();
    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    LinkedList<Customer> customerList = customerDataSource.searchPart(search, 0);
    customerDataSource.close();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (customerAdapter.exists(customer.getUxid())) {
        customerAdapter.update(customer);
      }else{
        customerAdapter.add(customer);
      }
    }
  }

  /**
   * Uses the current number of shown matches as the offset into the search results. For example,
   * 10 matches shown means searchPart(search, 10).
   */
  private void dataSearchOlder(String search){
    int totalItem = customerAdapter.getCount();

    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    LinkedList<Customer> customerList = customerDataSource.searchPart(search, totalItem);
    customerDataSource.close();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (customerAdapter.exists(customer.getUxid())) {
        customerAdapter.update(customer);
      }else{
        customerAdapter.add(customer);
      }
    }
  }

  /**
   * Deletes the record by uxid in the database first, then removes only that row from the adapter
   * instead of reloading the whole list.
   */
  private void dataDelete(Customer customer){
    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    customerDataSource.deleteByUxid(customer.getUxid());
    customerDataSource.close();
    customerAdapter.delete(customer.getUxid());
  }

  private void customerOption(final Customer customer) {
    // Opens a bottom sheet titled with the customer's name. The which value is the id of the
    // chosen item from sheet_customer, which the switch matches.
    new BottomSheet.Builder(getActivity()).title(customer.getRealname()).sheet(R.menu.sheet_customer).listener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case R.id.call:
            // ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + customer.getPhone()));
            startActivity(callIntent);
            break;
          case R.id.delete:
            // Delete is allowed only when the right is exactly the string "1". Any other value
            // shows a toast instead.
            if (loginDetail.getRightsDelete().equals("1")) {
              new Confirm(mContext).open("Yakin ingin hapus customer " + customer.getRealname() + "?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                  dataDelete(customer);
                }

                @Override
                public void onNo() {

                }
              });
            }else {
              Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
            }
            break;
          case R.id.edit:
            // Edit uses the same "1" rule. After saving, the edited row is updated in place by
            // uxid rather than reloading the list.
            if (loginDetail.getRightsEdit().equals("1")) {
              new CustomerForm(mContext).edit(customer, new CustomerForm.OnCustomer() {
                @Override
                public void onFinish(Customer customer) {
                  customerAdapter.update(customer);
                }
              });
            }else{
              Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
            }
            break;
          case R.id.email:
            // The address is checked before the chooser opens. An empty or malformed address shows
            // a toast instead.
            if (isValidEmail(customer.getEmail())) {
              Intent email = new Intent(Intent.ACTION_SEND);
              email.setType("text/plain");
              email.putExtra(Intent.EXTRA_EMAIL, new String[] { customer.getEmail() });
              startActivity(Intent.createChooser(email, "Send mail..."));
            }else {
              Toast.makeText(mContext, customer.getRealname()+" tidak memiliki alamat email yang valid", Toast.LENGTH_LONG).show();
            }
            break;
          case R.id.sms:
            // The phone number is passed in the "address" extra of an intent typed as the SMS/MMS
            // directory.
            Intent sms = new Intent(Intent.ACTION_VIEW);
            sms.setType("vnd.android-dir/mms-sms");
            sms.putExtra("address", customer.getPhone());
            startActivity(sms);
            break;
        }
      }
    }).show();
  }


  public final static boolean isValidEmail(CharSequence target) {
    if (TextUtils.isEmpty(target)) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  /**
   * Only checks whether the folder exists at the root of external storage, not what it contains.
   * The FAB handler uses the result to decide whether to offer the matching import.
   */
  private boolean manajemenTokoExists() {
    File path = new File(Environment.getExternalStorageDirectory(), "MANAJEMEN_TOKO");
    return path.exists();
  }

  private boolean posmobExists() {
    File path = new File(Environment.getExternalStorageDirectory(), "POSMOB");
    return path.exists();
  }

  private boolean nunaExists() {
    File path = new File(Environment.getExternalStorageDirectory(), "NUNA_CASHIER");
    return path.exists();
  }

  private boolean kasirTokoExists() {
    File path = new File(Environment.getExternalStorageDirectory(), "CASHIERPLUS");
    return path.exists();
  }

  private boolean mdExists() {
    File path = new File(Environment.getExternalStorageDirectory(), "PointOfSale");
    return path.exists();
  }

  /**
   * Reads every customer from the source and closes it, then saves each one whose uxid is not
   * already stored locally. Existing local records are left unchanged.
   */
  private void importFromPosmob() {
    PosmobCustomerDataSource posmobCustomerDataSource = new PosmobCustomerDataSource(mContext);
    posmobCustomerDataSource.open();
    LinkedList<Customer> customerList = posmobCustomerDataSource.listAll();
    posmobCustomerDataSource.close();

    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (!customerDataSource.existsByUxid(customer.getUxid())) {
        customerDataSource.save(customer);
      }
    }
    customerDataSource.close();

    // Reloads from offset 0 without applying the search text, so after an import the unfiltered
    // first page is shown even if the search box holds text.
    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

  /**
   * Same read-then-insert-missing flow as importFromPosmob, reading from NunaCustomerDataSource.
   */
  private void importFromNuna() {
    NunaCustomerDataSource nunaCustomerDataSource = new NunaCustomerDataSource(mContext);
    nunaCustomerDataSource.open();
    LinkedList<Customer> customerList = nunaCustomerDataSource.listAll();
    nunaCustomerDataSource.close();

    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (!customerDataSource.existsByUxid(customer.getUxid())) {
        customerDataSource.save(customer);
      }
    }
    customerDataSource.close();

    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

  /**
   * Same flow as importFromPosmob, reading from KTCustomerDataSource. It is offered when the
   * CASHIERPLUS folder exists.
   */
  private void importFromKT() {
    KTCustomerDataSource ktCustomerDataSource = new KTCustomerDataSource(mContext);
    ktCustomerDataSource.open();
    LinkedList<Customer> customerList = ktCustomerDataSource.listAll();
    ktCustomerDataSource.close();

    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (!customerDataSource.existsByUxid(customer.getUxid())) {
        customerDataSource.save(customer);
      }
    }
    customerDataSource.close();

    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

  /**
   * Same flow as importFromPosmob, reading from MTCustomerDataSource. It is offered when the
   * MANAJEMEN_TOKO folder exists.
   */
  private void importFromMT() {
    MTCustomerDataSource mtCustomerDataSource = new MTCustomerDataSource(mContext);
    mtCustomerDataSource.open();
    LinkedList<Customer> customerList = mtCustomerDataSource.listAll();
    mtCustomerDataSource.close();

    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (!customerDataSource.existsByUxid(customer.getUxid())) {
        customerDataSource.save(customer);
      }
    }
    customerDataSource.close();

    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

  /**
   * Same flow as importFromPosmob, reading from MDCustomerDataSource. It is offered when the
   * PointOfSale folder exists.
   */
  private void importFromMD() {
    MDCustomerDataSource mdCustomerDataSource = new MDCustomerDataSource(mContext);
    mdCustomerDataSource.open();
    LinkedList<Customer> customerList = mdCustomerDataSource.listAll();
    mdCustomerDataSource.close();

    CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
    customerDataSource.open();
    for (int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      if (!customerDataSource.existsByUxid(customer.getUxid())) {
        customerDataSource.save(customer);
      }
    }
    customerDataSource.close();

    dataLoad();
    Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();
  }

}
