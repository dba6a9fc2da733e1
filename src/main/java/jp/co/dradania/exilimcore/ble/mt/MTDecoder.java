/*
 * Static helpers that read fields out of raw BLE characteristic byte arrays. Each method wraps the
 * caller's array in a fresh little-endian ByteBuffer and reads at a fixed offset, so no state is
 * kept and call order does not matter. Single bytes become small ints (-1 when unknown) or are
 * returned raw. Flag-prefixed packets use bit 1 of byte 0 to mark an optional 4-byte unsigned
 * field, and bit 0 to mark whether more packets follow. getErrDialogMessage turns an error code
 * into localized dialog text.
 */
package jp.co.dradania.exilimcore.ble.mt;

import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.dradania.exilimcore.R;

public class MTDecoder {
    /**
     * Decodes the golf event from byte[0].
     *
     * @return 0 to 7, or -1 for an unknown value.
     */
    public static int decodeMtGolfEvent(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);
        int event;
        byte golfEvent = bb.get();
        // Bytes 0x00 to 0x07 map to the same int. Any other byte yields -1, including 0x80 to
        // 0xFF, which Java reads as negative. An empty array makes bb.get() throw
        // BufferUnderflowException.
        switch (golfEvent) {
            case 0x00:
                event = 0;
                break;
            case 0x01:
                event = 1;
                break;
            case 0x02:
                event = 2;
                break;
            case 0x03:
                event = 3;
                break;
            case 0x04:
                event = 4;
                break;
            case 0x05:
                event = 5;
                break;
            case 0x06:
                event = 6;
                break;
            case 0x07:
                event = 7;
                break;
            default:
                event = -1;
                break;
        }
        return event;
    }

    /**
     * Decodes the golf event status from byte[1].
     *
     * @return 0 to 10, or -1 for an unknown value.
     */
    public static int decodeMtGolfEventStatus(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(1);

        int status;
        byte eventStatus = bb.get();
        // This is the same identity mapping as decodeMtGolfEvent, but it reads byte 1, so the
        // array needs at least two bytes. 0x0B and above give -1.
        switch (eventStatus) {
            case 0x00:
                status = 0;
                break;
            case 0x01:
                status = 1;
                break;
            case 0x02:
                status = 2;
                break;
            case 0x03:
                status = 3;
                break;
            case 0x04:
                status = 4;
                break;
            case 0x05:
                status = 5;
                break;
            case 0x06:
                status = 6;
                break;
            case 0x07:
                status = 7;
                break;
            case 0x08:
                status = 8;
                break;
            case 0x09:
                status = 9;
                break;
            case 0x0A:
                status = 10;
                break;
            default:
                status = -1;
                break;
        }

        return status;
    }

    /**
     * Returns byte 0 as is, signed like any Java byte, with no mapping or check.
     */
    public static byte decodeMtGolfControlPointResponseCommandId(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);

        return bb.get();
    }

    /**
     * Returns byte 1 of the same response packet raw.
     */
    public static byte decodeMtGolfControlPointResponseReqCommandId(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(1);

        return bb.get();
    }

    /**
     * Decodes the response value from byte[2].
     *
     * @return 1 to 9, or -1 for an unknown value.
     */
    public static int decodeMtGolfControlPointResponseValue(byte[] data) {
        int value;

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(2);

        byte responseValue = bb.get();
        // Unlike the other two switch decoders, 0x00 is rejected here: only 0x01 to 0x09 pass
        // through, and 0x00 gives -1.
        switch (responseValue) {
            case 0x01:
                value = 1;
                break;
            case 0x02:
                value = 2;
                break;
            case 0x03:
                value = 3;
                break;
            case 0x04:
                value = 4;
                break;
            case 0x05:
                value = 5;
                break;
            case 0x06:
                value = 6;
                break;
            case 0x07:
                value = 7;
                break;
            case 0x08:
                value = 8;
                break;
            case 0x09:
                value = 9;
                break;
            default:
                value = -1;
                break;
        }
        return value;
    }

    //--------------------------------------------------------
    public static boolean checkPointData(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);

        // The byte is sign-extended into an int, but the shift and mask keep only bit 1, so 0x02
        // and 0xFE both give true. This is the same test as hasDataLength.
        int flags = bb.get();
        return (((flags >> 1) & 0x01) == 1);
    }

    /**
     * Fields are read in order from byte 0: flags, an unsigned point id, three signed 16-bit
     * angles, then a 4-byte unsigned offset time only when flag bit 1 is set. The array therefore
     * needs 8 bytes, or 12 with the bit set.
     */
    public static WaistAngleData decodeWaistAngle(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int flags = bb.get();
        int pointId = bb.get() & 0xFF;
        // Example: bytes 0x2C 0x01 read as 300 and give 3.00, while 0x38 0xFF read as -200 and
        // give -2.00. The possible range is -327.68 to 327.67.
        double angleX = bb.getShort() / (double) 100;
        double angleY = bb.getShort() / (double) 100;
        double angleZ = bb.getShort() / (double) 100;
        // -1 marks an absent offset time. A present one is masked to 0..4294967295, so it can
        // never equal -1.
        long offsetTime = -1;
        if (((flags >> 1) & 0x01) == 1) {
            offsetTime = bb.getInt() & 0xFFFFFFFFL;
        }

        return new WaistAngleData(pointId, angleX, angleY, angleZ, offsetTime);
    }

    public static int getSwingDataLength(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);

        byte flags = bb.get();
        // When bit 1 is set, bytes 1 to 4 are read as an unsigned value and then narrowed to int,
        // so lengths above Integer.MAX_VALUE come back negative.
        boolean hasLength = ((flags >> 1) & 0x01) != 0;

        if (!hasLength) {
            return -1;
        } else {
            return (int) (bb.getInt() & 0xFFFFFFFFL);
        }
    }

    /**
     * Returns a copy of the payload after the header: the flag byte, plus the 4-byte length when
     * flag bit 1 is set. For a 20-byte packet with bit 1 set this gives bytes 5..19 (15 bytes);
     * without it, bytes 1..19 (19 bytes). The length field is not compared with the payload size.
     */
    public static byte[] decodeSwingData(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);

        byte flags = bb.get();
        boolean hasLength = ((flags >> 1) & 0x01) == 1;

        int swingDataLength = bb.capacity() - 1;
        if (hasLength) {
            ((Buffer) bb).position(5);
            swingDataLength -= 4;
        } else {
            ((Buffer) bb).position(1);
        }

        byte[] result = new byte[swingDataLength];
        bb.get(result);

        return result;
    }

    public static Boolean hasDataLength(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);
        byte flags = bb.get();
        return ((flags >> 1) & 0x01) == 1;
    }

    /**
     * The byte overload applies the bit-1 test to a flag already read, for example by getFlag.
     */
    public static Boolean hasDataLength(byte mFlag) {
        return ((mFlag >> 1) & 0x01) == 1;
    }

    public static byte getFlag(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);
        return bb.get();
    }

    public static Boolean isLastData(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);
        return isLastData(bb.get());
    }

    /**
     * Bit 0 clear means this is the last packet: 0x00 or 0x02 return true, while 0x01 or 0x03
     * return false.
     */
    public static Boolean isLastData(byte flag) {
        return (flag & 0x01) != 1;
    }

    /**
     * Accepted codes shift down by one: 0x01 gives 0, 0x02 gives 1 and 0x03 gives 2. Everything
     * else gives -1. No position call is needed because a fresh wrap starts at 0.
     */
    public static int decodeMtStatus(byte[] data) {
        int mtStatus;

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        byte status = bb.get();
        switch (status) {
            case 0x01:
                mtStatus = 0;
                break;
            case 0x02:
                mtStatus = 1;
                break;
            case 0x03:
                mtStatus = 2;
                break;
            default:
                mtStatus = -1;
                break;
        }
        return mtStatus;
    }


    public static byte decodeCalibrationStatus(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        byte status = bb.get();
        return status;
    }

    /**
     * Codes 10 and 9 place a specific first line above the generic calibration-failure text,
     * joined by a newline. Every other code gets the generic text alone.
     */
    public static String getErrDialogMessage(Context ctx, int error) {
        String message;
        switch (error) {
            case 10: {
                String msgOne = ctx.getString(R.string.calibration_failed_message_inside_out);
                String msgTwo = ctx.getString(R.string.calibration_failed_message);
                message = msgOne + "\n" + msgTwo;
                break;
            }
            case 9: {
                String msgOne = ctx.getString(R.string.calibration_failed_message_upside_down);
                String msgTwo = ctx.getString(R.string.calibration_failed_message);
                message = msgOne + "\n" + msgTwo;
                break;
            }
            default: {
                message = ctx.getString(R.string.calibration_failed_message);
                break;
            }
        }
        return message;
    }

}
