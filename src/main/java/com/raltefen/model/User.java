/*
 * Holds one user row, filled from a content provider cursor or rebuilt from a Parcel. The Cursor
 * constructor copies only the columns in the projection, and the setters change name, phone and
 * email later. writeToParcel and the private Parcel constructor carry userId and the three strings
 * in one fixed order, with CREATOR rebuilding the object.
 */
package com.raltefen.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.raltefen.provider.QualityValveContract;

/**
 * One user row, the technician or the purchasing agent, which can be passed through a Parcel.
 */
public class User implements Parcelable {

    protected int userId;
    protected String name;
    protected String phone;
    protected String email;

    /**
     * Fills the fields whose columns appear in the cursor's projection; the cursor must sit on a
     * row.
     */
    public User(Cursor data) {
        // getColumnIndex returns -1 for a column the projection lacks, so that field keeps its
        // default; a cursor projecting NAME and EMAIL gives userId 0 and a null phone.
        if (data.getColumnIndex(QualityValveContract.User._ID) >= 0)
            userId = data.getInt(data.getColumnIndex(QualityValveContract.User._ID));
        if (data.getColumnIndex(QualityValveContract.User.NAME) >= 0)
            name = data.getString(data.getColumnIndex(QualityValveContract.User.NAME));
        if (data.getColumnIndex(QualityValveContract.User.PHONE) >= 0)
            phone = data.getString(data.getColumnIndex(QualityValveContract.User.PHONE));
        if (data.getColumnIndex(QualityValveContract.User.EMAIL) >= 0)
            email = data.getString(data.getColumnIndex(QualityValveContract.User.EMAIL));
    }

    /**
     * Fields stay 0 or null until set.
     */
    public User() {
    }

    /**
     * Reads userId, name, phone and email in exactly writeToParcel's order; a mismatch would put
     * each value into the wrong field.
     */
    private User(Parcel in) {
        userId = in.readInt();
        name = in.readString();
        phone = in.readString();
        email = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(userId);
        out.writeString(name);
        out.writeString(phone);
        out.writeString(email);
    }
}
