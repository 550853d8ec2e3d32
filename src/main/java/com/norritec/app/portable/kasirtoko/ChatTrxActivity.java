/*
 * Shows the chat thread attached to one transaction, with a card summarising that transaction, and
 * lets the user send text or a picked image and delete their own messages. onCreate reads the room
 * uxid from the launching intent, wires the list, buttons and broadcast receiver, then calls
 * openTrx and dataLoad; without that extra, or with no stored outlet info, the screen finishes.
 * Server JSON becomes ChatContent items in chatContentAdapter, and the stored outlet email decides
 * which items are marked as the user's own. Cached JSON in AppSettings is drawn first and replaced
 * when the network reply arrives, and the chat_room_uxid_active setting is written in onCreate and
 * onResume and cleared in onPause and onDestroy.
 */
package com.norritec.app.portable.kasirtoko;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.adapter.ChatContentAdapter;
import com.norritec.app.portable.kasirtoko.main.controller.ChatImageShowForm;
import com.norritec.app.portable.kasirtoko.main.controller.TrxPlnDetailViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.TrxPulsaDetailViewForm;
import com.norritec.app.portable.kasirtoko.model.ChatContent;
import com.norritec.app.portable.kasirtoko.model.Trx;
import com.norritec.app.portable.kasirtoko.utils.ScalingUtilities;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.myexplorer.FileUtils;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatTrxActivity extends AppCompatActivity {

    /**
     * Holds the rendered messages; every loader, sender and delete callback changes this one
     * adapter, and its first item supplies the paging key for dataOlder.
     */
    ChatContentAdapter chatContentAdapter;
    Context mContext;
    ListView listView;
    /**
     * Set only when the intent carries trx_uxid; onCreate finishes the activity when it stays
     * false.
     */
    boolean existsForOpen = false;
    /**
     * Raw outlet info JSON from AppSettings; the literal "false" is the default when nothing is
     * stored, and onCreate finishes the screen in that case.
     */
    String otl_info_str = "false";
    /**
     * Matched in onActivityResult to recognise the image picker result started by the attach
     * button.
     */
    private static final int REQUEST_CODE = 46460;
    AppMessageReceiver appMessageReceiver;
    /**
     * Generated id used only until onCreate replaces it with the trx_uxid extra; it keys the chat
     * requests, the cached content JSON and the active-room setting.
     */
    String mRoomUxid = TimeFunc.generateId("ROOM");
    /**
     * Compared with each message's sender to mark the user's own messages; empty when the outlet
     * info has no otl_email.
     */
    String myEmail ="";
    AppSettings appSettings;
    CardView cardInfo;
    TextView txtTitle;
    TextView txtDetail;
    TextView txtInfo;
    TextView txtStatus;
    TextView txtAmount;
    TextView txtDate;
    ProgressView progressViewBottom;

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(appMessageReceiver!=null){
            appMessageReceiver.close();
        }
        if(appSettings!=null) {
            appSettings.saveString("chat_room_uxid_active","");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_trx_activity);
        mContext = this;
        appSettings = new AppSettings(mContext);
        // Outlet info is read before getMyEmail and before any load, so own messages can already
        // be marked in the first cached rendering.
        otl_info_str = appSettings.getString("otl_info", otl_info_str);
        myEmail = getMyEmail(otl_info_str);
        // Makes the window resize instead of being covered when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle extras = getIntent().getExtras();
        // Only trx_uxid decides whether the screen opens; title is optional and just replaces the
        // action bar title.
        if(extras != null && !extras.isEmpty()) {
            if(extras.containsKey("trx_uxid")) {
                mRoomUxid = extras.getString("trx_uxid");
                existsForOpen = true;
            }
            if (extras.containsKey("title")) {
                setTitle(extras.getString("title"));
            }
        }
        // Written after the extras are read, so the stored value is the room uxid from the intent
        // and not the generated default.
        appSettings.saveString("chat_room_uxid_active",mRoomUxid);

        cardInfo = (CardView)findViewById(R.id.cardInfo);
        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtDetail = (TextView)findViewById(R.id.txtDetail);
        txtInfo = (TextView)findViewById(R.id.txtInfo);
        txtStatus = (TextView)findViewById(R.id.txtStatus);
        txtAmount = (TextView)findViewById(R.id.txtAmount);
        txtDate = (TextView)findViewById(R.id.txtDate);

        progressViewBottom = (ProgressView)findViewById(R.id.progressViewBottom);
        listView = (ListView)findViewById(R.id.listView);
        // Upward scrolling as reported by the custom ListView triggers dataOlder; downward
        // scrolling does nothing.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
                dataOlder();
            }

            @Override
            public void onDownScrolling() {

            }
        });
        // Starts empty; dataLoad fills it from the cache and then from the server.
        chatContentAdapter = new ChatContentAdapter(mContext,new LinkedList<ChatContent>());
        listView.setAdapter(chatContentAdapter);
        // Long press opens the action sheet for that item; returning true consumes the press so no
        // normal click follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ChatContent item = chatContentAdapter.getItem(i);
                chatContentOption(item);
                return true;
            }
        });

        chatContentAdapter.setAction(new ChatContentAdapter.OnAction() {
            @Override
            public void onImageClick(ChatContent chatContent) {
                // A message with a link opens it in an external app, and the tap is ignored if no
                // app handles the intent. Without a link the image name is appended to the
                // server's image path and shown in the in-app viewer.
                String link = chatContent.getLink();
                if(!TextUtils.isEmpty(link)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                    }
                }else{
                    new ChatImageShowForm(mContext)
                             .open("https://chat-server.example/images/chat/"+chatContent.getImage());
                }
            }

            @Override
            public void onTextClick(ChatContent chatContent) {
                // Text taps act only when the message carries a link; plain text does nothing.
                String link = chatContent.getLink();
                if(!TextUtils.isEmpty(link)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                    }
                }
            }
        });

        ImageButton buttonAttach = (ImageButton)findViewById(R.id.buttonAttach);
        buttonAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without write permission the tap only asks for it and returns, so the user must
                // tap again after granting; decodeFile later writes the resized copy to external
                // storage.
                if (!PermissionUtils.isPermissionWriteExternal(mContext)) {
                    PermissionUtils.openPermissionWriteExternal(mContext);
                    return;
                }
                // The chosen image comes back through onActivityResult under REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, REQUEST_CODE);
                } catch (ActivityNotFoundException e) {

                }
            }
        });

        final EditText edtText = (EditText)findViewById(R.id.edtText);
        ImageButton buttonSend = (ImageButton)findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so whitespace-only input becomes empty, which sendChatContentText drops
                // without a request.
                String text = edtText.getText().toString().trim();
                // The callback runs only after the server returns content_info, so the field is
                // cleared and the message appended only on a parsed success; on any failure the
                // typed text stays in the field.
                sendChatContentText(text, new OnChatContent() {
                    @Override
                    public void onFinish(ChatContent chatContent) {
                        chatContentAdapter.add(chatContent);
                        edtText.setText("");
                        listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    }
                });
            }
        });

        // A REFRESH message named CHAT merges the latest messages through dataRefresh; messages of
        // any other type or name are ignored.
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage appMessage) {
                if(appMessage.getType().equals("REFRESH") && appMessage.getName().equals("CHAT")){
                    dataRefresh();
                }
            }
        });

        // Without the trx_uxid extra nothing loads and the screen closes.
        if (existsForOpen) {
            openTrx(mRoomUxid);
            dataLoad();
        } else {
            finish();
        }

        // Checked after loading has started, so requests may already be in flight when the
        // activity finishes for lack of stored outlet info.
        if(otl_info_str.equals("false")){
            finish();
        }
    }

    /**
     * Fetches the latest messages and merges them into the list without clearing it. Known uxids
     * are updated in place, and new ones are appended in reverse array order.
     */
    private void dataRefresh(){
        // Each request builds its own client but shares the persistent cookie store, so the stored
        // session cookies go with every call; loopj runs the handler callbacks on the creating
        // thread, here the main thread, which is why they touch views directly.
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        params.put("content_room_uxid",mRoomUxid);
        client.post("https://chat-server.example/outlet/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // new String(byte[]) decodes the reply with the platform default charset.
                String result = new String(binaryData);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply leaves the list as it was and only scrolls to the end.
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }
                try {
                    String contents = jsonObj.getString("contents");
                    JSONArray arrayContents = new JSONArray(contents);
                    if(arrayContents.length() > 0){
                        // Walking backwards and appending puts element 0 last: for [m3, m2, m1]
                        // the appends are m1, m2, m3, the same bottom-most placement of element 0
                        // that dataLoad gets with addFirst.
                        for(int i = arrayContents.length() - 1; i >= 0; i--) {
                            String content = arrayContents.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            // Equality with the stored email is the only thing that marks a
                            // message as the user's own.
                            if(chatContent.getFrom().equals(myEmail)){
                                chatContent.setIsMe(true);
                            }
                            // Updating a known uxid instead of adding keeps repeated refreshes
                            // from duplicating rows already shown.
                            if(chatContentAdapter.exists(chatContent.getUxid())){
                                chatContentAdapter.update(chatContent);
                            }else {
                                chatContentAdapter.add(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
                // Scrolls to the end after every parsed reply, even when the contents key was
                // missing.
                listView.smoothScrollToPosition(chatContentAdapter.getCount());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Draws the room from the cached reply first, then requests the first page and rebuilds the
     * list from it. Each item is put in front of the ones before it, so element 0 ends at the
     * bottom: [m3, m2, m1] becomes m1, m2, m3.
     */
    private void dataLoad() {
        // The key is the room uxid plus a suffix, so each room keeps its own copy; an empty value
        // means nothing is cached and the list stays empty until the reply.
        String room_chats_json = appSettings.getString(mRoomUxid+"_chat_content_json", "");
        if(!TextUtils.isEmpty(room_chats_json)){
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(room_chats_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(jsonObj!=null){
                try {
                    String contents = jsonObj.getString("contents");
                    JSONArray arrayContents = new JSONArray(contents);
                    if(arrayContents.length() > 0){
                        for(int i = 0; i < arrayContents.length(); i++) {
                            String content = arrayContents.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            if(chatContent.getFrom().equals(myEmail)){
                                chatContent.setIsMe(true);
                            }
                            if(chatContentAdapter.exists(chatContent.getUxid())){
                                chatContentAdapter.update(chatContent);
                            }else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
            // Jumps straight to the last cached item without animation, before the network reply
            // arrives.
            if(chatContentAdapter.getCount()>0){
                listView.setSelection(chatContentAdapter.getCount()-1);
            }
        }
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        params.put("content_room_uxid",mRoomUxid);
        client.post("https://chat-server.example/outlet/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Shown while this load runs; both onSuccess and onFailure hide it again.
                progressViewBottom.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // Clearing before parsing makes the server reply the whole list, dropping
                // everything the cache drew, including rows the reply no longer contains.
                chatContentAdapter.clear();
                progressViewBottom.setVisibility(View.GONE);
                String result = new String(binaryData);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }
                try {
                    String contents = jsonObj.getString("contents");
                    JSONArray arrayContents = new JSONArray(contents);
                    if(arrayContents.length() > 0){
                        for(int i = 0; i < arrayContents.length(); i++) {
                            String content = arrayContents.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            if(chatContent.getFrom().equals(myEmail)){
                                chatContent.setIsMe(true);
                            }
                            if(chatContentAdapter.exists(chatContent.getUxid())){
                                chatContentAdapter.update(chatContent);
                            }else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                    // Saved only after the loop finished, so a reply whose contents failed to
                    // parse never replaces the cache; the raw reply is stored, the same shape this
                    // method reads back at the start.
                    appSettings.saveString(mRoomUxid+"_chat_content_json", result);
                } catch (JSONException e) {

                }
                listView.smoothScrollToPosition(chatContentAdapter.getCount());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // On failure the cached rendering stays on screen.
                progressViewBottom.setVisibility(View.GONE);
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Loads the page before the topmost message and puts each item above it. For a reply [p2, p1]
     * the list becomes p1, p2, then the previous first item; nothing here scrolls, and older pages
     * are never written to the cache, so reopening the room shows only the first page again.
     */
    private void dataOlder() {
        // The paging key is the first item's id, while dedupe and delete use its uxid.
        String last_id = chatContentAdapter.getFirstItem().getId();

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        params.put("content_room_uxid",mRoomUxid);
        params.put("last_id",last_id);
        client.post("https://chat-server.example/outlet/chat/chat_content_load_older/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                progressViewBottom.setVisibility(View.GONE);
                String result = new String(binaryData);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    String contents = jsonObj.getString("contents");
                    JSONArray arrayContents = new JSONArray(contents);
                    if(arrayContents.length() > 0){
                        for(int i = 0; i < arrayContents.length(); i++) {
                            String content = arrayContents.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            if(chatContent.getFrom().equals(myEmail)){
                                chatContent.setIsMe(true);
                            }
                            if(chatContentAdapter.exists(chatContent.getUxid())){
                                chatContentAdapter.update(chatContent);
                            }else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[]
                    binaryData, Throwable error) {
                progressViewBottom.setVisibility(View.GONE);
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Asks the server to delete one message by uxid and removes it from the list only when the
     * reply's status is success. The server's message is toasted whatever the status, so a refusal
     * is reported while the row stays.
     */
    private void dataDelete(final ChatContent chatContent){
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        params.put("content_uxid",chatContent.getUxid());
        client.post("https://chat-server.example/outlet/chat/chat_content_delete/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                progressViewBottom.setVisibility(View.GONE);
                String result = new String(binaryData);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    String message = jsonObj.getString("message");
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {

                }
                try {
                    String status = jsonObj.getString("status");
                    // Any other status, or a missing status key, leaves the row in place.
                    if(status.equals("success")){
                        chatContentAdapter.delete(chatContent.getUxid());
                    }
                } catch (JSONException e) {

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[]
                    binaryData, Throwable error) {
                // A network failure only hides the progress view; the row stays and nothing is
                // shown.
                progressViewBottom.setVisibility(View.GONE);
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Shows a bottom sheet of actions for one message; the delete entry comes only from the sheet
     * chosen for the user's own messages.
     */
    private void chatContentOption(final ChatContent chatContent) {
        int menu = R.menu.chat_activity_sheet;
        if(chatContent.getIsMe()==true){
            menu = R.menu.chat_activity_sheet_with_delete;
        }
        new BottomSheet.Builder(this).sheet(menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.copy:
                        // The copied text is picked in two steps: the full image URL if the
                        // message has an image, then the decoded text if it has text, so text wins
                        // when both exist and an empty string is copied when neither does.
                        String link = (!TextUtils.isEmpty(chatContent.getImage()))?"https://chat-server.example/images/chat/"+chatContent.getImage():"";
                        // Sent text passes through StringFunc.encodeString before upload, so
                        // stored text is run through decodeString before copying.
                        link = (!TextUtils.isEmpty(chatContent.getText()))? StringFunc.decodeString(chatContent.getText()):link;
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Pesan", link);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.delete:
                        // Deletion waits for confirmation; choosing no does nothing.
                        Confirm confirm = new Confirm(mContext);
                        confirm.open("Yakin ingin hapus pesan ?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                dataDelete(chatContent);
                            }
                            @Override
                            public void onNo() {

                            }
                        });
                        break;
                }
            }
        }).show();
    }

    /**
     * Posts one text message to the room and hands the server's stored copy to the callback. Empty
     * text sends nothing and never calls back. The callback runs only when the reply has
     * content_info, and the reply's message, if any, is toasted separately whether or not that
     * happened.
     */
    private void sendChatContentText(String text_content, final OnChatContent onChatContent) {
        if(!TextUtils.isEmpty(text_content)) {
            AsyncHttpClient client = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.put("app_code", "KTP");
            params.put("app_version", 306);
            params.put("room_uxid", mRoomUxid);
            // Encoded with StringFunc.encodeString; the copy action reverses this with
            // decodeString.
            params.put("text", StringFunc.encodeString(text_content));
            client.post("https://chat-server.example/outlet/chat/chat_trx_add_text/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressViewBottom.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    progressViewBottom.setVisibility(View.GONE);
                    String result = new String(binaryData);
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String str_content_info = jsonObj.getString("content_info");
                        ChatContent chatContent = new ChatContent(str_content_info);
                        // The server's copy is passed on rather than the typed text, so the
                        // appended row carries the uxid that later refreshes and deletes match on.
                        if(chatContent.getFrom().equals(myEmail)){
                            chatContent.setIsMe(true);
                        }
                        onChatContent.onFinish(chatContent);
                    } catch (JSONException e) {

                    }
                    try {
                        String message = jsonObj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    progressViewBottom.setVisibility(View.GONE);
                }
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });
        }
    }

    /**
     * Uploads an image file as multipart and hands the created message to the callback, with the
     * same reply handling as sendChatContentText. A path that does not exist sends nothing and
     * never calls back.
     */
    private void sendChatContentImage(String fileImagePathName, final OnChatContent onChatContent) {
        File fileImage = new File(fileImagePathName);
        if (fileImage.exists()) {
            AsyncHttpClient client = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.setCookieStore(myCookieStore);
            // Both timeouts are 120000 ms, two minutes, while every other request here keeps the
            // client defaults.
            client.setTimeout(120000);
            client.setResponseTimeout(120000);
            RequestParams params = new RequestParams();
            params.put("app_code", "KTP");
            params.put("app_version", 306);
            params.put("room_uxid", mRoomUxid);
            try {
                params.put("image", fileImage);
            } catch (FileNotFoundException e) {

            }
            client.post("https://chat-server.example/outlet/chat/chat_trx_add_image/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressViewBottom.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    progressViewBottom.setVisibility(View.GONE);
                    String result = new String(binaryData);
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String str_content_info = jsonObj.getString("content_info");
                        ChatContent chatContent = new ChatContent(str_content_info);
                        if(chatContent.getFrom().equals(myEmail)){
                            chatContent.setIsMe(true);
                        }
                        onChatContent.onFinish(chatContent);
                    } catch (JSONException e) {

                    }
                    try {
                        String message = jsonObj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    progressViewBottom.setVisibility(View.GONE);

                }
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        appSettings.saveString("chat_room_uxid_active","");
    }

    @Override
    protected void onResume() {
        super.onResume();
        appSettings.saveString("chat_room_uxid_active",mRoomUxid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK || result==null) {
                return;
            }
            Uri uri = result.getData();
            try {
                // Path resolution failures and any other exception in the pick-to-upload chain
                // show a short notice, and no message is sent.
                final String actualPath = FileUtils.getPath(mContext, uri);
                // An unresolvable uri gives an empty path, and then nothing happens and no notice
                // is shown.
                if(!TextUtils.isEmpty(actualPath)){
                    decodeFile(actualPath,400,400,new OnCompress() {
                        @Override
                        public void onFinish(File file) {
                            sendChatContentImage(file.getAbsolutePath(), new OnChatContent() {
                                @Override
                                public void onFinish(ChatContent chatContent) {
                                    chatContentAdapter.add(chatContent);
                                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                                }
                            });
                        }
                    });
                }
            } catch (Exception ex) {
                Toast.makeText(mContext, "Gagal memproses gambar", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the temp file decodeFile wrote; it is called at most once per decode.
     */
    public interface OnCompress {
        void onFinish(File file);
    }

    /**
     * Writes a resized copy of the image to external storage and passes that file to onCompress.
     * A write failure is only printed and a decode failure shows a short notice; onCompress is
     * then never called.
     */
    private void decodeFile(String filename, int WIDTH, int HEIGHT, OnCompress onCompress) {
        Bitmap scaledBitmap = null;
        try {
            //INFO Part 1: Decode image
            Bitmap unscaledBitmap = ScalingUtilities.decodeFile(filename, WIDTH, HEIGHT, ScalingUtilities.ScalingLogic.FIT);
            // Taken when either side exceeds its bound, so FIT scaling brings the picture within
            // WIDTH by HEIGHT.
            if (!(unscaledBitmap.getWidth() <= WIDTH && unscaledBitmap.getHeight() <= HEIGHT)) {
                //INFO Part 2: Scale image
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, WIDTH, HEIGHT, ScalingUtilities.ScalingLogic.FIT);
            } else {
                // Dividing the width by width / WIDTH reduces to WIDTH up to float rounding, e.g.
                // 200 / (200 / 400f) = 200 / 0.5 = 400, so a smaller picture is also FIT-scaled
                // against WIDTH by HEIGHT; the height line works the same way.
                int dstWidth  =  (int) Math.floor(unscaledBitmap.getWidth() / ((float)unscaledBitmap.getWidth() / WIDTH));
                int dstHeight =  (int) Math.floor(unscaledBitmap.getHeight() / ((float)unscaledBitmap.getHeight() / HEIGHT));
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.FIT);
            }

            // The temp folder sits at the root of external storage; mkdir's result is not checked,
            // so a failed create shows up as a FileNotFoundException below, which is printed and
            // skips the upload.
            String extr = Environment.getExternalStorageDirectory().toString();
            File mFolder = new File(extr + "/TEMP");
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            // Five random digits plus the suffix give names such as 04217atc.png; there are only
            // 100000 names, and opening an existing name truncates and overwrites that file.
            String str = getRandomString(5);
            String s = str + "atc.png";
            File f = new File(mFolder.getAbsolutePath(), s);
            String path = f.getAbsolutePath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                // Written as JPEG at quality 75 even though the name ends in .png.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                fos.flush();
                fos.close();
                // The callback runs inside this try, so an exception thrown while starting the
                // upload is also caught and printed here; finally then closes the already closed
                // stream again.
                onCompress.onFinish(new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Recycled after the callback returned; the upload reads the written file, not this
            // bitmap.
            scaledBitmap.recycle();
        }catch (Throwable e){
            Toast.makeText(mContext, "Gagal memproses gambar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a string of i independently drawn decimal digits, keeping leading zeros, e.g. i = 5
     * can give 00731; i of 0 gives an empty string.
     */
    private String getRandomString(int i) {
        Random random = new Random();
        String character = "0123456789";
        StringBuilder res = new StringBuilder();
        for (int j = 0; j < i; j++) {
            res.append(character.charAt(random.nextInt(character.length())));
        }
        return res.toString();
    }

    /**
     * Receives a message the server created for a send; both callers append it to the adapter and
     * scroll to it.
     */
    public interface OnChatContent {
        void onFinish(ChatContent chatContent);
    }

    /**
     * Draws the transaction card for trx_uxid from its cached JSON if present, then asks the
     * server for fresh info and, on status success, redraws the card and replaces the cache under
     * the uxid plus _info. With no cache the card stays hidden until a successful reply, failures
     * are silent, and nothing happens when the layout lacks cardInfo.
     */
    public void openTrx(String trx_uxid){
        if(cardInfo!=null){
            String str_trx_info = appSettings.getString(trx_uxid +"_info","");
            if(!TextUtils.isEmpty(str_trx_info)){
                Trx trx = new Trx(str_trx_info);
                updateTrxView(trx);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.put("trx_uxid",trx_uxid);
            client.post("https://chat-server.example/outlet/trx/trx_info/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    String result = new String(binaryData);
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(result);
                    } catch (JSONException e) {
                        return;
                    }
                    try {
                        String status = jsonObj.getString("status");
                        if(status.equals("success")){
                            String trxInfo = jsonObj.getString("trx_info");
                            Trx trx = new Trx(trxInfo);
                            updateTrxView(trx);
                            // The raw info is cached so the next open can draw the card before
                            // this request returns.
                            appSettings.saveString(trx_uxid +"_info",trxInfo);
                        }
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[]
                        binaryData, Throwable error) {

                }
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });
        }
    }

    /**
     * Fills the card from a Trx and makes it visible; it runs once from the cache and again from
     * the network reply, overwriting each text field every time.
     */
    private void updateTrxView(final Trx trx){
        // Customer id and phone become "id - phone", either alone is used as it is, and neither
        // leaves the title empty; e.g. id 5501 and phone 0812 give 5501 - 0812.
        String title = "";
        if(!TextUtils.isEmpty(trx.getIdcust())){
            title = trx.getIdcust();
            if(!TextUtils.isEmpty(trx.getPhone())){
                title = trx.getIdcust() + " - " + trx.getPhone();
            }
        }else{
            if(!TextUtils.isEmpty(trx.getPhone())){
                title = trx.getPhone();
            }
        }
        txtTitle.setText(title);
        // Selecting the view is what lets a marquee-ellipsized TextView scroll its text.
        txtTitle.setSelected(true);

        txtDetail.setText(trx.getName()+" - "+trx.getDetail());
        txtDetail.setSelected(true);

        String info = trx.getCallbackSn();
        // A missing callback serial shows a dash instead of an empty line.
        if(TextUtils.isEmpty(info)){
            info = "-";
        }

        txtInfo.setText(info);

        txtStatus.setText(trx.getStatusInfo());
        txtAmount.setText(StringFunc.toRupiah(trx.getPrice()));
        txtDate.setText(TimeFunc.getDateTime(trx.getTimestamp()));

        // Only four status codes set a color; any other code keeps whatever color the view already
        // had, possibly one set by the cached Trx on the first call.
        if(trx.getStatusCode().equals("DP")){
            txtStatus.setTextColor(Color.GREEN);
        }
        if(trx.getStatusCode().equals("PD")){
            txtStatus.setTextColor(Color.BLUE);
        }
        if(trx.getStatusCode().equals("GG")){
            txtStatus.setTextColor(Color.RED);
        }
        if(trx.getStatusCode().equals("OK")){
            txtStatus.setTextColor(Color.BLACK);
        }

        // Replaced on every call so the tap always opens the latest Trx; types other than PULSA
        // and PLN make the tap do nothing.
        cardInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(trx.getType().equals("PULSA")){
                    new TrxPulsaDetailViewForm(mContext).openFromChat(trx);
                }
                if(trx.getType().equals("PLN")){
                    new TrxPlnDetailViewForm(mContext).openFromChat(trx);
                }
            }
        });
        cardInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the otl_email field of the outlet info JSON, or an empty string when the text is not
     * a JSON object, as with the default "false", or lacks that key.
     */
    private String getMyEmail(String otl_info){
        String myEmail = "";
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(otl_info);
            myEmail = jsonObj.getString("otl_email");
        } catch (JSONException e) {
        }
        return myEmail;

    }
}
