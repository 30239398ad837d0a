/*
 * Gives one activity shared UI and storage helpers. createInstance wraps a FragmentActivity, which
 * must also be a SherlockFragmentActivity and a BaseActivity for the casts below. buildNavigation
 * swaps the action-bar title for a custom TextView that updateActionBarTitle later rewrites.
 * Typefaces load lazily from assets and are cached per helper. Image paths are laid out as
 * images/<requestId>/<valveId>/ under the external files directory, with a .nomedia marker in each
 * new folder. The static methods do SharedPreferences writes and ContentResolver changes in
 * AsyncTasks and return at once; only insertImage reports back, through its callback.
 */
package com.raltefen.util;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltefen.R;
import com.raltefen.model.Company;
import com.raltefen.model.Request;
import com.raltefen.model.User;
import com.raltefen.model.Valve;
import com.raltefen.model.ValveImage;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.AboutActivity;
import com.raltefen.ui.BaseActivity;
import com.torbenia.core.util.UIUtils;
import com.torbenia.core.util.URLSpanNoUnderline;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.FROYO)

public class ActivityHelper {
    public static final String TAG = ActivityHelper.class.getSimpleName();

    /**
     * HH is the 0–23 hour field, so half past midnight formats with hour 00, for example 00:30:00.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Stored under the current-user-state preference by updateUserState; WelcomeFragment reads it
     * back and also uses it as the default.
     */
    public static final int USER_PROFILE_NEEDED = 0;
    public static final int USER_PROFILE_READY = 100;

    /**
     * Stays null until buildNavigation finds an action bar.
     */
    protected TextView title = null;

    /**
     * Source of the resources, assets, file directories and system services used below.
     */
    protected FragmentActivity mActivity;

    protected DialogFragment currentDialogFragment = null;

    /**
     * Fixed at the moment this helper is built and never refreshed.
     */
    public final Date today = new Date();

    /**
     * Each face stays null until its getter first loads it.
     */
    protected Typeface boldCondensedFace = null;
    protected Typeface condensedFace = null;
    protected Typeface lightFace = null;
    protected Typeface thinFace = null;
    protected Typeface standardFace = null;
    protected Typeface standardBoldFace = null;
    protected Typeface standardItalicFace = null;


    /**
     * Instances are made through createInstance.
     */
    protected ActivityHelper(FragmentActivity activity) {
        mActivity = activity;
    }

    public static ActivityHelper createInstance(FragmentActivity activity) {
        return new ActivityHelper(activity);
    }

    public void onCreate() {
        // Compares simple class names, so noOverFlow is true only for a class named AboutActivity.
        buildNavigation(mActivity.getClass().getSimpleName().compareTo(AboutActivity.class.getSimpleName()) == 0);
    }

    public void buildNavigation(boolean noOverFlow) {
        // Converts dp to pixels: at density 2.0, the 24 dp padding below becomes 48 px.
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        ActionBar ab = ((SherlockFragmentActivity)mActivity).getSupportActionBar();
        if(ab != null) {
            ab.setIcon(R.drawable.ab_launcher);
            ab.setDisplayShowCustomEnabled(true);
            // The default title is hidden so that only the custom TextView shows.
            ab.setDisplayShowTitleEnabled(false);
            title = new TextView(mActivity);
            title.setTypeface(getStandardFontFace());
            // Copies whatever title the action bar held before the swap.
            title.setText(ab.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            if(noOverFlow) {
                // Right padding only when there is no overflow menu.
                title.setPadding(0, 0, (int) (24 * scale), 0);
            }
            title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ab.setCustomView(title);
        }
    }

    public Typeface getBoldCondensedFontFace()
    {
        // Loaded from the asset file on the first call and reused afterwards; each helper, and so
        // each activity, keeps its own copy. The getters below follow the same pattern.
        if(boldCondensedFace == null) {
            boldCondensedFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-BoldCondensed.ttf");
        }
        return boldCondensedFace;
    }

    public Typeface getCondensedFontFace()
    {
        if(condensedFace == null) {
            condensedFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }
        return condensedFace;
    }

    public Typeface getLightFontFace()
    {
        if(lightFace == null) {
            lightFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Light.ttf");
        }
        return lightFace;
    }

    public Typeface getThinFontFace()
    {
        if(thinFace == null) {
            thinFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Thin.ttf");
        }
        return thinFace;
    }

    /**
     * Used for the action-bar title and, below Jelly Bean, for WelcomeFragment's button.
     */
    public Typeface getStandardFontFace()
    {
        if(standardFace == null) {
            standardFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Regular.ttf");
        }
        return standardFace;
    }

    /**
     * WelcomeFragment applies this to its two labels below Jelly Bean.
     */
    public Typeface getStandardBoldFontFace()
    {
        if(standardBoldFace == null) {
            standardBoldFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Bold.ttf");
        }
        return standardBoldFace;
    }

    public Typeface getStandardItalicFontFace()
    {
        if(standardItalicFace == null) {
            standardItalicFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Italic.ttf");
        }
        return standardItalicFace;
    }

    public void stripUnderlines(TextView textView) {
        // The cast requires the view's text to be Spannable already; any other CharSequence throws
        // ClassCastException.
        Spannable s = (Spannable)textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            // The bounds are read before removeSpan, because after removal the span's start and
            // end are no longer available.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        // Sets the edited text back so the view shows the replaced spans.
        textView.setText(s);
    }

    public void updateActionBarTitle(String newTitle)
    {
        if(title != null) {
            title.setText(newTitle);
        }
    }

    public void fancyToast(String message, int length)
    {
        // Builds a toast from the toast_fancy layout; length takes the Toast duration constants.
        Toast fancy = new Toast(mActivity);
        View root = mActivity.getLayoutInflater().inflate(R.layout.toast_fancy, null);
        UIUtils.setTextMaybeHtml((TextView) root.findViewById(R.id.fancy_toast_text), message);
        fancy.setView(root);
        fancy.setDuration(length);
        // The y offset of 16 is in raw pixels, not dp.
        fancy.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 16);

        fancy.show();
    }

