/*
 * Turns accelerometer and magnetic-field readings into a portrait or landscape-left/right state,
 * and uses that state to rotate views and choose dialog animations. resume registers this object
 * for both sensors and takes the context as a callback if it implements onSensorChangedListener;
 * pause unregisters it. Each event stores that sensor's latest values, then update recomputes
 * orientation through getOrientation and invertOrientation, and the event is passed on to the
 * callback. Switching into landscape and back to portrait use different angles, so small wobbles
 * near a boundary keep the current state.
 */
package jp.co.dradania.gzeye.ui.common

import android.app.Dialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import jp.co.dradania.gzeye.R

class OrientationListener : SensorEventListener {

    /**
     * NULL means no state has been decided yet. None of the methods here produce
     * PORTRAIT_UPSIDE_DOWN, and both helper methods map it to NULL.
     */
    enum class Orientation {
        NULL, PORTRAIT, PORTRAIT_UPSIDE_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT
    }

    companion object {
        private val TAG = OrientationListener::class.java.simpleName
        // 回転を許可する角度
        private var THRESHOLD_DEGREE = 60

        // 完全に切り替える角度
        private var VERTICAL_TO_HORIZONTAL_DEGREE = THRESHOLD_DEGREE
        /**
         * With the threshold at 60, portrait switches to landscape at |roll| >= 60 but returns to
         * portrait only below 30, so a roll of 45 keeps whichever state is current.
         */
        private var HORIZONTAL_TO_VERTICAL_DEGREE = 90 - VERTICAL_TO_HORIZONTAL_DEGREE
    }

    var orientation = Orientation.NULL

    private var manager: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * When false, update pins orientation to PORTRAIT and degree returns 0.
     */
    public var isLandscape = true

    /**
     * Each is replaced by a copy of that sensor's newest reading, because the event's array is
     * owned by the framework.
     */
    var magneticValues =  FloatArray(3)
    var accelerometerValues =  FloatArray(3)

    private var onOrientationListener: onSensorChangedListener? = null

