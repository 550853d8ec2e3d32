/*
 * Shows a modal store settings dialog. It loads the saved store configuration and login detail,
 * fills the form from them, and on the positive action writes the edited values back to both
 * stores. Nothing happens until open() is called. Every view lookup and listener sits in
 * onBuildDone, which runs after the builder inflates the layout. The chosen email lives in a field
 * shared by the picker callback and the save handler, while six switches save their own preference
 * on every toggle, apart from the save and cancel buttons.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.UserEmailFetcher;

import java.util.LinkedList;

/**
 * Keeps no dialog reference between calls. Each open() builds a new dialog but reuses the fields
 * below, so values loaded by one open() stay in place when a later open() finds nothing saved.
 */
public class AccountConfigForm {
    /**
     * Starts as an empty config and is replaced only when a serialized config is found under
     * "store_config".
     */
    StoreConfig storeConfig = new StoreConfig();
    /**
     * Loaded from AppSettings, a different store from the one that holds storeConfig, and
     * rewritten there on save.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppConfigs appConfigs;
    AppSettings appSettings;
    /**
     * Current email choice. The startup resolution in onBuildDone and the picker callback write
     * it, and the save handler reads it.
     */
    String mEmailAddress = "";
    Context mContext;

    /**
     * Only keeps the context and creates the two settings wrappers; nothing is read until open().
     */
    public AccountConfigForm(Context context) {
        mContext = context;

        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
    }

