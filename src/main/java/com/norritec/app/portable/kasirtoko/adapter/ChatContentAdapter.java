/*
 * Backs a chat list view with a caller-owned LinkedList of ChatContent messages. Each message is
 * drawn as either a right-hand bubble (getIsMe true) or a left-hand bubble, both inside one shared
 * row layout. Mutators such as add, addFirst, update, delete and clear change the list and then
 * call notifyDataSetChanged so the view redraws, while lookups match on uxid by linear scan.
 * getView reuses rows through a ViewHolder kept in the view tag, fills text through
 * setTextViewHTML, loads attached images with Picasso, and forwards image and text taps to the
 * OnAction listener registered through setAction.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.ChatContent;

import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class ChatContentAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor stores this reference as given, so changes the caller makes to the same list
     * appear after the next notifyDataSetChanged.
     */
    private final LinkedList<ChatContent> chatContents;
    /**
     * Optional callback; every tap handler checks it for null, so taps do nothing until setAction
     * is called.
     */
    OnAction mOnAction;

    /**
     * Receives taps on a message's image, and taps on the text of a message that carries a link.
     */
    public interface OnAction {
        void onImageClick(ChatContent field);
        void onTextClick(ChatContent field);
    }

    public ChatContentAdapter(Context context, LinkedList<ChatContent> chatContents) {
        this.context = context;
        this.chatContents = chatContents;
    }

    /**
     * Removes every item with this uxid; i is stepped back after a removal so the element that
     * moved into slot i is checked too. Example: with uxids [A, A, B], deleting A removes index 0,
     * rechecks index 0 (the second A), removes it, then leaves B.
     */
    public void delete(String uxid) {
        for (int i = 0; i < this.chatContents.size(); i++) {
            ChatContent cc = chatContents.get(i);
            if (cc.getUxid().equals(uxid)) {
                this.chatContents.remove(cc);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        this.chatContents.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first item whose uxid matches; if none matches, the list is unchanged but
     * the view is still notified.
     */
    public void update(ChatContent chatContent) {
        for (int i = 0; i < this.chatContents.size(); i++) {
            ChatContent cc = chatContents.get(i);
            if (cc.getUxid().equals(chatContent.getUxid())) {
                this.chatContents.set(i, chatContent);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan; every stored item needs a non-null uxid because equals is called on it.
     */
    public boolean exists(String uxid) {
        boolean exists = false;
        for (int i = 0; i < this.chatContents.size(); i++) {
            ChatContent cc = chatContents.get(i);
            if (cc.getUxid().equals(uxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * When no uxid matches, returns a freshly constructed empty ChatContent rather than null, so a
     * null check cannot detect absence; exists answers that question.
     */
    public ChatContent info(String uxid) {
        ChatContent cc_return = new ChatContent();
        for (int i = 0; i < this.chatContents.size(); i++) {
            ChatContent cc = chatContents.get(i);
            if (cc.getUxid().equals(uxid)) {
                cc_return = cc;
                break;
            }
        }
        return cc_return;
    }

    /**
     * Returns null on an empty list instead of throwing.
     */
    public ChatContent getFirstItem() {
        ChatContent aItem = null;
        if (getCount() > 0) {
            aItem = chatContents.get(0);
        }
        return aItem;
    }

    /**
     * Returns null on an empty list, otherwise the item at index getCount() - 1.
     */
    public ChatContent getLastItem() {
        ChatContent aItem = null;
        if (getCount() > 0) {
            aItem = chatContents.get(getCount() - 1);
        }
        return aItem;
    }

    /**
     * Inserts at index 0, shifting every existing position up by one.
     */
    public void addFirst(ChatContent chatContent) {
        chatContents.addFirst(chatContent);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (chatContents != null)
            return chatContents.size();
        return 0;
    }

    @Override
    public ChatContent getItem(int position) {
        if (chatContents != null)
            return chatContents.get(position);
        return null;
    }

    /**
     * Ids are positions, so an item's id changes whenever items are inserted or removed ahead of
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one message to a reused or newly inflated row. Because rows are reused, every
     * visibility flag and click listener is set explicitly for both outcomes; dropping an else
     * branch would leave state from whatever message the row showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final ChatContent chatContent = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // First use of this row: inflate it and cache its child views in the tag, so later reuse
        // skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_content_adapter, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Own messages fill the right-hand views and hide the left container; the else branch does
        // the same on the left side and hides the right container.
        if (chatContent.getIsMe()) {
            // Messages without a link of their own get auto-linked text
            boolean isLinkable = TextUtils.isEmpty(chatContent.getLink());
            setTextViewHTML(holder.txtMessageRight, chatContent.getText(), isLinkable);

            holder.txtInfoRight.setText(chatContent.getNickname()+" "+ TimeFunc.getDateTime(chatContent.getTimestamp()));
            // The image is hidden and the progress view shown until Picasso reports back, with the
            // file name appended to a fixed base path. Both callbacks show the image again, so on
            // failure the no_image error drawable is what appears.
            if (!TextUtils.isEmpty(chatContent.getImage())) {
                holder.imgMessageRight.setVisibility(View.GONE);
                holder.progressViewRight.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load("https://media.example/images/chat/"+chatContent.getImage())
                        .error(R.drawable.no_image)
                        .placeholder(R.drawable.no_image)
                        .into((ImageView) holder.imgMessageRight, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.imgMessageRight.setVisibility(View.VISIBLE);
                                holder.progressViewRight.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                holder.imgMessageRight.setVisibility(View.VISIBLE);
                                holder.progressViewRight.setVisibility(View.GONE);
                            }
                        });
            } else {
                // No attachment: hide both image and progress view so a reused row does not show
                // the previous message's picture.
                holder.imgMessageRight.setVisibility(View.GONE);
                holder.progressViewRight.setVisibility(View.GONE);
            }

            // An image-only message has empty text, so its text bubble is collapsed.
            if (TextUtils.isEmpty(chatContent.getText())) {
                holder.txtMessageRight.setVisibility(View.GONE);
            } else {
                holder.txtMessageRight.setVisibility(View.VISIBLE);
            }
            holder.imgMessageRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnAction != null) {
                        mOnAction.onImageClick(chatContent);
                    }
                }
            });
            // Only link-bearing messages send text taps to onTextClick. Others clear the listener,
            // so a reused row cannot fire for its old message, and their auto-linked spans take
            // taps instead.
            if (!TextUtils.isEmpty(chatContent.getLink())) {
                holder.txtMessageRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnAction != null) {
                            mOnAction.onTextClick(chatContent);
                        }
                    }
                });
            } else {
                holder.txtMessageRight.setOnClickListener(null);
            }
            holder.chatContentRight.setVisibility(View.VISIBLE);
            holder.chatContentLeft.setVisibility(View.GONE);
        } else {
            // Same steps as the right-hand branch, applied to the left-side views.
            boolean isLinkable = TextUtils.isEmpty(chatContent.getLink());
            setTextViewHTML(holder.txtMessageLeft, chatContent.getText(), isLinkable);

            holder.txtInfoLeft.setText(chatContent.getNickname()+" "+ TimeFunc.getDateTime(chatContent.getTimestamp()));
            if (!TextUtils.isEmpty(chatContent.getImage())) {
                holder.imgMessageLeft.setVisibility(View.GONE);
                holder.progressViewLeft.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load("https://media.example/images/chat/"+chatContent.getImage())
                        .error(R.drawable.no_image)
                        .placeholder(R.drawable.no_image)
                        .into((ImageView) holder.imgMessageLeft, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.imgMessageLeft.setVisibility(View.VISIBLE);
                                holder.progressViewLeft.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                holder.imgMessageLeft.setVisibility(View.VISIBLE);
                                holder.progressViewLeft.setVisibility(View.GONE);
                            }
                        });
            } else {
                holder.imgMessageLeft.setVisibility(View.GONE);
                holder.progressViewLeft.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(chatContent.getText())) {
                holder.txtMessageLeft.setVisibility(View.GONE);
            } else {
                holder.txtMessageLeft.setVisibility(View.VISIBLE);
            }
            holder.imgMessageLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnAction != null) {
                        mOnAction.onImageClick(chatContent);
                    }
                }
            });
            if (!TextUtils.isEmpty(chatContent.getLink())) {
                holder.txtMessageLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnAction != null) {
                            mOnAction.onTextClick(chatContent);
                        }
                    }
                });
            } else {
                holder.txtMessageLeft.setOnClickListener(null);
            }
            holder.chatContentLeft.setVisibility(View.VISIBLE);
            holder.chatContentRight.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Replaces any earlier listener; passing null stops taps from being forwarded.
     */
    public void setAction(OnAction action) {
        mOnAction = action;
    }

    public void add(ChatContent chatContent) {
        chatContents.add(chatContent);
        notifyDataSetChanged();
    }

    /**
     * Appends all items in order, with no uxid duplicate check.
     */
    public void add(List<ChatContent> data) {
        chatContents.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Holds both the left and right bubble views of one row; getView shows one side and hides the
     * other.
     */
    private static class ViewHolder {
        public ProgressView progressViewLeft;
        public ImageView imgMessageLeft;
        public TextView txtMessageLeft;
        public TextView txtInfoLeft;
        public LinearLayout chatContentLeft;

        public ProgressView progressViewRight;
        public ImageView imgMessageRight;
        public TextView txtMessageRight;
        public TextView txtInfoRight;
        public LinearLayout chatContentRight;
    }

    private ChatContentAdapter.ViewHolder createViewHolder(View convertView) {
        ChatContentAdapter.ViewHolder holder = new ChatContentAdapter.ViewHolder();
        holder.progressViewLeft = (ProgressView) convertView.findViewById(R.id.progressViewLeft);
        holder.imgMessageLeft = (ImageView) convertView.findViewById(R.id.imgMessageLeft);
        holder.txtMessageLeft = (TextView) convertView.findViewById(R.id.txtMessageLeft);
        holder.txtInfoLeft = (TextView) convertView.findViewById(R.id.txtInfoLeft);
        holder.chatContentLeft = (LinearLayout) convertView.findViewById(R.id.chatContentLeft);

        holder.progressViewRight = (ProgressView) convertView.findViewById(R.id.progressViewRight);
        holder.imgMessageRight = (ImageView) convertView.findViewById(R.id.imgMessageRight);
        holder.txtMessageRight = (TextView) convertView.findViewById(R.id.txtMessageRight);
        holder.txtInfoRight = (TextView) convertView.findViewById(R.id.txtInfoRight);
        holder.chatContentRight = (LinearLayout) convertView.findViewById(R.id.chatContentRight);
        return holder;
    }

    /**
     * Decodes the raw string with StringFunc.decodeString, turns each newline into <br /> because
     * HTML parsing would otherwise fold it into a space, then parses the result as HTML. Example:
     * "hi\nthere" becomes "hi<br />there" and shows on two lines.
     */
    protected void setTextViewHTML(TextView text, String html, boolean isLinkable) {
        String decodedString = StringFunc.decodeString(html);
        CharSequence sequence;
        // API 24 and later use the overload that takes a flags argument; older releases only offer
        // the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sequence = Html.fromHtml(decodedString.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY);
        } else {
            sequence = Html.fromHtml(decodedString.replace("\n", "<br />"));
        }

        if (isLinkable) {
            // Make web, e-mail, phone and map links in the text clickable
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setLinksClickable(true);
            // Set before setText because the auto-link mask only takes effect on text set after
            // it.
            text.setAutoLinkMask(Linkify.ALL);
        }
        text.setText(sequence);
    }
}
