/*
 * Edits one valve record in a form made of a manufacturer spinner and eight text fields, all bound
 * to a Valve object that is either created fresh or passed in through the fragment arguments. Text
 * watchers, copy-paste listeners and the spinner listener write each change back into the Valve
 * and set a dirty flag. getValveState decides which fields are required and, once validation has
 * been requested, draws warning icons on the empty ones. The done button, the home item and
 * backButtonAction all run handleExit, which either opens a discard dialog for an incomplete valve
 * or saves it and finishes the host activity with a response code. The valve, the flags and
 * whether the dialog is open are written to the instance bundle, restored in onActivityCreated and
 * redrawn in onResume.
 */
package com.raltefen.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raltefen.R;
import com.raltefen.model.Valve;
import com.raltefen.ui.AddValveActivity;
import com.raltefen.ui.AttachPhotoActivity;
import com.raltefen.ui.BaseActivity;
import com.raltefen.ui.dialog.HtmlTextChoiceDialogFragment;
import com.raltefen.ui.dialog.HtmlTextDialogFragment;
import com.raltefen.ui.widget.NoDefaultSpinner;
import com.raltefen.util.ActivityHelper;
import com.torbenia.core.widget.EditTextClickDrawable;

/**
 * Implements the choice-dialog listener so the discard dialog can report which button closed it
 * back to this fragment.
 */
public class AddValveFragment extends SherlockFragment implements HtmlTextChoiceDialogFragment.OnChoiceDialogDismissedListener
{
    /**
     * Log tag built from the class's simple name and used by the debug messages in handleExit,
     * saveValve and createDiscardDialog.
     */
    public static final String TAG = AddValveFragment.class.getSimpleName();

    // state/bundle keys
    interface BundleKeys
    {
        // unique bundle keys for fragment state
        String LAST_SEEN_VIEW_ACTION = "LAST_SEEN_VIEW_ACTION";
        /**
         * The Valve is stored as a Parcelable so that edits not yet saved survive recreation of
         * the fragment.
         */
        String LAST_SEEN_VALVE = "LAST_SEEN_VALVE";
        /**
         * Restoring the dirty flag keeps handleExit choosing between a save with RESPONSE_OK and a
         * plain RESPONSE_CANCEL after a rotation.
         */
        String LAST_SEEN_DIRTY_INPUT = "LAST_SEEN_DIRTY_INPUT";
        /**
         * Keeps warning icons showing after recreation once the user has tried to leave, or when
         * an existing valve was opened.
         */
        String LAST_SEEN_VALIDATION_REQUESTED = "LAST_SEEN_VALIDATION_REQUESTED";
        /**
         * The dialog itself is dismissed in onPause and not kept by the fragment manager, so this
         * flag is what lets onResume build it again.
         */
        String LAST_SEEN_DISCARD_NOTICE_OPEN = "LAST_SEEN_DISCARD_NOTICE_OPEN";
        String LAST_SEEN_VALVE_STATE = "LAST_SEEN_VALVE_STATE";

    }

    // arguments key interface
    public interface ArgumentKeys
    {
        /**
         * Parcelable Valve to edit. It is read on first creation, but for NEW_ACTION it is
         * replaced by a fresh Valve.
         */
        String VALVE = "ARGUMENT_KEY_VALVE";
        /**
         * int valve id, read only for NEW_ACTION. It defaults to 0 when absent, and a valve id of
         * 0 later makes the delete item skip its folder and database cleanup.
         */
        String VALVE_ID = "ARGUMENT_VALVE_ID";
        /**
         * long request id. It is read for every action but written into the Valve only for a new
         * one, where it defaults to 0 when absent.
         */
        String CURRENT_REQUEST = "ARGUMENT_CURRENT_REQUEST";
    }

    // response codes
    public static final int RESPONSE_CANCEL = 101; // deleted new valve or no changes committed
    /**
     * Codes handed to the host activity's setResult by sendResults. OK is sent only after
     * saveValve has run, and CANCEL is sent both for an unchanged exit and for a confirmed
     * discard.
     */
    public static final int RESPONSE_OK = 102; // save valve and return ok process done
    /**
     * Sent from the delete menu item whether or not anything was removed from disk or from the
     * database.
     */
    public static final int RESPONSE_DELETE = 103; // delete an existing valve

    // request codes
    protected static final int ATTACH_PHOTO_REQUEST_CODE = 42;

    // Valve edit state codes
    protected static final int VALVE_COMPLETE = 1; // valve well formed
    /**
     * Return values of getValveState. handleExit compares only against VALVE_COMPLETE, so any
     * other value is treated as incomplete.
     */
    protected static final int VALVE_INCOMPLETE = 2; // valve has missing fields

