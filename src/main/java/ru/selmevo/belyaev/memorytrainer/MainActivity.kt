/*
 * Main menu screen: it loads a banner ad, prepares an interstitial ad, shows the best score and
 * toggles the vibration and sound settings. All state lives in the private "Settings" preferences
 * under the keys "score", "vibration" and "sound". The two flags default to true and the score
 * defaults to 0. onCreate must run first, because it assigns every lateinit field the other
 * methods use. onResume refreshes the score display, and startGame launches GameActivity.
 */
package ru.selmevo.belyaev.memorytrainer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.io.File

class MainActivity: AppCompatActivity() {

    /**
     * These fields are assigned only in onCreate, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vibrateSwitcher: ImageView
    private lateinit var soundSwitcher: ImageView
    private lateinit var tvBest: TextView
    private lateinit var imgPlay: ImageView
    private lateinit var sPref: SharedPreferences
    private lateinit var mAdView: AdView
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        MobileAds.initialize(this, getString(R.string.admob_app_id))
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder()
                        .build()
        mAdView.loadAd(adRequest)

        // The interstitial is requested once per activity creation, and startGame shows it only if
        // loading has finished by then.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_ad_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())


        vibrateSwitcher = findViewById(R.id.vibrateSwitcher)
        soundSwitcher = findViewById(R.id.soundSwitcher)
        tvBest = findViewById(R.id.tvBest)
        val typeface = Typeface.createFromAsset(assets, "fonts/futura.ttf")
        tvBest.typeface = typeface
        imgPlay = findViewById(R.id.imgPlay)
        imgPlay.setImageResource(R.drawable.btn_play)
        sPref = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val f = File("data/data/$packageName")

        // reset the best score when the app data directory is missing
        if (!f.exists()) {
            val ed = sPref.edit()
            ed.putInt("score", 0)
            ed.apply()
        }

        // switching vibrate switcher image
        val isVibration = sPref.getBoolean("vibration", true)
        if (isVibration) {
            vibrateSwitcher.setImageResource(R.drawable.vibrate_img)
        } else {
            vibrateSwitcher.setImageResource(R.drawable.vibrate_img_off)
        }

        // switching sound switcher image
        val isSound = sPref.getBoolean("sound", true)
        if (isSound) {
            soundSwitcher.setImageResource(R.drawable.sound_img)
        } else {
            soundSwitcher.setImageResource(R.drawable.sound_img_off)
        }

    }

    override fun onResume() {
        super.onResume()
        // The score is reread on every resume, not just at creation, so a value saved while
        // another screen was in front appears on return.
        val score = sPref.getInt("score", 0)
        tvBest.text = score.toString()
    }

    /**
     * Reads the flag with the same default of true that onCreate uses, so with no stored key the
     * first tap turns vibration off. The view is force-unwrapped and cast, so it must be a
     * non-null ImageView.
     */
    fun switchVibro(view: View?) {
        val img = view!! as ImageView
        val editor = sPref.edit()
        if (sPref.getBoolean("vibration", true)) {
            img.setImageResource(R.drawable.vibrate_img_off)
            editor.putBoolean("vibration", false)
            editor.apply()
        } else {
            img.setImageResource(R.drawable.vibrate_img)
            editor.putBoolean("vibration", true)
            editor.apply()
        }
    }

    /**
     * Mirrors switchVibro for the "sound" key: a stored true (or no key) becomes false with the
     * off image, and false becomes true.
     */
    fun switchSound(view: View?) {
        val img = view!! as ImageView
        val editor = sPref.edit()
        if (sPref.getBoolean("sound", true)) {
            img.setImageResource(R.drawable.sound_img_off)
            editor.putBoolean("sound", false)
            editor.apply()
        } else {
            img.setImageResource(R.drawable.sound_img)
            editor.putBoolean("sound", true)
            editor.apply()
        }
    }

    fun startGame(view: View?) {

        // When the interstitial has not loaded yet it is skipped, and the game starts without an
        // ad.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }

        // GameActivity is started whether or not an ad was shown.
        val intent = Intent(this, GameActivity::class.java)
        startActivity(intent)
    }

}
