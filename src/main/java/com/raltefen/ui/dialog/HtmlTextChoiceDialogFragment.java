/*
 * Dialog with a title, a body that may hold HTML, and two buttons, each reporting the user's
 * choice to one listener. newInstance stores four string resource ids in the fragment arguments,
 * and onCreate reads them back, so they survive recreation; onCreateView turns them into text. The
 * OK button reports TYPE_OK and the cancel button reports TYPE_CANCEL, both after dismissing,
 * while a cancel of the dialog reports TYPE_NO_CHOICE. The listener and typefaces live only in
 * fields, so they must be set on each instance before the view is built.
 */
package com.raltefen.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltefen.R;
import com.torbenia.core.util.UIUtils;

/**
 * A dialog fragment that shows HTML text with an OK and a cancel choice.
 */
@SuppressLint("NewApi")
public class HtmlTextChoiceDialogFragment extends SherlockDialogFragment {

  public static final String TAG = HtmlTextChoiceDialogFragment.class.getSimpleName();

  protected Context mActivity;

  protected static final String TITLE_RESOURCE = "TITLE";

  protected static final String TEXT_RESOURCE = "TEXT";

  protected static final String OK_RESOURCE = "OK";

  protected static final String CANCEL_RESOURCE = "CANCEL";

  public static final int TYPE_OK = 0;

  public static final int TYPE_CANCEL = 1;

  public static final int TYPE_NO_CHOICE = 2;

  protected int title = 0;

  protected int text = 0;

  protected int buttonOkText = 0;

  protected int buttonCancelText = 0;

  protected Typeface mBodyTypeFace = null;

  protected Typeface mTitleTypeFace = null;

  /**
   * Interface for listening for the choice made in the dialog.
   */
  public interface OnChoiceDialogDismissedListener {

    /**
     * Invoked when the user has made a choice of an option from the dialog
     * 
     * @param choice The choice made
     */
    public void OnChoiceDialogDismissed(int choice);
  }

  /**
   * Called without a null check from both buttons and from onCancel, so it must be set before the
   * dialog can be used.
   */
  OnChoiceDialogDismissedListener mListener;

  public static HtmlTextChoiceDialogFragment newInstance(int titleResource, int textResource,
      int buttonOk, int buttonCancel) {
    final HtmlTextChoiceDialogFragment fragment = new HtmlTextChoiceDialogFragment();
    Bundle mBundle = new Bundle();
    mBundle.putInt(TITLE_RESOURCE, titleResource);
    mBundle.putInt(TEXT_RESOURCE, textResource);
    mBundle.putInt(OK_RESOURCE, buttonOk);
    mBundle.putInt(CANCEL_RESOURCE, buttonCancel);
    fragment.setArguments(mBundle);
    return fragment;
  }

  public void setChoiceDialogDismissedListener(OnChoiceDialogDismissedListener mListener) {
    this.mListener = mListener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No frame title is shown; the layout supplies its own title view.
    setStyle(STYLE_NO_TITLE, R.style.html_dialog);
    mActivity = getActivity();
    Bundle args = getArguments();
    title = args.getInt(TITLE_RESOURCE);
    text = args.getInt(TEXT_RESOURCE);
    buttonOkText = args.getInt(OK_RESOURCE);
    buttonCancelText = args.getInt(CANCEL_RESOURCE);
  }

  @Override
  public Dialog getDialog() {
    // Both flags are applied again on every call to this method, to the dialog the superclass
    // holds.
    final Dialog mDialog = super.getDialog();
    mDialog.setCanceledOnTouchOutside(true);
    mDialog.setCancelable(false);
    return mDialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_dialog_choice, container, false);

    // This local view shadows the title field, so this.title is used for the resource id.
    View title = v.findViewById(android.R.id.title);
    ((TextView) title).setText(getString(this.title));
    if (mTitleTypeFace != null) ((TextView) title).setTypeface(mTitleTypeFace);
    View content = v.findViewById(android.R.id.content);
    if (mBodyTypeFace != null) ((TextView) content).setTypeface(mBodyTypeFace);
    // A missing argument reads back as 0, which getString cannot resolve as a string resource.
    UIUtils.setTextMaybeHtml(((TextView) content), getString(text));

    Button button = ((Button) v.findViewById(R.id.positive));
    button.setText(getString(buttonOkText));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // dismiss runs before the listener, so the dialog is already closing when the choice is
        // reported.
        dismiss();
        mListener.OnChoiceDialogDismissed(HtmlTextChoiceDialogFragment.TYPE_OK);
      }
    });

    Button button2 = ((Button) v.findViewById(R.id.negative));
    button2.setText(getString(buttonCancelText));
    button2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        mListener.OnChoiceDialogDismissed(HtmlTextChoiceDialogFragment.TYPE_CANCEL);
      }
    });
    // The buttons use the body typeface; there is no separate typeface for them.
    if (mBodyTypeFace != null) {
      button.setTypeface(mBodyTypeFace);
      button2.setTypeface(mBodyTypeFace);
    }

    return v;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Runs when the dialog is cancelled rather than dismissed. The buttons dismiss, so this path
    // reports only TYPE_NO_CHOICE.
    mListener.OnChoiceDialogDismissed(HtmlTextChoiceDialogFragment.TYPE_NO_CHOICE);
  }

  public Typeface getBodyTypeFace() {
    return mBodyTypeFace;
  }

  /**
   * Must be set before onCreateView to take effect, because the views are styled only while they
   * are being built.
   */
  public void setBodyTypeFace(Typeface bodyTypeFace) {
    this.mBodyTypeFace = bodyTypeFace;
  }

  public Typeface getTitleTypeFace() {
    return mTitleTypeFace;
  }

  public void setTitleTypeFace(Typeface titleTypeFace) {
    this.mTitleTypeFace = titleTypeFace;
  }
}
