/*
 * Holds one contact as a serializable bean: an id, a display name, a photo string, two name
 * strings, two phone lists and raw image bytes. Each field has a plain getter and setter that
 * store and return references as given, with no checks or copies.
 */
package com.bravonor.browser.enitiy;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactsInfo implements Serializable {

    private String id, DisplayName, Photo, mShengmuName, mPingyinName;
    /**
     * The getters return these lists themselves, so a caller that changes one also changes this
     * object's state.
     */
    private ArrayList<String> mPhoneType, mPhoneList;
    /**
     * Serialized with the rest of the object, since no field is transient.
     */
    private byte[] imageData;

    public String getDisplayName() {
        return DisplayName;
    }

    public String getId() {
        return id;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getPhoto() {
        return Photo;
    }

    public ArrayList<String> getmPhoneList() {
        return mPhoneList;
    }

    public ArrayList<String> getmPhoneType() {
        return mPhoneType;
    }

    public String getmPingyinName() {
        return mPingyinName;
    }

    public String getmShengmuName() {
        return mShengmuName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    public void setmPhoneList(ArrayList<String> mPhoneList) {
        this.mPhoneList = mPhoneList;
    }

    public void setmPhoneType(ArrayList<String> mPhoneType) {
        this.mPhoneType = mPhoneType;
    }

    public void setmPingyinName(String mPingyinName) {
        this.mPingyinName = mPingyinName;
    }

    public void setmShengmuName(String mShengmuName) {
        this.mShengmuName = mShengmuName;
    }

}
