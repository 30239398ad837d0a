/*
 * Holds one quote request row, filled from a content provider cursor or rebuilt from a Parcel. The
 * Cursor constructor copies only the columns in the projection. writeToParcel and the private
 * Parcel constructor carry id, requestId and requestNumber in one fixed order, and CREATOR is how
 * the platform rebuilds an instance.
 */
package com.raltefen.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.raltefen.provider.QualityValveContract;

/**
 * One quote request row, keyed by requestId, which can be passed through a Parcel.
 */
public class Request implements Parcelable {

    protected int id;
    protected long requestId;
    protected String requestNumber;

    /**
     * Fills the fields whose columns appear in the cursor's projection; the cursor must sit on a
     * row.
     */
    public Request(Cursor data) {
        // A column absent from the projection has index -1 and is skipped, leaving its field at 0
        // or null; for example, projecting only REQUEST_NUMBER leaves id and requestId at 0.
        if (data.getColumnIndex(QualityValveContract.Request._ID) >= 0)
            id = data.getInt(data.getColumnIndex(QualityValveContract.Request._ID));
        if (data.getColumnIndex(QualityValveContract.Request.REQUEST_ID) >= 0)
            requestId = data.getLong(data.getColumnIndex(QualityValveContract.Request.REQUEST_ID));
        if (data.getColumnIndex(QualityValveContract.Request.REQUEST_NUMBER) >= 0)
            requestNumber = data.getString(data.getColumnIndex(QualityValveContract.Request.REQUEST_NUMBER));
    }

    public Request() {
    }

    /**
     * Must read int, long, string in the order writeToParcel writes them; reading requestId as an
     * int would misalign every value after it.
     */
    private Request(Parcel in) {
        id = in.readInt();
        requestId = in.readLong();
        requestNumber = in.readString();
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeLong(requestId);
        out.writeString(requestNumber);
    }
}
