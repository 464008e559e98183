/*
 * Shows and saves the chord display and theme settings, using the shared preferences held on
 * MainActivity. On creation the saved rotation and theme are loaded first and used to check the
 * matching radio buttons, while the seek bar starts from MainActivity.chordImageScale. Each
 * control's handler updates its field or the scale, writes it back to the preferences and redraws
 * a sample Am chord through showImage, so the user sees the effect at once.
 */
package com.galvedex.amnote

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TableLayout

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import kotlin.math.roundToInt

class OptionsActivity : AppCompatActivity() {

    /**
     * Rotation choice from 0 to 3, one per radio button in rotateGroup, stored under
     * ChordRotateType.
     */
    var chordRotateType = 0
    /**
     * 1 means day and 2 means night; any other value leaves themeGroup with nothing checked.
     */
    var themeType = 0

    lateinit var tableChordExample: TableLayout
    lateinit var rotateGroup: RadioGroup
    lateinit var chordImageSize: SeekBar
    lateinit var themeGroup: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_options)

        // Must run before the when blocks below, since they read chordRotateType and themeType to
        // pick the checked buttons.
        getSavedOptions()

        tableChordExample = findViewById(R.id.tableChordExample)
        rotateGroup = findViewById(R.id.rotateGroup)
        when (chordRotateType) {
            0 -> rotateGroup.check(R.id.radioButton1)
            1 -> rotateGroup.check(R.id.radioButton2)
            2 -> rotateGroup.check(R.id.radioButton3)
            3 -> rotateGroup.check(R.id.radioButton4)
        }
        chordImageSize = findViewById(R.id.chordImageSize)
        // Inverse of the listener's mapping: a scale of 1.2 gives progress 7. Rounded, because the
        // float product can fall just below the whole step.
        chordImageSize.progress = ((MainActivity.chordImageScale - 0.5f) * 10).roundToInt()
        chordImageSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Ignores changes made in code, so only a change by the user rewrites the stored
                // scale.
                if (!fromUser) {
                    return
                }
                // Progress 3 gives 0.5 + 0.3 = 0.8; progress 0 gives the smallest scale, 0.5.
                MainActivity.chordImageScale = (0.5f + progress.toFloat() / 10)
                val sharedPref = MainActivity.sharedPreferences
                val editor = sharedPref.edit()
                editor.putFloat("ChordImageScale", MainActivity.chordImageScale)
                // apply() updates the preferences in memory at once and writes them to disk in the
                // background.
                editor.apply()
                showImage()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Runs only after tableChordExample is assigned; calling showImage earlier would throw,
        // because the field is lateinit.
        showImage()
        themeGroup = findViewById(R.id.themeGroup)
        // There is no branch for 0 or other values, so in that case neither theme button starts
        // checked.
        when(themeType) {
            1 -> themeGroup.check(R.id.radioButtonDay)
            2 -> themeGroup.check(R.id.radioButtonNight)
        }
    }

    /**
     * An unchecked button, or a view that is not a RadioButton, leaves chordRotateType as it was,
     * but the current value is still saved and the sample redrawn.
     */
    fun onRadioRotatedClicked(view: View) {
        if (view is RadioButton) {
            val checked = view.isChecked

            when (view.getId()) {
                R.id.radioButton1 -> if (checked) {
                    chordRotateType = 0
                }

                R.id.radioButton2 -> if (checked) {
                    chordRotateType = 1
                }

                R.id.radioButton3 -> if (checked) {
                    chordRotateType = 2
                }

                R.id.radioButton4 -> if (checked) {
                    chordRotateType = 3
                }
            }
        }
        val sharedPref = MainActivity.sharedPreferences
        val editor = sharedPref.edit()
        editor.putInt("ChordRotateType", chordRotateType)
        editor.apply()
        showImage()
    }

    fun onRadioThemeClicked(view: View) {
        if (view is RadioButton) {
            val checked = view.isChecked

            when (view.getId()) {
                R.id.radioButtonDay -> if (checked) {
                    themeType = 1
                    // Sets light mode for the app whatever the system setting is; AppCompat may
                    // recreate running activities to apply it.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                R.id.radioButtonNight -> if (checked) {
                    themeType = 2
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        }
        val sharedPref = MainActivity.sharedPreferences
        val editor = sharedPref.edit()
        editor.putInt("ThemeType", themeType)
        editor.apply()
        showImage()
    }

    fun showImage() {
        // Builds a sample Am chord with pattern x02210 and makes it the table's only row, so
        // repeated calls don't stack rows.
        val tableRow = SongLine.createCellWithImage(this, null, ChordPattern(Chord("Am"), Pattern("x02210")))
        tableChordExample.removeAllViews()
        tableChordExample.addView(tableRow)
    }

    fun getSavedOptions() {
        val sharedPref = MainActivity.sharedPreferences
        chordRotateType = sharedPref.getInt("ChordRotateType", 0)
        // When nothing has been stored yet, the defaults are rotation 0 and theme 1.
        themeType = sharedPref.getInt("ThemeType", 1)
    }

    /**
     * Closes the screen; each setting was already saved when it changed, so nothing is written
     * here.
     */
    fun onBtbExitClick(view: View) {
        finish()
    }
}
