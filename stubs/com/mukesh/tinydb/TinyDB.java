/*
 * Stand-in for the TinyDB helper (com.mukesh.tinydb), which no package registry serves. Called
 * members only: the app creates it and keeps it, and reads nothing from it.
 */
package com.mukesh.tinydb;

import android.content.Context;

public class TinyDB {

    public TinyDB(Context appContext) {
    }
}
