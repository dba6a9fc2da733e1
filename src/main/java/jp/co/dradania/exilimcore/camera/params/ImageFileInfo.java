/*
 * Describes one file entry: name, times, size, type, attribute bits, orientation, movie length and
 * recording time. It is filled either through setters or from the current row of a database
 * cursor. The attribute int packs single-bit flags; static helpers test a raw int, and instance
 * methods delegate to them or flip one bit while keeping the rest. type holds an ImageFileType
 * int, and orientation an ImageOrientation decoded from its int.
 */
package jp.co.dradania.exilimcore.camera.params;

import android.database.Cursor;

public class ImageFileInfo {
    
    /**
     * Leaves every field at its Java default: null strings and orientation, and zero numbers and
     * attr, so no flag bit is set.
     */
    public ImageFileInfo() {    }
    
    public ImageFileInfo(String name) {
        this.name = name;
    }
    
    /**
     * Reads the row the cursor currently points at, so the cursor must already be positioned on a
     * row. Each column is looked up by name, and an orientation int without a match becomes NONE.
     */
    public ImageFileInfo(Cursor cur) {
        this.name = cur.getString(cur.getColumnIndex("name"));
        this.mtime = cur.getString(cur.getColumnIndex("mtime"));
        this.ctime = cur.getString(cur.getColumnIndex("ctime"));
        this.size = cur.getLong(cur.getColumnIndex("size"));
        this.type = cur.getInt(cur.getColumnIndex("type"));
        this.attr = cur.getInt(cur.getColumnIndex("attr"));
        this.orientation = ImageOrientation.fromJson(cur.getInt(cur.getColumnIndex("orientation")));
        this.movieTime = cur.getLong(cur.getColumnIndex("movietime"));
        this.rectime = cur.getLong(cur.getColumnIndex("rectime"));
    }
    
    /** ファイル名称 */
    private String name;

    /** 更新日付時間 */
    private String mtime;
    /** 作成日付時間 */
    private String ctime;

    /** ファイルサイズ */
    private long size;

    /** ファイル種別<br>{@link ImageFileType} */
    private int type;

    /** 属性情報 */
    private int attr;
    /** 属性情報 ビット値：読み取り専用 */
    public static final int FILE_ATTR_BIT_RDONLY = 0b00_0000_0001;
    /** 属性情報 ビット値：隠しファイル */
    public static final int FILE_ATTR_BIT_HIDDEN = 0b00_0000_0010;
    /** 属性情報 ビット値：システムファイル */
    public static final int FILE_ATTR_BIT_SYSTEM = 0b00_0000_0100;
    /** 属性情報 ビット値：ボリュームラベル */
    public static final int FILE_ATTR_BIT_VOLUME = 0b00_0000_1000;
    /** 属性情報 ビット値：ディレクトリ */
    public static final int FILE_ATTR_BIT_DIRENT = 0b00_0001_0000;
    /** 属性情報 ビット値：アーカイブファイル */
    public static final int FILE_ATTR_BIT_ARCHIVE = 0b00_0010_0000;
    
    /** 属性情報 ビット値：お気に入り */
    public static final int FILE_ATTR_BIT_FAVORITE = 0b00_0100_0000;

    /** 回転情報<br>{@link ImageOrientation} */
    private ImageOrientation orientation;

    /** 動画再生時間 */
    private long movieTime;

    /** 撮影日時間 */
    private long rectime;

    public String getName() {
        return name;
    }
    public void setName(String name) { this.name = name; }

    public String getMtime() { return this.mtime; }
    // 値は保持しない
    public void setMtime(String mtime) { }

    public String getCtime() { return this.ctime; }
    // 値は保持しない
    public void setCtime(String ctime) { }

    public long getSize() { return this.size; }
    public void setSize(long size) { this.size = size; }

    public int getType() { return this.type; }
    public void setType(int type) { this.type = type; }

    public int getAttr() {
        return this.attr;
    }
    public void setAttr(int attr) { this.attr = attr; }

    public ImageOrientation getOrientation() {
        return orientation;
    }
    public void setOrientation(ImageOrientation orientation) {
        this.orientation = orientation;
    }

    public long getMovieTime() {
        return movieTime;
    }
    public void setMovieTime(long movieTime) {
        this.movieTime = movieTime;
    }

    public long getRectime() {
        return rectime;
    }
    public void setRectime(long rectime) {
        this.rectime = rectime;
    }

    public boolean isReadOnly() {
        return isReadOnly(this.attr);
    }
    /**
     * Tests bit 0 only; for example, attr 0b0100_0001 (65) is read-only and favorite, while 64 is
     * favorite but not read-only.
     */
    public static boolean isReadOnly(int attr) {
        return (attr & FILE_ATTR_BIT_RDONLY) != 0;
    }
    /**
     * Sets the bit with OR and clears it with AND-NOT, so every other flag survives; clearing it
     * on 65 leaves 64.
     */
    public void setIsReadOnly(boolean isReadOnly) {
        if (isReadOnly) {
            this.attr |= FILE_ATTR_BIT_RDONLY;
        } else {
            this.attr &= ~FILE_ATTR_BIT_RDONLY;
        }
    }

    public boolean isFavorite() {
        return isFavorite(attr);
    }

    public static boolean isFavorite(int attr) {
        return (attr & FILE_ATTR_BIT_FAVORITE) != 0;
    }

    /**
     * Same pattern on bit 6 (value 64): setting it on 1 gives 65, and clearing it on 65 gives 1.
     */
    public void setIsFavorite(boolean isFavorite) {
        if (isFavorite) {
            this.attr |= FILE_ATTR_BIT_FAVORITE;
        } else {
            this.attr &= ~FILE_ATTR_BIT_FAVORITE;
        }
    }

    /**
     * Prints the fields up to orientation; movieTime and rectime are not included.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(this.getClass().getSimpleName());
        buf.append("[");
        buf.append("name:").append(this.name).append(", ");
        buf.append("mtime:").append(this.mtime).append(", ");
        buf.append("ctime:").append(this.ctime).append(", ");
        buf.append("size:").append(this.size).append(", ");
        buf.append("type:").append(this.type).append(", ");
        buf.append("attr:").append(this.attr).append(", ");
        buf.append("orientation:").append(this.orientation);
        buf.append("]");
        return buf.toString();
    }
}