    /**
     * Empty; the host activity can forward this callback here without effect, like the other empty
     * hooks below.
     */
    public void onPostCreate(Bundle savedInstanceState) {

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        ((SherlockFragmentActivity)mActivity).getSupportMenuInflater().inflate(R.menu.actionbar_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Every path returns false, including after the about item has started its screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_about:
                // Built on the application context and started through
                // BaseActivity.openActivityOrFragment.
                Intent mAboutAction = new Intent(mActivity.getApplicationContext(),AboutActivity.class);
                ((BaseActivity)mActivity).openActivityOrFragment(mAboutAction);
                mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                return false;

        }
        return false;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete does nothing on a non-empty directory;
        // failed deletes are not reported.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Returns a path only; the file itself is not created. For requestId 42, valveId 7 and pos 3,
     * it resolves to images/42/7/valve_image_3_.jpg.
     */
    public File getNewImageFile(long requestId, int pos, final int valveId) {
        File valveDir = getValveFolder(requestId, valveId);

        // getValveFolder already creates this folder, so this branch normally finds it present.
        if (!valveDir.exists()) {
            valveDir.mkdirs();
            // Any failure to create the marker is swallowed, leaving the folder without it while
            // the path is still returned.
            try {   //  allows this image directory to be excluded from media scanner
                Log.d(TAG, "no media made");
                File noImage = new File(valveDir.getPath(), ".nomedia");
                noImage.createNewFile();
            } catch (Throwable e) {

            }
        }
        return new File(valveDir, "valve_image_" + pos + "_.jpg");
    }

    /**
     * Same layout as getNewImageFile with a valve_thumb_ prefix, so a thumbnail sits beside its
     * image, for example images/42/7/valve_thumb_3_.jpg.
     */
    public File getNewThumbFile(long requestId, int pos, final int valveId) {
        File valveDir = getValveFolder(requestId, valveId);

        if (!valveDir.exists()) {
            valveDir.mkdirs();
            try {   //  allows this image dir to be excluded from media scanner
                Log.d(TAG, "no media made");
                File noImage = new File(valveDir.getPath(), ".nomedia");
                noImage.createNewFile();
            } catch (Throwable e) {

            }
        }

        return new File(valveDir, "valve_thumb_" + pos + "_.jpg");
    }

    public File getRequestFolder(long requestID) {
        // getExternalFilesDir returns null when external storage is not available, in which case
        // this method returns null.
        File imageDir = mActivity.getExternalFilesDir("images");
        File requestDir = null;
        if (imageDir != null) {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
                try {   //  allows this image dir to be excluded from media scanner
                    Log.d(TAG, "no media made");
                    File noImage = new File(imageDir.getPath(), ".nomedia");
                    noImage.createNewFile();
                } catch (Throwable e) {

                }
            }

            // The folder name is the decimal request id, for example 42.
            requestDir = new File(imageDir, requestID + "");
            if (!requestDir.exists()) {
                requestDir.mkdirs();
                try {   //  allows this image directory to be excluded from media scanner
                    Log.d(TAG, "no media made");
                    File noImage = new File(requestDir.getPath(), ".nomedia");
                    noImage.createNewFile();
                } catch (Throwable e) {

                }
            }
        }

        return requestDir;
    }

