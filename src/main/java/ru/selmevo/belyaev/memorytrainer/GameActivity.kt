/*
 * Hosts the memory game in an activity with an up arrow. The options menu is inflated first, and
 * its two life-related items are kept in public read-only properties. Only after that is the
 * drawing view created and set as the content. Both the back key and the up arrow open a
 * confirmation dialog, and its positive button finishes the activity.
 */
package ru.selmevo.belyaev.memorytrainer

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

class GameActivity : AppCompatActivity() {

    lateinit var lifesButton: MenuItem
        private set
    lateinit var lifesNum: MenuItem
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.game_menu, menu)

        lifesButton = menu.findItem(R.id.lifes)
        lifesNum = menu.findItem(R.id.lifesNum)

        // Created here rather than in onCreate because GameSurface reads lifesButton and lifesNum,
        // which are lateinit and assigned just above.
        val gui = GameSurface(this)
        setContentView(gui)

        return super.onCreateOptionsMenu(menu)
    }

    private fun showBackDialog() {
        //Warning dialog
        val alert = AlertDialog.Builder(this)
        alert.setTitle("Quit")
        alert.setMessage("Are you sure do you want to quit the game?")
        alert.setPositiveButton(
            "Yes"
        ) { _, _ ->
            finish()
        }
        alert.setNegativeButton(
            "No"
        ) { _, _ -> }
        alert.setCancelable(true)
        alert.show()
    }

    override fun onSupportNavigateUp(): Boolean {
        showBackDialog()
        return true
    }

    override fun onBackPressed() {
        showBackDialog()
    }
}