    public void open(){

        // The string "false" is the default that marks nothing saved yet; any other value is
        // parsed as a serialized config.
        final String strStoreConfig =  appConfigs.getString("store_config", "false");
        if(!strStoreConfig.equals("false")){
            storeConfig = new StoreConfig(strStoreConfig);
        }

        // Same sentinel check, but against AppSettings rather than AppConfigs.
        final String strLoginDetail =  appSettings.getString("login_detail", "false");
        if(!strLoginDetail.equals("false")){
            loginDetail = new LoginDetail(strLoginDetail);
        }

        Dialog.Builder builder;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Sizes the dialog to its content in both directions.
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // The email is resolved in order: the device account email, then the saved
                // "user_store_email" if one exists, then blanked if it fails the pattern so the
                // account loop below can fill it. For example, a saved value "shop" fails the
                // pattern, becomes "", and the first listed account is used.
                mEmailAddress = UserEmailFetcher.getAccountEmail(mContext);

                mEmailAddress = appSettings.getString("user_store_email", mEmailAddress);
                if(!isValidEmail(mEmailAddress)) mEmailAddress = "";

                LinkedList<String> accounts = UserEmailFetcher.getAccountEmails(mContext);
                final ListViewAdapter listViewAdapterEmail = new ListViewAdapter(mContext);
                for(int i = 0; i < accounts.size(); i++) {
                    String account = accounts.get(i);
                    // Only the first account fills an empty choice; once set, later accounts do
                    // not replace it.
                    if(TextUtils.isEmpty(mEmailAddress)) mEmailAddress = account;
                    // Skips accounts already in the adapter, so an address repeated in the account
                    // list appears once.
                    if(listViewAdapterEmail.getPositionFromValue(account) < 0) {
                        listViewAdapterEmail.add(new ListViewItem.Builder(mContext)
                                .value(account)
                                .title(account)
                                .build()
                        );
                    }
                }
                final Button buttonEmail = (Button) dialog.findViewById(R.id.buttonEmail);
                // If no email was resolved, the button keeps its layout text.
                if(!TextUtils.isEmpty(mEmailAddress)) buttonEmail.setText(mEmailAddress);
                buttonEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the picker with the current email preselected. The callback
                        // updates both the shared field and the button label, and nothing is
                        // persisted until the positive action.
                        new Select(mContext).open(
                                mEmailAddress,
                                listViewAdapterEmail,
                                new Select.OnDialogSelect(){
                                    @Override
                                    public void onSelect(ListViewItem item) {
                                        mEmailAddress = item.getValue().toString();
                                        buttonEmail.setText(mEmailAddress);
                                    }
                                }
                        );

                    }
                });

                final String storeOwner = storeConfig.getStoreOwner();
                final EditText edtStoreOwner = (EditText) dialog.findViewById(R.id.edtStoreOwner);
                edtStoreOwner.setText(storeOwner);

                final String storeName = storeConfig.getStoreName();
                final EditText edtStoreName = (EditText) dialog.findViewById(R.id.edtStoreName);
                // The filter is set before setText, and TextView applies filters on setText too,
                // so a stored lowercase name is shown in capitals.
                edtStoreName.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                edtStoreName.setText(storeName);

                final String storeCompany = storeConfig.getStoreCompany();
                final EditText edtStoreCompany = (EditText) dialog.findViewById(R.id.edtStoreCompany);
                edtStoreCompany.setText(storeCompany);

                final String storePhone = storeConfig.getStorePhone();
                final EditText edtStorePhone = (EditText) dialog.findViewById(R.id.edtStorePhone);
                edtStorePhone.setText(storePhone);

                final String storeAddress = storeConfig.getStoreAddress();
                final EditText edtStoreAddress = (EditText) dialog.findViewById(R.id.edtStoreAddress);
                edtStoreAddress.setText(storeAddress);

                final String storeAddress1 = storeConfig.getStoreAddress1();
                final EditText edtStoreAddress1 = (EditText) dialog.findViewById(R.id.edtStoreAddress1);
                edtStoreAddress1.setText(storeAddress1);

                final String storeAddress2 = storeConfig.getStoreAddress2();
                final EditText edtStoreAddress2 = (EditText) dialog.findViewById(R.id.edtStoreAddress2);
                edtStoreAddress2.setText(storeAddress2);

                final String storeAddress3 = storeConfig.getStoreAddress3();
                final EditText edtStoreAddress3 = (EditText) dialog.findViewById(R.id.edtStoreAddress3);
                edtStoreAddress3.setText(storeAddress3);

                final String storeAddress4 = storeConfig.getStoreAddress4();
                final EditText edtStoreAddress4 = (EditText) dialog.findViewById(R.id.edtStoreAddress4);
                edtStoreAddress4.setText(storeAddress4);

                final String storeAddress5 = storeConfig.getStoreAddress5();
                final EditText edtStoreAddress5 = (EditText) dialog.findViewById(R.id.edtStoreAddress5);
                edtStoreAddress5.setText(storeAddress5);

                final double storeMarkup = storeConfig.getStoreMarkup();
                final EditText edtStoreMarkup = (EditText) dialog.findViewById(R.id.edtStoreMarkup);
                // Numeric settings are shown as text through StringFunc and parsed back with toDbl
                // and toInt on save.
                edtStoreMarkup.setText(StringFunc.toStr(storeMarkup));

                final int storeStockAlert = storeConfig.getStoreStockAlert();
                final EditText edtStoreStockAlert = (EditText) dialog.findViewById(R.id.edtStoreStockAlert);
                edtStoreStockAlert.setText(StringFunc.toStr(storeStockAlert));

                final String storeFootnote = storeConfig.getStoreFootnote();
                final EditText edtStoreFootnote = (EditText) dialog.findViewById(R.id.edtStoreFootnote);
                edtStoreFootnote.setText(storeFootnote);

                // Each switch reads its key with its own default: false here and for stock-empty
                // and sell-loss, true for sw_product_image, sw_qr_code_receipt_enable and
                // sw_print_receipt_temp_enable. Every change is saved at once, so toggles are kept
                // even when the dialog is cancelled.
                Switch swProductWeight = (Switch) dialog.findViewById(R.id.swProductWeight);
                swProductWeight.setChecked(appSettings.getBoolean("sw_product_weight", false));
                swProductWeight.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(Switch view, boolean check) {
                        appSettings.saveBoolean("sw_product_weight", check);
                    }
                });
                Switch swProductImage = (Switch) dialog.findViewById(R.id.swProductImage);
                swProductImage.setChecked(appSettings.getBoolean("sw_product_image", true));
                swProductImage.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(Switch view, boolean check) {
                        appSettings.saveBoolean("sw_product_image", check);
                    }
                });
                Switch swStockEmptyEnable = (Switch) dialog.findViewById(R.id.swStockEmptyEnable);
                swStockEmptyEnable.setChecked(appSettings.getBoolean("sw_stock_empty_enable", false));
                swStockEmptyEnable.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(Switch view, boolean check) {
                        appSettings.saveBoolean("sw_stock_empty_enable", check);
                    }
                });
                Switch swQRcodeReceiptEnable = (Switch) dialog.findViewById(R.id.swQRcodeReceiptEnable);
                swQRcodeReceiptEnable.setChecked(appSettings.getBoolean("sw_qr_code_receipt_enable", true));
                swQRcodeReceiptEnable.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(Switch view, boolean check) {
                        appSettings.saveBoolean("sw_qr_code_receipt_enable", check);
                    }
                });
                Switch swPrintReceiptTempEnable = (Switch) dialog.findViewById(R.id.swPrintReceiptTempEnable);
                swPrintReceiptTempEnable.setChecked(appSettings.getBoolean("sw_print_receipt_temp_enable", true));
                swPrintReceiptTempEnable.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(Switch view, boolean check) {
                        appSettings.saveBoolean("sw_print_receipt_temp_enable", check);
                    }
                });
                Switch swSellLossEnable = (Switch) dialog.findViewById(R.id.swSellLossEnable);
                swSellLossEnable.setChecked(appSettings.getBoolean("sw_sell_loss_enable", false));
                swSellLossEnable.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(Switch view, boolean check) {
                        appSettings.saveBoolean("sw_sell_loss_enable", check);
                    }
                });

                // Saves in a fixed order. First the email preference, then all trimmed text fields
                // into storeConfig and its serialized form, then loginDetail copied from the
                // updated storeConfig, so both stores hold the same store values.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        appSettings.saveString("user_store_email", mEmailAddress);
                        // The email is stored both as its own preference and inside the config.
                        storeConfig.setStoreEmail(mEmailAddress);

                        storeConfig.setStoreOwner(edtStoreOwner.getText().toString().trim());
                        storeConfig.setStoreName(edtStoreName.getText().toString().trim());
                        storeConfig.setStoreCompany(edtStoreCompany.getText().toString().trim());
                        storeConfig.setStorePhone(edtStorePhone.getText().toString().trim());
                        storeConfig.setStoreAddress(edtStoreAddress.getText().toString().trim());
                        storeConfig.setStoreAddress1(edtStoreAddress1.getText().toString().trim());
                        storeConfig.setStoreAddress2(edtStoreAddress2.getText().toString().trim());
                        storeConfig.setStoreAddress3(edtStoreAddress3.getText().toString().trim());
                        storeConfig.setStoreAddress4(edtStoreAddress4.getText().toString().trim());
                        storeConfig.setStoreAddress5(edtStoreAddress5.getText().toString().trim());
                        storeConfig.setStoreFootnote(edtStoreFootnote.getText().toString().trim());
                        // Markup and stock alert are parsed from trimmed text; what an empty or
                        // non-numeric entry becomes is decided by StringFunc.
                        storeConfig.setStoreMarkup(StringFunc.toDbl(edtStoreMarkup.getText().toString().trim()));
                        storeConfig.setStoreStockAlert(StringFunc.toInt(edtStoreStockAlert.getText().toString().trim()));
                        // Serialized before loginDetail is filled, but the copy below reads the
                        // in-memory storeConfig, not this saved string.
                        appConfigs.saveString("store_config", storeConfig.getString());

                        loginDetail.setStoreEmail(storeConfig.getStoreEmail());
                        // Category and type are not editable here. They carry over from the loaded
                        // config, or from the empty config's values when none was saved.
                        loginDetail.setStoreCategory(storeConfig.getStoreCategory());
                        loginDetail.setStoreType(storeConfig.getStoreType());
                        loginDetail.setStoreOwner(storeConfig.getStoreOwner());
                        loginDetail.setStoreName(storeConfig.getStoreName());
                        loginDetail.setStorePhone(storeConfig.getStorePhone());
                        loginDetail.setStoreCompany(storeConfig.getStoreCompany());
                        loginDetail.setStoreAddress(storeConfig.getStoreAddress());
                        loginDetail.setStoreAddress1(storeConfig.getStoreAddress1());
                        loginDetail.setStoreAddress2(storeConfig.getStoreAddress2());
                        loginDetail.setStoreAddress3(storeConfig.getStoreAddress3());
                        loginDetail.setStoreAddress4(storeConfig.getStoreAddress4());
                        loginDetail.setStoreAddress5(storeConfig.getStoreAddress5());
                        loginDetail.setStoreFootnote(storeConfig.getStoreFootnote());
                        loginDetail.setStoreMarkup(storeConfig.getStoreMarkup());
                        loginDetail.setStoreStockAlert(storeConfig.getStoreStockAlert());
                        // Written to AppSettings, while the config went to AppConfigs.
                        appSettings.saveString("login_detail", loginDetail.getString());

                        Toast.makeText(mContext, "Berhasil menyimpan pengaturan toko", Toast.LENGTH_LONG).show();
                        // Dismissed only after both writes and the toast.
                        dialog.dismiss();

                    }

                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling discards the text and email edits but not the switch changes,
                        // which were already saved.
                        dialog.dismiss();
                    }
                });

            }
            //@end onBuildDone
        };

        // The layout set here supplies every view id looked up in onBuildDone.
        builder.title("Pengaturan Toko")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_account_config_form);

        // Building runs onBuildDone, which wires the views before the dialog is shown.
        builder.build(mContext).show();

    }
    //@end open

    private final static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern is tried.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // The whole string must match Android's email pattern; a matching substring is not
            // enough.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
