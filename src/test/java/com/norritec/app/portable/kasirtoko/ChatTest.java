/*
 * Robolectric tests run the chat features against the local Backend fake from
 * TestSupport.WithBackend, with Conscrypt turned off for the run. Each test logs in an agent POS,
 * starts a chat activity from the intent the POS fired, sends or loads messages, and waits with
 * await until the list adapters show the server's answers. Assertions check the calls that Backend
 * recorded (path, params, uploaded files) and the strings cached in settings. open() checks the
 * intent's target before building the activity, so a test fails early if the wrong screen was
 * started.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.OnlineTest.*;
import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.ChatContent;
import com.norritec.app.portable.kasirtoko.model.ChatInbox;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import backend.Backend;

/** Jobs O27-O31: the chat inbox, the chat rooms and the information and broadcast channels. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatTest extends TestSupport.WithBackend {

    /**
     * The room id is inside the JSON stored under "otl_info"; before login that setting is empty
     * and parsing throws, so this works only after login.
     */
    static String myRoom() throws Exception {
        return new JSONObject(settings().getString("otl_info", "")).getString("otl_uxid");
    }

    /** Opens the activity that an intent started, as the system would. */
    static <T extends Activity> T open(Class<T> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume; idle then lets posted work
        // finish before the test uses the screen.
        T chat = Robolectric.buildActivity(type, started).setup().get();
        idle();
        return chat;
    }

    static AdapterView<?> messages(Activity chat) {
        return (AdapterView<?>) chat.findViewById(R.id.listView);
    }

    static void send(Activity chat, String text) throws Exception {
        // Counts the rows first, then waits for exactly one more after the send, so the message
        // has come back through the list.
        int before = messages(chat).getAdapter().getCount();
        ((TextView) chat.findViewById(R.id.edtText)).setText(text);
        chat.findViewById(R.id.buttonSend).performClick();
        await(() -> messages(chat).getAdapter().getCount() == before + 1);
    }

    static void longPress(AdapterView<?> list, int pos) {
        // Calls the long-click listener directly with a freshly built row view, passing the
        // position also as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, (ViewGroup) list), pos, pos);
        idle();
    }

    static String clipboard() {
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; this fails if nothing has been copied yet.
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Asks the customer service from the voucher screen, as a logged-in agent does. */
    static ChatActivity askCs(PosActivity a) {
        // The customer service chat is reached from the account settings popup of the voucher
        // screen.
        nav(a, R.id.nav_vcr);
        a.findViewById(R.id.buttonAccountSettings).performClick();
        pick("Tanya CS");
        return open(ChatActivity.class, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void o27_inboxListsTheChatsAndDeletesOne() throws Exception {
        PosActivity a = agentPos();
        login(a);
        send(askCs(a), "Halo admin");
        buy(a, 0, "081299990000");
        // After the purchase, the dialog's buttonTanya starts the chat tied to that transaction.
        dialog().findViewById(R.id.buttonTanya).performClick();
        send(open(ChatTrxActivity.class, shadowOf(a).getNextStartedActivity()), "Pulsa belum masuk");
        // The transaction room id is taken from the first text the server received in that room.
        String trxUxid = Backend.calls("chat/chat_trx_add_text").get(0).params.get("room_uxid");

        nav(a, R.id.nav_chat_inbox);
        AdapterView<?> inbox = (AdapterView<?>) a.findViewById(R.id.listView);
        // Two chats exist: the customer service room and the transaction room.
        await(() -> inbox.getAdapter().getCount() == 2);
        // The cached inbox keeps the text form-encoded, with spaces as "+".
        assertTrue(settings().getString("chat_inbox_list", "").contains("Pulsa+belum+masuk"));

        // Row 0 is the transaction chat and opens ChatTrxActivity with trx_uxid; row 1 opens the
        // customer service room with room_uxid.
        row(inbox, 0);
        Intent trxChat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatTrxActivity.class.getName(), trxChat.getComponent().getClassName());
        assertEquals(trxUxid, trxChat.getStringExtra("trx_uxid"));
        row(inbox, 1);
        Intent csChat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), csChat.getComponent().getClassName());
        assertEquals(myRoom(), csChat.getStringExtra("room_uxid"));

        // The item is read before deletion so its uxid can be matched with the delete call sent to
        // the server.
        ChatInbox picked = (ChatInbox) inbox.getAdapter().getItem(1);
        longPress(inbox, 1);
        sheet(R.id.delete);
        positive(dialog());
        await(() -> inbox.getAdapter().getCount() == 1);
        assertEquals(picked.getUxid(), Backend.calls("chat/chat_inbox_delete").get(0).params.get("inbox_uxid"));
        assertEquals(trxUxid, ((ChatInbox) inbox.getAdapter().getItem(0)).getRefUxid());
    }

    @Test
    public void o28_chatWithTheCustomerService() throws Exception {
        PosActivity a = agentPos();
        login(a);
        ChatActivity chat = askCs(a);
        AdapterView<?> list = messages(chat);

        send(chat, "Deposit saya belum masuk & sudah transfer");
        Backend.Call text = Backend.calls("chat/chat_add_text").get(0);
        assertEquals("ADMIN", text.params.get("to"));
        assertEquals(myRoom(), text.params.get("room_uxid"));
        // The text is sent URL-encoded as UTF-8, so "&" and spaces do not break the parameters.
        assertEquals(URLEncoder.encode("Deposit saya belum masuk & sudah transfer", "UTF-8"), text.params.get("text"));
        // The input box is cleared after a successful send.
        assertEquals("", ((TextView) chat.findViewById(R.id.edtText)).getText().toString());

        // an image picked from the gallery goes up shrunk to at most 400 px
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        chat.findViewById(R.id.buttonAttach).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> list.getAdapter().getCount() == 2);
        Backend.Call image = Backend.calls("chat/chat_add_image").get(0);
        // The upload carries one file part named "image".
        assertEquals(java.util.Collections.singletonList("image"), image.files);
        File[] sent = new File(Environment.getExternalStorageDirectory(), "TEMP").listFiles();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent[0].getPath(), size);
        // The copy placed in the TEMP folder has been scaled from 1200 down to a width of 400.
        assertEquals(400, size.outWidth);
        // the list shows the image from the server, and a tap opens it large
        ChatContent shown = (ChatContent) list.getAdapter().getItem(1);
        View row = list.getAdapter().getView(1, null, (ViewGroup) list);
        // the agent's own message hides the left side's views
        assertEquals(View.GONE, ((View) row.findViewById(R.id.txtMessageLeft).getParent()).getVisibility());
        // The row loads the image from the server path images/chat/<name>, and tapping it fetches
        // that path again for the large view.
        await(() -> Backend.calls("images/chat/" + shown.getImage()).size() >= 1);
        row.findViewById(R.id.imgMessageRight).performClick();
        await(() -> Backend.calls("images/chat/" + shown.getImage()).size() >= 2);

        // the agent copies and then deletes a message of their own
        longPress(list, 0);
        sheet(R.id.copy);
        assertEquals("Deposit saya belum masuk & sudah transfer", clipboard());
        longPress(list, 0);
        sheet(R.id.delete);
        positive(dialog());
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, Backend.calls("chat/chat_content_delete").size());
        assertFalse(((ChatContent) list.getAdapter().getItem(0)).getImage().isEmpty());
    }

    @Test
    public void o28_aLinkInAMessageCanBeTapped() throws Exception {
        PosActivity a = agentPos();
        login(a);
        ChatActivity chat = askCs(a);
        send(chat, "Bukti transfer di https://bank.example/bukti");
        TextView text = (TextView) messages(chat).getAdapter().getView(0, null, (ViewGroup) messages(chat)).findViewById(R.id.txtMessageRight);
        // The URL in the sent text appears as exactly one tappable span.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void o28_refreshAddsNewMessagesOldestFirst() throws Exception {
        PosActivity a = agentPos();
        login(a);
        ChatActivity chat = askCs(a);
        AdapterView<?> list = messages(chat);
        int before = list.getAdapter().getCount();
        // two messages reach the room from elsewhere, then the push asks the open chat to refresh
        ChatActivity other = askCs(a);
        send(other, "Satu");
        send(other, "Dua");
        AppMessage refresh = new AppMessage();
        refresh.setType("REFRESH");
        refresh.setName("CHAT");
        new AppMessageSender(app()).send(refresh);
        // Exactly two rows are added after the earlier ones, in the order they were sent.
        await(() -> list.getAdapter().getCount() == before + 2);
        assertEquals("Satu", ((ChatContent) list.getAdapter().getItem(before)).getText());
        assertEquals("Dua", ((ChatContent) list.getAdapter().getItem(before + 1)).getText());
    }

    @Test
    public void o29_chatAboutOneTransaction() throws Exception {
        PosActivity a = agentPos();
        login(a);
        buy(a, 0, "081299990000");
        dialog().findViewById(R.id.buttonTanya).performClick();
        ChatTrxActivity chat = open(ChatTrxActivity.class, shadowOf(a).getNextStartedActivity());
        // The title changes to the phone number once the transaction info has loaded.
        await(() -> ((TextView) chat.findViewById(R.id.txtTitle)).getText().toString().equals("081299990000"));
        String trxUxid = Backend.calls("trx/trx_info").get(0).params.get("trx_uxid");
        assertEquals("Dalam Proses", ((TextView) chat.findViewById(R.id.txtStatus)).getText().toString());
        // The transaction info is cached under the transaction uxid followed by "_info".
        assertTrue(settings().getString(trxUxid + "_info", "").contains("081299990000"));

        send(chat, "Pulsa belum masuk");
        Backend.Call sent = Backend.calls("chat/chat_trx_add_text").get(0);
        assertEquals(trxUxid, sent.params.get("room_uxid"));
        assertEquals("Pulsa+belum+masuk", sent.params.get("text"));

        // The info card opens the transaction dialog without buttonTanya, since this screen is
        // already that chat.
        chat.findViewById(R.id.cardInfo).performClick();
        assertEquals("081299990000", text(dialog(), R.id.txtTrxPhone));
        assertEquals(View.GONE, dialog().findViewById(R.id.buttonTanya).getVisibility());
    }

    @Test
    public void o30_informationChannel() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_chat_info);
        AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.listView);
        await(() -> list.getAdapter().getCount() == 2);
        // The channel loads the room "ktp_info", and its content is cached under the room id plus
        // "_chat_content_json".
        assertEquals("ktp_info", Backend.calls("chat/chat_content_load_first").get(0).params.get("content_room_uxid"));
        assertTrue(settings().getString("ktp_info_chat_content_json", "").contains("Deposit+dikonfirmasi"));

        longPress(list, 1);
        sheet(R.id.copy);
        // Copying gives the decoded text, not the "+" form kept in the cache.
        assertEquals("Deposit dikonfirmasi setiap hari pukul 08.00 - 21.00.", clipboard());

        ((CompoundButton) a.findViewById(R.id.swNotify)).setChecked(false);
        assertFalse(settings().getBoolean("sw_notify_ktp_info", true));
    }

    @Test
    public void o31_broadcastChannel() throws Exception {
        PosActivity a = agentPos();
        login(a);
        nav(a, R.id.nav_chat_broadcast);
        AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.listView);
        await(() -> list.getAdapter().getCount() == 1);
        // The broadcast channel loads the room "broadcast" and caches it under the same key
        // pattern.
        assertEquals("broadcast", Backend.calls("chat/chat_content_load_first").get(0).params.get("content_room_uxid"));
        assertTrue(settings().getString("broadcast_chat_content_json", "").contains("Telkomsel"));

        ((CompoundButton) a.findViewById(R.id.swNotifyBroadcast)).setChecked(true);
        assertTrue(settings().getBoolean("sw_notify_broadcast", false));
    }
}
