/*
 * Runs a number-memory game as a custom View: each level places numbered circles on a grid, shows
 * the numbers for a delay, then hides them, and the player must tap them in ascending order.
 * onDraw builds a level lazily once layout size is known, and touches go through elementTouched,
 * which checks a tap against the next expected number or, after a game over, moves the level up or
 * down and schedules a rebuild. The flags newLevel, levelBuilt, gameOver and gameResult drive that
 * cycle, while the host activity's menu items display and spend lives.
 */
package ru.selmevo.belyaev.memorytrainer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View

import com.google.android.gms.ads.InterstitialAd

import kotlin.math.ln
import kotlin.math.sqrt

class GameSurface(context: Context) : View(context) {

    private val paintBackground = Paint()
    private val paintActiveCircle = Paint()
    private val paintInactiveCircle = Paint()
    private val paintText = Paint()
    /**
     * Numbers still to tap, in ascending order; the first element is the next correct one and is
     * removed on each correct tap.
     */
    private val listOfNumbers = mutableListOf<Int>()
    private var level = 1
    /**
     * Starts at 10; a value below zero means the game is lost, and the next tap then finishes the
     * activity.
     */
    private var lifes = 10
    /**
     * True from the end of a round until the reveal delay of the next level passes; touches are
     * ignored meanwhile.
     */
    private var newLevel = true
    /**
     * Stops onDraw from rebuilding the same level on every redraw.
     */
    private var levelBuilt = false
    private var gameOver = false
    private var gameResult = false
    private var maxNumber = 6
    /**
     * Grid cells per row, set from the level in createCircleObjects; it is zero before that, so
     * calculateCircleCenters must not run earlier.
     */
    private var scale = 0
    private val listOfCircles = mutableListOf<CircleModel>()
    private var mInterstitialAd: InterstitialAd? = null
    private var typeface: Typeface? = null
    /**
     * Highest level passed in this view's lifetime, compared with highScore loaded from
     * preferences.
     */
    private var maxResult = 0
    private var highScore = 0
    private var menu: Menu? = null
    private lateinit var lifesNum: MenuItem
    private lateinit var lifesButton: MenuItem
    private var activity: GameActivity
    private val soundPlayer: MediaPlayer
    private val isVibration: Boolean
    private val isSound: Boolean
    private val sPref: SharedPreferences


    init {
        paintBackground.style = Paint.Style.FILL
        paintBackground.color = Color.parseColor("#282828")
        paintActiveCircle.color = Color.parseColor("#FF0000")
        paintInactiveCircle.color = Color.parseColor("#585858")
        paintActiveCircle.style = Paint.Style.FILL //fill in the figure
        paintInactiveCircle.style = Paint.Style.FILL //fill in the figure
        paintInactiveCircle.strokeWidth = 10f
        paintText.color = Color.WHITE
        paintText.textAlign = Paint.Align.CENTER
        typeface = Typeface.createFromAsset(context.assets, "fonts/roboto.ttf")
        paintText.typeface = typeface
        // The cast throws unless the view is created by GameActivity.
        activity = context as GameActivity

        soundPlayer = MediaPlayer.create(context, R.raw.circletap)

        sPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        isVibration = sPref.getBoolean("vibration", true)
        isSound = sPref.getBoolean("sound", true)
        // Settings are read once here, so changes take effect only in a newly created view.
        highScore = sPref.getInt("score", 0)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only ACTION_UP counts as a tap; returning true for every event keeps the gesture's later
        // events, including the up event, coming to this view.
        when (event!!.action) {
            MotionEvent.ACTION_UP -> {
                elementTouched(event.x, event.y)
            }
        }
        return true
    }

    /**
     * Callers must pass the circle whose number equals listOfNumbers.first(). Inactive circles are
     * drawn with their number, so this reveals it. When the list empties the level is won, and a
     * roll of 1 or 5 out of 1..6 (two chances in six) grants two lives.
     */
    private fun openCircle(circle: CircleModel) {
        circle.isActive = false
        if(isSound) soundPlayer.start()
        listOfNumbers.removeAt(0)
        if (listOfNumbers.isEmpty()) {
            lifesButton.isEnabled = false
            gameResult = true
            gameOver = true
            val addLifes = (1..6).shuffled().first()
            if (addLifes == 1 || addLifes == 5) {
                lifes += 2
                lifesNum.title = lifes.toString()
            }
        }
    }

