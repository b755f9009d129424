// Stand-in for the phone's contacts provider (authority com.android.contacts): answers PhoneLookup
// queries with DISPLAY_NAME from a small address book that its caller fills with addContact().
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;

public class ContactsProvider extends ContentProvider {
    private final HashMap<String, String> mNames = new HashMap<String, String>();

    public void addContact(String number, String name) {
        mNames.put(number, name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://com.android.contacts/phone_lookup/<number>
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
        // Only the exact number finds a name, and projection, selection and sort order go unused,
        // while the real provider matches numbers loosely and honours them.
        String name = mNames.get(uri.getLastPathSegment());
        if (name != null) {
            cursor.addRow(new Object[]{name});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
