/*
 * Shows the outlet's chat inbox as a list, first from a cached server response kept in AppSettings
 * and then refreshed from the server, with older entries fetched by offset when the list is
 * scrolled down. Tapping an entry opens either a transaction chat or a room chat, depending on its
 * reference code, and remembers its uxid so that onResume can re-fetch that one inbox and then
 * update or remove it. A long press offers a bottom-sheet delete that asks for confirmation before
 * posting the deletion. The onLoad flag is shared by the full load and paging, so scroll events
 * start no page request while either is pending.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.ChatActivity;
import com.norritec.app.portable.kasirtoko.ChatTrxActivity;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ChatInboxAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.ChatInbox;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatInboxFragment extends Fragment {

    /**
     * Activity context, assigned in onCreate and again in onCreateView; used for settings, cookie
     * stores, intents, dialogs and toasts.
     */
    Context mContext;
    /**
     * Preference store holding the cached inbox response under "chat_inbox_list" and the outlet
     * info under "otl_info".
     */
    AppSettings appSettings;

    /**
     * progressViewTop is shown during the full reload, progressView during paging and deletion.
     */
    ProgressView progressViewTop, progressView;
    /**
     * Made visible when a full reload returns an empty inbox array and hidden when it returns
     * entries; paging leaves it untouched.
     */
    ImageView imageEmpty;

    ChatInboxAdapter chatInboxAdapter;
    /**
     * Incremented on each dataLoad call; a failed request calls dataLoad again only while the
     * count is below 3, e.g. failures at counts 1 and 2 retry, a failure at count 3 stops.
     */
    int retryCount = 0;

    /**
     * Raw outlet-info JSON from settings; the default "false" is not a JSON object, so getMyEmail
     * returns "" when nothing is stored.
     */
    String otl_info_str = "false";
    /**
     * Outlet email parsed from otl_info, empty when the info is missing or has no otl_email key.
     */
    String myEmail = "";
    /**
     * Uxid of the last tapped entry; once non-empty, every onResume re-fetches that entry, which
     * covers returning from the chat screen.
     */
    String inboxUxidSelected = "";
    /**
     * True while a full load or page request is in flight; both success and failure callbacks
     * clear it.
     */
    boolean onLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets this fragment receive options-menu callbacks; onOptionsItemSelected accepts every
        // item without acting on it.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // Settings must exist before dataLoad runs at the end of this method, because dataLoad
        // reads the cache through it.
        appSettings = new AppSettings(mContext);
        otl_info_str = appSettings.getString("otl_info", otl_info_str);
        myEmail = getMyEmail(otl_info_str);

        // The host activity must be a PosActivity, otherwise this cast throws a
        // ClassCastException.
        PosActivity activity = (PosActivity) getActivity();
        activity.setActionBarTitle("Inbox Chat");
        
        /** Creating the layout */
        View layout = inflater.inflate(R.layout.chat_inbox_fragment, container, false);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /** Component */
        progressViewTop = (ProgressView) layout.findViewById(R.id.progressViewTop);
        progressView = (ProgressView) layout.findViewById(R.id.progressView);
        imageEmpty = (ImageView) layout.findViewById(R.id.imageEmpty);

        // LIST
        ListView listView = (ListView) layout.findViewById(R.id.listView);
        // Only downward scrolling pages, and only when no load is pending, so repeated scroll
        // events do not stack requests.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                if (!onLoad) {
                    dataLoadOlder();
                }
            }
        });

        // The adapter starts empty; dataLoad fills it from the cache and then from the server.
        chatInboxAdapter = new ChatInboxAdapter(mContext, R.layout.chat_inbox_adapter, new LinkedList<ChatInbox>());
        listView.setAdapter(chatInboxAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatInbox chatInbox = chatInboxAdapter.getItem(position);
                // Stored before the chat screen opens, so onResume can refresh this entry when the
                // user comes back.
                inboxUxidSelected = chatInbox.getUxid();

                // Entries with reference code "TRX" open the transaction chat with the referenced
                // uxid; any other code opens the room chat with the room uxid.
                if (chatInbox.getRefCode().equals("TRX")) {
                    Intent intent = new Intent(mContext, ChatTrxActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("trx_uxid", chatInbox.getRefUxid());
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("room_uxid", chatInbox.getRoomUxid());
                    mContext.startActivity(intent);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatInbox chatInbox = chatInboxAdapter.getItem(position);
                chatInboxOption(chatInbox);
                // Returning true consumes the long press, so the item-click handler does not also
                // open the chat.
                return true;
            }
        });

        dataLoad();

        return layout;
    }

    /**
     * Builds a bottom sheet from the inbox menu resource; the chosen ChatInbox is captured so the
     * confirm callback deletes that same entry.
     */
    private void chatInboxOption(final ChatInbox chatInbox) {
        Activity activity = getActivity();
        BottomSheet.Builder builder = new BottomSheet.Builder(activity);
        builder.sheet(R.menu.chat_inbox_fragment_sheet).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the delete item is handled; any other sheet item does nothing.
                switch (which) {
                    case R.id.delete:
                        Confirm confirm = new Confirm(mContext);
                        confirm.open("Yakin ingin hapus inbox ?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                // The server deletion is sent only after the user confirms;
                                // choosing no leaves the list unchanged.
                                dataDelete(chatInbox);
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
     * Shows the cached inbox first for an immediate list, then posts a fresh request from offset 0
     * whose response replaces the list and the cache.
     */
    private void dataLoad() {
        String cache = appSettings.getString("chat_inbox_list", "");
        if (!TextUtils.isEmpty(cache)) {

            try {
                // The cache holds the whole server response saved on success, so it is parsed with
                // the same "inboxs" key; a malformed cache is skipped silently and the request
                // still goes out.
                JSONObject jsonObject = new JSONObject(cache);
                String chat_inbox_list = jsonObject.getString("inboxs");
                JSONArray jsonArray = new JSONArray(chat_inbox_list);

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String inboxString = jsonArray.getString(i);
                        ChatInbox chatInbox = new ChatInbox(inboxString);
                        // Entries are merged by uxid: an existing uxid is updated in place, a new
                        // one is appended.
                        boolean exists = chatInboxAdapter.exists(chatInbox.getUxid());
                        if (exists) {
                            chatInboxAdapter.update(chatInbox);
                        } else {
                            chatInboxAdapter.add(chatInbox);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }

        // Set before the request so scroll-triggered paging waits until this load finishes or
        // fails.
        onLoad = true;
        retryCount++;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // last_count 0 asks for the newest page; dataLoadOlder sends the current item count as the
        // offset instead.
        params.put("last_count", 0);
        client.post("https://kasir-server.example/outlet/chat/chat_inbox_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressViewTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                onLoad = false;
                // The list is cleared before parsing, so the cached entries shown earlier are
                // replaced by the server's list rather than merged with it.
                chatInboxAdapter.clear();
                progressViewTop.setVisibility(View.GONE);
                String responseStr = new String(response);
                JSONObject responseObject;
                try {
                    responseObject = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    String chat_inbox_list = responseObject.getString("inboxs");
                    JSONArray jsonArray = new JSONArray(chat_inbox_list);

                    // An empty array shows the empty image; any entries hide it.
                    if (jsonArray.length() > 0) {
                        for (int i2 = 0; i2 < jsonArray.length(); i2++) {
                            String inboxString = jsonArray.getString(i2);
                            ChatInbox chatInbox = new ChatInbox(inboxString);
                            boolean exists = chatInboxAdapter.exists(chatInbox.getUxid());
                            if (exists) {
                                chatInboxAdapter.update(chatInbox);
                            } else {
                                chatInboxAdapter.add(chatInbox);
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    } else {
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    // The raw response is cached only after the array parsed, so the next dataLoad
                    // can show it at once.
                    appSettings.saveString("chat_inbox_list", responseStr);
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {
                onLoad = false;
                progressViewTop.setVisibility(View.GONE);
                // Retries go through dataLoad itself, which re-reads the cache and increments
                // retryCount before posting again.
                if (retryCount < 3) dataLoad();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Requests the next page using the number of loaded items as the offset, e.g. 20 items shown
     * gives last_count 20; results are merged but neither cached nor retried on failure.
     */
    private void dataLoadOlder() {
        onLoad = true;
        int last_count = chatInboxAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", last_count);
        client.post("https://kasir-server.example/outlet/chat/chat_inbox_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                onLoad = false;
                progressView.setVisibility(View.GONE);
                String responseStr = new String(response);
                JSONObject responseObject;
                try {
                    responseObject = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    String chat_inbox_list = responseObject.getString("inboxs");
                    JSONArray jsonArray = new JSONArray(chat_inbox_list);

                    if (jsonArray.length() > 0) {
                        for (int i2 = 0; i2 < jsonArray.length(); i2++) {
                            String inboxString = jsonArray.getString(i2);
                            ChatInbox chatInbox = new ChatInbox(inboxString);
                            // Entries already in the list are updated rather than duplicated, so
                            // overlapping pages do not repeat rows.
                            boolean exists = chatInboxAdapter.exists(chatInbox.getUxid());
                            if (exists) {
                                chatInboxAdapter.update(chatInbox);
                            } else {
                                chatInboxAdapter.add(chatInbox);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {
                onLoad = false;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Also runs on first display, where the empty selection skips the request.
        if (!TextUtils.isEmpty(inboxUxidSelected)) {
            chatInboxInfo(inboxUxidSelected);
        }
    }

    /**
     * Re-fetches a single inbox by uxid: an "inbox_info" value of "false" removes that uxid from
     * the list, anything else is parsed and passed to the adapter's update; failures are ignored.
     */
    private void chatInboxInfo(final String chatInboxUxid){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("inbox_uxid", chatInboxUxid);
        client.post("https://kasir-server.example/outlet/chat/chat_inbox_info/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String responseStr = new String(response);
                JSONObject responseObject;
                try {
                    responseObject = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    String inbox_info_str = responseObject.getString("inbox_info");
                    // The server signals a missing inbox with the literal string "false" instead
                    // of an object.
                    if (inbox_info_str.equals("false")) {
                        chatInboxAdapter.delete(chatInboxUxid);
                    } else {
                        ChatInbox chatInbox = new ChatInbox(inbox_info_str);
                        chatInboxAdapter.update(chatInbox);
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Returns "" when the text is not a JSON object or lacks otl_email, since the JSONException is
     * swallowed and the initial value remains.
     */
    private String getMyEmail(String otl_info_str){
        String myEmail = "";
        try {
            JSONObject jsonObject = new JSONObject(otl_info_str);
            myEmail = jsonObject.getString("otl_email");
        } catch (JSONException e) {

        }
        return myEmail;
    }

    /**
     * Posts the deletion for one inbox uxid and removes it from the list only on a success status.
     */
    private void dataDelete(final ChatInbox chatInbox) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("inbox_uxid", chatInbox.getUxid());
        client.post("https://kasir-server.example/outlet/chat/chat_inbox_delete/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                progressView.setVisibility(View.GONE);
                String responseString = new String(response);
                JSONObject rootObject;
                try {
                    rootObject = new JSONObject(responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    // The server's message is toasted whenever present, whether the deletion
                    // succeeded or not.
                    String message = rootObject.getString("message");
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {

                }

                try {
                    String status = rootObject.getString("status");
                    // Only the exact status "success" removes the entry locally; any other status
                    // leaves the list as it was.
                    if (status.equals("success")) {
                        chatInboxAdapter.delete(chatInbox.getUxid());
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu item as handled here without any action.
        return true;
    }
}
