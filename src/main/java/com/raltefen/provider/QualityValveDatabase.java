/*
 * Defines the SQLite schema behind the provider: table names shared with the contract, REFERENCES
 * clauses, and the create and upgrade steps. SQLiteOpenHelper calls onCreate the first time the
 * database is opened and onUpgrade when the stored version is lower than DATABASE_VERSION.
 * onUpgrade here drops every table and reruns onCreate. Column names come from the contract's
 * column interfaces, so a rename there changes the schema built here.
 */
package com.raltefen.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Opens raltefen.db and, on first creation, builds the whole schema with its seed rows.
 */
public class QualityValveDatabase extends SQLiteOpenHelper {
    private static final String TAG = QualityValveDatabase.class.getSimpleName();

    /**
     * File name under the app's databases directory; SQLiteOpenHelper resolves it through the
     * context passed to the constructor.
     */
    private static final String DATABASE_NAME = "raltefen.db";

    private static final String DATABASE_PATH = "/data/data/com.raltefen/databases/";

    /**
     * Raising this makes the helper call onUpgrade on devices that already have version 1, which
     * wipes and rebuilds all tables.
     */
    private static final int DATABASE_VERSION = 1;

    protected Context context;

    /**
     * Public so the contract can prefix its DEFAULT_SORT columns with these table names.
     */
    public interface Tables {
        public static final String USER = "user";
        public static final String USER_TYPE = "user_type";
        public static final String REQUEST = "request";
        public static final String COMPANY = "company";
        public static final String VALVE = "valve";
        public static final String VALVE_MANUFACTURE = "valve_manufacture";
        public static final String VALVE_IMAGE = "valve_image";
    }

    /** {@code REFERENCES} clauses. */
    private interface References {
        /**
         * Each constant expands to a clause such as REFERENCES valve(_id), appended after a column
         * definition in onCreate.
         */
        public static final String USER_TYPE = "REFERENCES " + Tables.USER_TYPE + "("
                + QualityValveContract.UserTypeColumns.TYPE + ")";
        public static final String VALVE_ID = "REFERENCES " + Tables.VALVE + "("
                + BaseColumns._ID + ")";
        public static final String REQUEST_ID = "REFERENCES " + Tables.REQUEST + "("
                + QualityValveContract.RequestColumns.REQUEST_ID + ")";
        public static final String VALVE_MANUFACTURE = "REFERENCES " + Tables.VALVE_MANUFACTURE + "("
                + QualityValveContract.ValveManufactureColumns.MANUFACTURE + ")";
    }


    /**
     * Only records the name and version. The file is opened, and onCreate or onUpgrade run, on the
     * first getReadableDatabase or getWritableDatabase call. The null argument selects the default
     * cursor factory.
     */
    public QualityValveDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;

        Log.d(TAG, "database on");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating database.");

        // Create user table.
        String query = "CREATE TABLE " + Tables.USER + " (";
        query += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        query += QualityValveContract.UserColumns.NAME + " TEXT,";
        query += QualityValveContract.UserColumns.PHONE + " TEXT,";
        query += QualityValveContract.UserColumns.EMAIL + " TEXT,";
        // New users default to type technician, which matches the first row seeded into user_type
        // below.
        query += QualityValveContract.UserTypeColumns.TYPE + " TEXT NOT NULL DEFAULT ('"
                + "technician" + "') " + References.USER_TYPE + ",";
        // With ON CONFLICT REPLACE, inserting a row whose _id already exists deletes the old row
        // and stores the new one instead of failing.
        query += "UNIQUE (" + BaseColumns._ID
                + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

        // Create user type table.
        query = "CREATE TABLE " + Tables.USER_TYPE + " (";
        query += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        query += QualityValveContract.UserTypeColumns.TYPE + " TEXT NOT NULL,";
        query += "UNIQUE (" + BaseColumns._ID
                + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

        // Insert technician and agent type as default.
        query = String.format("INSERT INTO %s(%s) VALUES (\"%s\");", Tables.USER_TYPE,
                QualityValveContract.UserTypeColumns.TYPE, "technician");
        // These inserts name only the type column, so AUTOINCREMENT gives the fresh table ids 1
        // and 2 for technician and agent.
        db.execSQL(query);

        query = String.format("INSERT INTO %s(%s) VALUES (\"%s\");", Tables.USER_TYPE,
                QualityValveContract.UserTypeColumns.TYPE, "agent");
        db.execSQL(query);

        // Create company table.
        query = "CREATE TABLE " + Tables.COMPANY + " (";
        query += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        query += QualityValveContract.CompanyColumns.COMPANY_NAME + " TEXT,";
        query += QualityValveContract.CompanyColumns.FAX_NUMBER + " TEXT,";
        query += QualityValveContract.CompanyColumns.COMPANY_ADDRESS1 + " TEXT,";
        query += QualityValveContract.CompanyColumns.COMPANY_ADDRESS2 + " TEXT,";
        query += QualityValveContract.CompanyColumns.COMPANY_DESTINATION + " TEXT,";
        query += "UNIQUE (" + BaseColumns._ID
                + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

