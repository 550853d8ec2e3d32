/*
 * Drives MainActivity and PosActivity through the privacy consent, permissions, owner and operator
 * logins, session resume, logout, exit, server wake lock and home screen. Each test writes the
 * settings or database rows it needs before start() or pos(), because the activities read that
 * state while being set up. The MainActivity controller is kept in a field so the @After method
 * can close it. Results are read from stored settings, started intents, toasts and views.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.fragment.FragmentHome;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import lecho.lib.hellocharts.view.ColumnChartView;

/** Jobs S1-S8: the start screen, the logins, the session and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Closed by quit() after each test; s7 sets it to null after its MainActivity has finished
     * itself.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, and idle() then lets posted
        // work run before the activity is handed back.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    @After
    public void quit() {
        quitMain(controller);
    }

    /**
     * Admin login is refused with a toast while the privacy box is unchecked. Checking the box
     * stores privacy_status true at once, and tapping the policy text starts an ACTION_VIEW intent
     * for the policy address.
     */
    @Test
    public void s1_privacyPolicyIsReadAndAccepted() {
        MainActivity a = start();
        a.findViewById(R.id.buttonAdminLogin).performClick();
        assertEquals("Silahkan setujui Kebijakan Privasi terlebih dahulu", ShadowToast.getTextOfLatestToast());

        ((CheckBox) a.findViewById(R.id.checkBoxPrivacy)).setChecked(true);
        assertTrue(settings().getBoolean("privacy_status", false));

        a.findViewById(R.id.txtPrivacy).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://privacy.example/kasirtoko_portable_privacy.txt"));
    }

    /**
     * grantAll is not called here, so with privacy accepted the login button asks for a permission
     * instead of logging in.
     */
    @Test
    public void s2_permissionsAreAskedFor() {
        settings().saveBoolean("privacy_status", true);
        MainActivity a = start();
        a.findViewById(R.id.buttonAdminLogin).performClick();
        assertNotNull(shadowOf(a).getLastRequestedPermission());

        a.findViewById(R.id.buttonSetPermission).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    }

    /**
     * The password field starts filled with "admin". A wrong entry shows "Password tidak sesuai",
     * and a second entry with "admin" starts PosActivity.
     */
    @Test
    public void s3_ownerLogsInWithTheDefaultPassword() {
        grantAll();
        settings().saveBoolean("privacy_status", true);
        MainActivity a = start();
        a.findViewById(R.id.buttonAdminLogin).performClick();
        assertEquals("admin", ((TextView) dialog().findViewById(R.id.edtPassword)).getText().toString());
        type(dialog(), R.id.edtPassword, "salah");
        positive(dialog());
        assertEquals("Password tidak sesuai", ShadowToast.getTextOfLatestToast());

        type(dialog(), R.id.edtPassword, "admin");
        positive(dialog());
        assertEquals(PosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // login_detail holds the serialized login; "false" is the logged-out value, as s6 shows.
        LoginDetail login = new LoginDetail(settings().getString("login_detail", "false"));
        assertEquals("account", login.getType());
        assertEquals("1", login.getRightsOperator());
    }

    /**
     * The operator is given only hutang rights. After login the stored detail has type "operator",
     * hutang "1", and operator rights "0", although setRightsOperator was never called.
     */
    @Test
    public void s4_operatorLogsInAgainstOperatorDb() {
        grantAll();
        settings().saveBoolean("privacy_status", true);
        OperatorDataSource operators = new OperatorDataSource(app());
        operators.open();
        Operator op = new Operator();
        op.setUsername("budi");
        op.setPassword("rahasia");
        op.setRealname("Budi");
        op.setRightsHutang("1");
        operators.save(op);

        MainActivity a = start();
        a.findViewById(R.id.buttonOperatorLogin).performClick();
        type(dialog(), R.id.edtUsername, "budi");
        type(dialog(), R.id.edtPassword, "rahasia");
        positive(dialog());
        assertEquals(PosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        LoginDetail login = new LoginDetail(settings().getString("login_detail", "false"));
        assertEquals("operator", login.getType());
        assertEquals("1", login.getRightsHutang());
        assertEquals("0", login.getRightsOperator());
    }

    @Test
    public void s5_storedSessionResumes() {
        grantAll();
        // With a stored owner session, MainActivity starts PosActivity on its own, without any
        // button press.
        loginOwner();
        MainActivity a = start();
        assertEquals(PosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void s5_lastScreenThatIsNoLongerInTheDrawerOpensHome() {
        // e.g. a page_id kept from before an update renumbered the drawer's ids
        settings().saveInteger("page_id", 12345);
        // The value 12345 matches no drawer entry, so the content falls back to FragmentHome.
        PosActivity pos = pos();
        assertTrue(pos.getFragmentManager().findFragmentById(R.id.content) instanceof FragmentHome);
    }

    /**
     * The drawer logout and an APP_CMD/LOGOUT message both reset login_detail to "false" and
     * finish PosActivity. idle() after send lets the message be handled before the asserts.
     */
    @Test
    public void s6_logoutFromTheDrawerAndOnRequest() {
        PosActivity pos = pos();
        nav(pos, R.id.nav_logout);
        assertEquals("false", settings().getString("login_detail", ""));
        assertTrue(pos.isFinishing());

        PosActivity again = pos();
        AppMessage logout = new AppMessage();
        logout.setType("APP_CMD");
        logout.setName("LOGOUT");
        new AppMessageSender(app()).send(logout);
        idle();
        assertEquals("false", settings().getString("login_detail", ""));
        assertTrue(again.isFinishing());
    }

    /**
     * The drawer exit finishes PosActivity and stores exit true. The next MainActivity start
     * clears both exit and AKSES_PC and finishes itself.
     */
    @Test
    public void s7_exitFromTheHubClosesTheApplication() {
        PosActivity pos = pos();
        nav(pos, R.id.nav_exit);
        assertTrue(pos.isFinishing());
        assertTrue(settings().getBoolean("exit", false));

        settings().saveBoolean("AKSES_PC", true);
        MainActivity a = start();
        idle(1);
        assertTrue(a.isFinishing());
        assertFalse(settings().getBoolean("exit", true));
        assertFalse(settings().getBoolean("AKSES_PC", true));
        // The activity has already finished, so the controller is dropped before quit() runs.
        controller = null;
    }

    /**
     * After two SERVER ON messages, a single OFF leaves the same latest wake lock no longer held,
     * so the second ON did not need a second release.
     */
    @Test
    public void s7_serverOnTwiceThenOffHoldsNoWakeLock() {
        start();
        AppMessage server = new AppMessage();
        server.setType("MESSAGE");
        server.setName("SERVER");
        server.setValue("ON");
        new AppMessageSender(app()).send(server);
        new AppMessageSender(app()).send(server);
        idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        server.setValue("OFF");
        new AppMessageSender(app()).send(server);
        idle();
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertFalse(lock.isHeld());
    }

    @Test
    public void s8_homeScreenShowsFirst() {
        PosActivity pos = pos();
        // One sale into the "Kas Toko" cashbox gives the 25,000 checked below.
        CashflowTest.sale(cashbox("Kas Toko"));
        nav(pos, R.id.nav_home);
        idle(1);
        assertTrue(pos.getFragmentManager().findFragmentById(R.id.content) instanceof FragmentHome);
        assertEquals("KASIR TOKO", pos.getSupportActionBar().getTitle().toString());
        // today's cash per operator, and this month's sale in the chart (a tenth of a thousandth)
        AdapterView<?> cash = (AdapterView<?>) pos.findViewById(R.id.listViewCashflowOperator);
        // Builds the first row straight from the adapter, so the test does not depend on the list
        // being laid out.
        View row = cash.getAdapter().getView(0, null, cash);
        assertEquals("admin", ((TextView) row.findViewById(R.id.txtDetail)).getText().toString());
        assertEquals("25,000", ((TextView) row.findViewById(R.id.txtValue)).getText().toString());
        ColumnChartView chart = (ColumnChartView) pos.findViewById(R.id.chart);
        // 25,000 times a tenth of a thousandth is 2.5.
        assertEquals(2.5f, chart.getChartData().getColumns().get(0).getValues().get(0).getValue(), 0);
    }
}
