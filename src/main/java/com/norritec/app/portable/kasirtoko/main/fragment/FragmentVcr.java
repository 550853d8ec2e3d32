/*
 * Shows a pageable list of vouchers fetched by POST from the outlet server, filtered by an
 * optional provider and search text, and handles the agent account menus around it. onCreateView
 * reads the stored login and agent info, then wires two popup menus, the provider picker, the
 * search box, an endless-scroll listener and the list adapter, and finally calls vcrLoad. vcrLoad
 * and vcrSearch fetch a first page and replace the list, while vcrOlder and vcrSearchOlder append
 * the next page, using the current row count as the offset. All request callbacks share
 * searchText, mProvider, onSearch and listGeneration: onSearch stops typing from starting
 * overlapping requests, sendIfChanged catches up with text typed in the meantime, and
 * listGeneration lets vcrOlder drop pages that belong to an older list.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.ChatActivity;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.VcrJualRecyclerAdapter;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerServiceViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.OtlAgenLoginForm;
import com.norritec.app.portable.kasirtoko.main.controller.OtlAgenRegisterForm;
import com.norritec.app.portable.kasirtoko.main.controller.OtlChangePasswordForm;
import com.norritec.app.portable.kasirtoko.main.controller.OtlChangePinForm;
import com.norritec.app.portable.kasirtoko.main.controller.OtlLostPasswordForm;
import com.norritec.app.portable.kasirtoko.main.controller.ProviderPickModal;
import com.norritec.app.portable.kasirtoko.main.controller.VcrPlnDetailViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.VcrPulsaDetailViewForm;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Vcr;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views are built in onCreateView, so every request method and callback below needs
 * onCreateView to have run first; they use progressView, recyclerView, vcrRecyclerAdapter and
 * appSettings without null checks.
 */
public class FragmentVcr extends Fragment {

    /**
     * Set to the host activity in onCreate and again in onCreateView. It is used for the forms,
     * the popups, the settings store and every request's cookie store.
     */
    Context mContext;
    /**
     * Key-value store that holds "login_detail", "otl_info" and the "vcr_list" cache of the last
     * unfiltered first-page response.
     */
    AppSettings appSettings;

    ProgressView progressView;
    ImageView imageEmpty;
    RecyclerView recyclerView;
    VcrJualRecyclerAdapter vcrRecyclerAdapter;
    ImageButton buttonAccountSettings;
    ImageButton buttonAccountUser;

    /**
     * Trimmed copy of the search box text, updated on every change. An empty value means the plain
     * list (vcrLoad or vcrOlder) is used instead of search.
     */
    String searchText = "";
    /**
     * Empty means all providers. The "provider" request parameter is only added when this is
     * non-empty.
     */
    String mProvider = "";

    // Keeps text changes from starting a new request while one is pending
    boolean onSearch = false;

    // Changes whenever a new first page is requested, so older page replies can be dropped
    int listGeneration = 0;

    /**
     * Starts as a default instance so getType can be called before any login is stored; it is
     * replaced in onCreateView when "login_detail" is present.
     */
    LoginDetail loginDetail;
    /**
     * The string "false" marks that no agent session exists. Any other value is treated as agent
     * info JSON, which getOtlUxid reads for the chat room id.
     */
    String otl_info_str = "false";

    /**
     * Only creates the default LoginDetail; context and settings are not available until the
     * fragment is attached and its view is created.
     */
    public FragmentVcr() {
        this.loginDetail = new LoginDetail();
    }

