/*
 * Helpers that read a raw text resource into one string and close streams, reporting failure
 * through return values instead of exceptions. readRawTextResource opens the resource and wraps it
 * in a reader for the given charset. It then reads one char at a time until the end of the stream.
 * Each failure is logged and turned into null, and close() runs on each exit path after the stream
 * is opened.
 */
package jp.co.dradania.exilimcore.util;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextUtil {

    private static final String TAG = "TextUtil";

    public static final String UTF_16 = "UTF-16";
    public static final String UTF_8 = "UTF-8";

    /**
     * 与えられたinterfaceの型closeableをクローズする
     * @param clsable closeableのデータ
     * @return trueで成功
     */
    @SuppressWarnings({"PMD.AvoidInstanceofChecksInCatchClause"})
    public static boolean close(Closeable clsable) {
        // A null argument counts as already closed, so callers can pass a stream that was never
        // opened.
        if (clsable == null) {
            return true;
        }

        try {
            clsable.close();
        } catch (Throwable e) {
            Log.e(TAG, "closeable.close() failed. " + e);
            return false;
        }

        return true;
    }

    /**
     * 指定のテキストリソースをテキストとして読み込んで1つの文字列として返す
     * @param resourceId 読み込むテキストリソースのID
     * @param charsetName キャラセットの名前、たとえば "UTF-8", "UTF-16" など、
     *     InputStreamReader(InputStream, String) が仕様としている文字列、
     *     関数内でチェックしていないため間違っているとnullが返る
     * @return 読み込めたテキストデータ、失敗時にはnullが返る
     */
    public static String readRawTextResource(int resourceId, String charsetName, Context context) {
        InputStream is;
        try {
            is = context.getResources().openRawResource(resourceId);
        } catch (Exception e) {
            Log.e(TAG, "openRawResource failed. " + e);
            return null;
        }

        if (is == null) {
            Log.e(TAG, "openRawResource failed. return null.");
            return null;
        }

        InputStreamReader isReader;
        try {
            // An unknown charset name throws here. The raw stream is closed directly because no
            // reader was created to own it.
            isReader = new InputStreamReader(is, charsetName);
        } catch (Exception e) {
            Log.e(TAG, "new InputStreamReader failed. " + e);
            close(is);
            return null;
        }

        StringBuilder sb;
        try {
            // read() returns -1 at the end of the stream, which ends the loop.
            for (sb = new StringBuilder(); ; ) {
                int character;

                try {
                    character = isReader.read();

                    if (character < 0) {
                        break;
                    }
                } catch (EOFException e) {
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "InputStreamReader.read failed. " + e);
                    // Returns null on a read error. The finally block still closes the reader, and
                    // InputStreamReader closes the underlying stream with it.
                    return null;
                }

                // After the negative check the value is a single UTF-16 unit (0 to 65535), so the
                // cast keeps it intact. Surrogate pairs arrive as two units and are appended in
                // order.
                sb.append((char) character);
            }

            return sb.toString();
        } finally {
            close(isReader);
        }
    }
}
