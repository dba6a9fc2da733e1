/*
 * Extends the version-and-flags header with two 32-bit unsigned timestamps, creation then
 * modification, counted in seconds from an epoch 2082844800 seconds before Unix time. readData and
 * writeData handle them right after the version and flags, and the getters and setters convert to
 * and from java.util.Date.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AtomWithCreationAndModificationTime extends AtomWithVersionAndFlags {

    /**
     * Seconds between the file's epoch and the Unix epoch; subtracting it from a stored value
     * gives Unix seconds.
     */
    private static final long OFFSET_SECS_1904_TO_1970 = 2082844800L;

    private long mCreationTime;

    private long mModificationTime;

    public AtomWithCreationAndModificationTime(long size, int type, boolean hasExtendedSize) {
        super(size, type, hasExtendedSize);
    }

    @Override
    public String toString() {
        return super.toString()
            + ", creation:" + getDateStringFromLong(mCreationTime)
            + ", modification:" + getDateStringFromLong(mModificationTime);
    }

    /**
     * Reads two 4-byte unsigned values after super's fields, so the count is super's 4 plus 8, or
     * 12.
     */
    @Override
    public int readData(InputStream inputStream) throws IOException {
        int read = 0;
        int offset = super.readData(inputStream);
        read += offset;

        this.mCreationTime = readUInt(inputStream);
        read += 4;
        this.mModificationTime = readUInt(inputStream);
        read += 4;

        return read;
    }

    @Override
    public void writeData(OutputStream outputStream) throws IOException {
        super.writeData(outputStream);

        this.writeUInt(outputStream, mCreationTime);
        this.writeUInt(outputStream, mModificationTime);

    }

    public Date getCreationTime() {
        return dateFromLong(mCreationTime);
    }

    public void setCreationTime(Date date) {
        mCreationTime = secondsScince1904FromDate(date);
    }

    public Date getModificationTime() {
        return dateFromLong(mModificationTime);
    }

    public void setModificationTime(Date date) {
        mModificationTime = secondsScince1904FromDate(date);
    }

    /**
     * A stored 2082844800 maps to Date(0); the seconds are scaled to milliseconds for Date.
     */
    private Date dateFromLong(long date) {
        long seconds = date - OFFSET_SECS_1904_TO_1970;
        return new Date(seconds * 1000L);
    }

    /**
     * Integer division drops the milliseconds: Date(1500) stores 1 + 2082844800.
     */
    private long secondsScince1904FromDate(Date date) {
        return (date.getTime() / 1000L) + OFFSET_SECS_1904_TO_1970;
    }

    private String getDateStringFromLong(long date) {
        Date d = this.dateFromLong(date);
        // Formats in the default time zone, with a new formatter on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(d);
    }
}
