/*
 * Exposes seven SQLite tables (user, company, user_type, request, valve, valve_manufacture and
 * valve_image) as an Android content provider whose URIs sit under QualityValveContract.AUTHORITY.
 * The constructor builds a UriMatcher that turns each URI into a code. A bare table name selects
 * the whole table, and a table name plus one path segment selects a single row. Queries, updates
 * and deletes resolve that code to a table and optional key clause through a SelectionBuilder,
 * while insert and bulkInsert write straight to the named table. Writes notify observers of the
 * URI they came through, and query registers its cursor on that same URI, so readers refresh after
 * changes.
 */
package com.raltefen.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.torbenia.core.util.SelectionBuilder;

/**
 * Every public entry point first maps the URI to a code with mUriMatcher. A code with no case in a
 * method makes that method throw UnsupportedOperationException, except bulkInsert, which simply
 * returns 0.
 */
public class QualityValveProvider extends ContentProvider {
    /**
     * Log tag taken from the class's simple name, so renaming the class changes the tag seen in
     * log output.
     */
    protected static final String TAG = QualityValveProvider.class
            .getSimpleName();

    /**
     * Database helper set in onCreate and read only through getDb; it stays null until the
     * platform has called onCreate, so no query or write can run before that.
     */
    private QualityValveDatabase mDatabase;

    /**
     * Final and filled only in the constructor, so the URI table is fixed before onCreate and is
     * only read by every later call.
     */
    private final UriMatcher mUriMatcher;
    /**
     * Codes come in pairs: each hundred stands for a whole table and the same hundred plus one for
     * a single row of it, for example 400 for request and 401 for request/some-id. The values only
     * need to be distinct, as they are used only in the switch statements.
     */
    private static final int USER = 100;
    private static final int USER_ID = 101;
    private static final int COMPANY = 200;
    private static final int COMPANY_ID = 201;
    private static final int USER_TYPE = 300;
    private static final int USER_TYPE_ID = 301;
    private static final int REQUEST = 400;
    private static final int REQUEST_ID = 401;
    private static final int VALVE = 500;
    private static final int VALVE_ID = 501;
    private static final int VALVE_MANUFACTURE = 600;
    private static final int VALVE_MANUFACTURE_ID = 601;
    private static final int VALVE_IMAGE = 700;
    private static final int VALVE_IMAGE_ID = 701;


