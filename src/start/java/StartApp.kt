/*
 * The start command (mvn -Pstart test, see README): under Robolectric, the app's host here, it
 * creates the real App from the manifest, starts the stand-in server of stubs/ on stubs/sample as
 * the proxy for the app's fixed hosts, launches the manifest's launcher activity, prints the texts
 * that its screen shows and, where Robolectric's native graphics draws, saves the screen as
 * target/start-screen.png.
 */
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StubServer(File("stubs/sample")).use { server ->
            server.useAsProxy()
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val component = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
            println("App: ${app.javaClass.name}; launcher: ${component.name}; stand-in server: ${server.baseUrl}")
            val cls = Class.forName(component.name).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, launch.setClassName(app, component.name)).setup().get()
            println("Visible texts:")
            visibleTexts(activity.window.decorView).forEach { println("  $it") }
            val view = activity.window.decorView
            runCatching {
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/start-screen.png")
            }.onFailure { println("No screenshot: ${it.message}") }
        }
    }

    private fun visibleTexts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