    /**
     * Captures the activity early; onCreateView assigns it again before it is first used there.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
    }

    /**
     * Enabling the options menu is what routes menu item taps to onOptionsItemSelected below.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the whole screen and registers every listener before starting the first load.
     * Re-running it (for example after returning from the back stack) re-reads the stored login
     * and agent info and starts over with an empty adapter.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = this.getActivity();
        appSettings = new AppSettings(mContext);

        // "false" is the missing-value default, so loginDetail keeps its default instance when
        // nothing is stored.
        String login_detail = appSettings.getString("login_detail", "false");
        if (!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }

        // Passes the current value as the default, so a missing key leaves otl_info_str as
        // "false".
        otl_info_str = appSettings.getString("otl_info", otl_info_str);

        ((PosActivity)getActivity()).setActionBarTitle("Data Voucher");

        View view = inflater.inflate(R.layout.otl_f_fragment_vcr, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) view.findViewById(R.id.progressView);
        imageEmpty = (ImageView) view.findViewById(R.id.imageEmpty);

        buttonAccountSettings = (ImageButton) view.findViewById(R.id.buttonAccountSettings);
        buttonAccountUser = (ImageButton) view.findViewById(R.id.buttonAccountUser);

        // Menu for a logged-in agent. Each item's value string picks its action; the values must
        // match the ones added in the buttonAccountSettings click handler.
        final MyPopup myPopupSettings = new MyPopup(mContext);
        myPopupSettings.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if (value.equals("change_pin")) {
                    new OtlChangePinForm(mContext).open();
                }

                if (value.equals("change_password")) {
                    new OtlChangePasswordForm(mContext).open();
                }

                if (value.equals("logout")) {
                    logout();
                }

                // Without agent info this opens the generic customer service form. Otherwise it
                // opens ChatActivity addressed to "ADMIN" in the room named by getOtlUxid.
                if (value.equals("tanya_cs")) {
                    if (otl_info_str.equals("false")) {
                        new CustomerServiceViewForm(mContext).open();
                    } else {
                        String room_uxid = getOtlUxid(otl_info_str);

                        Intent iChat = new Intent(mContext, ChatActivity.class);
                        iChat.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        iChat.putExtra("room_uxid", room_uxid);
                        iChat.putExtra("to", "ADMIN");
                        mContext.startActivity(iChat);
                    }
                }
            }
        });

        // Items are rebuilt on every tap, so clear() is needed to stop them from piling up.
        // Rebuilding also reflects the current loginDetail type.
        buttonAccountSettings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                myPopupSettings.clear();

                MyPopupItem butChat = new MyPopupItem(1, "tanya_cs", "Tanya CS");
                myPopupSettings.addMyPopupItem(butChat);

                // Accounts of type "operator" get only chat and logout; every other type also gets
                // the PIN and password changes.
                if (!loginDetail.getType().equals("operator")) {
                    MyPopupItem butPin = new MyPopupItem(1, "change_pin", "Ubah PIN");
                    myPopupSettings.addMyPopupItem(butPin);

                    MyPopupItem butPassword = new MyPopupItem(1, "change_password", "Ubah Password");
                    myPopupSettings.addMyPopupItem(butPassword);
                }

                MyPopupItem butLogout = new MyPopupItem(1, "logout", "Logout");
                myPopupSettings.addMyPopupItem(butLogout);
                myPopupSettings.show(v);
            }
        });

        // Menu for when no agent session exists: login, registration, lost password and customer
        // service chat.
        final MyPopup myPopupUser = new MyPopup(mContext);
        myPopupUser.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if (value.equals("user_login")) {
                    // After a successful login, otl_info is re-read from settings and the two
                    // account buttons are swapped to match. This same visibility rule appears in
                    // onCreateView, after registration, after the item-click login and after
                    // logout.
                    new OtlAgenLoginForm(mContext).open(new OtlAgenLoginForm.OnLogin() {
                        @Override public void onSuccess() {
                            otl_info_str = appSettings.getString("otl_info", otl_info_str);
                            if (otl_info_str.equals("false")) {
                                buttonAccountUser.setVisibility(View.VISIBLE);
                                buttonAccountSettings.setVisibility(View.GONE);
                            } else {
                                buttonAccountUser.setVisibility(View.GONE);
                                buttonAccountSettings.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override public void onClose() {}
                    });
                }

                if (value.equals("user_register")) {
                    new OtlAgenRegisterForm(mContext).open(new OtlAgenRegisterForm.OnRegister() {
                        @Override public void onSuccess() {
                            otl_info_str = appSettings.getString("otl_info", otl_info_str);
                            if (otl_info_str.equals("false")) {
                                buttonAccountUser.setVisibility(View.VISIBLE);
                                buttonAccountSettings.setVisibility(View.GONE);
                            } else {
                                buttonAccountUser.setVisibility(View.GONE);
                                buttonAccountSettings.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override public void onClose() {}
                    });
                }

                if (value.equals("user_lost")) {
                    new OtlLostPasswordForm(mContext).open();
                }

                if (value.equals("tanya_cs")) {
                    if (otl_info_str.equals("false")) {
                        new CustomerServiceViewForm(mContext).open();
                    } else {
                        String room_uxid = getOtlUxid(otl_info_str);

                        Intent iChat = new Intent(mContext, ChatActivity.class);
                        iChat.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        iChat.putExtra("room_uxid", room_uxid);
                        iChat.putExtra("to", "ADMIN");
                        mContext.startActivity(iChat);
                    }
                }
            }
        });

        // Rebuilt on every tap for the same reason as the settings popup: clear() keeps items from
        // repeating.
        buttonAccountUser.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                myPopupUser.clear();

                MyPopupItem butLogin = new MyPopupItem(1, "user_login", "Login");
                myPopupUser.addMyPopupItem(butLogin);

                MyPopupItem butRegister = new MyPopupItem(1, "user_register", "Pendaftaran");
                myPopupUser.addMyPopupItem(butRegister);

                MyPopupItem butLostPassword = new MyPopupItem(1, "user_lost", "Lupa Password");
                myPopupUser.addMyPopupItem(butLostPassword);

                MyPopupItem butChat = new MyPopupItem(1, "tanya_cs", "Tanya CS");
                myPopupUser.addMyPopupItem(butChat);

                myPopupUser.show(v);
            }
        });

        // Exactly one of the two account buttons is visible: the user menu when otl_info is
        // "false", the settings menu otherwise.
        if (otl_info_str.equals("false")) {
            buttonAccountUser.setVisibility(View.VISIBLE);
            buttonAccountSettings.setVisibility(View.GONE);
        } else {
            buttonAccountUser.setVisibility(View.GONE);
            buttonAccountSettings.setVisibility(View.VISIBLE);
        }

        final Button buttonProvider = (Button) view.findViewById(R.id.buttonProvider);
        buttonProvider.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // After a provider is chosen, the active query is re-run under it. Non-empty
                // search text goes through vcrSearch; empty text reloads the plain list, which
                // also skips the cache because mProvider is now set.
                new ProviderPickModal(mContext).select(new ProviderPickModal.OnSelect() {
                    @Override public void onClick(String value) {
                        buttonProvider.setText(value);

                        mProvider = value;

                        // Clears the typing guard before sending, so keystrokes during this search
                        // can start another request right away.
                        if (!TextUtils.isEmpty(searchText)) {
                            onSearch = false;
                            vcrSearch(searchText);
                        } else {
                            vcrLoad();
                        }
                    }

                    // Clearing the provider turns the list back into the unfiltered one, so
                    // vcrLoad can show and refresh the "vcr_list" cache again.
                    @Override public void onAll() {
                        buttonProvider.setText("PILIH PROVIDER");

                        mProvider = "";

                        if (!TextUtils.isEmpty(searchText)) {
                            onSearch = false;
                            vcrSearch(searchText);
                        } else {
                            vcrLoad();
                        }
                    }

                    @Override
                    public void onClose() {}
                });
            }
        });

        EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        // The keyboard search action re-runs the query straight away; it does not check or set
        // onSearch. Any other action returns false, so the editor handles it normally.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    if (!TextUtils.isEmpty(searchText)) {
                        vcrSearch(searchText);
                    } else {
                        vcrLoad();
                    }
                    return true;
                }
                return false;
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means that typing only spaces counts as empty text and loads the plain
                // list instead of a search.
                searchText = s.toString().trim();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // While a request is pending, further keystrokes only update searchText. When it
                // ends, its callback sends the latest text if it differs from the text it used.
                if (!onSearch) {
                    onSearch = true;
                    if (!TextUtils.isEmpty(searchText)) {
                        vcrSearch(searchText);
                    } else {
                        vcrLoad();
                    }
                }
            }
        });

        recyclerView =  (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);

        // Called when scrolling nears the end. Plain list pages go through vcrOlder, which guards
        // with listGeneration. Search pages are only requested when no request is pending, and
        // onSearch is set here because vcrSearchOlder does not set it itself.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (TextUtils.isEmpty(searchText)) {
                    vcrOlder();
                } else {
                    if (!onSearch) {
                        onSearch = true;
                        vcrSearchOlder(searchText);
                    }
                }
            }
        });

        // The adapter starts empty; vcrLoad fills it from the cache and then from the server.
        vcrRecyclerAdapter = new VcrJualRecyclerAdapter(mContext, new ArrayList<Vcr>());
        recyclerView.setAdapter(vcrRecyclerAdapter);
        vcrRecyclerAdapter.setOnItemClickListener(new VcrJualRecyclerAdapter.OnMyItemClickListener() {
            // Without an agent session, tapping a voucher opens the login form instead of its
            // details, and the tap is not replayed after login succeeds.
            @Override public void onItemClick(Vcr data) {
                if (otl_info_str.equals("false")) {
                    new OtlAgenLoginForm(mContext).open(new OtlAgenLoginForm.OnLogin() {
                        @Override public void onSuccess() {
                            otl_info_str = appSettings.getString("otl_info", otl_info_str);
                            if (otl_info_str.equals("false")) {
                                buttonAccountUser.setVisibility(View.VISIBLE);
                                buttonAccountSettings.setVisibility(View.GONE);
                            } else {
                                buttonAccountUser.setVisibility(View.GONE);
                                buttonAccountSettings.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override public void onClose() {}
                    });
                } else {
                    // Vouchers of type "PLN" get their own detail form; every other type uses the
                    // pulsa form.
                    if (data.getType().equals("PLN")) {
                        new VcrPlnDetailViewForm(mContext).open(data);
                    } else {
                        new VcrPulsaDetailViewForm(mContext).open(data);
                    }
                }
            }
        });

        // The first load runs after the adapter is attached, because vcrLoad clears and fills
        // vcrRecyclerAdapter.
        vcrLoad();

        return view;
    }

    /**
     * Called after a callback clears onSearch. Sends the current text if it differs from the text
     * that request used.
     */
    private void sendIfChanged(String sent) {
        // Example: a search for "ab" is pending and the user types "c", so searchText becomes
        // "abc". When the reply arrives, sent is "ab", which differs, so vcrSearch("abc") is sent.
        // If the text was still "ab", nothing more is sent.
        if (!sent.equals(searchText)) {
            // Sets the guard again because this call starts a new request; its own callback will
            // clear it.
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) {
                vcrSearch(searchText);
            } else {
                vcrLoad();
            }
        }
    }

    /**
     * First page of the unfiltered list (last_count 0), optionally filtered by provider. Without a
     * provider, cached data from the previous successful unfiltered response is shown at once, then
     * replaced when the server answers.
     */
    private void vcrLoad() {
        // Bumping the generation makes any vcrOlder reply still in flight see a mismatch and
        // discard its page.
        listGeneration++;
        // Captured once so the callback caches the reply only when the request was actually sent
        // without a provider, even if mProvider changes before the reply arrives.
        final boolean unfiltered = TextUtils.isEmpty(mProvider);
        // Clears first so rows from the previous query or provider do not stay under the cached or
        // fetched rows.
        vcrRecyclerAdapter.clear();
        String vcrListStr = appSettings.getString("vcr_list", "");
        // The cache holds only unfiltered replies, so it is never shown for a provider filter. A
        // broken cached JSON is ignored and the server reply still replaces it.
        if (unfiltered && !TextUtils.isEmpty(vcrListStr)) {
            try {
                JSONObject objVcr = new JSONObject(vcrListStr);
                String vcrsStr = objVcr.getString("vcrs");
                JSONArray arrVcr = new JSONArray(vcrsStr);

                if (arrVcr.length() > 0) {
                    for (int i = 0; i < arrVcr.length(); i++) {
                        String vcrStr = arrVcr.getString(i);

                        Vcr vcr = new Vcr(vcrStr);
                        // Rows are keyed by uxid, so a repeated uxid updates the existing row
                        // instead of adding a duplicate.
                        if (vcrRecyclerAdapter.exists(vcr.getUxid())) {
                            vcrRecyclerAdapter.update(vcr);
                        } else {
                            vcrRecyclerAdapter.add(vcr);
                        }
                    }
                    imageEmpty.setVisibility(View.GONE);
                }
            } catch (JSONException e) {}
        }

        // Each request uses its own client with a persistent cookie store, so the server session
        // cookies are shared across requests and app restarts.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mProvider)) {
            params.put("provider", mProvider);
        }
        // An offset of 0 asks for the first page; vcrOlder sends the number of rows already shown.
        params.put("last_count", 0);

        client.post("https://kasir.example/outlet/vcr/vcr_list/", params, new AsyncHttpResponseHandler() {
            @Override public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override public void onRetry(int retryNo) {}
            // Clears the guard and then catches up with any text typed meanwhile before filling
            // the list. If sendIfChanged starts a search, this reply still fills the list until
            // that search reply replaces it.
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                // This request carried no search text, so "" is what it was sent for; any
                // non-empty text typed since then triggers a search.
                sendIfChanged("");
                // Clears again to drop the cached rows shown earlier, so the server reply fully
                // replaces them rather than mixing with them.
                vcrRecyclerAdapter.clear();
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject objVcr = new JSONObject(response);
                    String vcrsStr = objVcr.getString("vcrs");
                    JSONArray arrVcr = new JSONArray(vcrsStr);

                    if (arrVcr.length() > 0) {
                        for (int i = 0; i < arrVcr.length(); i++) {
                            String vcrStr = arrVcr.getString(i);

                            Vcr vcr = new Vcr(vcrStr);
                            if (vcrRecyclerAdapter.exists(vcr.getUxid())) {
                                vcrRecyclerAdapter.update(vcr);
                            } else {
                                vcrRecyclerAdapter.add(vcr);
                            }
                        }

                        imageEmpty.setVisibility(View.GONE);
                    } else {
                        // The empty image only appears after a successful reply with no rows; the
                        // cache path never shows it.
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    // Only the raw unfiltered reply is cached, so the next unfiltered vcrLoad can
                    // show it at once.
                    if (unfiltered) {
                        appSettings.saveString("vcr_list", response);
                    }
                } catch (JSONException e) {}

                // Jumps back to the first row so a refreshed list is not left scrolled to an old
                // position.
                if (vcrRecyclerAdapter.getCount() > 0) {
                    recyclerView.scrollToPosition(0);
                }
            }
            // On failure the cached rows, if any, stay in the list; the guard is still cleared so
            // the typing catch-up works.
            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                sendIfChanged("");
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Appends the next page of the plain list, filtered by the current provider. It does not use
     * onSearch, so scroll events may overlap these requests, but exists/update keeps repeated rows
     * from doubling.
     */
    private void vcrOlder() {
        // Records which list this page is for; vcrLoad and vcrSearch both change listGeneration.
        final int generation = listGeneration;
        // The offset is the number of rows already shown. Example: with 20 rows, last_count is 20,
        // asking for the rows after those.
        int last_count = vcrRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mProvider)) {
            params.put("provider", mProvider);
        }
        params.put("last_count", last_count);

        client.post("https://kasir.example/outlet/vcr/vcr_list/", params, new AsyncHttpResponseHandler() {
            @Override public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override public void onRetry(int retryNo) {}
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // The progress bar is hidden first, but a page for an older list is dropped, so it
                // is not appended to rows from a newer load or search.
                if (generation != listGeneration) return;
                String response = new String(responseBody);
                try {
                    JSONObject objVcr = new JSONObject(response);
                    String vcrsStr = objVcr.getString("vcrs");
                    JSONArray arrVcr = new JSONArray(vcrsStr);

                    if (arrVcr.length() > 0) {
                        for (int i = 0; i < arrVcr.length(); i++) {
                            String vcrStr = arrVcr.getString(i);

                            Vcr vcr = new Vcr(vcrStr);
                            if (vcrRecyclerAdapter.exists(vcr.getUxid())) {
                                vcrRecyclerAdapter.update(vcr);
                            } else {
                                vcrRecyclerAdapter.add(vcr);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            // A failed page adds nothing; the next scroll to the end can ask again.
            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * First page of search results for text under the current provider. The reply replaces the
     * whole list and is never cached.
     */
    private void vcrSearch(String text) {
        // Bumping the generation makes pending vcrOlder replies for the plain list discard
        // themselves.
        listGeneration++;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mProvider)) {
            params.put("provider", mProvider);
        }
        params.put("last_count", 0);
        // text is the value captured at call time; sendIfChanged compares it with searchText when
        // the reply arrives.
        params.put("search", text);

        client.post("https://kasir.example/outlet/vcr/vcr_search/", params, new AsyncHttpResponseHandler() {
            @Override public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override public void onRetry(int retryNo) {}
            // The guard is cleared and the catch-up check runs before the list is replaced, as in
            // vcrLoad. The empty image is left as it was.
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                sendIfChanged(text);
                // Clearing here makes the results replace the plain list or the earlier search
                // results, rather than adding to them.
                vcrRecyclerAdapter.clear();
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject objVcr = new JSONObject(response);
                    String vcrsStr = objVcr.getString("vcrs");
                    JSONArray arrVcr = new JSONArray(vcrsStr);

                    if (arrVcr.length() > 0) {
                        for (int i = 0; i < arrVcr.length(); i++) {
                            String vcrStr = arrVcr.getString(i);

                            Vcr vcr = new Vcr(vcrStr);
                            if (vcrRecyclerAdapter.exists(vcr.getUxid())) {
                                vcrRecyclerAdapter.update(vcr);
                            } else {
                                vcrRecyclerAdapter.add(vcr);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            // A failed search leaves the current list as it is, but still releases the guard and
            // sends any newer text.
            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                sendIfChanged(text);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Appends the next page of search results. The caller sets onSearch first, and this request's
     * callbacks clear it, so at most one search page is requested at a time.
     */
    private void vcrSearchOlder(String text) {
        // Same offset rule as vcrOlder: the number of rows already in the adapter.
        int last_count = vcrRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mProvider)) {
            params.put("provider", mProvider);
        }
        params.put("last_count", last_count);
        params.put("search", text);

        client.post("https://kasir.example/outlet/vcr/vcr_search/", params, new AsyncHttpResponseHandler() {
            @Override public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override public void onRetry(int retryNo) {}
            // Unlike vcrSearch, nothing is cleared, so the page is added after the current rows.
            // It has no generation check, so a page that arrives after the query changed is still
            // added.
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                // If the text changed while this page was loading, a fresh first-page search or
                // plain load starts, and its reply clears these appended rows.
                sendIfChanged(text);
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject objVcr = new JSONObject(response);
                    String vcrsStr = objVcr.getString("vcrs");
                    JSONArray arrVcr = new JSONArray(vcrsStr);

                    if (arrVcr.length() > 0) {
                        for (int i = 0; i < arrVcr.length(); i++) {
                            String vcrStr = arrVcr.getString(i);

                            Vcr vcr = new Vcr(vcrStr);
                            if (vcrRecyclerAdapter.exists(vcr.getUxid())) {
                                vcrRecyclerAdapter.update(vcr);
                            } else {
                                vcrRecyclerAdapter.add(vcr);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                sendIfChanged(text);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks for confirmation first; only "yes" sends the logout request, which carries only the
     * stored session cookies.
     */
    private void logout() {
        new Confirm(mContext).open("Yakin ingin LOGOUT?", new Confirm.OnConfirm() {
            @Override public void onYes() {
                AsyncHttpClient client = new AsyncHttpClient();
                client.setCookieStore(new PersistentCookieStore(mContext));

                RequestParams params = new RequestParams();
                client.post("https://kasir.example/outlet/acc/otl_logout/", params, new AsyncHttpResponseHandler() {
                    @Override public void onStart() {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    @Override public void onRetry(int retryNo) {}
                    @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        progressView.setVisibility(View.GONE);
                        String response = new String(responseBody);

                        JSONObject responseObj;
                        try {
                            responseObj = new JSONObject(response);
                            String status = responseObj.getString("status");
                            // Only a "success" status resets the agent state: otl_info becomes
                            // "false" and the stored temporary credentials are emptied. Other
                            // statuses leave the session as it was.
                            if (status.equals("success")) {
                                appSettings.saveString("otl_info", "false");
                                appSettings.saveString("otl_agen_username_temp", "");
                                appSettings.saveString("otl_agen_password_temp", "");

                                // Reading back the value just saved gives "false", so the user
                                // menu button is shown and the settings button is hidden.
                                otl_info_str = appSettings.getString("otl_info", otl_info_str);

                                if (otl_info_str.equals("false")) {
                                    buttonAccountUser.setVisibility(View.VISIBLE);
                                    buttonAccountSettings.setVisibility(View.GONE);
                                } else {
                                    buttonAccountUser.setVisibility(View.GONE);
                                    buttonAccountSettings.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or that has no "status", ends here without
                            // a toast.
                            e.printStackTrace();
                            return;
                        }
                        try {
                            // The server's "message" is shown for any status, including failure.
                            // If there is no message, no toast is shown.
                            String info = responseObj.getString("message");
                            Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {}
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Network or HTTP failures do not change the stored session.
                        progressView.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override public void onNo() {}
        });
    }

    /**
     * Returns the chat room id for ChatActivity, read from the stored agent info.
     */
    private String getOtlUxid(String otlInfoStr) {
        // A generated id is the fallback, used when otlInfoStr is not valid JSON or has no
        // "otl_uxid".
        String room_uxid = StringFunc.generateId("OTL_UX");
        try {
            JSONObject otlInfo = new JSONObject(otlInfoStr);
            room_uxid = otlInfo.getString("otl_uxid");
        } catch (JSONException e) {}
        return room_uxid;
    }

    /**
     * Returns true for every item, which marks each menu selection as handled here without doing
     * anything.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
