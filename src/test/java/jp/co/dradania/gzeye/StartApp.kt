package jp.co.dradania.gzeye

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.co.dradania.exilimcore.camera.CameraListManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): `mvn -B test -Dtest=StartApp`. Not a test: it starts the app from its launcher
 * activity against the stand-in camera, with the OS's part played, and reports the main screen.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val phone = Phone()
        // The camera waits for the app to choose a mode (the Remote or Look-in button)
        phone.camera.setAppMode("REQUEST")
        val main = phone.launch()
        phone.joinCameraWiFi()
        phone.waitUntil { phone.camera.commands.contains("getAppMode") }
        phone.idle(3000)
        val root = main.window.decorView
        println("Main screen (camera ${phone.camera.camName} on 127.0.0.1:${phone.camera.port}):")
        println("  camera: ${CameraListManager.instance().firstCameraManager()}")
        report(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
        phone.camera.stop()
    }

    private fun report(view: View) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        if (view is TextView && view.text.isNotEmpty()) println("  $id \"${view.text}\" enabled=${view.isEnabled}")
        else if (view.isClickable) println("  $id ${view.javaClass.simpleName} enabled=${view.isEnabled}")
        if (view is ViewGroup) (0 until view.childCount).forEach { report(view.getChildAt(it)) }
    }
}
