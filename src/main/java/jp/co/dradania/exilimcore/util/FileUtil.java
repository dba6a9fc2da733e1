/*
 * Path string helpers that split a file name at its last dot, plus byte-for-byte copying and
 * moving through FileChannel transfers, and recursive deletion. The String overloads wrap the path
 * in a File and defer to the File overloads. The copy and move methods share the same transfer
 * loop.
 */
package jp.co.dradania.exilimcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * ファイルユーティリティ
 */
public class FileUtil {

    /**
     * Path から拡張子を削除して返却します。(e.g. /something/image.png -> image)
     * @param filePath パス
     * @return 拡張子が削除されたパス、または拡張子がない場合はそのまま
     */
    public static String stringByDeletingPathExtension(String filePath) {
        return stringByDeletingPathExtension(new File(filePath));
    }

    /**
     * Path から拡張子を削除して返却します。(e.g. /something/image.png -> image)
     * @param file ファイル
     * @return 拡張子が削除されたパス、または拡張子がない場合はそのまま
     */
    public static String stringByDeletingPathExtension(File file) {
        if (file == null) {
            return null;
        }

        // Only the last path element is used, so directories are dropped. lastIndex > 0 keeps a
        // leading-dot name such as .profile whole, and archive.tar.gz gives archive.tar.
        String filename = file.getName();
        int lastIndex = filename.lastIndexOf(".");

        if (lastIndex > 0) {
            return filename.substring(0, lastIndex);
        }

        return filename;
    }


    /**
     * Path から拡張子を返却します。(e.g. /something/image.png -> png)
     * @param filePath パス
     * @return 拡張子、または拡張子がない場合はnull
     */
    public static String pathExtension(String filePath) {
        return pathExtension(new File(filePath));
    }

    /**
     * Path から拡張子を返却します。(e.g. /something/image.png -> png)
     * @param file ファイル
     * @return 拡張子、または拡張子がない場合はnull
     */
    public static String pathExtension(File file) {
        if (file == null) {
            return null;
        }

        String filename = file.getName();
        int lastIndex = filename.lastIndexOf(".");

        // archive.tar.gz gives gz, and a trailing dot as in name. gives an empty string. A name
        // like .profile, or one with no dot, gives null.
        if (lastIndex > 0) {
            return filename.substring(lastIndex + 1, filename.length());
        }

        return null;
    }

    public static void copyFile(String srcPath, String destPath) throws IOException {
        // The source is opened before the try, so a missing source throws before the destination
        // is created. The finally still closes it if opening the destination fails.
        FileChannel inputChannel = new FileInputStream(srcPath).getChannel();
        FileChannel outputChannel = null;
        try {
            outputChannel = new FileOutputStream(destPath).getChannel();
            long size = inputChannel.size();
            long position = 0;
            while (position < size) {
                // transferTo may move fewer bytes than asked, so the loop advances position until
                // the whole size is copied.
                position += inputChannel.transferTo(position, size - position, outputChannel);
            }
        } finally {
            inputChannel.close();
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        FileChannel inputChannel = new FileInputStream(srcFile).getChannel();
        FileChannel outputChannel = null;
        try {
            outputChannel = new FileOutputStream(destFile).getChannel();
            long size = inputChannel.size();
            long position = 0;
            while (position < size) {
                position += inputChannel.transferTo(position, size - position, outputChannel);
            }
        } finally {
            inputChannel.close();
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    public static File moveFile(File s, File outputDir) throws IOException{
        File output = new File(outputDir, s.getName());
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            // The destination takes the source's name inside outputDir and is opened first, so it
            // is created or truncated even if the source then fails to open.
            outputChannel = new FileOutputStream(output).getChannel();
            inputChannel = new FileInputStream(s).getChannel();
            long size = inputChannel.size();
            long position = 0;
            while (position < size) {
                position += inputChannel.transferTo(position, size - position, outputChannel);
            }
            inputChannel.close();
            // The source is deleted only after the full copy. Because it was already closed on the
            // line above, the second close in the finally has no effect on the closed channel.
            s.delete();
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
        return output;
    }


    /**
     * Deletes depth-first, removing children before their directory because File.delete fails on a
     * non-empty directory. A plain file is simply deleted.
     */
    public static void deleteDirectory(File dir)
    {
        if (!dir.exists()) {
            return;
        }

        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                deleteDirectory(file);
            }
        }
        dir.delete();
    }
}
