package com.raltefen.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class with the table columns, content URIs and MIME types of the provider.
 */
public class QualityValveContract {
    /**
     * Must equal the authority the provider is registered under, because every CONTENT_URI below
     * is built from it.
     */
    public static final String AUTHORITY = "com.raltefen.provider";

    /**
     * Private; other code gets URIs through each table's CONTENT_URI.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Column names are stored in the database file. Renaming one needs a DATABASE_VERSION bump,
     * which rebuilds every table.
     */
    interface UserTypeColumns {
        /**
         * The name of the user type
         */
        public static final String TYPE = "type";
    }

    interface UserColumns {
        /**
         * The name of the user
         */
        public static final String NAME = "name";

        /**
         * The phone number of the user
         */
        public static final String PHONE = "phone";

        /**
         * The email of the user
         */
        public static final String EMAIL = "email";
    }

    /**
     * Same name as UserTypeColumns.TYPE: a user row holds the type text itself, not a user_type
     * _ID.
     */
    interface UserTypeReferenceColumns {
        public static final String TYPE = "type";
    }

    interface CompanyColumns {
        /**
         * The name of the company
         */
        public static final String COMPANY_NAME = "company_name";

        /**
         * The fax number of the company
         */
        public static final String FAX_NUMBER = "faxNumber";

        /**
         * The address of the company line 1
         */
        public static final String COMPANY_ADDRESS1 = "address1";

        /**
         * The address of the company line 2
         */
        public static final String COMPANY_ADDRESS2 = "address2";

        /**
         * The destination of the company
         */
        public static final String COMPANY_DESTINATION = "destination";

    }

    interface RequestColumns {
        /**
         * The requestId of the request
         */
        public static final String REQUEST_ID = "requestId";

        /**
         * The requestNumber of the request
         */
        public static final String REQUEST_NUMBER = "requestNumber";
    }

    /**
     * Points at request.requestId rather than request._ID, matching the REFERENCES clause in the
     * database.
     */
    interface RequestReferenceColumns {
        public static final String REQUEST_ID = "requestId";
    }

    interface ValveManufactureColumns {
        /**
         * The manufacture of the valve
         */
        public static final String MANUFACTURE = "manufacture";
    }

    /**
     * A valve row stores the manufacturer name text, not a valve_manufacture _ID.
     */
    interface ValveManufactureReferenceColumns {
        public static final String MANUFACTURE = "manufacture";
    }

    interface ValveColumns {
        /**
         * The size of the valve
         */
        public static final String SIZE = "size";

        /**
         * The model number of the valve
         */
        public static final String MODEL_NUMBER = "modelNumber";

        /**
         * The serial number of the valve
         */
        public static final String SERIAL_NUMBER = "serialNumber";

        /**
         * The set pressure of the valve
         */
        public static final String SET_PRESSURE = "setPressure";

        /**
         * The trim code of the valve
         */
        public static final String TRIM_CODE = "trimCode";

        /**
         * The shop number of the valve
         */
        public static final String SHOP_NUMBER = "shopNumber";

        /**
         * The list of parts of the valve
         */
        public static final String LIST_OF_PARTS = "listOfParts";

        /**
         * The special instruction of the valve
         */
        public static final String SPECIAL_INSTRUCTION = "specialInstruction";
    }

    /**
     * Points at valve._ID.
     */
    interface ValveReferenceColumns {
        public static final String VALVE_ID = "valveId";
    }

    interface ValveImageColumns {
        /**
         * The image file of the valve image
         */
        public static final String IMAGE = "image";

        /**
         * The thumb file of the valve image
         */
        public static final String THUMBNAIL = "thumbnail";

        /**
         * The position of the image for the valve
         */
        public static final String POSITION = "position";
    }

    /**
     * Each path is the single first segment of its table's URIs.
     */
    public static final String PATH_USER_TYPE = "user_type";

    public static final String PATH_USER = "user";

    public static final String PATH_COMPANY = "company";

    public static final String PATH_REQUEST = "request";

    public static final String PATH_VALVE_MANUFACTURE = "valve_manufacture";

    public static final String PATH_VALVE = "valve";

    public static final String PATH_VALVE_IMAGE = "valve_image";

    /**
     * Each table class pairs its columns with _ID from BaseColumns and with the URI, sort and MIME
     * constants for its path.
     */
    public static class UserType implements UserTypeColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(QualityValveContract.PATH_USER_TYPE).build();

        /**
         * Prefixed with the table name so the order clause stays unambiguous if a query joins
         * tables that share _ID.
         */
        public static final String DEFAULT_SORT = QualityValveDatabase.Tables.USER_TYPE + "." + _ID
                + " COLLATE LOCALIZED ASC";

        /** Matches: /user_type/ */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.raltefen.userType";

        /** Matches: /user_type/{_ID} */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.raltefen.userType";



        /** Builds: /user_type/{_ID} */
        public static Uri buildUserTypeUri(String userTypeID) {
            return CONTENT_URI.buildUpon().appendPath(userTypeID).build();
        }

