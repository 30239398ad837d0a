package com.raltefen.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltefen.R;

@SuppressLint("NewApi")
public class ImageActionDialogFragment extends SherlockDialogFragment {
    public static final String TAG = ImageActionDialogFragment.class.getSimpleName();

    public static final int ACTION_DELETE = 0;
    public static final int ACTION_CANCEL = 1;
    protected static final String TITLE_RESOURCE = "TITLE";

    protected Context mActivity;
    protected String titleString = null;

    ArrayAdapter<CharSequence> adapter;

    /**
     * Title is kept in the arguments bundle, which the framework keeps when it recreates the
     * fragment, so instances should come from here.
     */
    public static ImageActionDialogFragment newInstance(String title) {
        ImageActionDialogFragment fragment = new ImageActionDialogFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString(TITLE_RESOURCE, title);
        fragment.setArguments(mBundle);
        return fragment;
    }

    OnImageActionListener mListener;

    public void setImageActionListener(OnImageActionListener mListener) {
        this.mListener = mListener;
    }

    public interface OnImageActionListener {
        void OnImageAction(int action);    // ACTION_DELETE when the first entry is clicked, ACTION_CANCEL when cancelled
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.html_dialog);
        mActivity = getActivity();

        // Needs a fragment built through newInstance; without arguments getArguments returns null
        // and this line throws.
        titleString = getArguments().getString(TITLE_RESOURCE);

        adapter = ArrayAdapter.createFromResource(
                getActivity().getApplicationContext(), R.array.image_actions,
                R.layout.list_image_action);

    }

    @Override
    public Dialog getDialog() {
        // This runs on every getDialog call, so the cancel flags are applied again each time the
        // dialog is fetched. Back and a touch outside cancel it, which onCancel reports.
        Dialog mDialog = super.getDialog();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_list, container, false);

        View title = v.findViewById(android.R.id.title);
        ((TextView) title).setText(titleString);

        ListView list = (ListView) v.findViewById(R.id.message_action);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first row reports, passing ACTION_DELETE; clicks on any other row do
                // nothing. setImageActionListener must be called before a click, because the
                // listener is used without a null check.
                switch (position) {
                    case 0: {
                        mListener.OnImageAction(ACTION_DELETE);
                    }
                    break;
                }
            }
        });
        list.setAdapter(adapter);

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener must already be set, as it is not null-checked here.
        mListener.OnImageAction(ACTION_CANCEL);
    }

}
