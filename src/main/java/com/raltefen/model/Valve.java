/*
 * Holds one valve record as plain fields, built either from a database cursor row or from a Parcel
 * so it can travel between Android components. The Cursor constructor copies only the columns
 * present in the cursor, and the getters and setters expose each field. writeToParcel and
 * readFromParcel serialize the same eleven fields in one fixed order. CREATOR rebuilds instances
 * from a Parcel through the private Parcel constructor.
 */
package com.raltefen.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.raltefen.provider.QualityValveContract;

public class Valve implements Parcelable {

    protected int valveId;
    protected long requestId;
    protected String manufacture;
    protected String size;
    protected String modelNumber;
    protected String serialNumber;
    protected String setPressure;
    protected String trimCode;
    protected String shopNumber;
    protected String listOfParts;
    protected String specialInstructions;

    /**
     * Reads from the row the cursor currently points at, so the caller must move it to a valid row
     * first. Each column is copied only when getColumnIndex finds it (index 0 or more). A
     * projection without, say, serialNumber leaves that field null, and a missing numeric column
     * leaves 0.
     */
    public Valve(Cursor data) {

        if(data.getColumnIndex(QualityValveContract.Valve._ID) >= 0)
            valveId = data.getInt(data.getColumnIndex(QualityValveContract.Valve._ID));
        // The requestId and manufacture names come from the reference-column interfaces that the
        // contract's Valve class implements, so they match the valve table's foreign-key columns.
        if(data.getColumnIndex(QualityValveContract.Valve.REQUEST_ID) >= 0)
            requestId = data.getLong(data.getColumnIndex(QualityValveContract.Valve.REQUEST_ID));
        if(data.getColumnIndex(QualityValveContract.Valve.MANUFACTURE) >= 0)
            manufacture = data.getString(data.getColumnIndex(QualityValveContract.Valve.MANUFACTURE));
        if(data.getColumnIndex(QualityValveContract.Valve.SIZE) >= 0)
            size = data.getString(data.getColumnIndex(QualityValveContract.Valve.SIZE));
        if(data.getColumnIndex(QualityValveContract.Valve.MODEL_NUMBER) >= 0)
            modelNumber = data.getString(data.getColumnIndex(QualityValveContract.Valve.MODEL_NUMBER));
        if(data.getColumnIndex(QualityValveContract.Valve.SERIAL_NUMBER) >= 0)
            serialNumber = data.getString(data.getColumnIndex(QualityValveContract.Valve.SERIAL_NUMBER));
        if(data.getColumnIndex(QualityValveContract.Valve.SET_PRESSURE) >= 0)
            setPressure = data.getString(data.getColumnIndex(QualityValveContract.Valve.SET_PRESSURE));
        if(data.getColumnIndex(QualityValveContract.Valve.TRIM_CODE) >= 0)
            trimCode = data.getString(data.getColumnIndex(QualityValveContract.Valve.TRIM_CODE));
        if(data.getColumnIndex(QualityValveContract.Valve.SHOP_NUMBER) >= 0)
            shopNumber = data.getString(data.getColumnIndex(QualityValveContract.Valve.SHOP_NUMBER));
        if(data.getColumnIndex(QualityValveContract.Valve.LIST_OF_PARTS) >= 0)
            listOfParts = data.getString(data.getColumnIndex(QualityValveContract.Valve.LIST_OF_PARTS));
        if(data.getColumnIndex(QualityValveContract.Valve.SPECIAL_INSTRUCTION) >= 0)
            specialInstructions = data.getString(data.getColumnIndex(QualityValveContract.Valve.SPECIAL_INSTRUCTION));

    }

    /**
     * Leaves every numeric field 0 and every string null; values are filled in afterwards through
     * the setters.
     */
    public Valve() {
    }

    public int getValveId() {
        return valveId;
    }

    public void setValveId(int valveId) {
        this.valveId = valveId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public String getManufacture() {
        return manufacture;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSetPressure() {
        return setPressure;
    }

    public void setSetPressure(String setPressure) {
        this.setPressure = setPressure;
    }

    public String getTrimCode() {
        return trimCode;
    }

    public void setTrimCode(String trimCode) {
        this.trimCode = trimCode;
    }

    public String getShopNumber() {
        return shopNumber;
    }

    public void setShopNumber(String shopNumber) {
        this.shopNumber = shopNumber;
    }

    public String getListOfParts() {
        return listOfParts;
    }

    public void setListOfParts(String listOfParts) {
        this.listOfParts = listOfParts;
    }

    public String getSpecialInstructions() {
        return specialInstructions;
    }

    public void setSpecialInstructions(String specialInstructions) {
        this.specialInstructions = specialInstructions;
    }

    /**
     * Required by Parcelable: Android calls createFromParcel to rebuild a Valve and newArray to
     * size arrays of them when unparcelling.
     */
    public static final Parcelable.Creator<Valve> CREATOR = new Parcelable.Creator<Valve>() {
        @Override
        public Valve createFromParcel(Parcel in) {
            return new Valve(in);
        }

        @Override
        public Valve[] newArray(int size) {
            return new Valve[size];
        }
    };

    /**
     * Private so that Parcel-based creation goes through CREATOR.
     */
    private Valve(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(valveId);
        out.writeLong(requestId);
        out.writeString(manufacture);
        out.writeString(size);
        out.writeString(modelNumber);
        out.writeString(serialNumber);
        out.writeString(setPressure);
        out.writeString(trimCode);
        out.writeString(shopNumber);
        out.writeString(listOfParts);
        out.writeString(specialInstructions);
    }

    /**
     * Overwrites all eleven fields from the parcel's current position, so it also works on an
     * existing instance; nulls written by writeString come back as null.
     */
    public void readFromParcel(Parcel in) {
        valveId = in.readInt();
        requestId = in.readLong();
        manufacture = in.readString();
        size = in.readString();
        modelNumber = in.readString();
        serialNumber = in.readString();
        setPressure = in.readString();
        trimCode = in.readString();
        shopNumber = in.readString();
        listOfParts = in.readString();
        specialInstructions = in.readString();
    }
}
