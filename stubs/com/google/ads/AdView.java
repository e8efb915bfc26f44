/*
 * Stand-in for the ad SDK's banner view: ad services are not rebuilt here. It shows a plain
 * banner-sized placeholder, one solid colour with the word "Ad", and fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Does nothing here, unlike the SDK's AdView, which releases the ad it holds.
     */
    public void destroy() {
    }
}
