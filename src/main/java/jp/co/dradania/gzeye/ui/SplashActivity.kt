/*
 * Shows a splash screen that fades in the splash image over one second and then opens
 * MainActivity. If App reports that MainActivity has already been shown, it skips all of that and
 * closes itself after 100 ms. The back key is ignored, and each resume sends an analytics screen
 * event.
 */
package jp.co.dradania.gzeye.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // This path starts no animation and no MainActivity, it only finishes.
        if (App.instance(this).didShowMainActivity()) {
            Log.w(TAG, "Will finish")
            Handler().postDelayed(
                    Runnable { this@SplashActivity.finish() }, 100
            )
        } else {
            // SPLASH
            val theImageView = findViewById<ImageView>(R.id.splash)
            // The fade runs from alpha 0 to 1 over 1000 ms, the same delay as the switch below, so
            // MainActivity opens as the fade ends.
            val theAnimation = AlphaAnimation(0f, 1f)
            theAnimation.duration = 1000
            theImageView.startAnimation(theAnimation)

            Log.w(TAG, "Will showMainActivity")
            Handler().postDelayed(
                    Runnable { showMainActivity() }, 1000
            )
        }
    }

    override fun onResume() {
        super.onResume()
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_a01_01)
    }

    private fun showMainActivity() {
        // MainActivityに遷移する
        startActivity(Intent(application, MainActivity::class.java))
        // Finishing here removes the splash from the back stack, so Back in MainActivity does not
        // return to it.
        finish()
    }

    /**
     * バックキーで戻れないようにしたいため、何もしない
     */
    override fun onBackPressed() {
    }

    companion object {

        private val TAG = SplashActivity::class.java.simpleName
    }
}