        // Create request table.
        query = "CREATE TABLE " + Tables.REQUEST + " (";
        query += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        query += QualityValveContract.RequestColumns.REQUEST_ID + " INTEGER NOT NULL,";
        query += QualityValveContract.RequestColumns.REQUEST_NUMBER + " TEXT,";
        // Here uniqueness is on requestId, not _id: inserting requestId 42 a second time replaces
        // the first row for 42. Each request id therefore appears at most once, and valve rows can
        // reference it.
        query += "UNIQUE (" + QualityValveContract.RequestColumns.REQUEST_ID
                + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

        // Create valve_manufacture table.
        query = "CREATE TABLE " + Tables.VALVE_MANUFACTURE + " (";
        query += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        query += QualityValveContract.ValveManufactureColumns.MANUFACTURE + " TEXT NOT NULL,";
        query += "UNIQUE (" + BaseColumns._ID
                + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

        // Seeds four manufacturer names, which get ids 1 to 4 in this order.
        query = String.format("INSERT INTO %s(%s) VALUES (\"%s\");", Tables.VALVE_MANUFACTURE,
                QualityValveContract.ValveManufactureColumns.MANUFACTURE, "AGCO");
        db.execSQL(query);

        query = String.format("INSERT INTO %s(%s) VALUES (\"%s\");", Tables.VALVE_MANUFACTURE,
                QualityValveContract.ValveManufactureColumns.MANUFACTURE, "Crosby");
        db.execSQL(query);

        query = String.format("INSERT INTO %s(%s) VALUES (\"%s\");", Tables.VALVE_MANUFACTURE,
                QualityValveContract.ValveManufactureColumns.MANUFACTURE, "Farris");
        db.execSQL(query);

        query = String.format("INSERT INTO %s(%s) VALUES (\"%s\");", Tables.VALVE_MANUFACTURE,
                QualityValveContract.ValveManufactureColumns.MANUFACTURE, "Dresser Consolidated");
        db.execSQL(query);

        // Create valve_image table.
        query = "CREATE TABLE " + Tables.VALVE_IMAGE + " (";
        query += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        query += QualityValveContract.ValveImageColumns.POSITION + " INTEGER NOT NULL,";
        query += QualityValveContract.ValveImageColumns.IMAGE + " TEXT NOT NULL,";
        query += QualityValveContract.ValveImageColumns.THUMBNAIL + " TEXT NOT NULL,";
        query += QualityValveContract.ValveReferenceColumns.VALVE_ID + " INTEGER NOT NULL " + References.VALVE_ID + ",";
        // The unique pair (valveId, position) with REPLACE means that saving an image for valve 3
        // at position 0, when one is already there, replaces that image rather than adding a
        // second.
        query += "UNIQUE (" + QualityValveContract.ValveReferenceColumns.VALVE_ID +", "+ QualityValveContract.ValveImageColumns.POSITION
                + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

        // Create valve table.
        query = "CREATE TABLE " + Tables.VALVE + " (";
        query += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        // Each valve stores the manufacturer by name rather than by id, and the request by its
        // requestId, matching the columns named in References.
        query += QualityValveContract.ValveManufactureReferenceColumns.MANUFACTURE + " TEXT NOT NULL " + References.VALVE_MANUFACTURE + ",";
        query += QualityValveContract.RequestReferenceColumns.REQUEST_ID + " INTEGER NOT NULL " + References.REQUEST_ID + ",";
        query += QualityValveContract.ValveColumns.SIZE + " TEXT,";
        query += QualityValveContract.ValveColumns.MODEL_NUMBER + " TEXT,";
        query += QualityValveContract.ValveColumns.SERIAL_NUMBER + " TEXT,";
        query += QualityValveContract.ValveColumns.SET_PRESSURE + " TEXT,";
        query += QualityValveContract.ValveColumns.TRIM_CODE + " TEXT,";
        query += QualityValveContract.ValveColumns.SHOP_NUMBER + " TEXT,";
        query += QualityValveContract.ValveColumns.LIST_OF_PARTS + " TEXT,";
        query += QualityValveContract.ValveColumns.SPECIAL_INSTRUCTION + " TEXT,";
        query += "UNIQUE (" + BaseColumns._ID
                + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

        Log.d(TAG, "Database successfully created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any stored version other than 1 triggers a full rebuild. All seven tables are dropped,
        // which deletes every user, request, valve and image row; onCreate then recreates the
        // schema and reseeds the user types and manufacturers. IF EXISTS keeps a drop from failing
        // when a table is missing.
        if(oldVersion != DATABASE_VERSION){
            db.execSQL("DROP TABLE IF EXISTS " + Tables.VALVE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.VALVE_IMAGE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.VALVE_MANUFACTURE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.REQUEST);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USER);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_TYPE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.COMPANY);

            onCreate(db);
        }
    }

}
