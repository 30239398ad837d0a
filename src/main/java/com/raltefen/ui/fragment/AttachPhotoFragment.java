/*
 * Lets the user attach up to three photos to one valve, each in a fixed slot 0, 1 or 2 that
 * matches a tagged row of the layout. onResume restarts a loader over the stored image rows for
 * mValveId, onLoadFinished copies them into mImages, and updateLayout draws each slot from that
 * list. Tapping a row records the slot in pendingImagePos and launches a camera or gallery
 * chooser; onActivityResult then writes the picture and its thumbnail to files and stores a row,
 * which triggers a reload. Long-pressing a filled row opens a dialog whose delete action clears
 * that slot's row and reloads. The slot, the ids, the list and the dialog flag survive recreation
 * through the saved-state bundle.
 */
package com.raltefen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raltefen.R;
import com.raltefen.model.ValveImage;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.BaseActivity;
import com.raltefen.ui.dialog.ImageActionDialogFragment;
import com.raltefen.util.ActivityHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as both the loader's callback and the image dialog's listener, so both report back to this
 * instance.
 */
public class AttachPhotoFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ImageActionDialogFragment.OnImageActionListener {

    public static final String TAG = AttachPhotoFragment.class.getSimpleName();
    /**
     * Result code that handleExit sets on the activity before it finishes.
     */
    public static final int RESPONSE_OK = 200;

    protected boolean dirtyInput = false;
    /**
     * Valve whose images are shown: it filters the loader query, names the files and goes into
     * each new row.
     */
    protected int mValveId;
    /**
     * Loaded rows keyed by their order in the cursor (0, 1, 2...), not by slot. The slot is each
     * entry's getPosition(), so every lookup scans the whole array. Null until the first load and
     * after a loader reset.
     */
    protected SparseArray<ValveImage> mImages;
    /**
     * Slot being edited, or -1 for none. It is kept in the saved state, so it survives the
     * activity being recreated while the camera is open, and it is reset to -1 once the result or
     * the dialog action is handled.
     */
    protected int pendingImagePos = -1;
    /**
     * The image action dialog on screen, if any. onPause dismisses it and sets this back to null,
     * which onLoadFinished takes as the cue to show the dialog again.
     */
    protected DialogFragment currentDialogFragment = null;
    /**
     * Passed, with the slot and the valve id, to ActivityHelper to name the image and thumbnail
     * files.
     */
    protected long mRequestId;

    protected ImageView imageView1;
    protected ImageView imageView2;
    protected ImageView imageView3;

    /**
     * Request code of the chooser started by mPhotoAction and matched in onActivityResult.
     */
    protected static final int TAKE_PHOTO_REQUEST_CODE = 99;
    /**
     * Id of the one loader this fragment runs.
     */
    protected static final int IMAGE_LOADER = 100;

    /**
     * True from a long press until the dialog reports an action. Unlike currentDialogFragment it
     * outlives onPause and recreation, so the dialog can be reopened.
     */
    boolean isImageActionDialogOpen = false;

    /**
     * Keys read from the fragment arguments in onActivityCreated, and only when there is no saved
     * state.
     */
    public static interface ArgumentKeys {

        String VALVE_ID = "ARGUMENT_KEY_VALVE_ID";
        String REQUEST_ID = "ARGUMENT_KEY_REQUEST_ID";
    }

    /**
     * Keys for the saved instance state; onActivityCreated reads each one back only if it is
     * present.
     */
    static interface BundleKeys {

        String LAST_SEEN_DIRTY_INPUT = "LAST_SEEN_DIRTY_INPUT";
        String LAST_SEEN_ACTION_OPEN = "LAST_SEEN_ACTION_OPEN";
        String LAST_SEEN_VALVE_ID = "LAST_SEEN_VALVE_ID";
        String LAST_SEEN_REQUEST_ID = "LAST_SEEN_REQUEST_ID";
        String LAST_SEEN_IMAGES = "LAST_SEEN_IMAGES";
        String LAST_SEEN_PENDING_IMAGE_POS = "LAST_SEEN_PENDING_IMAGE_POS";
    }

    interface ValveImageProjections {

