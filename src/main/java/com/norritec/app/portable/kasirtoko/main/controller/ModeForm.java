/*
 * Shows a mode picker dialog that writes a fixed set of boolean sw_menu_ flags into AppSettings.
 * Calling open builds the dialog from R.layout.frm_mode_form. The positive button, labelled SULIT,
 * switches every flag on. The negative button, labelled MUDAH, writes a mixed on/off preset, and
 * either of these two then dismisses the dialog. The neutral button, labelled MANUALBOOK, only
 * launches an external viewer and leaves the dialog open, so a mode still has to be picked with
 * one of the other two.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;

public class ModeForm {

    /**
     * Used both to build AppSettings and to start the manual's viewing activity.
     */
    Context mContext;
    /**
     * Created once per form, so both preset listeners write through the same settings instance.
     */
    AppSettings appSettings;

    /**
     * Settings are bound to the given context here, so open can be called repeatedly on one
     * instance, each call building a fresh dialog.
     */
    public ModeForm(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * cancelable is handed straight to the dialog. The preset is written only when one of the two
     * mode buttons is tapped, so closing the dialog any other way leaves every sw_menu_ flag as it
     * was.
     */
    public void open(final boolean cancelable) {
        // An anonymous builder subclass lets the listeners be attached in onBuildDone, where they
        // capture the final dialog so they can dismiss it themselves.
        Dialog.Builder  builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Wrap content in both directions so the dialog sizes itself to frm_mode_form.
                dialog.layoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                dialog.cancelable(cancelable);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writes all 35 keys as true. Both presets write the same 35 keys, so
                        // whichever button is tapped last fully decides the menu state. A key
                        // added to one list but not the other would keep a stale value from an
                        // earlier choice.
                        appSettings.saveBoolean("sw_menu_penjualan", true);
                        appSettings.saveBoolean("sw_menu_retur_penjualan", true);
                        appSettings.saveBoolean("sw_menu_pembelian", true);
                        appSettings.saveBoolean("sw_menu_retur_pembelian", true);
                        appSettings.saveBoolean("sw_menu_pengeluaran_umum", true);
                        appSettings.saveBoolean("sw_menu_pengeluaran_pengiriman", true);
                        appSettings.saveBoolean("sw_menu_pemasukan_lain_lain", true);
                        appSettings.saveBoolean("sw_menu_hutang", true);
                        appSettings.saveBoolean("sw_menu_piutang", true);
                        appSettings.saveBoolean("sw_menu_kategori_produk", true);
                        appSettings.saveBoolean("sw_menu_data_produk", true);
                        appSettings.saveBoolean("sw_menu_data_stok", true);
                        appSettings.saveBoolean("sw_menu_paket_diskon", true);
                        appSettings.saveBoolean("sw_menu_level_harga", true);
                        appSettings.saveBoolean("sw_menu_data_customer", true);
                        appSettings.saveBoolean("sw_menu_data_supplier", true);
                        appSettings.saveBoolean("sw_menu_data_operator", true);
                        appSettings.saveBoolean("sw_menu_cashbox", true);
                        appSettings.saveBoolean("sw_menu_arus_uang", true);
                        appSettings.saveBoolean("sw_menu_penambahan_saldo", true);
                        appSettings.saveBoolean("sw_menu_pengurangan_saldo", true);
                        appSettings.saveBoolean("sw_menu_pemindahan_saldo", true);
                        appSettings.saveBoolean("sw_menu_laporan", true);
                        appSettings.saveBoolean("sw_menu_toko_online", true);
                        appSettings.saveBoolean("sw_menu_pengaturan_toko", true);
                        appSettings.saveBoolean("sw_menu_pengaturan_password", true);
                        appSettings.saveBoolean("sw_menu_pengaturan_printer", true);
                        appSettings.saveBoolean("sw_menu_pengaturan_logo", true);
                        appSettings.saveBoolean("sw_menu_lokasi_toko", true);
                        appSettings.saveBoolean("sw_menu_tanda_tangan", true);
                        appSettings.saveBoolean("sw_menu_backup_google_drive", true);
                        appSettings.saveBoolean("sw_menu_backup_dropbox", true);
                        appSettings.saveBoolean("sw_menu_terms", true);
                        appSettings.saveBoolean("sw_menu_about", true);
                        appSettings.saveBoolean("sw_menu_reset_data", true);
                        // Dismiss only after every flag is saved, so the dialog closes with the
                        // chosen preset already stored.
                        dialog.dismiss();
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same 35 keys as the positive preset, but only 13 are written true (for
                        // example sw_menu_penjualan, sw_menu_data_produk, sw_menu_laporan) and the
                        // other 22 are written false.
                        appSettings.saveBoolean("sw_menu_penjualan", true);
                        appSettings.saveBoolean("sw_menu_retur_penjualan", false);
                        appSettings.saveBoolean("sw_menu_pembelian", false);
                        appSettings.saveBoolean("sw_menu_retur_pembelian", false);
                        appSettings.saveBoolean("sw_menu_pengeluaran_umum", true);
                        appSettings.saveBoolean("sw_menu_pengeluaran_pengiriman", false);
                        appSettings.saveBoolean("sw_menu_pemasukan_lain_lain", true);
                        appSettings.saveBoolean("sw_menu_hutang", false);
                        appSettings.saveBoolean("sw_menu_piutang", true);
                        appSettings.saveBoolean("sw_menu_kategori_produk", false);
                        appSettings.saveBoolean("sw_menu_data_produk", true);
                        appSettings.saveBoolean("sw_menu_data_stok", true);
                        appSettings.saveBoolean("sw_menu_paket_diskon", false);
                        appSettings.saveBoolean("sw_menu_level_harga", false);
                        appSettings.saveBoolean("sw_menu_data_customer", true);
                        appSettings.saveBoolean("sw_menu_data_supplier", false);
                        appSettings.saveBoolean("sw_menu_data_operator", false);
                        appSettings.saveBoolean("sw_menu_cashbox", false);
                        appSettings.saveBoolean("sw_menu_arus_uang", true);
                        appSettings.saveBoolean("sw_menu_penambahan_saldo", false);
                        appSettings.saveBoolean("sw_menu_pengurangan_saldo", false);
                        appSettings.saveBoolean("sw_menu_pemindahan_saldo", false);
                        appSettings.saveBoolean("sw_menu_laporan", true);
                        appSettings.saveBoolean("sw_menu_toko_online", false);
                        appSettings.saveBoolean("sw_menu_pengaturan_toko", true);
                        appSettings.saveBoolean("sw_menu_pengaturan_password", false);
                        appSettings.saveBoolean("sw_menu_pengaturan_printer", true);
                        appSettings.saveBoolean("sw_menu_pengaturan_logo", false);
                        appSettings.saveBoolean("sw_menu_lokasi_toko", false);
                        appSettings.saveBoolean("sw_menu_tanda_tangan", false);
                        appSettings.saveBoolean("sw_menu_backup_google_drive", false);
                        appSettings.saveBoolean("sw_menu_backup_dropbox", true);
                        appSettings.saveBoolean("sw_menu_terms", false);
                        appSettings.saveBoolean("sw_menu_about", true);
                        appSettings.saveBoolean("sw_menu_reset_data", false);
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the manual link with ACTION_VIEW, letting the system pick an app
                        // for the URI. There is no dismiss here, so on returning the user still
                        // faces the mode choice.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/file/d/0B3ownDH2k8lhVjUza2k4b3d5anc/view"));
                        mContext.startActivity(i);
                    }
                });
            }
        };
        // Button roles map to the listeners above: neutral opens the manual, negative writes the
        // reduced preset, positive enables everything.
        builder.neutralAction("MANUALBOOK")
                .negativeAction("MUDAH")
                .positiveAction("SULIT")
                .contentView(R.layout.frm_mode_form);
        // The dialog is shown at once and open returns without waiting for a choice, so callers
        // cannot read the new flags right after open returns.
        builder.build(mContext).show();
    }
}
