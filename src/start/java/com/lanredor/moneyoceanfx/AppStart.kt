/*
 * Robolectric's main looper stays paused until it is advanced, so nothing JedisClient posts (the
 * load, the quotes) reaches the screen until the loop below idles it. Real sleeps between those
 * advances give the Redis thread time to run. The preferences must be written before the Activity
 * is built, because its onCreate starts the connection.
 */
package com.lanredor.moneyoceanfx

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.moneyoceanfx.data.global.Constants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README), not a test: Robolectric, as Android's host here, opens the launcher Activity
 * against the redis-server at -Dredis.host (-Dredis.password when one is set), keeps the main
 * looper running for -Dstart.seconds so that published quotes show, then prints each row's texts
 * and writes a picture of the screen to target/esouk.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Set by ATraderApp.onCreate, which Robolectric runs before the test body.
        val context = ATraderApp.appContext
        // commit() writes synchronously, so the values are in place before onCreate calls
        // JedisClient.connect(), which reads them.
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(Constants.SELECTED_SERVER_REDIS_HOST, System.getProperty("redis.host"))
            .putString(Constants.SELECTED_SERVER_REDIS_PW, System.getProperty("redis.password", ""))
            .commit()
        // Resolved from the manifest, so whichever Activity is the launcher is the one started.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup()
        // Defaults to 20 seconds.
        val end = System.currentTimeMillis() + 1000L * System.getProperty("start.seconds", "20").toInt()
        while (System.currentTimeMillis() < end) {
            // idleFor runs the tasks JedisClient posted and moves the looper clock forward 50 ms;
            // the sleep lets the Redis thread work in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val recyclerView = controller.get().findViewById<RecyclerView>(R.id.rvSouk)!!
        for (position in 0 until recyclerView.adapter!!.itemCount) {
            // Null for a row RecyclerView has not laid out in the w411dp-h1400dp window.
            val row = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
            println("row $position: " + (row?.let { texts(it).joinToString(" | ") } ?: "(off screen)"))
        }
        val decor = controller.get().window.decorView
        // The decor view takes its size from the configured qualifiers.
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        // outputStream() does not create directories, so target must already exist in the working
        // directory.
        File("target/esouk.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/esouk.png")
        // Destroying the Activity calls JedisClient.disconnect(), which ends the subscribe thread.
        controller.pause().stop().destroy()
    }

    /**
     * Depth-first, so the texts come out in view order; EditText and Button are TextViews and are
     * included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
