/*
 * Holds one stored image of a valve: its full image and thumbnail strings plus its slot number. An
 * instance is loaded from a cursor row or carried across components as a Parcel. The cursor
 * constructor, the getters and setters, and the paired writeToParcel and readFromParcel all work
 * on the same five fields.
 */
package com.raltefen.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.raltefen.provider.QualityValveContract;

public class ValveImage implements Parcelable {

    protected int valveImageId;
    protected int valveId;
    protected int position;
    protected String image;
    protected String thumbnail;

    /**
     * Expects the cursor on a valid row. Columns absent from its projection are skipped, leaving 0
     * for the ints and null for image and thumbnail.
     */
    public ValveImage(Cursor data) {

        if(data.getColumnIndex(QualityValveContract.ValveImage._ID) >= 0)
            valveImageId = data.getInt(data.getColumnIndex(QualityValveContract.ValveImage._ID));
        if(data.getColumnIndex(QualityValveContract.ValveImage.VALVE_ID) >= 0)
            valveId = data.getInt(data.getColumnIndex(QualityValveContract.ValveImage.VALVE_ID));
        if(data.getColumnIndex(QualityValveContract.ValveImage.POSITION) >= 0)
            position = data.getInt(data.getColumnIndex(QualityValveContract.ValveImage.POSITION));
        if(data.getColumnIndex(QualityValveContract.ValveImage.IMAGE) >= 0)
            image = data.getString(data.getColumnIndex(QualityValveContract.ValveImage.IMAGE));
        if(data.getColumnIndex(QualityValveContract.ValveImage.THUMBNAIL) >= 0)
            thumbnail = data.getString(data.getColumnIndex(QualityValveContract.ValveImage.THUMBNAIL));

    }

    public ValveImage() {
    }

    private ValveImage(Parcel in) {
        readFromParcel(in);
    }

    public int getValveImageId() {
        return valveImageId;
    }

    public void setValveImageId(int valveImageId) {
        this.valveImageId = valveImageId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getValveId() {
        return valveId;
    }

    public void setValveId(int valveId) {
        this.valveId = valveId;
    }

    public static final Parcelable.Creator<ValveImage> CREATOR = new Parcelable.Creator<ValveImage>() {
        @Override
        public ValveImage createFromParcel(Parcel in) {
            return new ValveImage(in);
        }

        @Override
        public ValveImage[] newArray(int size) {
            return new ValveImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(valveImageId);
        out.writeInt(valveId);
        out.writeInt(position);
        out.writeString(image);
        out.writeString(thumbnail);
    }

    /**
     * Public, so an existing instance can be refilled from a parcel; it replaces all five fields.
     */
    public void readFromParcel(Parcel in) {
        valveImageId = in.readInt();
        valveId = in.readInt();
        position = in.readInt();
        image = in.readString();
        thumbnail = in.readString();
    }
}