        /** Read item ID value at the end of a URI */
        public static String getUserTypeId(Uri userTypeUri) {
            // Segment 0 is the table path and segment 1 the id. A bare collection URI has no
            // segment 1, so get(1) throws IndexOutOfBoundsException.
            return userTypeUri.getPathSegments().get(1);
        }
    }

    /**
     * Users reference their type by name through UserTypeReferenceColumns.
     */
    public static class User implements UserColumns, UserTypeReferenceColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(QualityValveContract.PATH_USER).build();

        public static final String DEFAULT_SORT = QualityValveDatabase.Tables.USER + "." + _ID
                + " COLLATE LOCALIZED ASC";

        /** Matches: /user/ */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.raltefen.user";

        /** Matches: /user/{_ID} */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.raltefen.user";

        /** Builds: /user/{_ID} */
        public static Uri buildUserUri(String userID) {
            return CONTENT_URI.buildUpon().appendPath(userID).build();
        }

        /** Read item ID value at the end of a URI */
        public static String getUserId(Uri userUri) {
            // Same layout as UserType: get(1) throws for the bare /user URI.
            return userUri.getPathSegments().get(1);
        }
    }

    /**
     * Column strings mix styles, such as faxNumber and company_name, so always use the constants.
     */
    public static class Company implements CompanyColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(QualityValveContract.PATH_COMPANY).build();

        public static final String DEFAULT_SORT = QualityValveDatabase.Tables.COMPANY + "." + _ID
                + " COLLATE LOCALIZED ASC";

        /** Matches: /company/ */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.raltefen.company";

        /** Matches: /company/{_ID} */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.raltefen.company";

        /** Builds: /company/{_ID} */
        public static Uri buildCompanyUri(String companyID) {
            return CONTENT_URI.buildUpon().appendPath(companyID).build();
        }

        /** Read item ID value at the end of a URI */
        public static String getCompanyId(Uri companyUri) {
            return companyUri.getPathSegments().get(1);
        }
    }

    public static class Request implements RequestColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(QualityValveContract.PATH_REQUEST).build();

        /**
         * Requests sort by requestId rather than _ID.
         */
        public static final String DEFAULT_SORT = QualityValveDatabase.Tables.REQUEST + "."
                + RequestColumns.REQUEST_ID + " COLLATE LOCALIZED ASC";

        /** Matches: /request/ */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.raltefen.request";

        /** Matches: /request/{_ID} */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.raltefen.request";

        /** Builds: /request/{_ID} */
        public static Uri buildRequestUri(String requestID) {
            return CONTENT_URI.buildUpon().appendPath(requestID).build();
        }

        /** Read item ID value at the end of a URI */
        public static String getRequestId(Uri requestUri) {
            return requestUri.getPathSegments().get(1);
        }
    }

    public static class ValveManufacture implements ValveManufactureColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(QualityValveContract.PATH_VALVE_MANUFACTURE).build();

        public static final String DEFAULT_SORT = QualityValveDatabase.Tables.VALVE_MANUFACTURE + "." + _ID
                + " COLLATE LOCALIZED ASC";

        /** Matches: /valve_manufacture/ */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.raltefen.valve_manufacture";

        /** Matches: /valve_manufacture/{_ID} */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.raltefen.valve_manufacture";

        /** Builds: /valve_manufacture/{_ID} */
        public static Uri buildValveManufactureUri(String valveManufactureId) {
            return CONTENT_URI.buildUpon().appendPath(valveManufactureId).build();
        }

        /** Read item ID value at the end of a URI */
        public static String getValveManufactureId(Uri valveManufactureUri) {
            return valveManufactureUri.getPathSegments().get(1);
        }
    }

    /**
     * Carries both a manufacturer name and a requestId reference, so a valve belongs to one
     * request.
     */
    public static class Valve implements ValveColumns, ValveManufactureReferenceColumns, RequestReferenceColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(QualityValveContract.PATH_VALVE).build();

        public static final String DEFAULT_SORT = QualityValveDatabase.Tables.VALVE + "." + _ID
                + " COLLATE LOCALIZED ASC";

        /** Matches: /valve/ */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.raltefen.valve";

        /** Matches: /valve/{_ID} */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.raltefen.valve";

        /** Builds: /valve/{_ID} */
        public static Uri buildValveUri(String valveID) {
            return CONTENT_URI.buildUpon().appendPath(valveID).build();
        }

        /** Read item ID value at the end of a URI */
        public static String getValveId(Uri valveUri) {
            return valveUri.getPathSegments().get(1);
        }
    }

    public static class ValveImage implements ValveImageColumns, ValveReferenceColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(QualityValveContract.PATH_VALVE_IMAGE).build();

        /**
         * Images sort by position, which is unique only within one valveId. Filter by valveId to
         * get a single valve's ordered list.
         */
        public static final String DEFAULT_SORT = QualityValveDatabase.Tables.VALVE_IMAGE + "."
                + ValveImageColumns.POSITION + " COLLATE LOCALIZED ASC";

        /** Matches: /valve_image/ */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.raltefen.valve_image";

        /** Matches: /valve_image/{_ID} */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.raltefen.valve_image";

        /** Builds: /valve_image/{_ID} */
        public static Uri buildValveImageUri(String valveImageId) {
            return CONTENT_URI.buildUpon().appendPath(valveImageId).build();
        }

        /** Read item ID value at the end of a URI */
        public static String getValveImageId(Uri valveImage) {
            return valveImage.getPathSegments().get(1);
        }
    }

}
