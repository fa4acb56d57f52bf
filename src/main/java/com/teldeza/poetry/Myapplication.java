/*
 * Stores the AssetManager statically at startup so Tools can open assets without a Context.
 */
package com.teldeza.poetry;

import android.app.Application;
import android.content.res.AssetManager;

public class Myapplication extends Application {
    public static AssetManager am;

    @Override
    public void onCreate() {
        super.onCreate();
        am=getAssets();

    }
}
