/*
 * Application subclass that stores itself in a static field when created, opens a TinyDB store on
 * the application context, and turns on multidex loading before the base context is used.
 */
package com.elsatra.app;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.elsatra.app.models.Group;
import com.mukesh.tinydb.TinyDB;

import java.util.ArrayList;

public class AppiSmartGate extends MultiDexApplication {
    private ArrayList<Group> groups = new ArrayList<>();
    private Group group;
    private static AppiSmartGate singleton;
    private TinyDB tinyDB;


    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment runs in onCreate, so any caller reached
        // earlier sees null.
        singleton = this;
        tinyDB = new TinyDB(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs right after super in attachBaseContext, so the secondary dex files
        // are loaded before onCreate executes.
        MultiDex.install(this);
    }

    public static AppiSmartGate getInstance() {
        return singleton;
    }

}