    fun resume(context: Context?) {
        Log.d(TAG, "resume")

        context ?: return

        // Clears any earlier registration first, so calling resume twice still leaves one
        // registration per sensor.
        pause()

        if (manager == null) {
            manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }

        manager?.registerListener(this, manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        manager?.registerListener(this, manager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)

        // A context that doesn't implement the interface leaves the callback null, and events are
        // then not forwarded.
        onOrientationListener = context as? onSensorChangedListener
    }

    fun pause() {
        if(manager != null) {
            Log.d(TAG, "pause manager unregisterListener")
            manager?.unregisterListener(this)
        }
    }

    interface onSensorChangedListener {
        fun onSensorChanged(event: SensorEvent)
    }

    /**
     * Returns 90 for LANDSCAPE_LEFT and -90 for LANDSCAPE_RIGHT, but only while isLandscape is
     * true. Every other case returns 0.
     */
    fun degree(): Float {
        var degree = 0f

        if (isLandscape) {
            if (orientation == Orientation.LANDSCAPE_LEFT) {
                degree = 90f
            } else if (orientation == Orientation.LANDSCAPE_RIGHT) {
                degree = -90f
            }
        }
        return degree
    }

    /**
     * Picks the dialog's window animation style from the current orientation, with the default
     * style for portrait and NULL.
     */
    fun setAttributes(dialog: Dialog) {
        val window = dialog.getWindow()
        val params = window.attributes

        if (orientation == Orientation.LANDSCAPE_LEFT) {
            dialog.window.attributes.windowAnimations = R.style.DialogLanscapeLeftAnimation
        } else if (orientation == Orientation.LANDSCAPE_RIGHT) {
            dialog.window.attributes.windowAnimations = R.style.DialogLanscapeRightAnimation
        } else {
            dialog.window.attributes.windowAnimations = R.style.DialogAnimation
        }

        dialog.window.attributes = params
    }

    /**
     * Every event from either sensor triggers a full recompute, and the callback runs only after
     * update.
     */
    override fun onSensorChanged(event: SensorEvent) {

        when (event.sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> magneticValues = event.values.clone()
            Sensor.TYPE_ACCELEROMETER -> accelerometerValues = event.values.clone()
        }

        if (magneticValues != null && accelerometerValues != null) {
            update(magneticValues, accelerometerValues)
            onOrientationListener?.onSensorChanged(event)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    private fun update(geomagnetic: FloatArray, gravity: FloatArray) {
        var pitch: Float
        var roll: Float

        val rotation = FloatArray(16)
        val r = FloatArray(16)
        val outRotation = FloatArray(16)

        // When no rotation matrix can be computed from this pair of readings, the previous
        // orientation stays as it is.
        if (!SensorManager.getRotationMatrix(r, rotation, gravity, geomagnetic)) return
        // Remaps the axes for a device held upright, so roll measures the sideways tilt of the
        // screen.
        SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, outRotation)

        val rotationAngles = FloatArray(3)
        SensorManager.getOrientation(outRotation, rotationAngles)

        // getOrientation fills azimuth, pitch and roll in radians. Only pitch and roll are used
        // here.
        pitch = Math.toDegrees(rotationAngles[1].toDouble()).toFloat()
        roll = Math.toDegrees(rotationAngles[2].toDouble()).toFloat()

        val currentOrientation = orientation
        var rollDegree = 0f

        rollDegree = Math.abs(roll)

        // The first decision uses the 60° angle alone, with no hysteresis. A roll of -70 gives
        // LANDSCAPE_LEFT.
        if (orientation == Orientation.NULL) {
            if (rollDegree < OrientationListener.Companion.VERTICAL_TO_HORIZONTAL_DEGREE) {
                orientation = Orientation.PORTRAIT
            } else if (roll > 0) {
                orientation = Orientation.LANDSCAPE_RIGHT
            } else {
                orientation = Orientation.LANDSCAPE_LEFT
            }
        } else if (rollDegree < 95) {
            orientation = getOrientation(orientation, roll.toInt())
        } else {
            // 傾きが大きい場合は向きを反転して判定し、結果を戻す
            val d = (rollDegree - 90) * (if (roll >= 0) 1 else -1)
            orientation = invertOrientation(getOrientation(invertOrientation(
                orientation, d.toInt()), d.toInt()), d.toInt())
        }

        // A steep forward or backward tilt over 60° throws away this reading's result and restores
        // the state from before.
        if (Math.abs(pitch) > OrientationListener.Companion.THRESHOLD_DEGREE) {
            orientation = currentOrientation
        }

        if (!isLandscape) {
            orientation = Orientation.PORTRAIT
        }
    }

    /**
     * Swaps portrait and landscape, choosing the landscape side from the sign of roll. NULL and
     * PORTRAIT_UPSIDE_DOWN map to NULL.
     */
    private fun invertOrientation(inOrientation: Orientation, roll: Int): Orientation {
        var orientation: Orientation? = null

        if (inOrientation == Orientation.LANDSCAPE_RIGHT || inOrientation == Orientation.LANDSCAPE_LEFT) {
            orientation = Orientation.PORTRAIT
        } else if (inOrientation == Orientation.PORTRAIT) {
            if (roll > 0) {
                orientation = Orientation.LANDSCAPE_RIGHT
            } else {
                orientation = Orientation.LANDSCAPE_LEFT
            }
        } else {
            orientation = Orientation.NULL
        }

        return orientation
    }

    /**
     * Applies the hysteresis. From PORTRAIT, |roll| 65 gives landscape on the roll's side. From
     * either landscape state, |roll| 25 gives PORTRAIT.
     */
    private fun getOrientation(inOrientation: Orientation, roll: Int): Orientation {
        var orientation: Orientation? = null
        var rollDegree = Math.abs(roll)

        if (inOrientation == Orientation.PORTRAIT) {
            if (rollDegree < Companion.VERTICAL_TO_HORIZONTAL_DEGREE) {
                orientation = Orientation.PORTRAIT
            } else if (roll > 0) {
                orientation = Orientation.LANDSCAPE_RIGHT
            } else {
                orientation = Orientation.LANDSCAPE_LEFT
            }
        } else if (inOrientation == Orientation.LANDSCAPE_RIGHT || inOrientation == Orientation.LANDSCAPE_LEFT) {
            if (rollDegree < Companion.HORIZONTAL_TO_VERTICAL_DEGREE) {
                orientation = Orientation.PORTRAIT
            } else if (roll == 0) {
                orientation = inOrientation
            } else if (roll > 0) {
                orientation = Orientation.LANDSCAPE_RIGHT
            } else {
                orientation = Orientation.LANDSCAPE_LEFT
            }
        } else {
            orientation = Orientation.NULL
        }

        return orientation
    }

}