        /**
         * Columns the loader requests; each returned row becomes a ValveImage.
         */
        String[] PROJECTION_LIST = {
                "_id", "valveId", "position",
                "image", "thumbnail",
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state takes priority over the arguments. Each value is restored only if its key
        // was saved; otherwise the field keeps its default.
        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_DIRTY_INPUT)) {
            dirtyInput = savedInstanceState.getBoolean(BundleKeys.LAST_SEEN_DIRTY_INPUT);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_VALVE_ID)) {
            mValveId = savedInstanceState.getInt(BundleKeys.LAST_SEEN_VALVE_ID);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_REQUEST_ID)) {
            mRequestId = savedInstanceState.getLong(BundleKeys.LAST_SEEN_REQUEST_ID);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_PENDING_IMAGE_POS)) {
            pendingImagePos = savedInstanceState.getInt(BundleKeys.LAST_SEEN_PENDING_IMAGE_POS);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_IMAGES)) {
            mImages = savedInstanceState.getSparseParcelableArray(BundleKeys.LAST_SEEN_IMAGES);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_ACTION_OPEN)) {
            isImageActionDialogOpen = savedInstanceState.getBoolean(BundleKeys.LAST_SEEN_ACTION_OPEN, false);
        }

        // First creation only: the ids come from the fragment arguments, which are turned into an
        // Intent so their extras can be read.
        if (savedInstanceState == null) {
            Intent mIntent = BaseActivity.fragmentArgumentsToIntent(getArguments());
            Bundle mArgs = mIntent.getExtras();

            if (mArgs.containsKey(ArgumentKeys.VALVE_ID))
                mValveId = mArgs.getInt(ArgumentKeys.VALVE_ID);

            if (mArgs.containsKey(ArgumentKeys.REQUEST_ID))
                mRequestId = mArgs.getLong(ArgumentKeys.REQUEST_ID);

        }

        ((BaseActivity) getActivity()).getActivityHelper().updateActionBarTitle(getString(R.string.header_add_photos));
        getSherlockActivity().getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        // Required for onOptionsItemSelected to receive the Up (home) item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri outputFileUri;
        File fThumb;
        File fImage;
        ValveImage mValveImage;
        switch (requestCode) {

            // Only the chooser's result is handled; any other request code passes through
            // untouched.
            case TAKE_PHOTO_REQUEST_CODE: {
                // A cancelled camera or gallery leaves the slot as it was.
                if (resultCode != Activity.RESULT_OK) {
                    pendingImagePos = -1;
                    break;
                }
                Log.d(TAG, "got image");
                Bitmap mBitmap;
                Bitmap full = null;
                boolean needSave = false;

                // The new row points at the slot the user tapped, which was captured in
                // pendingImagePos before the chooser started.
                mValveImage = new ValveImage();
                mValveImage.setValveId(mValveId);
                mValveImage.setPosition(pendingImagePos);

                // work out image size for 48dp thumbnail
                int width = (int) (getActivity().getResources().getDisplayMetrics().density * 48);
                // Both sides use the same value, so the thumbnail is square; for example, a
                // density of 2.0 gives 96 by 96 pixels.
                int height = (int) (getActivity().getResources().getDisplayMetrics().density * 48);

                // Called with the same three values as in mPhotoAction, so fImage names the file
                // the camera was asked to fill.
                fThumb = ((BaseActivity) getActivity()).getActivityHelper().getNewThumbFile(mRequestId, pendingImagePos, mValveId);
                fImage = ((BaseActivity) getActivity()).getActivityHelper().getNewImageFile(mRequestId, pendingImagePos, mValveId);

                mValveImage.setThumbnail(fThumb.getAbsolutePath());
                mValveImage.setImage(fImage.getAbsolutePath());

                // A returned Uri is decoded and written twice: once as the thumbnail and once as a
                // JPEG copy at fImage. With no result Intent, the image is expected at fImage,
                // where the camera was asked to write it, so only the thumbnail is made. A camera
                // may also answer with an Intent that holds no Uri once it has written fImage.
                if (data != null && data.getData() == null && fImage.isFile()) {
                    data = null;
                }
                if (data != null) {
                    outputFileUri = data.getData();

                    if (outputFileUri != null) {
                        Log.d(TAG, "got data");
                        final BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                        factoryOptions.inJustDecodeBounds = true;

                        try {
                            // Decodes the whole picture at full size from the content Uri. On
                            // failure, full stays null and no row is saved.
                            full = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), outputFileUri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (full != null) {
                            // work out best image size for thumbnail
                            int scaleFactor = Math.min(full.getWidth() / width, full.getHeight() / height);
                            factoryOptions.inJustDecodeBounds = false;
                            factoryOptions.inSampleSize = scaleFactor;
                            factoryOptions.inPurgeable = true;

                            // The thumbnail is scaled to exactly width by height, whatever the
                            // picture's proportions.
                            mBitmap = Bitmap.createScaledBitmap(full, width, height, false);

                            try {

                                // Both files are opened before either is written; any exception
                                // here leaves needSave false.
                                FileOutputStream fThumbOut = new FileOutputStream(fThumb);
                                FileOutputStream fImageOut = new FileOutputStream(fImage);

                                // write thumb to file
                                mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fThumbOut);
                                fThumbOut.flush();
                                fThumbOut.close();

                                // write full image to file
                                full.compress(Bitmap.CompressFormat.JPEG, 85, fImageOut);
                                fImageOut.flush();
                                fImageOut.close();
                                // Only files written whole get a row.
                                needSave = true;

                            } catch (FileNotFoundException e) {
                                Log.d(TAG, "failed saving thumb");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        ((BaseActivity) getActivity()).getActivityHelper().fancyToast(getString(R.string.error_no_disk), Toast.LENGTH_LONG);
                    }

                } else {
                    // No Uri came back, so the photo is read straight from fImage.
                    outputFileUri = Uri.fromFile(fImage);
                    final BitmapFactory.Options factoryOptions =  new BitmapFactory.Options();
                    // Only the thumbnail is made here, so the photo is decoded sampled down
                    // towards its size, never whole.
                    factoryOptions.inJustDecodeBounds = true;
                    // This first pass reads only the dimensions into outWidth and outHeight, with
                    // no pixels.
                    BitmapFactory.decodeFile(outputFileUri.getPath(), factoryOptions);
                    // The sample size is the smaller of the two ratios, never below 1. A 3264 by
                    // 2448 photo with a 96-pixel thumbnail gives min(34, 25) = 25, while a picture
                    // smaller than the thumbnail would give 0, which is raised to 1.
                    factoryOptions.inSampleSize = Math.max(1, Math.min(factoryOptions.outWidth / width, factoryOptions.outHeight / height));
                    factoryOptions.inJustDecodeBounds = false;
                    // If fImage is missing or can't be decoded, this returns null, so no thumbnail
                    // or row is made.
                    full = BitmapFactory.decodeFile(outputFileUri.getPath(), factoryOptions);

                    if (full != null) {
                        // scale the full image down to thumbnail size
                        mBitmap = Bitmap.createScaledBitmap(full, width, height, false);

                        try {
                            // write thumb to file
                            FileOutputStream fThumbOut = new FileOutputStream(fThumb);
                            // Only the thumbnail is written here; the full photo stays at fImage
                            // as the camera saved it.
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fThumbOut);
                            fThumbOut.flush();
                            fThumbOut.close();
                            needSave = true;

                        } catch (FileNotFoundException e) {
                            Log.d(TAG, "failed saving thumb");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A database row is inserted only when a bitmap was decoded and its files were
                // written. Once it is stored, restarting the loader redraws the slots from the
                // stored rows.
                if (needSave){
                    ActivityHelper.insertImage(getActivity(), mValveImage, mReloadImages);

                }
                // The slot is released whatever the outcome.
                pendingImagePos = -1;

                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled; returning false leaves every other item to the activity.
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            handleExit();
            handled = true;
            break;
        }

        return handled;
    }

    public void handleExit() {
        // Leaving always reports RESPONSE_OK with no data, whether or not any photo was added.
        sendResults(RESPONSE_OK, null);
    }

    public void sendResults(int code, Intent mResponse) {
        // The result is set before finish so the calling activity receives it, and the transition
        // override after finish replaces the default exit animation.
        getActivity().setResult(code, mResponse);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the layout params are set by hand below.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_attach_photo, null);

        // Below Jelly Bean, the instructions text gets the helper's bold condensed font.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ((TextView) root.findViewById(R.id.photo_instructions))
                    .setTypeface(((BaseActivity) getActivity()).getActivityHelper().getBoldCondensedFontFace());
        }

        // The tags give each row its slot number, which the tap and long-press listeners read back
        // as an Integer.
        root.findViewById(R.id.photo_row1).setTag(0);
        root.findViewById(R.id.photo_row2).setTag(1);
        root.findViewById(R.id.photo_row3).setTag(2);

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Storing LAST_SEEN_IMAGES needs ValveImage to be Parcelable; mImages may still be null
        // here if no load has finished.
        outState.putBoolean(BundleKeys.LAST_SEEN_DIRTY_INPUT, dirtyInput);
        outState.putInt(BundleKeys.LAST_SEEN_VALVE_ID, mValveId);
        outState.putSparseParcelableArray(BundleKeys.LAST_SEEN_IMAGES, mImages);
        outState.putInt(BundleKeys.LAST_SEEN_PENDING_IMAGE_POS, pendingImagePos);
        outState.putLong(BundleKeys.LAST_SEEN_REQUEST_ID, mRequestId);
        outState.putBoolean(BundleKeys.LAST_SEEN_ACTION_OPEN, isImageActionDialogOpen);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are found through the activity, so the fragment's layout must already be
        // attached; they are looked up again on every resume.
        imageView1 = (ImageView)getActivity().findViewById(R.id.camera_image1);
        imageView2 = (ImageView)getActivity().findViewById(R.id.camera_image2);
        imageView3 = (ImageView)getActivity().findViewById(R.id.camera_image3);
        // Restarting rather than initialising means every resume, including the return from the
        // camera, reloads the rows.
        getLoaderManager().restartLoader(IMAGE_LOADER, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed and its reference dropped, but isImageActionDialogOpen stays
        // set, so onLoadFinished reopens the dialog after the next load.
        if (currentDialogFragment != null && currentDialogFragment.isAdded()) {
            currentDialogFragment.dismiss();
        }
        currentDialogFragment = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the image loader together with the fragment.
        getLoaderManager().destroyLoader(IMAGE_LOADER);
    }

    /**
     * Draws the three slots from mImages. A slot with an image shows its thumbnail, the edit label
     * and a long-press delete action; an empty slot shows the camera icon, the add label and no
     * long-press. Every row keeps the tap action, so a filled slot can be taken again.
     */
    public void updateLayout() {
        ImageView mCurPos;
        TextView mTextPos;
        LinearLayout mRowPos;

        for (int i=0; i < 3; i++) {

            // Maps index i to its image view, label and row, with 0 also serving as the default.
            switch (i) {
                case 1:
                    mCurPos = imageView2;
                    mTextPos = (TextView) getActivity().findViewById(R.id.camera_label2);
                    mRowPos = (LinearLayout) getActivity().findViewById(R.id.photo_row2);
                    break;
                case 2:
                    mCurPos = imageView3;
                    mTextPos = (TextView) getActivity().findViewById(R.id.camera_label3);
                    mRowPos = (LinearLayout) getActivity().findViewById(R.id.photo_row3);
                    break;
                case 0:
                default:
                    mCurPos = imageView1;
                    mTextPos = (TextView) getActivity().findViewById(R.id.camera_label1);
                    mRowPos = (LinearLayout) getActivity().findViewById(R.id.photo_row1);
                    break;
            }

            if (loadImage(mCurPos, i)) {
                mTextPos.setText(getString(R.string.add_photo_edit_label));
                mRowPos.setOnLongClickListener(mPhotoDeleteAction);
            } else {
                mCurPos.setImageResource(R.drawable.camera_icon);
                mTextPos.setText(getString(R.string.add_photo_add_label));
                mRowPos.setOnLongClickListener(null);
            }

            mRowPos.setOnClickListener(mPhotoAction);
        }
    }

    /**
     * Finds the entry whose position equals pos and shows its thumbnail, decoded from file.
     * Returns false when mImages is null or no entry matches; if two rows share a slot, the first
     * one in cursor order wins.
     */
    protected boolean loadImage(ImageView mImg, int pos) {
        if (mImages != null) {
            int size = mImages.size();

            for (int i = 0; i < size; i++) {
                if (mImages.get(i).getPosition() == pos){
                    mImg.setImageBitmap(BitmapFactory.decodeFile(mImages.get(i).getThumbnail()));
                    return true;
                }
            }
        }

        return false;
    }

    /** Redraws the slots from the stored rows, unless the fragment has left its activity. */
    private final Runnable mReloadImages = new Runnable() {
        @Override
        public void run() {
            // This runnable is handed to insertImage and posted 300 ms after a delete, so the
            // fragment may already be detached when it runs.
            if (isAdded())
                getLoaderManager().restartLoader(IMAGE_LOADER, null, AttachPhotoFragment.this);
        }
    };

    /**
     * Tap on any row: remembers its slot, then starts one chooser that offers the camera, writing
     * to that slot's image file, alongside a gallery pick.
     */
    View.OnClickListener mPhotoAction = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pendingImagePos = (Integer) v.getTag();

            // Built from the same arguments that onActivityResult uses for fImage, so a camera
            // that honours EXTRA_OUTPUT leaves the photo where that method looks for it.
            final Uri outputFileUri = Uri.fromFile(
                    ((BaseActivity) getActivity()).getActivityHelper().getNewImageFile(mRequestId, pendingImagePos, mValveId));

            // Camera
            final Intent captureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent
                    .putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // Gallery
            final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");
            galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // Chooser built around the camera intent.
            final Intent chooserIntent = Intent.createChooser(captureIntent,
                    getString(R.string.add_photo_add_label));

            // Add the gallery option.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[] { galleryIntent });

            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(chooserIntent, TAKE_PHOTO_REQUEST_CODE);
        }

    };

    /**
     * updateLayout attaches this only to filled rows. Returning true consumes the press, so no tap
     * follows it.
     */
    View.OnLongClickListener mPhotoDeleteAction = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            pendingImagePos = (Integer) v.getTag();
            // Set before the dialog shows, so that a pause or recreation before the user answers
            // brings the dialog back.
            isImageActionDialogOpen = true;
            createImageActionDialog();

            return true;
        }

    };

    /**
     * Shows the dialog with this fragment as its listener and keeps it in currentDialogFragment,
     * where onPause and OnImageAction find it to dismiss it.
     */
    protected DialogFragment createImageActionDialog() {
        Log.d(TAG, "create image action");
        ImageActionDialogFragment mFragment = ImageActionDialogFragment
                .newInstance(getString(R.string.image_action_title));
        mFragment.setImageActionListener(this);

        mFragment.show(getSherlockActivity().getSupportFragmentManager(),
                ImageActionDialogFragment.TAG);
        currentDialogFragment = mFragment;

        return currentDialogFragment;
    }

    /**
     * ACTION_DELETE deletes the image in the pending slot; any other type only closes the dialog.
     * In both cases the dialog flag and the pending slot are cleared.
     */
    @Override
    public void OnImageAction(int type) {
        isImageActionDialogOpen = false;

        if (currentDialogFragment != null
                && currentDialogFragment.isAdded()) {
            currentDialogFragment.dismiss();
        }

        switch (type) {
            case ImageActionDialogFragment.ACTION_DELETE:
                Log.d(TAG, "Delete id" + pendingImagePos);
                deletePhoto(pendingImagePos);
                break;
        }
        pendingImagePos = -1;
    }

    /**
     * Clears the first stored row in slot pos through ActivityHelper, then reloads; if no row
     * matches, only the reload happens. Nothing is done while mImages is null.
     */
    protected void deletePhoto(int pos) {
        if (mImages != null) {

            int size = mImages.size();

            for (int i = 0; i < size; i++) {

                if (mImages.get(i).getPosition() == pos) {
                    ActivityHelper.clearImage(getActivity(), mImages.get(i).getValveImageId());
                    break;
                }
            }

            // reload the images after a short delay
            Handler mHandler = new Handler();
            // mReloadImages runs 300 ms later on the looper of the thread that called deletePhoto.
            mHandler.postDelayed(mReloadImages, 300);
        }
    }

    /**
     * For IMAGE_LOADER, queries this valve's image rows sorted by slot position.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = null;
        String[] projection = null;
        String where = null;
        String[] whereArgs = null;
        String sort = null;

        switch (id) {
            case IMAGE_LOADER:
                uri = QualityValveContract.ValveImage.CONTENT_URI;
                sort = "valve_image.position COLLATE LOCALIZED ASC";
                projection = ValveImageProjections.PROJECTION_LIST;
                where = "valveId= ?";
                // The valve id is bound as a string argument rather than written into the where
                // text.
                whereArgs = new String[]{"" + mValveId};
                break;
        }

        return new CursorLoader(getActivity().getApplicationContext(), uri,
                projection, where, whereArgs, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // A null or closed cursor leaves mImages as it was, but the slots are still redrawn below.
        if (data != null && !data.isClosed()) {
            switch (cursorLoader.getId()) {
                case IMAGE_LOADER:
                    // A fresh array is built on every load, so rows deleted since the last load
                    // drop out. Zero rows give an empty array, so every slot draws empty and a
                    // pending dialog is not reopened.
                    if (data.getCount() > 0) {
                        data.moveToFirst();
                        mImages = new SparseArray<ValveImage>();

                        do {
                            ValveImage mImage = new ValveImage(data);
                            // Keys run 0, 1, 2... in cursor order, which is the order loadImage
                            // and deletePhoto walk.
                            mImages.append(mImages.size(), mImage);

                        } while (data.moveToNext());

                        // Reopens the delete dialog that onPause dismissed, once the images are
                        // back; a dialog cannot be shown from inside onLoadFinished, so it is
                        // posted, and a reload while the dialog shows leaves it alone.
                        if (isImageActionDialogOpen && currentDialogFragment == null)
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    createImageActionDialog();
                                }
                            });

                    } else
                        mImages = new SparseArray<ValveImage>();

                    break;
            }

        }

        updateLayout();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case IMAGE_LOADER:
                // After a reset, loadImage finds nothing until the next load finishes.
                mImages = null;
                break;
        }
    }

}
