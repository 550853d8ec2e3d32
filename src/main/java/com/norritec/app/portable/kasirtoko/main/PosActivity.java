/*
 * Builds the main drawer screen after a login. onCreate reads the stored login and menu settings,
 * hides drawer entries through refreshMenu, listens for a logout broadcast and opens the first
 * page. onNavigationItemSelected maps each drawer id to one of three actions: a fragment placed in
 * R.id.content by openFragment, a form opened over the current page, or another activity. Paid
 * pages go through extra, which swaps in the buy-extra page when the purchase flag is not set.
 */
package com.norritec.app.portable.kasirtoko.main;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.ChatActivity;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.dropbox.DropboxBackupActivity;
import com.norritec.app.portable.kasirtoko.dropbox.DropboxFilesActivity;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveFilesActivity;
import com.norritec.app.portable.kasirtoko.lanprinter.LanPrinterSetActivity;
import com.norritec.app.portable.kasirtoko.main.controller.AboutForm;
import com.norritec.app.portable.kasirtoko.main.controller.AccountConfigForm;
import com.norritec.app.portable.kasirtoko.main.controller.BalanceInForm;
import com.norritec.app.portable.kasirtoko.main.controller.BalanceOutForm;
import com.norritec.app.portable.kasirtoko.main.controller.BalanceTransferForm;
import com.norritec.app.portable.kasirtoko.main.controller.CashInForm;
import com.norritec.app.portable.kasirtoko.main.controller.CashOutForm;
import com.norritec.app.portable.kasirtoko.main.controller.ChangePasswordForm;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerServiceViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.DonationForm;
import com.norritec.app.portable.kasirtoko.main.controller.LaporanInfoForm;
import com.norritec.app.portable.kasirtoko.main.controller.MenuConfigForm;
import com.norritec.app.portable.kasirtoko.main.controller.ModeForm;
import com.norritec.app.portable.kasirtoko.main.controller.OperatorConfigForm;
import com.norritec.app.portable.kasirtoko.main.controller.PengaturanLogoStrukForm;
import com.norritec.app.portable.kasirtoko.main.controller.PengaturanLogoTokoForm;
import com.norritec.app.portable.kasirtoko.main.controller.PengaturanPrinterAccountForm;
import com.norritec.app.portable.kasirtoko.main.controller.PengaturanPrinterOperatorForm;
import com.norritec.app.portable.kasirtoko.main.controller.PengeluaranPengirimanForm;
import com.norritec.app.portable.kasirtoko.main.controller.ResetDataForm;
import com.norritec.app.portable.kasirtoko.main.fragment.*;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.rongta.PrinterItem;
import com.norritec.app.portable.kasirtoko.rongta.PrinterSelectPage;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.myutils.AppSettings;

/**
 * The hub after a login: hosts the screens (framework fragments) in R.id.content and opens them,
 * the forms and the other activities from its drawer. Drawer entries follow the sw_menu_* settings
 * (MenuConfigForm, ModeForm) and the rights of the login. Logout stores login_detail "false"; exit
 * stores exit=true, so that MainActivity closes the application when it resumes.
 */
