/*
 * Shows the welcome screen and sends the user on to profile setup. The host activity must be a
 * BaseActivity, because every helper call goes through that cast. On first creation it clears the
 * action-bar title and reads the saved user state from the install shared preferences. It inflates
 * the layout, and below Jelly Bean it applies the bundled fonts itself. On each resume it wires
 * the next button to open ProfileActivity with its new action and then finish the host.
 */
package com.raltefen.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.raltefen.R;
import com.raltefen.ui.BaseActivity;
import com.raltefen.ui.ProfileActivity;
import com.raltefen.util.ActivityHelper;
import com.torbenia.core.util.UIUtils;

public class WelcomeFragment extends SherlockFragment {
    public static final String TAG = WelcomeFragment.class.getSimpleName();

    /**
     * Starts as USER_PROFILE_NEEDED and is replaced only by a stored preference value read on
     * first creation; nothing here saves it to the bundle.
     */
    protected int currentUserState = ActivityHelper.USER_PROFILE_NEEDED;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Has an effect only once the helper's buildNavigation has made its title view; before
        // that, updateActionBarTitle ignores the call.
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity)getActivity()).getActivityHelper().updateActionBarTitle("");

        // A non-null bundle means the fragment is being recreated, so the arguments and
        // preferences are not read again.
        if(savedInstanceState == null) {
            BaseActivity.fragmentArgumentsToIntent(getArguments());
            SharedPreferences prefs = getActivity().getSharedPreferences(getResources().getString(R.string.shared_pref_install), FragmentActivity.MODE_PRIVATE|FragmentActivity.MODE_MULTI_PROCESS);
            // The contains check keeps the default when the key was never written; getInt also
            // falls back to the same default.
            if(prefs.contains(getResources().getString(R.string.shared_pref_install_current_user_state)))
                currentUserState = prefs.getInt(getResources().getString(R.string.shared_pref_install_current_user_state),ActivityHelper.USER_PROFILE_NEEDED);
        }

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the layout params of the XML root are dropped, which is why
        // MATCH_PARENT params are set below before returning.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_welcome, null);

        // From API 16 on, the views keep the typefaces their layout gives them.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ((TextView) root.findViewById(R.id.welcome_tag)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardBoldFontFace());
            ((TextView) root.findViewById(R.id.welcome_label)).setTypeface(((BaseActivity)getActivity()).getActivityHelper().getStandardBoldFontFace());
            ((Button) root.findViewById(R.id.next_button)).setTypeface(((BaseActivity)getActivity()).getActivityHelper().getStandardFontFace());
        }

        // Passes the tag's own layout text back through setTextMaybeHtml, so markup in that string
        // resource can be rendered.
        UIUtils.setTextMaybeHtml((TextView)root.findViewById(R.id.welcome_tag),((TextView)root.findViewById(R.id.welcome_tag)).getText().toString());

        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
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
        // The button is found through the activity's view tree, which holds the fragment view by
        // resume; each resume replaces the previous listener.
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
        getActivity().findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(getActivity(), ProfileActivity.class);
                mIntent.setAction(ProfileActivity.NEW_ACTION);
                // NO_ANIMATION drops the default transition, and overridePendingTransition below
                // supplies the push-left one instead.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ((BaseActivity) getActivity()).openActivityOrFragment(mIntent);
                getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                // Finishing the host keeps Back from returning to the welcome screen.
                getActivity().finish();
            }
        });
    }
}
