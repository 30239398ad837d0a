/*
 * Holds one company row, read from a content provider cursor or rebuilt from a Parcel. The Cursor
 * constructor copies only the columns present in the projection, and the setters change fields
 * afterwards. writeToParcel and the private Parcel constructor carry all six fields in one fixed
 * order, and CREATOR is the entry point through which the platform rebuilds an instance.
 */
package com.raltefen.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.raltefen.provider.QualityValveContract;

/**
 * The technician's company, which can be passed through a Parcel.
 */
public class Company implements Parcelable {

    protected int companyId;
    protected String name;
    protected String fax;
    protected String address1;
    protected String address2;
    protected String destination;

    /**
     * Fills the fields whose columns appear in the cursor's projection; the cursor must sit on a
     * row.
     */
    public Company(Cursor data) {
        // getColumnIndex gives -1 for a column missing from the projection, so each field is read
        // only when its column exists and otherwise keeps its default. For example, a cursor
        // projecting only COMPANY_NAME yields companyId 0 and a null fax, addresses and
        // destination.
        if (data.getColumnIndex(QualityValveContract.Company._ID) >= 0)
            companyId = data.getInt(data.getColumnIndex(QualityValveContract.Company._ID));
        if (data.getColumnIndex(QualityValveContract.Company.COMPANY_NAME) >= 0)
            name = data.getString(data.getColumnIndex(QualityValveContract.Company.COMPANY_NAME));
        if (data.getColumnIndex(QualityValveContract.Company.FAX_NUMBER) >= 0)
            fax = data.getString(data.getColumnIndex(QualityValveContract.Company.FAX_NUMBER));
        if (data.getColumnIndex(QualityValveContract.Company.COMPANY_ADDRESS1) >= 0)
            address1 = data.getString(data.getColumnIndex(QualityValveContract.Company.COMPANY_ADDRESS1));
        if (data.getColumnIndex(QualityValveContract.Company.COMPANY_ADDRESS2) >= 0)
            address2 = data.getString(data.getColumnIndex(QualityValveContract.Company.COMPANY_ADDRESS2));
        if (data.getColumnIndex(QualityValveContract.Company.COMPANY_DESTINATION) >= 0)
            destination = data.getString(data.getColumnIndex(QualityValveContract.Company.COMPANY_DESTINATION));
    }

    /**
     * Leaves companyId at 0 and every string null until the setters fill them.
     */
    public Company() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, the int first and then the
     * five strings; changing the order or the count on one side only would shift every later value
     * into the wrong field.
     */
    private Company(Parcel in) {
        companyId = in.readInt();
        name = in.readString();
        fax = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        destination = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors for the Parcel to carry.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(companyId);
        out.writeString(name);
        out.writeString(fax);
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(destination);
    }
}
