/*
 * Keeps three model objects, two User records and a Company, as the working copy behind a profile
 * form, and moves data between them, the views and a content provider. Loaded cursors become
 * models in onLoadFinished. updateLayout writes the models into the views and attaches one
 * GenericTextWatcher per view; from then on each keystroke or copy-paste event writes the field
 * back into its model and sets dirtyInput. getProfileState checks the whole set and draws warning
 * icons, but only once validationRequested is true. Models, flags and the open dialog go through
 * the instance-state Bundle, so a recreated fragment resumes where it was.
 */
package com.raltefen.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.raltefen.R;
import com.raltefen.model.Company;
import com.raltefen.model.User;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.BaseActivity;
import com.raltefen.ui.HomeActivity;
import com.raltefen.ui.ProfileActivity;
import com.raltefen.ui.dialog.HtmlTextChoiceDialogFragment;
import com.raltefen.ui.dialog.HtmlTextDialogFragment;
import com.raltefen.util.ActivityHelper;
import com.torbenia.core.widget.EditTextClickDrawable;

/**
 * Form for the technician, agent and company records. ProfileActivity.NEW_ACTION starts
 * empty records and shows a Done button. Any other action loads the stored records through loaders
 * and saves them on exit.
 */
public class ProfileFragment extends SherlockFragment implements
        HtmlTextChoiceDialogFragment.OnChoiceDialogDismissedListener, HtmlTextDialogFragment.OnDialogDismissedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag for the phone-parse failures and the dialog debug lines written below.
     */
    public static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Loader IDs. onCreateLoader picks the URI, projection and type filter by these, and
     * onLoadFinished and onLoaderReset use them to decide which model to replace or clear.
     */
    protected static final int FIELD_TECH_LOADER = 100;
    protected static final int AGENT_LOADER = 101;
    protected static final int COMPANY_LOADER = 102;
    /**
     * Result codes of getProfileState, also passed to createIncompleteProfileDialog to pick the
     * dialog body. PROFILE_INVALID_MANY means two or more fields failed the email or phone checks,
     * whether or not the failures are of the same kind.
     */
    protected static final int PROFILE_COMPLETE = 1;
    protected static final int PROFILE_INCOMPLETE = 2;
    protected static final int PROFILE_INVALID_EMAILS = 3;
    protected static final int PROFILE_INVALID_PHONES = 4;
    protected static final int PROFILE_INVALID_MANY = 5;
    /**
     * Left-side warning drawable put on failing fields. It is loaded in onActivityCreated, so it
     * stays null until then.
     */
    Drawable warningIcon = null;
    /**
     * Shared libphonenumber instance, obtained in onActivityCreated. Every parse in this class
     * passes the default region US, so a number typed without a country code is read as a US
     * number.
     */
    protected PhoneNumberUtil phoneUtil;
    /**
     * Replaced in onActivityCreated by the saved or launching action. NEW_ACTION selects empty
     * models, the Done button and modal mode; any other value selects loading from the provider
     * and the up button.
     */
    protected String currentViewAction = ProfileActivity.EDIT_ACTION;
    /**
     * One watcher per edit view, built in onCreateView. They are kept in fields so that
     * updateLayout and the phone reformatting can remove and re-add the very same instance around
     * each programmatic setText.
     */
    protected TextWatcher fieldTechName;
    protected TextWatcher fieldTechEmail;
    protected TextWatcher fieldTechPhone;
    protected TextWatcher agentName;
    protected TextWatcher agentEmail;
    protected TextWatcher agentPhone;
    protected TextWatcher companyName;
    protected TextWatcher companyFax;
    protected TextWatcher companyAddress1;
    protected TextWatcher companyAddress2;
    protected TextWatcher destinationCountry;
    /**
     * Copy-paste handlers, one per edit view, attached in onCreateView. Each pushes the view's
     * whole text into its model and then reruns getProfileState.
     */
    protected EditTextClickDrawable.CopyPasteListener fieldTechNameCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener fieldTechEmailCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener fieldTechPhoneCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener agentNameCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener agentEmailCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener agentPhoneCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener companyNameCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener companyFaxCopyPaste;
    protected EditTextClickDrawable.CopyPasteListener companyAddress1CopyPaste;
    protected EditTextClickDrawable.CopyPasteListener companyAddress2CopyPaste;
    protected EditTextClickDrawable.CopyPasteListener destinationCountryCopyPaste;
    /**
     * Working copies of the three records. Null means not loaded yet: onResume restarts a loader
     * for each null model, and updateLayout skips a null model's views, which also keeps their
     * watchers detached so no keystroke reaches a null model through them.
     */
    protected User fieldTech = null;
    protected User agent = null;
    protected Company company = null;
    /**
     * Set by any watcher or copy-paste event and kept across recreation. handleEditExit saves or
     * asks about discarding only when it is true; otherwise it just leaves.
     */
    protected boolean dirtyInput = false;
    /**
     * Gates every check in getProfileState. It is set at once in edit mode, but in new mode only
     * when Done is first pressed, so a fresh form shows no warnings before that.
     */
    protected boolean validationRequested = false;
    /**
     * The dialog last shown, kept so that onPause and both dismissal callbacks can close it if it
     * is still attached.
     */
    protected DialogFragment currentDialogFragment = null;
    /**
     * Flags that a notice is on screen. They are saved across recreation so onResume can show the
     * same dialog again after onPause has dismissed it.
     */
    protected boolean incompleteNoticeOpen = false;
    protected boolean discardNoticeOpen = false;
    /**
     * Reason code of the incomplete notice now on screen, reused by onResume to rebuild it; -1
     * when no reason is recorded.
     */
    protected int lastSeenReason = -1;
    /**
     * Last state computed by getProfileState. It keeps its value whenever validation is skipped,
     * starts as PROFILE_INCOMPLETE and is restored from the Bundle.
     */
    protected int currentProfileState = PROFILE_INCOMPLETE;
    /**
     * Click handler for the Done button, which onCreateView wires only in new mode.
     */
    private View.OnClickListener mDoneClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Must be set before getProfileState, which otherwise skips every check and returns
            // the stored state unchanged.
            validationRequested = true;
            int currentState = getProfileState();
            if (currentState == PROFILE_COMPLETE) {
                // On a complete profile the user state is marked ready and all three records are
                // written before Home is opened.
                ActivityHelper.updateUserState(getActivity(), ActivityHelper.USER_PROFILE_READY);
                saveProfile();
                Intent mIntent = new Intent(getActivity(), HomeActivity.class);
                // NEW_TASK together with CLEAR_TASK asks for Home to start in a new task with the
                // existing task cleared, so going back from Home does not return to this setup
                // form.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((BaseActivity) getActivity()).openActivityOrFragment(mIntent);
                // Slide-left animation for this forward move; the exits in handleEditExit and
                // OnChoiceDialogDismissed use the right-side pair.
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                getActivity().finish();

            } else {
                // Marked before the dialog is shown, so a recreation while it is up rebuilds it in
                // onResume; createIncompleteProfileDialog stores the reason needed for that.
                incompleteNoticeOpen = true;
                createIncompleteProfileDialog(currentState);
            }
        }
    };

    /**
     * Restores saved state or sets up a first start, then titles the action bar, enables the up
     * button in edit mode and loads the warning icon and the phone utility.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each saved value is read only when its key exists, so a Bundle missing a key leaves that
        // field at its default.
        if (savedInstanceState != null && savedInstanceState.containsKey(
                BundleKeys.LAST_SEEN_VIEW_ACTION)) {
            currentViewAction = savedInstanceState.getString(
                    BundleKeys.LAST_SEEN_VIEW_ACTION);
        }

        // The models are Parcelables. Restoring them also means onResume starts no loader for
        // them, so unsaved edits survive a recreation instead of being replaced by stored data.
        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_TECH)) {
            fieldTech = savedInstanceState.getParcelable(BundleKeys.LAST_SEEN_TECH);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_AGENT)) {
            agent = savedInstanceState.getParcelable(BundleKeys.LAST_SEEN_AGENT);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(
                BundleKeys.LAST_SEEN_COMPANY)) {
            company = savedInstanceState.getParcelable(BundleKeys.LAST_SEEN_COMPANY);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(
                BundleKeys.LAST_SEEN_DIRTY_INPUT)) {
            dirtyInput = savedInstanceState.getBoolean(BundleKeys.LAST_SEEN_DIRTY_INPUT);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_VALIDATION_REQUESTED)) {
            validationRequested = savedInstanceState.getBoolean(
                    BundleKeys.LAST_SEEN_VALIDATION_REQUESTED);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(
                BundleKeys.LAST_SEEN_INCOMPLETE_NOTICE_OPEN)) {
            incompleteNoticeOpen = savedInstanceState.getBoolean(
                    BundleKeys.LAST_SEEN_INCOMPLETE_NOTICE_OPEN);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(
                BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN)) {
            discardNoticeOpen = savedInstanceState.getBoolean(
                    BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(
                BundleKeys.LAST_SEEN_INCOMPLETE_REASON)) {
            lastSeenReason = savedInstanceState.getInt(BundleKeys.LAST_SEEN_INCOMPLETE_REASON);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(
                BundleKeys.LAST_SEEN_PROFILE_STATE)) {
            currentProfileState = savedInstanceState.getInt(BundleKeys.LAST_SEEN_PROFILE_STATE);
        }

        // First start only. On recreation the restored action and models are kept, so this branch
        // never resets edits made before the recreation.
        if (savedInstanceState == null) {

            // The launching intent is rebuilt from the fragment arguments, and its action selects
            // the mode.
            Intent mIntent = BaseActivity.fragmentArgumentsToIntent(getArguments());
            currentViewAction = mIntent.getAction();
            if (currentViewAction.compareTo(ProfileActivity.NEW_ACTION) == 0) {
                // Empty models let the watchers write into them as soon as updateLayout attaches
                // them; nothing is loaded from the provider in this mode.
                fieldTech = new User();
                agent = new User();
                company = new Company();

            } else {
                // Stored records are checked as soon as updateLayout shows them, so existing
                // faults are marked without the user pressing anything.
                validationRequested = true;
            }
        }

        ((BaseActivity) getActivity()).getActivityHelper().updateActionBarTitle(
                currentViewAction.compareTo(ProfileActivity.NEW_ACTION) == 0 ? getString(
                        R.string.header_setup_profile) : getString(R.string.header_edit_profile));
        // The up arrow is shown only for EDIT_ACTION; its click reaches onOptionsItemSelected and
        // from there handleEditExit.
        if(currentViewAction.compareTo(ProfileActivity.EDIT_ACTION) == 0) {
            getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Needed for this fragment to receive onOptionsItemSelected calls, including the up item.
        setHasOptionsMenu(true);
        // The icon is loaded here, after onCreateView has run, so the watchers and getProfileState
        // only read it once the views are filled.
        warningIcon = getResources().getDrawable(R.drawable.icon_error);
        phoneUtil = PhoneNumberUtil.getInstance();
    }

    /**
     * Handles only the up item. Returning false for any other item lets the host activity or other
     * fragments process it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
           switch(item.getItemId()) {
               case android.R.id.home:
                   handleEditExit();
                   break;
               default:
                   handled = false;
                   break;
           }
        return handled;
    }

    /**
     * The back key goes through the same exit rules as the up item.
     */
    public void backButtonAction() {
        handleEditExit();
    }

    /**
     * Three outcomes. Example: a profile with only a typed name is dirty and not complete, so the
     * discard dialog opens; an edited profile that validates is saved and the activity finished;
     * with no input it finishes without saving anything.
     */
    public void handleEditExit() {
        // In new mode before Done, validation is off and this returns the kept state,
        // PROFILE_INCOMPLETE from the start, so dirty input there leads to the discard dialog.
        int currentState = getProfileState();

        // The flag is set before the dialog is built, so a recreation while the dialog is up makes
        // onResume show it again.
        if(dirtyInput && currentState != PROFILE_COMPLETE) {

            discardNoticeOpen = true;
            createDiscardDialog();
        } else if(dirtyInput) {
            saveProfile();
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else {
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

        }
    }

    /**
     * Writes all three models through ActivityHelper. Empty fields reach it as null, since the
     * watchers and copy-paste handlers store empty text that way.
     */
    public void saveProfile() {
        ActivityHelper.insertUser(getActivity(), fieldTech, 1);
        ActivityHelper.insertUser(getActivity(), agent, 2);
        ActivityHelper.insertCompany(getActivity(), company);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so no layout params from the XML root are applied; they are
        // set by hand before returning.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_profile, null);

        // Watchers are built here but attached only in updateLayout, after the models exist; text
        // changed before that does not reach any model.
        fieldTechName = new GenericTextWatcher(root.findViewById(R.id.field_technician_name));
        fieldTechEmail = new GenericTextWatcher(root.findViewById(R.id.field_technician_email));
        fieldTechPhone = new GenericTextWatcher(root.findViewById(R.id.field_technician_phone));

        agentName = new GenericTextWatcher(root.findViewById(R.id.agent_name));
        agentEmail = new GenericTextWatcher(root.findViewById(R.id.agent_email));
        agentPhone = new GenericTextWatcher(root.findViewById(R.id.agent_phone));

        companyName = new GenericTextWatcher(root.findViewById(R.id.company_name));
        companyFax = new GenericTextWatcher(root.findViewById(R.id.company_fax));
        companyAddress1 = new GenericTextWatcher(root.findViewById(R.id.company_address1));
        companyAddress2 = new GenericTextWatcher(root.findViewById(R.id.company_address2));
        destinationCountry = new GenericTextWatcher(root.findViewById(R.id.company_destination));

        // Unlike the watchers, these copy-paste listeners are attached in this same method,
        // further down.
        fieldTechNameCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.field_technician_name));
        fieldTechEmailCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.field_technician_email));
        fieldTechPhoneCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.field_technician_phone));

        agentNameCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.agent_name));
        agentEmailCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.agent_email));
        agentPhoneCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.agent_phone));

        companyNameCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.company_name));
        companyFaxCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.company_fax));
        companyAddress1CopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.company_address1));
        companyAddress2CopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.company_address2));
        destinationCountryCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.company_destination));

        // Below Jelly Bean the helper's standard face is set on the button and the edit fields and
        // its condensed face on the three headers; newer versions keep the fonts from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ((Button) root.findViewById(R.id.done_button)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.field_header)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getCondensedFontFace());
            ((TextView) root.findViewById(R.id.agent_header)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getCondensedFontFace());
            ((TextView) root.findViewById(R.id.company_header)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getCondensedFontFace());
            ((TextView) root.findViewById(R.id.field_technician_name)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.field_technician_email)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.field_technician_phone)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.agent_name)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.agent_email)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.agent_phone)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.company_name)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.company_fax)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.company_address1)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.company_address2)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((TextView) root.findViewById(R.id.company_destination)).setTypeface(
                    ((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
        }

        ((EditTextClickDrawable) root.findViewById(R.id.field_technician_name)).setCopyPateListener(fieldTechNameCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.field_technician_email)).setCopyPateListener(fieldTechEmailCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.field_technician_phone)).setCopyPateListener(fieldTechPhoneCopyPaste);

        ((EditTextClickDrawable) root.findViewById(R.id.agent_name)).setCopyPateListener(agentNameCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.agent_email)).setCopyPateListener(agentEmailCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.agent_phone)).setCopyPateListener(agentPhoneCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.company_name)).setCopyPateListener(companyNameCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.company_fax)).setCopyPateListener(companyFaxCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.company_address1)).setCopyPateListener(companyAddress1CopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.company_address2)).setCopyPateListener(companyAddress2CopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.company_destination)).setCopyPateListener(destinationCountryCopyPaste);

        // The button row depends on the activity's intent action: new mode wires Done to
        // mDoneClick, any other mode hides the whole row.
        if(getActivity().getIntent().getAction().compareTo(ProfileActivity.NEW_ACTION) == 0) {
            root.findViewById(R.id.done_button).setOnClickListener(mDoneClick);
        } else {
            root.findViewById(R.id.button_row).setVisibility(View.GONE);
        }
        // Fills the container, replacing the params that inflating without a parent left out.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Returned with no model data yet; the views are filled later by updateLayout from
        // onResume or onLoadFinished.
        return root;
    }

    /**
     * Writes every value that onActivityCreated reads back, under the BundleKeys names, so both
     * sides must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BundleKeys.LAST_SEEN_VIEW_ACTION, currentViewAction);
        outState.putParcelable(BundleKeys.LAST_SEEN_TECH, fieldTech);
        outState.putParcelable(BundleKeys.LAST_SEEN_AGENT, agent);
        outState.putParcelable(BundleKeys.LAST_SEEN_COMPANY, company);
        outState.putBoolean(BundleKeys.LAST_SEEN_DIRTY_INPUT, dirtyInput);
        outState.putBoolean(BundleKeys.LAST_SEEN_INCOMPLETE_NOTICE_OPEN, incompleteNoticeOpen);
        outState.putBoolean(BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN, discardNoticeOpen);
        outState.putBoolean(BundleKeys.LAST_SEEN_VALIDATION_REQUESTED, validationRequested);
        outState.putInt(BundleKeys.LAST_SEEN_INCOMPLETE_REASON, lastSeenReason);
        outState.putInt(BundleKeys.LAST_SEEN_PROFILE_STATE, currentProfileState);

    }

    /**
     * Fills the views, or starts loading them, and re-shows any dialog that was up before a pause
     * or recreation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // New mode already has its models, so the views are filled directly and the activity is
        // marked modal; onPause clears that mark again.
        if(currentViewAction.compareTo(ProfileActivity.NEW_ACTION) == 0) {
            updateLayout();
            ((BaseActivity)getActivity()).setModalOpen(true);
        } else {
            // restartLoader is called only for missing models, so a restored model is not
            // overwritten by stored data; each result arrives later through onLoadFinished.
            if (fieldTech == null) {
                getLoaderManager().restartLoader(FIELD_TECH_LOADER, null, this);
            }
            if (agent == null) {
                getLoaderManager().restartLoader(AGENT_LOADER, null, this);
            }
            if (company == null) {
                getLoaderManager().restartLoader(COMPANY_LOADER, null, this);
            }
            // Models restored from the bundle start no loader, so their views get the watchers
            // here.
            updateLayout();
        }

        // Rebuilt here because onPause dismisses the dialog; the saved reason picks the same title
        // and body as before.
        if(incompleteNoticeOpen) {
            createIncompleteProfileDialog(lastSeenReason);
        }

        // createDiscardDialog itself marks the activity modal again.
        if(discardNoticeOpen) {
            createDiscardDialog();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the modal mark set by onResume in new mode and by createDiscardDialog.
        if(discardNoticeOpen || currentViewAction.compareTo(ProfileActivity.NEW_ACTION) == 0) {
            ((BaseActivity)getActivity()).setModalOpen(false);
        }

        // isAdded keeps this from dismissing a dialog that is no longer attached. The open flags
        // are not touched here, which is what lets onResume rebuild the dialog.
        if (currentDialogFragment != null && currentDialogFragment.isAdded()) {
            currentDialogFragment.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loaders are destroyed here only in new mode; in edit mode they are left to the loader
        // manager.
        if(currentViewAction.compareTo(ProfileActivity.NEW_ACTION) == 0) {
            getLoaderManager().destroyLoader(COMPANY_LOADER);
            getLoaderManager().destroyLoader(AGENT_LOADER);
            getLoaderManager().destroyLoader(FIELD_TECH_LOADER);
        }
    }

    /**
     * Fills each view from the models. Each watcher is detached before any setText and attached
     * again after it, so it is attached once however often this runs. Otherwise the programmatic
     * fill would run afterTextChanged, set dirtyInput and show "required" or "invalid" toasts.
     */
    public void updateLayout() {
        // Each model block is skipped while its model is null, which also leaves that model's
        // watchers detached until onLoadFinished calls this method again.
        if (fieldTech != null) {

            ((TextView) getActivity().findViewById(R.id.field_technician_name)).removeTextChangedListener(fieldTechName);
            // A null field leaves the view's current text in place rather than clearing it.
            if (fieldTech.getName() != null) {
                ((TextView) getActivity().findViewById(R.id.field_technician_name)).setText(fieldTech.getName());
            }
            ((TextView) getActivity().findViewById(R.id.field_technician_name)).addTextChangedListener(fieldTechName);

            ((TextView) getActivity().findViewById(R.id.field_technician_email)).removeTextChangedListener(fieldTechEmail);
            if (fieldTech.getEmail() != null) {
                ((TextView) getActivity().findViewById(R.id.field_technician_email)).setText(fieldTech.getEmail());
            }
            ((TextView) getActivity().findViewById(R.id.field_technician_email)).addTextChangedListener(fieldTechEmail);

            ((TextView) getActivity().findViewById(R.id.field_technician_phone)).removeTextChangedListener(fieldTechPhone);
            // A stored number that parses is shown in national form, for example 2015550123
            // appears as (201) 555-0123; text that fails to parse is shown as stored.
            if (fieldTech.getPhone() != null) {
                Phonenumber.PhoneNumber mNew = null;
                try {
                    mNew = phoneUtil.parse(fieldTech.getPhone(), "US");
                } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                    Log.d(TAG, "****  bad num");
                }
                ((TextView) getActivity().findViewById(R.id.field_technician_phone)).setText(mNew != null
                        ? phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL) : fieldTech.getPhone());
            }
            ((TextView) getActivity().findViewById(R.id.field_technician_phone)).addTextChangedListener(fieldTechPhone);

        }

        if (agent != null) {

            ((TextView) getActivity().findViewById(R.id.agent_name)).removeTextChangedListener(agentName);
            if (agent.getName() != null) {
                ((TextView) getActivity().findViewById(R.id.agent_name)).setText(agent.getName());
            }
            ((TextView) getActivity().findViewById(R.id.agent_name)).addTextChangedListener(agentName);


            ((TextView) getActivity().findViewById(R.id.agent_email)).removeTextChangedListener(agentEmail);
            if (agent.getEmail() != null) {
                ((TextView) getActivity().findViewById(R.id.agent_email)).setText(agent.getEmail());
            }
            ((TextView) getActivity().findViewById(R.id.agent_email)).addTextChangedListener(agentEmail);


            ((TextView) getActivity().findViewById(R.id.agent_phone)).removeTextChangedListener(agentPhone);
            // Same display rule as the technician phone: national form when it parses, stored text
            // otherwise.
            if (agent.getPhone() != null) {
                Phonenumber.PhoneNumber mNew = null;
                try {
                    mNew = phoneUtil.parse(agent.getPhone(), "US");
                } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                    Log.d(TAG, "****  bad num");
                }
                ((TextView) getActivity().findViewById(R.id.agent_phone)).setText(mNew != null
                        ? phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL) : agent.getPhone());
            }
            ((TextView) getActivity().findViewById(R.id.agent_phone)).addTextChangedListener(agentPhone);
        }

        if (company != null) {
            ((TextView) getActivity().findViewById(R.id.company_name)).removeTextChangedListener(companyName);
            if (company.getName() != null) {
                ((TextView) getActivity().findViewById(R.id.company_name)).setText(company.getName());
            }
            ((TextView) getActivity().findViewById(R.id.company_name)).addTextChangedListener(companyName);


            ((TextView) getActivity().findViewById(R.id.company_fax)).removeTextChangedListener(companyFax);
            // The fax gets the same display rule as the two phone numbers.
            if (company.getFax() != null) {
                Phonenumber.PhoneNumber mNew = null;
                try {
                    mNew = phoneUtil.parse(company.getFax(), "US");
                } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                    Log.d(TAG, "****  bad num");
                }
                ((TextView) getActivity().findViewById(R.id.company_fax)).setText(mNew != null
                        ? phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL) : company.getFax());
            }
            ((TextView) getActivity().findViewById(R.id.company_fax)).addTextChangedListener(companyFax);

            ((TextView) getActivity().findViewById(R.id.company_address1)).removeTextChangedListener(companyAddress1);
            if (company.getAddress1() != null) {
                ((TextView) getActivity().findViewById(R.id.company_address1)).setText(company.getAddress1());
            }
            ((TextView) getActivity().findViewById(R.id.company_address1)).addTextChangedListener(companyAddress1);

            ((TextView) getActivity().findViewById(R.id.company_address2)).removeTextChangedListener(companyAddress2);
            if (company.getAddress2() != null) {
                ((TextView) getActivity().findViewById(R.id.company_address2)).setText(company.getAddress2());
            }
            ((TextView) getActivity().findViewById(R.id.company_address2)).addTextChangedListener(
                    companyAddress2);

            ((TextView) getActivity().findViewById(R.id.company_destination)).removeTextChangedListener(destinationCountry);
            if (company.getDestination() != null) {
                ((TextView) getActivity().findViewById(R.id.company_destination)).setText(company.getDestination());
            }
            ((TextView) getActivity().findViewById(R.id.company_destination)).addTextChangedListener(destinationCountry);
        }

        // Redraws the warning icons for the values just filled; the returned state is not needed
        // here.
        if(validationRequested) {
            getProfileState();
        }
    }

    /**
     * Validates the three models, decorates the views, stores the result in currentProfileState
     * and returns it. Checks run only when all three models exist and validationRequested is set;
     * otherwise the stored state is returned unchanged, and PROFILE_COMPLETE is never newly set.
     */
    protected int getProfileState() {
        // Turns the second and any later failure into PROFILE_INVALID_MANY. Example: a bad
        // technician email gives PROFILE_INVALID_EMAILS, and an invalid agent phone checked after
        // it changes that to PROFILE_INVALID_MANY.
        boolean inError = false;
        if (fieldTech != null && agent != null && company != null && validationRequested) {

            // A null email passes this format check and its icon is cleared; the required-field
            // pass further down marks it instead.
            if (fieldTech.getEmail() != null &&
                    !Patterns.EMAIL_ADDRESS.matcher(fieldTech.getEmail()).matches()) {

                ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_email))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                warningIcon,
                                null,
                                null,
                                null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_email))
                        .setDrawableClickListener(mEmailFieldClicks);
                currentProfileState = inError ? PROFILE_INVALID_MANY : PROFILE_INVALID_EMAILS;
                inError = true;
            } else {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_email))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                null,
                                null);
            }

            // Same format check for the agent email, which can raise the state to
            // PROFILE_INVALID_MANY if the technician email already failed.
            if (agent.getEmail() != null &&
                    !Patterns.EMAIL_ADDRESS.matcher(agent.getEmail()).matches()) {

                ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_email))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                warningIcon,
                                null,
                                null,
                                null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_email))
                        .setDrawableClickListener(mEmailFieldClicks);
                currentProfileState = inError ? PROFILE_INVALID_MANY : PROFILE_INVALID_EMAILS;
                inError = true;
            } else {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_email))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                null,
                                null);
            }
            // Each parse result stays null when the stored value is null or cannot be parsed.
            Phonenumber.PhoneNumber fieldTechNumber = null;
            Phonenumber.PhoneNumber agentPhoneNumber = null;
            Phonenumber.PhoneNumber companyFaxNumber = null;

            try {
                if (fieldTech.getPhone() != null) {
                    fieldTechNumber = phoneUtil.parse(fieldTech.getPhone(), "US");
                }
            } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                Log.d(TAG, "****  bad num");
            }

            try {
                if (agent.getPhone() != null) {
                    agentPhoneNumber = phoneUtil.parse(agent.getPhone(), "US");
                }
            } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                Log.d(TAG, "****  bad num");
            }

            try {
                if (company.getFax() != null) {
                    companyFaxNumber = phoneUtil.parse(company.getFax(), "US");
                }
            } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                Log.d(TAG, "****  bad num");
            }

            // Flags a phone that parsed to an invalid number, or whose parse result is null, which
            // covers an empty field as well as unparseable text. So a missing technician phone
            // counts first as invalid and then, below, as incomplete.
            if ((fieldTechNumber != null && fieldTech.getPhone() != null && fieldTech.getPhone().length() > 1 &&
                    !phoneUtil.isValidNumber(fieldTechNumber)) || fieldTechNumber == null) {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_phone))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                warningIcon,
                                null,
                                null,
                                null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_phone))
                        .setDrawableClickListener(mPhoneFieldClicks);
                currentProfileState = inError ? PROFILE_INVALID_MANY : PROFILE_INVALID_PHONES;
                inError = true;
            } else {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_phone))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                null,
                                null);
            }

            // Same rule for the agent phone.
            if ((agentPhoneNumber != null && agent.getPhone() != null && agent.getPhone().length() > 1 &&
                    !phoneUtil.isValidNumber(agentPhoneNumber)) || agentPhoneNumber == null) {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_phone))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                warningIcon,
                                null,
                                null,
                                null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_phone))
                        .setDrawableClickListener(mPhoneFieldClicks);
                currentProfileState = inError ? PROFILE_INVALID_MANY : PROFILE_INVALID_PHONES;
                inError = true;
            } else {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_phone))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                null,
                                null);
            }

            // The fax is optional. A null fax passes. A given fax is flagged when it does not parse
            // or parses to an invalid number.
            if (company.getFax() != null && (companyFaxNumber == null || !phoneUtil.isValidNumber(companyFaxNumber))) {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.company_fax))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                warningIcon,
                                null,
                                null,
                                null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.company_fax))
                        .setDrawableClickListener(mPhoneFieldClicks);
                currentProfileState = inError ? PROFILE_INVALID_MANY : PROFILE_INVALID_PHONES;
                inError = true;
            } else {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.company_fax))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                null,
                                null);
            }


            // Completeness runs last and overrides any invalid code: an invalid email plus an
            // empty agent name gives PROFILE_INCOMPLETE, not PROFILE_INVALID_EMAILS. Company name,
            // addresses and destination are not required here.
            if (fieldTech.getEmail() == null || fieldTech.getEmail().length() == 0 ||
                    fieldTech.getPhone() == null || fieldTech.getPhone().length() == 0 ||
                    fieldTech.getName() == null || fieldTech.getName().length() == 0 ||
                    agent.getEmail() == null || agent.getEmail().length() == 0 ||
                    agent.getPhone() == null || agent.getPhone().length() == 0 ||
                    agent.getName() == null || agent.getName().length() == 0) {
                currentProfileState = PROFILE_INCOMPLETE;
                inError = true;
            }

        } else {
            // Skipped validation counts as an error only so that PROFILE_COMPLETE is not set
            // below; currentProfileState keeps its previous value.
            inError = true;

        }

        // Clears the icons on the seven checked fields. The drawable click listeners attached
        // earlier are left on the views.
        if(!inError) {
            currentProfileState = PROFILE_COMPLETE;
            ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_name))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_email))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_phone))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_phone))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_email))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_name))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.company_fax))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
        }

        // Runs after all the clearing above, so a required marker wins over an icon cleared a
        // moment before. Each empty required field gets the icon and the "required" tap message.
        if(currentProfileState == PROFILE_INCOMPLETE && validationRequested) {
            if (fieldTech != null) {
                if (fieldTech.getName() == null || fieldTech.getName().length() == 0) {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_name))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    warningIcon,
                                    null,
                                    null,
                                    null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_name))
                            .setDrawableClickListener(mRequiredFieldClicks);
                }
                if (fieldTech.getEmail() == null || fieldTech.getEmail().length() == 0) {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_email))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    warningIcon,
                                    null,
                                    null,
                                    null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_email))
                            .setDrawableClickListener(mRequiredFieldClicks);
                }
                if (fieldTech.getPhone() == null || fieldTech.getPhone().length() == 0) {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_phone))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    warningIcon,
                                    null,
                                    null,
                                    null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.field_technician_phone))
                            .setDrawableClickListener(mRequiredFieldClicks);
                }
            }

            if (agent != null) {
                if (agent.getName() == null || agent.getName().length() == 0) {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_name))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    warningIcon,
                                    null,
                                    null,
                                    null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_name))
                            .setDrawableClickListener(mRequiredFieldClicks);
                }
                if (agent.getEmail() == null || agent.getEmail().length() == 0) {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_email))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    warningIcon,
                                    null,
                                    null,
                                    null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_email))
                            .setDrawableClickListener(mRequiredFieldClicks);
                }
                if (agent.getPhone() == null || agent.getPhone().length() == 0) {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_phone))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    warningIcon,
                                    null,
                                    null,
                                    null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.agent_phone))
                            .setDrawableClickListener(mRequiredFieldClicks);
                }
            }
        }

        return currentProfileState;
    }

    /**
     * Records the reason for re-showing after recreation, chooses the body text by reason and
     * shows an HtmlTextDialogFragment. All four reasons share one title; a code not listed, such
     * as -1, leaves both title and body empty.
     */
    protected DialogFragment createIncompleteProfileDialog(int reason) {
        String title = "";
        String body = "";

        lastSeenReason = reason;

        switch(reason) {
            case PROFILE_INCOMPLETE:
                title = getString(R.string.incomplete_profile_title);
                body = getString(R.string.incomplete_profile_body);
                break;
            case PROFILE_INVALID_EMAILS:
                title = getString(R.string.incomplete_profile_title);
                body = getString(R.string.incomplete_profile_bad_email_body);
                break;
            case PROFILE_INVALID_PHONES:
                title = getString(R.string.incomplete_profile_title);
                body = getString(R.string.incomplete_profile_bad_phone_body);

                break;
            case PROFILE_INVALID_MANY:
                title = getString(R.string.incomplete_profile_title);
                body = getString(R.string.incomplete_profile_bad_many_body);
                break;
        }
        Log.d(TAG, "create incomplete  notice");
        HtmlTextDialogFragment mFragment = HtmlTextDialogFragment.newInstance(title, body,
                HtmlTextDialogFragment.TYPE_INCOMPLETE_NOTICE);
        // Dismissal is reported to this fragment through OnDialogDismissed.
        mFragment.setDialogDismissedListener(this);
        // Older versions get the helper's fonts, as the form does in onCreateView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mFragment.setBodyTypeFace(((BaseActivity)getActivity()).getActivityHelper().getStandardFontFace());
            mFragment.setTitleTypeFace(((BaseActivity)getActivity()).getActivityHelper().getCondensedFontFace());
        }
        // Shown through the activity's fragment manager under HtmlTextDialogFragment.TAG; the
        // discard dialog is shown under the same tag.
        mFragment.show(getSherlockActivity().getSupportFragmentManager(), HtmlTextDialogFragment.TAG);

        // Kept so onPause and the dismissal callbacks can close it.
        currentDialogFragment = mFragment;
        return currentDialogFragment;
    }

    /**
     * Marks the activity modal, then shows a two-button dialog whose result arrives in
     * OnChoiceDialogDismissed.
     */
    protected DialogFragment createDiscardDialog() {
        Log.d(TAG, "create discard  notice");
        ((BaseActivity)getActivity()).setModalOpen(true);
        HtmlTextChoiceDialogFragment mFragment = HtmlTextChoiceDialogFragment.newInstance(
                R.string.discard_profile_title, R.string.discard_profile_body, R.string.discard_profile_discard, android.R.string.cancel);
        mFragment.setChoiceDialogDismissedListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mFragment.setBodyTypeFace(((BaseActivity)getActivity()).getActivityHelper().getStandardFontFace());
            mFragment.setTitleTypeFace(((BaseActivity)getActivity()).getActivityHelper().getCondensedFontFace());
        }
        // Same tag as the incomplete notice, so both dialogs are registered under one name.
        mFragment.show(getSherlockActivity().getSupportFragmentManager(),HtmlTextDialogFragment.TAG);

        currentDialogFragment = mFragment;
        return currentDialogFragment;
    }

    /**
     * The recorded reason is dropped on any dismissal, but only TYPE_INCOMPLETE_NOTICE clears
     * incompleteNoticeOpen.
     */
    @Override
    public void OnDialogDismissed(int type) {
        lastSeenReason = -1;
        switch(type) {
            case HtmlTextDialogFragment.TYPE_INCOMPLETE_NOTICE:
                incompleteNoticeOpen = false;
                break;
            default:
                break;
        }
        // Closes the current dialog if it is still attached, whichever of the two it is.
        if((currentDialogFragment != null) && currentDialogFragment.isAdded()) {
            currentDialogFragment.dismiss();
        }
    }

    /**
     * TYPE_OK finishes the activity without calling saveProfile, so edits held only in the model
     * objects are dropped. TYPE_CANCEL leaves the user on the form.
     */
    @Override
    public void OnChoiceDialogDismissed(int type) {
        // Cleared first so that onResume does not rebuild the discard dialog.
        discardNoticeOpen = false;

        switch(type) {
            case HtmlTextChoiceDialogFragment.TYPE_OK:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case HtmlTextChoiceDialogFragment.TYPE_CANCEL:
                break;
        }
        ((BaseActivity)getActivity()).setModalOpen(false);
        // Closes the current dialog if it is still attached, after the modal mark has been
        // removed.
        if((currentDialogFragment != null) && currentDialogFragment.isAdded()) {
            currentDialogFragment.dismiss();
        }
    }

