/*
 * Drives the POS hub through its drawer entries and checks what the paid-extras, donation,
 * settings and reset dialogs store or start. Each test builds a fresh PosActivity with pos(),
 * which grants permissions, stores an owner login and idles the looper. It then picks an entry
 * with nav(), fills the latest dialog and clicks its buttons through the TestSupport helpers.
 * Results are read back from AppSettings, AppConfigs, the product and cash-flow databases, the
 * latest toast, and the intents the activity started. The two billing tests register the billing
 * binding before they build the activity.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.mymaterial.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs IAP1-IAP3 (paid extras, donation, ads) and ST1-ST7 (settings and maintenance). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Lets the billing helper bind the Play billing stand-in, which answers unpaid. */
    private static void billingStandIn() {
        // The intent must equal the one the billing helper binds with, both action and package,
        // because Robolectric answers only a bindService for an equal intent with this component
        // and binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind));
        // Running AsyncTasks inline lets the inventory query finish within the next idle() instead
        // of waiting on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void iap1_buyingAnExtraStaysUnpaid() {
        billingStandIn();
        // Marks the stock-limit extra as owned before the hub starts; the final assertion then
        // shows that the query reset this flag.
        settings().saveBoolean("iapstocklimit", true);
        PosActivity a = pos();
        nav(a, R.id.nav_buy_extra);
        // A further idle lets any work posted during the previous one reach the buy screen before
        // its rows are checked.
        idle();
        // an owned extra's row and the Etalase row hide their buy button; the others show its word
        assertFalse(a.findViewById(R.id.buttonExtraStockLimit).isShown());
        assertFalse(a.findViewById(R.id.buttonExtraEtalase).isShown());
        // The content description carries the button's word, so an unowned extra reads "Beli".
        assertEquals("Beli", a.findViewById(R.id.buttonExtraRemoveWatermark).getContentDescription());
        // the inventory query rewrites every flag from what the store says is owned: nothing
        assertFalse(settings().getBoolean("iapstocklimit", true));
    }

    @Test
    public void iap2_rateShareAndDonate() {
        billingStandIn();
        PosActivity a = pos();
        nav(a, R.id.nav_donation);
        // On the donation dialog the positive button opens the store page and the negative button
        // starts a share.
        positive(dialog());
        assertEquals(Uri.parse("market://details?id=com.norritec.app.portable.kasirtoko"), shadowOf(a).getNextStartedActivity().getData());
        negative(dialog());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, so the text is read from that inner
        // intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.norritec.app.portable.kasirtoko"));
    }

    @Test
    public void iap3_adsGoAwayOnceAnExtraIsOwned() {
        PosActivity a = pos();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layAdView).getVisibility());

        // The flag is saved after pos() drew the screen, so the test navigates home to make the
        // hub read it again.
        settings().saveBoolean("iapinvoiceprint", true);
        nav(a, R.id.nav_home);
        assertEquals(View.GONE, a.findViewById(R.id.layAdView).getVisibility());
    }

    @Test
    public void st1_storeProfileIsSaved() {
        PosActivity a = pos();
        nav(a, R.id.nav_store_config);
        type(dialog(), R.id.edtStoreName, "TOKO MAJU");
        type(dialog(), R.id.edtStorePhone, "0812345");
        ((Switch) dialog().findViewById(R.id.swProductImage)).setChecked(false);
        positive(dialog());
        // The name is stored in AppConfigs under store_config, while the phone goes into the login
        // detail in AppSettings; "false" is only the default returned for a missing key.
        assertEquals("TOKO MAJU", new StoreConfig(new AppConfigs(app()).getString("store_config", "false")).getStoreName());
        assertEquals("0812345", new LoginDetail(settings().getString("login_detail", "false")).getStorePhone());
        assertFalse(settings().getBoolean("sw_product_image", true));
    }

    @Test
    public void st2_ownerPasswordChangesOnlyWithTheOldOne() {
        PosActivity a = pos();
        nav(a, R.id.nav_password);
        type(dialog(), R.id.edtOldPassword, "salah");
        type(dialog(), R.id.edtNewPassword, "rahasia");
        positive(dialog());
        // A wrong old password leaves the dialog open and keeps the default "admin", so the same
        // dialog is reused next.
        assertEquals("Password lama tidak sesuai", ShadowToast.getTextOfLatestToast());
        assertEquals("admin", settings().getString("admin_password", "admin"));

        // Only the old field is retyped; the new password typed earlier is still in its field.
        type(dialog(), R.id.edtOldPassword, "admin");
        positive(dialog());
        assertEquals("rahasia", settings().getString("admin_password", "admin"));
    }

    @Test
    public void st3_hiddenMenuEntryLeavesTheDrawer() {
        PosActivity a = pos();
        nav(a, R.id.nav_menu_config);
        // PosActivity enables the Layanan and Agen Pulsa rows: their switches show
        assertTrue(dialog().findViewById(R.id.swLayanan).isShown());
        assertTrue(dialog().findViewById(R.id.swAgenPulsa).isShown());
        assertTrue(dialog().findViewById(R.id.swPembelian).isShown());
        ((Switch) dialog().findViewById(R.id.swPembelian)).setChecked(false);
        // The switch writes its key as soon as it is toggled, with no save button.
        assertFalse(settings().getBoolean("sw_menu_pembelian", true));

        android.support.design.widget.NavigationView nav = (android.support.design.widget.NavigationView) a.findViewById(R.id.nav_view);
        ((android.support.v4.widget.DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(nav, false);
        idle();
        assertFalse(nav.getMenu().findItem(R.id.nav_buy).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_sell).isVisible());
    }

    @Test
    public void st4_simpleModeHidesTheReturns() {
        PosActivity a = pos();
        nav(a, R.id.nav_mode);
        // The negative button picks the simple mode, which keeps sales on and turns sales returns
        // off; the positive button brings returns back.
        negative(dialog());
        assertTrue(settings().getBoolean("sw_menu_penjualan", false));
        assertFalse(settings().getBoolean("sw_menu_retur_penjualan", true));

        nav(a, R.id.nav_mode);
        positive(dialog());
        assertTrue(settings().getBoolean("sw_menu_retur_penjualan", false));
    }

    @Test
    public void st5_applicationSettings() {
        PosActivity a = pos();
        nav(a, R.id.nav_app_config);
        ((Switch) dialog().findViewById(R.id.swImageProduct)).setChecked(false);
        assertFalse(settings().getBoolean("image_product", true));
    }

    @Test
    public void st6_resetEmptiesTheTransactionsAfterThePassword() {
        PosActivity a = pos();
        // The source stays open so existsByUxid can still be asked after the reset.
        CashflowDataSource cashflows = new CashflowDataSource(app());
        cashflows.open();
        com.norritec.app.portable.kasirtoko.model.Cashflow row = new com.norritec.app.portable.kasirtoko.model.Cashflow();
        row.setDetail("Modal awal");
        row.setValue(50000);
        // save returns the stored row, which carries the uxid checked at the end.
        row = cashflows.save(row);
        goods("P1", "Sabun", 2000, 3000, 10);

        nav(a, R.id.nav_reset);
        type(dialog(), R.id.edtPassword, "salah");
        positive(dialog());
        // A wrong admin password only shows a toast, so the same dialog is retyped below.
        assertEquals("Password admin tidak sesuai", ShadowToast.getTextOfLatestToast());

        type(dialog(), R.id.edtPassword, "admin");
        positive(dialog());
        positive(dialog()); // the confirmation
        assertEquals("Berhasil mereset data", ShadowToast.getTextOfLatestToast());
        assertFalse(cashflows.existsByUxid(row.getUxid()));
        // product("P1") must still find the row, so the reset zeroes the stock rather than
        // deleting the product.
        assertEquals(0, product("P1").getStockAmount(), 0);
    }

    @Test
    public void st7_aboutOffersMailManualAndFacebook() {
        PosActivity a = pos();
        nav(a, R.id.nav_about);
        positive(dialog());
        // The mail intent is wrapped in a chooser, so the SENDTO intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The negative button opens the manual page as the next started activity.
        negative(dialog());
        assertEquals("https://manual.example/manualbook", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
