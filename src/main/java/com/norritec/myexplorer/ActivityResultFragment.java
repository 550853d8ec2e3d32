package com.norritec.myexplorer;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * A view-less fragment that starts one intent for a result on behalf of the explorer classes and
 * hands the result back, so the calling Activity needs no onActivityResult of its own. It removes
 * itself when the result arrives. After the Activity was re-created the callback is gone and the
 * result is dropped.
 */
public class ActivityResultFragment extends Fragment {

    interface OnResult {
        void onResult(int resultCode, Intent data);
    }

    private static final String TAG = "com.norritec.myexplorer.ActivityResultFragment";
    private static final int REQUEST_CODE = 7301;

    private Intent mIntent;
    private OnResult mOnResult;

    public ActivityResultFragment() {
    }

    /**
     * Starts intent from the Activity behind context. Returns false when there is no Activity.
     */
    static boolean start(Context context, Intent intent, OnResult onResult) {
        Activity activity = findActivity(context);
        if (activity == null) return false;
        ActivityResultFragment fragment = new ActivityResultFragment();
        fragment.mIntent = intent;
        fragment.mOnResult = onResult;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return true;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && mIntent != null) {
            try {
                startActivityForResult(mIntent, REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "Aplikasi tidak ditemukan", Toast.LENGTH_LONG).show();
                finish(Activity.RESULT_CANCELED, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return;
        finish(resultCode, data);
    }

    private void finish(int resultCode, Intent data) {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        OnResult onResult = mOnResult;
        mOnResult = null;
        if (onResult != null) {
            onResult.onResult(resultCode, data);
        }
    }
}
