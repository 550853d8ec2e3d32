package com.norritec.app.portable.kasirtoko;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.MenuItem;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.ProductDataBase;
import com.norritec.app.portable.kasirtoko.database.SupplierDataBase;
import com.norritec.app.portable.kasirtoko.database.TaskDataBase;
import com.norritec.app.portable.kasirtoko.database.TrackingDataBase;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.myutils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** What the tests share: permissions, the KasirToko folder, a login, the drawer and the dialogs. */
public final class TestSupport {

    private TestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AppSettings settings() {
        return new AppSettings(app());
    }

    /** Grants the permissions MainActivity asks for and makes the folders the databases live in. */
    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        new File(Environment.getExternalStorageDirectory(), "KasirToko/database").mkdirs();
        // These helpers fix their path in a static final field at first use, so it stays in the first
        // test's storage folder: give each test a fresh, existing file there.
        for (Class<?> c : new Class<?>[]{ProductDataBase.class, SupplierDataBase.class, TaskDataBase.class, TrackingDataBase.class}) {
            try {
                Field name = c.getDeclaredField("DATABASE_NAME");
                name.setAccessible(true);
                File db = new File((String) name.get(null));
                db.getParentFile().mkdirs();
                db.delete();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // FileProvider caches the roots it parsed, which point into the first test's storage folder.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the session an owner login stores. */
    public static void loginOwner() {
        LoginDetail d = new LoginDetail();
        d.setOperatorUxid("admin");
        d.setOperatorUsername("admin");
        d.setOperatorRealname("admin");
        d.setStoreName(new StoreConfig().getStoreName());
        d.setRightsAll("1");
        d.setType("account");
        settings().saveString("login_detail", d.getString());
    }

    /** Grants the permissions, logs the owner in and opens the hub. */
    public static PosActivity pos() {
        grantAll();
        loginOwner();
        PosActivity a = Robolectric.buildActivity(PosActivity.class).setup().get();
        idle();
        return a;
    }

    /** Picks a drawer entry as a user does. */
    public static void nav(PosActivity a, int itemId) {
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        a.onNavigationItemSelected(item);
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** Clicks an action button of a com.norritec.mymaterial dialog: positive, negative or neutral. */
    public static void positive(Dialog d) {
        d.findViewById(com.norritec.mymaterial.R.id.mymaterial_dialog_positive).performClick();
        idle();
    }

    public static void negative(Dialog d) {
        d.findViewById(com.norritec.mymaterial.R.id.mymaterial_dialog_negative).performClick();
        idle();
    }
}
