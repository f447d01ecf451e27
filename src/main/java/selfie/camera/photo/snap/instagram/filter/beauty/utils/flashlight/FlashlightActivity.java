/*
 * Full-screen flashlight screen whose switch button toggles the torch through FlashLightService.
 * On Android 6+ it first asks for camera permission, then swaps the button image, the light glow
 * and the ad panel. The light state is always read from FlashLightService.isLightScene() rather
 * than kept here, so switchLight, back handling and onDestroy all follow the service. Opening the
 * screen through onCreate or onNewIntent runs the toggle once, so arriving from the notification
 * flips the light. On exit, the service is stopped if the light is off, and the notification is
 * refreshed so its icon matches.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.flashlight;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import selfie.camera.photo.snap.instagram.filter.beauty.R;
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper;
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService;
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper;
import selfie.camera.photo.snap.instagram.filter.beauty.utils.TopFunKt;
import selfie.camera.photo.snap.instagram.filter.beauty.utils.flashlight.service.FlashLightService;

public class FlashlightActivity extends AppCompatActivity {

    private ImageView mFlashBody;
    private LinearLayout mNativeAdContainer;
    private CardView mCardView;
    private ImageView mSwitchImg, mLightImg, mFlashHead;
    private View mFlashlightView;
    /**
     * Matched in onRequestPermissionsResult to tell this request apart from any other.
     */
    private final int CAMERA_REQUEST = 100;
    /**
     * Set true by the ad-loaded callback and cleared after the ad fades in. While it is true,
     * showAd(false) leaves the container as it is.
     */
    private boolean mAdLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);
        findView();
        loadAd();
        setSystemUiVisibility();
        mSwitchImg.setOnClickListener(v -> checkPermission());
        // Returns false so the click listener still fires. Haptic feedback happens only on the
        // initial press.
        mSwitchImg.setOnTouchListener((v, event) -> {
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return false;
        });
        // Toggles straight away on open. For example, opening with the light off goes through
        // checkPermission and switchLight to keepLightOn.
        checkPermission();
        // RGB_565 uses two bytes per pixel instead of four and drops alpha. A custom target is
        // used because the image goes on a view background, not into an ImageView.
        Glide.with(this)
                .load(R.drawable.bg_flash_page)
                .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        mFlashlightView.setBackground(drawable);
                    }
                });
        Glide.with(this)
                .load(R.drawable.bg_flash_light)
                .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                .into(mLightImg);
        Glide.with(this)
                .load(R.drawable.bg_flash_body)
                .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                .into(mFlashBody);
        Glide.with(this)
                .load(R.drawable.bg_flash_head)
                .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                .into(mFlashHead);
        StatisticalWrapper.OtherEvent.flashlightPv();
    }

    private void checkPermission() {
        if(isFinishing()) return;
        // Below Android 6 the permission is granted at install, so the toggle runs directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mSwitchRunnable.run();
            return;
        }
        if (!TopFunKt.hasPermission(Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        } else{
            mSwitchRunnable.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == CAMERA_REQUEST) {
            // An empty grantResults, as when the request is interrupted, is treated like a denial
            // and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSwitchRunnable.run();
            } else {
                finish();
            }
        }
    }

    private final Runnable mSwitchRunnable = () -> switchLight();

    private void switchLight() {
        if (FlashLightService.isLightScene()) {
            keepLightOff();
        } else {
            keepLightOn();
        }
    }

    @Override
    public void onBackPressed() {
        // With the light on, the first back press only turns it off; a second press leaves the
        // screen.
        if(FlashLightService.isLightScene()) {
            keepLightOff();
        } else {
            super.onBackPressed();
        }
    }

    private void keepLightOn() {
        mSwitchImg.setImageResource(R.drawable.bg_flash_btn_on);
        showLight(true);
        showAd(false);
        FlashLightService.switchLight(this, true);
    }

    private void keepLightOff() {
        mSwitchImg.setImageResource(R.drawable.bg_flash_btn_off);
        showLight(false);
        showAd(true);
        FlashLightService.switchLight(this, false);
    }

    private void findView() {
        mFlashlightView = findViewById(R.id.flashlight_bg);
        mNativeAdContainer = findViewById(R.id.ll_native_ad_container);
        mCardView = findViewById(R.id.ll_native_ad_container_cardview);
        mSwitchImg = findViewById(R.id.img_flash_switch);
        mLightImg = findViewById(R.id.img_flash_light);
        mFlashBody = findViewById(R.id.img_flash_body);
        mFlashHead = findViewById(R.id.img_flash_head);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkPermission();
        StatisticalWrapper.OtherEvent.flashlightPv();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setSystemUiVisibility();
        }
    }

    private void setSystemUiVisibility() {
        // Re-applied whenever the window regains focus, for example after the permission dialog
        // closes, so the screen goes back to full screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Hiding only sets alpha to 0 and leaves the view VISIBLE so the layout does not shift.
     * Showing also sets VISIBLE in case the layout starts the view hidden.
     */
    private void showLight(boolean show) {
        if(show) {
            mLightImg.setVisibility(View.VISIBLE);
            mLightImg.setAlpha(1f);
        } else {
            mLightImg.setAlpha(0f);
        }
    }

    private void showAd(boolean show) {
        if(show) {
            // Fades in only once the ad card holds a child, meaning an ad view has been placed in
            // it.
            if (mCardView.getChildCount() > 0) {
                ObjectAnimator.ofFloat(mNativeAdContainer, "alpha", 0f, 1f).setDuration(200).start();
                mAdLoaded = false;
            }
        } else {
            if (!mAdLoaded && mNativeAdContainer.getAlpha() > 0f) {
                ObjectAnimator.ofFloat(mNativeAdContainer, "alpha", 1f, 0f).setDuration(200).start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A light left on keeps running after the screen closes. If it is off, the service is
        // stopped. update rebuilds the notification so its flashlight icon shows the current
        // state.
        if(!FlashLightService.isLightScene()) {
            FlashLightService.stop(this);
        }
        NotificationService.update(this);
        super.onDestroy();
    }

    /**
     * If the ad arrives while the light is on, it is not shown until the light is next turned off.
     */
    private void loadAd() {
        mAdLoaded = false;
        AdWrapper.NativeAd.FlashlightNativeAd nativeAdHelper = new AdWrapper.NativeAd.FlashlightNativeAd();
        nativeAdHelper.loadAd(mCardView, false);
        nativeAdHelper.setOnNativeAdLoadedCallback(() -> {
            mAdLoaded = true;
            if (!FlashLightService.isLightScene()) {
                showAd(true);
            }
        });
    }
}
