/*
 * Byte-level file helpers. streamToBytes drains a stream into memory, readFileToByte applies it to
 * a file and turns read errors into null, and createFile writes text or bytes to a named file.
 */
package com.evrenex.lightborderlivewallpaper.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * Reads the whole stream and closes it.
     */
    public static byte[] streamToBytes(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks. Only the count that read returns is copied, so a short
            // last chunk adds no stale bytes.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Returns the file's bytes, or null when it cannot be read.
     */
    public static byte[] readFileToByte(Context context, File file) {
        try {
            return streamToBytes(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File createFile(String content, File directory, String name) throws IOException {
        // Encoding as UTF-8 keeps the written bytes independent of the platform's default charset.
        return createFile(content.getBytes(StandardCharsets.UTF_8), directory, name);
    }

    /**
     * Writes the bytes to directory/name, creating the directory and replacing any file there.
     */
    public static File createFile(byte[] content, File directory, String name) throws IOException {
        directory.mkdirs();
        File file = new File(directory, name);
        // The stream is closed even when write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