    // default initial fragment state
    protected String currentViewAction = AddValveActivity.NEW_ACTION;
    /**
     * Assigned in onActivityCreated from the bundle, from the arguments or as a new Valve.
     * updateLayout skips filling the form while it is null.
     */
    protected Valve currentValve = null;
    /**
     * Set by any text change or paste, and by a manufacturer choice that differs from the stored
     * one. handleExit saves only when it is true.
     */
    protected boolean dirtyInput = false;
    /**
     * When true, getValveState draws warning icons on empty required fields; when false it only
     * clears icons. It is set on exit and on the first opening of an existing valve.
     */
    protected boolean validationRequested = false;
    /**
     * True from onCreateView until onStart. The spinner listener returns early while it is set.
     */
    protected boolean isInitializing = false; // stop change event handling on spinner/radio from death loop during init
    /**
     * The last dialog built by createDiscardDialog, kept so that onPause and the dismissal
     * callback can close it.
     */
    protected DialogFragment currentDialogFragment = null;
    /**
     * Set just before the discard dialog opens and cleared first thing in OnChoiceDialogDismissed.
     * onResume reopens the dialog for as long as it stays true.
     */
    protected boolean discardNoticeOpen = false;
    protected int currentValveState = VALVE_INCOMPLETE;


    // icons
    Drawable warningIcon = null;

    /**
     * Restores or builds the fragment state. Each saved key is read only if present, so a bundle
     * that lacks a key leaves that field at its default. Without a bundle the state comes from the
     * arguments: a new valve gets a fresh Valve stamped with the valve and request ids, while any
     * other action keeps the passed Valve and turns validation on, so its missing fields show
     * warnings on the first resume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // retrieve last session state

        if(savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_VIEW_ACTION))
            this.currentViewAction = savedInstanceState.getString(BundleKeys.LAST_SEEN_VIEW_ACTION);

        if(savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_VALVE))
            this.currentValve = savedInstanceState.getParcelable(BundleKeys.LAST_SEEN_VALVE);

        if(savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_DIRTY_INPUT))
            this.dirtyInput = savedInstanceState.getBoolean(BundleKeys.LAST_SEEN_DIRTY_INPUT);

        if(savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_VALIDATION_REQUESTED))
            this.validationRequested = savedInstanceState.getBoolean(BundleKeys.LAST_SEEN_VALIDATION_REQUESTED);

        if(savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN))
            this.discardNoticeOpen = savedInstanceState.getBoolean(BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN);

        if(savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_VALVE_STATE))
            this.currentValveState = savedInstanceState.getInt(BundleKeys.LAST_SEEN_VALVE_STATE);

        // A null bundle means first creation. After recreation the arguments are ignored and only
        // the restored fields count.
        if(savedInstanceState == null)
        {
            // The arguments are turned into an Intent so the action and extras can be read as if
            // they had come in the launching intent. The extras bundle must be non-null for the
            // containsKey calls below.
            final Intent mIntent = BaseActivity.fragmentArgumentsToIntent(getArguments());
            Bundle mArgs = mIntent.getExtras();
            this.currentViewAction = mIntent.getAction();
            // Both ids stay 0 when the matching argument is missing.
            long requestId = 0;
            int valveID = 0;

            // Read for every action, but overwritten just below when the action is NEW_ACTION.
            if(mArgs.containsKey(ArgumentKeys.VALVE))
                this.currentValve = mArgs.getParcelable(ArgumentKeys.VALVE);

            if(mArgs.containsKey(ArgumentKeys.CURRENT_REQUEST))
                requestId = mArgs.getLong(ArgumentKeys.CURRENT_REQUEST);

            // compareTo returns 0 only for an identical string. currentViewAction must be non-null
            // here, so the arguments must carry an action.
            if(currentViewAction.compareTo(AddValveActivity.NEW_ACTION) == 0)
            {
                if(mArgs.containsKey(ArgumentKeys.VALVE_ID))
                    valveID = mArgs.getInt(ArgumentKeys.VALVE_ID);

                // Any Valve passed under ArgumentKeys.VALVE is dropped for a new valve; only the
                // ids carry over. Example: VALVE_ID 7 with request 3 gives a blank Valve holding
                // valve id 7 and request id 3.
                this.currentValve = new Valve();
                this.currentValve.setValveId(valveID);
                this.currentValve.setRequestId(requestId);

            }

            else
                this.validationRequested = true;

        }

        // initialize header action bar fields
        ((BaseActivity) getActivity()).getActivityHelper().updateActionBarTitle(getString(R.string.header_valve_details));
        // Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home and runs
        // handleExit.
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize options menu
        setHasOptionsMenu(true);
        // Warning drawable that getValveState and the text watchers place on the left side of
        // empty required fields. It is loaded here, before onResume first draws any warning.
        warningIcon = getResources().getDrawable(R.drawable.icon_error);



    }

    /**
     * No menu is inflated here. The method only enables and shows the attach and delete items, so
     * both must already be in the menu, because findItem returns null for an id the menu lacks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The attach item opens the photo screen for this valve's ids.
        MenuItem item = menu.findItem(R.id.actionbar_attach);
        item.setEnabled(true);
        item.setVisible(true);

        // The delete item is shown for new valves too; onOptionsItemSelected skips the cleanup
        // when the valve id is 0.
        item = menu.findItem(R.id.actionbar_delete_valve);
        item.setEnabled(true);
        item.setVisible(true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case ATTACH_PHOTO_REQUEST_CODE:
                break;
            default:
                break;
        }
    }


    /**
     * Handles attach, delete and up. Returning false for any other id leaves it to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.actionbar_attach:
                // The attach screen gets the valve and request ids under its own argument keys, not
                // this fragment's ArgumentKeys.
                Intent mAction = new Intent(getActivity(), AttachPhotoActivity.class);
                // If the photo activity is already in the task, CLEAR_TOP closes the activities
                // above it. NO_ANIMATION asks the system to skip its own transition.
                mAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mAction.putExtra(AttachPhotoFragment.ArgumentKeys.VALVE_ID, currentValve.getValveId());
                mAction.putExtra(AttachPhotoFragment.ArgumentKeys.REQUEST_ID, currentValve.getRequestId());
                // Started for result under ATTACH_PHOTO_REQUEST_CODE, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(mAction, ATTACH_PHOTO_REQUEST_CODE);
                // Called right after the start so that the slide-left pair is used for the
                // transition.
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                return true;

            case R.id.actionbar_delete_valve:
                // With valve id 0, the default for a new valve opened without VALVE_ID, the folder
                // and row cleanup is skipped and only the result is sent. A positive id first
                // removes the folder for the request and valve ids, then the database row.
                if(currentValve.getValveId() > 0)
                {
                    // delete disk caches for valve
                    ((BaseActivity) getActivity()).getActivityHelper().deleteRecursive(((BaseActivity) getActivity()).getActivityHelper().getValveFolder(currentValve.getRequestId(), currentValve.getValveId()));

                    // nuke from database
                    ActivityHelper.clearValve(getActivity(), currentValve.getValveId());
                }

                // Finishes the activity with RESPONSE_DELETE and no data. Dirty edits are not
                // saved on this path.
                sendResults(AddValveFragment.RESPONSE_DELETE, null);

                return true;

            case android.R.id.home:
                // The up arrow takes the same path as the done button and the back action.
                handleExit();
                return true;

        }

        return false;
    }

    /**
     * Entry point for the host's back handling. It runs the same validation and save path as the
     * done button.
     */
    public void backButtonAction()
    {
        handleExit();
    }

