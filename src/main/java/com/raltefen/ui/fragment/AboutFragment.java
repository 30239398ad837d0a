/*
 * Shows the About screen as a fragment. Once its activity exists, it sets the action bar title,
 * turns on the Up arrow and joins the options menu, hiding the About item there. Its view puts the
 * versionName from the package manager into the version_string text and shows the legal text
 * through UIUtils. Pressing Up finishes the activity with the push_right animations.
 */
package com.raltefen.ui.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raltefen.R;
import com.raltefen.ui.BaseActivity;
import com.torbenia.core.util.UIUtils;

/**
 * About screen: the app's version from its manifest and the legal text.
 */
public class AboutFragment extends SherlockFragment {
    public static final String TAG = AboutFragment.class.getSimpleName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).getActivityHelper().updateActionBarTitle(getString(R.string.header_about));
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The About item is not offered on the About screen itself.
        menu.findItem(R.id.actionbar_about).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            // Called right after finish() so the closing transition uses these animations instead
            // of the default one.
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        // Returning false lets the activity and other fragments handle every other item.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters from XML are not applied;
        // setLayoutParams below gives the root full width and height instead.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_about, null);

        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed; the version line then stays without a number.
        }
        ((TextView) root.findViewById(R.id.version)).setText(getString(R.string.version_string, version));
        UIUtils.setTextMaybeHtml((TextView) root.findViewById(R.id.license), getString(R.string.legal));

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }
}
