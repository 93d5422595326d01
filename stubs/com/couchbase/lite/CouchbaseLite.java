/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

/** Library set-up: the app's files folder is where a configuration without a directory puts its databases. */
public final class CouchbaseLite {
    static volatile File defaultDirectory;

    private CouchbaseLite() {
    }

    public static void init(Context context) {
        defaultDirectory = context.getFilesDir();
    }
}