    /**
     * Decides how the screen closes, with three outcomes. An incomplete valve opens the discard
     * dialog and nothing finishes. A complete, dirty valve is saved and then RESPONSE_OK is sent.
     * A complete, unchanged valve gets RESPONSE_CANCEL. Example: an existing valve opened and
     * closed without edits has dirtyInput false, so it gets RESPONSE_CANCEL and nothing is written
     * to the database.
     */
    public void handleExit()
    {
        // request validation at commit time
        validationRequested = true;

        // check if valve is complete
        int currentState = getValveState();

        // Debug output of the dirty flag and the computed state.
        Log.d(TAG, "Exit valve" + dirtyInput + " " + currentState);

        // Because the flag was set first, getValveState has already drawn icons on the empty
        // fields. The dialog lets the user discard the valve or go back and fill those fields.
        if(currentState != AddValveFragment.VALVE_COMPLETE)
        {
            // Set before the dialog opens so that onResume builds it again if the activity is
            // paused or recreated while it is showing.
            discardNoticeOpen = true;
            createDiscardDialog();
            return;
        }

        // ready to send results?
        if(dirtyInput)
        {
            // The save has to come first, because sendResults finishes the activity.
            saveValve();
            // An OK result carries no data Intent; the caller only learns the code.
            sendResults(RESPONSE_OK, null);
        }

        // return unchanged
        else
            sendResults(RESPONSE_CANCEL, null);

    }

    /**
     * Sets the result, finishes the host activity and applies the slide-right exit animation. The
     * data Intent may be null, as it is in every call here.
     */
    public void sendResults(int code, Intent mResponse)
    {
        // setResult must come before finish for the code to reach the caller.
        getActivity().setResult(code, mResponse);
        getActivity().finish();
        // overridePendingTransition placed right after finish replaces the close animation.
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

    }

    /**
     * Inserts for NEW_ACTION and updates for any other action, so the action read in
     * onActivityCreated decides between a new row and an existing one. handleExit calls it only
     * when the valve is both complete and dirty.
     */
    public void saveValve()
    {
        Log.d(TAG, "Attempting to save valve");

        if (currentViewAction.compareTo(AddValveActivity.NEW_ACTION) == 0)
            ActivityHelper.insertValve(getActivity(), currentValve);

        else
            ActivityHelper.updateValve(getActivity(), currentValve);
    }

