/*
 * Shows an intro image gallery whose picture set depends on a boolean stored in another installed
 * package's default preferences, reached through createPackageContext. When that flag is false,
 * the new-user images are shown. When it is true, or the package is absent, the update images are
 * shown, and if the context exists its discovery.db is deleted on a background thread. Tapping
 * done records the intro as viewed, sets the flag in the other package, cancels that package's
 * upgrade notification and closes; later only closes. The activity finishes whenever it is paused.
 */
package com.bn.nook.community;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.social.common.core.SocialActivity;
import com.bn.nook.widget.ImageGallery;

public class IntroActivity extends SocialActivity
  implements View.OnClickListener {
  private static final String TAG = IntroActivity.class.getSimpleName();

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFormat(PixelFormat.RGBA_8888);
    setContentView(R.layout.intro);
    findViewById(R.id.later).setOnClickListener(this);
    findViewById(R.id.done).setOnClickListener(this);
    Context ctx = getSocialContext();
    // Defaults to true, so a missing package context selects the update image set.
    boolean introViewed = true;
    if (ctx != null)
    {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
      introViewed = sp.getBoolean(SocialUtil.OLD_LENDME_APP_USED, false);
    }
    android.content.res.TypedArray ta;
    if (!introViewed) {
      ta = getResources().obtainTypedArray(R.array.intro_images_new);
    }
    else
    {
      ta = getResources().obtainTypedArray(R.array.intro_images_update);
      if (ctx != null)
      {
        final Context oldSocialContext = ctx;
        // Runs on its own thread so the file deletion stays off the UI thread; nothing waits for
        // it to finish.
        new Thread(new Runnable()
        {
          public void run()
          {
            oldSocialContext.deleteDatabase("discovery.db");
          }
        }).start();
      }
    }
    ImageGallery gallery = (ImageGallery)findViewById(R.id.gallery);
    gallery.setAdapter(new ImageAdapter(this, ta));
  }

  private Context getSocialContext() {
    Context ctx = null;
    // Returns null when the package is not installed, and every caller checks for that before use.
    try {
      ctx = new ContextWrapper(this).createPackageContext("com.bn.nook.social", Context.CONTEXT_IGNORE_SECURITY);
    }
    catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "Package not found!");
    }
    return ctx;
  }

  public void onPause()
  {
    super.onPause();
    // Finishing on pause means leaving the screen closes it rather than keeping it in the back
    // stack.
    finish();
  }

  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
    case R.id.done:
      setResult(RESULT_OK);
      // Records the viewed state in this app's own preferences, separately from the other
      // package's flag below.
      SharedPreferencesHelper.setIntroScreenViewed(this, true);
      Context ctx = getSocialContext();
      if (ctx != null)
      {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Same key that onCreate reads; with true there, the next onCreate picks
        // intro_images_update.
        sp.edit().putBoolean(SocialUtil.OLD_LENDME_APP_USED, true).commit();
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the upgrade notification through the other package's context once the intro is
        // done.
        nm.cancel(SocialUtil.LENDME_UPGRADE_NOTIFICATION);
      }
      finish();
      break;
    // Both buttons return RESULT_OK; only done records the intro as viewed.
    case R.id.later:
      setResult(RESULT_OK);
      finish();
    }
  }

  public class ImageAdapter extends BaseAdapter
  {
    private final Context mContext;
    private final android.content.res.TypedArray mTypedArray;

    public ImageAdapter(Context c, TypedArray ta)
    {
      this.mContext = c;
      this.mTypedArray = ta;
    }

    public int getCount() {
      // One gallery item per entry in the typed array.
      return this.mTypedArray.length();
    }

    public Object getItem(int position) {
      return Integer.valueOf(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses the recycled ImageView when the gallery passes one in; otherwise a new one is
      // created.
      ImageView iv = (ImageView)convertView;
      if (iv == null)
        iv = new ImageView(this.mContext);
      iv.setImageDrawable(this.mTypedArray.getDrawable(position));
      return iv;
    }
  }
}
