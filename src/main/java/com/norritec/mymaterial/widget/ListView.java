package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.norritec.mymaterial.listener.ListViewListener;

/**
 * ListView dari com.norritec.mymaterial, berdasar android.widget.ListView, dengan callback saat
 * digulir sampai item pertama (onUpScrolling) atau item terakhir (onDownScrolling)
 */
public class ListView extends android.widget.ListView {

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set listener scroll. Callback hanya dipanggil saat list benar-benar bergeser ke arah itu,
     * bukan saat layout awal atau saat isi berubah tanpa digulir.
     * @param listener
     */
    public void setListViewScrollListener(final ListViewListener listener) {
        setOnScrollListener(new OnScrollListener() {
            int mLastFirstVisible = -1;
            int mLastTop = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listener == null || visibleItemCount == 0 || totalItemCount == 0) return;
                View first = view.getChildAt(0);
                int top = first != null ? first.getTop() : 0;

                boolean down = false;
                boolean up = false;
                if (mLastFirstVisible >= 0) {
                    down = firstVisibleItem > mLastFirstVisible
                            || (firstVisibleItem == mLastFirstVisible && top < mLastTop);
                    up = firstVisibleItem < mLastFirstVisible
                            || (firstVisibleItem == mLastFirstVisible && top > mLastTop);
                }
                mLastFirstVisible = firstVisibleItem;
                mLastTop = top;

                if (down && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    listener.onDownScrolling();
                } else if (up && firstVisibleItem == 0) {
                    listener.onUpScrolling();
                }
            }
        });
    }

}