//***************************************************************
//************* Cursor callbacks
//***************************************************************

    interface UserProjections {
        /**
         * Columns requested by both user loaders; onLoadFinished builds each User from a row with
         * these columns.
         */
        String[] PROJECTION_LIST = {
                "_id",
                "name",
                "phone",
                "email",
        };
    }

    interface CompanyProjections {
        /**
         * Columns requested by the company loader; onLoadFinished builds each Company from a row
         * with these columns.
         */
        String[] PROJECTION_LIST = {
                "_id",
                "company_name",
                "faxNumber",
                "address1",
                "address2",
                "destination"
        };
    }

    /**
     * Builds the query for one of the three loader IDs; the ID chooses URI, columns, sort and
     * filter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri baseUri = null;
        String sort = null;
        String select = null;
        String[] projection = null;
        String[] selectionArgs = null;
        // Both user loaders query the same URI and differ only in the type value bound to the
        // placeholder; the company query has no selection and returns every row.
        switch (id) {
            case FIELD_TECH_LOADER:
                baseUri = QualityValveContract.User.CONTENT_URI;
                // The row sorted last by this order is the one onLoadFinished keeps for the model.
                sort = "user._id COLLATE LOCALIZED ASC";
                projection = UserProjections.PROJECTION_LIST;
                select = "user.type = ?";
                selectionArgs = new String[]{"technician"};
                break;
            case AGENT_LOADER:
                baseUri = QualityValveContract.User.CONTENT_URI;
                sort = "user._id COLLATE LOCALIZED ASC";
                projection = UserProjections.PROJECTION_LIST;
                select = "user.type = ?";
                selectionArgs = new String[]{"agent"};
                break;
            case COMPANY_LOADER:
                baseUri = QualityValveContract.Company.CONTENT_URI;
                sort = "company._id COLLATE LOCALIZED ASC";
                projection = CompanyProjections.PROJECTION_LIST;
                break;
        }

        // The loader is given the application context rather than the activity.
        return new CursorLoader(getActivity().getApplicationContext(),
                baseUri,
                projection,
                select,
                selectionArgs,
                sort);
    }

    /**
     * Turns each loader's cursor into its model and refills the views.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

        // A null or closed cursor leaves the model as it was, but updateLayout below still runs.
        if (data != null && !data.isClosed()) {
            switch (cursorLoader.getId()) {
                case FIELD_TECH_LOADER:
                    // Every row is read in turn and each overwrites the model, so the last row in
                    // sort order wins; with rows _id 1, 4 and 7 the technician comes from row 7.
                    // No rows gives an empty model, so the form still opens for a profile never
                    // saved.
                    if (data.getCount() > 0) {
                        data.moveToFirst();
                        do {
                            fieldTech = new User(data);
                        } while (data.moveToNext());
                    } else {
                        fieldTech = new User();
                    }
                    break;
                case AGENT_LOADER:
                    if (data.getCount() > 0) {
                        data.moveToFirst();
                        do {
                            agent = new User(data);
                        } while (data.moveToNext());
                    } else {
                        agent = new User();
                    }
                    break;
                case COMPANY_LOADER:
                    if (data.getCount() > 0) {
                        data.moveToFirst();
                        do {
                            company = new Company(data);
                        } while (data.moveToNext());
                    } else {
                        company = new Company();
                    }
                    break;
            }
        }
        // Runs for every delivery, including later ones for the same loader, which replace the
        // model and with it any edits not yet saved.
        updateLayout();
    }

    /**
     * Clears the model tied to the reset loader, so onResume restarts that loader next time.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case FIELD_TECH_LOADER:
                fieldTech = null;
                break;
            case AGENT_LOADER:
                agent = null;
                break;
            case COMPANY_LOADER:
                company = null;
                break;
        }
    }

    /**
     * Keys shared by onSaveInstanceState and onActivityCreated; both must use these same names.
     */
    interface BundleKeys {
        String LAST_SEEN_VIEW_ACTION = "LAST_SEEN_VIEW_ACTION";
        String LAST_SEEN_TECH = "LAST_SEEN_TECH";
        String LAST_SEEN_AGENT = "LAST_SEEN_AGENT";
        String LAST_SEEN_COMPANY = "LAST_SEEN_COMPANY";
        String LAST_SEEN_DIRTY_INPUT = "LAST_SEEN_DIRTY_INPUT";
        String LAST_SEEN_INCOMPLETE_NOTICE_OPEN = "LAST_SEEN_INCOMPLETE_NOTICE_OPEN";
        String LAST_SEEN_DISCARD_NOTICE_OPEN = "LAST_SEEN_DISCARD_NOTICE_OPEN";
        String LAST_SEEN_VALIDATION_REQUESTED = "LAST_SEEN_VALIDATION_REQUESTED";
        String LAST_SEEN_INCOMPLETE_REASON = "LAST_SEEN_INCOMPLETE_REASON";
        String LAST_SEEN_PROFILE_STATE = "LAST_SEEN_PROFILE_STATE";
    }