    public QualityValveProvider() {
        // NO_MATCH is what match returns for the bare authority URI and for any URI no pattern
        // fits; it equals none of the codes below, so such URIs fall to the default branches.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Route requests for each table to its code
        // URI Matcher for the User List
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "user", USER);
        // URI Matcher with the _ID
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "user/*", USER_ID);
        // URI Matcher for the Company List
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "company", COMPANY);
        // URI Matcher with the _ID
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "company/*", COMPANY_ID);
        // URI Matcher for the User Type List
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "user_type", USER_TYPE);
        // URI Matcher with the _ID
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "user_type/*", USER_TYPE_ID);
        // URI Matcher for the Request List
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "request", REQUEST);
        // URI Matcher with the requestId
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "request/*", REQUEST_ID);
        // URI Matcher for the Valve List
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "valve", VALVE);
        // URI Matcher with the _ID
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "valve/*", VALVE_ID);
        // URI Matcher for the Valve Manufacture List
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "valve_manufacture", VALVE_MANUFACTURE);
        // URI Matcher with the _ID
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "valve_manufacture/*", VALVE_MANUFACTURE_ID);
        // URI Matcher for the Valve Image List
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "valve_image", VALVE_IMAGE);
        // URI Matcher with the _ID
        mUriMatcher.addURI(QualityValveContract.AUTHORITY, "valve_image/*", VALVE_IMAGE_ID);
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "Content Provider Created");
        // Only constructs the helper object; no database is requested here, the first call to
        // getDb does that.
        mDatabase = new QualityValveDatabase(getContext());
        // Returning true tells the platform the provider loaded successfully.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Starts as null, but every matched code assigns a type and the default throws, so null is
        // never returned.
        String result = null;

        // Collection codes report a vnd.android.cursor.dir type and single-row codes the matching
        // vnd.android.cursor.item type with the same subtype, e.g. request gives
        // vnd.android.cursor.dir/vnd.raltefen.request and request/7 gives
        // vnd.android.cursor.item/vnd.raltefen.request.
        switch (mUriMatcher.match(uri)) {
            case USER:
                result = "vnd.android.cursor.dir/vnd.raltefen.user";
                break;
            case USER_ID:
                result = "vnd.android.cursor.item/vnd.raltefen.user";
                break;
            case COMPANY:
                result = "vnd.android.cursor.dir/vnd.raltefen.company";
                break;
            case COMPANY_ID:
                result = "vnd.android.cursor.item/vnd.raltefen.company";
                break;
            case USER_TYPE:
                result = "vnd.android.cursor.dir/vnd.raltefen.userType";
                break;
            case USER_TYPE_ID:
                result = "vnd.android.cursor.item/vnd.raltefen.userType";
                break;
            case REQUEST:
                result = "vnd.android.cursor.dir/vnd.raltefen.request";
                break;
            case REQUEST_ID:
                result = "vnd.android.cursor.item/vnd.raltefen.request";
                break;
            case VALVE:
                result = "vnd.android.cursor.dir/vnd.raltefen.valve";
                break;
            case VALVE_ID:
                result = "vnd.android.cursor.item/vnd.raltefen.valve";
                break;
            case VALVE_MANUFACTURE:
                result = "vnd.android.cursor.dir/vnd.raltefen.valve_manufacture";
                break;
            case VALVE_MANUFACTURE_ID:
                result = "vnd.android.cursor.item/vnd.raltefen.valve_manufacture";
                break;
            case VALVE_IMAGE:
                result = "vnd.android.cursor.dir/vnd.raltefen.valve_image";
                break;
            case VALVE_IMAGE_ID:
                result = "vnd.android.cursor.item/vnd.raltefen.valve_image";
                break;
            default:
                // A URI with an extra segment such as user/5/x, or with an unknown table name,
                // matches no pattern and lands here.
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        return result;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A readable database is enough here, since query never writes.
        SQLiteDatabase db = getDb(false);

        // Picks the table, and for single-row codes a key clause, from the URI; an unmatched URI
        // throws here before any SQL runs.
        SelectionBuilder builder = buildExpandedSelection(uri, mUriMatcher.match(uri));

        // The caller's selection and arguments go to the same builder after the URI's own clause,
        // while projection and sortOrder are passed straight to the query.
        Cursor cursor = builder.where(selection, selectionArgs)
                .query(db, projection, null, null, sortOrder, null);
        // Loaders holding this cursor reload when a write to the URI notifies its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
        }

    /**
     * {@inheritDoc}.
     * <p/>
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update both ask for the writable database.
        SQLiteDatabase db = getDb(true);

        // Resolves the table and, for row URIs, the key clause; a URI that no pattern fits throws
        // before any row is touched.
        SelectionBuilder builder = buildSimpleSelection(uri);
        // Whatever count the builder's delete reports is returned unchanged as the provider's
        // result.
        int retVal = builder.where(selection, selectionArgs).delete(db);
        // Observers are told even when nothing matched, since the count is not checked before
        // notifying.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /**
     * {@inheritDoc}.
     * <p/>
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDb(true);
        // Only the seven whole-table codes have a case; inserting through a row URI such as user/5
        // reaches the default branch and throws.
        final int match = mUriMatcher.match(uri);

        Uri result;
        switch (match) {

            case USER: {
                // insertOrThrow raises SQLException on a constraint or other failure, so the
                // notification and result URI below are reached only after the row was stored.
                db.insertOrThrow("user", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The result URI is built from the _id entry of the caller's values; the row id
                // that insertOrThrow returns is not used.
                result = QualityValveContract.User.buildUserUri(values.getAsString("_id"));
                break;
            }
            case COMPANY: {
                db.insertOrThrow("company", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = QualityValveContract.Company.buildCompanyUri(values.getAsString("_id"));
                break;
            }
            case USER_TYPE: {
                db.insertOrThrow("user_type", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = QualityValveContract.UserType.buildUserTypeUri(values.getAsString("_id"));
                break;
            }
            case REQUEST: {
                db.insertOrThrow("request", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // Request rows are addressed by their requestId column rather than _id, matching
                // the requestId=? clause both selection builders use for request row URIs.
                result = QualityValveContract.Request.buildRequestUri(values.getAsString("requestId"));
                break;
            }
            case VALVE: {
                db.insertOrThrow("valve", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = QualityValveContract.Valve.buildValveUri(values.getAsString("_id"));
                break;
            }
            case VALVE_MANUFACTURE: {
                db.insertOrThrow("valve_manufacture", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = QualityValveContract.ValveManufacture.buildValveManufactureUri(values.getAsString("_id"));
                break;
            }
            case VALVE_IMAGE: {
                db.insertOrThrow("valve_image", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = QualityValveContract.ValveImage.buildValveImageUri(values.getAsString("_id"));
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return result;
    }

    /**
     * Returns the database.
     *
     * @param writeable whether a writable database is needed
     *
     * @return the writable or the readable database, based on the 'writeable' value supplied
     */
    protected SQLiteDatabase getDb(final boolean writeable) {
        // The writable form is asked for by every insert, update, delete and bulk insert, the
        // readable form only by query.
        return writeable ? mDatabase.getWritableDatabase() : mDatabase.getReadableDatabase();
    }
    /**
     * {@inheritDoc}.
     * <p/>
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same flow as delete: resolve the URI to a table and key clause, add the caller's
        // selection, then write the values through the builder.
        SQLiteDatabase db = getDb(true);

        SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        // As with delete, observers are notified whatever number of rows the update touched.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested {@link Uri}. This is
     * used by the {@link #update} and {@link #delete} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // A new builder per call, so clauses from one request never carry over into the next.
        final SelectionBuilder builder = new SelectionBuilder();
        // Matched here rather than passed in, unlike buildExpandedSelection, which receives the
        // code from query.
        final int match = mUriMatcher.match(uri);

        switch (match) {
            case USER: {
                return builder.table("user");
            }
            // The id is read from the URI's path by the contract helper and paired with the ?
            // placeholder, so user/5 selects the user row whose _id is 5.
            case USER_ID: {
                final String id = QualityValveContract.User.getUserId(uri);
                return builder.table("user")
                        .where("_id=?", id);
            }


            case COMPANY: {
                return builder.table("company");
            }
            case COMPANY_ID: {
                final String id = QualityValveContract.Company.getCompanyId(uri);
                return builder.table("company")
                        .where("_id=?", id);
            }


            case USER_TYPE: {
                return builder.table("user_type");
            }
            case USER_TYPE_ID: {
                final String id = QualityValveContract.UserType.getUserTypeId(uri);
                return builder.table("user_type")
                        .where("_id=?", id);
            }


            case REQUEST: {
                return builder.table("request");
            }
            // Request rows are keyed on requestId, so request/R-12 selects rows whose requestId is
            // R-12, not a row whose _id is R-12.
            case REQUEST_ID: {
                final String id = QualityValveContract.Request.getRequestId(uri);
                return builder.table("request")
                        .where("requestId=?", id);
            }


            case VALVE: {
                return builder.table("valve");
            }
            case VALVE_ID: {
                final String id = QualityValveContract.Valve.getValveId(uri);
                return builder.table("valve")
                        .where("_id=?", id);
            }


            case VALVE_MANUFACTURE: {
                return builder.table("valve_manufacture");
            }
            case VALVE_MANUFACTURE_ID: {
                final String id = QualityValveContract.ValveManufacture.getValveManufactureId(uri);
                return builder.table("valve_manufacture")
                        .where("_id=?", id);
            }


            case VALVE_IMAGE: {
                return builder.table("valve_image");
            }
            case VALVE_IMAGE_ID: {
                final String id = QualityValveContract.ValveImage.getValveImageId(uri);
                return builder.table("valve_image")
                        .where("_id=?", id);
            }


            // Reached for any URI no pattern fits, so update and delete throw before any SQL is
            // run.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
    /**
     * {@inheritDoc}.
     * <p/>
     * BULK INSERT
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each table's branch compiles one INSERT for a fixed column list and runs it once per
        // ContentValues inside one transaction. A branch returns values.length on success, or 0 on
        // any exception. Only whole-table codes have a branch; any other code, row URIs included,
        // skips the switch and returns 0 without writing.
        final int matchedId = mUriMatcher.match(uri);
        final SQLiteDatabase db = getDb(true);
        SQLiteStatement insert;
        // Stays 0 unless a branch finishes its whole loop, so an unmatched URI, an empty array and
        // a failed batch all return 0.
        int retVal = 0;

        // Holds an extra reference on the database object for the whole batch; it is released once
        // after the switch, whichever branch ran.
        db.acquireReference();
        switch (matchedId) {
            case USER: {
                // One transaction for the batch, so the rows are committed together instead of
                // each insert committing on its own.
                db.beginTransaction();
                try {
                    // Compiled once and reused for every row, with only the bound values changing
                    // between executions; columns not listed get whatever default the table
                    // defines.
                    insert = db.compileStatement("insert into user(name,phone,email,type) values (?, ?, ?, ?)");
                    for (ContentValues value : values) {

                        insert.acquireReference();
                        // Every position is bound on every row, either to a value or to NULL,
                        // because a compiled statement keeps the previous row's bindings; without
                        // the bindNull a row lacking name would reuse the last name bound.
                        if (value.containsKey("name")) {
                            // If the key is present but holds null, getAsString returns null and
                            // bindString throws IllegalArgumentException, which aborts the batch;
                            // non-string values are stored as their toString text.
                            insert.bindString(1, value.getAsString("name"));
                        }else{
                            insert.bindNull(1);
                        }
                        if (value.containsKey("phone")) {
                            insert.bindString(2, value.getAsString("phone"));
                        }else{
                            insert.bindNull(2);
                        }
                        if (value.containsKey("email")) {
                            insert.bindString(3, value.getAsString("email"));
                        }else{
                            insert.bindNull(3);
                        }
                        if (value.containsKey("type")) {
                            insert.bindString(4, value.getAsString("type"));
                        }else{
                            insert.bindNull(4);
                        }
                        // Runs the INSERT with the current bindings; a constraint failure throws
                        // SQLException into the catch below.
                        insert.execute();
                        // Pairs the row's acquireReference, so the release after the loop closes the statement.
                        insert.releaseReference();
                        // If another thread is waiting for the database, this commits the rows so
                        // far, sleeps SLEEP_AFTER_YIELD_DELAY milliseconds and starts a new
                        // transaction; rows committed at a yield stay stored even if a later row
                        // fails.
                        db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                    }
                    // Marks the transaction for commit only after every row has executed; the
                    // commit itself happens at endTransaction below.
                    db.setTransactionSuccessful();
                    insert.releaseReference();
                    // Counts the input array, which equals the rows inserted because a failing row
                    // would have jumped to the catch; three values give 3.
                    retVal = values.length;
                } catch (Exception e) {
                    // A failure is only logged: retVal stays 0, the caller sees no exception, and
                    // the rollback comes from ending a transaction that was never marked
                    // successful.
                    Log.d(TAG, "Failed at bulk user " + "bulk insert" + e.getMessage());
                }
                // The transaction is still open on both the success and the failure path; ending
                // it commits if setTransactionSuccessful ran and rolls back otherwise.
                if (db.inTransaction())
                    db.endTransaction();
                break;
            }
            case COMPANY: {
                db.beginTransaction();
                try {
                    // Same pattern as the user branch with five columns; each bind index below
                    // must follow the column order in this SQL.
                    insert = db.compileStatement("insert into company(company_name,faxNumber,address1,address2,destination) values (?, ?, ?, ?, ?)");
                    for (ContentValues value : values) {

                        insert.acquireReference();
                        if (value.containsKey("company_name")) {
                            insert.bindString(1, value.getAsString("company_name"));
                        }else{
                            insert.bindNull(1);
                        }
                        if (value.containsKey("faxNumber")) {
                            insert.bindString(2, value.getAsString("faxNumber"));
                        }else{
                            insert.bindNull(2);
                        }
                        if (value.containsKey("address1")) {
                            insert.bindString(3, value.getAsString("address1"));
                        }else{
                            insert.bindNull(3);
                        }
                        if (value.containsKey("address2")) {
                            insert.bindString(4, value.getAsString("address2"));
                        }else{
                            insert.bindNull(4);
                        }
                        if (value.containsKey("destination")) {
                            insert.bindString(5, value.getAsString("destination"));
                        }else{
                            insert.bindNull(5);
                        }
                        insert.execute();
                        insert.releaseReference();
                        db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                    }
                    db.setTransactionSuccessful();
                    insert.releaseReference();
                    retVal = values.length;
                } catch (Exception e) {
                    Log.d(TAG, "Failed at bulk company " + "insert " + e.getMessage());
                }
                if (db.inTransaction())
                    db.endTransaction();
                break;
            }
            case USER_TYPE: {
                db.beginTransaction();
                try {
                    // Single-column batch: one bound value per row.
                    insert = db.compileStatement("insert into user_type(type) values (?)");
                    for (ContentValues value : values) {

                        insert.acquireReference();
                        if (value.containsKey("type")) {
                            insert.bindString(1, value.getAsString("type"));
                        }else{
                            insert.bindNull(1);
                        }
                        insert.execute();
                        insert.releaseReference();
                        db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                    }
                    db.setTransactionSuccessful();
                    insert.releaseReference();
                    retVal = values.length;
                } catch (Exception e) {
                    Log.d(TAG, "Failed at bulk user type " + "insert " + e.getMessage());
                }
                if (db.inTransaction())
                    db.endTransaction();
                break;
            }
            case REQUEST: {
                db.beginTransaction();
                try {
                    // requestId is inserted exactly as the caller supplies it, and it is the key
                    // that request row URIs select on.
                    insert = db.compileStatement("insert into request(requestId,requestNumber) values (?, ?)");
                    for (ContentValues value : values) {

                        insert.acquireReference();
                        if (value.containsKey("requestId")) {
                            insert.bindString(1, value.getAsString("requestId"));
                        }else{
                            insert.bindNull(1);
                        }
                        if (value.containsKey("requestNumber")) {
                            insert.bindString(2, value.getAsString("requestNumber"));
                        }else{
                            insert.bindNull(2);
                        }
                        insert.execute();
                        insert.releaseReference();
                        db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                    }
                    db.setTransactionSuccessful();
                    insert.releaseReference();
                    retVal = values.length;
                } catch (Exception e) {
                    Log.d(TAG, "Failed at bulk request " + "insert" + e.getMessage());
                }
                if (db.inTransaction())
                    db.endTransaction();
                break;
            }
            case VALVE: {
                db.beginTransaction();
                try {
                    // Ten placeholders in column order; bind index n below must match the nth
                    // listed column, so index 6 is setPressure.
                    insert = db.compileStatement("insert into valve(manufacture,requestId,size,modelNumber,serialNumber,setPressure,trimCode,shopNumber,listOfParts,specialInstruction) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    for (ContentValues value : values) {

                        insert.acquireReference();
                        if (value.containsKey("manufacture")) {
                            insert.bindString(1, value.getAsString("manufacture"));
                        }else{
                            insert.bindNull(1);
                        }
                        if (value.containsKey("requestId")) {
                            insert.bindString(2, value.getAsString("requestId"));
                        }else{
                            insert.bindNull(2);
                        }
                        if (value.containsKey("size")) {
                            insert.bindString(3, value.getAsString("size"));
                        }else{
                            insert.bindNull(3);
                        }
                        if (value.containsKey("modelNumber")) {
                            insert.bindString(4, value.getAsString("modelNumber"));
                        }else{
                            insert.bindNull(4);
                        }
                        if (value.containsKey("serialNumber")) {
                            insert.bindString(5, value.getAsString("serialNumber"));
                        }else{
                            insert.bindNull(5);
                        }
                        if (value.containsKey("setPressure")) {
                            insert.bindString(6, value.getAsString("setPressure"));
                        }else{
                            insert.bindNull(6);
                        }
                        if (value.containsKey("trimCode")) {
                            insert.bindString(7, value.getAsString("trimCode"));
                        }else{
                            insert.bindNull(7);
                        }
                        if (value.containsKey("shopNumber")) {
                            insert.bindString(8, value.getAsString("shopNumber"));
                        }else{
                            insert.bindNull(8);
                        }
                        if (value.containsKey("listOfParts")) {
                            insert.bindString(9, value.getAsString("listOfParts"));
                        }else{
                            insert.bindNull(9);
                        }
                        if (value.containsKey("specialInstruction")) {
                            insert.bindString(10, value.getAsString("specialInstruction"));
                        }else{
                            insert.bindNull(10);
                        }
                        insert.execute();
                        insert.releaseReference();
                        db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                    }
                    db.setTransactionSuccessful();
                    insert.releaseReference();
                    retVal = values.length;
                } catch (Exception e) {
                    Log.d(TAG, "Failed at bulk valve insert " + e.getMessage());
                }
                if (db.inTransaction())
                    db.endTransaction();
                break;
            }
            case VALVE_MANUFACTURE: {
                db.beginTransaction();
                try {
                    insert = db.compileStatement("insert into valve_manufacture(manufacture) values (?)");
                    for (ContentValues value : values) {

                        insert.acquireReference();
                        if (value.containsKey("manufacture")) {
                            insert.bindString(1, value.getAsString("manufacture"));
                        }else{
                            insert.bindNull(1);
                        }
                        insert.execute();
                        insert.releaseReference();
                        db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                    }
                    db.setTransactionSuccessful();
                    insert.releaseReference();
                    retVal = values.length;
                } catch (Exception e) {
                    Log.d(TAG, "Failed at bulk " + "manufacture " + "insert" + e.getMessage());
                }
                if (db.inTransaction())
                    db.endTransaction();
                break;
            }
            case VALVE_IMAGE: {
                db.beginTransaction();
                try {
                    // image, thumbnail, valveId and position are all bound as text through
                    // getAsString, whatever type the caller put in values.
                    insert = db.compileStatement("insert into valve_image(image,thumbnail,valveId,position) values (?, ?, ?, ?)");
                    for (ContentValues value : values) {

                        insert.acquireReference();
                        if (value.containsKey("image")) {
                            insert.bindString(1, value.getAsString("image"));
                        }else{
                            insert.bindNull(1);
                        }
                        if (value.containsKey("thumbnail")) {
                            insert.bindString(2, value.getAsString("thumbnail"));
                        }else{
                            insert.bindNull(2);
                        }
                        if (value.containsKey("valveId")) {
                            insert.bindString(3, value.getAsString("valveId"));
                        }else{
                            insert.bindNull(3);
                        }
                        if (value.containsKey("position")) {
                            insert.bindString(4, value.getAsString("position"));
                        }else{
                            insert.bindNull(4);
                        }
                        insert.execute();
                        insert.releaseReference();
                        db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                    }
                    db.setTransactionSuccessful();
                    insert.releaseReference();
                    retVal = values.length;
                } catch (Exception e) {
                    Log.d(TAG, "Failed at bulk valve image insert " + e.getMessage());
                }
                if (db.inTransaction())
                    db.endTransaction();
                break;
            }
        }
        // Balances the acquireReference taken before the switch, including for unmatched URIs
        // where no branch ran.
        db.releaseReference();
        // Like the single-row writes, a stored batch tells the URI's observers.
        if (retVal > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // This count is what ContentResolver.bulkInsert hands back to the caller.
        return retVal;
    }
    /** Number of milliseconds to sleep after a DB yield when bulk-insert operations are in progress. Provides time for other operations to execute */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 2000;

    /**
     * Build the selection for a query on the matched table.
     *
     * @param uri
     *            stable resource identifier
     * @param match
     *            matched uri pattern
     * @return the selection specification
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // Gives query the same table and key mapping, case for case, that buildSimpleSelection
        // gives update and delete, so a URI reads the same rows it would write; a change to one
        // mapping needs the same change in the other.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case USER: {
                return builder.table("user");
            }
            case USER_ID: {
                final String id = QualityValveContract.User.getUserId(uri);
                return builder.table("user").where("_id=?", id);
            }
            case COMPANY: {
                return builder.table("company");
            }
            case COMPANY_ID: {
                final String id = QualityValveContract.Company.getCompanyId(uri);
                return builder.table("company").where("_id=?", id);
            }
            case USER_TYPE: {
                return builder.table("user_type");
            }
            case USER_TYPE_ID: {
                final String id = QualityValveContract.UserType.getUserTypeId(uri);
                return builder.table("user_type").where("_id=?", id);
            }
            case REQUEST: {
                return builder.table("request");
            }
            case REQUEST_ID: {
                final String id = QualityValveContract.Request.getRequestId(uri);
                return builder.table("request").where("requestId=?", id);
            }
            case VALVE: {
                return builder.table("valve");
            }
            case VALVE_ID: {
                final String id = QualityValveContract.Valve.getValveId(uri);
                return builder.table("valve").where("_id=?", id);
            }
            case VALVE_MANUFACTURE: {
                return builder.table("valve_manufacture");
            }
            case VALVE_MANUFACTURE_ID: {
                final String id = QualityValveContract.ValveManufacture.getValveManufactureId(uri);
                return builder.table("valve_manufacture").where("_id=?", id);
            }
            case VALVE_IMAGE: {
                return builder.table("valve_image");
            }
            case VALVE_IMAGE_ID: {
                final String id = QualityValveContract.ValveImage.getValveImageId(uri);
                return builder.table("valve_image").where("_id=?", id);
            }
            // Unmatched URIs, including the bare authority URI, make query throw
            // UnsupportedOperationException to the caller.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
}
