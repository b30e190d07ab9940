/*
 * Static helper for AdMob ads: a banner placed in its own floating window through WindowManager,
 * and an interstitial that is reloaded after each show. initAds must run first, because it stores
 * both ad unit ids and creates the first interstitial, and showInterstitial reads interstitial
 * without a null check. viewContainer holds the single banner window currently attached.
 * removeBanner detaches it and clears the reference, so showBanner can be called repeatedly
 * without stacking windows. windowManager is kept so removeBanner uses the same manager that added
 * the view.
 */
package com.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public final class AdManager {

    private static WindowManager.LayoutParams layoutParams;
    private static WindowManager windowManager;

    /**
     * Non-null exactly while a banner window is attached; removeBanner checks it so a second call
     * does nothing.
     */
    private static LinearLayout viewContainer = null;

    private static InterstitialAd interstitial;
    private static String admob_banner_id, admob_fullscreen_id;

    public static void removeBanner() {

        try {
            if (viewContainer != null) {
                windowManager.removeView(viewContainer);
                viewContainer = null;
            }
        } catch (Exception e) {
            // If removeView throws, viewContainer is not cleared, so the next removeBanner call
            // tries the removal again.
            e.printStackTrace();
        }
    }

    public static void showInterstitial(Activity activity) {

        // When the ad has not finished loading, the call does nothing and makes no new request.
        if (interstitial.isLoaded()) {
            interstitial.show();
            // loadInterstitial replaces the field with a new instance and requests a fresh ad for
            // the next call.
            loadInterstitial(activity);
        }

    }

    /**
     * Removes the previous banner first, so only one floating container exists at a time.
     * gravity places the window, for example TOP | CENTER_HORIZONTAL.
     */
    public static void showBanner(Activity activity, int gravity) {

        removeBanner();
        layoutParams = new WindowManager.LayoutParams();
        // WindowManager
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // 设置window type
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

        // 设置图片格式，效果为背景透明
        layoutParams.format = PixelFormat.RGBA_8888;

        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // 按传入的 gravity 放置悬浮窗口
        layoutParams.gravity = gravity;
        // 设置x、y初始值
        layoutParams.x = 0;
        layoutParams.y = 0;

        // 设置悬浮窗口长宽数据
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        // The banner sits in a LinearLayout holding a RelativeLayout, so the AdView can be centred
        // horizontally inside the window.
        viewContainer = new LinearLayout(activity.getApplicationContext());
        RelativeLayout bannerContainer = new RelativeLayout(activity.getApplicationContext());
        viewContainer.addView(bannerContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The window is attached before the AdView exists and wraps its content, so its size
        // follows the banner added below.
        windowManager.addView(viewContainer, layoutParams);

        AdView bottomAd = new AdView(activity);
        bottomAd.setAdSize(AdSize.BANNER);
        // The id is whatever initAds stored; before initAds it is null.
        bottomAd.setAdUnitId(admob_banner_id);

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        AdRequest adRequest = adBuilder.build();
        bottomAd.loadAd(adRequest);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerContainer.addView(bottomAd, param);

    }

    public static void initAds(Activity activity,
                               String admob_banner_id,
                               String admob_fullscreen_id) {

        AdManager.admob_banner_id = admob_banner_id;
        AdManager.admob_fullscreen_id = admob_fullscreen_id;
        loadInterstitial(activity);

    }

    /**
     * Each call drops the previous InterstitialAd and builds a new one with the stored fullscreen
     * id.
     */
    private static void loadInterstitial(Activity activity) {
        interstitial = new InterstitialAd(activity);
        // 設定廣告單元ID
        interstitial.setAdUnitId(admob_fullscreen_id);

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        AdRequest adRequest = adBuilder.build();
        interstitial.loadAd(adRequest);

    }

}
