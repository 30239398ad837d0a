/*
 * Edits one quote request on screen and sends it by email. Six cursor loaders read the stored
 * request, its valves and their images, and the technician, agent and company records into fields;
 * updateLayout then shows the valves in a list. The fields are written by onSaveInstanceState and
 * read back in onActivityCreated, and each "...Open" flag marks a dialog that onResume must show
 * again, because onPause dismisses the current one. Sending builds one HTML mail on a background
 * task, attaching each valve's images. On success, or when the user confirms a discard,
 * closeRequest clears the stored request, deletes its folder, resets a shared preference flag and
 * finishes the activity.
 */
package com.raltefen.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raltefen.R;
import com.raltefen.model.Company;
import com.raltefen.model.Mail;
import com.raltefen.model.Request;
import com.raltefen.model.User;
import com.raltefen.model.Valve;
import com.raltefen.model.ValveImage;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.AddValveActivity;
import com.raltefen.ui.BaseActivity;
import com.raltefen.ui.adapter.ValveAdapter;
import com.raltefen.ui.dialog.HtmlTextChoiceDialogFragment;
import com.raltefen.ui.dialog.HtmlTextDialogFragment;
import com.raltefen.ui.dialog.ImageActionDialogFragment;
import com.raltefen.ui.dialog.PleaseWaitDialogFragment;
import com.raltefen.util.ActivityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the three dialog callback interfaces so each dialog can clear its own open flag when
 * it reports back. It also implements the loader callbacks, which handle all six loader ids in one
 * switch per callback.
 */
