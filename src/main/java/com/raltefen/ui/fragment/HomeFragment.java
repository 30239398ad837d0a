/*
 * Start screen with two buttons: one opens RequestActivity for a new request, the other opens
 * ProfileActivity with its edit action. When the install preferences hold a true request-open
 * flag, onActivityCreated forwards straight to RequestActivity without animation. mNewClick sets
 * that same flag through ActivityHelper before opening RequestActivity. The button listeners are
 * attached in onResume through the activity's view lookup.
 */
package com.raltefen.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.raltefen.R;
import com.raltefen.ui.BaseActivity;
import com.raltefen.ui.ProfileActivity;
import com.raltefen.ui.RequestActivity;
import com.raltefen.util.ActivityHelper;

public class HomeFragment extends SherlockFragment {
    public static final String TAG = HomeFragment.class.getSimpleName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean requestOpen = false;
        // MODE_MULTI_PROCESS makes the preferences be read again if another process has changed
        // the file.
        SharedPreferences installPrefs = getActivity().getSharedPreferences(getResources().getString(R.string.shared_pref_install), Context.MODE_MULTI_PROCESS);

        // A missing key counts as false.
        if (installPrefs.contains(getResources().getString(R.string.shared_pref_install_request_open)))
            requestOpen = installPrefs.getBoolean(getResources().getString(R.string.shared_pref_install_request_open), false);

        if (requestOpen) {
            Intent mIntent = new Intent(getActivity(), RequestActivity.class);
            // CLEAR_TOP reuses a RequestActivity already in the task instead of stacking another,
            // and the zero transition below matches NO_ANIMATION.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ((BaseActivity) getActivity()).openActivityOrFragment(mIntent);
            getActivity().overridePendingTransition(0,0);
        }

        if (savedInstanceState == null) {
            BaseActivity.fragmentArgumentsToIntent(getArguments());
        }

        ((BaseActivity) getActivity()).getActivityHelper().updateActionBarTitle("");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_home,
                null);

        // Below Jelly Bean, both buttons get the helper's standard font.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ((Button) root.findViewById(R.id.new_button))
                    .setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());

            ((Button) root.findViewById(R.id.edit_button))
                    .setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());

        }

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners are attached again every time the fragment resumes.
        updateLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void updateLayout() {

        // The views are looked up through the activity, so this must run after the layout is
        // attached, as it does when called from onResume.
        getActivity().findViewById(R.id.new_button).setOnClickListener(mNewClick);
        getActivity().findViewById(R.id.edit_button)
                .setOnClickListener(mEditClick);
    }

    View.OnClickListener mNewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The flag is set first, so while it stays true, showing this fragment again forwards
            // straight to RequestActivity.
            ActivityHelper.updateCurrentRequestOpen(getActivity(), true);
            Intent mIntent = new Intent(getActivity(), RequestActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ((BaseActivity) getActivity()).openActivityOrFragment(mIntent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    };

    View.OnClickListener mEditClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent(getActivity(), ProfileActivity.class);
            mIntent.setAction(ProfileActivity.EDIT_ACTION);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ((BaseActivity) getActivity()).openActivityOrFragment(mIntent);
            // Uses the same slide-left transition as a new request.
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    };

}
