/*
 * Shows the banner image that AreaActivity passes as JPEG bytes, scaled to the longer side of the
 * screen. A tap on the image opens the link stored under "big_banner_url". When the screen
 * finishes, both banner keys are removed from preferences.
 */
package com.quasaria.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.quasaria.R;
import com.quasaria.util.Utils;

public class BannerActivity extends Activity {

    public static final String EXTRA_BITMAP = "extra_bitmap";

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        ImageView ivBanner = (ImageView) findViewById(R.id.iv_banner);
        byte[] bytes = getIntent().getByteArrayExtra(EXTRA_BITMAP);
        // Requires the extra: the bytes from AreaActivity's JPEG compression are decoded back into
        // a bitmap.
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Passes the longer side, so a 1080x1920 screen gives 1920 in either orientation.
        ivBanner.setImageBitmap(Utils.scaleBitmap(bm, width > height ? width : height, true));
        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mSharedPreferences.getString("big_banner_url", "")));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing both keys stops the same banner from being shown again until new values are
        // stored. A screen that is only recreated, as on rotation, keeps them for its next copy.
        if (isFinishing()) {
            mSharedPreferences.edit().remove("big_banner_img_url")
                    .remove("big_banner_url").apply();
        }
    }

    /**
     * Has the signature a layout's android:onClick attribute needs, and it only finishes the
     * screen.
     */
    public void onClick(View view) {
        finish();
    }
}