    private fun elementTouched(x: Float, y: Float) {
        if (!newLevel) {
            if (!gameOver) {
                var clickedCircle: CircleModel? = null
                // Hit test takes the first circle whose centre lies within its radius of the touch
                // point.
                for (circle in listOfCircles) {
                    val dist = sqrt(
                        (circle.x - x) * (circle.x - x) +
                                (circle.y - y) * (circle.y - y)
                    )
                    if (dist <= circle.radius) {
                        clickedCircle = circle
                        break
                    }
                }
                // Taps on already-revealed circles or on empty space change nothing.
                if (clickedCircle != null && clickedCircle.isActive) {
                    val vibrator =
                        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (clickedCircle.number == listOfNumbers.first()) {
                        if (vibrator.hasVibrator() && isVibration) {
                            vibrator.vibrate(40)
                        }
                        openCircle(clickedCircle)
                    } else {
                        if (vibrator.hasVibrator() && isVibration) {
                            vibrator.vibrate(200)
                        }
                        // A wrong tap reveals every number under the result overlay and costs one
                        // life; the counter title is not updated below zero.
                        setCirclesState(false)
                        lifesButton.isEnabled = false
                        gameOver = true
                        gameResult = false
                        lifes--
                        if (lifes >= 0) lifesNum.title = lifes.toString()
                    }
                    invalidate()
                }
            } else {
                if (lifes < 0) activity.finish()
                newLevel = true
                levelBuilt = false
                gameOver = false
                // A win raises the level, capped at 50; a loss lowers it by one but not below 1,
                // so levels 1 and 2 both go to 1.
                if (gameResult) {
                    if (level < 50) level++
                } else {
                    if (level < 3) level = 1
                    else level--
                }
                // After half a second the redraw sees newLevel without levelBuilt and builds the
                // next level.
                handler.postDelayed({ invalidate() }, 500)
            }
        } // if
    }

    private fun setCirclesState(state: Boolean) {
        for (circle in listOfCircles) circle.isActive = state
    }

    /**
     * Lays out grid nodes row by row with spacing width/scale, with the index arithmetic assuming
     * scale+1 nodes per row. Each cell centre is the midpoint with the right neighbour for x and
     * with the node one row below (index + scale + 1) for y. For example, with scale 3 and width
     * 900 the step is 300 and nodes sit at x 0, 300, 600, 900; i % 4 == 3 skips the last column,
     * giving centres at x 150, 450 and 750, and the size check drops the bottom row.
     */
    private fun calculateCircleCenters(): ArrayList<Pair<Float, Float>> {
        val nodeArray = ArrayList<Pair<Float, Float>>()
        val cellStep = width / scale

        for (j in 0..height step cellStep) {
            for (i in 0..width step cellStep) {
                nodeArray.add(Pair(i.toFloat(), j.toFloat()))
            }
        }
        //get centres of nodeArray
        val resultArray = ArrayList<Pair<Float, Float>>()
        for (i in nodeArray.indices) {
            if (i % (scale + 1) == scale || (scale + i + 1) >= nodeArray.size) continue
            val centerX = (nodeArray[i].first +
                    nodeArray[i + 1].first) / 2
            val centerY = (nodeArray[i].second +
                    nodeArray[scale + i + 1].second) / 2
            resultArray.add(Pair(centerX, centerY))
        }
        return resultArray
    }

    /**
     * Reveals the next expected number. A matching circle exists because every number in
     * listOfNumbers was given to a circle.
     */
    private fun openNextCircle() {
        for (circle in listOfCircles) {
            if (circle.number == listOfNumbers.first()) {
                openCircle(circle)
                break
            }
        }
    }


