// Stand-in for the maker's ad SDK interstitial ad and its full-screen activity (com.amberweather.sdk.amberadsdk.interstitial.base)
package com.amberweather.sdk.amberadsdk.interstitial.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.amberweather.sdk.amberadsdk.interstitial.listener.AmberInterstitialAdListener

/** A loaded placeholder ad; showAd opens [AmberInterstitialActivity], whose closing reports onAdClose. */
class AmberInterstitialAd(
    private val context: Context,
    private val listener: AmberInterstitialAdListener
) {
    private var destroyed = false
    internal var activity: Activity? = null

    fun showAd() {
        if (destroyed) return
        showing = this
        context.startActivity(
            Intent(context, AmberInterstitialActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    internal fun closed() {
        activity = null
        if (!destroyed) listener.onAdClose(this)
    }

    /** Releases the ad; an open ad screen is closed without reporting. */
    fun destroy() {
        destroyed = true
        if (showing === this) showing = null
        activity?.finish()
        activity = null
    }

    internal companion object {
        var showing: AmberInterstitialAd? = null
    }
}

/** Full-screen placeholder ad with a close button; must be declared in the app's manifest. */
class AmberInterstitialActivity : Activity() {
    private var ad: AmberInterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = AmberInterstitialAd.showing?.also { it.activity = this } ?: return finish()
        AmberInterstitialAd.showing = null
        val root = FrameLayout(this).apply { setBackgroundColor(Color.DKGRAY) }
        root.addView(TextView(this).apply {
            text = "Advertisement"
            textSize = 28f
            setTextColor(Color.WHITE)
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        root.addView(Button(this).apply {
            id = android.R.id.closeButton
            text = "Close"
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setContentView(root)
    }

    /** Reported here: by now the activity beneath is resumed again. */
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) ad?.closed()
    }
}
