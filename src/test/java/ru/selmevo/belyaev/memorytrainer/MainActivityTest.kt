/*
 * Checks the main screen under Robolectric: the best score, the play button and the two switches,
 * whose state lives in the same "Settings" preferences the game reads. Robolectric gives each test
 * a fresh application, so those preferences start empty unless a test writes them first. Icons are
 * identified by the drawable resource id each ImageView was created from.
 */
package ru.selmevo.belyaev.memorytrainer

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun launcherIntentStartsMainScreen() {
        // Resolves whatever activity the manifest marks as launcher; the !! fails the test if
        // there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val tvBest = activity.findViewById<TextView>(R.id.tvBest)
        for (id in listOf(R.id.imgPlay, R.id.vibrateSwitcher, R.id.soundSwitcher, R.id.adView)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        // Only the visibility checks above can fail; the printed line is for the log.
        println("${activity.javaClass.simpleName} is up; best score shown: ${tvBest.text}")
    }

    @Test
    fun mainScreenShowsBestScoreAndSavedSwitches() {
        // commit() writes synchronously, so the value is in place before the activity reads it.
        prefs.edit().putBoolean("vibration", false).commit()
        val activity = start().get()
        assertEquals("0", activity.findViewById<TextView>(R.id.tvBest).text.toString())
        assertEquals(R.drawable.btn_play, icon(activity.findViewById(R.id.imgPlay)))
        assertEquals(R.drawable.vibrate_img_off, icon(activity.findViewById(R.id.vibrateSwitcher)))
        assertEquals(R.drawable.sound_img, icon(activity.findViewById(R.id.soundSwitcher)))
        // A non-null request means the activity called loadAd on the banner.
        assertNotNull(activity.findViewById<AdView>(R.id.adView).request)
    }

    private fun assertTapsToggle(id: Int, key: String, on: Int, off: Int) {
        val switcher = start().get().findViewById<ImageView>(id)
        switcher.performClick()
        assertEquals(off, icon(switcher))
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check instead of passing.
        assertFalse(prefs.getBoolean(key, true))
        switcher.performClick()
        assertEquals(on, icon(switcher))
        assertTrue(prefs.getBoolean(key, false))
    }

    @Test
    fun vibrationSwitchTogglesOffAndOn() =
        assertTapsToggle(R.id.vibrateSwitcher, "vibration", R.drawable.vibrate_img, R.drawable.vibrate_img_off)

    @Test
    fun soundSwitchTogglesOffAndOn() =
        assertTapsToggle(R.id.soundSwitcher, "sound", R.drawable.sound_img, R.drawable.sound_img_off)

    @Test
    fun playStartsGame() {
        val activity = start().get()
        activity.findViewById<ImageView>(R.id.imgPlay).performClick()
        assertEquals(GameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun bestScoreSavedInBackgroundShowsOnResume() {
        val controller = start()
        controller.pause().stop()
        // The score is written while the activity is stopped, so the check proves the shown value
        // is refreshed on restart, start or resume and not only on create.
        prefs.edit().putInt("score", 7).commit()
        controller.restart().start().resume()
        assertEquals("7", controller.get().findViewById<TextView>(R.id.tvBest).text.toString())
    }
}
