/*
 * Holds the fields of a ZXing AddressBookParsedResult and writes them to and reads them from a
 * Parcel, so a scanned contact can travel in an Intent. The Parcel constructor must read the
 * fields in the same order writeToParcel writes them: names, phone numbers, phone types, e-mails,
 * title, organization.
 */
package com.google.zxing.client.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scanned vCard (ZXing's AddressBookParsedResult) in a form that travels in an Intent to the
 * vCard screen: names, phone numbers with their types (WORK, CELL, HOME ...), e-mails, job title
 * and organization.
 */
public final class MideaAddressBookParsedResult extends ParsedResult implements Parcelable {

    private final String[] names;
    private final String[] phoneNumbers;
    private final String[] phoneTypes;
    private final String[] emails;
    private final String title;
    private final String org;

    public MideaAddressBookParsedResult(AddressBookParsedResult result) {
        super(ParsedResultType.ADDRESSBOOK);
        this.names = result.getNames();
        this.phoneNumbers = result.getPhoneNumbers();
        this.phoneTypes = result.getPhoneTypes();
        this.emails = result.getEmails();
        this.title = result.getTitle();
        this.org = result.getOrg();
    }

    private MideaAddressBookParsedResult(Parcel in) {
        super(ParsedResultType.ADDRESSBOOK);
        names = in.createStringArray();
        phoneNumbers = in.createStringArray();
        phoneTypes = in.createStringArray();
        emails = in.createStringArray();
        title = in.readString();
        org = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object from a Parcel.
     */
    public static final Creator<MideaAddressBookParsedResult> CREATOR = new Creator<MideaAddressBookParsedResult>() {
        @Override
        public MideaAddressBookParsedResult createFromParcel(Parcel in) {
            return new MideaAddressBookParsedResult(in);
        }

        @Override
        public MideaAddressBookParsedResult[] newArray(int size) {
            return new MideaAddressBookParsedResult[size];
        }
    };

    public String[] getNames() {
        return names;
    }

    public String[] getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * The type of each phone number, at the same index; an entry may be null.
     */
    public String[] getPhoneTypes() {
        // Without stored types the caller still gets one slot per number, so 3 numbers give {null,
        // null, null}. If both arrays are null, the result is null.
        if (phoneTypes == null && phoneNumbers != null) {
            return new String[phoneNumbers.length];
        }
        return phoneTypes;
    }

    public String[] getEmails() {
        return emails;
    }

    public String getTitle() {
        return title;
    }

    public String getOrg() {
        return org;
    }

    @Override
    public String getDisplayResult() {
        // The order is names, title, org, numbers, e-mails, and phone types are left out.
        // ParsedResult.maybeAppend skips null values.
        StringBuilder result = new StringBuilder(100);
        maybeAppend(names, result);
        maybeAppend(title, result);
        maybeAppend(org, result);
        maybeAppend(phoneNumbers, result);
        maybeAppend(emails, result);
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeStringArray also accepts null, which createStringArray reads back as null, so
        // absent arrays survive the round trip.
        dest.writeStringArray(names);
        dest.writeStringArray(phoneNumbers);
        dest.writeStringArray(phoneTypes);
        dest.writeStringArray(emails);
        dest.writeString(title);
        dest.writeString(org);
    }
}
