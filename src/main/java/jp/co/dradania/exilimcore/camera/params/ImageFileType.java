/*
 * File kinds carried as ints 0 to 2 and matched through intValue. fromJson returns FOLDER for any
 * unknown int, so a value like 5 comes back the same as 0.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * ファイル種別
 */
public enum ImageFileType implements IntTransformable {

    /** フォルダ */
    FOLDER(0),
    /** JPEG画像 */
    JPEG(1),
    /** 動画 */
    MOVIE(2),
    ;
    private final int mValue;

    private ImageFileType(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    public static ImageFileType fromJson(int value) {
        for (ImageFileType e : ImageFileType.values()) {
            if (value == e.intValue())
                return e;
        }

        return FOLDER;
    }
}
