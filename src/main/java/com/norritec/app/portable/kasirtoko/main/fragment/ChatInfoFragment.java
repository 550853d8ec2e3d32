/*
 * Shows the "ktp_info" chat room as a scrolling message list. onCreateView builds the views,
 * restores the notify switch and calls dataLoad. dataLoad first fills the ChatContentAdapter from
 * a server reply cached in AppSettings, then replaces it with the server's first page and caches
 * that reply. Scrolling up calls dataOlder, which sends the topmost message's id to the
 * older-content endpoint and prepends what comes back. A REFRESH/CHAT broadcast calls dataRefresh,
 * which merges the first page into the list by uxid without clearing it. All loaders share the
 * adapter, the ListView and the bottom progress view, and a long press on a message offers to copy
 * it to the clipboard.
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

public class ChatInfoFragment extends Fragment{

    ListView listView;
    /**
     * Holds every message shown; all three loaders match incoming items against it by uxid and
     * update an existing entry instead of adding a duplicate.
     */
    ChatContentAdapter chatContentAdapter;
    /**
     * Visible while a dataLoad or dataOlder request is running; dataRefresh never touches it.
     */
    ProgressView progressViewBottom;

    // REFRESH OR OTHER MESSAGE
    AppMessageReceiver appMessageReceiver;

    Context mContext;
    /**
     * Created in onCreateView; it stores the active room marker, the notify switch state and the
     * cached first-page reply.
     */
    AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opts the fragment into options-menu callbacks, so onCreateOptionsMenu and
        // onOptionsItemSelected are called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Closing the receiver here stops REFRESH broadcasts from calling dataRefresh once the
        // fragment is destroyed.
        super.onDestroy();

        // REFRESH OR OTHER MESSAGE
        if(appMessageReceiver != null) appMessageReceiver.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own; only the superclass behaviour runs.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Context and AppSettings are set first because the listeners, the receiver and dataLoad
        // below all read them.
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        ((PosActivity) getActivity())
                .setActionBarTitle("Informasi");

        // The layout must contain progressViewBottom, swNotify and listView, which are looked up
        // below.
        View rootView = inflater.inflate(R.layout.chat_info_fragment, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // SAVE NOW ACTIVE
        appSettings.saveString("chat_room_uxid_active", "ktp_info");

        progressViewBottom = (ProgressView) rootView.findViewById(R.id.progressViewBottom);

        Switch mSwitch = (Switch) rootView.findViewById(R.id.swNotify);
        // The notify flag defaults to on when it has never been saved, and each toggle is written
        // back at once.
        mSwitch.setChecked(appSettings.getBoolean("sw_notify_ktp_info", true));
        mSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch checkBox, boolean isChecked) {
                appSettings.saveBoolean("sw_notify_ktp_info", isChecked);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);
        // Each upward scroll calls dataOlder; downward scrolling does nothing here.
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
        chatContentAdapter = new ChatContentAdapter(mContext, new LinkedList<ChatContent>());
        listView.setAdapter(chatContentAdapter);
        // Returning true consumes the long press, so it is not also handled as an ordinary click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ChatContent chatContent = chatContentAdapter.getItem(position);
                chatContentOption(chatContent);
                return true;
            }
        });
        chatContentAdapter.setAction(new ChatContentAdapter.OnAction() {
            @Override
            public void onImageClick(ChatContent chatContent) {
                // A message with a link opens that link in whatever app handles ACTION_VIEW;
                // otherwise the image name is appended to the chat image URL and shown in
                // ChatImageShowForm.
                String path = chatContent.getLink();
                if (!TextUtils.isEmpty(path)) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(path));
                    try {
                        // If no app can handle the link, the exception is only logged and the user
                        // sees nothing.
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    new ChatImageShowForm(mContext).open("https://pos-server.example/images/chat/" + chatContent.getImage());
                }
            }

            @Override
            public void onTextClick(ChatContent chatContent) {
                // Text taps act only when the message carries a link; plain text does nothing.
                String path = chatContent.getLink();
                if (!TextUtils.isEmpty(path)) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(path));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // REFRESH OR OTHER MESSAGE
        if(appMessageReceiver != null) appMessageReceiver.close();
        // Any earlier receiver is closed first because onCreateView can run again on the same
        // fragment, which would otherwise leave two listeners each calling dataRefresh.
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage message) {
                // Only a message of type REFRESH named CHAT reloads; every other broadcast is
                // ignored.
                if (message.getType().equals("REFRESH") &&
                        message.getName().equals("CHAT")) {
                    dataRefresh();
                }
            }
        });

        // Runs last, after the adapter, list and progress view exist, since both the cached load
        // and the server callbacks write to them.
        dataLoad();

        return rootView;
    }

    /**
     * Builds a bottom sheet from the chat_activity_sheet menu; only the copy item is handled, and
     * any other choice is ignored.
     */
    private void chatContentOption(ChatContent chatContent) {
        Activity activity = getActivity();
        new BottomSheet.Builder(activity)
                .sheet(R.menu.chat_activity_sheet)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Detection current clicked item
                        if(which == R.id.copy) {
                            // COPY TEXT TO CLIPBOARD
                            String imageText = "";
                            // The copied text is the decoded message text when there is any,
                            // otherwise the full image URL; if both are empty the clipboard
                            // receives an empty string.
                            if (!TextUtils.isEmpty(chatContent.getImage())) {
                                imageText = "https://pos-server.example/images/chat/" + chatContent.getImage();
                            }

                            String text = "";
                            if (!TextUtils.isEmpty(chatContent.getText())) {
                                text = StringFunc.decodeString(chatContent.getText());
                            } else {
                                text = imageText;
                            }

                            ClipboardManager clipboard = (ClipboardManager)
                                    mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The label only describes the clip; the clip's content is plain text.
                            ClipData clip = ClipData.newPlainText("Pesan", text);
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    // DATA REFRESH (NOT FIRST AND NOT OLDER)
    private void dataRefresh() {
        // Each call builds its own client and attaches a PersistentCookieStore, so cookies the
        // library kept from earlier requests are sent with this one.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", "ktp_info");

        // Uses the same first-page endpoint as dataLoad, but the reply is merged into the current
        // list instead of replacing it, and it is not written to the cache.
        client.post("https://pos-server.example/outlet/chat/chat_content_load_first/", params,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header,
                                  byte[] responseBody) {

                // REFRESH DATA, NOT CLEAR

                String response = new String(responseBody);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Even a reply that is not JSON scrolls the list to the bottom.
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }
                try {
                    String chatContentsJson = jsonObj.getString("contents");

                    JSONArray jArray = new JSONArray(chatContentsJson);
                    if (jArray.length() > 0){
                        // Walks the array from its end down to element 0 and appends each item, so
                        // element 0 lands at the bottom. Example: list [x] and reply [c, b, a]
                        // give [x, a, b, c]; an item whose uxid is already listed is updated in
                        // place instead.
                        for (int i = jArray.length() - 1; i >= 0; i--) {
                            String jsonStr = jArray.getString(i);
                            ChatContent chatContent = new ChatContent(jsonStr);
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.add(chatContent);
                            }
                        }
                    }

                } catch (JSONException e) {
                }

                // A missing contents key or a bad element stops the merge at that point and keeps
                // what was already added; the list still scrolls to the bottom.
                listView.smoothScrollToPosition(chatContentAdapter.getCount());
            }

            // A failure leaves the list unchanged and shows no message.
            @Override
            public void onFailure(int statusCode, Header[] header,
                                  byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
            }

        });
    }

    // FIRST TIME DATA
    private void dataLoad() {
        // DATA PREV
        String chatContentsJson = appSettings.getString("ktp_info_chat_content_json", "");
        // The cache holds a whole earlier server reply, so it is read the same way: a contents
        // array of message JSON strings. A missing or unreadable cache leaves the list empty until
        // the server answers.
        if (!TextUtils.isEmpty(chatContentsJson)) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(chatContentsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObj != null) {
                try {
                    String dString = jsonObj.getString("contents");

                    JSONArray jArray = new JSONArray(dString);
                    if (jArray.length() > 0){
                        // addFirst on each element in turn puts element 0 at the bottom. Example:
                        // contents [c, b, a] gives the list [a, b, c], with c shown last.
                        for (int i = 0; i < jArray.length(); i++) {
                            String jsonStr = jArray.getString(i);
                            ChatContent chatContent = new ChatContent(jsonStr);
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


            if (chatContentAdapter.getCount() > 0) {
                // setSelection jumps straight to the last message without animation, so the cached
                // list opens already at the bottom.
                listView.setSelection(chatContentAdapter.getCount()-1);
            }
        }


        // LOAD DATA
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", "ktp_info");

        // The request is sent even when cached messages were shown, and those cached messages stay
        // visible until the reply arrives.
        client.post("https://pos-server.example/outlet/chat/chat_content_load_first/", params,new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                // The bottom progress view stays visible until onSuccess or onFailure hides it.
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header,
                                  byte[] responseBody) {

                progressViewBottom.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON keeps the current list and scrolls to its end.
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }
                try {
                    String chatContentsJson = jsonObj.getString("contents");

                    JSONArray jArray = new JSONArray(chatContentsJson);
                    // The list is cleared only once "contents" parses as an array, so a reply that
                    // is not JSON keeps the cached messages shown.
                    chatContentAdapter.clear();
                    if (jArray.length() > 0){
                        // Same ordering as the cache load: addFirst on each element leaves element
                        // 0 at the bottom.
                        for (int i = 0; i < jArray.length(); i++) {
                            String jsonStr = jArray.getString(i);
                            ChatContent chatContent = new ChatContent(jsonStr);
                            if (chatContentAdapter.exists(chatContent.getUxid())) {
                                chatContentAdapter.update(chatContent);
                            } else {
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }

                    // The raw reply is cached only after every element has parsed, so the next
                    // dataLoad starts from the latest complete first page.
                    appSettings.saveString("ktp_info_chat_content_json", response);

                } catch (JSONException e) {
                }

                listView.smoothScrollToPosition(chatContentAdapter.getCount());
            }

            @Override
            public void onFailure(int statusCode, Header[] header,
                                  byte[] errorResponse, Throwable e) {
                // On failure only the progress view is hidden; the list keeps whatever the cache
                // provided.
                progressViewBottom.setVisibility(View.GONE);
            }

        });
    }

    // OLDER
    private void dataOlder() {
        // SEE FROM FIRST CONTENT
        String last_id = chatContentAdapter.getFirstItem().getId();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", "ktp_info");
        // ID OF THE FIRST CONTENT AS LAST_ID
        params.put("last_id", last_id);

        // The older-content endpoint receives the room and the topmost message's id, and its reply
        // has the same contents layout as the first page.
        client.post("https://pos-server.example/outlet/chat/chat_content_load_older/", params,new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header,
                                  byte[] responseBody) {

                progressViewBottom.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON hides the progress view and changes nothing else;
                    // unlike the other loaders, the list is not scrolled.
                    return;
                }

                try {
                    String chatContentsJson = jsonObj.getString("contents");

                    JSONArray jArray = new JSONArray(chatContentsJson);
                    if (jArray.length() > 0){
                        // addFirst on each element in turn puts the reply's last element at the
                        // very top. Example: list [a, b] and reply [y, z] give [z, y, a, b].
                        for (int i = 0; i < jArray.length(); i++) {
                            String jsonStr = jArray.getString(i);
                            ChatContent chatContent = new ChatContent(jsonStr);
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
            public void onFailure(int statusCode, Header[] header,
                                  byte[] errorResponse, Throwable e) {
                // A failure only hides the progress view; the next upward scroll calls dataOlder
                // again.
                progressViewBottom.setVisibility(View.GONE);
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled without any action, so the event is not passed
        // on.
        return true;
    }
}
