/*
 * Each show rebuilds the popup from the current item list. The titles go into an ArrayAdapter, the
 * list width is measured from those rows, and a new ListPopupWindow replaces any that is still
 * open. The tap handler looks up mItems by row position when a row is tapped, so rows follow the
 * order of the addMyPopupItem calls.
 */
package com.norritec.mypopup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;

import java.util.ArrayList;

/**
 * A small action list anchored to a view. Items are added with addMyPopupItem, show(anchor) drops
 * the list below the anchor, and a tap closes it and calls
 * OnActionItemClickListener.onItemClick(this, position, item actionId).
 */
public class MyPopup {

    public interface OnActionItemClickListener {
        void onItemClick(MyPopup source, int pos, int actionId);
    }

    private Context mContext;
    private ArrayList<MyPopupItem> mItems = new ArrayList<>();
    private OnActionItemClickListener mOnActionItemClickListener;
    private ListPopupWindow mListPopupWindow;

    public MyPopup(Context context) {
        this.mContext = context;
    }

    public void addMyPopupItem(MyPopupItem myPopupItem) {
        mItems.add(myPopupItem);
    }

    public MyPopupItem getMyPopupItem(int pos) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
        return mItems.get(pos);
    }

    public void clear() {
        mItems.clear();
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.mOnActionItemClickListener = listener;
    }

    public void show(View anchor) {
        // The previous window is closed first, so only one popup from this MyPopup is on screen at
        // a time.
        if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
            mListPopupWindow.dismiss();
        }
        ArrayList<String> titles = new ArrayList<>();
        for (MyPopupItem item : mItems) {
            titles.add(item.getTitle());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                android.R.layout.simple_list_item_1, titles);

        final ListPopupWindow listPopupWindow = new ListPopupWindow(mContext);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.setModal(true);
        // The popup is at least as wide as the anchor, and otherwise as wide as the widest title
        // row; rows of 180 and 240 px under a 200 px anchor give 240 px.
        listPopupWindow.setContentWidth(Math.max(measureContentWidth(adapter), anchor.getWidth()));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before the callback runs, so the list is already gone
                // when the listener acts.
                listPopupWindow.dismiss();
                if (mOnActionItemClickListener != null) {
                    // The adapter position matches the mItems index because the titles were copied
                    // in the same order.
                    mOnActionItemClickListener.onItemClick(MyPopup.this, position,
                            mItems.get(position).getActionId());
                }
            }
        });
        mListPopupWindow = listPopupWindow;
        listPopupWindow.show();
    }

    private int measureContentWidth(ArrayAdapter<String> adapter) {
        FrameLayout parent = new FrameLayout(mContext);
        // UNSPECIFIED specs let each row report its natural width instead of being limited by a
        // parent size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        View itemView = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row view is passed back as convertView, so one view can be reused to
            // measure every title rather than a new one being inflated each time.
            itemView = adapter.getView(i, itemView, parent);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.measure(widthSpec, heightSpec);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        // With no items this returns 0, leaving the anchor width as the popup width.
        return maxWidth;
    }
}
