/*
 * Shows a wait dialog whose title and body come from two string resource ids that newInstance
 * stores in the fragment's arguments and onCreate reads back. Each getDialog call makes the dialog
 * non-cancellable by touch or back and drops the window title, and onCreateView turns the ids into
 * text. If the dialog is cancelled anyway, onCancel reports FINISHED to the listener given to
 * setDialogDismissedListener, so that setter has to run before any cancel.
 */
package com.raltefen.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltefen.R;
import com.torbenia.core.util.UIUtils;

@SuppressLint("NewApi")
public class PleaseWaitDialogFragment extends SherlockDialogFragment {

    public static final String TAG = PleaseWaitDialogFragment.class.getSimpleName();

    protected static final String TITLE_RESOURCE = "TITLE";
    protected static final String TEXT_RESOURCE = "TEXT";

    /**
     * Code handed to the dismissal listener from onCancel.
     */
    public static final int FINISHED = 11111;

    protected int title = 0;
    protected int text = 0;
    protected Context mActivity;

    /**
     * Both arguments are string resource ids; onCreateView passes them to getString, so each must
     * name an existing string.
     */
    public static PleaseWaitDialogFragment newInstance(int titleResource, int textResource) {
        PleaseWaitDialogFragment fragment = new PleaseWaitDialogFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt(TITLE_RESOURCE, titleResource);
        mBundle.putInt(TEXT_RESOURCE, textResource);
        fragment.setArguments(mBundle);
        return fragment;
    }

    HtmlTextDialogFragment.OnDialogDismissedListener mListener;

    public void setDialogDismissedListener(HtmlTextDialogFragment.OnDialogDismissedListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // STYLE_NO_INPUT keeps the dialog window from taking touches or input focus.
        setStyle(STYLE_NO_INPUT, R.style.html_dialog);
        mActivity = getActivity();

        Bundle args = getArguments();
        title = args.getInt(TITLE_RESOURCE);
        text = args.getInt(TEXT_RESOURCE);
    }

    /**
     * This runs on every getDialog call, so these settings are applied again each time the dialog
     * is fetched.
     */
    @Override
    public Dialog getDialog() {
        Dialog mDialog = super.getDialog();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back is swallowed only while the dialog is showing; any other key, or back while
                // hidden, returns false and gets default handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && mDialog.isShowing()) {
                    // lets handle the back button
                    return true;     // consume the back key event
                } else { // to prevent crashes do default action for all other
                    // keys
                    return false;
                }
            }
        });
        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_wait, container, false);

        View title = v.findViewById(android.R.id.title);
        ((TextView)title).setText(getString(this.title));

        View content = v.findViewById(android.R.id.content);
        // The body goes through UIUtils.setTextMaybeHtml rather than a plain setText.
        UIUtils.setTextMaybeHtml( ((TextView)content),getString(this.text));

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.OnDialogDismissed(FINISHED);
    }


}
