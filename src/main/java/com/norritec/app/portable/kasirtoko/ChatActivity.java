/*
 * Shows one chat room as a scrolling list and lets the user send text or a picked image, copy a
 * message, or delete their own messages, all through form posts to a chat server that share a
 * persistent cookie store. onCreate reads the room id, recipient and title from the launching
 * intent, finishes when neither room_uxid nor to is given or when no otl_info setting is stored,
 * and otherwise starts dataLoad. dataLoad paints the room's cached JSON from AppSettings, then
 * replaces it with the server's first page and caches that response; dataOlder prepends an older
 * page when the list is scrolled up, and dataRefresh merges the first page again when a
 * REFRESH/CHAT app message arrives. Every list change goes through chatContentAdapter keyed by
 * each item's uxid, and an item is marked as the user's own when its sender equals the email read
 * from otl_info. The chat_room_uxid_active setting holds this room's id while the screen is
 * resumed and is emptied on pause and destroy.
 */
package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.adapter.ChatContentAdapter;
import com.norritec.app.portable.kasirtoko.main.controller.ChatImageShowForm;
import com.norritec.app.portable.kasirtoko.model.ChatContent;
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

/**
 * Screen for a single room; mRoomUxid and mTo select the room on every request, and
 * chatContentAdapter is the one list model shared by the load, refresh, older-page, send and
 * delete paths.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Receives the temporary file that decodeFile writes; it is called synchronously inside
     * decodeFile and only after the file has been written and closed.
     */
    public interface OnCompress {
        void onFinish(File file);
    }
    /**
     * Receives the ChatContent built from a server's content_info after a send; it is not called
     * when the response lacks that field or is not JSON.
     */
    public interface OnChatContent {
        void onFinish(ChatContent chatContent);
    }

    /**
     * Marks the image picker's result so onActivityResult can tell it apart from other results.
     */
    private static final int REQUEST_CODE = 46460;

    Context mContext;

    ListView listView;
    ProgressView progressViewBottom;
    ChatContentAdapter chatContentAdapter;

    AppMessageReceiver appMessageReceiver;

    /**
     * Set when the intent carries room_uxid or to; without either, onCreate finishes instead of
     * loading.
     */
    boolean existsForOpen = false;
    /**
     * The literal "false" is the default when no otl_info is stored; onCreate finishes on it, and
     * getMyEmail returns an empty string for it because "false" is not a JSON object.
     */
    String otl_info_str = "false";
    /**
     * Compared with each item's sender to set isMe; when otl_info has no otl_email this is empty
     * and only items with an empty sender would match.
     */
    String myEmail = "";

    AppSettings appSettings;

    /**
     * Starts as a freshly generated id so it is never empty, and is replaced when the intent
     * carries room_uxid; it also prefixes the cache key used by dataLoad.
     */
    String mRoomUxid = "";
    /**
     * Recipient sent with every text and image post; stays empty when the intent has no to extra.
     */
    String mTo = "";

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is created late in onCreate, so the null check covers a destroy before it
        // was opened.
        if (appMessageReceiver != null) {
            appMessageReceiver.close();
        }
        if (appSettings != null) {
            // Clears the active-room marker so no stale room id stays stored after this screen is
            // gone.
            appSettings.saveString("chat_room_uxid_active", "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        mContext = this;

        // Fallback id, overwritten below when the intent supplies room_uxid; with only a to extra
        // the new room id is the one sent to the server.
        mRoomUxid = TimeFunc.generateId("ROOM");

        appSettings = new AppSettings(mContext);
        otl_info_str = appSettings.getString("otl_info", otl_info_str);
        // Parsed once here; the result is used to mark the user's own messages in every response
        // handler.
        myEmail = getMyEmail(otl_info_str);

        // Resizes the layout when the keyboard opens so the input row stays visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            if (!extras.isEmpty()) {
                if (extras.containsKey("room_uxid")) {
                    mRoomUxid = extras.getString("room_uxid");
                    existsForOpen = true;
                }
                if (extras.containsKey("to")) {
                    mTo = extras.getString("to");
                    existsForOpen = true;
                }
                if (extras.containsKey("title")) {
                    setTitle(extras.getString("title"));
                }
            }
        }

        // Written before any view setup so the marker is set for the room id actually in use,
        // after the intent extras have been applied.
        appSettings.saveString("chat_room_uxid_active", mRoomUxid);

        progressViewBottom = (ProgressView) findViewById(R.id.progressViewBottom);

        listView = (ListView) findViewById(R.id.listView);
        // Up-scrolling is the only trigger for paging; each event starts a new dataOlder request,
        // and down-scrolling does nothing.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
                dataOlder();
            }

            @Override
            public void onDownScrolling() {

            }
        });
        // The adapter starts empty; dataLoad fills it from the cache first and then from the
        // server.
        chatContentAdapter = new ChatContentAdapter(mContext, new LinkedList<ChatContent>());
        listView.setAdapter(chatContentAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning true below consumes the long press so no click is delivered as well.
                ChatContent chatContent = chatContentAdapter.getItem(i);
                chatContentOption(chatContent);
                return true;
            }
        });
        chatContentAdapter.setAction(new ChatContentAdapter.OnAction() {
            @Override
            public void onImageClick(ChatContent chatContent) {
                // A non-empty link takes precedence; otherwise the full image is shown from the
                // server's chat image folder using the item's image name.
                String link = chatContent.getLink();
                if (!TextUtils.isEmpty(link)) {
                    openLink(link);
                } else {
                    new ChatImageShowForm(mContext).open("https://chat-server.example/images/chat/" + chatContent.getImage());
                }
            }

            @Override
            public void onTextClick(ChatContent chatContent) {
                String link = chatContent.getLink();
                if (!TextUtils.isEmpty(link)) {
                    openLink(link);
                }
            }
        });

        ImageButton buttonAttach = (ImageButton) findViewById(R.id.buttonAttach);
        buttonAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When write permission is missing, only the permission request is shown and the
                // picker is not opened, so the user must tap again after granting it.
                boolean isPermissionWriteExternal = PermissionUtils.isPermissionWriteExternal(mContext);
                if (!isPermissionWriteExternal) {
                    PermissionUtils.openPermissionWriteExternal(mContext);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    try {
                        // A device with no picker for image content raises
                        // ActivityNotFoundException, which is ignored so the tap simply does
                        // nothing.
                        startActivityForResult(intent, REQUEST_CODE);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        });

        final EditText edtText = (EditText) findViewById(R.id.edtText);

        ImageButton buttonSend = (ImageButton) findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so a whitespace-only message counts as empty and sendChatContentText
                // sends nothing.
                String val = edtText.getText().toString().trim();
                sendChatContentText(val, new OnChatContent() {
                    @Override
                    public void onFinish(ChatContent chatContent) {
                        // Runs only after the server returns content_info, so a failed send leaves
                        // the typed text in place for another try.
                        chatContentAdapter.add(chatContent);
                        edtText.setText("");
                        // Scrolling to getCount, one past the last index, brings the newly
                        // appended item into view.
                        listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    }
                });
            }
        });

        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage appMessage) {
                // Only the REFRESH type with the CHAT name triggers a merge; other broadcasts are
                // ignored.
                if (appMessage.getType().equals("REFRESH") && appMessage.getName().equals("CHAT")) {
                    dataRefresh();
                }
            }
        });

        // finish does not stop the rest of onCreate, so dataLoad has already been started when the
        // otl_info check below also finishes the screen.
        if (existsForOpen) {
            dataLoad();
        } else {
            finish();
        }

        if (otl_info_str.equals("false")) {
            finish();
        }

    }

    /**
     * Silent background merge of the server's first page: no progress bar, no clearing of the
     * list, and a failed request changes nothing.
     */
    private void dataRefresh() {

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        client.post("https://chat-server.example/outlet/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = new String(responseBody);
                JSONObject json_obj;
                try {
                    json_obj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Even when the response is not JSON the list still scrolls to the bottom,
                    // since a refresh message signals new content.
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }

                try {
                    String contents = json_obj.getString("contents");
                    JSONArray contentsArray = new JSONArray(contents);
                    if (contentsArray.length() > 0) {
                        for (int i = contentsArray.length() - 1; i >= 0; i--) {
                            String content = contentsArray.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            // The same isMe rule as dataLoad, so refreshed rows render the same
                            // way as loaded ones.
                            if (chatContent.getFrom().equals(myEmail)) {
                                chatContent.setIsMe(true);
                            }
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                // Unlike dataLoad, new items are appended at the bottom, walking the
                                // array from its end so they keep dataLoad's order. Items already
                                // shown are replaced in place by uxid, so
                                // repeated refreshes never add a second row for the same uxid.
                                chatContentAdapter.add(chatContent);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }

                // Scrolls to the end after every merge, so an incoming message becomes visible.
                listView.smoothScrollToPosition(chatContentAdapter.getCount());

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    /**
     * Two-stage load: cached rows are painted at once from AppSettings, then the server's first
     * page replaces them and becomes the new cache.
     */
    private void dataLoad() {

        // The cache key is the room id plus a fixed suffix, so each room has its own stored
        // response; for room ROOM123 the key is ROOM123_chat_content_json.
        String chat_content_json = appSettings.getString(mRoomUxid + "_chat_content_json", "");
        if (!TextUtils.isEmpty(chat_content_json)) {
            JSONObject json_obj;
            try {
                json_obj = new JSONObject(chat_content_json);
            } catch (JSONException e) {
                e.printStackTrace();
                json_obj = null;
            }
            if (null != json_obj) {
                try {
                    String contents = json_obj.getString("contents");
                    JSONArray contentsArray = new JSONArray(contents);
                    if (contentsArray.length() > 0) {
                        // Each item goes to the top with addFirst, so the array order is reversed
                        // on screen: contents [A, B, C] shows C, B, A from top to bottom, with the
                        // first element at the bottom.
                        for (int i = 0; i < contentsArray.length(); i++) {
                            String content = contentsArray.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            if (chatContent.getFrom().equals(myEmail)) {
                                chatContent.setIsMe(true);
                            }
                            // The adapter starts empty on first load, so this update branch only
                            // matters for duplicate uxids inside one array, where the later entry
                            // replaces the earlier.
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
            if (chatContentAdapter.getCount() > 0) {
                // Jumps straight to the last row without animation, since this runs before the
                // server response arrives.
                listView.setSelection(chatContentAdapter.getCount() - 1);
            }
        }

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        client.post("https://chat-server.example/outlet/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The list is cleared before the body is parsed, so cached rows are dropped even
                // when the response then proves not to be JSON and the list stays empty.
                chatContentAdapter.clear();

                progressViewBottom.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject json_obj;
                try {
                    json_obj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }

                try {
                    String contents = json_obj.getString("contents");
                    JSONArray contentsArray = new JSONArray(contents);
                    if (contentsArray.length() > 0) {
                        // Same reversal as the cached pass above, so the server page and the
                        // cached page appear in the same order.
                        for (int i = 0; i < contentsArray.length(); i++) {
                            String content = contentsArray.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            if (chatContent.getFrom().equals(myEmail)) {
                                chatContent.setIsMe(true);
                            }
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                    // The raw response is cached only when its contents array parsed without a
                    // JSONException, since any such exception skips this line.
                    appSettings.saveString(mRoomUxid + "_chat_content_json", response);
                } catch (JSONException ignored) {
                }

                // Animated scroll to the end, after the rebuilt list is in place.
                listView.smoothScrollToPosition(chatContentAdapter.getCount());

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Failure hides the spinner and keeps whatever was painted from the cache.
                progressViewBottom.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Loads the page before the current top item; the top item's id is sent as last_id, so this
     * reads the adapter's first item and assumes the list is not empty.
     */
    private void dataOlder() {

        String last_id = chatContentAdapter.getFirstItem().getId();

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        params.put("last_id", last_id);
        client.post("https://chat-server.example/outlet/chat/chat_content_load_older/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressViewBottom.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject json_obj;
                try {
                    json_obj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    String contents = json_obj.getString("contents");
                    JSONArray contentsArray = new JSONArray(contents);
                    if (contentsArray.length() > 0) {
                        // addFirst in array order puts older items above the current top,
                        // reversed: with rows [X, Y] and contents [D, E], the list becomes E, D,
                        // X, Y.
                        for (int i = 0; i < contentsArray.length(); i++) {
                            String content = contentsArray.getString(i);
                            ChatContent chatContent = new ChatContent(content);
                            if (chatContent.getFrom().equals(myEmail)) {
                                chatContent.setIsMe(true);
                            }
                            // Items already shown are updated in place, so an overlapping page
                            // does not duplicate rows.
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                progressViewBottom.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Asks the server to delete one message by its uxid and removes it from the list only when the
     * server reports success.
     */
    private void dataDelete(final ChatContent chatContent) {

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.put("content_uxid", chatContent.getUxid());
        client.post("https://chat-server.example/outlet/chat/chat_content_delete/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressViewBottom.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject json_obj;
                try {
                    json_obj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    String message = json_obj.getString("message");
                    // The server's message is shown whenever it is present, whether the delete
                    // succeeded or not.
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException ignored) {
                }

                try {
                    String status = json_obj.getString("status");
                    // Only the exact status string "success" removes the row; any other status or
                    // a missing status field leaves it in the list.
                    if (status.equals("success")) {
                        chatContentAdapter.delete(chatContent.getUxid());
                    }
                } catch (JSONException ignored) {
                }

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                progressViewBottom.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Own messages get a menu that adds a delete entry; other people's messages only offer copy.
     */
    private void chatContentOption(final ChatContent chatContent) {

        int menu;
        if (chatContent.getIsMe()) {
            menu = R.menu.chat_activity_sheet_with_delete;
        } else {
            menu = R.menu.chat_activity_sheet;
        }

        new BottomSheet.Builder(this).sheet(menu)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.copy:
                                // Copy prefers the item's text; the image link is used only when
                                // the text is empty, and with neither the clipboard gets an empty
                                // string.
                                String imageLink = "";
                                if (!TextUtils.isEmpty(chatContent.getImage())) {
                                    imageLink = "https://chat-server.example/images/chat/" + chatContent.getImage();
                                }
                                String text = imageLink;
                                if (!TextUtils.isEmpty(chatContent.getText())) {
                                    // Outgoing text is passed through StringFunc.encodeString in
                                    // sendChatContentText, and here StringFunc.decodeString is
                                    // applied to the stored text before copying.
                                    text = StringFunc.decodeString(chatContent.getText());
                                }
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Pesan", text);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.delete:
                                // Deletion waits for the user's confirmation; choosing no does
                                // nothing.
                                new Confirm(mContext).open("Yakin ingin hapus pesan ?", new Confirm.OnConfirm() {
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
                })
                .show();

    }

    /**
     * Posts one text message for this room and recipient, and hands the server's stored item to
     * the callback; an empty string sends nothing and calls nothing.
     */
    private void sendChatContentText(String val, final OnChatContent onChatContent) {

        if (!TextUtils.isEmpty(val)) {
            AsyncHttpClient client = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.setCookieStore(myCookieStore);

            int mAppVersionCode = 306;

            RequestParams params = new RequestParams();
            params.put("app_code", "KTP");
            params.put("app_version", mAppVersionCode);
            params.put("to", mTo);
            params.put("room_uxid", mRoomUxid);
            // The text is sent through StringFunc.encodeString rather than as typed.
            params.put("text", StringFunc.encodeString(val));
            client.post("https://chat-server.example/outlet/chat/chat_add_text/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressViewBottom.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    progressViewBottom.setVisibility(View.GONE);

                    String response = new String(responseBody);
                    JSONObject json_obj;
                    try {
                        json_obj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // The callback runs only when content_info is present, so the caller adds
                        // a row only for messages the server acknowledged.
                        String content_info = json_obj.getString("content_info");
                        ChatContent chatContent = new ChatContent(content_info);
                        if (chatContent.getFrom().equals(myEmail)) {
                            chatContent.setIsMe(true);
                        }
                        onChatContent.onFinish(chatContent);
                    } catch (JSONException ignored) {
                    }

                    // The server's message is toasted after the callback, and is shown even when
                    // content_info was missing.
                    try {
                        String message = json_obj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException ignored) {
                    }

                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    progressViewBottom.setVisibility(View.GONE);

                }
            });
        }

    }

    /**
     * Uploads one image file as a multipart field; a path that does not exist sends nothing and
     * calls nothing.
     */
    private void sendChatContentImage(String filePath, final OnChatContent onChatContent) {

        File file = new File(filePath);
        if (file.exists()) {
            AsyncHttpClient client = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.setCookieStore(myCookieStore);
            // Both the connect and response timeouts are raised to 120000 ms, two minutes, because
            // an image upload can take longer than a text post.
            client.setTimeout(120000);
            client.setResponseTimeout(120000);

            int mAppVersionCode = 306;

            RequestParams params = new RequestParams();
            params.put("app_code", "KTP");
            params.put("app_version", mAppVersionCode);
            params.put("to", mTo);
            params.put("room_uxid", mRoomUxid);
            try {
                // If the file cannot be opened, the exception is ignored and the request is still
                // posted without the image field.
                params.put("image", file);
            } catch (FileNotFoundException ignored) {
            }
            client.post("https://chat-server.example/outlet/chat/chat_add_image/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressViewBottom.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    progressViewBottom.setVisibility(View.GONE);

                    String response = new String(responseBody);
                    JSONObject json_obj;
                    try {
                        json_obj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // As with text, the server's content_info becomes the new row, marked as
                        // the user's own when its sender matches myEmail.
                        String content_info = json_obj.getString("content_info");
                        ChatContent chatContent = new ChatContent(content_info);
                        if (chatContent.getFrom().equals(myEmail)) {
                            chatContent.setIsMe(true);
                        }
                        onChatContent.onFinish(chatContent);
                    } catch (JSONException ignored) {
                    }

                    try {
                        String message = json_obj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException ignored) {
                    }

                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    progressViewBottom.setVisibility(View.GONE);

                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations suppresses the transition when this screen leaves the
        // foreground.
        overridePendingTransition(0, 0);

        // Cleared while paused so the marker only names a room while this screen is in front;
        // onResume writes it back.
        appSettings.saveString("chat_room_uxid_active", "");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the marker for this room whenever the screen returns to the foreground.
        appSettings.saveString("chat_room_uxid_active", mRoomUxid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a picker result with RESULT_OK and data is handled; a cancelled pick or other
        // request codes do nothing.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final Uri uri = data.getData();
                try {
                    // The content Uri is turned into a file path because decodeFile and the upload
                    // both work on paths; an empty path sends nothing.
                    String filePath = FileUtils.getPath(mContext, uri);
                    if (!TextUtils.isEmpty(filePath)) {
                        // Images are shrunk to fit a 400x400 box before upload. Any failure in
                        // path lookup or scaling shows a short notice, and nothing is sent.
                        decodeFile(filePath, 400, 400, new OnCompress() {
                            @Override
                            public void onFinish(File file) {
                                // The compressed temporary file, not the original picture, is what
                                // gets uploaded.
                                sendChatContentImage(file.getAbsolutePath(), new OnChatContent() {
                                    @Override
                                    public void onFinish(ChatContent chatContent) {
                                        // The uploaded image is appended at the bottom and
                                        // scrolled into view, like a sent text.
                                        chatContentAdapter.add(chatContent);
                                        listView.smoothScrollToPosition(chatContentAdapter.getCount());
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "Gagal memproses gambar", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Decodes the image scaled to fit dstWidth by dstHeight, writes it as a file under the
     * external storage root, and passes that file to onCompress on the calling thread.
     */
    private void decodeFile(String filePath, int dstWidth, int dstHeight, OnCompress onCompress) {
        // Decode and scale the image
        try {
            Bitmap unscaledBitmap = ScalingUtilities.decodeFile(filePath, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.FIT);
            Bitmap scaledBitmap = null;
            // For a decoded bitmap already within the box, the sample sizes are its size over the
            // box: a 200x100 decode gives 0.5 and 0.25, and target sizes of 400 and 400 before the
            // floor.
            if ((unscaledBitmap.getWidth() <= dstWidth && unscaledBitmap.getHeight() <= dstHeight)) {
                float sampleSizeX = unscaledBitmap.getWidth() / (float) dstWidth;
                float sampleSizeY = unscaledBitmap.getHeight() / (float) dstHeight;
                float newSizeX = unscaledBitmap.getWidth() / sampleSizeX;
                float newSizeY = unscaledBitmap.getHeight() / sampleSizeY;
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, (int) Math.floor(newSizeX), (int) Math.floor(newSizeY), ScalingUtilities.ScalingLogic.FIT);
            } else {
                // A larger decode is scaled to the box with FIT, which keeps the aspect ratio
                // inside dstWidth by dstHeight.
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.FIT);
            }

            // Store to tmp file
            String extr = Environment.getExternalStorageDirectory().toString();
            // Temporary files go into a TEMP folder at the external storage root, which is why the
            // attach button checks write permission first.
            File mFolder = new File(extr + "/TEMP");
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            // Five random digits plus a fixed suffix, for example 48213atc.png; with only 100000
            // names, a new image can overwrite an older temporary file.
            String s = getRandomString(5) + "atc.png";

            File f = new File(mFolder.getAbsolutePath(), s);

            String strMyImagePath = f.getAbsolutePath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                // Written as JPEG at quality 75, which keeps uploads small at some loss of detail.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                fos.flush();
                fos.close();

                // The callback starts the upload while still inside this try, so an exception
                // thrown from it is caught and printed by the catches below.
                onCompress.onFinish(new File(strMyImagePath));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Covers a write or flush that throws before the first close; any error from this
                // close is ignored.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // The bitmap is recycled after the file is written, since the upload reads the file.
            // The outer catch takes every Throwable, including Errors such as OutOfMemoryError
            // while decoding, and then nothing is sent and a short notice is shown.
            scaledBitmap.recycle();
        } catch (Throwable ignored) {
            Toast.makeText(mContext, "Gagal memproses gambar", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds a string of the given length from decimal digits only; each character is drawn
     * independently, so repeats are possible.
     */
    private String getRandomString(int length) {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = length;
        int tempChar;
        String numbers = "0123456789";
        for (int i = 0; i < randomLength; i++) {
            tempChar = generator.nextInt(numbers.length());
            randomStringBuilder.append(numbers.charAt(tempChar));
        }
        return randomStringBuilder.toString();
    }

    private void openLink(String link) {
        // The intent resolves only by the view action, the parsed Uri and the browsable category,
        // so any app that opens such links may handle it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(link));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setComponent(null);
        browserIntent.setSelector(null);
        try {
            // With no app able to open the link, the exception is ignored and the tap does
            // nothing.
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Returns the otl_email value from the stored otl_info JSON, or an empty string when the text
     * is not a JSON object or the key is missing.
     */
    private String getMyEmail(String otl_json) {
        String out = "";
        JSONObject otlJson;
        try {
            otlJson = new JSONObject(otl_json);
        } catch (JSONException e) {
            otlJson = null;
        }
        if (null != otlJson) {
            try {
                out = otlJson.getString("otl_email");
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

}
