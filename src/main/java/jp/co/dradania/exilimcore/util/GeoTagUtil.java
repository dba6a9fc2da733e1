/*
 * Reads and writes EXIF metadata of JPEG files with the Sanselan library. The two readers each
 * fetch one tag and return 0 on any failure after the null-path check, so callers cannot tell a
 * missing tag from a real zero. appendGeoTag builds a GPS directory from an Android Location
 * through the private Directory wrapper. That wrapper encodes each value in the output set's byte
 * order. The file is then rewritten losslessly into a temporary file, which replaces the source.
 * The private converters turn degrees, metres and bearings into the rational numbers that EXIF
 * stores.
 */
package jp.co.dradania.exilimcore.util;

import android.location.Location;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class GeoTagUtil {
    private static final String TAG = GeoTagUtil.class.getSimpleName();

    /**
     * Returns the raw EXIF orientation value, or 0 when the file has no JPEG metadata, has no
     * orientation tag, or reading throws. A null path is rejected before the try block, so that
     * exception does reach the caller.
     */
    public static int getOrientation(String srcFilePath) {
        if (srcFilePath == null) {
            throw new InvalidParameterException("File path is null");
        }

        int orientation = 0;

        try {
            File srcFile = new File(srcFilePath);

            IImageMetadata metadata = Sanselan.getMetadata(srcFile);

            // A null result also fails this instanceof test and takes the warning branch.
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_ORIENTATION);
                if (field != null) {
                    orientation = field.getIntValue();
                    Log.v(TAG, "Orientation: " + orientation);
                } else {
                    Log.w(TAG, "\"" + srcFile.getName() + "\" has no EXIF_TAG_ORIENTATION");
                }
            } else {
                Log.w(TAG, "\"" + srcFile.getName() + "\" has no JpegImageMetadata");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in getDateTimeOriginal: " + e);
        }

        return orientation;
    }

    /**
     * Returns the original capture time as whole seconds since the epoch, or 0 when it cannot be
     * read or parsed.
     */
    public static long getDateTimeOriginal(String srcFilePath) {
        if (srcFilePath == null) {
            throw new InvalidParameterException("File path is null");
        }

        long dateTimeOriginal = 0;

        try {
            File srcFile = new File(srcFilePath);

            IImageMetadata metadata = Sanselan.getMetadata(srcFile);

            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if (field != null) {
                    String dateTime = field.getStringValue();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    // The EXIF text carries no zone, so it is read as GMT. For example,
                    // "1970:01:01 00:01:00" parses to 60000 ms and returns 60. A value written in
                    // local time is therefore offset by that zone's difference from GMT.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    dateTimeOriginal = dateFormat.parse(dateTime).getTime() / 1000;
                    Log.v(TAG, "Date time original: \"" + dateTime + "\" => long: " + dateTimeOriginal);
                } else {
                    Log.w(TAG, "\"" + srcFile.getName() + "\" has no EXIF_TAG_DATE_TIME_ORIGINAL");
                }
            } else {
                Log.w(TAG, "\"" + srcFile.getName() + "\" has no JpegImageMetadata");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in getDateTimeOriginal: " + e);
        }

        return dateTimeOriginal;
    }

    /**
     * Returns true only after the source has been replaced by a copy that carries the new GPS
     * tags. A false return means the source was left as it was, except when the rename fails after
     * the delete.
     */
    public static boolean appendGeoTag(String srcFilePath, Location location) {
        File srcFile = new File(srcFilePath);

        JpegImageMetadata jpegMetadata = null;
        try {
            // Metadata of a non-JPEG format makes this cast throw, which lands in the catch and
            // returns false. Null metadata passes and is handled below.
            jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(srcFile);
        } catch (Exception e) {
            Log.e(TAG, "Sanselan.getMetadata failed. " + e);
            return false;
        }

        TiffImageMetadata tiffMetadata = null;
        if (jpegMetadata != null) {
            tiffMetadata = jpegMetadata.getExif();
        }

        TiffOutputSet outputSet = null;
        // Existing EXIF is copied into the output set so the rewrite keeps it. Without any, an
        // empty set is started.
        if (tiffMetadata != null) {
            try {
                outputSet = tiffMetadata.getOutputSet();
            } catch (Exception e) {
                Log.e(TAG, "tiffMetadata.getOutputSet failed. " + e);
                return false;
            }
        } else {
            outputSet = new TiffOutputSet();
        }

        TiffOutputDirectory exifDir = null;
        try {
            // All GPS tags go into this directory, which is created inside the output set if
            // absent. Existing GPS fields stay unless a tag below overwrites them.
            exifDir = outputSet.getOrCreateGPSDirectory();
        } catch (Exception e) {
            Log.e(TAG, "outputSet.getOrCreateGPSDirectory failed. " + e);
            return false;
        }
        // Directory needs the output set for its byte order when encoding fields.
        Directory directory = new Directory(outputSet, exifDir);

        try {
            // The version ID is four raw bytes, written by Directory.set as a BYTE field with
            // count 4.
            directory.set(TiffConstants.GPS_TAG_GPS_VERSION_ID, new byte[]{2, 2, 0, 0});

            double latitude = location.getLatitude();
            // EXIF stores an unsigned magnitude plus a hemisphere letter. For example, -33.9
            // becomes "S" with 33.9 split into degrees, minutes and seconds. Exactly 0 counts as
            // north, and likewise as east below.
            directory.set(TiffConstants.GPS_TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
            directory.set(TiffConstants.GPS_TAG_GPS_LATITUDE, degreesToDMSRational(Math.abs(latitude)));

            double longitude = location.getLongitude();
            directory.set(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
            directory.set(TiffConstants.GPS_TAG_GPS_LONGITUDE, degreesToDMSRational(Math.abs(longitude)));

            if (location.hasAltitude()) {
                double altitude = location.getAltitude();
                // Reference byte 0 means above sea level and 1 below, paired with the absolute
                // height in metres as a rational.
                directory.set(TiffConstants.GPS_TAG_GPS_ALTITUDE_REF, (byte) (altitude >= 0 ? 0 : 1));
                directory.set(TiffConstants.GPS_TAG_GPS_ALTITUDE, meterToRational(Math.abs(altitude)));
            }

            final long timestamp = location.getTime();
            Calendar calendar = Calendar.getInstance();
            // Fields are read in UTC so the GPS time and date stamps do not shift with the
            // device's zone.
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(timestamp);
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int h = calendar.get(Calendar.HOUR_OF_DAY);
            final int m = calendar.get(Calendar.MINUTE);
            // The seconds carry the milliseconds: 12.345 s gives s = 12345, which is written below
            // as 12345/1000.
            final int s = calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);

            directory.set(TiffConstants.GPS_TAG_GPS_TIME_STAMP, new RationalNumber[]{
                    new RationalNumber(h, 1),
                    new RationalNumber(m, 1),
                    new RationalNumber(s, 1000)
            });

            // Speed is stored in km/h to three decimals; for example, 10 m/s gives 36000/1000. The
            // int cast truncates any further digits.
            if (location.hasSpeed()) {
                float speed = location.getSpeed();
                directory.set(TiffConstants.GPS_TAG_GPS_SPEED_REF, "K");
                // Location speed is in m/s; 1 m/s is 3.6 km/h.
                directory.set(TiffConstants.GPS_TAG_GPS_SPEED, new RationalNumber((int) (speed * 3.6 * 1000), 1000));
            }

            if (location.hasBearing()) {
                float bearing = location.getBearing();
                // A bearing of exactly 360 is folded to 0 so the track stays below 360. For
                // example, 90.5 is then stored as 370688/4096.
                if (bearing == 360) {
                    bearing = 0;
                }
                directory.set(TiffConstants.GPS_TAG_GPS_TRACK_REF, "T");
                directory.set(TiffConstants.GPS_TAG_GPS_TRACK, degreeToRational(bearing));
            }

            directory.set(TiffConstants.GPS_TAG_GPS_MAP_DATUM, "WGS-84");

            // Calendar months count from 0, hence the +1, so that MONTH 0 is written as 01.
            directory.set(TiffConstants.GPS_TAG_GPS_DATE_STAMP, String.format("%04d:%02d:%02d", year, month + 1, day));

        } catch (Exception e) {
            // Any failure while building fields ends here, before any file is touched. An
            // ImageWriteException from Directory.set has already been logged there.
            return false;
        }

        File tmpFile = null;
        OutputStream os = null;
        // On success the temporary file has become the source file and must not be deleted
        boolean succeeded = false;
        try {
            try {
                // The temporary file is created beside the source and named after it, so the final
                // rename stays within one directory.
                tmpFile = File.createTempFile(srcFile.getName(), null /* suffix */, srcFile.getParentFile());
            } catch (Exception e) {
                Log.e(TAG, "File.createTempFile failed. " + e);
                return false;
            }

            try {
                os = new FileOutputStream(tmpFile);
                os = new BufferedOutputStream(os);
            } catch (Exception e) {
                Log.e(TAG, "new FileOutputStream(" + tmpFile + ") failed. " + e);
            }

            try {
                // Copies the image data from the source into the temporary stream, with the EXIF
                // segment replaced by outputSet.
                new ExifRewriter().updateExifMetadataLossless(srcFile, os, outputSet);
            } catch (Exception e) {
                Log.e(TAG, "ExifRewriter.updateExifMetadataLossless failed. " + e);
                return false;
            }

            // Deleting before renaming leaves a moment with no source file. If the delete fails,
            // the source is intact and the finally block removes the temporary file.
            if (!srcFile.delete()) {
                Log.e(TAG, "srcFile.delete failed. " + srcFile);
                return false;
            }
            if (!tmpFile.renameTo(srcFile)) {
                Log.e(TAG, "tmpFile.renameTo(srcFile) failed. " + tmpFile + ", " + srcFile);
                // The source is already gone, so the rewritten image is kept in the temporary file.
                tmpFile = null;
                return false;
            }

            succeeded = true;
            return true;
        } finally {
            // Runs on every exit from the outer try. It closes the stream and deletes the
            // temporary file unless that file became the source or was kept after a failed rename.
            TextUtil.close(os);

            if (!succeeded && tmpFile != null) {
                if (!tmpFile.delete()) {
                    Log.e(TAG, "tmpFile.delete failed. " + tmpFile);
                }
            }
        }
    }

    /**
     * Pairs one output directory with the output set whose byte order every field is encoded in.
     * Its set method is the only way appendGeoTag writes tags.
     */
    private static class Directory {

        private TiffOutputDirectory mDirectory;
        private TiffOutputSet mOutputSet;

        Directory(TiffOutputSet outputSet, TiffOutputDirectory directory) {
            mOutputSet = outputSet;
            mDirectory = directory;
        }

        /**
         * Replaces any existing field for tagInfo. Number, Number[], byte[] and String values are encoded;
         * any other type returns without changing the directory and without error.
         */
        public <T> void set(TagInfo tagInfo, T value) throws ImageWriteException {
            try {
                TiffOutputField field = null;
                if (value instanceof Number) {
                    // Boxed numbers take this branch, including a single RationalNumber and the
                    // Byte that is boxed from the altitude reference.
                    field = TiffOutputField.create(tagInfo, mOutputSet.byteOrder, (Number) value);
                } else if (value instanceof Number[]) {
                    // RationalNumber[] values such as coordinates and the time stamp match here,
                    // because Java arrays are covariant.
                    field = TiffOutputField.create(tagInfo, mOutputSet.byteOrder, (Number[]) value);
                } else if (value instanceof String) {
                    field = TiffOutputField.create(tagInfo, mOutputSet.byteOrder, (String) value);
                } else if (value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    // Raw bytes are wrapped directly as a BYTE field whose count is the array
                    // length, for example 4 for the version ID.
                    field = new TiffOutputField(tagInfo.tag, tagInfo, TiffConstants.FIELD_TYPE_BYTE, bytes.length, bytes);
                } else {
                    return;
                }
                // Removing first keeps one field per tag, so a tag already present in the copied
                // EXIF is overwritten.
                mDirectory.removeField(tagInfo);
                mDirectory.add(field);
            } catch (ImageWriteException e) {
                Log.e(TAG, "Directory.set(" + tagInfo.name + ") failed. " + e);
                // The exception is rethrown after logging, so appendGeoTag stops and returns
                // false.
                throw e;
            }
        }
    }

    /**
     * Splits a non-negative decimal degree value into whole degrees, whole minutes and seconds
     * over a denominator of 0x1000000 (16777216). For example, 35.6895 gives 35/1 and 41/1 (0.6895
     * × 60 = 41.37), leaving 22.2 s stored as 372454195/16777216. Seconds stay below 60, so the
     * numerator fits in an int.
     */
    private static RationalNumber[] degreesToDMSRational(double coordinate) {
        final int degrees = (int) Math.floor(coordinate);
        final int minutes = (int) Math.floor((coordinate - degrees) * 60);
        final int seconds = (int) ((coordinate - (degrees + minutes / 60.0)) * 3600 * 0x1000000);
        return new RationalNumber[]{new RationalNumber(degrees, 1), new RationalNumber(minutes, 1),
                new RationalNumber(seconds, 0x1000000)};
    }

    /**
     * Performs the same split as degreesToDMSRational, rendered as text such as
     * "35/1,41/1,372454195/16777216".
     */
    private static String degreesToDMSRationalString(double coordinate) {
        final int degrees = (int) Math.floor(coordinate);
        final int minutes = (int) Math.floor((coordinate - degrees) * 60);
        final int seconds = (int) ((coordinate - (degrees + minutes / 60.0)) * 3600 * 0x1000000);
        return degrees + "/1," + minutes + "/1," + seconds + "/" + 0x1000000;
    }

    /**
     * Keeps millimetre precision and truncates the rest: 12.3456 m becomes 12345/1000.
     */
    private static RationalNumber meterToRational(double meter) {
        return new RationalNumber((int) (meter * 1000), 1000);
    }

    /**
     * Gives the same value as text, for example "12345/1000".
     */
    private static String meterToRationalString(double meter) {
        return (int) (meter * 1000) + "/1000";
    }

    /**
     * Scales by 4096 and truncates: 90.5 degrees becomes 370688/4096.
     */
    private static RationalNumber degreeToRational(double degree) {
        return new RationalNumber((int) (degree * 0x1000), 0x1000);
    }

    /**
     * Gives the same value as text, for example "370688/4096".
     */
    private static String degreeToRationalString(double degree) {
        return (int) (degree * 0x1000) + "/" + 0x1000;
    }
}