    public File getValveFolder(long requestId, int valveId) {
        File rootDir = getRequestFolder(requestId);
        File valveDir = new File(rootDir, valveId + "");

        // Creates images/<requestId>/<valveId> with its own .nomedia marker on first use.
        if (!valveDir.exists()) {
            valveDir.mkdirs();
            try {   //  allows this image dir to be excluded from media scanner
                Log.d(TAG, "no media made");
                File noImage = new File(valveDir.getPath(), ".nomedia");
                noImage.createNewFile();
            } catch (Throwable e) {

            }
        }

        return valveDir;
    }

    public boolean isLandscapeOrientation() {
        boolean mResult = false;
        Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // True only when the width is strictly greater than the height; a square display
            // counts as portrait.
            mResult = (display.getWidth() > display.getHeight());
        }
        return mResult;
    }

    /**
     * commit() blocks its thread, so the write runs on the AsyncTask's thread. Callers get no
     * completion signal, so a read made right after may still see the old value.
     * AsyncTask.execute() runs tasks one at a time in call order from Honeycomb on, but in
     * parallel on earlier releases, so the order of these writes is kept only on newer devices.
     */
    public static void updateUserState(final Context mContext, final int state) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // MODE_MULTI_PROCESS makes other processes re-read the file on their next
                // getSharedPreferences call.
                SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_pref_install), FragmentActivity.MODE_PRIVATE|FragmentActivity.MODE_MULTI_PROCESS);
                prefs.edit().putInt(mContext.getString(R.string.shared_pref_install_current_user_state),state).commit();
                return null;
            }
        }.execute();
    }

    public static void updateHintState(final Context mContext, final boolean state) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_pref_install), FragmentActivity.MODE_PRIVATE|FragmentActivity.MODE_MULTI_PROCESS);
                // Same write pattern as updateUserState, for the hint-seen flag.
                prefs.edit().putBoolean(mContext.getString(R.string.shared_pref_install_hint_seen), state).commit();
                return null;
            }
        }.execute();
    }

    public static void updateCurrentRequestOpen(final Context mContext, final boolean state) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_pref_install), FragmentActivity.MODE_PRIVATE|FragmentActivity.MODE_MULTI_PROCESS);
                // Same pattern again, for the request-open flag.
                prefs.edit().putBoolean(mContext.getString(R.string.shared_pref_install_request_open), state).commit();
                return null;
            }
        }.execute();
    }

    public static void insertUser(final Context mContext, final User user, final int userType) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // userType 1 maps to technician and any other value to agent. Rows of that type
                // are deleted first, so the insert replaces them; the delete and the insert are
                // separate calls.
                mContext.getContentResolver().delete(QualityValveContract.User.CONTENT_URI, "type = ?", new String[]{userType == 1 ? "technician" : "agent"});

                ContentValues mUserInsert = new ContentValues();
                mUserInsert.put("email",user.getEmail());
                mUserInsert.put("phone",user.getPhone());
                mUserInsert.put("name",user.getName());
                mUserInsert.put("type",userType == 1 ? "technician" : "agent");
                mContext.getContentResolver().insert(QualityValveContract.User.CONTENT_URI,mUserInsert);
                return null;
            }
        }.execute();
    }

    public static void insertCompany(final Context mContext, final Company company) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Matches every row with a positive _id, so the table keeps only the company
                // inserted next.
                mContext.getContentResolver().delete(QualityValveContract.Company.CONTENT_URI,"_id > 0",null);

                ContentValues mCompanyInsert = new ContentValues();
                mCompanyInsert.put("company_name",company.getName());
                mCompanyInsert.put("faxNumber",company.getFax());
                mCompanyInsert.put("address1",company.getAddress1());
                mCompanyInsert.put("address2",company.getAddress2());
                mCompanyInsert.put("destination",company.getDestination());
                mContext.getContentResolver().insert(QualityValveContract.Company.CONTENT_URI,mCompanyInsert);
                return null;
            }
        }.execute();
    }

    public static void insertRequest(final Context mContext, final Request request) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues mRequestInsert = new ContentValues();
                // No delete comes first, so repeated calls with the same request add more rows.
                mRequestInsert.put("requestId",request.getRequestId());
                mRequestInsert.put("requestNumber",request.getRequestNumber());
                mContext.getContentResolver().insert(QualityValveContract.Request.CONTENT_URI,mRequestInsert);
                return null;
            }
        }.execute();
    }

    public static void updateRequest(final Context mContext, final Request request) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues mRequestUpdate = new ContentValues();
                mRequestUpdate.put("requestId",request.getRequestId());
                mRequestUpdate.put("requestNumber",request.getRequestNumber());
                // The selection matches on requestId, not _id; the number is passed as its decimal
                // string.
                mContext.getContentResolver().update(QualityValveContract.Request.CONTENT_URI, mRequestUpdate, "requestId = ?",new String[]{request.getRequestId() + ""});
                return null;
            }
        }.execute();
    }

    public static void clearRequest(final Context mContext) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Clears requests and valves only; valve image rows and the image files are left
                // in place.
                mContext.getContentResolver().delete(QualityValveContract.Request.CONTENT_URI,"_id > 0",null);
                mContext.getContentResolver().delete(QualityValveContract.Valve.CONTENT_URI,"_id > 0",null);
                return null;
            }
        }.execute();
    }

    /** Stores the image row off the main thread, then runs whenStored on the main thread. */
    public static void insertImage(final Context mContext, final ValveImage valveImage, final Runnable whenStored) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues mValveImageInsert = new ContentValues();
                mValveImageInsert.put("position",valveImage.getPosition());
                mValveImageInsert.put("valveId",valveImage.getValveId());
                mValveImageInsert.put("thumbnail",valveImage.getThumbnail());
                mValveImageInsert.put("image",valveImage.getImage());
                mContext.getContentResolver().insert(QualityValveContract.ValveImage.CONTENT_URI,mValveImageInsert);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs after the insert has finished; a null callback would throw on the main
                // thread.
                whenStored.run();
            }
        }.execute();
    }

    public static void clearImage(final Context mContext, final int valveImageId) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Deletes the single image row whose _id equals the given id.
                mContext.getContentResolver().delete(QualityValveContract.ValveImage.CONTENT_URI, "_id = " + valveImageId,null);
                return null;
            }
        }.execute();
    }

    public static void insertValve(final Context mContext, final Valve valve) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "Inserting a valve of request " + valve.getRequestId());
                ContentValues mValveInsert = new ContentValues();
                // A positive id is stored as _id so the row keeps the id the caller knows;
                // otherwise _id is omitted and left to the provider.
                if(valve.getValveId() > 0)
                    mValveInsert.put("_id",valve.getValveId());

                mValveInsert.put("manufacture",valve.getManufacture());
                mValveInsert.put("requestId",valve.getRequestId());
                mValveInsert.put("size",valve.getSize());
                mValveInsert.put("modelNumber",valve.getModelNumber());
                mValveInsert.put("serialNumber",valve.getSerialNumber());
                mValveInsert.put("setPressure",valve.getSetPressure());
                mValveInsert.put("trimCode",valve.getTrimCode());
                mValveInsert.put("shopNumber",valve.getShopNumber());
                mValveInsert.put("listOfParts",valve.getListOfParts());
                mValveInsert.put("specialInstruction",valve.getSpecialInstructions());
                mContext.getContentResolver().insert(QualityValveContract.Valve.CONTENT_URI,mValveInsert);
                return null;
            }
        }.execute();
    }

    public static void updateValve(final Context mContext, final Valve valve) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues mValveUpdate = new ContentValues();
                mValveUpdate.put("manufacture",valve.getManufacture());
                mValveUpdate.put("requestId",valve.getRequestId());
                mValveUpdate.put("size",valve.getSize());
                mValveUpdate.put("modelNumber",valve.getModelNumber());
                mValveUpdate.put("serialNumber",valve.getSerialNumber());
                mValveUpdate.put("setPressure",valve.getSetPressure());
                mValveUpdate.put("trimCode",valve.getTrimCode());
                mValveUpdate.put("shopNumber",valve.getShopNumber());
                mValveUpdate.put("listOfParts",valve.getListOfParts());
                mValveUpdate.put("specialInstruction",valve.getSpecialInstructions());
                // Rewrites every column except _id on the row whose _id equals the valve's id.
                mContext.getContentResolver().update(QualityValveContract.Valve.CONTENT_URI, mValveUpdate, "_id = ?",new String[]{valve.getValveId() + ""});
                return null;
            }
        }.execute();
    }

    public static void clearValve(final Context mContext, final int valveId) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Removes only the valve row; its image rows and files are not touched.
                mContext.getContentResolver().delete(QualityValveContract.Valve.CONTENT_URI, "_id = " + valveId,null);
                return null;
            }
        }.execute();
    }
}
