/*
 * Shows a modal dialog of on/off switches, one per menu entry, and saves each switch to
 * AppSettings as soon as it is toggled. open() first reloads StoreConfig and LoginDetail from
 * their stored strings. It then builds a SimpleDialog whose onBuildDone hook finds every switch,
 * sets it from its stored boolean and attaches a listener that writes it back. A few rows are
 * shown or hidden depending on other stored flags. Because every toggle is written at once, the
 * close button only dismisses the dialog and has nothing left to save.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;

/**
 * Form display menu configuration
 */
public class MenuConfigForm {
  /**
   * Starts as a default instance and is replaced in open() only when a stored store configuration
   * exists, so it is never null.
   */
  StoreConfig storeConfig     = new StoreConfig();
  /**
   * Starts as a default instance and, like storeConfig, is replaced in open() only when a stored
   * login detail string is found.
   */
  LoginDetail loginDetail     = new LoginDetail();
  /**
   * The caller's context is kept because it seeds both settings helpers and is later passed to the
   * dialog builder.
   */
  Context mContext;
  /**
   * This store holds every switch key, the visibility flags and the login detail. The switch
   * listeners inside the dialog close over this field.
   */
  AppSettings appSettings;
  /**
   * This store is read only for the store configuration string. It is a separate store from
   * appSettings, so the two lookups in open() must use the right helper.
   */
  AppConfigs appConfigs;

  /**
   * Constructor
   * @param context
   */
  public MenuConfigForm(Context context) {
    // The context is assigned first because both helpers below are built from mContext.
    this.mContext = context;
    this.appSettings = new AppSettings(mContext);
    this.appConfigs = new AppConfigs(mContext);
  }

