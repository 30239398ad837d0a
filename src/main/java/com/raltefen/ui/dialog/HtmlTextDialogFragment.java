/*
 * Dialog with an optional title, a body that may hold HTML, and one button that reports the
 * dialog's type to a listener. Both newInstance variants put ready-made title and body strings
 * plus the type into the arguments; the resource variant resolves the ids with the given context
 * at once. onCreate reads them back, and onCreateView hides the title and its divider when the
 * title string is empty. The button label, listener and typefaces are held only in fields and must
 * be set before the view is built.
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
 * A dialog fragment that shows a title and HTML text with a single button.
 */
@SuppressLint("NewApi")
public class HtmlTextDialogFragment extends SherlockDialogFragment {

  public static final String TAG = HtmlTextDialogFragment.class.getSimpleName();

  protected Context mActivity;

  protected static final String TITLE_RESOURCE = "TITLE";

  protected static final String TEXT_RESOURCE = "TEXT";

  protected static final String TYPE = "TYPE";

  protected String text = null;

  protected String title = null;

  /**
   * Passed back to the listener as given: TYPE_INCOMPLETE_NOTICE, TYPE_ERROR_NOTICE, or any other
   * int the caller supplies.
   */
  protected int type = 0;

  /**
   * A value of 0 keeps the layout's own label; a positive value is a string resource used in its
   * place.
   */
  protected int buttonText = 0;

  protected Typeface mBodyTypeFace = null;

  protected Typeface mTitleTypeFace = null;

  public static final int TYPE_INCOMPLETE_NOTICE = 0;

  public static final int TYPE_ERROR_NOTICE = 1;

  /**
   * Interface for listening for the dismissal of the dialog.
   */
  public interface OnDialogDismissedListener {

    /**
     * Invoked when the dialog is dismissed
     * 
     * @param type The type of the dialog
     */
    public void OnDialogDismissed(int type);
  }

  OnDialogDismissedListener mListener;

  public static HtmlTextDialogFragment newInstance(Context mContext, int title, int textResource,
      int type) {
    final HtmlTextDialogFragment fragment = new HtmlTextDialogFragment();
    Bundle mBundle = new Bundle();
    mBundle.putString(TEXT_RESOURCE, mContext.getString(textResource));
    // A title id of 0 becomes an empty string, which onCreateView treats as no title.
    mBundle.putString(TITLE_RESOURCE, title != 0 ? mContext.getString(title) : "");
    mBundle.putInt(TYPE, type);
    fragment.setArguments(mBundle);
    return fragment;
  }

  public static HtmlTextDialogFragment newInstance(String titleResource, String textResource,
      int type) {
    final HtmlTextDialogFragment fragment = new HtmlTextDialogFragment();
    Bundle mBundle = new Bundle();
    // Strings are stored as given. The title must not be null, because onCreateView calls length
    // on it.
    mBundle.putString(TEXT_RESOURCE, textResource);
    mBundle.putString(TITLE_RESOURCE, titleResource);
    mBundle.putInt(TYPE, type);
    fragment.setArguments(mBundle);
    return fragment;
  }

  public void setDialogDismissedListener(OnDialogDismissedListener mListener) {
    this.mListener = mListener;
  }

  public void setButtonText(int buttonText) {
    this.buttonText = buttonText;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.html_dialog);
    mActivity = getActivity();
    Bundle args = getArguments();
    text = args.getString(TEXT_RESOURCE);
    title = args.getString(TITLE_RESOURCE);
    type = args.getInt(TYPE);
  }

  @Override
  public Dialog getDialog() {
    final Dialog mDialog = super.getDialog();
    // Both flags are applied again on each call, to the dialog the superclass holds.
    mDialog.setCanceledOnTouchOutside(true);
    mDialog.setCancelable(false);
    return mDialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_dialog, container, false);

    View title = v.findViewById(android.R.id.title);
    // With an empty title, both the title view and its divider are set to GONE so they take no
    // space.
    if (this.title.length() > 0) {
      ((TextView) title).setText(this.title);
      if (mTitleTypeFace != null) ((TextView) title).setTypeface(mTitleTypeFace);
      v.findViewById(R.id.dialog_title_divider).setVisibility(View.VISIBLE);
      title.setVisibility(View.VISIBLE);
    } else {
      title.setVisibility(View.GONE);
      v.findViewById(R.id.dialog_title_divider).setVisibility(View.GONE);
    }
    View content = v.findViewById(android.R.id.content);
    if (mBodyTypeFace != null) ((TextView) content).setTypeface(mBodyTypeFace);
    UIUtils.setTextMaybeHtml(((TextView) content), text);
    Button button = ((Button) v.findViewById(R.id.show));
    if (buttonText > 0) {
      button.setText(getString(buttonText));
    }
    if (mBodyTypeFace != null) {
      button.setTypeface(mBodyTypeFace);
    }
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The click handler reports the type but does not call dismiss.
        mListener.OnDialogDismissed(type);
      }
    });
    return v;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Cancel reports the same type as the button, so the listener cannot tell the two apart.
    mListener.OnDialogDismissed(type);
  }

  public Typeface getBodyTypeFace() {
    return mBodyTypeFace;
  }

  /**
   * Read only in onCreateView, so setting it after the view is built changes nothing already
   * shown.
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
