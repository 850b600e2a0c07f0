// Plain stand-in for the host app's environment provider (the host is not part of this app): answers
// call("getCurrentEnv") and call("getCurrentEnvironment") from the state it holds; null when that is unset.
package com.meta.mgsipchost.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * call() answers the two environment methods from the static fields, both under the key
 * "currentEnv" (int or String); any other method, or an unset field, gives null, and the other
 * provider operations do nothing.
 */
public class CpEnvProvider extends ContentProvider {

    public static Integer currentEnv;
    public static String currentEnvironment;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final Bundle result = new Bundle();
        if ("getCurrentEnv".equals(method) && currentEnv != null) {
            result.putInt("currentEnv", currentEnv);
        } else if ("getCurrentEnvironment".equals(method) && currentEnvironment != null) {
            result.putString("currentEnv", currentEnvironment);
        } else {
            return null;
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
