/*
 * Holds a user's profile for Realm storage: identifiers, contact and identity details, a joined
 * date, a selfie image string and an integer state. Its accessors do no checks, so any value,
 * including null, is kept as given.
 */
package com.velretro.mtnaccess.model;

import io.realm.RealmObject;

import java.io.Serializable;

public class MTNUser extends RealmObject implements Serializable {

    private String name;
    private String icryptoUserId;
    private String email;
    private String dateJoined;
    /**
     * A primitive int, so a new user reads 0 until setState stores another value.
     */
    private int state;
    private String selfieImg;
    private String givenName;
    private String familyName;
    private String telephoneNumber;
    private String identityNo;
    private String contractor;

    /**
     * Spells out the icryptoUserId field name for Realm queries that name fields as strings, so it
     * must change if that field is renamed.
     */
    public static final String PROPERTY_icryptoUserId = "icryptoUserId";

    public MTNUser() {
    }

    public String getEmail() {
        return email;
    }

    public String getDateJoined() {
        return dateJoined;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDateJoined(String dateJoined) {
        this.dateJoined = dateJoined;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setSelfieImg(String selfieImg) {
        this.selfieImg = selfieImg;
    }

    public String getSelfieImg() {
        return selfieImg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIcryptoUserId(String icryptoUserId) {
        this.icryptoUserId = icryptoUserId;
    }

    public String getIcryptoUserId() {
        return icryptoUserId;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public void setIdentityNo(String identityNo) {
        this.identityNo = identityNo;
    }

    public void setContractor(String contractor) {
        this.contractor = contractor;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public String getIdentityNo() {
        return identityNo;
    }

    public String getContractor() {
        return contractor;
    }

    @Override
    public String toString() {
        // Joins name, telephone number, identity number, contractor and icryptoUserId with commas;
        // a null prints "null", so a user with only name "A" set gives "A,null,null,null,null".
        // Email, given and family names, dateJoined, state and selfie are left out.
        return name + "," + telephoneNumber + "," +identityNo + "," + contractor + "," + icryptoUserId;
    }
}
