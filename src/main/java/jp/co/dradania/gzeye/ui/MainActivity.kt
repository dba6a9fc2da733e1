/*
 * Runs the home screen. Entry is gated behind the terms-of-use and walkthrough screens. The screen
 * then shows three main buttons over background panels whose ConstraintSet layouts are switched on
 * a timer. Camera and Bluetooth changes arrive through ConnectionOkReceiver broadcasts and two
 * CursorLoaders over the image-push providers; these set the shared fields operationDevice,
 * mIsCameraPredecessor and copyingHud, and updateWiFiButton and updateMainButtons then redraw the
 * buttons from that state. Taps go through showChangeOperationDeviceToAppUIs or showConnectingUIs,
 * and a connection ends in startCameraActivity, which plays a layout transition before opening the
 * capture or browsing screen. A progress HUD follows image transfers, and transcode callbacks
 * record each file's status in a path-keyed map.
 */
package jp.co.dradania.gzeye.ui

import android.app.Activity
import android.app.LoaderManager
import android.content.Context
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ArrayRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import java.util.concurrent.ConcurrentHashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.exilimcore.camera.CameraAddressInfo
import jp.co.dradania.exilimcore.camera.CameraConnectionHistoryManager
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushPhaseProvider
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.camera.params.Cause
import jp.co.dradania.exilimcore.camera.params.ConnectedCameraAppMode
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType
import jp.co.dradania.exilimcore.externalapp.action_director.ActionDirector
import jp.co.dradania.exilimcore.externalapp.scene.Scene
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumManager
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.media.TranscodeStatus
import jp.co.dradania.exilimcore.media.TranscodeWatchReceiver
import jp.co.dradania.exilimcore.media.TranscodeWatcher
import jp.co.dradania.exilimcore.runtimepermission.AppCompatActivityWithPermissionUtil
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BleUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.DelayedTask
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.LocationUpdater
import jp.co.dradania.exilimcore.util.MediaStoreUtil
import jp.co.dradania.exilimcore.util.WiFiSwitchManager
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.changedevice.ChangeDeviceFragment
import jp.co.dradania.gzeye.ui.common.UnderStatusBar
import jp.co.dradania.gzeye.ui.lookin.LookInActivity
import jp.co.dradania.gzeye.ui.pairing.CameraRegistrationFragment
import jp.co.dradania.gzeye.ui.pairing.ConnectingToCameraViaWiFiFragment
import jp.co.dradania.gzeye.ui.pairing.WiFiConnectGuidanceFragment
import jp.co.dradania.gzeye.ui.receivephoto.ReceivePhotoActivity
import jp.co.dradania.gzeye.ui.remotecapture.RemoteCaptureActivity
import jp.co.dradania.gzeye.ui.setting.LicenseInfoActivity
import jp.co.dradania.gzeye.ui.setting.OperationsGuideActivity
import jp.co.dradania.gzeye.ui.setting.PrivacyPolicyActivity
import jp.co.dradania.gzeye.ui.setting.SettingFragment
import jp.co.dradania.gzeye.ui.setting.SettingPasswordFragment
import jp.co.dradania.gzeye.ui.setting.UsePolicyActivity
import jp.co.dradania.gzeye.ui.setting.WalkthroughActivity

/**
 * Implements the loader callbacks for both image-push providers, the settings fragment's listener
 * and the transcode watcher, so all of these report into the same activity fields and UI update
 * methods.
 */