//***************************************************************
//********* Listeners
//***************************************************************

    final EditTextClickDrawable.DrawableClickListener mEmailFieldClicks = new EditTextClickDrawable.DrawableClickListener() {
        @Override
        public void onClick(EditTextClickDrawable.DrawableClickListener.DrawablePosition target) {
            // Only taps on the left drawable count, which is the slot where every warningIcon in
            // this class is placed.
            if (target == EditTextClickDrawable.DrawableClickListener.DrawablePosition.LEFT) {
                ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                        R.string.profile_invalid_email), Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Shared by every required field; tapping its icon repeats the "required" message.
     */
    final EditTextClickDrawable.DrawableClickListener mRequiredFieldClicks = new EditTextClickDrawable.DrawableClickListener() {
        @Override
        public void onClick(EditTextClickDrawable.DrawableClickListener.DrawablePosition target) {
            if (target == EditTextClickDrawable.DrawableClickListener.DrawablePosition.LEFT) {
                ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                        R.string.profile_field_required), Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Shared by the two phone fields and the fax field.
     */
    final EditTextClickDrawable.DrawableClickListener mPhoneFieldClicks = new EditTextClickDrawable.DrawableClickListener() {
        @Override
        public void onClick(EditTextClickDrawable.DrawableClickListener.DrawablePosition target) {
            if (target == EditTextClickDrawable.DrawableClickListener.DrawablePosition.LEFT) {
                ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                        R.string.profile_invalid_number), Toast.LENGTH_SHORT);
            }
        }
    };

//***************************************************************
//************** Text Watcher utility classes
//***************************************************************

    private class GenericCopyPasteEvent implements EditTextClickDrawable.CopyPasteListener {

        /**
         * The edit view this handler serves; its ID selects the model field in onCopyPaste.
         */
        private View view;

        private GenericCopyPasteEvent(View view) {
            this.view = view;
        }

        /**
         * Reads the whole current text after a copy or paste, stores it in the model field chosen
         * by view ID, updates the phone and fax icons, then reruns getProfileState to redraw every
         * icon.
         */
        @Override
        public void onCopyPaste(CopyPastePosition event) {
            dirtyInput = true;
            // The text comes from the view itself, since the event passes only a
            // CopyPastePosition.
            String text = ((EditTextClickDrawable)view).getText().toString();
            switch (view.getId()) {

                case R.id.field_technician_name:
                    // Empty text is stored as null, which the completeness checks treat as
                    // missing.
                    fieldTech.setName(text.length() > 0 ? text : null);
                    break;
                case R.id.field_technician_email:
                    fieldTech.setEmail(text.length() > 0 ? text : null);
                    break;
                case R.id.field_technician_phone:
                    // Unlike the watcher, any valid pasted number is reformatted at once, without
                    // needing an invalid previous value. Example: pasting 2015550123 shows (201)
                    // 555-0123.
                    if (text.length() > 0) {
                        Phonenumber.PhoneNumber mNew = null;
                        Phonenumber.PhoneNumber mOld = null;
                        // mOld is the model's value before this paste. A failure in the first
                        // parse skips the second, leaving both null.
                        try {
                            mNew = phoneUtil.parse(text, "US");
                            if(fieldTech.getPhone() != null) {
                                mOld = phoneUtil.parse(fieldTech.getPhone(), "US");
                            }
                        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                            Log.d(TAG, "****  bad num");
                        }

                        // The watcher is detached around setText so the reformatting does not run
                        // afterTextChanged and its checks a second time.
                        if (mNew != null && phoneUtil.isValidNumber(mNew) ) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            ((EditTextClickDrawable) view).removeTextChangedListener(fieldTechPhone);
                            ((EditTextClickDrawable) view).setText(phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            ((EditTextClickDrawable) view).addTextChangedListener(fieldTechPhone);
                        } else if ( mNew != null && !phoneUtil.isValidNumber(mNew) &&
                                mOld != null && phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mPhoneFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_invalid_number), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        warningIcon,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }
                    // The model keeps the text read before reformatting, not the national form now
                    // shown in the view.
                    fieldTech.setPhone(text.length() > 0 ? text : null);
                    break;
                case R.id.agent_name:
                    agent.setName(text.length() > 0 ? text : null);
                    break;
                case R.id.agent_email:
                    agent.setEmail(text.length() > 0 ? text : null);
                    break;
                case R.id.agent_phone:
                    // Same paste rules as the technician phone, applied to the agent's number and
                    // its watcher.
                    if (text.length() > 0) {
                        Phonenumber.PhoneNumber mNew = null;
                        Phonenumber.PhoneNumber mOld = null;
                        try {
                            mNew = phoneUtil.parse(text, "US");
                            if(agent.getPhone() != null) {
                                mOld = phoneUtil.parse(agent.getPhone(), "US");
                            }
                        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                            Log.d(TAG, "****  bad num");
                        }

                        if (mNew != null && phoneUtil.isValidNumber(mNew) ) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            ((EditTextClickDrawable) view).removeTextChangedListener(agentPhone);
                            ((EditTextClickDrawable) view).setText(phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            ((EditTextClickDrawable) view).addTextChangedListener(agentPhone);
                        } else if ( mNew != null && !phoneUtil.isValidNumber(mNew) &&
                                mOld != null && phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mPhoneFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_invalid_number), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        warningIcon,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    // As with the technician, the model gets the pasted text rather than the
                    // formatted form.
                    agent.setPhone(text.length() > 0 ? text : null);
                    break;
                case R.id.company_name:
                    company.setName(text.length() > 0 ? text : null);
                    break;
                case R.id.company_fax:
                    // The fax branch matches the phone ones, except that an empty fax is optional
                    // and clears the icon instead of warning.
                    if(text.length() > 0) {
                        Phonenumber.PhoneNumber mNew = null;
                        Phonenumber.PhoneNumber mOld = null;
                        try {
                            mNew = phoneUtil.parse(text, "US");
                            if(company.getFax() != null) {
                                mOld = phoneUtil.parse(company.getFax(), "US");
                            }
                        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                            Log.d(TAG, "****  bad num");
                        }

                        if (mNew != null && phoneUtil.isValidNumber(mNew) ) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            ((EditTextClickDrawable) view).removeTextChangedListener(companyFax);
                            ((EditTextClickDrawable) view).setText(phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            ((EditTextClickDrawable) view).addTextChangedListener(companyFax);
                        } else if ( mNew != null && !phoneUtil.isValidNumber(mNew) &&
                                mOld != null && phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mPhoneFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_invalid_number), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);

                    }
                    company.setFax(text.length() > 0 ? text : null);
                    break;
                case R.id.company_address1:
                    company.setAddress1(text.length() > 0 ? text : null);
                    break;
                case R.id.company_address2:
                    company.setAddress2(text.length() > 0 ? text : null);
                    break;
                case R.id.company_destination:
                    company.setDestination(text.length() > 0 ? text : null);
                    break;
            }
            // Recomputes the state over all fields; while validationRequested is false this
            // changes nothing on screen.
            getProfileState();
        }
    }

    private class GenericTextWatcher implements TextWatcher {

        /**
         * The view whose ID selects the branch in afterTextChanged.
         */
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        /**
         * Only afterTextChanged does any work; this callback and onTextChanged are empty.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs on every text change of an attached view, programmatic ones included, which is
            // why updateLayout and the phone reformatting detach the watcher first.
            dirtyInput = true;
            String text = editable.toString();

            // Icons on email and phone fields change only on a transition, judged against the
            // model value from the previous change, so no toast repeats on each keystroke while a
            // field stays in the same state.
            switch (view.getId()) {

                case R.id.field_technician_name:
                    // Any text clears the name's icon; deleting the last character warns and
                    // toasts that the field is required.
                    if (text.length() > 0) {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    } else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        warningIcon,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }
                    fieldTech.setName(text.length() > 0 ? text : null);
                    break;
                case R.id.field_technician_email:
                    // With no stored email yet, the first character only fills the model and no
                    // icon changes.
                    if(fieldTech.getEmail() != null) {
                        if(text.length() > 0) {
                            // Valid after invalid clears the icon, invalid after valid warns once;
                            // two invalid values in a row leave the icon as it is and show no
                            // further toast.
                            if (Patterns.EMAIL_ADDRESS.matcher(text).matches() &&
                                    !Patterns.EMAIL_ADDRESS.matcher(fieldTech.getEmail()).matches()) {
                                ((EditTextClickDrawable) view)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                null,
                                                null,
                                                null,
                                                null);
                                ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            } else if (!Patterns.EMAIL_ADDRESS.matcher(text).matches() &&
                                    fieldTech.getEmail() != null &&
                                    Patterns.EMAIL_ADDRESS.matcher(fieldTech.getEmail()).matches()) {
                                ((EditTextClickDrawable) view)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                warningIcon,
                                                null,
                                                null,
                                                null);
                                ((EditTextClickDrawable) view).setDrawableClickListener(mEmailFieldClicks);
                                ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                        R.string.profile_invalid_email), Toast.LENGTH_SHORT);
                            }
                        }else {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_field_required), Toast.LENGTH_SHORT);
                        }
                    }
                    fieldTech.setEmail(text.length() > 0 ? text : null);
                    break;
                case R.id.field_technician_phone:
                    // Reformats and clears only when the number turns valid and the previous value
                    // parsed but was invalid. Example: going from 201555012 to 2015550123 shows
                    // (201) 555-0123. A valid number following a valid one is left as typed.
                    if(text.length() > 0) {
                        Phonenumber.PhoneNumber mNew = null;
                        Phonenumber.PhoneNumber mOld = null;
                        try {
                            mNew = phoneUtil.parse(text, "US");
                            if(fieldTech.getPhone() != null) {
                                mOld = phoneUtil.parse(fieldTech.getPhone(), "US");
                            }
                        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                           Log.d(TAG, "****  bad num");
                        }

                        if(mNew != null && phoneUtil.isValidNumber(mNew) &&
                                mOld != null && !phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            ((EditTextClickDrawable) view).removeTextChangedListener(fieldTechPhone);
                            ((EditTextClickDrawable) view).setText(phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            ((EditTextClickDrawable) view).addTextChangedListener(fieldTechPhone);
                        } else if ( mNew != null && !phoneUtil.isValidNumber(mNew) &&
                                mOld != null && phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mPhoneFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_invalid_number), Toast.LENGTH_SHORT);
                        }

                    } else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        warningIcon,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }
                    // Stores the typed text, not the national form that may have just been set on
                    // the view.
                    fieldTech.setPhone(text.length() > 0 ? text : null);
                    break;

                case R.id.agent_name:
                    // Same rule as the technician name: any text clears the icon, empty text
                    // warns.
                    if (text.length() > 0) {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    } else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        warningIcon,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }
                    agent.setName(text.length() > 0 ? text : null);
                    break;
                case R.id.agent_email:
                    // Same transition rules as the technician email, judged against the agent's
                    // stored email.
                    if(agent.getEmail() != null) {
                        if(text.length() > 0) {
                            if (Patterns.EMAIL_ADDRESS.matcher(text).matches() &&
                                    !Patterns.EMAIL_ADDRESS.matcher(agent.getEmail()).matches()) {
                                ((EditTextClickDrawable) view)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                null,
                                                null,
                                                null,
                                                null);
                                ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            } else if (!Patterns.EMAIL_ADDRESS.matcher(text).matches() &&
                                    agent.getEmail() != null &&
                                    Patterns.EMAIL_ADDRESS.matcher(agent.getEmail()).matches()) {
                                ((EditTextClickDrawable) view)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                warningIcon,
                                                null,
                                                null,
                                                null);
                                ((EditTextClickDrawable) view).setDrawableClickListener(mEmailFieldClicks);
                                ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                        R.string.profile_invalid_email), Toast.LENGTH_SHORT);
                            }
                        }else {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_field_required), Toast.LENGTH_SHORT);
                        }

                    }
                    agent.setEmail(text.length() > 0 ? text : null);
                    break;
                case R.id.agent_phone:
                    // Same transition and reformatting rules as the technician phone.
                    if(text.length() > 0) {
                        Phonenumber.PhoneNumber mNew = null;
                        Phonenumber.PhoneNumber mOld = null;
                        try {
                            mNew = phoneUtil.parse(text, "US");
                            if(agent.getPhone() != null) {
                                mOld = phoneUtil.parse(agent.getPhone(), "US");
                            }
                        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                           Log.d(TAG, "****  bad num");
                        }

                        if(mNew != null && phoneUtil.isValidNumber(mNew) &&
                                mOld != null && !phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            ((EditTextClickDrawable) view).removeTextChangedListener(agentPhone);
                            ((EditTextClickDrawable) view).setText(phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            ((EditTextClickDrawable) view).addTextChangedListener(agentPhone);
                        } else if ( mNew != null && !phoneUtil.isValidNumber(mNew) &&
                                mOld != null && phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mPhoneFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_invalid_number), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        warningIcon,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }
                    agent.setPhone(text.length() > 0 ? text : null);
                    break;
                // Company name, addresses and destination are stored without any icon checks.
                case R.id.company_name:
                    company.setName(text.length() > 0 ? text : null);
                    break;
                case R.id.company_fax:
                    // An empty fax is allowed, so deleting it clears the icon instead of warning;
                    // otherwise the phone transition rules apply.
                    if(text.length() > 0) {
                        Phonenumber.PhoneNumber mNew = null;
                        Phonenumber.PhoneNumber mOld = null;
                        try {
                            mNew = phoneUtil.parse(text, "US");
                            if(company.getFax() != null) {
                                mOld = phoneUtil.parse(company.getFax(), "US");
                            }
                        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                            Log.d(TAG, "****  bad num");
                        }

                        if(mNew != null && phoneUtil.isValidNumber(mNew) &&
                                mOld != null && !phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(null);
                            ((EditTextClickDrawable) view).removeTextChangedListener(companyFax);
                            ((EditTextClickDrawable) view).setText(phoneUtil.format(mNew, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            ((EditTextClickDrawable) view).addTextChangedListener(companyFax);
                        } else if ( mNew != null && !phoneUtil.isValidNumber(mNew) &&
                                mOld != null && phoneUtil.isValidNumber(mOld)) {
                            ((EditTextClickDrawable) view)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            warningIcon,
                                            null,
                                            null,
                                            null);
                            ((EditTextClickDrawable) view).setDrawableClickListener(mPhoneFieldClicks);
                            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(
                                    R.string.profile_invalid_number), Toast.LENGTH_SHORT);
                        }

                    }else {
                        ((EditTextClickDrawable) view)
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        null,
                                        null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }
                    company.setFax(text.length() > 0 ? text : null);
                    break;
                case R.id.company_address1:
                    company.setAddress1(text.length() > 0 ? text : null);
                    break;
                case R.id.company_address2:
                    company.setAddress2(text.length() > 0 ? text : null);
                    break;
                case R.id.company_destination:
                    company.setDestination(text.length() > 0 ? text : null);
                    break;
            }

        }
    }
}