    private fun createCircleObjects() {
        lifesButton = activity.lifesButton
        lifesButton.isEnabled = false
        lifesNum = activity.lifesNum
        lifesNum.title = lifes.toString()
        // Reattached on every level. It acts only while lives remain and reveals the next expected
        // circle as if tapped, which can also complete the level.
        lifesButton.setOnMenuItemClickListener {
            if (lifes > 0) {
                val vibrator =
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                lifes--
                if (lifes >= 0) lifesNum.title = lifes.toString()
                if (lifes < 0) {
                    if (vibrator.hasVibrator() && isVibration) {
                        vibrator.vibrate(200)
                    }
                    lifesButton.isEnabled = false
                    setCirclesState(false)
                    gameOver = true
                    gameResult = false
                } else {
                    if (vibrator.hasVibrator() && isVibration) {
                        vibrator.vibrate(40)
                    }
                    openNextCircle()
                }
                this@GameSurface.invalidate()
            }
            true
        }

        activity.supportActionBar!!.title =
            resources.getString(R.string.level) + " " + level
        listOfCircles.clear()
        listOfNumbers.clear()
        // Scale grows with the logarithm of the level: level 1 gives 2 + int(1.04) = 3, level 10
        // gives 2 + int(3.6) = 5 and level 50 gives 2 + int(5.9) = 7.
        scale = 2 + (1.5 * ln((level + 1).toFloat())).toInt()
        paintText.textSize = width.toFloat() / (scale * 2.5).toFloat()
        val circleCenters = calculateCircleCenters()
        // Level n uses n + 1 circles placed at distinct random cells.
        val randomSample = circleCenters.shuffled().take(level + 1)

        // The multiplier is 1 or 2 at random, so level 3 draws from 1..8 or 1..10. Since 6 +
        // (level - 1) is at least level + 1, the subList below always has enough numbers.
        maxNumber = 6 + (level - 1) * (1..2).shuffled().first()

        // numbers keeps its random order for assigning to circles, while listOfNumbers receives
        // the sorted copy that sets the tap order.
        val numbers = (1..maxNumber).shuffled().subList(0, level + 1)
        for (number in numbers.sorted())
            listOfNumbers.add(number)
        var index = 0
        for (point in randomSample) {
            val model = CircleModel()
            model.x = point.first
            model.y = point.second
            // Equal to the text size: width/(2.5·scale), a diameter of 0.8 of a cell.
            model.radius = width.toFloat() / (scale * 2.5).toFloat()
            model.number = numbers[index++]
            model.color = "#FF0000"
            listOfCircles.add(model)
        }
        // Circles start inactive so every number shows. After the delay they turn plain red, and
        // touches and the lives button are enabled.
        setCirclesState(false)
        // Level 1 shows its numbers for 2.5 s, and each further level adds 0.3 s; level 10 gets
        // 5.2 s.
        val delay = ((level - 1) * 300 + 2500).toLong()
        handler.postDelayed({
            setCirclesState(true)
            newLevel = false
            lifesButton.isEnabled = true
            this@GameSurface.invalidate()
        }, delay)
    } // createCircleObjects()


    private fun drawCircles(canvas: Canvas) {
        // Everything is dimmed while the result overlay is on top.
        if (gameOver) {
            paintActiveCircle.alpha = 100
            paintInactiveCircle.alpha = 100
            paintText.alpha = 100
        } else {
            paintActiveCircle.alpha = 250
            paintInactiveCircle.alpha = 250
            paintText.alpha = 250
        }
        for (circle in listOfCircles) {
            if (!circle.isActive) {
                canvas.drawCircle(circle.x, circle.y, circle.radius, paintInactiveCircle)
                canvas.drawText(
                    circle.number.toString(), circle.x,
                    circle.y -
                            ((paintText.descent() + paintText.ascent()) / 2),
                    paintText
                )
            } else {
                canvas.drawCircle(circle.x, circle.y, circle.radius, paintActiveCircle)
            }
        }
    }

    private fun drawGameResult(canvas: Canvas, result: Boolean) {
        val paint = Paint()

        val paintText = Paint()
        val paintText2 = Paint()
        paintText.color = Color.WHITE
        paintText.textSize = width.toFloat() / 12
        paintText.textAlign = Paint.Align.CENTER
        paintText.typeface = typeface
        paintText2.color = Color.WHITE
        paintText2.textSize = width.toFloat() / 16
        paintText2.textAlign = Paint.Align.CENTER
        paintText2.typeface = typeface

        paint.color = Color.BLACK

        val message: String
        val message2: String
        // Green for a passed level, red once lives are below zero, and orange for a wrong tap with
        // lives left.
        if (result) {
            paint.setARGB(120, 0, 255, 0)
            message = resources.getString(R.string.level) +
                    " " + level +
                    " " + resources.getString(R.string.passed)
            message2 = resources.getString(R.string.move)
        } else if (lifes < 0) {
            paint.setARGB(150, 255, 0, 0)
            message = resources.getString(R.string.game_over)
            message2 = resources.getString(R.string.quit)
        } else {
            paint.setARGB(120, 255, 140, 0)
            message = resources.getString(R.string.wrong)
            message2 = resources.getString(R.string.move)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        canvas.drawText(
            message,
            (width / 2).toFloat(),
            (height / 3).toFloat(),
            paintText
        )

        canvas.drawText(
            message2,
            (width / 2).toFloat(),
            (height / 3) + 2.toFloat() * width / 7,
            paintText2
        )

        //SETTINGS HIGHSCORE
        if (level > maxResult && result) {
            maxResult = level
        }
        if (maxResult > highScore) {
            val editor = sPref.edit()
            editor.putInt("score", maxResult)
            editor.apply()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas!!.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintBackground)
        // Levels are built here because width and height are zero until layout.
        if (newLevel && !levelBuilt) {
            levelBuilt = true
            createCircleObjects()
        }
        drawCircles(canvas)
        // The overlay is drawn last so it covers the circles.
        if (gameOver) drawGameResult(canvas, gameResult)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        soundPlayer.release()
    }
}
