package com.brineto.gossip.helper;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.brineto.gossip.utils.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the phone numbers of the address book for the contact picker.
 */
public class ContactHelper {

    /**
     * Every phone number of the address book with its contact name, sorted by letter A-Z with '#'
     * (names that start with no letter) last. Blocking: call it off the UI thread.
     */
    public static List<SortModel> getContacts() {
        List<SortModel> contacts = new ArrayList<SortModel>();
        // The sort key holds the pinyin of Chinese names, so it gives their letter too.
        Cursor cursor = App.get().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY}, null, null,
                Phone.SORT_KEY_PRIMARY);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                SortModel model = new SortModel();
                model.name = cursor.getString(0);
                model.number = cursor.getString(1);
                String key = cursor.getString(2);
                model.sortLetters = getSortLetter(TextUtils.isEmpty(key) ? model.name : key);
                contacts.add(model);
            }
        } finally {
            cursor.close();
        }
        // Stable: within a letter the provider's sort-key order stays.
        Collections.sort(contacts, new Comparator<SortModel>() {
            @Override
            public int compare(SortModel a, SortModel b) {
                if (a.sortLetters.equals(b.sortLetters)) {
                    return 0;
                }
                if ("#".equals(a.sortLetters)) {
                    return 1;
                }
                if ("#".equals(b.sortLetters)) {
                    return -1;
                }
                return a.sortLetters.compareTo(b.sortLetters);
            }
        });
        return contacts;
    }

    private static String getSortLetter(String s) {
        String t = s == null ? "" : s.trim();
        char c = t.isEmpty() ? '#' : Character.toUpperCase(t.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /**
     * One phone number of a contact. Equal when the numbers are equal.
     */
    public static class SortModel implements Parcelable {
        public String name;
        public String number;
        /** Upper-case letter of the side bar section, or "#". */
        public String sortLetters;

        @Override
        public boolean equals(Object o) {
            return o instanceof SortModel && TextUtils.equals(number, ((SortModel) o).number);
        }

        @Override
        public int hashCode() {
            return number == null ? 0 : number.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(number);
            dest.writeString(sortLetters);
        }

        public static final Creator<SortModel> CREATOR = new Creator<SortModel>() {
            @Override
            public SortModel createFromParcel(Parcel source) {
                SortModel model = new SortModel();
                model.name = source.readString();
                model.number = source.readString();
                model.sortLetters = source.readString();
                return model;
            }

            @Override
            public SortModel[] newArray(int size) {
                return new SortModel[size];
            }
        };
    }
}