    /**
     * Inflates the form and wires the listeners that do not depend on the Valve. Filling the
     * fields from the Valve waits for updateLayout in onResume. isInitializing stays true until
     * onStart, so spinner callbacks fired during setup are ignored.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle bundle)
    {
        // prevent broadcast listeners and manufacture cyclic triggers
        isInitializing = true;

        // create view and set up spinner
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_add_valve, null);
        // The spinner is cast two ways: to IcsSpinner for the listener type, and to
        // NoDefaultSpinner for setAdapter and the font. The view in the layout must therefore be a
        // NoDefaultSpinner.
        final IcsSpinner spinner = (IcsSpinner) root.findViewById(R.id.man_spinner);
        // updateLayout selects by the position from manufactureToSpinnerLocation, so the array
        // order must put the three names it checks at positions 0, 1 and 2.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.manufacturers, R.layout.man_spinner_row);
        adapter.setDropDownViewResource(R.layout.man_spinner_dropdown);
        ((NoDefaultSpinner) spinner).setAdapter(adapter);
        // The same listener object is detached and attached again around setSelection in
        // updateLayout.
        spinner.setOnItemSelectedListener(mManSpinnerSelected);

        // setup edit text change events
        sizeWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_size));
        // One watcher per field. Each keeps its own view so that afterTextChanged can switch on
        // that view's id.
        modelWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_model_number));
        serialWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_serial_number));
        pressureWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_set_pressure));
        trimCodeWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_trim_code));
        shopNumberWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_shop_number));
        partListWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_part_list));
        instructionWatcher = new GenericTextWatcher(root.findViewById(R.id.valve_special_instructions));

        // setup copy paste events
        sizeCopyPaste =  new GenericCopyPasteEvent(root.findViewById(R.id.valve_size));
        // Copy-paste listeners follow the same one-per-field pattern, keyed by view id. Unlike the
        // watchers, they are attached in this method.
        modelCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.valve_model_number));
        serialCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.valve_serial_number));
        pressureCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.valve_set_pressure));
        trimCodeCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.valve_trim_code));
        shopNumberCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.valve_shop_number));
        partListCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.valve_part_list));
        instructionCopyPaste = new GenericCopyPasteEvent(root.findViewById(R.id.valve_special_instructions));

        // Before Jelly Bean the fonts come from the activity helper. From Jelly Bean on, the fonts
        // set in the layout are used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // pre JB font overrides
            ((TextView) root.findViewById(R.id.photo_instructions)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getCondensedFontFace());
            ((EditText) root.findViewById(R.id.valve_size)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((EditText) root.findViewById(R.id.valve_model_number)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((EditText) root.findViewById(R.id.valve_serial_number)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((EditText) root.findViewById(R.id.valve_set_pressure)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((EditText) root.findViewById(R.id.valve_trim_code)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((EditText) root.findViewById(R.id.valve_shop_number)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((EditText) root.findViewById(R.id.valve_part_list)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((EditText) root.findViewById(R.id.valve_special_instructions)).setTypeface(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            ((NoDefaultSpinner) spinner).setStandardFont(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
        }

        // check for photo tip prefs
        boolean seenHint = false;
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file, so a value written by
        // another process is seen.
        SharedPreferences prefs = getActivity().getSharedPreferences(getResources().getString(R.string.shared_pref_install), Context.MODE_MULTI_PROCESS);

        // seenHint stays false when the key is missing, so the hint shows whenever the flag has
        // not been stored as true.
        if(prefs.contains(getResources().getString(R.string.shared_pref_install_hint_seen)))
            seenHint = prefs.getBoolean(getActivity().getResources().getString(R.string.shared_pref_install_hint_seen), false);

        // load hint first time install
        if(!seenHint)
        {
            // Visibility is only set to visible here. When the hint has been seen, the layout's
            // own visibility applies.
            root.findViewById(R.id.photo_instructions).setVisibility(View.VISIBLE);
            root.findViewById(R.id.photo_instructions).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap fades the hint out, and outListener hides it for good when the
                    // animation ends.
                    Animation currentAnimationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    currentAnimationOut.setAnimationListener(outListener);
                    // Looked up through the activity rather than through root. That works because
                    // a click can only arrive after the view is attached.
                    getActivity().findViewById(R.id.photo_instructions).startAnimation(currentAnimationOut);
                }
            });
        }

        // add copy paste listeners
        ((EditTextClickDrawable) root.findViewById(R.id.valve_size)).setCopyPateListener(sizeCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.valve_model_number)).setCopyPateListener(modelCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.valve_serial_number)).setCopyPateListener(serialCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.valve_set_pressure)).setCopyPateListener(pressureCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.valve_trim_code)).setCopyPateListener(trimCodeCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.valve_shop_number)).setCopyPateListener(shopNumberCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.valve_part_list)).setCopyPateListener(partListCopyPaste);
        ((EditTextClickDrawable) root.findViewById(R.id.valve_special_instructions)).setCopyPateListener(instructionCopyPaste);

        // setup done button
        root.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The done button runs the same exit path as up and back.
                handleExit();
            }
        });

        // inflate was given a null parent, so the root has no layout params of its own; full width
        // and height are set here by hand.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }


    /**
     * Saves every field that onActivityCreated restores. The dialog itself is not saved, only
     * discardNoticeOpen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(BundleKeys.LAST_SEEN_VIEW_ACTION, currentViewAction);
        outState.putParcelable(BundleKeys.LAST_SEEN_VALVE, currentValve);
        outState.putBoolean(BundleKeys.LAST_SEEN_DIRTY_INPUT, dirtyInput);
        outState.putBoolean(BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN, discardNoticeOpen);
        outState.putBoolean(BundleKeys.LAST_SEEN_VALIDATION_REQUESTED, validationRequested);
        outState.putInt(BundleKeys.LAST_SEEN_VALVE_STATE, currentValveState);
    }

    /**
     * From here on, spinner selections count as user choices. onResume, and with it updateLayout,
     * runs after this.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // allow events to trigger
        this.isInitializing = false;
    }

    /**
     * Refills the form from the Valve on every resume, then reopens the discard dialog if it was
     * open when the screen was paused or recreated.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Must run after onStart has cleared isInitializing and after the views exist, since
        // updateLayout looks them up through the activity.
        updateLayout();

        if(discardNoticeOpen)
            createDiscardDialog();
    }

    /**
     * Clears the modal flag and dismisses the dialog but leaves discardNoticeOpen as it is. A
     * dialog open at pause time is therefore rebuilt by onResume rather than restored by the
     * fragment manager.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        ((BaseActivity) getActivity()).setModalOpen(false);

        // isAdded skips a dialog that was never shown or is already gone.
        if(currentDialogFragment != null && currentDialogFragment.isAdded())
            currentDialogFragment.dismiss();

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Each watcher is detached before setText and attached again after, so filling the fields from
     * the stored valve does not set dirtyInput, flag a warning icon or show a toast. The watchers
     * are attached here, once however many resumes run it, not in onCreateView.
     */
    public void updateLayout()
    {
        // update views
        if(currentValve != null)
        {
            ((TextView) getActivity().findViewById(R.id.valve_size)).removeTextChangedListener(sizeWatcher);
            // A null field leaves the view's current text as it is rather than clearing it.
            if(currentValve.getSize() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_size)).setText(currentValve.getSize());
            }