public class PosActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Context mContext;
    AppSettings appSettings;
    /**
     * Parsed only once in onCreate, so rights changed later take effect only after the activity is
     * created again.
     */
    LoginDetail loginDetail;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ActionBarDrawerToggle drawerToggle;
    AppMessageReceiver appMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pos_activity);
        mContext = this;
        appSettings = new AppSettings(mContext);
        // Both flags are set to true on every create, so the agent and service groups in
        // refreshMenu depend only on their sw_menu switches.
        appSettings.saveBoolean("agenPulsaEnable", true);
        appSettings.saveBoolean("layananEnable", true);
        // "false" is the value logout stores; it is also used when nothing has been saved.
        loginDetail = new LoginDetail(appSettings.getString("login_detail", "false"));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Both strings serve only as accessibility descriptions for opening and closing the
        // drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Visibility is rechecked every time the drawer opens, so changes made in
                // MenuConfigForm or ModeForm appear without a restart.
                refreshMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState();
        // Runs before the first page is chosen, so the isVisible check below sees only the entries
        // this login may use.
        refreshMenu();

        // MainActivity asks for a logout before it takes in a database or images from another device.
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage message) {
                // Other messages are ignored; both the type and the name must match.
                if ("APP_CMD".equals(message.getType()) && "LOGOUT".equals(message.getName())) {
                    logout();
                }
            }
        });

        // The last transaction screen shown (page_id), else the home screen.
        MenuItem last = navigationView.getMenu().findItem(appSettings.getInteger("page_id", R.id.nav_home));
        // Runs only on a fresh start; after recreation the fragment manager restores the page that
        // was in R.id.content. A hidden entry also falls back to home, for example a sales page
        // the login has no right to.
        if (savedInstanceState == null) onNavigationItemSelected(last != null && last.isVisible() ? last : navigationView.getMenu().findItem(R.id.nav_home));
    }

    @Override
    protected void onDestroy() {
        if (appMessageReceiver != null) appMessageReceiver.close();
        super.onDestroy();
    }

    public void setActionBarTitle(String title) {
        // Does nothing when the theme provides no action bar.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer button is consumed here, before the fragments that report every item as handled.
        if (drawerToggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Back works in three steps: close an open drawer, then return any other page to home,
            // then send the task to the background.
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!(getFragmentManager().findFragmentById(R.id.content) instanceof FragmentHome)) {
            openFragment(new FragmentHome());
        } else {
            // Finishing would only bring MainActivity back, which reopens this session.
            moveTaskToBack(true);
        }
    }

    private void openFragment(Fragment fragment) {
        // The transaction is not added to the back stack, so Back never restores an earlier page;
        // onBackPressed goes to home instead.
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private boolean allowed(String right) {
        // Rights are strings; only "1" grants a right, and null or any other value denies it.
        return "1".equals(right);
    }

    private boolean isOwner() {
        // Logins of type "account" are owners. Any other type gets the operator printer form and
        // none of the owner-only entries.
        return "account".equals(loginDetail.getType());
    }

    private boolean isSwitchOn(String key) {
        // A switch that was never saved counts as on, so with no saved switches every entry the
        // rights allow is shown.
        return appSettings.getBoolean(key, true);
    }

    private void show(int id, boolean visible) {
        // The id must be an item of the nav_view menu, since findItem's result is used directly.
        navigationView.getMenu().findItem(id).setVisible(visible);
    }

    /** Shows the drawer entries that the menu settings and the login's rights allow. */
    void refreshMenu() {
        // An entry is shown only when its switch is on and the matching right is "1". For example,
        // nav_sell needs sw_menu_penjualan not saved as false and getRightsSell() equal to "1".
        // Several entries share one right: all five cashflow and balance entries depend on
        // getRightsCashflow, and both stock entries share sw_menu_data_stok and the stock right.
        LoginDetail d = loginDetail;
        show(R.id.nav_etalase, isSwitchOn("sw_etalase") && allowed(d.getRightsSell()));
        show(R.id.nav_sell, isSwitchOn("sw_menu_penjualan") && allowed(d.getRightsSell()));
        show(R.id.nav_rsell, isSwitchOn("sw_menu_retur_penjualan") && allowed(d.getRightsRsell()));
        show(R.id.nav_buy, isSwitchOn("sw_menu_pembelian") && allowed(d.getRightsBuy()));
        show(R.id.nav_rbuy, isSwitchOn("sw_menu_retur_pembelian") && allowed(d.getRightsRbuy()));
        show(R.id.nav_cashout, isSwitchOn("sw_menu_pengeluaran_umum") && allowed(d.getRightsCashout()));
        show(R.id.nav_shipping_expense, isSwitchOn("sw_menu_pengeluaran_pengiriman") && allowed(d.getRightsCashout()));
        show(R.id.nav_cashin, isSwitchOn("sw_menu_pemasukan_lain_lain") && allowed(d.getRightsCashin()));
        show(R.id.nav_hutang, isSwitchOn("sw_menu_hutang") && allowed(d.getRightsHutang()));
        show(R.id.nav_piutang, isSwitchOn("sw_menu_piutang") && allowed(d.getRightsPiutang()));
        show(R.id.nav_category, isSwitchOn("sw_menu_kategori_produk") && allowed(d.getRightsProduct()));
        show(R.id.nav_product, isSwitchOn("sw_menu_data_produk") && allowed(d.getRightsProduct()));
        show(R.id.nav_stock, isSwitchOn("sw_menu_data_stok") && allowed(d.getRightsStock()));
        show(R.id.nav_stock_limit, isSwitchOn("sw_menu_data_stok") && allowed(d.getRightsStock()));
        show(R.id.nav_discount, isSwitchOn("sw_menu_paket_diskon") && allowed(d.getRightsDiscount()));
        show(R.id.nav_price, isSwitchOn("sw_menu_level_harga") && allowed(d.getRightsPriceLevel()));
        show(R.id.nav_customer, isSwitchOn("sw_menu_data_customer") && allowed(d.getRightsCustomer()));
        show(R.id.nav_supplier, isSwitchOn("sw_menu_data_supplier") && allowed(d.getRightsSupplier()));
        show(R.id.nav_operator, isSwitchOn("sw_menu_data_operator") && allowed(d.getRightsOperator()));
        show(R.id.nav_cashbox, isSwitchOn("sw_menu_cashbox") && allowed(d.getRightsCashflow()));
        show(R.id.nav_cashflow, isSwitchOn("sw_menu_arus_uang") && allowed(d.getRightsCashflow()));
        show(R.id.nav_balance_in, isSwitchOn("sw_menu_penambahan_saldo") && allowed(d.getRightsCashflow()));
        show(R.id.nav_balance_out, isSwitchOn("sw_menu_pengurangan_saldo") && allowed(d.getRightsCashflow()));
        show(R.id.nav_balance_transfer, isSwitchOn("sw_menu_pemindahan_saldo") && allowed(d.getRightsCashflow()));
        // Shows or hides the whole report group at once.
        navigationView.getMenu().setGroupVisible(R.id.nav_group_report, isSwitchOn("sw_menu_laporan") && allowed(d.getRightsReport()));
        // onCreate stores true before this first runs, so the false default is not reached from
        // here.
        boolean agent = appSettings.getBoolean("agenPulsaEnable", false);
        navigationView.getMenu().setGroupVisible(R.id.nav_group_agent, agent && isSwitchOn("sw_menu_agen_pulsa"));
        show(R.id.nav_vcr_jual, agent && isSwitchOn("sw_menu_voucher"));
        navigationView.getMenu().setGroupVisible(R.id.nav_group_service, appSettings.getBoolean("layananEnable", false) && isSwitchOn("sw_menu_layanan"));
        // Store settings and password change are limited to owner logins.
        show(R.id.nav_store_config, isSwitchOn("sw_menu_pengaturan_toko") && isOwner());
        show(R.id.nav_password, isSwitchOn("sw_menu_pengaturan_password") && isOwner());
        // From here on only the switch decides, whatever the login's rights. Entries this method
        // never touches, such as transfer, logout and exit, keep the visibility set in the menu
        // layout.
        show(R.id.nav_printer, isSwitchOn("sw_menu_pengaturan_printer"));
        show(R.id.nav_logo_struk, isSwitchOn("sw_menu_pengaturan_logo"));
        show(R.id.nav_logo_toko, isSwitchOn("sw_menu_pengaturan_logo"));
        show(R.id.nav_signature, isSwitchOn("sw_menu_tanda_tangan"));
        show(R.id.nav_gdrive, isSwitchOn("sw_menu_backup_google_drive"));
        show(R.id.nav_dropbox, isSwitchOn("sw_menu_backup_dropbox"));
        show(R.id.nav_dropbox_backup, isSwitchOn("sw_menu_backup_dropbox"));
        show(R.id.nav_about, isSwitchOn("sw_menu_about"));
        show(R.id.nav_reset, isSwitchOn("sw_menu_reset_data"));
    }

    /** Opens a page that a paid extra unlocks, or the extras page while it is not owned. */
    private Fragment extra(String sku, Fragment page) {
        // The SKU name doubles as a settings key that holds true once the extra is owned. For
        // example, nav_stock_limit without "iapstocklimit" gives the toast and the buy-extra page.
        if (appSettings.getBoolean(sku, false)) return page;
        Toast.makeText(mContext, "Halaman ini membutuhkan Fitur Tambahan", Toast.LENGTH_LONG).show();
        // In this case the page the caller built is dropped unused.
        return new FragmentBuyExtra();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer is closed first, so it also shuts for entries that open a form or an
        // activity.
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        // Stays null for forms, activities, logout and exit, so the current page remains in
        // R.id.content.
        Fragment fragment = null;
        if (id == R.id.nav_home) fragment = new FragmentHome();
        else if (id == R.id.nav_etalase) fragment = new FragmentEtalase();
        else if (id == R.id.nav_sell) fragment = new FragmentTransactionSell();
        else if (id == R.id.nav_rsell) fragment = new FragmentTransactionRsell();
        else if (id == R.id.nav_buy) fragment = new FragmentTransactionBuy();
        else if (id == R.id.nav_rbuy) fragment = new FragmentTransactionRbuy();
        else if (id == R.id.nav_cashout) new CashOutForm(mContext).open();
        else if (id == R.id.nav_shipping_expense) new PengeluaranPengirimanForm(mContext).open();
        else if (id == R.id.nav_cashin) new CashInForm(mContext).open();
        else if (id == R.id.nav_hutang) fragment = new FragmentHutang();
        else if (id == R.id.nav_piutang) fragment = new FragmentPiutang();
        else if (id == R.id.nav_category) fragment = new FragmentCategory();
        else if (id == R.id.nav_product) fragment = new FragmentProduct();
        else if (id == R.id.nav_stock) fragment = new FragmentStock();
        else if (id == R.id.nav_stock_limit) fragment = extra("iapstocklimit", new FragmentStockLimit());
        else if (id == R.id.nav_discount) fragment = new FragmentDiscount();
        else if (id == R.id.nav_price) fragment = new FragmentPrice();
        else if (id == R.id.nav_customer) fragment = new FragmentCustomer();
        else if (id == R.id.nav_supplier) fragment = new FragmentSupplier();
        else if (id == R.id.nav_operator) fragment = new FragmentOperator();
        else if (id == R.id.nav_cashbox) fragment = new FragmentCashbox();
        else if (id == R.id.nav_cashflow) fragment = new FragmentCashflow();
        else if (id == R.id.nav_balance_in) new BalanceInForm(mContext).open();
        else if (id == R.id.nav_balance_out) new BalanceOutForm(mContext).open();
        else if (id == R.id.nav_balance_transfer) new BalanceTransferForm(mContext).open();
        else if (id == R.id.nav_report_day) fragment = new FragmentReportDay();
        else if (id == R.id.nav_report_month) fragment = new FragmentReportMonth();
        else if (id == R.id.nav_product_rating_day) fragment = extra("iapratingproduct", new FragmentProductRatingDay());
        else if (id == R.id.nav_product_rating_month) fragment = extra("iapratingproduct", new FragmentProductRatingMonth());
        else if (id == R.id.nav_product_rating_year) fragment = extra("iapratingproduct", new FragmentProductRatingYear());
        else if (id == R.id.nav_customer_rating_month) fragment = extra("iapratingcustomer", new FragmentCustomerRatingMonth());
        else if (id == R.id.nav_customer_rating_year) fragment = extra("iapratingcustomer", new FragmentCustomerRatingYear());
        else if (id == R.id.nav_supplier_rating_month) fragment = extra("iapratingsupplier", new FragmentSupplierRatingMonth());
        else if (id == R.id.nav_supplier_rating_year) fragment = extra("iapratingsupplier", new FragmentSupplierRatingYear());
        else if (id == R.id.nav_report_info) new LaporanInfoForm(mContext).open();
        else if (id == R.id.nav_vcr) fragment = new FragmentVcr();
        else if (id == R.id.nav_trx_voucher) fragment = new FragmentTrxVoucher();
        else if (id == R.id.nav_ppob) fragment = new FragmentPpob();
        else if (id == R.id.nav_trx_ppob) fragment = new FragmentTrxPpob();
        else if (id == R.id.nav_dps) fragment = new FragmentDps();
        else if (id == R.id.nav_blc) fragment = new FragmentBlc();
        else if (id == R.id.nav_vcr_jual) fragment = new FragmentVcrJual();
        else if (id == R.id.nav_chat_inbox) fragment = new ChatInboxFragment();
        else if (id == R.id.nav_chat_info) fragment = new ChatInfoFragment();
        else if (id == R.id.nav_chat_broadcast) fragment = new ChatBroadcastFragment();
        else if (id == R.id.nav_customer_service) new CustomerServiceViewForm(mContext).open();
        else if (id == R.id.nav_store_config) new AccountConfigForm(mContext).open();
        else if (id == R.id.nav_password) new ChangePasswordForm(mContext).open();
        else if (id == R.id.nav_printer) openPrinterConfig();
        else if (id == R.id.nav_logo_struk) new PengaturanLogoStrukForm(mContext).open();
        else if (id == R.id.nav_logo_toko) new PengaturanLogoTokoForm(mContext).open();
        else if (id == R.id.nav_signature) startActivity(new Intent(mContext, SignaturePadActivity.class));
        else if (id == R.id.nav_gdrive) startActivity(new Intent(mContext, GoogleDriveFilesActivity.class));
        else if (id == R.id.nav_dropbox) startActivity(new Intent(mContext, DropboxFilesActivity.class));
        else if (id == R.id.nav_dropbox_backup) startActivity(new Intent(mContext, DropboxBackupActivity.class));
        else if (id == R.id.nav_transfer) fragment = new FragmentTransferData();
        else if (id == R.id.nav_menu_config) new MenuConfigForm(mContext).open();
        else if (id == R.id.nav_mode) new ModeForm(mContext).open(true);
        else if (id == R.id.nav_app_config) new OperatorConfigForm(mContext).open();
        else if (id == R.id.nav_reset) new ResetDataForm(mContext).open();
        else if (id == R.id.nav_buy_extra) fragment = new FragmentBuyExtra();
        else if (id == R.id.nav_donation) new DonationForm(mContext).open();
        else if (id == R.id.nav_about) new AboutForm(mContext).open();
        else if (id == R.id.nav_logout) logout();
        else if (id == R.id.nav_exit) exit();
        if (fragment != null) openFragment(fragment);
        // Returns true for every id, so NavigationView marks the tapped entry as selected even
        // when no page changed.
        return true;
    }

    private void openPrinterConfig() {
        // Owners and operators get different printer forms, but both send Bluetooth to the picker
        // below and LAN to LanPrinterSetActivity.
        if (isOwner()) {
            new PengaturanPrinterAccountForm(mContext).open(new PengaturanPrinterAccountForm.OnConfig() {
                @Override
                public void onBluetooth() { selectBluetoothPrinter(); }
                @Override
                public void onLAN() { startActivity(new Intent(mContext, LanPrinterSetActivity.class)); }
            });
        } else {
            new PengaturanPrinterOperatorForm(mContext).open(new PengaturanPrinterOperatorForm.OnConfig() {
                @Override
                public void onBluetooth() { selectBluetoothPrinter(); }
                @Override
                public void onLAN() { startActivity(new Intent(mContext, LanPrinterSetActivity.class)); }
            });
        }
    }

    /** The Bluetooth printer picker, as on the login screen. */
    private void selectBluetoothPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null means the device has no Bluetooth hardware.
        if (adapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        // enable only starts switching the radio on; the picker opens without waiting for it.
        if (!adapter.isEnabled()) adapter.enable();
        new PrinterSelectPage(mContext).open(new PrinterSelectPage.OnSelect() {
            @Override
            public void onClick(PrinterItem item) {
                // The chosen name and address are stored under printerName and printerAddress;
                // onReset clears both to empty strings.
                appSettings.saveString("printerName", item.getName());
                appSettings.saveString("printerAddress", item.getAddress());
                Toast.makeText(mContext, "Printer telah diset menggunakan " + item.getName(), Toast.LENGTH_LONG).show();
            }
            @Override
            public void onReset() {
                appSettings.saveString("printerName", "");
                appSettings.saveString("printerAddress", "");
            }
        });
    }

    void logout() {
        // Stores the same "false" that onCreate falls back to when nothing is saved, then closes
        // this screen.
        appSettings.saveString("login_detail", "false");
        finish();
    }

    void exit() {
        // The flag makes MainActivity close the application once it is shown again after this
        // finish.
        appSettings.saveBoolean("exit", true);
        finish();
    }
}
