/*
 * Shows the terms-of-use text in one of two modes, chosen by the boolean extra EXTRA_NEED_CONFIRM,
 * which defaults to false. In view-only mode the back button is shown, the underbar is hidden, the
 * plain text is loaded and RESULT_OK is set at once. In confirm mode the back button is removed,
 * the underbar is shown and the agreement text gets clickable web links. In that mode the caller
 * sees RESULT_OK only after touchedButton stores TERMS_OF_USE_ACCEPTED, and RESULT_CANCELED on
 * disagree. needConfirm reads the intent on each call, so onCreate and onResume always agree on
 * the mode.
 */
package jp.co.dradania.gzeye.ui.setting

import android.app.Activity
import android.os.Bundle
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.PackageInfoUtil
import jp.co.dradania.exilimcore.util.TextUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.common.TitleBar

/**
 * 「ご使用にあたって」を表示するアクティビティ
 */
class UsePolicyActivity : AppCompatActivity()
{
    // 画面が表示された時に最初に呼ばれるメソッド
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_policy)

        // One flag drives three things: back-button visibility, underbar visibility, and which raw
        // text file is shown.
        val needConfirm = needConfirm()
        setupTitlebar(backButtonIsVisible = !needConfirm)

        // アンダーバーを設定する
        setupUnderbar(needConfirm)

        // 画面に表示するEULAのテキストを設定する(テキストファイルから読み込む。条件で表示するファイルを変える)
        val usePolicyTextView = findViewById<View>(R.id.usePolicyTextView) as TextView
        val usePolicyText = if (!needConfirm)
        {
            // The result is set before any user action, so leaving view-only mode by any route
            // returns OK to the caller.
            setResult(Activity.RESULT_OK) // 前の画面にOKの結果を返す
            TextUtil.readRawTextResource(R.raw.eul, "UTF-16", this)
        }
        else
        {
            // Links are added only to the agreement text; the mask is set before the text is
            // assigned below, so the links are applied when setText runs.
            usePolicyTextView.autoLinkMask = Linkify.WEB_URLS
            TextUtil.readRawTextResource(R.raw.eul_agree, "UTF-16", this)
        }
        val applicationName = PackageInfoUtil.getApplicationName(this)
        // Every occurrence of the fixed product name in the raw text is replaced with this app's
        // label.
        usePolicyTextView.text = usePolicyText.replace("EXILIM Connect", applicationName)
    }

    public override fun onResume()
    {
        super.onResume()

        // 「利用規約の同意確認」の場合のみ GA に計測情報を送る
        if (needConfirm())
        {
            // Sent on every resume in confirm mode, so coming back to this screen sends the event
            // again.
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_h01_01)
        }
    }

    /**
     * 「同意する(Agree)」 or 「同意しない (Disagree)」ボタン押下時の処理。引数から、どちらを押下したのか判断する。
     *
     * @param button ボタン押下時のボタン参照。ボタン識別に使用するためのパラメータ。
     */
    fun touchedButton(button: View)
    {
        // Ids other than the two buttons are ignored, and the activity stays open.
        when (button.id)
        {
            R.id.agreeButton -> // 「同意する」ボタンが押下された時には、同意したフラグを保存し、結果OKで終了する
            {
                // The flag is stored before finishing, so the caller can rely on it once it
                // receives RESULT_OK.
                AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
                setResult(Activity.RESULT_OK) // 呼び元に実行結果を返す
                finish()
            }
            R.id.disagreeButton -> // 「同意しない」ボタンが押下された時には、結果キャンセルで終了する
            {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    // タイトルバーをセットアップする
    private fun setupTitlebar(backButtonIsVisible: Boolean)
    {
        val titlebar = findViewById<TitleBar>(R.id.titlebar)

        // With the back button hidden in confirm mode, a system back press finishes without any
        // result being set, so the caller gets the default RESULT_CANCELED.
        if (backButtonIsVisible)
        {
            // 「戻るボタン」を押した場合は、戻るだけ。
            titlebar.setNavigationOnClickListener { finish() }
        }
        else
        {
            // 「戻るボタン」を表示しない。
            titlebar.navigationIcon = null
        }
    }

    /**
     * アンダーバーを表示するか否かを設定する
     */
    private fun setupUnderbar(isVisible: Boolean)
    {
        // アンダーバーの表示を設定する
        findViewById<View>(R.id.underbar).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * 規約の同意確認が必要か否かを返す
     */
    private fun needConfirm(): Boolean = intent.getBooleanExtra(EXTRA_NEED_CONFIRM, false)

    //region - コンパニオンオブジェクト
    // ////////////////////////////////////////////////////////////////////
    // コンパニオンオブジェクト
    // ////////////////////////////////////////////////////////////////////
    companion object
    {
        // 改めて「利用規約の同意」が必要か？
        const val EXTRA_NEED_CONFIRM = "NEED_CONFIRM"
    }
    // endregion
}
