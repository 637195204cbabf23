/*
 * Static file helpers for copying, writing streams, byte arrays and bitmaps to paths, and deleting
 * or reading files; CopyFile opens the source and hands the stream to save, which does the actual
 * write.
 */
package com.telmerex.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Returns -1 when the source is missing or cannot be opened, and otherwise save's result of 0
     * or -1.
     */
    public static int CopyFile(String oldPath, String newPath) {
        File fIn = new File(oldPath);
        if (fIn.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fIn);
                return save(newPath, fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Replaces any existing target and, when the path has a slash, creates the directories before
     * the last one; it then copies until read returns 0 or -1, giving 0 on success and -1 on any
     * failure.
     */
    public static int save(String file2Name, InputStream fis) {
        File fTo = new File(file2Name);
        if (fTo.exists()) fTo.delete();
        if (file2Name.contains("/")) {
            String dir = file2Name.substring(0, file2Name.lastIndexOf("/"));
            File dFile = new File(dir);
            if (!dFile.exists())
                dFile.mkdirs();
        }
        OutputStream fosto = null;
        try {
            fosto = new FileOutputStream(fTo);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        try {
            byte bt[] = new byte[1024576];
            int c;
            while ((c = fis.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            // The caller's input stream is closed here too, so save takes it over.
            fis.close();
            fosto.close();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Creates the directory, then either deletes an existing file or creates an empty one; the
     * FileOutputStream recreates the file in both cases, and any IOException reaches the caller.
     */
    public static void save(Context context, String Destination, String
            nameFile, byte[] data) throws IOException {

        // Create directory if it doesn't exist
        File destination = new File(Destination);
        if (!destination.exists())

            destination.mkdirs();
        // Remove an existing file, otherwise create a blank one
        File file = new File(Destination, nameFile);
        if (file.exists())

            file.delete();
        else
            file.createNewFile();
        // Writing the data to the file
        FileOutputStream st = new FileOutputStream(file);
        st.write(data);
        st.close();
    }

    /**
     * Writes the bitmap as JPEG at quality 80; any IOException, including a missing parent
     * directory, gives false.
     */
    public static boolean saveBitmap(Context context, String file, Bitmap bm) {
        try {
            File myCaptureFile = new File(file);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //删除文件
    public static boolean deleteFile(Context context, String filePath) {
        // An empty path or an absent file counts as success (true); otherwise the result is
        // whatever delete returns.
        if (!TextUtils.isEmpty(filePath)) {
            File f = new File(filePath);
            if (f.exists()) {
                return f.delete();
            }
        }
        return true;
    }

    /**
     * Reads a file from the app's private files directory through openFileInput and decodes all
     * its bytes with the platform default charset; unlike the other helpers, it needs an instance.
     */
    public String readAsString(Context mcontext, String fileName) throws IOException {
        FileInputStream inStream = mcontext.openFileInput(fileName);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            inStream.close();
        }
        byte[] date = outStream.toByteArray();
        //byte[]转换成string
        return new String(date);

    }
}
