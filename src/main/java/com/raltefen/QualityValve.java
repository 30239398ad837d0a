/*
 * Application subclass that only forwards creation to the framework and adds no setup.
 */
package com.raltefen;

import android.app.Application;

public class QualityValve extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
