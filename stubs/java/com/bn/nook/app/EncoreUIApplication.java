/*
 * Stand-in for the device platform library's UI application base: keeps the application
 * context for static look-ups and wires the cover-image downloader of ProductView.
 */
package com.bn.nook.app;

import android.app.Application;
import android.content.Context;

import com.bn.nook.widget.ProductView;

public class EncoreUIApplication extends Application {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    protected void setProductViewImageDownloader(Context context) {
        ProductView.setImageDownloader(context);
    }
}
