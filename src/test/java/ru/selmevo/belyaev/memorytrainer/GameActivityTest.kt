/*
 * Drives GameActivity under Robolectric and checks what its game view draws, what it stores and
 * how it reacts to taps, hints and quitting. Each test starts the activity and takes the first
 * child of the content root as the game view. It reads drawings through a recording Canvas and
 * moves the paused main looper clock by hand. memorise() must run on each new level before any
 * tap, because taps aim at the positions it puts in `ordered`.
 */
package ru.selmevo.belyaev.memorytrainer

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /** What GameSurface draws: circle centres with their colours, and texts. */
    private class Frame : Canvas() {
        /**
         * Colours are stored with the alpha byte masked off, so 0xFFFF0000 is kept as 0xFF0000 and
         * tests can compare plain RGB values.
         */
        val circles = mutableListOf<Pair<PointF, Int>>()
        val texts = mutableListOf<String>()

        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            circles += PointF(cx, cy) to (paint.color and 0xFFFFFF)
        }

        /**
         * Only the text is kept; memorise() pairs circles and texts by index, so it relies on each
         * circle's number being drawn in the same order as the circles.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow records the last vibration, so `milliseconds` reflects only the most recent tap.
     */
    private val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    /**
     * Set by the create listener to the last MediaPlayer created; reading it before the activity
     * creates one throws UninitializedPropertyAccessException.
     */
    private lateinit var player: MediaPlayer
    private lateinit var activity: GameActivity
    private lateinit var surface: View
    /** The circles of the level being played, ascending by number. */
    private lateinit var ordered: List<PointF>

    @Before
    fun setUp() {
        // Gives every data source a default MediaInfo, so the shadow player accepts whatever sound
        // the activity loads.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
    }

    private fun start(intent: Intent? = null) {
        activity = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        // setup() runs the lifecycle up to resume; idle(0) then runs tasks already posted for the
        // current time without moving the clock.
        idle(0)
        surface = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    }

    /**
     * Moves the main looper clock forward and runs every task that falls due, which is how the
     * numbers' hiding delay is reached.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun frame() = Frame().also { surface.draw(it) }

    private fun tap(point: PointF) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down/up pair at the same point with zero event times counts as one tap.
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.x, point.y, 0))
        }
    }

    private val title get() = activity.supportActionBar!!.title.toString()
    /**
     * Parses the lives menu item's title, so a non-numeric title fails the test with
     * NumberFormatException.
     */
    private val lifes get() = activity.lifesNum.title.toString().toInt()

    /** Draws the new level, reads the numbers while they are shown, and waits till they hide. */
    private fun memorise() {
        val shown = frame()
        // Circles at A and B with texts "2" and "1" give pairs (A,2),(B,1), sorted to (B,1),(A,2),
        // so ordered = [B, A].
        ordered = shown.circles.map { it.first }.zip(shown.texts.map { it.toInt() })
            .sortedBy { it.second }.map { it.first }
        // Waits far longer than the 2500 ms after which levelIsBuiltAndNumbersHide finds the
        // numbers hidden.
        idle(20_000)
    }

    /** After a result, the next tap builds the next level. */
    private fun moveOn() {
        // Any tap after a result builds the next level; the corner point does not need to hit a
        // circle.
        tap(PointF(1f, 1f))
        idle(500)
        memorise()
    }

    private fun clickHint() = activity.findViewById<View>(R.id.lifes).performClick()

    private fun loseAllLives() {
        while (lifes > 0) {
            // Tapping the highest number first is always wrong on a level with two or more
            // circles, so each pass costs one life.
            tap(ordered.last())
            moveOn()
        }
    }

    @Test
    fun levelIsBuiltAndNumbersHide() {
        start()
        val shown = frame()
        assertEquals("Level 1", title)
        assertEquals(10, lifes)
        assertEquals(2, shown.circles.size)
        assertEquals(2, shown.texts.distinct().size)
        // A second draw must not rebuild the level: same centres, colours and texts.
        val redrawn = frame()
        assertEquals(shown.circles, redrawn.circles)
        assertEquals(shown.texts, redrawn.texts)
        assertFalse(activity.lifesButton.isEnabled)
        idle(2500)
        val hidden = frame()
        assertTrue(hidden.texts.isEmpty())
        // Once hidden, no numbers are drawn and every circle shares one colour.
        assertTrue(hidden.circles.all { it.second == 0xFF0000 })
        assertTrue(activity.lifesButton.isEnabled)
    }

    @Test
    fun correctOrderPassesLevelAndSavesScore() {
        start()
        memorise()
        tap(ordered[0])
        assertTrue(player.isPlaying)
        // A correct tap plays the sound and vibrates for 40 ms.
        assertEquals(40, vibrator.milliseconds)
        tap(ordered[1])
        assertTrue(frame().texts.contains("Level 1 passed"))
        // Passing level 1 saves a score of 1 under "score" in the "Settings" preferences.
        assertEquals(1, app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("score", 0))
        moveOn()
        assertEquals("Level 2", title)
        assertEquals(3, ordered.size)
    }

    @Test
    fun tapIsSilentWhenSwitchedOffOnMainScreen() {
        // The switches are turned off on the main screen and the game is started with the intent
        // that screen sends.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ImageView>(R.id.vibrateSwitcher).performClick()
        main.findViewById<ImageView>(R.id.soundSwitcher).performClick()
        main.findViewById<ImageView>(R.id.imgPlay).performClick()
        start(shadowOf(main).nextStartedActivity)
        memorise()
        tap(ordered[0])
        assertFalse(player.isPlaying)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun wrongCircleCostsLifeAndDropsLevel() {
        start()
        memorise()
        // Two passed levels reach level 3; each wrong tap then drops one level but never below 1,
        // giving 2, 1, 1.
        repeat(2) {
            ordered.forEach { tap(it) }
            moveOn()
        }
        for (expected in listOf(2, 1, 1)) {
            val before = lifes
            tap(ordered.last())
            assertEquals(before - 1, lifes)
            assertEquals(200, vibrator.milliseconds)
            assertTrue(frame().texts.contains("Wrong circle"))
            moveOn()
            assertEquals("Level $expected", title)
        }
    }

    @Test
    fun hintCostsLifeAndOpensNextCircleUnlessNoneLeft() {
        start()
        memorise()
        // A hint costs one life and shows exactly one number, the next to tap, so tapping
        // ordered[1] right after passes the level.
        clickHint()
        assertEquals(9, lifes)
        assertEquals(1, frame().texts.size)
        tap(ordered[1])
        assertTrue(frame().texts.contains("Level 1 passed"))
        moveOn()
        loseAllLives()
        // With no lives left a hint shows nothing and lives stay at 0.
        clickHint()
        assertEquals(0, lifes)
        assertTrue(frame().texts.isEmpty())
    }

    @Test
    fun wrongTapWithNoLivesLeftEndsGame() {
        start()
        memorise()
        loseAllLives()
        tap(ordered.last())
        assertTrue(frame().texts.contains("Game over"))
        // After "Game over", the next tap anywhere finishes the activity.
        tap(ordered.first())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAndUpAskBeforeQuitting() {
        start()
        // Back and Up both ask first; the negative button keeps the game, the positive one ends
        // it, and idle(0) runs the click's posted work.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(0)
        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(activity.isFinishing)
    }
}
