/*
 * Shows a list of ChatInbox conversations in a ListView, backed by a LinkedList that is handed to
 * ArrayAdapter and also kept in the public field chatInboxList. Lookups and changes key on uxid:
 * delete and update notify the view, addList appends only uxids not yet present, and addFirst
 * inserts without notifying. getView inflates a fresh row on every call and styles the title and
 * date according to the read flag.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.ChatInbox;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class ChatInboxAdapter extends ArrayAdapter<ChatInbox> {

    private Context mContext;
    public LinkedList<ChatInbox> chatInboxList;
    int layoutListViewItem;

    public ChatInboxAdapter(Context context, int layoutListViewItem, LinkedList<ChatInbox> chatInboxList) {
        super(context, layoutListViewItem, chatInboxList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.chatInboxList = chatInboxList;
    }

    /**
     * Removes every item with this uxid, stepping i back after each removal so the neighbour that
     * shifted into slot i is not skipped.
     */
    public void delete(String uxid) {
        for (int i = 0; i < this.chatInboxList.size(); i++) {
            ChatInbox ci = chatInboxList.get(i);
            if (ci.getUxid().equals(uxid)) {
                this.chatInboxList.remove(ci);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void update(ChatInbox chatInbox) {
        for (int i = 0; i < this.chatInboxList.size(); i++) {
            ChatInbox ci = chatInboxList.get(i);
            if (ci.getUxid().equals(chatInbox.getUxid())) {
                this.chatInboxList.set(i, chatInbox);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String uxid) {
        boolean exists = false;
        for (int i = 0; i < this.chatInboxList.size(); i++) {
            ChatInbox ci = chatInboxList.get(i);
            if (ci.getUxid().equals(uxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Returns a new empty ChatInbox, not null, when no uxid matches.
     */
    public ChatInbox info(String uxid) {
        ChatInbox ci_return = new ChatInbox();
        for (int i = 0; i < this.chatInboxList.size(); i++) {
            ChatInbox ci = chatInboxList.get(i);
            if (ci.getUxid().equals(uxid)) {
                ci_return = ci;
                break;
            }
        }
        return ci_return;
    }

    /**
     * Adds only items whose uxid is not yet present. Because exists also sees items added earlier
     * in this loop, duplicates inside list are dropped too: input [A, B, A] onto an empty adapter
     * adds A and B. The view is notified whenever list is non-empty, even if nothing was added.
     */
    public void addList(LinkedList<ChatInbox> list) {
        for (int i = 0; i < list.size(); i++) {
            ChatInbox chatInbox = list.get(i);
            if (!exists(chatInbox.getUxid())) {
                chatInboxList.add(chatInbox);
            }
        }
        if (list.size() > 0) {
            notifyDataSetChanged();
        }
    }

    public ChatInbox getFirstItem() {
        ChatInbox aItem = null;
        if (getCount() > 0) {
            aItem = chatInboxList.get(0);
        }
        return aItem;
    }

    public ChatInbox getLastItem() {
        ChatInbox aItem = null;
        if (getCount() > 0) {
            aItem = chatInboxList.get(getCount()-1);
        }
        return aItem;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must notify for the new row to appear.
     */
    public void addFirst(ChatInbox chatInbox) {
        chatInboxList.addFirst(chatInbox);
    }

    /**
     * Reads the list field directly; it is the same list object passed to ArrayAdapter in the
     * constructor.
     */
    @Override
    public int getCount() {
        return chatInboxList.size();
    }

    @Override
    public ChatInbox getItem(int position) {
        return chatInboxList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call; convertView is never reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatInbox aChatInbox = chatInboxList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        TextView txtText = (TextView) rowView.findViewById(R.id.txtText);
        TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);

        // A read flag of "0" gets a bold title and date, and any other value gets italic. getRead
        // must not return null.
        if (aChatInbox.getRead().equals("0")) {
            txtTitle.setTypeface(null, Typeface.BOLD);
            txtDate.setTypeface(null, Typeface.BOLD);
        } else {
            txtTitle.setTypeface(null, Typeface.ITALIC);
            txtDate.setTypeface(null, Typeface.ITALIC);
        }

        txtTitle.setText(aChatInbox.getTitle());
        txtText.setText(StringFunc.decodeString(aChatInbox.getText()));
        // Selection is required for a TextView with marquee ellipsizing to scroll its overflowing
        // text.
        txtText.setSelected(true);
        txtDate.setText(TimeFunc.getDateTime(aChatInbox.getTimestamp()));

        return rowView;
    }
}
