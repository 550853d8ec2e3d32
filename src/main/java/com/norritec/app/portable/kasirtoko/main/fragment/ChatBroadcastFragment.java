/*
 * Shows the broadcast chat room as a list of messages. The list is filled first from a JSON reply
 * cached in settings and then from the chat server; newer messages are merged in when a refresh
 * message arrives, and older ones when the user scrolls up. onCreateView builds the list, adapter
 * and listeners, marks the room active, opens the message receiver and then calls dataLoad.
 * dataRefresh is reached only from the receiver callback, and dataOlder only from the scroll
 * listener. All three loaders post the room id, parse a "contents" array of item strings and merge
 * them into the one shared adapter by uxid.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ChatContentAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.ChatImageShowForm;
import com.norritec.app.portable.kasirtoko.model.ChatContent;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBroadcastFragment extends Fragment {

    /**
     * The hosting activity, set in onCreate and again in onCreateView. It backs the settings,
     * cookie stores, clipboard, toasts and image viewer.
     */
    Context mContext;
    AppSettings appSettings;
    ProgressView progressViewBottom;
    ListView listView;
    ChatContentAdapter chatContentAdapter;
    /**
     * Null until the first onCreateView, which is why onDestroy checks it before closing.
     */
    AppMessageReceiver appMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the options-menu callbacks below for this fragment.
        setHasOptionsMenu(true);
    }

    public void onDestroy() {
        super.onDestroy();
        if (appMessageReceiver != null) appMessageReceiver.close();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // The cast requires the host to be a PosActivity; any other activity makes it throw
        // ClassCastException.
        PosActivity mainActivity = (PosActivity) getActivity();
        mainActivity.setActionBarTitle("Broadcast");
        final View rootView = inflater.inflate(R.layout.chat_broadcast_fragment, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Records "broadcast" as the active room id, the same value every request here sends as
        // content_room_uxid.
        appSettings.saveString("chat_room_uxid_active", "broadcast");

        progressViewBottom = (ProgressView)rootView.findViewById(R.id.progressViewBottom);

        Switch swNotifyBroadcast = (Switch) rootView.findViewById(R.id.swNotifyBroadcast);
        // Reads false when the key was never saved. Each toggle writes the new state straight back
        // under the same key, so the switch and the setting stay in step.
        swNotifyBroadcast.setChecked(appSettings.getBoolean("sw_notify_broadcast", false));
        swNotifyBroadcast.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch buttonView, boolean isChecked) {

                appSettings.saveBoolean("sw_notify_broadcast", isChecked);

            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

                // Every upward scroll event posts a new older-messages request, and none waits for
                // the previous one.
                dataOlder();

            }

            @Override
            public void onDownScrolling() { }
        });

        // The adapter starts empty; dataLoad fills it from the cache and then from the server.
        chatContentAdapter = new ChatContentAdapter(mContext, new LinkedList<ChatContent>());
        listView.setAdapter(chatContentAdapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                ChatContent chatContent = chatContentAdapter.getItem(position);
                chatContentOption(chatContent);

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        chatContentAdapter.setAction(new ChatContentAdapter.OnAction() {
            @Override
            public void onImageClick(ChatContent chatContent) {

                // A link takes precedence over the image. Without a link, the image name is
                // appended to the image base URL and shown in ChatImageShowForm. If no app can
                // open the link, the exception is only printed and the user sees nothing.
                String link = chatContent.getLink();
                if (!TextUtils.isEmpty(link)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    try { startActivity(intent); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
                } else {
                    new ChatImageShowForm(mContext).open("https://chat-server.example/images/chat/" + chatContent.getImage());
                }

            }

            @Override
            public void onTextClick(ChatContent chatContent) {

                String link = chatContent.getLink();
                // Text taps do nothing unless the message carries a link.
                if (!TextUtils.isEmpty(link)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    try { startActivity(intent); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
                }

            }
        });

        // A receiver is opened on every onCreateView; the previous one is closed first and the
        // last in onDestroy. Its callback touches the list and adapter built here.
        if (appMessageReceiver != null) appMessageReceiver.close();
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage message) {
                // Only a message of type "REFRESH" named "CHAT" triggers a reload; every other
                // message is ignored.
                if (message.getType().equals("REFRESH") && message.getName().equals("CHAT")) {

                    dataRefresh();

                }
            }
        });

        // Called after the receiver is open, so a refresh message can already trigger dataRefresh
        // while this load is still in flight.
        dataLoad();

        return rootView;

    }

    private void chatContentOption(final ChatContent chatContent) {

        Activity activity = getActivity();
        // The sheet is built from a menu resource, so `which` is the id of the chosen menu item.
        new BottomSheet.Builder(activity).sheet(R.menu.chat_activity_sheet).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case R.id.copy: {

                        // Decoded text wins over the image. With image "a.jpg" and empty text, the
                        // clipboard gets the base URL plus "a.jpg"; with both set, it gets the
                        // text; with neither set, it gets an empty string.
                        String image = "";
                        if (!TextUtils.isEmpty(chatContent.getImage())) image = "https://chat-server.example/images/chat/" + chatContent.getImage();
                        String text = image;
                        if (!TextUtils.isEmpty(chatContent.getText())) text = StringFunc.decodeString(chatContent.getText());

                        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Pesan", text);
                        // Replaces whatever the clipboard held before.
                        clipboardManager.setPrimaryClip(clip);

                        Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();

                        break;
                    }

                }

            }
        }).show();
    }

    /**
     * Merges the server's first page into the current list without clearing it. It shows no
     * progress indicator and does not store the reply, so the cache keeps the last reply saved by
     * dataLoad.
     */
    private void dataRefresh() {

        AsyncHttpClient client = new AsyncHttpClient();

        // A fresh client is made per request. It shares cookies through the library's persistent
        // cookie store, which is backed by the context.
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", "broadcast");

        client.post("https://" + "chat-server.example" + "/outlet/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                JSONObject jsonObject = null;

                // If the reply is not a JSON object, nothing is merged, but the list is still
                // scrolled to the end.
                try { jsonObject = new JSONObject(response); } catch (JSONException e) { e.printStackTrace(); listView.smoothScrollToPosition(chatContentAdapter.getCount()); return; }

                try {
                    String jsonContent = jsonObject.getString("contents");
                    JSONArray jsonArray = new JSONArray(jsonContent);
                    if (jsonArray.length() > 0) {
                        for (int i = jsonArray.length() - 1; i >= 0 ; i--) {
                            String item = jsonArray.getString(i);
                            ChatContent chatContent = new ChatContent(item);
                            // Matching on uxid means a message already on screen is updated in
                            // place, so repeated refreshes do not duplicate it.
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.add(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {
                }

                // getCount is one past the last index, so this animates the list to its bottom.
                listView.smoothScrollToPosition(chatContentAdapter.getCount());

            }

            // On failure the list is left as it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Works in two phases. It first rebuilds the list synchronously from the cached reply, then
     * posts the same request as dataRefresh and, on a good reply, replaces the list and the cache.
     */
    private void dataLoad() {

        // An empty default means nothing is cached yet, and the method goes straight to the server
        // request.
        String jsonString = appSettings.getString("broadcast_chat_content_json", "");
        if (!TextUtils.isEmpty(jsonString)) {

            JSONObject jsonObject = null;

            // An unreadable cached reply leaves jsonObject null, so the merge is skipped and only
            // the server request runs.
            try { jsonObject = new JSONObject(jsonString); } catch (JSONException e) { e.printStackTrace(); jsonObject = null; }

            try {
                if (jsonObject != null) {
                    String jsonContent = jsonObject.getString("contents");
                    JSONArray jsonArray = new JSONArray(jsonContent);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length() ; i++) {
                            String item = jsonArray.getString(i);
                            ChatContent chatContent = new ChatContent(item);
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                // Each unseen item goes to the head, so array order is reversed on
                                // screen: [a, b, c] shows as c, b, a. dataRefresh walks the array
                                // backwards and appends with add, giving the same order.
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }

            // Jumps to the last row without animation. The count check keeps an empty list from
            // being asked to select -1.
            if (chatContentAdapter.getCount() > 0) listView.setSelection(chatContentAdapter.getCount() - 1);


        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", "broadcast");

        client.post("https://" + "chat-server.example" + "/outlet/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The bottom progress view is shown for the request and hidden again in both
                // onSuccess and onFailure.
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressViewBottom.setVisibility(View.GONE);
                String jsonString = new String(responseBody);
                JSONObject jsonObject = null;
                // If the reply is not a JSON object, the list built from the cache stays as it is
                // and is only scrolled to the end.
                try { jsonObject = new JSONObject(jsonString); } catch (JSONException e) { e.printStackTrace(); listView.smoothScrollToPosition(chatContentAdapter.getCount()); return; }
                try {
                    String jsonContent = jsonObject.getString("contents");
                    JSONArray jsonArray = new JSONArray(jsonContent);
                    // The list is cleared only once "contents" parses as an array, so a reply that
                    // is not JSON keeps the messages already shown.
                    chatContentAdapter.clear();
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length() ; i++) {
                            String item = jsonArray.getString(i);
                            ChatContent chatContent = new ChatContent(item);
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                    // The reply is cached only after every item parses. If an item fails, the list
                    // is already cleared and holds just the items before it, and the previous
                    // cache is kept.
                    appSettings.saveString("broadcast_chat_content_json", jsonString);
                } catch (JSONException e) {

                }
                // Scrolls to the bottom even when the array was empty or parsing stopped early.
                listView.smoothScrollToPosition(chatContentAdapter.getCount());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressViewBottom.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Sends the id (not the uxid) of the item at the head of the list as last_id. Each new item in
     * the reply is pushed to the head, so a reply [x, y] ends up above the old head as y, x.
     * Nothing is cached and the list is not scrolled.
     */
    private void dataOlder() {

        String id = chatContentAdapter.getFirstItem().getId();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("content_room_uxid", "broadcast");
        params.put("last_id", id);
        client.post("https://" + "chat-server.example" + "/outlet/chat/chat_content_load_older/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressViewBottom.setVisibility(View.GONE);
                String jsonString = new String(responseBody);
                JSONObject jsonObject = null;
                // Unlike the other two loaders, a non-JSON reply returns here without scrolling
                // the list.
                try { jsonObject = new JSONObject(jsonString); } catch (JSONException e) { e.printStackTrace(); return; }
                try {
                    String jsonContent = jsonObject.getString("contents");
                    JSONArray jsonArray = new JSONArray(jsonContent);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length() ; i++) {
                            String item = jsonArray.getString(i);
                            ChatContent chatContent = new ChatContent(item);
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only the progress view is hidden; the list and head item are
                // unchanged, so the next upward scroll sends the same last_id.
                progressViewBottom.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reports every item as handled without acting on any of them.
        return true;
    }

}
