/*
 * An immutable value produced by MTDecoder.decodeWaistAngle. All fields are set once in the
 * constructor and then only read.
 */
package jp.co.dradania.exilimcore.ble.mt;

import java.io.Serializable;

/**
 * Decoded waist angle characteristic data.
 */
public class WaistAngleData implements Serializable {
    private int mPointId;

    /**
     * Each angle is a signed 16-bit raw value divided by 100.
     */
    private double mAngleX;
    private double mAngleY;
    private double mAngleZ;

    /**
     * -1 when the packet carried no offset time; otherwise an unsigned 32-bit value.
     */
    private long mOffsetTime;

    public WaistAngleData(int pointId, double angleX, double angleY, double angleZ, long offsetTime) {
        mPointId = pointId;
        mAngleX = angleX;
        mAngleY = angleY;
        mAngleZ = angleZ;
        mOffsetTime = offsetTime;
    }

    public int getPointId() {
        return mPointId;
    }

    public double getAngleX() {
        return mAngleX;
    }

    public double getAngleY() {
        return mAngleY;
    }

    public double getAngleZ() {
        return mAngleZ;
    }

    public long getOffsetTime() {
        return mOffsetTime;
    }

}