  /**
   * Open Menu Configuration
   */
  public void open() {
    // The text "false" is both the fallback argument and the sentinel tested next. Any other
    // stored text is handed to the StoreConfig constructor. A stored value that is literally
    // "false" is treated the same as none.
    String store_config = appConfigs.getString("store_config", "false");
    if(!store_config.equals("false")) {
      storeConfig = new StoreConfig(store_config);
    }

    // Login detail is read from appSettings, not appConfigs, with the same "false" sentinel rule
    // as the store configuration above.
    String login_detail = appSettings.getString("login_detail", "false");
    if(!login_detail.equals("false")) {
      loginDetail = new LoginDetail(login_detail);
    }

    // An anonymous builder subclass overrides onBuildDone. The findViewById lookups inside rely on
    // the content layout, set on the builder below, already being part of the dialog when this
    // hook runs.
    Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
      @Override
      protected void onBuildDone(Dialog dialog) {
        // -2 is the value of Android's ViewGroup.LayoutParams.WRAP_CONTENT, so the dialog window
        // wraps its content in both width and height.
        dialog.layoutParams(-2, -2);

        // If the layout has no view with this id, findViewById returns null and the following
        // setChecked throws. The same holds for every lookup below, so ids in frm_menu_config_form
        // must match.
        Switch swEtalase = (Switch) dialog.findViewById(R.id.swEtalase);
        // The default of true means an entry with no stored value shows as enabled. This key has
        // no "menu_" part, unlike most others, so any reader elsewhere must use this exact
        // spelling.
        swEtalase.setChecked(appSettings.getBoolean("sw_etalase", true));
        swEtalase.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            // The value is saved on every change, not when the dialog closes, so dismissing the
            // dialog by any means keeps what was toggled.
            appSettings.saveBoolean("sw_etalase", check);
          }
        });

        Switch swLayanan = (Switch) dialog.findViewById(R.id.swLayanan);
        swLayanan.setChecked(appSettings.getBoolean("sw_menu_layanan", true));
        swLayanan.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_layanan", check);
          }
        });

        // Visibility of the row holding swLayanan depends only on layananEnable, which defaults to
        // false. The switch is still set up above even when its row ends up hidden.
        LinearLayout laySwLayanan = (LinearLayout) dialog.findViewById(R.id.laySwLayanan);
        boolean layananEnable = appSettings.getBoolean("layananEnable", false);
        if(layananEnable) {
          laySwLayanan.setVisibility(View.VISIBLE);
        }else {
          laySwLayanan.setVisibility(View.GONE);
        }

        // The OR chain short-circuits at the first true flag, and the result is ANDed with
        // layananEnable. Trace: layananEnable=false with iapetalase=true makes the condition
        // false, so the row stays GONE from the branch above. layananEnable=true leaves it VISIBLE
        // either way.
        if((appSettings.getBoolean("iapuserdonation", false)||
            appSettings.getBoolean("iapremovewatermark", false)||
            appSettings.getBoolean("iapratingproduct", false)||
            appSettings.getBoolean("iapratingcustomer", false)||
            appSettings.getBoolean("iapratingsupplier", false)||
            appSettings.getBoolean("iapstocklimit",false)||
            appSettings.getBoolean("iapetalase",false)||
            appSettings.getBoolean("iapinvoiceprint",false))
            && layananEnable) {
          laySwLayanan.setVisibility(View.VISIBLE);
        }


        // From here each switch follows one pattern: the key is sw_menu_ plus its name in snake
        // case, the default is true, and every change is written back immediately.
        Switch swPenjualan = (Switch) dialog.findViewById(R.id.swPenjualan);
        swPenjualan.setChecked(appSettings.getBoolean("sw_menu_penjualan", true));
        swPenjualan.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_penjualan", check);
          }
        });

        Switch swReturPenjualan = (Switch) dialog.findViewById(R.id.swReturPenjualan);
        swReturPenjualan.setChecked(appSettings.getBoolean("sw_menu_retur_penjualan", true));
        swReturPenjualan.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_retur_penjualan", check);
          }
        });

        Switch swPembelian = (Switch) dialog.findViewById(R.id.swPembelian);
        swPembelian.setChecked(appSettings.getBoolean("sw_menu_pembelian", true));
        swPembelian.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pembelian", check);
          }
        });

        Switch swReturPembelian = (Switch) dialog.findViewById(R.id.swReturPembelian);
        swReturPembelian.setChecked(appSettings.getBoolean("sw_menu_retur_pembelian", true));
        swReturPembelian.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_retur_pembelian", check);
          }
        });

        Switch swPengeluaranUmum = (Switch) dialog.findViewById(R.id.swPengeluaranUmum);
        swPengeluaranUmum.setChecked(appSettings.getBoolean("sw_menu_pengeluaran_umum", true));
        swPengeluaranUmum.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pengeluaran_umum", check);
          }
        });

        Switch swPengeluaranPengiriman = (Switch) dialog.findViewById(R.id.swPengeluaranPengiriman);
        swPengeluaranPengiriman.setChecked(appSettings.getBoolean("sw_menu_pengeluaran_pengiriman", true));
        swPengeluaranPengiriman.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pengeluaran_pengiriman", check);
          }
        });

        // The key spells the name as "lain_lain" with an underscore, matching the snake-case
        // pattern, while the view id is camel case. Keys and ids are not derived from each other,
        // so each pair must be kept in step by hand.
        Switch swPemasukanLainLain = (Switch) dialog.findViewById(R.id.swPemasukanLainLain);
        swPemasukanLainLain.setChecked(appSettings.getBoolean("sw_menu_pemasukan_lain_lain", true));
        swPemasukanLainLain.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pemasukan_lain_lain", check);
          }
        });

        Switch swHutang = (Switch) dialog.findViewById(R.id.swHutang);
        swHutang.setChecked(appSettings.getBoolean("sw_menu_hutang", true));
        swHutang.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_hutang", check);
          }
        });

        Switch swPiutang = (Switch) dialog.findViewById(R.id.swPiutang);
        swPiutang.setChecked(appSettings.getBoolean("sw_menu_piutang", true));
        swPiutang.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_piutang", check);
          }
        });

        Switch swKategoriProduk = (Switch) dialog.findViewById(R.id.swKategoriProduk);
        swKategoriProduk.setChecked(appSettings.getBoolean("sw_menu_kategori_produk", true));
        swKategoriProduk.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_kategori_produk", check);
          }
        });

        Switch swDataProduk = (Switch) dialog.findViewById(R.id.swDataProduk);
        swDataProduk.setChecked(appSettings.getBoolean("sw_menu_data_produk", true));
        swDataProduk.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_data_produk", check);
          }
        });

        Switch swDataStok = (Switch) dialog.findViewById(R.id.swDataStok);
        swDataStok.setChecked(appSettings.getBoolean("sw_menu_data_stok", true));
        swDataStok.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_data_stok", check);
          }
        });

        Switch swPaketDiskon = (Switch) dialog.findViewById(R.id.swPaketDiskon);
        swPaketDiskon.setChecked(appSettings.getBoolean("sw_menu_paket_diskon", true));
        swPaketDiskon.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_paket_diskon", check);
          }
        });

        // As with the other rows, only the stored boolean changes here. Whatever reads
        // sw_menu_level_harga must be shown to see the new value.
        Switch swLevelHarga = (Switch) dialog.findViewById(R.id.swLevelHarga);
        swLevelHarga.setChecked(appSettings.getBoolean("sw_menu_level_harga", true));
        swLevelHarga.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_level_harga", check);
          }
        });

        Switch swDataCustomer = (Switch) dialog.findViewById(R.id.swDataCustomer);
        swDataCustomer.setChecked(appSettings.getBoolean("sw_menu_data_customer", true));
        swDataCustomer.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_data_customer", check);
          }
        });

        Switch swDataSupplier = (Switch) dialog.findViewById(R.id.swDataSupplier);
        swDataSupplier.setChecked(appSettings.getBoolean("sw_menu_data_supplier", true));
        swDataSupplier.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_data_supplier", check);
          }
        });

        Switch swDataOperator = (Switch) dialog.findViewById(R.id.swDataOperator);
        swDataOperator.setChecked(appSettings.getBoolean("sw_menu_data_operator", true));
        swDataOperator.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_data_operator", check);
          }
        });

        Switch swCashbox = (Switch) dialog.findViewById(R.id.swCashbox);
        swCashbox.setChecked(appSettings.getBoolean("sw_menu_cashbox", true));
        swCashbox.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_cashbox", check);
          }
        });

        Switch swArusUang = (Switch) dialog.findViewById(R.id.swArusUang);
        swArusUang.setChecked(appSettings.getBoolean("sw_menu_arus_uang", true));
        swArusUang.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_arus_uang", check);
          }
        });

        Switch swPenambahanSaldo = (Switch) dialog.findViewById(R.id.swPenambahanSaldo);
        swPenambahanSaldo.setChecked(appSettings.getBoolean("sw_menu_penambahan_saldo", true));
        swPenambahanSaldo.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_penambahan_saldo", check);
          }
        });

        Switch swPenguranganSaldo = (Switch) dialog.findViewById(R.id.swPenguranganSaldo);
        swPenguranganSaldo.setChecked(appSettings.getBoolean("sw_menu_pengurangan_saldo", true));
        swPenguranganSaldo.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pengurangan_saldo", check);
          }
        });

        Switch swPemindahanSaldo = (Switch) dialog.findViewById(R.id.swPemindahanSaldo);
        swPemindahanSaldo.setChecked(appSettings.getBoolean("sw_menu_pemindahan_saldo", true));
        swPemindahanSaldo.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pemindahan_saldo", check);
          }
        });

        // The default of true for sw_menu_laporan matches the other menu keys, so a fresh settings
        // store starts with this entry enabled.
        Switch swLaporan = (Switch) dialog.findViewById(R.id.swLaporan);
        swLaporan.setChecked(appSettings.getBoolean("sw_menu_laporan", true));
        swLaporan.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_laporan", check);
          }
        });

        Switch swPengaturanToko = (Switch) dialog.findViewById(R.id.swPengaturanToko);
        swPengaturanToko.setChecked(appSettings.getBoolean("sw_menu_pengaturan_toko", true));
        swPengaturanToko.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pengaturan_toko", check);
          }
        });

        Switch swPengaturanPassword = (Switch) dialog.findViewById(R.id.swPengaturanPassword);
        swPengaturanPassword.setChecked(appSettings.getBoolean("sw_menu_pengaturan_password", true));
        swPengaturanPassword.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pengaturan_password", check);
          }
        });

        Switch swPengaturanPrinter = (Switch) dialog.findViewById(R.id.swPengaturanPrinter);
        swPengaturanPrinter.setChecked(appSettings.getBoolean("sw_menu_pengaturan_printer", true));
        swPengaturanPrinter.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pengaturan_printer", check);
          }
        });

        Switch swPengaturanLogo = (Switch) dialog.findViewById(R.id.swPengaturanLogo);
        swPengaturanLogo.setChecked(appSettings.getBoolean("sw_menu_pengaturan_logo", true));
        swPengaturanLogo.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_pengaturan_logo", check);
          }
        });

        Switch swTandaTangan = (Switch) dialog.findViewById(R.id.swTandaTangan);
        swTandaTangan.setChecked(appSettings.getBoolean("sw_menu_tanda_tangan", true));
        swTandaTangan.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_tanda_tangan", check);
          }
        });

        // The Google Drive and Dropbox backup entries have separate keys, so either can be hidden
        // without affecting the other.
        Switch swBackupGoogleDrive = (Switch) dialog.findViewById(R.id.swBackupGoogleDrive);
        swBackupGoogleDrive.setChecked(appSettings.getBoolean("sw_menu_backup_google_drive", true));
        swBackupGoogleDrive.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_backup_google_drive", check);
          }
        });

        Switch swBackupDropbox = (Switch) dialog.findViewById(R.id.swBackupDropbox);
        swBackupDropbox.setChecked(appSettings.getBoolean("sw_menu_backup_dropbox", true));
        swBackupDropbox.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_backup_dropbox", check);
          }
        });

        Switch swTerms = (Switch) dialog.findViewById(R.id.swTerms);
        swTerms.setChecked(appSettings.getBoolean("sw_menu_terms", true));
        swTerms.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_terms", check);
          }
        });

        Switch swAbout = (Switch) dialog.findViewById(R.id.swAbout);
        swAbout.setChecked(appSettings.getBoolean("sw_menu_about", true));
        swAbout.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_about", check);
          }
        });

        // This switch only stores whether the reset entry is enabled. It performs no reset itself.
        Switch swResetData = (Switch) dialog.findViewById(R.id.swResetData);
        swResetData.setChecked(appSettings.getBoolean("sw_menu_reset_data", true));
        swResetData.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_reset_data", check);
          }
        });

        // Both this switch and swMenuVoucher are set up even when agenPulsaEnable later hides
        // their rows. A hidden row is not toggled, so its stored value stays as it was.
        Switch swAgenPulsa = (Switch) dialog.findViewById(R.id.swAgenPulsa);
        swAgenPulsa.setChecked(appSettings.getBoolean("sw_menu_agen_pulsa", true));
        swAgenPulsa.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_agen_pulsa", check);
          }
        });

        Switch swMenuVoucher = (Switch) dialog.findViewById(R.id.swMenuVoucher);
        swMenuVoucher.setChecked(appSettings.getBoolean("sw_menu_voucher", true));
        swMenuVoucher.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(Switch widget, boolean check) {
            appSettings.saveBoolean("sw_menu_voucher", check);
          }
        });

        // Both rows depend on the single flag agenPulsaEnable, which defaults to false. Unlike the
        // layanan row, they are not checked against any in-app purchase flag.
        LinearLayout layAgenPulsa   = (LinearLayout)  dialog.findViewById(R.id.layAgenPulsa);
        LinearLayout layMenuVoucher = (LinearLayout)  dialog.findViewById(R.id.layMenuVoucher);
        if(appSettings.getBoolean("agenPulsaEnable", false)) {
          layAgenPulsa.setVisibility(View.VISIBLE);
          layMenuVoucher.setVisibility(View.VISIBLE);
        }else {
          layAgenPulsa.setVisibility(View.GONE);
          layMenuVoucher.setVisibility(View.GONE);
        }

        // The positive button only dismisses the dialog because each switch has already saved its
        // own state. The dialog parameter is used inside this listener, which Java allows because
        // it is never reassigned.
        dialog.positiveActionClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
      }
    };
    // The title and button label are fixed strings here, not resources. contentView must be set
    // before build() so the layout's views exist when onBuildDone looks them up.
    builder.title("Pengaturan Menu").positiveAction("TUTUP")
        .contentView(R.layout.frm_menu_config_form);
    // Android dialogs need a window token, so mContext is expected to be an Activity context. An
    // application context would fail when show() is called.
    builder.build(mContext).show();
  }

}
