package com.app.knowme

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way its host does (README): the server stand-in runs, the launcher activity
 * comes from the manifest's MAIN/LAUNCHER filter, and its screen is written to a PNG
 * (-Dscreen=path, app/target/screen.png unless given).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppTest() {
    @Test
    fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File(System.getProperty("screen", "target/screen.png"))
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.simpleName} at ${file.absolutePath}, talking to the server stand-in at ${server.url}")
    }
}
