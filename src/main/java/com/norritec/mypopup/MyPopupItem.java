package com.norritec.mypopup;

/**
 * One entry of a MyPopup: actionId is handed back to OnActionItemClickListener, value identifies
 * the entry to the caller and title is the text shown.
 */
public class MyPopupItem {

    private int actionId;
    private String value;
    private String title;

    public MyPopupItem(int actionId, String value, String title) {
        this.actionId = actionId;
        this.value = value;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