            ((TextView) getActivity().findViewById(R.id.valve_size)).addTextChangedListener(sizeWatcher);

            ((TextView) getActivity().findViewById(R.id.valve_model_number)).removeTextChangedListener(modelWatcher);
            if(currentValve.getModelNumber() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_model_number)).setText(currentValve.getModelNumber());
            }

            ((TextView) getActivity().findViewById(R.id.valve_model_number)).addTextChangedListener(modelWatcher);

            ((TextView) getActivity().findViewById(R.id.valve_serial_number)).removeTextChangedListener(serialWatcher);
            if(currentValve.getSerialNumber() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_serial_number)).setText(currentValve.getSerialNumber());
            }

            ((TextView) getActivity().findViewById(R.id.valve_serial_number)).addTextChangedListener(serialWatcher);

            ((TextView) getActivity().findViewById(R.id.valve_set_pressure)).removeTextChangedListener(pressureWatcher);
            if(currentValve.getSetPressure() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_set_pressure)).setText(currentValve.getSetPressure());
            }

            ((TextView) getActivity().findViewById(R.id.valve_set_pressure)).addTextChangedListener(pressureWatcher);

            ((TextView) getActivity().findViewById(R.id.valve_trim_code)).removeTextChangedListener(trimCodeWatcher);
            if(currentValve.getTrimCode() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_trim_code)).setText(currentValve.getTrimCode());
            }

            ((TextView) getActivity().findViewById(R.id.valve_trim_code)).addTextChangedListener(trimCodeWatcher);

            ((TextView) getActivity().findViewById(R.id.valve_shop_number)).removeTextChangedListener(shopNumberWatcher);
            if(currentValve.getShopNumber() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_shop_number)).setText(currentValve.getShopNumber());
            }

            ((TextView) getActivity().findViewById(R.id.valve_shop_number)).addTextChangedListener(shopNumberWatcher);

            ((TextView) getActivity().findViewById(R.id.valve_part_list)).removeTextChangedListener(partListWatcher);
            if(currentValve.getListOfParts() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_part_list)).setText(currentValve.getListOfParts());
            }

            ((TextView) getActivity().findViewById(R.id.valve_part_list)).addTextChangedListener(partListWatcher);

            ((TextView) getActivity().findViewById(R.id.valve_special_instructions)).removeTextChangedListener(instructionWatcher);
            // Special instructions are filled like the other fields but are never checked by
            // getValveState.
            if(currentValve.getSpecialInstructions() != null)
            {
                ((TextView) getActivity().findViewById(R.id.valve_special_instructions)).setText(currentValve.getSpecialInstructions());
            }

            ((TextView) getActivity().findViewById(R.id.valve_special_instructions)).addTextChangedListener(instructionWatcher);

            // With no stored manufacturer, the spinner is left untouched.
            if(currentValve.getManufacture() != null)
            {
                final NoDefaultSpinner spinner = (NoDefaultSpinner) getActivity().findViewById(R.id.man_spinner);
                // The listener is detached around setSelection so that restoring the stored
                // position is not handled as a new choice.
                spinner.setOnItemSelectedListener(null);
                // Example: a stored name outside the three fixed ones gives position 3.
                int pos = manufactureToSpinnerLocation(currentValve.getManufacture());
                spinner.setSelection(pos);
                spinner.setOnItemSelectedListener(mManSpinnerSelected);
            }



        }

        // Redraws the warning icons after the fields are refilled. The returned state is not
        // needed here.
        if(validationRequested)
            getValveState();

    }

    /**
     * Maps a manufacturer name to a spinner position by exact, case-sensitive match. text must be
     * non-null, since compareTo is called on it.
     */
    protected int manufactureToSpinnerLocation(String text)
    {
        // return the position for the standard manufacturer spinner values AGCO = 0, Crosby = 1, Farris = 2, other = 3
        int currentFilter = 0;

        if(text.compareTo("AGCO") == 0 )
            currentFilter = 0;

        else if(text.compareTo("Crosby") == 0 )
            currentFilter = 1;

        else if(text.compareTo("Farris") == 0 )
            currentFilter = 2;

        else
            currentFilter = 3;

        // Example: a lower-case spelling of one of the three names matches none of them and
        // returns 3.
        return currentFilter;
    }

    // return state based on whether Valve is well formed or contains missing data
    protected int getValveState()
    {
        // Always required are manufacturer, size, model number, serial number, set pressure and
        // part list. Trim code is required only for the name at position 0 and shop number only
        // for the name at position 1; special instructions never are. Each empty field sets
        // inError and gets a warning only if validationRequested. A filled field has its warning
        // cleared whether or not validation was requested.
        boolean inError = false;

        // Null and empty are treated alike. The setters elsewhere store empty text as null, so
        // null is what a blank field normally holds.
        if(currentValve.getManufacture() == null || currentValve.getManufacture().length() == 0)
        {
            inError = true;

            if(validationRequested)
            {
                // The spinner cannot hold a compound drawable, so a separate error view is shown
                // instead, with a click listener that toasts the required-field message.
                getActivity().findViewById(R.id.man_spinner_error).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.man_spinner_error).setOnClickListener(mRequiredClick);
            }

        }

        else
        {
            // Cleared unconditionally, so a filled field loses its warning even before validation
            // is requested.
            getActivity().findViewById(R.id.man_spinner_error).setVisibility(View.GONE);
            getActivity().findViewById(R.id.man_spinner_error).setOnClickListener(null);
        }

        if(currentValve.getSize() == null || currentValve.getSize().length() == 0)
        {
            inError = true;

            // The icon goes in the left slot, the one mRequiredFieldClicks reacts to.
            if(validationRequested)
            {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_size)).setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_size)).setDrawableClickListener(mRequiredFieldClicks);
            }

        }

        else
        {
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_size)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_size)).setDrawableClickListener(null);
        }

        if(currentValve.getModelNumber() == null || currentValve.getModelNumber().length() == 0)
        {
            inError = true;

            if(validationRequested)
            {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_model_number)).setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_model_number)).setDrawableClickListener(mRequiredFieldClicks);
            }

        }

        else
        {
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_model_number)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_model_number)).setDrawableClickListener(null);
        }

        if(currentValve.getSerialNumber() == null || currentValve.getSerialNumber().length() == 0)
        {
            inError = true;

            if(validationRequested)
            {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_serial_number)).setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_serial_number)).setDrawableClickListener(mRequiredFieldClicks);
            }

        }

        else
        {
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_serial_number)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_serial_number)).setDrawableClickListener(null);
        }

        if(currentValve.getSetPressure() == null || currentValve.getSetPressure().length() == 0)
        {
            inError = true;

            if(validationRequested)
            {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_set_pressure)).setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_set_pressure)).setDrawableClickListener(mRequiredFieldClicks);
            }

        }

        else
        {
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_set_pressure)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_set_pressure)).setDrawableClickListener(null);
        }

        // Compares against the same literal that manufactureToSpinnerLocation maps to position 0.
        // For any other manufacturer the trim code is neither checked nor cleared here, and the
        // spinner listener has hidden that field.
        if(currentValve.getManufacture() != null && currentValve.getManufacture().compareTo("AGCO") == 0)
        {
            if(currentValve.getTrimCode() == null || currentValve.getTrimCode().length() == 0)
            {
                inError = true;

                if(validationRequested)
                {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_trim_code)).setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_trim_code)).setDrawableClickListener(mRequiredFieldClicks);
                }

            }

            else
            {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_trim_code)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_trim_code)).setDrawableClickListener(null);
            }
        }

        // The same rule for the shop number, keyed to the name at position 1.
        if(currentValve.getManufacture() != null && currentValve.getManufacture().compareTo("Crosby") == 0)
        {
            if(currentValve.getShopNumber() == null || currentValve.getShopNumber().length() == 0)
            {
                inError = true;

                if(validationRequested)
                {
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_shop_number)).setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
                    ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_shop_number)).setDrawableClickListener(mRequiredFieldClicks);
                }

            }

            else
            {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_shop_number)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_shop_number)).setDrawableClickListener(null);
            }
        }

        // Part list is required for every manufacturer, like size and the numbers above.
        if(currentValve.getListOfParts() == null || currentValve.getListOfParts().length() == 0)
        {
            inError = true;

            if(validationRequested)
            {
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_part_list)).setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
                ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_part_list)).setDrawableClickListener(mRequiredFieldClicks);
            }

        }

        else
        {
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_part_list)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            ((EditTextClickDrawable) getActivity().findViewById(R.id.valve_part_list)).setDrawableClickListener(null);
        }

        // Example: with the position-1 manufacturer and every field but the shop number filled,
        // the result is VALVE_INCOMPLETE (2); filling the shop number gives VALVE_COMPLETE (1).
        return inError? VALVE_INCOMPLETE : VALVE_COMPLETE;
    }

    /*** event listeners ***/

    private class GenericCopyPasteEvent implements EditTextClickDrawable.CopyPasteListener
    {

        /**
         * The field this listener serves. Its id selects which Valve setter receives the text.
         */
        private View view;

        private GenericCopyPasteEvent(View view)
        {
            this.view = view;
        }

        /**
         * Reads the whole field text after the paste and does not use the event position. Empty
         * text is stored as null. Unlike the text watcher, it shows no toast and leaves all icon
         * drawing to getValveState, which follows validationRequested.
         */
        @Override
        public void onCopyPaste(CopyPastePosition event)
        {
            dirtyInput = true;

            final String text = ((EditTextClickDrawable) view).getText().toString();

            // The ids match those used in onCreateView. Any other id leaves the Valve unchanged
            // but still marks the input dirty.
            switch(view.getId())
            {
                case R.id.valve_size:
                    currentValve.setSize(text.length() > 0? text : null);
                    break;

                case R.id.valve_model_number:
                    currentValve.setModelNumber(text.length() > 0? text : null);
                    break;

                case R.id.valve_serial_number:
                    currentValve.setSerialNumber(text.length() > 0? text : null);
                    break;

                case R.id.valve_set_pressure:
                    currentValve.setSetPressure(text.length() > 0? text : null);
                    break;

                case R.id.valve_trim_code:
                    currentValve.setTrimCode(text.length() > 0? text : null);
                    break;

                case R.id.valve_shop_number:
                    currentValve.setShopNumber(text.length() > 0? text : null);
                    break;

                case R.id.valve_part_list:
                    currentValve.setListOfParts(text.length() > 0? text : null);
                    break;

                case R.id.valve_special_instructions:
                    currentValve.setSpecialInstructions(text.length() > 0? text : null);
                    break;
                
                default:
                    break;
            }

           // Recomputes every indicator, so a paste into one field can also clear icons on other
           // fields.
           getValveState();
        }

    }
    
    /**
     * Keeps one field's text in the Valve and gives immediate feedback as the user types.
     */
    private class GenericTextWatcher implements TextWatcher
    {

        private View view;

        private GenericTextWatcher(View view)
        {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        /**
         * Marks the input dirty on any change, even one that restores the original text. For
         * required fields it shows or clears the warning at once without checking
         * validationRequested, and it toasts when a field becomes empty.
         */
        public void afterTextChanged(Editable s)
        {
            dirtyInput = true;

            final String text = s.toString();

            // There is no default branch; text from any other view only sets the dirty flag.
            switch(view.getId())
            {
                case R.id.valve_size:
                    // Example: deleting the last character of the size field draws the icon, shows
                    // the required toast and stores null.
                    if(text.length() > 0)
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }

                    else
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(warningIcon,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    // Empty text is stored as null, so getValveState and the copy-paste listener
                    // see a blank field the same way.
                    currentValve.setSize(text.length() > 0? text : null);
                    break;

                case R.id.valve_model_number:
                    if(text.length() > 0)
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }

                    else
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(warningIcon,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    currentValve.setModelNumber(text.length() > 0? text : null);
                    break;

                case R.id.valve_serial_number:
                    if(text.length() > 0)
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }

                    else
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(warningIcon,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    currentValve.setSerialNumber(text.length() > 0? text : null);
                    break;

                case R.id.valve_set_pressure:
                    if(text.length() > 0)
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }

                    else
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(warningIcon,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    currentValve.setSetPressure(text.length() > 0? text : null);
                    break;

                case R.id.valve_trim_code:
                    if(text.length() > 0)
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }

                    else
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(warningIcon,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    currentValve.setTrimCode(text.length() > 0? text : null);
                    break;

                case R.id.valve_shop_number:
                    if(text.length() > 0)
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }

                    else
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(warningIcon,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    currentValve.setShopNumber(text.length() > 0? text : null);
                    break;

                case R.id.valve_part_list:
                    if(text.length() > 0)
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(null);
                    }

                    else
                    {
                        ((EditTextClickDrawable) view).setCompoundDrawablesWithIntrinsicBounds(warningIcon,null,null,null);
                        ((EditTextClickDrawable) view).setDrawableClickListener(mRequiredFieldClicks);
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
                    }

                    currentValve.setListOfParts(text.length() > 0? text : null);
                    break;

                // Optional field: no icon and no toast, only the stored value.
                case R.id.valve_special_instructions:
                    currentValve.setSpecialInstructions(text.length() > 0? text : null);
                    break;
            }

        }

    }

    /**
     * Stores the chosen manufacturer, shows only the field that manufacturer needs, clears the
     * values of the hidden fields and recomputes the state.
     */
    protected IcsAdapterView.OnItemSelectedListener mManSpinnerSelected = new IcsAdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id)
        {
            final String text = (String) parent.getAdapter().getItem(position);

            // Selections fired while the view is being set up, before onStart, are dropped without
            // touching the Valve or the dirty flag.
            if(isInitializing)
                return;

            // Restoring the stored manufacturer, whose selection may arrive after a later layout
            // pass, is no edit.
            if(!text.equals(currentValve.getManufacture()))
                dirtyInput = true;
            // Example: picking the name at position 1 shows the shop number field, hides the trim
            // code field and nulls the stored trim code.
            int currentFilter = manufactureToSpinnerLocation(text);

            // An empty item text is stored as null, which getValveState counts as a missing
            // manufacturer.
            currentValve.setManufacture(text.length() > 0 ? text : null);

            // hide trim code when not AGCO
            if(currentFilter == 0)
                getActivity().findViewById(R.id.valve_trim_code).setVisibility(View.VISIBLE);

            else
            {
                getActivity().findViewById(R.id.valve_trim_code).setVisibility(View.GONE);
                // Cleared in the Valve so that a trim code entered under another manufacturer is
                // not saved.
                currentValve.setTrimCode(null);
            }

            // hide shop number when not Crosby
            if(currentFilter == 1)
                getActivity().findViewById(R.id.valve_shop_number).setVisibility(View.VISIBLE);

            else
            {
                getActivity().findViewById(R.id.valve_shop_number).setVisibility(View.GONE);
                // Likewise, a shop number entered under another manufacturer is dropped from the
                // Valve.
                currentValve.setShopNumber(null);
            }

            // Recomputed after the visibility change so that the manufacturer error view and the
            // field icons match the new choice.
            getValveState(); // calc state
        }

        @Override
        public void onNothingSelected(IcsAdapterView<?> parent)
        {

        }
    };

    /**
     * Attached to the drawable of empty required fields. Only a tap at the LEFT position, where
     * the warning icon sits, shows the toast.
     */
    final EditTextClickDrawable.DrawableClickListener mRequiredFieldClicks = new EditTextClickDrawable.DrawableClickListener()
    {
        public void onClick(EditTextClickDrawable.DrawableClickListener.DrawablePosition target)
        {
            if(target == EditTextClickDrawable.DrawableClickListener.DrawablePosition.LEFT)
                ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
        }

    };

    /**
     * Click handler for the manufacturer error view, which has no drawable positions to tell
     * apart.
     */
    View.OnClickListener mRequiredClick = new View.OnClickListener()
    {
       @Override
       public void onClick(View v)
       {
            ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.profile_field_required), Toast.LENGTH_SHORT);
       }
    };

    /**
     * The fade does not change visibility by itself. Ending with GONE keeps the hint from
     * reappearing at full opacity and frees its space.
     */
    Animation.AnimationListener outListener = new Animation.AnimationListener()
    {

        @Override
        public void onAnimationStart(Animation animation)
        {
            // Kept visible for the length of the fade.
            getActivity().findViewById(R.id.photo_instructions).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            getActivity().findViewById(R.id.photo_instructions).setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    };

    // copy paste events
    protected EditTextClickDrawable.CopyPasteListener sizeCopyPaste, modelCopyPaste, serialCopyPaste, pressureCopyPaste, trimCodeCopyPaste, shopNumberCopyPaste, partListCopyPaste, instructionCopyPaste;

    // text watchers
    protected TextWatcher sizeWatcher, modelWatcher, serialWatcher, pressureWatcher, trimCodeWatcher, shopNumberWatcher, partListWatcher, instructionWatcher;


    /*** Event handlers ***/

    protected DialogFragment createDiscardDialog()
    {
        // Marks the host as modal, builds the choice dialog, registers this fragment for its
        // dismissal callback and keeps it in currentDialogFragment. onPause and
        // OnChoiceDialogDismissed both reset the modal flag.
        Log.d(TAG, "create discard  notice");

        ((BaseActivity) getActivity()).setModalOpen(true);

        // The positive label depends on the action: discard_valve_cancel for a new valve and
        // discard_valve_discard for an existing one. The negative button uses the platform cancel
        // string.
        HtmlTextChoiceDialogFragment mFragment = HtmlTextChoiceDialogFragment.newInstance(R.string.discard_valve_title, R.string.discard_valve_body, (currentViewAction.compareTo(AddValveActivity.NEW_ACTION) == 0?R.string.discard_valve_cancel:R.string.discard_valve_discard), android.R.string.cancel);
        // Registered before show so that the chosen button reaches OnChoiceDialogDismissed.
        mFragment.setChoiceDialogDismissedListener(this);

        // override base styles for pre Jelly Bean
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // The same pre Jelly Bean font overrides as in onCreateView.
            mFragment.setBodyTypeFace(((BaseActivity) getActivity()).getActivityHelper().getStandardFontFace());
            mFragment.setTitleTypeFace(((BaseActivity) getActivity()).getActivityHelper().getCondensedFontFace());
        }

        // Shown through the activity's support fragment manager. A new instance is built on every
        // call, including each reopen from onResume.
        mFragment.show(getSherlockActivity().getSupportFragmentManager(), HtmlTextDialogFragment.TAG);
        currentDialogFragment = mFragment;

        return currentDialogFragment;
    }

    /**
     * Only TYPE_OK discards; any other type returns to editing. A new valve was never inserted, so
     * only its folder for the request and valve ids is deleted. An existing valve keeps its stored
     * row and files, and the unsaved edits are dropped. The flag is cleared first so onResume does
     * not reopen the notice.
     */
    @Override
    public void OnChoiceDialogDismissed(int type)
    {
        discardNoticeOpen = false;

        switch (type)
        {
            case HtmlTextChoiceDialogFragment.TYPE_OK:

                // cancel new valve/changes
                if(currentViewAction.compareTo(AddValveActivity.NEW_ACTION) == 0)
                {
                    // delete disk caches for valve
                    ((BaseActivity) getActivity()).getActivityHelper().deleteRecursive(((BaseActivity) getActivity()).getActivityHelper().getValveFolder(currentValve.getRequestId(), currentValve.getValveId()));
                }

                // Finishes the activity through sendResults. The modal reset and dismiss below
                // still run after this call returns.
                sendResults(RESPONSE_CANCEL, null);

                break;

            default:
                // Cancel, or any other type, leaves the form open with its warnings still shown.
                break;

        }

        ((BaseActivity) getActivity()).setModalOpen(false);

        // Dismisses the dialog only while the fragment manager still holds it, since the callback
        // may fire before the dialog itself is gone.
        if(currentDialogFragment != null && currentDialogFragment.isAdded())
            currentDialogFragment.dismiss();


    }

}