class MainActivity : AppCompatActivityWithPermissionUtil(), LoaderManager.LoaderCallbacks<Cursor>
        , SettingFragment.OnClickedListener, TranscodeWatcher {

    /**
     * Replaced by a new instance on every tap of the settings button and never reset to null here,
     * so later dismiss calls act on the last instance shown.
     */
    var settingFragment: SettingFragment? = null
    /**
     * The three main buttons and their labels are looked up in onCreate and are null before it;
     * the update methods check each one for null before touching it.
     */
    internal var cameraButton: ImageButton? = null
    private var cameraText: TextView? = null
    internal var lookinButton: ImageButton? = null
    private var lookinText: TextView? = null
    internal var remoteButton: ImageButton? = null
    private var remoteText: TextView? = null

    /**
     * Root layout that both the back-panel animation and the launch transition rewrite through
     * ConstraintSets built from constantConstraintSet.
     */
    internal var constraintLayout: ConstraintLayout? = null
    /**
     * Created in onCreate once the panel sizes are known; started in onResume, and stopped in
     * onPause and when a camera screen is launched.
     */
    private var backPanelLayoutController: BackPanelLayoutController? = null

    private var wifiButton: ImageButton? = null
    private var mUnderStatusBar: UnderStatusBar? = null
    /**
     * Set from the camera button's drawable when the camera is the operating device, so that the
     * frame animation can be started only if it is not already running.
     */
    private var loadingAnimation: AnimationDrawable? = null
    private var copyingHud: CopyingHudFragment? = null
    /**
     * Becomes true when the user opens the details screen from the copying HUD;
     * onImagePushCompleted then only dismisses the HUD, and it resets this to false on every
     * outcome.
     */
    private var isReceivePhoto = false

    /**
     * Saved in onSaveInstanceState and restored before onResume reads it, so a recreated activity
     * still knows the settings dialog is open; only onDismiss clears it.
     */
    private var isShowingSettingFragment: Boolean = false
    /**
     * Set just before a runtime permission request, so that the onResume that follows the
     * permission dialog computes isActivated as false.
     */
    internal var isRequestingPermissions = false

    internal var actionPanel: PostReceiveActionPanel? = null

    /**
     * Becomes true when the terms-of-use screen returns RESULT_CANCELED. Because onActivityResult
     * runs before onResume, the next onResume finishes the activity instead of showing the terms
     * again.
     */
    private var notConfirmed = false
    internal var app: App? = null

    internal var isVideo = false // Is video being received from camera.

    private var transcodeWatchReceiver: BroadcastReceiverWithFilter? = null

    /**
     * Which side is operating. APP gives the remote and browse buttons their active icons, while
     * CAMERA puts the loading animation on the camera button. resetOperationDevice and phase
     * message 5 move it back to APP.
     */
    internal var operationDevice = OperationDevice.APP
    /**
     * Layout as inflated, cloned once in onCreate. Every later layout change starts from a copy of
     * it, so repeated animations never build on constraints left by an earlier run.
     */
    internal val constantConstraintSet = ConstraintSet()

    /**
     * Runs ResumeStartRunnable RESUME_DELAY ms after each onResume.
     */
    private val mDelayedResume = DelayedTask()

    /**
     * Unregistered in onPause; its onReceive dispatches to the onChange methods and the PHASE
     * message handling below.
     */
    internal var connectionOkReceiver: BroadcastReceiverWithFilter = ConnectionOkReceiver()

    /**
     * The Wi-Fi button flashes on a Timer that ticks every flashingInterval ms, alternating
     * flashingOnImageID and flashingOffImageID. With maxFlashingCount at 1 the timer stops after
     * the second tick, so the button shows the on image once at 1500 ms and settles on the off
     * image at 3000 ms.
     */
    private var flashingTimer: Timer? = null
    private var flashingOnImageID = 0
    private var flashingOffImageID = 0
    internal var flashingStarted = false
    private var flashingCounter = 0
    private val maxFlashingCount = 1
    private val flashingInterval = 1500L//msec

    /**
     * Read by onTranscodeProgress to decide whether the copying HUD switches to the transcoding
     * title.
     */
    internal var isWaitingImagePushCompleted = false
    /**
     * Last reported TranscodeStatus per source path, written by the transcode callbacks and
     * scanned by isTranscoding and isTranscodingEndOrFail. As a ConcurrentHashMap it can be
     * iterated while entries are written, and no entry is removed in this class.
     */
    private var transcodeStatusDict: ConcurrentHashMap<String, TranscodeStatus> = ConcurrentHashMap()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Allow drawing under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val view = findViewById<View>(android.R.id.content)
            // LAYOUT_FULLSCREEN together with LAYOUT_STABLE lets the content be laid out behind
            // the status bar, with insets that stay fixed as the system bars show or hide.
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        setContentView(R.layout.activity_main)
        Log.i(TAG, "onCreate")

        // Must be set before any of the update methods run, since most of them dereference app
        // with !!.
        app = App.instance(this)
        wifiButton = findViewById(R.id.wifiStatus)
        cameraButton = findViewById(R.id.cameraButton)
        cameraText = findViewById(R.id.cameraText)
        lookinButton = findViewById(R.id.lookinButton)
        lookinText = findViewById(R.id.lookinText)
        remoteButton = findViewById(R.id.remoteButton)
        remoteText = findViewById(R.id.remoteText)
        mUnderStatusBar = findViewById(R.id.underStatusBar)

        // Prepare background layout-animation.
        val bgBitmap = bkLayoutsBitmap
        // bkLayoutsBitmap decodes a new bitmap on every access. It is read once here, so the panel
        // views and the controller get the same width and height.
        setBkLayouts(bgBitmap)
        hideEditApp() // Hide edit-app UIs for the Simplified Chinese locale.

        // Prepare layout-animation.
        constraintLayout = findViewById(R.id.main)
        // Taken after setContentView and hideEditApp, so the snapshot includes any edit-app views
        // already hidden.
        constantConstraintSet.clone(constraintLayout)
        // bk_layouts is an array of array resources, each listing the panel view IDs of one
        // animation frame; each panel is pinned to the anchor at the same position in
        // bk_base_view_id.
        val baseViewIds = getIdArrayFromArrayResource(R.array.bk_base_view_id)
        val backPanelLayouts = getIdArrayFromArrayResource(R.array.bk_layouts).map { layoutResource ->
            getIdArrayFromArrayResource(layoutResource)
        }
        // Panels are sized to the bitmap width and twice its height, as in setBkLayouts; a 400 by
        // 300 bitmap gives 400 by 600 panels.
        backPanelLayoutController = BackPanelLayoutController(
            constraintLayout!!,
            baseViewIds,
            backPanelLayouts,
            bgBitmap.width,
            bgBitmap.height * 2
        )
        // Both loaders report to this activity, and onLoadFinished tells them apart by these IDs.
        loaderManager.initLoader(LOADER_ID_IMAGES, null, this)
        loaderManager.initLoader(LOADER_ID_PHASE, null, this)
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Calls app.willTerminate and posts KillProcessRunnable to run on the main looper 2000 ms
     * later, after which the normal back handling finishes the activity.
     */
    override fun onBackPressed() {
        Log.i(TAG, "onBackPressed")
        app!!.willTerminate()
        HandlerUtil.postOnMainLooper(KillProcessRunnable, 2000)
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart")
    }

    override fun onStop() {
        Log.i(TAG, "onStop")
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.i(TAG, "onSaveInstanceState")
        // Only the settings-dialog flag survives recreation; the other fields start from their
        // defaults in the new instance.
        outState.putBoolean(SHOWING_SETTING_FRAGMENT, isShowingSettingFragment)
    }

    /**
     * Runs after onStart and before onResume, so the restored flag is in place when onResume
     * computes isActivated.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.i(TAG, "onRestoreInstanceState")

        if (savedInstanceState != null) {
            isShowingSettingFragment = savedInstanceState.getBoolean(SHOWING_SETTING_FRAGMENT)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")

        // The first gate. Until the terms are accepted, nothing below runs. The terms screen is
        // opened for a result, and a cancel then finishes the activity on the next resume.
        if (!AppPreferences.TERMS_OF_USE_ACCEPTED.get()) {
            if (notConfirmed) {
                finish()
                return
            }
            val intent = intentWithClass(UsePolicyActivity::class.java)
            intent.putExtra("NEED_CONFIRM", true)
            startActivityForResult(intent, REQUEST_CODE_USEPOLICY)
            return
        }

        // Second gate: RESULT_CANCELED (0) leaves INTRODUCTION_ACCEPTED false, so the walkthrough
        // opens again on every resume until it is completed.
        if (!AppPreferences.INTRODUCTION_ACCEPTED.get()) {
            val intent = intentWithClass(WalkthroughActivity::class.java)
            intent.putExtra("IsOpeningMode", true)
            startActivityForResult(intent, REQUEST_WALKTHROUGH)
            return
        }

        // Reached only when both gates have passed.
        app!!.onResumeOnMainActivity()

        // Restore layout animation.
        val set = ConstraintSet()
        // Also undoes startCameraActivity's transition: the three button areas are stacked on
        // base_of_button_layout again, and the panels go back to frame 0.
        set.clone(constantConstraintSet)
        val buttonAreas = intArrayOf(R.id.cameraButtonArea, R.id.lookinButtonArea, R.id.remoteButtonArea)
        for (btn in buttonAreas) {
            set.clear(btn)
            set.constrainWidth(btn, ConstraintSet.WRAP_CONTENT)
            set.constrainHeight(btn, ConstraintSet.WRAP_CONTENT)
            set.connect(btn, ConstraintSet.LEFT, R.id.base_of_button_layout, ConstraintSet.LEFT, 0)
            set.connect(btn, ConstraintSet.RIGHT, R.id.base_of_button_layout, ConstraintSet.RIGHT, 0)
            set.connect(btn, ConstraintSet.TOP, R.id.base_of_button_layout, ConstraintSet.TOP, 0)
        }

        // Frame 0 matches the index that startAnimation resets to below, so the animation
        // continues from the layout just applied.
        backPanelLayoutController?.setupConstraintSetAsLayout(set, 0)

        set.applyTo(constraintLayout)

        // Start back panel animation.
        val handler = Handler(Looper.getMainLooper())
        // ResumeTransitionRunnable runs after 400 ms (800 / 2), and the panel animation's first
        // step follows at 1000 ms, then every 1000 ms.
        handler.postDelayed(ResumeTransitionRunnable(this@MainActivity, handler), (800 / 2).toLong())
        backPanelLayoutController?.startAnimation(handler, 1000L, 1000L)

        // A resume caused by the settings dialog or a permission prompt is passed on as not
        // activated.
        val isActivated = !isShowingSettingFragment && !isRequestingPermissions
        mDelayedResume.start(ResumeStartRunnable(this@MainActivity, isActivated), RESUME_DELAY)

    }

    override fun onPause() {
        Log.i(TAG, "onPause")
        super.onPause()
        // Pairs with the receiver's registration; broadcasts are not handled while the activity is
        // paused.
        connectionOkReceiver.unregister(this)

        // Stop back panel animation.
        backPanelLayoutController?.stopAnimation()
        // Stopping also resets flashingCounter to 0, so the next flash begins with the on image.
        setFlashingTimer(false)
        // Unregisters and drops the transcode receiver, if one was started.
        stopWatchTranscode()
    }

    override fun onActivityResult(inRequestCode: Int, inResultCode: Int, inData: Intent?) {
        Log.d(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")")
        when (inRequestCode) {
            REQUEST_CODE_USEPOLICY -> {
                // Both the first-run terms screen and the one opened from settings report here; a
                // cancel only matters while the terms are still unaccepted.
                if (inResultCode == Activity.RESULT_CANCELED) {
                    Log.i(TAG, "Terms of use not accepted. Will finish this activity.")
                    notConfirmed = true
                } else {
                    app!!.logOtherAppInstallStatus()
                    GoogleAnalyticsSender.logNotificationStatus(true)
                    val pairingList = app!!.getBleDisplayNameList()
                    // A null display-name list counts as 0 pairings, and the stored count is
                    // whatever logParingCount returns for that size.
                    AppPreferences.PARING_COUNT.set(GoogleAnalyticsSender.logParingCount(pairingList?.size ?: 0))
                }
            }
            REQUEST_WIFIOFF_DIALOG -> {
                // LookInActivity is opened with this request code, and a true CAMERALOST extra
                // makes the connection-ended alert appear once back on this screen.
                if (inData != null && inData.getBooleanExtra("CAMERALOST", false)) {
                    AlertUtil.warningAlert(this, "", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated), null)
                }
            }
            REQUEST_WALKTHROUGH -> {
                if (inResultCode == 0) {
                    Log.i(TAG, "Walkthrough was not completed.")
                } else {
                    AppPreferences.INTRODUCTION_ACCEPTED.set(true)
                }
            }
            REQUEST_CHECK_SETTINGS -> {
                // The settings dialog is found by the class-name tag that touchedSettings used to
                // show it; if it is not showing, the result goes to the default handling.
                val fragment = supportFragmentManager.findFragmentByTag(SettingFragment::class.java.simpleName)
                if (fragment != null) {
                    fragment.onActivityResult(inRequestCode, inResultCode, inData)
                } else {
                    super.onActivityResult(inRequestCode, inResultCode, inData)
                }
            }
            else -> {
                super.onActivityResult(inRequestCode, inResultCode, inData)
            }
        }
    }

    /**
     * The image loader orders rows by ui_index ascending, so onLoadFinished sees the lowest index
     * first. The phase loader uses the provider's default order, and any other ID gets no loader.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        when (id) {
            LOADER_ID_IMAGES -> return CursorLoader(this, ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")
            LOADER_ID_PHASE -> return CursorLoader(this, ImagePushPhaseProvider.getContentURI(), null, null, null, null)
        }
        return null
    }

    /**
     * Both branches read only the first row of the cursor. An empty cursor is logged and skipped,
     * and a null cursor is ignored.
     */
    override fun onLoadFinished(inLoader: Loader<Cursor>?, inCursor: Cursor?) {
        if (inLoader == null) {
            return
        }

        when (inLoader.id) {
            LOADER_ID_IMAGES -> {
                if (inCursor != null) {
                    if (inCursor.moveToFirst()) {
                        val phase = ImagePushManager.Phase.fromInt(inCursor.getInt(inCursor.getColumnIndex("phase")))
                        onImagePushEachImagePhaseChanged(phase, inCursor)
                    } else {
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + inLoader.id + ")")
                    }
                }
            }
            LOADER_ID_PHASE -> {
                if (inCursor != null) {
                    if (inCursor.moveToFirst()) {
                        val phase = ImagePushManager.Phase.fromInt(inCursor.getInt(inCursor.getColumnIndex("phase")))
                        val errorCode = ImagePushManager.Error.fromInt(inCursor.getInt(inCursor.getColumnIndex("error_code")))

                        onImagePushPhaseChanged(phase, inCursor)
                        // A completed phase that carries DOWNLOAD_THUMBNAIL_FAILED posts an extra
                        // error runnable after the normal phase handling has been queued.
                        if (phase === ImagePushManager.Phase.COMPLETE && errorCode === ImagePushManager.Error.DOWNLOAD_THUMBNAIL_FAILED) {
                            HandlerUtil.postOnMainLooper(LoadFinishedErrorRunnable(errorCode, inLoader, this@MainActivity, inCursor))
                        }
                    } else {
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + inLoader.id + ")")
                    }
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
    }

    /**
     * Keys come from SettingFragment. The policy and license screens open with CLEAR_TOP and
     * NEW_TASK flags, and a camera-registration cancel only redraws the buttons.
     */
    override fun onResultStartActivity(key: String) {
        when (key) {
            "KEY_CHANGE_PASSWORD" -> showSettingPasswordFragment()
            "KEY_USE_POLICY" -> startActivityForResult(intentWithClass(UsePolicyActivity::class.java, true), REQUEST_CODE_USEPOLICY)
            "KEY_LICENSE_INFO" -> startActivityForResult(intentWithClass(LicenseInfoActivity::class.java, true), REQUEST_CODE_LICENSEINFO)
            "KEY_PRIVACY_POLICY" -> startActivityForResult(intentWithClass(PrivacyPolicyActivity::class.java, true), REQUEST_CODE_PRIVACYOLICY)
            "KEY_CAMERA_REGISTER" -> checkPermissionAndShowCameraRegistration()
            "KEY_CAMERA_CANCEL" -> {
                updateWiFiButton()
                updateMainButtons()
            }
        }
    }

    override fun onDismiss() {
        // Called when SettingFragment closes; onResume reads this flag to work out isActivated.
        isShowingSettingFragment = false
    }

    // Action buttons clicked methods.
    fun touchedEditApp(button: View) {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_12_a)
        ActionDirector.getInstance().setGAEvent(this).launch(this)
    }

    fun touchedSceneApp(button: View) {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_11)
        Scene.getInstance().setReferer("casio_exc_top").setGAEvent(this).launch(this)
    }

    fun touchedUsage(button: View) {
        startActivity(intentWithClass(OperationsGuideActivity::class.java))
    }

    fun touchedSettings(button: View) {
        settingFragment = SettingFragment()

        // The dialog height is the root height minus the title and button bar, for example 1800 -
        // 200 - 150 = 1450 px, and is passed to the fragment as dialogH.
        val height = findViewById<View>(R.id.main).height - findViewById<View>(R.id.title).height
        val dialogH = height - findViewById<View>(R.id.buttonBar).height
        val args = Bundle()
        args.putInt("dialogH", dialogH)
        settingFragment!!.arguments = args
        settingFragment!!.show(supportFragmentManager, SettingFragment::class.java.simpleName)
        isShowingSettingFragment = true
    }

    /**
     * In APP mode the tap asks to hand operation to the camera and then redraws the buttons. In
     * CAMERA mode it asks to take operation back and runs TouchedCameraButtonAction once that
     * succeeds.
     */
    fun touchedCameraButton(button: View) {
        val anim = AnimationUtils.loadAnimation(this, R.anim.click_down)
        cameraButton!!.startAnimation(anim)
        if (operationDevice === OperationDevice.APP) {
            showChangeOperationDeviceToCameraUIs { updateMainButtons() }
        } else {
            showChangeOperationDeviceToAppUIs(TouchedCameraButtonAction)
        }
    }

    fun touchedLookInButton(button: View) {
        if (app != null) {
            // The wanted mode is reserved before any device change or connection starts, so the
            // mode is already set when the connection finishes.
            app!!.reserverAppMode(AppMode.WEBSERVER)
        }
        val anim = AnimationUtils.loadAnimation(this, R.anim.click_down)
        lookinButton!!.startAnimation(anim)
        // The connection starts at once when the app is already the operating device; otherwise it
        // starts only after a successful hand-back.
        showChangeOperationDeviceToAppUIs { showConnectingUIs(AppMode.WEBSERVER) }
    }

    fun touchedRemoteButton(button: View) {
        if (app != null) {
            app!!.reserverAppMode(AppMode.LIVEVIEW)
        }
        val anim = AnimationUtils.loadAnimation(this, R.anim.click_down)
        remoteButton!!.startAnimation(anim)
        showChangeOperationDeviceToAppUIs { showConnectingUIs(AppMode.LIVEVIEW) }
    }

    /**
     * isWiFiOn means a camera manager is in the list, so a tap either offers to end the current
     * camera session or starts a connection attempt with AppMode.NONE.
     */
    fun touchedWifiStatus(button: View) {
        if (isWiFiOn) {
            showTerminateWiFiAlert()
        } else {
            // Try to get camera connected by BLE.
            showConnectingUIs(AppMode.NONE)
        }
    }

    // Methods called from App.
    internal fun onCheckCameraManager() {
        // Checks only the first camera manager. It opens the camera screen only when that manager
        // is connected, in LIVE, WEB or PUSH mode, with a known transfer type; any other state is
        // left alone.
        val cameraManager = CameraListManager.instance().firstCameraManager()
        if (cameraManager != null && cameraManager.isConnected) {
            val mode = cameraManager.mode
            if (mode != null) {
                when (mode) {
                    ConnectedCameraAppMode.LIVE, ConnectedCameraAppMode.WEB, ConnectedCameraAppMode.PUSH -> {
                        val type = cameraManager.transferType
                        if (type != null) {
                            startCameraActivity(cameraManager.mode, cameraManager.cameraAddressInfo, cameraManager.transferType)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun onConnected(message: Int, address: CameraAddressInfo, mode: ConnectedCameraAppMode, transferType: ImagePushTransferType) {
        // runOnUiThread runs the block at once on the main thread and otherwise posts it there.
        runOnUiThread { startCameraActivity(mode, address, transferType) }
    }

    private fun onConnectionPhaseChanged(message: Int) {
        // Only messages 2, 4 and 5 reach this method. Messages 4 and 5 set operationDevice before
        // the redraw, so updateMainButtons draws the new side.
        when (message) {
            5 -> {
                // Set OperationDevice to GZ UIs.
                operationDevice = OperationDevice.APP
                runOnUiThread{ updateMainButtons() }
            }
            2 -> runOnUiThread { AlertUtil.errorAlert(this@MainActivity, R.string.can_t_support_this_camera) }
            4 -> {
                // Set OperationDevice to camera UIs.
                operationDevice = OperationDevice.CAMERA
                runOnUiThread { updateMainButtons() }
            }
        }
    }

    /**
     * Order matters. The operating device and the predecessor flag are settled first, so the two
     * button redraws and the HUD check all read the new state.
     */
    private fun onChangeWiFiStatus() {
        resetOperationDevice()
        updateIsCameraPredecessor()
        updateWiFiButton()
        updateMainButtons()
        updateCopyingHud()
    }

    private fun onChangeBleStatus() {
        updateWiFiButton()
        updateMainButtons()
    }

    /**
     * The predecessor label is cleared only when no camera manager is left.
     */
    private fun updateIsCameraPredecessor() {
        if (!isWiFiOn) {
            updateIsCameraPredecessorEx()
        }
    }

    /**
     * A null predecessor clears the state. The flag changes at once for the button redraws that
     * follow, while the status-bar label is updated in a post to the main looper; for example,
     * predecessor "Phone A" fills xx_using_camera with that name.
     */
    private fun updateIsCameraPredecessorEx(predecessor: String? = null) {
        mIsCameraPredecessor = predecessor != null

        Handler(Looper.getMainLooper()).post {
            if (predecessor != null) {
                val message = String.format(getString(R.string.xx_using_camera), predecessor)
                mUnderStatusBar!!.setUsingCameraLabel(message, true)
            } else {
                mUnderStatusBar!!.setUsingCameraLabel("", false)
            }
        }
    }

    private fun showChangeOperationDeviceToCameraUIs(completionHandler: () -> Unit) {
        Log.d(TAG, "showChangeOperationDeviceToCameraUIs()")
        // The dismiss handler receives completionHandler and is what calls it, depending on the
        // fragment's result.
        ChangeDeviceFragment.show(this@MainActivity, true, ChangeOperationDeviceDismissHandler(this@MainActivity, completionHandler))
    }

    /**
     * When the app is already operating, completionHandler runs at once. When the camera is
     * operating, the hand-back needs Bluetooth on and the first paired camera connected over BLE;
     * otherwise one of two warnings appears and completionHandler does not run.
     */
    private fun showChangeOperationDeviceToAppUIs(completionHandler: () -> Unit) {
        Log.d(TAG, "showChangeOperationDeviceToAppUIs()")
        if (operationDevice === OperationDevice.CAMERA) {
            if (isBleOn) {
                if (pairedCameraExists()) {
                    ChangeDeviceFragment.show(this@MainActivity, false, object : ChangeDeviceFragment.DismissHandler {
                        public override fun onDismiss(result: ChangeDeviceFragment.Result) {
                            when (result) {
                                // Only SUCCEED switches back to APP and runs the pending action;
                                // TIMEOUT shows an error, and other results are only logged.
                                ChangeDeviceFragment.Result.SUCCEED -> {
                                    // Set OperationDevice to GZ UIs.
                                    operationDevice = OperationDevice.APP
                                    updateMainButtons()
                                    completionHandler()
                                }
                                ChangeDeviceFragment.Result.TIMEOUT -> {
                                    AlertUtil.errorAlert(this@MainActivity, R.string.could_not_change_the_controlling_device_confirm_that_the_desired_controlling_device_is_turned_on_and_connected)
                                    GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_02)
                                }
                                else -> Log.w(TAG, "ChangeDeviceViewController error: " + result)
                            }
                        }
                    })
                } else {
                    AlertUtil.warningAlert(this@MainActivity,
                        R.string.no_bluetooth_connection, R.string.check_the_bluetooth_connection_if_this_does_not_solve_the_problem_terminate_the_wireless_lan_connection_and_then_reconnect)
                }
            } else {
                AlertUtil.warningAlert(this@MainActivity, R.string.bluetooth_is_off, R.string.to_perform_operations_with_the_app_turn_on_the_phone_s_bluetooth, EnableBluetoothClickListener)
            }
        } else {
            completionHandler()
        }
    }

    private fun showTerminateWiFiAlert() {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_15)
        AlertUtil.okCancelAlert(this, "", getString(R.string.was_the_wireless_lan_connection_with_the_camera_terminated), R.string.ok, TerminateWiFiAlertListener(this@MainActivity))
    }

    /**
     * Shows the connection-ended warning; its listener handles the OK tap.
     */
    internal fun showTerminatedWithCamera() {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_09)
        AlertUtil.warningAlert(this, "", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated), TerminatedWithCameraListener())
    }

    /**
     * If a camera manager already exists and the mode is valid, App connects directly. Otherwise
     * the phone's Wi-Fi must be on, and the next screen depends on whether a paired camera is
     * connected over BLE and has connected before.
     */
    private fun showConnectingUIs(appMode: AppMode) {
        Log.d(TAG, "showConnectingUIs($appMode)")
        val cameraManager = CameraListManager.instance().firstCameraManager()
        // An invalid mode, such as the one used by the Wi-Fi status button, skips the direct
        // connection even when a manager exists.
        if (cameraManager != null && appMode.isValid) {
            if (app != null) {
                app!!.startToConnect(cameraManager, appMode)
            }
            return
        }

        val wifiManager = WiFiSwitchManager.instance()
        if (wifiManager.isWifiEnabled) {
            if (pairedCameraExists()) {
                val list = app!!.getBleAddressList()
                if (list != null) {
                    val firstUuid = list.firstOrNull()
                    if (firstUuid != null) {
                        // Only the first stored BLE address is woken, matching pairedCameraExists,
                        // which also checks only the first address.
                        app!!.wakeupBleDevice(firstUuid)
                    }
                }

                val cameraName = app!!.getBleDisplayNameList()!!.first()
                // The first display name is the key in the connection history. A camera seen
                // before goes to the connecting screen; a new one goes to the Wi-Fi guidance
                // screen.
                if (CameraConnectionHistoryManager.shared().exists(cameraName)) {
                    showConnectingToCameraViaWiFiViewController(appMode)
                } else {
                    showWiFiConnectGuidanceViewController(appMode)
                }
            } else {
                showWiFiConnectGuidanceViewController(appMode)
            }
        } else {
            showWiFiOffAlert()
        }
    }

    internal fun showConnectingToCameraViaWiFiViewController(appMode: AppMode) {
        ConnectingToCameraViaWiFiFragment.show(this, ConnectingViaWiFiDismissHandler(this@MainActivity, appMode))
    }

    internal fun showWiFiConnectGuidanceViewController(appMode: AppMode) {
        WiFiConnectGuidanceFragment.show(this, WiFiConnectGuidanceDismissListener(this@MainActivity, appMode))
    }

    internal fun checkPermissionAndShowCameraRegistration() {
        Log.i(TAG, "checkPermissionAndShowCameraRegistration")

        // Set before the request so that the resume after the permission prompt starts inactive.
        isRequestingPermissions = true

        requestPermissionAndRun(android.Manifest.permission.ACCESS_COARSE_LOCATION, CameraRegistrationPermissionListener(this@MainActivity))
    }

    /**
     * Created once with the activity and reused each time the password screen is shown; its cancel
     * listener is set again on every show.
     */
    private var settingPasswordFragment = SettingPasswordFragment()

    private fun showSettingPasswordFragment() {
        settingPasswordFragment.setCancellClickedListener(object : SettingPasswordFragment.OnClickedListener {
            override fun onButtonClicked() {
                // Cancel closes both the password screen and the settings dialog under it, so
                // settingFragment must have been shown first.
                settingPasswordFragment.dismiss()
                settingFragment!!.dismiss()
            }
        })
        settingPasswordFragment.show(supportFragmentManager, "test")
    }

    /**
     * Each lambda is wrapped in a dialog button listener: Allow runs onOkClicked and Cancel runs
     * onCancelClicked.
     */
    internal fun showErrorDialogForAccessLocationInfoToRegisterCamera(onOkClicked: () -> Unit, onCancelClicked: () -> Unit) {
        val alert = AlertDialogFragment.newInstance()
        alert.setTitle(R.string.error)
        alert.setMessage(R.string.camera_registration_requires_acquisition_of_location_info)
        alert.setPositiveButton(R.string.allow)
        alert.setNegativeButton(R.string.cancel)
        alert.setPositiveButtonListener(OkButtonClickListener(onOkClicked))
        alert.setNegativeButtonListener(CancelButtonClickListener(onCancelClicked))
        alert.showAlert(this)
    }

    internal fun showCameraRegistration() {
        CameraRegistrationFragment.show(this, object : CameraRegistrationFragment.DismissHandler {
            public override fun onDismiss(result: CameraRegistrationFragment.Result) {
                // Success and cancel both count as registration done, while other results leave
                // the flag unset. The buttons are redrawn for every result, but settings closes
                // only on success.
                if (result === CameraRegistrationFragment.Result.SUCCEED || result === CameraRegistrationFragment.Result.CANCEL) {
                    AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
                }
                updateWiFiButton()
                updateMainButtons()
                if (result === CameraRegistrationFragment.Result.SUCCEED && settingFragment != null) {
                    settingFragment!!.dismiss()
                }
            }
        })
    }

    internal fun checkPermissionForStorageAccess(taskAfterCheck: () -> Unit) {
        Log.i(TAG, "checkPermissionForStorageAccess")

        isRequestingPermissions = true

        // Runs taskAfterCheck through StorageAccessPermissionListener once the storage permission
        // request finishes.
        requestPermissionAndRun(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, StorageAccessPermissionListener(this@MainActivity, taskAfterCheck))
    }

    internal fun startOsSettingsActivity() {
        // Opens this app's details page in the system settings, as a new task.
        val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(appSettingsIntent)
    }

    /**
     * The transition takes three steps. At 0 ms a 150 ms AutoTransition moves the button areas
     * onto base_of_button_layout and freezes the panels at their current frame. At 150 ms the
     * three buttons are hidden. At 250 ms the layout is applied again and the screen for the mode
     * is opened.
     */
    private fun startCameraActivity(inMode: ConnectedCameraAppMode, inAddress: CameraAddressInfo, transferType: ImagePushTransferType) {
        Log.d(TAG, "startCameraActivity($inMode, $inAddress)")

        // Stop back panel animation.
        backPanelLayoutController!!.stopAnimation()

        // Run layout(ConstraintSet) animation.
        val set = ConstraintSet()
        // Button areas get the same stacked constraints that onResume uses, so returning to this
        // screen and resuming undoes this animation.
        set.clone(constantConstraintSet)
        val buttonAreas = intArrayOf(R.id.cameraButtonArea, R.id.lookinButtonArea, R.id.remoteButtonArea)
        for (btn in buttonAreas) {
            set.clear(btn)
            set.constrainWidth(btn, ConstraintSet.WRAP_CONTENT)
            set.constrainHeight(btn, ConstraintSet.WRAP_CONTENT)
            set.connect(btn, ConstraintSet.LEFT, R.id.base_of_button_layout, ConstraintSet.LEFT, 0)
            set.connect(btn, ConstraintSet.RIGHT, R.id.base_of_button_layout, ConstraintSet.RIGHT, 0)
            set.connect(btn, ConstraintSet.TOP, R.id.base_of_button_layout, ConstraintSet.TOP, 0)
        }

        // Uses presentLayoutIndex instead of 0, so the panels stay where the animation stopped.
        backPanelLayoutController!!.currentPanelLayoutsSets(set)

        val duration = 150 // msec

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            lookinButton?.setVisibility(View.INVISIBLE)
            remoteButton?.setVisibility(View.INVISIBLE)
            cameraButton?.setVisibility(View.INVISIBLE)
        }, duration.toLong())

        var transition = AutoTransition()
        transition.setDuration(duration.toLong())
        // beginDelayedTransition must come before applyTo so the transition records the layout
        // before the change and animates to the new one.
        TransitionManager.beginDelayedTransition(constraintLayout!!, transition)

        set.applyTo(constraintLayout)

        // Start layout(ConstraintSet) animation.
        handler.postDelayed({
            // LIVE opens remote capture without a result. WEB opens LookInActivity for a result,
            // so its CAMERALOST extra can be handled. PUSH opens nothing and only keeps the
            // address and transfer type.
            set.applyTo(constraintLayout)

            when (inMode) {
                ConnectedCameraAppMode.LIVE -> {
                    val intent = Intent(this@MainActivity, RemoteCaptureActivity::class.java)
                    intent.putExtra("ADDRESS", inAddress)
                    intent.putExtra("FIRST", true)
                    startActivity(intent)
                }
                ConnectedCameraAppMode.WEB -> {
                    val intent = Intent(this@MainActivity, LookInActivity::class.java)
                    intent.putExtra("ADDRESS", inAddress)
                    intent.putExtra("FIRST", true)
                    startActivityForResult(intent, REQUEST_WIFIOFF_DIALOG)
                }
                ConnectedCameraAppMode.PUSH -> {
                    mCameraAddressInfo = inAddress
                    mImagePushTransferType = transferType
                }
                else -> Log.w(TAG, "\"" + inMode.string + "\" is unknown mode.")
            }
        }, 250L) // msec
    }

    private fun showWiFiOffAlert() {
        // Its only button opens the system Wi-Fi settings with REQUEST_CODE_WIFI_SETTING, which
        // onActivityResult passes on to the default handling.
        AlertUtil.showAlert(this, 0, R.string.wi_fi_is_off, R.string.to_connect_to_the_camera_turn_the_smartphone_s_wi_fi_on,
                R.string.to_wi_fi_settings, 0, DialogInterface.OnClickListener { dialog, which -> app!!.showWifiSetting(this@MainActivity, REQUEST_CODE_WIFI_SETTING) })
    }

    internal fun resetOperationDevice() {
        val wifiManager = WiFiSwitchManager.instance()
        // Falls back to APP when the phone's Wi-Fi is disabled or no camera manager is left;
        // otherwise the current operating device is kept.
        if (!wifiManager.isWifiEnabled || !isWiFiOn) {
            operationDevice = OperationDevice.APP
        }
    }

    /**
     * Returns without changes while app is null. With a paired camera, the image encodes both
     * links: Wi-Fi on and BLE connected gives wifi_blt_on_btn, and Wi-Fi off with BLE down gives
     * wifi_blt_off_btn. Without pairing, only the Wi-Fi state picks the image.
     */
    internal fun updateWiFiButton() {
        if (app != null) {
            Log.d(TAG, "updateWiFiButton(): {hasPairingCamera:" + app!!.hasPairingCamera() + ", isWiFiOn:" + isWiFiOn + "}")
        } else {
            return
        }

        var imageID = 0
        var offImageID = R.drawable.wifi_btn

        if (app!!.hasPairingCamera()) {
            val paired = pairedCameraExists()

            imageID = if (isWiFiOn) (// WiFi status ON
                    if (paired) // BLE status ON
                        R.drawable.wifi_blt_on_btn
                    else // BLE status OFF
                        R.drawable.wifi_on_blt_off_btn)
            else (// WiFi status OFF
                    if (paired) // BLE status ON
                        R.drawable.wifi_off_blt_on_btn
                    else // BLE status OFF
                        R.drawable.wifi_blt_off_btn)

            // offImageID shows the same BLE state with Wi-Fi drawn off; it is the image that stays
            // on the button while a predecessor holds the camera.
            offImageID = if (paired) R.drawable.wifi_off_blt_on_btn else R.drawable.wifi_blt_off_btn//Predecessor状態のbluetooth状態のみの組み合わせ状態
        } else {
            imageID = if (isWiFiOn) R.drawable.wifi_active_btn else R.drawable.wifi_btn
        }

        // While a predecessor holds the camera, the button is disabled and shows the off image.
        // For example, paired with Wi-Fi on, it shows wifi_off_blt_on_btn, flashes wifi_blt_on_btn
        // once at 1500 ms, and returns to the off image at 3000 ms.
        if (mIsCameraPredecessor) {
            // Change WiFi button illustration to indicate the key handling to the predecessor.
            if (wifiButton != null) {
                wifiButton!!.setImageResource(offImageID)
            }
            if (wifiButton != null) {
                wifiButton!!.isEnabled = false
            }
            if (!flashingStarted) {
                // flashingStarted stays true until the predecessor state ends, so repeated calls
                // during that period do not restart the flash.
                flashingStarted = true // Start flashing only once while the predecessor state lasts.
                setFlashingImage(imageID, offImageID)
                setFlashingTimer(true)
            }
        } else {
            // Restore WiFi button illustration.
            if (wifiButton != null) {
                wifiButton!!.setImageResource(imageID)
            }
            if (wifiButton != null) {
                wifiButton!!.isEnabled = true
            }
            flashingStarted = false
            // Zeroed image IDs make any tick still pending do nothing, because flashingTimerFired
            // acts only when the on image is greater than 0.
            setFlashingImage(0, 0)
        }

    }

    internal fun updateLocation() {
        if (app == null) {
            return
        }

        Log.d(TAG, "updateLocation(): {hasPairingCamera:" + app!!.hasPairingCamera() + ", embedGeoTag:" + AppPreferences.embedGeoTag + "}")

        // Location updates start only with a paired camera, geotag embedding turned on in
        // preferences, and location updates not already enabled.
        if (app!!.hasPairingCamera() && AppPreferences.embedGeoTag) {
            val l = LocationUpdater.getInstance()
            if (!l.isLocationEnable) {
                LocationUpdater.getInstance().start()
            }
        }
    }

    internal fun updateMainButtons() {
        // While a predecessor holds the camera, every main button is disabled and shown with its
        // inactive icon, and the camera label is dimmed to 0.7. The early return keeps the
        // operating-device styling below from overriding this.
        if (mIsCameraPredecessor) {
            if (cameraText != null) {
                cameraText!!.setText(R.string.top_title_camera_remote_app_)
            }
            if (cameraButton != null) {
                cameraButton!!.setImageResource(R.drawable.honeycomb_button)
            }
            if (remoteButton != null) {
                remoteButton!!.setImageResource(R.drawable.camera_button)
            }
            if (lookinButton != null) {
                lookinButton!!.setImageResource(R.drawable.honeycomb_button)
            }
            if (cameraButton != null) {
                cameraButton!!.isEnabled = false
            }
            if (cameraButton != null) {
                cameraButton!!.alpha = 1.0f
            }
            if (cameraText != null) {
                cameraText!!.isEnabled = false
            }
            if (cameraText != null) {
                cameraText!!.alpha = 0.7f
            }
            if (remoteButton != null) {
                remoteButton!!.isEnabled = false
            }
            if (lookinButton != null) {
                lookinButton!!.isEnabled = false
            }
            return
        }

        if (remoteButton != null) {
            remoteButton!!.isEnabled = true
        }
        if (lookinButton != null) {
            lookinButton!!.isEnabled = true
        }

        // The remote and browse buttons stay enabled in both modes; only their icons show whether
        // the app is the operating side.
        if (operationDevice === OperationDevice.APP) {
            // GZ Remote HomeView
            if (cameraText != null) {
                cameraText!!.setText(R.string.top_title_camera_remote_app_)
            }
            if (cameraButton != null) {
                cameraButton!!.setImageResource(R.drawable.honeycomb_button)
            }
            if (remoteButton != null) {
                remoteButton!!.setImageResource(R.drawable.camera_active_button)
            }
            if (lookinButton != null) {
                lookinButton!!.setImageResource(R.drawable.honeycomb_active_button)
            }
        } else {
            // Camera Remote HomeView
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_03_2)
            if (cameraText != null) {
                cameraText!!.setText(R.string.top_title_camera_remote_camera_)
            }
            if (cameraButton != null) {
                cameraButton!!.setImageResource(R.drawable.loadingtop_animation)
            }
            // The cast expects the loadingtop_animation drawable just set, and the animation
            // starts only if it is not already running.
            loadingAnimation = cameraButton?.drawable as AnimationDrawable
            if (!loadingAnimation!!.isRunning()) {
                loadingAnimation!!.start()
            }
            if (remoteButton != null) {
                remoteButton!!.setImageResource(R.drawable.camera_button)
            }
            if (lookinButton != null) {
                lookinButton!!.setImageResource(R.drawable.honeycomb_button)
            }
        }

        // The camera button and label are enabled only while a camera manager exists; the label's
        // alpha is 1.0 in that case and 0.7 otherwise.
        val aliveCamera = isWiFiOn
        if (cameraButton != null) {
            cameraButton!!.isEnabled = aliveCamera
        }
        if (cameraButton != null) {
            cameraButton!!.alpha = 1.0f
        }
        if (cameraText != null) {
            cameraText!!.isEnabled = aliveCamera
        }
        if (cameraText != null) {
            cameraText!!.alpha = (if (aliveCamera) 1.0 else 0.7).toFloat()
        }

    }

    private fun updateCopyingHud() {
        // If the camera disappears while the HUD is showing, the warning's OK dismisses the HUD,
        // which also calls onResume.
        if (copyingHud != null && !isWiFiOn) {
            AlertUtil.warningAlert(this, "", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                    DialogInterface.OnClickListener { dialog, which -> dismissCopyingHud() })
        }
    }

    //***********************************************************************
    // ImagePush
    //***********************************************************************

    private fun onImagePushPhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor) {
        // Reads the transfer type, the cancel cause and the saved flag (1 means true) from the
        // cursor's current row, then hands them to a runnable on the main looper along with the
        // cursor.
        val type = ImagePushTransferType.fromString(inCursor.getString(inCursor.getColumnIndex("transfer_type")))
        val cause = Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex("cancelled")))
        val saved = inCursor.getInt(inCursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1
        HandlerUtil.postOnMainLooper(ImagePushPhaseChangedRunnable(this@MainActivity, inPhase, cause, type, saved, inCursor))
    }

    private fun onImagePushEachImagePhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor) {
        // Rows without a length column are skipped; otherwise the HUD progress and isVideo follow
        // the bytes and MIME type of the current image.
        val columnLength = inCursor.getColumnIndex("length")
        if (columnLength != -1) {
            setProgressForCopyingHud(inCursor.getLong(columnLength), inCursor.getLong(inCursor.getColumnIndex("total_length")))
            isVideo = MediaStoreUtil.isVideoType(inCursor.getString(inCursor.getColumnIndex("mime_type")))
        }
    }

    internal fun onImagePushCompleted(inTransferType: ImagePushTransferType, inCause: Cause, isExistsFilesGeoTagSaved: Boolean) {
        // For a non-canceled transfer: after the details screen was opened, or for a user-selected
        // transfer with auto-sorting into albums on, the HUD is dismissed. A user-selected
        // transfer without auto-sorting gets the action panel. Other transfer types take no action
        // here.
        if (!inCause.isCanceled) {
            if (isReceivePhoto) {
                // Finish fragment processing for same as cancel.
                dismissCopyingHud()
            } else if (inTransferType === ImagePushTransferType.USER_SELECT) {
                if (SceneAlbumManager.Prefs.getAutoSortingToAlbum()) {
                    // Finish fragment processing for same as cancel.
                    dismissCopyingHud()
                } else {
                    // The panel is shown only after its item list is ready, through the
                    // ItemsPreparedHandler callback.
                    PostReceiveActionPanel.Helper.prepareItems(contentResolver, this, object : PostReceiveActionPanel.ItemsPreparedHandler {
                        public override fun onItemsPrepared(inImages: List<PostReceiveActionPanel.Image>) {
                            showActionPanel(inImages, isExistsFilesGeoTagSaved)
                        }
                    })
                }
            }
        } else if (inCause.isStopByCamera) {
            // For a canceled transfer the alert depends on the cause: stopped by the camera,
            // missing storage permission, or any other cancel. The first two dismiss the HUD on
            // OK; the last only drops the HUD reference.
            AlertUtil.warningAlert(this, "", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                    DialogInterface.OnClickListener { dialog, which -> dismissCopyingHud() })
        } else if (inCause === Cause.NO_PERMISSION_ERROR) {
            AlertUtil.warningAlert(this, "", getString(R.string.storage_access_is_not_allowed),
                    DialogInterface.OnClickListener { dialog, which -> dismissCopyingHud() })
        } else {
            AlertUtil.warningAlert(this, "", getString(R.string.operation_canceled),
                    DialogInterface.OnClickListener { dialog, which -> onCopyingHudCancelClick() })
        }
        // Reset for every outcome, so the details-screen choice applies to a single transfer.
        isReceivePhoto = false
    }

    private fun showActionPanel(inImages: List<PostReceiveActionPanel.Image>, isExistsFilesGeoTagSaved: Boolean) {
        // Panel creation is posted to the main looper, whichever thread delivers the prepared
        // items.
        HandlerUtil.postOnMainLooper(ShowActionPanelRunnable(this@MainActivity, inImages, isExistsFilesGeoTagSaved))
    }

    internal fun showCopyingHud(inTitleResID: Int, inMessage: String, inAddress: CameraAddressInfo, transferType: ImagePushTransferType?) {
        Log.d(TAG, "showCopyingHud($inTitleResID, $inMessage, $inAddress, $transferType)")
        // At most one HUD at a time; later calls during a transfer do nothing, even with a
        // different title or address.
        if (copyingHud != null) {
            return  // don't show double
        }

        // AUTO transfers get the Normal toolbar style; every other type, and a null type, gets
        // Second.
        val fragment = CopyingHudFragment.newInstance()
                .setTitle(inTitleResID)
                .setMessage(inMessage)
                .setUnderToolbarStyle(if (transferType === ImagePushTransferType.AUTO) CopyingHudFragment.Companion.ToolbarStyle.Normal else CopyingHudFragment.Companion.ToolbarStyle.Second)
                .show(this)

        copyingHud = fragment

        if (fragment != null) {
            fragment.setOnButtonClickListener(object : CopyingHudFragment.OnButtonClickListener {
                public override fun onClickButton(id: Int, inSelf: CopyingHudFragment?): Boolean {
                    when (id) {
                        // Either cancel button cancels the push on the manager for this HUD's
                        // address; if no manager matches, the tap does nothing.
                        R.id.cancelButton, R.id.redCancelButton -> {
                            val manager = app!!.cameraManagerFromAddress(inAddress)
                            if (manager != null) {
                                manager.cancelImagePush()
                            }
                        }
                        R.id.showDetailsButton -> {
                            // Set before the details screen opens, so the completion handler
                            // dismisses the HUD instead of showing the action panel.
                            isReceivePhoto = true
                            val intent = Intent(this@MainActivity, ReceivePhotoActivity::class.java)
                            intent.putExtra("ADDRESS", inAddress)
                            startActivity(intent)
                        }
                    }
                    // Returns true for every button ID, including ones not handled above.
                    return true
                }
            })
        }
    }

    internal fun setMessageForCopyingHud(inMessage: String) {
        if (copyingHud != null) {
            copyingHud!!.setMessageAfterShow(inMessage)
        }
    }

    private fun setTitleForCopyingHud(inTitle: String) {
        if (copyingHud != null) {
            copyingHud!!.setTitleAfterShow(inTitle)
        }
    }

    private fun setProgressForCopyingHud(inLength: Long, inTotalLength: Long) {
        if (copyingHud != null) {
            // Percentage of bytes received: 512 of 2048 gives 512 / 2048 * 100 = 25.0.
            val progress = inLength.toFloat() / inTotalLength * 100.0f
            copyingHud!!.setProgress(progress)
        }
    }

    internal fun dismissCopyingHud() {
        if (copyingHud != null) {
            copyingHud!!.dismiss()
            copyingHud = null
        }
        // onResume is called directly, so the gates, layout reset, back-panel animation and
        // delayed resume all run again once the HUD is gone.
        onResume()
    }

    private fun onCopyingHudCancelClick() {
        // Unlike dismissCopyingHud, this only drops the reference without dismissing the fragment,
        // then runs onResume again.
        if (copyingHud != null) {
            copyingHud = null
        }
        onResume()
    }

    private fun isVisibleCopyingHud(): Boolean {
        return copyingHud != null
    }

    internal fun wifiOff() {
        // Only the first camera manager is asked to hand back operation and turn Wi-Fi off; with
        // no manager, nothing happens.
        val cameraManager = CameraListManager.instance().firstCameraManager()
        if (cameraManager != null) {
            cameraManager.changeOperationDeviceAndWifiOff(WifiOffCompletionHandler)
        }
    }

    //***********************************************************************
    // Transcode
    //***********************************************************************

    private fun hideEditApp() {
        var localeIsChinese = false

        // Reads the system locale rather than the app's; on API 24 and later, that is the first
        // locale in the list.
        val locale : Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales.get(0)
        } else {
            Resources.getSystem().configuration.locale
        }
        // Both language and country must match Simplified Chinese, so zh-CN hides the edit-app row
        // and its separator, while zh-TW or zh alone does not.
        if (locale.language == Locale.SIMPLIFIED_CHINESE.language && locale.country == Locale.SIMPLIFIED_CHINESE.country) {
            localeIsChinese = true
        }

        if (localeIsChinese) {
            val editApp = findViewById<View>(R.id.editApp)
            if (editApp != null) {
                editApp.visibility = View.GONE
            }

            val editAppSeparator = findViewById<View>(R.id.editAppSeparator)
            if (editAppSeparator != null) {
                editAppSeparator.visibility = View.GONE
            }
        }
    }

    override fun onTranscodeStart(inPath: String) {
        Log.v(TAG, "onTranscodeStart($inPath)")
        // Entries are keyed by source path, and each later callback overwrites the same path's
        // status.
        transcodeStatusDict.put(inPath, TranscodeStatus.TRANSCODING)
    }

    override fun onTranscodeProgress(inPath: String, inProgress: Double) {
        Log.v(TAG, "onTranscodeProgress(" + inPath + ", " + inProgress + ")")
        // Progress values are not stored; they only switch the HUD to the transcoding title and
        // show its activity indicator while a push completion is awaited.
        if (isWaitingImagePushCompleted) {
            val title = getString(R.string.transcode_progress_title)
            setTitleForCopyingHud(title)
            if (copyingHud != null) {
                copyingHud!!.setVisibilityForActivityIndicator(true)
            }
        }
    }

    override fun onTranscodeComplete(inPath: String, inDstPath: String, inMovDurationMsec: Long) {
        Log.v(TAG, "onTranscodeComplete($inPath, $inDstPath)")
        transcodeStatusDict.put(inPath, TranscodeStatus.DID_TRANSCODE)
    }

    override fun onTranscodeError(inPath: String, inError: Int) {
        Log.w(TAG, "onTranscodeError($inPath, $inError)")
        // A failure is recorded before the alert, so isTranscoding no longer counts this path.
        transcodeStatusDict.put(inPath, TranscodeStatus.DID_FAIL)
        App.showConversionErrorAlert(this, inPath, inError)
    }

    //***********************************************************************
    // private
    //***********************************************************************

    internal fun startWatchTranscode() {
        // A new receiver is created on each call and registered through app; onPause unregisters
        // it.
        transcodeWatchReceiver = TranscodeWatchReceiver(this@MainActivity, "jp.co.dradania.gzeye")
        transcodeWatchReceiver!!.registerFormal(app)
    }

    private fun stopWatchTranscode() {
        if (transcodeWatchReceiver != null) {
            if (transcodeWatchReceiver != null) {
                transcodeWatchReceiver!!.unregisterFormal(app)
            }
            // Cleared, so a second call does nothing.
            transcodeWatchReceiver = null
        }
    }

    /**
     * True while any path's last status is TRANSCODING.
     */
    internal val isTranscoding: Boolean
        get() = transcodeStatusDict.containsValue(TranscodeStatus.TRANSCODING)

    /**
     * An empty map gives false, so "nothing transcoded yet" does not count as finished. Otherwise
     * it is true only when every recorded status reports isEnd.
     */
    internal val isTranscodingEndOrFail: Boolean
        get() {
            if (transcodeStatusDict.isEmpty()) {
                return false
            }

            for (status in transcodeStatusDict.values) {
                if (!status.isEnd) {
                    return false
                }
            }

            return true
        }

    /**
     * Wi-Fi is judged by the camera list: true as soon as any camera manager is registered,
     * whatever the phone's Wi-Fi state.
     */
    internal val isWiFiOn: Boolean
        get() {
            val manager = CameraListManager.instance()
            return !manager.isEmpty
        }

    private val isBleOn: Boolean
        get() = BleUtil.isOn(this)

    /**
     * Checks only the first stored BLE address; a null or empty list, or any state other than
     * CONNECTED, gives false.
     */
    internal fun pairedCameraExists(): Boolean {
        val addressStr = app!!.getBleAddressList()?.firstOrNull()
        if (addressStr != null) {
            val status = app!!.getConnectionState(addressStr)
            if (status == BluetoothLeClient.ConnectionState.CONNECTED) {
                return true
            }
        }
        return false
    }

    /**
     * With isIntentFlags, assigning flags replaces any existing ones with CLEAR_TOP, and NEW_TASK
     * is then added to it.
     */
    private fun intentWithClass(inClass: Class<*>, isIntentFlags: Boolean = false): Intent {
        val intent = Intent(this, inClass)
        if (isIntentFlags) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }

    private fun getIdArrayFromArrayResource(@ArrayRes id: Int): IntArray {
        val typedArray = resources.obtainTypedArray(id)
        // Entries that are not resource references become 0. The TypedArray must be recycled after
        // reading, which is why the IDs are copied out first.
        val ids = (0 until typedArray.length()).map { typedArray.getResourceId(it, 0) }
        typedArray.recycle()
        return ids.toIntArray()
    }

    /**
     * Gives every panel view of the first layout frame the bitmap's width and twice its height.
     * Each ID in bk_layout1 must be an ImageView present in the inflated layout.
     */
    private fun setBkLayouts(bkLayout: Bitmap) {
        val layoutWidth = bkLayout.width
        val layoutHeight = bkLayout.height * 2

        // Children views of layout
        val ids = getIdArrayFromArrayResource(R.array.bk_layout1)

        for (id in ids) {
            val imageView = findViewById<ImageView>(id)
            val params: ViewGroup.LayoutParams = imageView.layoutParams
            params.width = layoutWidth
            params.height = layoutHeight
            imageView.layoutParams = params
        }

    }

    /**
     * Each read decodes a new Bitmap from the resource, so callers keep the result instead of
     * reading it again.
     */
    @Suppress("LocalVariableName")
    private val bkLayoutsBitmap: Bitmap
        get() = BitmapFactory.decodeResource(resources, R.drawable.bk_clear_wide)

    private fun setFlashingImage(onImage: Int, offImage: Int) {
        flashingOnImageID = onImage
        flashingOffImageID = offImage
    }

    private fun setFlashingTimer(isStart: Boolean) {
        if (isStart) {
            startFlashingTimer()
        } else {
            stopFlashingTimer()
        }
        // Resetting for both start and stop means a restarted flash always begins with the on
        // image.
        flashingCounter = 0
    }

    private fun startFlashingTimer() {
        // Any running timer is cancelled first, so at most one flashing timer ticks at a time.
        stopFlashingTimer()
        flashingTimer = Timer()
        flashingTimer!!.schedule(object : TimerTask() {
            public override fun run() {
                flashingTimerFired()
            }
        }, flashingInterval, flashingInterval)
    }

    private fun stopFlashingTimer() {
        if (flashingTimer != null) {
            flashingTimer!!.cancel()
        }
        flashingTimer = null
    }

    // Called every flashingInterval msec.
    private fun flashingTimerFired() {
        // run is called on the Timer's own thread, so the button change is posted to the main
        // looper. A zero on image means flashing was cleared, and the tick does nothing.
        if (flashingOnImageID > 0) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                var imageID = flashingOnImageID
                // Even counts show the on image and odd counts the off image. With
                // maxFlashingCount 1, counter 0 shows on, counter 1 shows off, and the counter
                // reaching 2 stops the timer.
                if (flashingCounter % 2 != 0) {
                    imageID = flashingOffImageID
                }
                if (wifiButton != null) {
                    wifiButton!!.setImageResource(imageID)
                }
                flashingCounter++
                if (maxFlashingCount < flashingCounter) {
                    stopFlashingTimer()
                }
            }
        }
    }

    /**
     * Which side is operating, as held in operationDevice.
     */
    enum class OperationDevice {
        CAMERA,
        APP
    }

    companion object {
        internal val TAG = MainActivity::class.java.simpleName
        /**
         * The only non-private request code, so code outside this class can use it;
         * onActivityResult forwards its results to the settings dialog.
         */
        const val REQUEST_CHECK_SETTINGS = 1001
        private const val REQUEST_CODE_WIFI_SETTING = 6
        private const val REQUEST_CODE_USEPOLICY = 7
        private const val REQUEST_CODE_PRIVACYOLICY = 8
        private const val REQUEST_CODE_LICENSEINFO = 9
        private const val REQUEST_WALKTHROUGH = 10
        private const val REQUEST_WIFIOFF_DIALOG = 1002

        private const val LOADER_ID_IMAGES = 0
        private const val LOADER_ID_PHASE = 1

        private const val SHOWING_SETTING_FRAGMENT = "SHOWING_SETTING_FRAGMENT"

        /**
         * Delay in ms before ResumeStartRunnable runs after each onResume.
         */
        private const val RESUME_DELAY = 1000//msec
    }

    /**
     * Set by startCameraActivity in PUSH mode instead of opening a screen.
     */
    internal var mCameraAddressInfo: CameraAddressInfo? = null
    internal var mImagePushTransferType: ImagePushTransferType? = null
    /**
     * Public; while true, updateWiFiButton and updateMainButtons lock the UI into the predecessor
     * state.
     */
    var mIsCameraPredecessor = false

    /**
     * Inner class, so it calls the activity's methods and fields directly; activity exposes the
     * enclosing instance.
     */
    inner class ConnectionOkReceiver : BroadcastReceiverWithFilter() {
        val activity get() = this@MainActivity
        public override fun onReceive(inContext: Context?, inIntent: Intent?) {
            if (inIntent == null) {
                return
            }
            // Intents without an action are dropped before dispatch.
            val action = inIntent.action ?: return
            when (action) {
                "BluetoothLeClient.DEVICE_CONNECTED", "BluetoothLeClient.DEVICE_DISCONNECTED", "BluetoothLeClient.SERVICE_CONNECTED", "BluetoothLeClient.SERVICE_DISCONNECTED" -> {
                    // Any BLE connect or disconnect, or a cancelled connect, only redraws the
                    // Wi-Fi button and the main buttons.
                    onChangeBleStatus()
                }
                "BluetoothLeClient.CANCEL_CONNECT" -> {
                    onChangeBleStatus()
                }
                "CameraListManager.DID_APPEND_CAMERA_MANAGER", "CameraListManager.DID_REMOVE_CAMERA_MANAGER" -> {
                    // A camera manager added or removed counts as a Wi-Fi change, and the first
                    // manager is then asked for its location setting.
                    onChangeWiFiStatus()
                    getLocationSetting()
                }
                "PHASE" -> {
                    // Missing MESSAGE extras read as 0. Messages outside 0, 2, 4, 5, 6 and 7
                    // change no state here, but still lead to the redraw at the end.
                    val message = inIntent.getIntExtra("MESSAGE", 0)
                    when (message) {
                        0 -> {
                            // Message 0 clears the predecessor only if one is being shown.
                            if (mIsCameraPredecessor) {
                                updateIsCameraPredecessorEx()
                            }
                        }
                        2, 4, 5 -> {
                            onConnectionPhaseChanged(message)
                        }
                        6 -> {
                            // Message 6 first clears any predecessor, then reads the address and
                            // mode; TRANSFER_TYPE is read only for PUSH, and other modes default
                            // to AUTO.
                            updateIsCameraPredecessorEx()
                            val address = inIntent.getParcelableExtra<CameraAddressInfo>("ADDRESS")
                            val mode = inIntent.getSerializableExtra("MODE") as ConnectedCameraAppMode

                            var type = ImagePushTransferType.AUTO
                            if (mode === ConnectedCameraAppMode.PUSH) {
                                type = inIntent.getSerializableExtra("TRANSFER_TYPE") as ImagePushTransferType
                            }

                            onConnected(message, address, mode, type)
                        }
                        7 -> {
                            val predecessor = inIntent.getStringExtra("PREDECESSOR")
                            // Message 7 with a name sets the predecessor only when none is shown
                            // yet; without a name, the predecessor is cleared.
                            if (predecessor != null) {
                                //Skip if predecessor is already displayed manually.
                                if (!mIsCameraPredecessor) {
                                    updateIsCameraPredecessorEx(predecessor)
                                }
                            } else {
                                updateIsCameraPredecessorEx()
                            }
                        }
                    }
                    // Every PHASE message ends with both redraws, after any flag changes above.
                    updateWiFiButton()
                    updateMainButtons()
                }
                "BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC" -> {
                }
            }
        }

        /**
         * Lists the same nine actions that onReceive handles.
         */
        public override fun filter(): IntentFilter {
            return filterWithActions("BluetoothLeClient.SERVICE_CONNECTED", "BluetoothLeClient.SERVICE_DISCONNECTED", "BluetoothLeClient.DEVICE_CONNECTED", "BluetoothLeClient.DEVICE_DISCONNECTED", "BluetoothLeClient.CANCEL_CONNECT", "CameraListManager.DID_APPEND_CAMERA_MANAGER", "CameraListManager.DID_REMOVE_CAMERA_MANAGER", "BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC", "PHASE")
        }

        private fun getLocationSetting() {
            val manager = CameraListManager.instance().firstCameraManager()

            if (manager != null) {
                // Queries only the first camera manager; with no manager, nothing is sent.
                manager.api.getLocationSetting(LocationSettingCompletionHandler(this))
            }
        }

    }

    // Animates the background panels by switching their layouts.
    internal class BackPanelLayoutController(
            val constraintLayout: ConstraintLayout,
            val baseViewIds: IntArray,
            val backPanelLayouts: List<IntArray>,
            val width: Int,
            val height: Int
    ) {
        /**
         * Index of the frame in backPanelLayouts now applied. It is reset to 0 on start, read by
         * currentPanelLayoutsSets, and otherwise left to AnimationTimerTask.
         */
        var presentLayoutIndex = 0
        private var timer: Timer? = null

        /**
         * Each panel ID in the chosen frame is pinned by left, right and top to the anchor at the
         * same position in baseViewIds, with the controller's width and height. The frame must not
         * list more panels than there are anchors.
         */
        fun setupConstraintSetAsLayout(constraintSet: ConstraintSet, layoutIndex: Int) {
            backPanelLayouts[layoutIndex].forEachIndexed { index, resId ->
                val basedId = baseViewIds[index]
                constraintSet.clear(resId)
                constraintSet.constrainWidth(resId, width)
                constraintSet.constrainHeight(resId, height)
                constraintSet.connect(resId, ConstraintSet.LEFT, basedId, ConstraintSet.LEFT, 0)
                constraintSet.connect(resId, ConstraintSet.RIGHT, basedId, ConstraintSet.RIGHT, 0)
                constraintSet.connect(resId, ConstraintSet.TOP, basedId, ConstraintSet.TOP, 0)
            }
        }

        fun startAnimation(handler: Handler, initialDelay: Long, period: Long) {
            // Cancels any earlier timer, so that restarting from onResume never leaves two timers
            // driving the panels.
            stopAnimation()
            presentLayoutIndex = 0
            // Passing false makes the timer thread non-daemon; the handler is passed to each step.
            val t = Timer(false)
            t.schedule(AnimationTimerTask(this, handler), initialDelay, period)
            timer = t
        }

        fun stopAnimation() {
            // Safe to call when no animation is running; the timer is then already null.
            timer?.cancel()
            timer = null
        }

        /**
         * Used by startCameraActivity to keep the panels on the frame shown when the animation
         * stopped.
         */
        fun currentPanelLayoutsSets(constraintSet: ConstraintSet) {
            setupConstraintSetAsLayout(constraintSet, presentLayoutIndex)
        }
    }
}