public class RequestFragment extends SherlockFragment implements
		HtmlTextChoiceDialogFragment.OnChoiceDialogDismissedListener,
		HtmlTextDialogFragment.OnDialogDismissedListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		ImageActionDialogFragment.OnImageActionListener {

	public static final String TAG = RequestFragment.class.getSimpleName();

	/**
	 * Created anew in each onResume and used by the send task to post closeRequest, so it is null
	 * until the first resume.
	 */
	protected Handler mHandler;

	/**
	 * Null until FIELD_TECH_LOADER finishes or a saved state restores it; an empty user table
	 * yields a blank User instead, which sendRequest reads field by field.
	 */
	protected User fieldTech = null;
	protected User agent = null;
	protected Company company = null;

	protected boolean pleaseWaitDialogOpen = false;
	protected boolean errorDialogOpen = false;

	/**
	 * Keyed by row position, 0 to size-1, because onLoadFinished appends each valve under the
	 * current size; sendRequest relies on get(i) for consecutive i. Null when the request has no
	 * valves.
	 */
	protected SparseArray<Valve> mValveList = null;
	protected SparseArray<ValveImage> mValveImageList = null;

	/**
	 * The request being edited. Null until REQUEST_LOADER delivers or state is restored, and
	 * closeRequest, updateLayout, addValve and onPause all dereference it.
	 */
	protected Request mRequest = null;

	/**
	 * Set by adding a valve or by editing the request number. It makes handleExit ask before
	 * discarding, and makes onPause write the request back.
	 */
	protected boolean dirtyInput = false;
	/**
	 * Blocks a second send while one runs. It is cleared in onPostExecute, or at once when
	 * sendRequest finds no valves.
	 */
	protected boolean sendingRequest = false;

	/**
	 * First visible list row, taken in onPause. -1 means nothing to restore, and updateLayout
	 * applies it once and then resets it to -1.
	 */
	private int mLastSeenListPos = -1;

	/**
	 * The most recently shown dialog. Every create method overwrites it, so listeners and onPause
	 * can dismiss only the latest one.
	 */
	protected DialogFragment currentDialogFragment = null;

	protected boolean discardNoticeOpen = false;
	protected boolean incompleteNoticeOpen = false;
	protected boolean valveActionOpen = false;

	/**
	 * Id of the long-pressed valve, or -1 when none. It is kept in saved state so the action
	 * dialog still targets it after recreation.
	 */
	protected int pendingValveId = -1;

	protected ValveAdapter mValveAdapter = null;

	/**
	 * Loader ids passed to restartLoader and matched in onCreateLoader, onLoadFinished and
	 * onLoaderReset; each value must stay distinct.
	 */
	protected static final int REQUEST_LOADER = 100;
	protected static final int VALVE_LOADER = 102;
	protected static final int VALVE_IMAGE_LOADER = 103;
	protected static final int FIELD_TECH_LOADER = 200;
	protected static final int AGENT_LOADER = 201;
	protected static final int COMPANY_LOADER = 202;

	/**
	 * Saved-state keys. onSaveInstanceState and onActivityCreated must use the same constant for a
	 * field, or the value is silently lost on recreation.
	 */
	interface BundleKeys {
		String LAST_SEEN_REQUEST = "LAST_SEEN_REQUEST";
		String LAST_SEEN_VALVE_LIST = "LAST_SEEN_VALVE_LIST";
		String LAST_SEEN_VALVE_IMAGE_LIST = "LAST_SEEN_VALVE_IMAGE_LIST";
		String LAST_SEEN_DISCARD_NOTICE_OPEN = "LAST_SEEN_DISCARD_NOTICE_OPEN";
		String LAST_SEEN_SENDING_EMAIL = "BUNDLE_KEY_LAST_LAST_SEEN_SENDING_EMAIL";
		String LAST_SEEN_INCOMPLETE_NOTICE_OPEN = "LAST_SEEN_INCOMPLETE_NOTICE_OPEN";
		String LAST_SEEN_VALVE_ACTION_OPEN = "BUNDLE_KEY_LAST_SEEN_VALVE_ACTION_OPEN";
		String LAST_SEEN_LIST_POS = "BUNDLE_KEY_LAST_SEEN_LAST_SEN_LIST_POS";
		String LAST_SEEN_PENDING_VALVE_ID = "BUNDLE_KEY_LAST_SEEN_PENDING_VALVE_ID";
		String LAST_SEEN_TECH = "LAST_SEEN_TECH";
		String LAST_SEEN_AGENT = "LAST_SEEN_AGENT";
		String LAST_SEEN_COMPANY = "LAST_SEEN_COMPANY";
		String LAST_SEEN_PLEASE_WAIT_DIALOG_OPEN = "LAST_SEEN_PLEASEWAIT_DIALOG_OPEN";
		String LAST_SEEN_ERROR_NOTICE_OPEN = "LAST_SEEN_ERROR_NOTICE_OPEN";
	}

	/**
	 * onActivityResult switches on these two codes, which tell apart the add path (addValve) and
	 * the edit path (list click).
	 */
	protected static final int ADD_VALVE_REQUEST_CODE = 13;
	protected static final int EDIT_VALVE_REQUEST_CODE = 11;

	/**
	 * The platform recreates fragments through a public no-argument constructor, so one must
	 * exist.
	 */
	public RequestFragment() {
	}

	/**
	 * Each field is restored only when its key is present; otherwise it keeps its initial value,
	 * such as null or -1.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_REQUEST)) {
			mRequest = savedInstanceState
					.getParcelable(BundleKeys.LAST_SEEN_REQUEST);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_VALVE_LIST)) {
			mValveList = savedInstanceState
					.getSparseParcelableArray(BundleKeys.LAST_SEEN_VALVE_LIST);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_VALVE_IMAGE_LIST)) {
			mValveImageList = savedInstanceState
					.getSparseParcelableArray(BundleKeys.LAST_SEEN_VALVE_IMAGE_LIST);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_PLEASE_WAIT_DIALOG_OPEN)) {
			pleaseWaitDialogOpen = savedInstanceState
					.getBoolean(BundleKeys.LAST_SEEN_PLEASE_WAIT_DIALOG_OPEN);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN)) {
			discardNoticeOpen = savedInstanceState
					.getBoolean(BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_INCOMPLETE_NOTICE_OPEN)) {
			incompleteNoticeOpen = savedInstanceState
					.getBoolean(BundleKeys.LAST_SEEN_INCOMPLETE_NOTICE_OPEN);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_ERROR_NOTICE_OPEN)) {
			errorDialogOpen = savedInstanceState
					.getBoolean(BundleKeys.LAST_SEEN_ERROR_NOTICE_OPEN);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_SENDING_EMAIL)) {
			sendingRequest = savedInstanceState
					.getBoolean(BundleKeys.LAST_SEEN_SENDING_EMAIL);

		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_VALVE_ACTION_OPEN)) {
			valveActionOpen = savedInstanceState
					.getBoolean(BundleKeys.LAST_SEEN_VALVE_ACTION_OPEN);
		}

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(BundleKeys.LAST_SEEN_LIST_POS)) {
			mLastSeenListPos = savedInstanceState
					.getInt(BundleKeys.LAST_SEEN_LIST_POS);
		}

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(BundleKeys.LAST_SEEN_PENDING_VALVE_ID)) {
			pendingValveId = savedInstanceState
					.getInt(BundleKeys.LAST_SEEN_PENDING_VALVE_ID);
		}

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(BundleKeys.LAST_SEEN_TECH)) {
			fieldTech = savedInstanceState
					.getParcelable(BundleKeys.LAST_SEEN_TECH);
		}

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(BundleKeys.LAST_SEEN_AGENT)) {
			agent = savedInstanceState
					.getParcelable(BundleKeys.LAST_SEEN_AGENT);
		}

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(BundleKeys.LAST_SEEN_COMPANY)) {
			company = savedInstanceState
					.getParcelable(BundleKeys.LAST_SEEN_COMPANY);
		}

		// Runs only on first creation, not when rebuilding from a saved bundle.
		if (savedInstanceState == null) {
			BaseActivity.fragmentArgumentsToIntent(getArguments());
		}

		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		// Kept across recreation, so a send still running reports to the screen that shows it.
		setRetainInstance(true);

		((BaseActivity) getActivity()).getActivityHelper().updateActionBarTitle(
				getString(R.string.header_new_request));
	}

	/**
	 * Nothing is inflated here, so the send and delete items must already be in the menu; findItem
	 * returns null for a missing id.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.findItem(R.id.actionbar_send).setEnabled(true);
		menu.findItem(R.id.actionbar_send).setVisible(true);

		menu.findItem(R.id.actionbar_delete_request).setEnabled(true);
		menu.findItem(R.id.actionbar_delete_request).setVisible(true);
	}

	/**
	 * Home is consumed with no action. Ids not listed here return false so other handlers can take
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			handled = true;
			break;

		case R.id.actionbar_send:
			// The flag is set before the call, so repeated taps are ignored until the task
			// finishes or sendRequest clears it.
			if (!sendingRequest) {
				sendingRequest = true;
				sendRequest(fieldTech, agent, company, mRequest, mValveList,
						mValveImageList);
			}
			handled = true;
			break;

		case R.id.actionbar_delete_request:
			handleExit();
			handled = true;
			break;
		}

		return handled;
	}

	/**
	 * Back is ignored while a send runs. Otherwise it takes the same path as the delete action.
	 */
	public void backButtonAction() {
		if (!sendingRequest) {
			handleExit();
		}
	}

	/**
	 * Asks for confirmation when there are valves or edited input; otherwise it closes at once.
	 * The open flag stops a second discard dialog from stacking on the first.
	 */
	public void handleExit() {
		if (((mValveList != null && mValveList.size() > 0) || dirtyInput)) {
			if (!discardNoticeOpen) {
				discardNoticeOpen = true;
				createDiscardDialog();
			}
		} else {
			closeRequest();
		}
	}

	/**
	 * The empty check reads the field mValveList; the only caller shown passes that same field as
	 * valves. With valves, a please-wait dialog opens and the mail is built and sent off the main
	 * thread. Without valves, the incomplete notice is shown.
	 */
	public synchronized void sendRequest(final User fieldTech,
			final User agent, final Company company, final Request request,
			final SparseArray<Valve> valves,
			final SparseArray<ValveImage> valveImages) {
		if (mValveList != null && mValveList.size() > 0) {
			pleaseWaitDialogOpen = true;
			createPleaseWaitDialog();

			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					// Recipients are the destination address from resources first, then the
					// technician and agent when their email is non-null. For example, a technician
					// with an address and an agent without one gives two recipients.
					ArrayList<String> mToEmailList = new ArrayList<String>();

					Mail mail = new Mail(getString(R.string.email_account),
							getString(R.string.email_server_pass));

					mToEmailList.add(getString(R.string.email_destination));

					if (fieldTech.getEmail() != null) {
						mToEmailList.add(fieldTech.getEmail());
					}

					if (agent.getEmail() != null) {
						mToEmailList.add(agent.getEmail());
					}

					String[] toArr = mToEmailList.toArray(new String[mToEmailList
							.size()]);
					mail.setTo(toArr);

					mail.setFrom(getString(R.string.email_account));

					// A request number of "123" makes the subject start with "123 - ". A null or
					// empty number adds no prefix.
					String subjectPrefix = "";
					if (request.getRequestNumber() != null
							&& request.getRequestNumber().length() > 0) {
						subjectPrefix = request.getRequestNumber() + " - ";
					}

					mail.setSubject(subjectPrefix + "Acme Industrial Quote Request");
					StringBuilder body = new StringBuilder();
					// The body is HTML, with lines separated by <br /> tags, and it begins with
					// the list of every recipient.
					body.append("<BODY><HTML>");

					body.append("Sent To: <br />");
					for (String name : mToEmailList) {
						body.append(name + " <br />");
					}
                                        body.append("<br />");

					body.append("Technician Name: " + fieldTech.getName()
							+ "<br />");
					body.append("Technician Email: " + fieldTech.getEmail()
							+ "<br />");
					body.append("Technician Phone: " + fieldTech.getPhone()
							+ "<br />");
					body.append("<br />");

					body.append("Purchasing Agent Name: " + agent.getName()
							+ "<br />");
					body.append("Purchasing Agent Email: " + agent.getEmail()
							+ "<br />");
					body.append("Purchasing Agent Phone: " + agent.getPhone()
							+ "<br />");
					body.append("<br />");

					// The company block is written only when the name is non-empty. Fax, both
					// address lines and destination are each added only when non-empty.
					if (company.getName() != null
							&& company.getName().length() > 0) {
						body.append("Company Name: " + company.getName()
								+ "<br />");
						if (company.getFax() != null
								&& company.getFax().length() > 0) {
							body.append("Company fax: " + company.getFax()
									+ "<br />");
						}
						if (company.getAddress1() != null
								&& company.getAddress1().length() > 0) {
							body.append("Company Address: "
									+ company.getAddress1() + "<br />");
						}
						if (company.getAddress2() != null
								&& company.getAddress2().length() > 0) {
							body.append("         " + company.getAddress2()
									+ "<br />");
						}
						if (company.getDestination() != null
								&& company.getDestination().length() > 0) {
							body.append("Company Destination Country: "
									+ company.getDestination() + "<br />");
						}
					}

					int i = 0;
					int j = 0;
					int picCount = 0;
					int valveSize = valves.size();
					// A null image list counts as zero images, so the inner loop is skipped.
					int valveImageSize = (valveImages != null ? valveImages
							.size() : 0);

					Valve mCurrentValve = null;

					// Every valve is checked against every image, so the work grows with valves
					// times images.
					for (i = 0; i < valveSize; i++) {
						picCount = 0;
						mCurrentValve = valves.get(i);

						// attach every image that belongs to this valve
						if (valveImageSize > 0) {
							for (j = 0; j < valveImageSize; j++) {
								// Images match by valve id. Each attachment is named
								// valveId-position; for example, valve 42's image at position 2
								// becomes "42-2".
								if (valveImages.get(j).getValveId() == mCurrentValve
										.getValveId()) {
									picCount++;

									try {
										mail.addAttachment(
												valveImages.get(j)
														.getImage(),
												mCurrentValve.getValveId()
														+ "-"
														+ valveImages
																.get(j)
																.getPosition());
									} catch (Exception ex) {
										Log.d(TAG,
												"error could not attach image");
										ex.printStackTrace();
									}
								}
							}
						}
						
						body.append("<br />");
						
						// The count line appears only for valves with at least one matched image.
						if (picCount > 0) {
							body.append("image number " + mCurrentValve.getValveId() + " (" + picCount + " image(s) attached)" + "<br />");
						}
						
						body.append("Manufacture: "
								+ mCurrentValve.getManufacture() + "<br />");

						body.append("Size: " + mCurrentValve.getSize()
								+ "<br />");

						body.append("Model Number: "
								+ mCurrentValve.getModelNumber() + "<br />");

						body.append("Serial Number: "
								+ mCurrentValve.getSerialNumber() + "<br />");

						body.append("Set Pressure: "
								+ mCurrentValve.getSetPressure() + "<br />");
						
						if (mCurrentValve.getTrimCode() != null
								&& mCurrentValve.getTrimCode().length() > 0) {
							body.append("Trim Code: "
									+ mCurrentValve.getTrimCode() + "<br />");
						}

						if (mCurrentValve.getShopNumber() != null
								&& mCurrentValve.getShopNumber().length() > 0) {
							body.append("Shop Number: "
									+ mCurrentValve.getShopNumber() + "<br />");
						}
						
						body.append("List of Parts: "
								+ mCurrentValve.getListOfParts() + "<br />");
						
						
						// Shown as "none" when the valve has no instructions, so the line is
						// always present for each valve.
						String specialInstructions = "none";
						if (mCurrentValve.getSpecialInstructions() != null
								&& mCurrentValve.getSpecialInstructions().length() > 0) {
							specialInstructions = mCurrentValve
									.getSpecialInstructions();
						}

						body.append("Special Instructions: "
								+ specialInstructions + "<br />");
					}

					body.append("</BODY></HTML>");

					mail.setBody(body.toString());

					// The mail's send result becomes the task result handed to onPostExecute.
					return mail.send();
				}

				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);

					sendingRequest = false;

					if (pleaseWaitDialogOpen && currentDialogFragment != null) {
						pleaseWaitDialogOpen = false;
						currentDialogFragment.dismiss();
						((BaseActivity) getActivity()).setModalOpen(false);
					}

					if (success) {
						((BaseActivity) getActivity()).getActivityHelper()
								.fancyToast(getString(R.string.request_sent),
										Toast.LENGTH_SHORT);

						// closeRequest runs on a later pass of the main loop, not inside
						// onPostExecute itself.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								closeRequest();
							}
						});

					} else {
						// The error dialog reports back as TYPE_ERROR_NOTICE in OnDialogDismissed.
						errorDialogOpen = true;
						createErrorDialog();
					}
				}

			}.execute();
		} else {
			// The flag is cleared so the user can send again after adding a valve.
			sendingRequest = false;

			incompleteNoticeOpen = true;
			createIncompleteNoticeDialog();
		}
	}

	/**
	 * Marks the activity modal and registers this fragment as listener; the dialog reports
	 * FINISHED to OnDialogDismissed. Called from sendRequest and again from onResume while
	 * pleaseWaitDialogOpen holds.
	 */
	protected DialogFragment createPleaseWaitDialog() {
		Log.d(TAG, "create please");

		((BaseActivity) getActivity()).setModalOpen(true);

		PleaseWaitDialogFragment mFragment = PleaseWaitDialogFragment
				.newInstance(R.string.sending_email_title,
						R.string.sending_email_body);
		mFragment.setDialogDismissedListener(RequestFragment.this);
		mFragment.show(getSherlockActivity().getSupportFragmentManager(),
				PleaseWaitDialogFragment.TAG);
		currentDialogFragment = mFragment;
		return currentDialogFragment;
	}

	/**
	 * Shown from onPostExecute when sending fails, and re-shown by onResume while errorDialogOpen
	 * holds.
	 */
	protected DialogFragment createErrorDialog() {
		Log.d(TAG, "create error notice");

		HtmlTextDialogFragment mFragment = HtmlTextDialogFragment
				.newInstance(getString(R.string.error_title),
						getString(R.string.error_body),
						HtmlTextDialogFragment.TYPE_ERROR_NOTICE);
		mFragment.setDialogDismissedListener(RequestFragment.this);
		mFragment.show(getSherlockActivity().getSupportFragmentManager(),
				HtmlTextDialogFragment.TAG);
		currentDialogFragment = mFragment;
		return currentDialogFragment;
	}

	/**
	 * Needs a non-null mRequest to find the request folder. The order is: clear the stored
	 * request, delete its folder when one exists, reset the preference flag, then finish with a
	 * slide-out transition.
	 */
	protected void closeRequest() {
		ActivityHelper.clearRequest(getActivity());

		File root = ((BaseActivity) getActivity()).getActivityHelper()
				.getRequestFolder(mRequest.getRequestId());

		if (root != null) {
			((BaseActivity) getActivity()).getActivityHelper().deleteRecursive(
					root);
		}

		SharedPreferences prefs = getActivity().getSharedPreferences(
				getActivity().getString(R.string.shared_pref_install),
				Context.MODE_MULTI_PROCESS);

		// commit writes synchronously, so the open-request flag is false on disk before the
		// activity finishes.
		prefs.edit()
				.putBoolean(
						getActivity().getString(
								R.string.shared_pref_install_request_open),
						false).commit();

		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}

	/**
	 * Pre-Jelly Bean, the button and request-number field get the helper's standard typeface. The
	 * done button starts adding a valve.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_request, null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			((Button) root.findViewById(R.id.done_button))
					.setTypeface(((BaseActivity) getActivity())
							.getActivityHelper().getStandardFontFace());
			((EditText) root.findViewById(R.id.request_number))
					.setTypeface(((BaseActivity) getActivity())
							.getActivityHelper().getStandardFontFace());

		}

		root.findViewById(R.id.done_button).setOnClickListener(addValve);

		// The view is inflated with no parent, so it has no layout params of its own; this makes
		// it fill its container.
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		return root;
	}

	/**
	 * Writes under its matching key every field that onActivityCreated restores. Null values are
	 * stored as null and restored as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(BundleKeys.LAST_SEEN_REQUEST, mRequest);
		outState.putSparseParcelableArray(BundleKeys.LAST_SEEN_VALVE_LIST,
				mValveList);
		outState.putSparseParcelableArray(
				BundleKeys.LAST_SEEN_VALVE_IMAGE_LIST, mValveImageList);
		outState.putBoolean(BundleKeys.LAST_SEEN_DISCARD_NOTICE_OPEN,
				discardNoticeOpen);
		outState.putBoolean(BundleKeys.LAST_SEEN_SENDING_EMAIL, sendingRequest);
		outState.putBoolean(BundleKeys.LAST_SEEN_INCOMPLETE_NOTICE_OPEN,
				incompleteNoticeOpen);
		outState.putBoolean(BundleKeys.LAST_SEEN_VALVE_ACTION_OPEN,
				valveActionOpen);
		outState.putInt(BundleKeys.LAST_SEEN_LIST_POS, mLastSeenListPos);
		outState.putInt(BundleKeys.LAST_SEEN_PENDING_VALVE_ID, pendingValveId);
		outState.putParcelable(BundleKeys.LAST_SEEN_TECH, fieldTech);
		outState.putParcelable(BundleKeys.LAST_SEEN_AGENT, agent);
		outState.putParcelable(BundleKeys.LAST_SEEN_COMPANY, company);

		outState.putBoolean(BundleKeys.LAST_SEEN_PLEASE_WAIT_DIALOG_OPEN,
				pleaseWaitDialogOpen);
		outState.putBoolean(BundleKeys.LAST_SEEN_ERROR_NOTICE_OPEN,
				errorDialogOpen);
	}

	/**
	 * The handler and adapter are rebuilt on each resume. Dialogs whose flags are still set are
	 * reopened, since onPause dismissed them. If several flags are set, the last one created
	 * becomes currentDialogFragment.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mHandler = new Handler();

		mValveAdapter = new ValveAdapter(getActivity(), R.layout.list_valve);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mValveAdapter.setManufactureTypeFace(((BaseActivity) getActivity())
					.getActivityHelper().getStandardBoldFontFace());

			mValveAdapter.setModelNumberTypeFace(((BaseActivity) getActivity())
					.getActivityHelper().getStandardFontFace());
		}

		if (discardNoticeOpen) {
			createDiscardDialog();
		}

		if (incompleteNoticeOpen) {
			createIncompleteNoticeDialog();
		}

		if (valveActionOpen) {
			createValveActionDialog();
		}

		if (pleaseWaitDialogOpen) {
			createPleaseWaitDialog();
		}

		if (errorDialogOpen) {
			createErrorDialog();
		}

		// A held request skips the loader and goes straight to updateLayout, which shows whatever
		// valves are already in memory.
		if (mRequest == null) {
			getLoaderManager().restartLoader(REQUEST_LOADER, null, this);
		} else {
			updateLayout();
		}

		// Each record is loaded only when null, so a restored value is not replaced.
		if (fieldTech == null) {
			getLoaderManager().restartLoader(FIELD_TECH_LOADER, null, this);
		}

		if (agent == null) {
			getLoaderManager().restartLoader(AGENT_LOADER, null, this);
		}

		if (company == null) {
			getLoaderManager().restartLoader(COMPANY_LOADER, null, this);
		}

	}

	/**
	 * Saves the list position, drops the modal state, writes the request back when edited, and
	 * dismisses the current dialog. Its open flag stays set, so onResume shows it again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		mLastSeenListPos = ((ListView) getActivity().findViewById(R.id.list2))
				.getFirstVisiblePosition();

		((BaseActivity) getActivity()).setModalOpen(false);

		// dirtyInput is not reset, so after the first edit every pause writes the request again.
		if (dirtyInput) {
			Log.d(TAG, " dirty" + mRequest.getRequestId() + " "
					+ mRequest.getRequestNumber());
			ActivityHelper.updateRequest(getActivity(), mRequest);
		}

		if (currentDialogFragment != null && currentDialogFragment.isAdded()) {
			currentDialogFragment.dismiss();
		}
	}

	/**
	 * Opened by a long press on a valve, and re-shown by onResume while valveActionOpen holds.
	 */
	protected DialogFragment createValveActionDialog() {
		Log.d(TAG, "create valve action");

		ImageActionDialogFragment mFragment = ImageActionDialogFragment
				.newInstance(getString(R.string.valve_action_title));
		mFragment.setImageActionListener(RequestFragment.this);
		mFragment.show(getSherlockActivity().getSupportFragmentManager(),
				ImageActionDialogFragment.TAG);
		currentDialogFragment = mFragment;
		return currentDialogFragment;
	}

	/**
	 * Clears the flag and dismisses the dialog before acting. Any other action type only closes
	 * the dialog.
	 */
	@Override
	public void OnImageAction(int type) {
		valveActionOpen = false;

		if (currentDialogFragment != null && currentDialogFragment.isAdded()) {
			currentDialogFragment.dismiss();
		}

		switch (type) {
		// ACTION_DELETE deletes the pending valve. The image folder on disk is removed first, then
		// the valve's stored data.
		case ImageActionDialogFragment.ACTION_DELETE:
			// delete the pending valve and its images
			Log.d(TAG, "Delete id" + pendingValveId);
			((BaseActivity) getActivity()).getActivityHelper().deleteRecursive(
					((BaseActivity) getActivity()).getActivityHelper()
							.getValveFolder(mRequest.getRequestId(),
									pendingValveId));

			deleteValve(pendingValveId);

			break;

		default:
			break;
		}

		// Reset whatever the action, so a later action with no new long press targets no valve.
		pendingValveId = -1;

	}

	/**
	 * The parameter shadows the field of the same name. OnImageAction passes the id and resets the
	 * field only after this returns.
	 */
	protected void deleteValve(final int pendingValveId) {
		ActivityHelper.clearValve(getActivity(), pendingValveId);

		// A local handler shadowing the field, created on the main thread here, so the delayed
		// reload runs there.
		Handler mHandler = new Handler();
		// Valves and images are reloaded 300 ms later on the main thread, unless the screen has
		// closed by then. Both lists are refreshed, so neither keeps the deleted valve's entries.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded())
					return;
				getLoaderManager().restartLoader(VALVE_LOADER, null,
						RequestFragment.this);

				getLoaderManager().restartLoader(VALVE_IMAGE_LOADER, null,
						RequestFragment.this);
			}
		}, 300);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Destroys all six loaders by id, so none keeps delivering cursors to this fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		getLoaderManager().destroyLoader(REQUEST_LOADER);
		getLoaderManager().destroyLoader(VALVE_LOADER);
		getLoaderManager().destroyLoader(VALVE_IMAGE_LOADER);
		getLoaderManager().destroyLoader(COMPANY_LOADER);
		getLoaderManager().destroyLoader(AGENT_LOADER);
		getLoaderManager().destroyLoader(FIELD_TECH_LOADER);
	}

	/**
	 * The TYPE_INCOMPLETE_NOTICE code comes back through OnDialogDismissed, which clears
	 * incompleteNoticeOpen. Pre-Jelly Bean, the body and title get the helper's typefaces.
	 */
	protected DialogFragment createIncompleteNoticeDialog() {
		Log.d(TAG, "create incomplete  notice");

		HtmlTextDialogFragment mFragment = HtmlTextDialogFragment
				.newInstance(getString(R.string.incomplete_request_title),
						getString(R.string.incomplete_request_body),
						HtmlTextDialogFragment.TYPE_INCOMPLETE_NOTICE);
		mFragment.setDialogDismissedListener(RequestFragment.this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mFragment
					.setBodyTypeFace(((BaseActivity) getActivity())
							.getActivityHelper().getStandardFontFace());
			mFragment.setTitleTypeFace(((BaseActivity) getActivity())
					.getActivityHelper().getCondensedFontFace());
		}

		mFragment.show(getSherlockActivity().getSupportFragmentManager(),
				HtmlTextDialogFragment.TAG);
		currentDialogFragment = mFragment;
		return currentDialogFragment;
	}

	/**
	 * Marks the activity modal and asks yes or no; the answer goes to OnChoiceDialogDismissed. It
	 * is shown under HtmlTextDialogFragment's tag.
	 */
	protected DialogFragment createDiscardDialog() {
		Log.d(TAG, "create discard  notice");

		((BaseActivity) getActivity()).setModalOpen(true);

		HtmlTextChoiceDialogFragment mFragment = HtmlTextChoiceDialogFragment
				.newInstance(R.string.discard_request_title,
						R.string.discard_request_body, R.string.yes,
						R.string.no);
		mFragment.setChoiceDialogDismissedListener(RequestFragment.this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mFragment
					.setBodyTypeFace(((BaseActivity) getActivity())
							.getActivityHelper().getStandardFontFace());
			mFragment.setTitleTypeFace(((BaseActivity) getActivity())
					.getActivityHelper().getCondensedFontFace());
		}

		mFragment.show(getSherlockActivity().getSupportFragmentManager(),
				HtmlTextDialogFragment.TAG);
		currentDialogFragment = mFragment;
		return currentDialogFragment;
	}

	/**
	 * Clears the flag that matches the type, so onResume does not reopen that dialog.
	 */
	@Override
	public void OnDialogDismissed(int type) {
		// The type codes match the third argument given to HtmlTextDialogFragment.newInstance.
		// PleaseWaitDialogFragment reports FINISHED.
		switch (type) {
		case HtmlTextDialogFragment.TYPE_INCOMPLETE_NOTICE:
			incompleteNoticeOpen = false;
			break;

		case HtmlTextDialogFragment.TYPE_ERROR_NOTICE:
			errorDialogOpen = false;
			break;
			
		case PleaseWaitDialogFragment.FINISHED:
			pleaseWaitDialogOpen = false;
			((BaseActivity) getActivity()).setModalOpen(false);
			break;
		default:
			break;
		}

		// Dismissal is skipped when the tracked dialog is no longer attached.
		if (currentDialogFragment != null && currentDialogFragment.isAdded()) {
			currentDialogFragment.dismiss();
		}
	}

	/**
	 * The flag is cleared before the answer is handled, so no discard dialog returns on resume,
	 * whatever the choice.
	 */
	@Override
	public void OnChoiceDialogDismissed(int type) {
		discardNoticeOpen = false;

		switch (type) {
		// TYPE_OK confirms the discard. Any other choice keeps the request open for editing.
		case HtmlTextChoiceDialogFragment.TYPE_OK:
			closeRequest();
			break;
		default:
			break;
		}

		((BaseActivity) getActivity()).setModalOpen(false);

		if (currentDialogFragment != null && currentDialogFragment.isAdded()) {
			currentDialogFragment.dismiss();
		}
	}

	/**
	 * Marks the input dirty and picks a fresh valve id. It then opens the add-valve screen for the
	 * current request, which must already be loaded.
	 */
	View.OnClickListener addValve = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			dirtyInput = true;

			int newID = -1;

			boolean validID = false;
			int size = 0;
			int i = 0;
			boolean found = false;

			// pick a random valve id that is not used yet in this request
			do {
				// Math.random() is in [0,1), so the id falls between 1 and Integer.MAX_VALUE and
				// is never 0 or the -1 sentinel. For example, 0.5 gives 1073741823 after the cast,
				// plus 1 is 1073741824.
				newID = (int) (Math.random() * (Integer.MAX_VALUE)) + 1;

				// Each candidate is checked against every loaded valve and retried on a match.
				// With no list, the first candidate is accepted.
				if (mValveList != null) {
					size = mValveList.size();
					found = false;
					for (i = 0; i < size; i++) {
						if (mValveList.get(i).getValveId() == newID) {
							found = true;
							break;
						}
					}

					if (!found) {
						validID = true;
					}

				} else {
					validID = true;
				}
			} while (!validID);

			// The intent suppresses the default animation; the slide-in is set by
			// overridePendingTransition after the start.
			Intent mAction = new Intent(getActivity(), AddValveActivity.class);

			mAction.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mAction.setAction(AddValveActivity.NEW_ACTION);

			mAction.putExtra(AddValveFragment.ArgumentKeys.CURRENT_REQUEST,
					mRequest.getRequestId());
			mAction.putExtra(AddValveFragment.ArgumentKeys.VALVE_ID, newID);

			startActivityForResult(mAction, ADD_VALVE_REQUEST_CODE);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	};

	/**
	 * Maps a loader id to its table, columns and sort order. Technician and agent read the same
	 * user table, filtered by type "technician" or "agent". The request query has no selection, so
	 * it reads every request row.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = null;
		String sort = null;
		String selection = null;
		String[] projection = null;
		String[] whereArgs = null;

		switch (id) {
		case REQUEST_LOADER:
			uri = QualityValveContract.Request.CONTENT_URI;
			sort = "request.requestId COLLATE LOCALIZED ASC";
			projection = RequestProjections.PROJECTION_LIST;
			break;
		case VALVE_LOADER:
			uri = QualityValveContract.Valve.CONTENT_URI;
			sort = "valve._id COLLATE LOCALIZED ASC";
			projection = ValveProjections.PROJECTION_LIST;
			break;
		case VALVE_IMAGE_LOADER:
			uri = QualityValveContract.ValveImage.CONTENT_URI;
			sort = "valve_image.position COLLATE LOCALIZED ASC";
			projection = ValveImageProjections.PROJECTION_LIST;
			break;
		case FIELD_TECH_LOADER:
			uri = QualityValveContract.User.CONTENT_URI;
			sort = "user._id COLLATE LOCALIZED ASC";
			projection = UserProjections.PROJECTION_LIST;
			selection = "user.type = ?";
			whereArgs = new String[] { "technician" };
			break;
		case AGENT_LOADER:
			uri = QualityValveContract.User.CONTENT_URI;
			sort = "user._id COLLATE LOCALIZED ASC";
			projection = UserProjections.PROJECTION_LIST;
			selection = "user.type = ?";
			whereArgs = new String[] { "agent" };

			break;
		case COMPANY_LOADER:
			uri = QualityValveContract.Company.CONTENT_URI;
			sort = "company._id COLLATE LOCALIZED ASC";
			projection = CompanyProjections.PROJECTION_LIST;
			break;

		}

		// The loader is built with the application context, not the activity.
		return new CursorLoader(getActivity()
				.getApplicationContext(), uri, projection, selection, whereArgs, sort);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
		// A null or closed cursor is ignored and changes no field.
		if (data != null && !data.isClosed()) {
			switch (cursorLoader.getId()) {
			case REQUEST_LOADER:
				if (data.getCount() > 0) {
					if (data.moveToFirst()) {
						do {
							// Each row replaces mRequest, so the last row in requestId order wins.
							// With ids 100 and 200, request 200 is kept.
							mRequest = new Request(data);
						} while (data.moveToNext());
					}

					// Valves and their images load only after a stored request is found. A newly
					// created request has none to load.
					getLoaderManager().restartLoader(VALVE_LOADER, null, this);
					getLoaderManager().restartLoader(VALVE_IMAGE_LOADER, null, this);
				} else if (mRequest == null) {
					// Only a screen without a request starts one; closing deletes the request
					// while this loader still watches it.
					mRequest = new Request();
					Date now = new Date();
					// The new request's id is the current time in milliseconds.
					mRequest.setRequestId(now.getTime());
					ActivityHelper.insertRequest(getActivity(), mRequest);
				}

				updateLayout();
				break;
			case VALVE_LOADER:
				if (data.getCount() > 0) {
					// Rebuilt from scratch with keys 0 to n-1 in _id order. No rows sets it to
					// null, and updateLayout then empties the list.
					mValveList = new SparseArray<Valve>();
					if (data.moveToFirst()) {
						do {
							Valve mItem = new Valve(data);
							mValveList.append(mValveList.size(), mItem);
						} while (data.moveToNext());
					}
				} else {
					mValveList = null;
				}

				updateLayout();

				break;
			case VALVE_IMAGE_LOADER:
				// Images are not shown by updateLayout; they are kept for sendRequest to attach.
				if (data.getCount() > 0) {
					if (data.moveToFirst()) {
						mValveImageList = new SparseArray<ValveImage>();
						do {
							ValveImage mImage = new ValveImage(data);
							mValveImageList.append(mValveImageList.size(),
									mImage);
						} while (data.moveToNext());
					}
				}

				break;

			case FIELD_TECH_LOADER:
				if (data.getCount() > 0) {
					if (data.moveToFirst()) {
						do {
							// The last matching row wins. No rows gives a blank User, so
							// sendRequest gets a non-null value.
							fieldTech = new User(data);
						} while (data.moveToNext());
					}
				} else {
					fieldTech = new User();
				}
				break;

			case AGENT_LOADER:
				if (data.getCount() > 0) {
					if (data.moveToFirst()) {
						do {
							agent = new User(data);
						} while (data.moveToNext());
					}
				} else {
					agent = new User();
				}
				break;
			case COMPANY_LOADER:
				if (data.getCount() > 0) {
					if (data.moveToFirst()) {
						do {
							company = new Company(data);
						} while (data.moveToNext());
					}
				} else {
					// A blank Company has no name, so sendRequest leaves out the whole company
					// block.
					company = new Company();
				}
				break;

			}
		}
	}

	/**
	 * Drops the field tied to the reset loader. A null mRequest makes the next onResume restart
	 * the request loader.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		switch (cursorLoader.getId()) {
		case REQUEST_LOADER:

			mRequest = null;

			break;
		case VALVE_LOADER:
			// The adapter is emptied too, so the list does not keep showing valves the field no
			// longer holds.
			if (mValveAdapter != null) {
				mValveAdapter.clear();
				mValveAdapter.notifyDataSetInvalidated();
			}

			mValveList = null;

			break;
		case VALVE_IMAGE_LOADER:

			mValveImageList = null;

			break;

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
	 * Both request codes reload valves and images, so the list is rebuilt from the provider after
	 * the valve screen returns.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			Intent resultData) {

		super.onActivityResult(requestCode, resultCode, resultData);

		switch (requestCode) {
		case EDIT_VALVE_REQUEST_CODE:
			switch (resultCode) {
			// The valve screen's RESPONSE_* codes reload both valves and images. Any other result
			// code leaves the list as it is.
			case AddValveFragment.RESPONSE_CANCEL:
			case AddValveFragment.RESPONSE_OK:
			case AddValveFragment.RESPONSE_DELETE:
				getLoaderManager().restartLoader(VALVE_LOADER, null, this);
				getLoaderManager().restartLoader(VALVE_IMAGE_LOADER, null,
						this);
				break;

			}
			break;

		case ADD_VALVE_REQUEST_CODE:
			switch (resultCode) {
			case AddValveFragment.RESPONSE_CANCEL:
			case AddValveFragment.RESPONSE_OK:
			case AddValveFragment.RESPONSE_DELETE:
				getLoaderManager().restartLoader(VALVE_LOADER, null, this);
				getLoaderManager().restartLoader(VALVE_IMAGE_LOADER, null,
						this);
				break;

			}
			break;
		}

	}

	/**
	 * Needs a non-null mRequest and a non-null adapter, which onResume creates.
	 */
	public void updateLayout() {

		// The watcher is detached while the stored number is written into the field, so setText
		// does not fire afterTextChanged and mark the input dirty.
		if (mRequest.getRequestNumber() != null) {

			((EditText) getActivity().findViewById(R.id.request_number))
					.removeTextChangedListener(mJobWatcher);

			((EditText) getActivity().findViewById(R.id.request_number))
					.setText(mRequest.getRequestNumber());
		}

		((EditText) getActivity().findViewById(R.id.request_number))
				.addTextChangedListener(mJobWatcher);

		// With valves, the adapter is refilled in list order. A long press opens the action
		// dialog, and a click opens the valve for editing.
		if (mValveList != null && mValveList.size() > 0) {
			mValveAdapter.clear();

			int size = mValveList.size();

			Log.d(TAG, "Found " + size);

			for (int i = 0; i < size; i++) {

				mValveAdapter.addItem(mValveList.get(i));
			}

			((ListView) getActivity().findViewById(R.id.list2))
					.setAdapter(mValveAdapter);

			((ListView) getActivity().findViewById(R.id.list2))
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Adapter positions match mValveList order, because items were added
							// in that order just above.
							Valve mValve = (Valve) mValveAdapter
									.getItem(position);

							Log.d(TAG, "long press " + mValve.getValveId());

							// Remembered for OnImageAction, and saved across recreation.
							pendingValveId = mValve.getValveId();

							valveActionOpen = true;
							createValveActionDialog();

							return true;
						}
					});

			((ListView) getActivity().findViewById(R.id.list2))
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Valve mValve = (Valve) mValveAdapter
									.getItem(position);
							if (mValve != null) {
								Intent mAction = new Intent(getActivity(),
										AddValveActivity.class);

								mAction.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mAction.setAction(AddValveActivity.EDIT_ACTION);
								// Passes the whole valve to the edit screen, instead of only its
								// id as addValve does.
								mAction.putExtra(AddValveFragment.ArgumentKeys.VALVE,
										mValve);

								startActivityForResult(mAction,
										EDIT_VALVE_REQUEST_CODE);
								getActivity().overridePendingTransition(
										R.anim.push_left_in, R.anim.push_left_out);
							}
						}
					});

			// The saved scroll position is applied once, then reset, so later reloads do not jump
			// back to it.
			if (mLastSeenListPos >= 0) {
				((ListView) getActivity().findViewById(R.id.list2))
						.setSelection(mLastSeenListPos);
				mLastSeenListPos = -1;
			}
		} else {
			// With no valves, the list shows the empty adapter and row clicks are switched off.
			mValveAdapter.clear();
			((ListView) getActivity().findViewById(R.id.list2))
					.setAdapter(mValveAdapter);
			((ListView) getActivity().findViewById(R.id.list2))
					.setOnItemClickListener(null);
		}

	}

	/**
	 * Column lists passed as projections in onCreateLoader. DATE names the requestId column, which
	 * holds the creation time in milliseconds set in onLoadFinished.
	 */
	interface RequestProjections {
		String _ID = BaseColumns._ID;
		String DATE = "requestId";
		String NUMBER = "requestNumber";
		String[] PROJECTION_LIST = { _ID, DATE, NUMBER };
	}

	interface ValveProjections {
		String _ID = BaseColumns._ID;
		String MANUFACTURE = "manufacture";
		String REQUEST_ID = "requestId";
		String SIZE = "size";
		String MODEL_NUMBER = "modelNumber";
		String SERIAL_NUMBER = "serialNumber";
		String SET_PRESSURE = "setPressure";
		String TRIM_CODE = "trimCode";
		String LIST_OF_PARTS = "listOfParts";
		String SPECIAL_INSTRUCTIONS = "specialInstruction";

		String SHOP_NUMBER = "shopNumber";
		String[] PROJECTION_LIST = { _ID, MANUFACTURE, REQUEST_ID, SIZE,
				MODEL_NUMBER, SERIAL_NUMBER, SET_PRESSURE, TRIM_CODE,
				SHOP_NUMBER, SHOP_NUMBER, LIST_OF_PARTS, SPECIAL_INSTRUCTIONS };
	}

	/**
	 * Both the full image and its thumbnail are read; sendRequest attaches the image.
	 */
	interface ValveImageProjections {
		String _ID = BaseColumns._ID;
		String VALVE_ID = "valveId";
		String IMAGE = "image";
		String THUMBNAIL = "thumbnail";
		String POSITION = "position";

		String[] PROJECTION_LIST = { _ID, VALVE_ID, POSITION, IMAGE, THUMBNAIL };
	}

	/**
	 * The loaders filter on user.type even though it is not projected, since a SQL selection may
	 * use columns that are not returned.
	 */
	interface UserProjections {
		String _ID = BaseColumns._ID;
		String NAME = "name";
		String PHONE = "phone";
		String EMAIL = "email";

		String[] PROJECTION_LIST = { _ID, NAME, PHONE, EMAIL };
	}

	/**
	 * The company name is read from the company_name column.
	 */
	interface CompanyProjections {
		String _ID = BaseColumns._ID;
		String NAME = "company_name";
		String FAX = "faxNumber";
		String ADDRESS1 = "address1";
		String ADDRESS2 = "address2";
		String DESTINATION = "destination";

		String[] PROJECTION_LIST = { _ID, NAME, FAX, ADDRESS1, ADDRESS2,
				DESTINATION };
	}

	/**
	 * Attached to the request-number field in updateLayout; only afterTextChanged acts.
	 */
	TextWatcher mJobWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			dirtyInput = true;

			String value = s.toString();

			// Empty text is stored as null. updateLayout then skips setText, and sendRequest adds
			// no subject prefix.
			mRequest.setRequestNumber((value.length() > 0 ? value : null));
		}
	};

}
