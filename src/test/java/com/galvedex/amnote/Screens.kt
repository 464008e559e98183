package com.galvedex.amnote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Helpers that drive the app's screens the way a user does. */
object Screens {
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Runs the main looper until the condition holds, for background work that posts back. */
    fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Draws frames, so that drawers and scrollers move as they would on screen. */
    fun settle(activity: Activity) {
        val decor = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            decor.draw(canvas)
        }
    }

    private val launched = mutableListOf<ActivityController<*>>()

    /** Starts a screen as the system does; [closeAll] ends it with the test. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { launched += it }.setup().get().also { idle() }

    /** Ends every screen the test started, so that none outlives it (a theme change recreates all). */
    fun closeAll() {
        launched.asReversed().forEach { it.pause().stop().destroy() }
        launched.clear()
    }

    /** Starts the app as the start command does: against the server stand-in. */
    fun startMain(): MainActivity = StandIn.server.let { launch(MainActivity::class.java) }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun mainAdapter(main: MainActivity) = main.findViewById<RecyclerView>(R.id.mainListView).adapter as AdapterMainListView

    fun rowNames(main: MainActivity) = mainAdapter(main).items.map { it.name }

    fun row(list: RecyclerView, name: String): View =
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .first { it.findViewById<android.widget.TextView>(R.id.textView).text.toString() == name }

    fun clickRow(main: MainActivity, name: String) {
        row(main.findViewById(R.id.mainListView), name).performClick()
        idle()
    }

    /** A view and every view inside it. */
    fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf()

    private fun popupList() =
        all(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ListView>().first()

    fun popupItemIds(): List<Int> =
        popupList().let { list -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as android.view.MenuItem).itemId } }

    /** Picks an item of the popup menu shown last. */
    fun clickPopupItem(itemId: Int) {
        val list = popupList()
        val position = popupItemIds().indexOf(itemId)
        assertTrue(position >= 0)
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** The request of the screen opened last, to hand its result back with [finished]. */
    lateinit var opened: Intent

    /** Opens the screen the caller has just asked for, as the system would. */
    inline fun <reified T : Activity> openStarted(main: Activity): T {
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        opened = intent
        assertEquals(T::class.java.name, intent.component!!.className)
        return launch(T::class.java, intent)
    }

    /** Hands the finished screen's result back to the one that opened it. */
    fun finished(caller: Activity, screen: Activity) {
        assertTrue(screen.isFinishing)
        shadowOf(caller).receiveResult(opened, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }
}
