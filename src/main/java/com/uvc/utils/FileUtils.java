// File helpers: folders the user picks, names of files received from others.
package com.uvc.utils;

import java.io.File;
import java.nio.file.Files;

public final class FileUtils {

    private FileUtils() {
    }

    /** Whether the folder exists and files can be written into it. */
    public static boolean isWritable(File dir) {
        return dir.isDirectory() && Files.isWritable(dir.toPath());
    }

    /** Whether the path names an existing folder. */
    public static boolean isValidDirectory(File dir) {
        return dir != null && dir.isDirectory();
    }

    /** The file of that name in the folder; createDirs creates the folder first when it is missing. */
    public static File resolveFile(String dir, String name, boolean createDirs) {
        File folder = new File(dir);
        if (createDirs && !folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, name);
    }

    /**
     * A file name made from a name another party sent: only its last path part, with the characters
     * that file systems do not allow in names replaced by '_' ("file" when nothing is left).
     */
    public static String toSafeFileName(String name) {
        String base = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        StringBuilder safe = new StringBuilder(base.length());
        for (char c : base.toCharArray()) {
            safe.append(c < 32 || ":*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String result = safe.toString().trim();
        return result.isEmpty() || result.equals(".") || result.equals("..") ? "file" : result;
    }

    /** The folder for temporary files (java.io.tmpdir). */
    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    /** The file of the path, with the extension (".mbox") added unless the name already ends in it. */
    public static File withExtension(String path, String extension) {
        return new File(path.toLowerCase().endsWith(extension.toLowerCase()) ? path : path + extension);
    }

    /** Whether the file can be written: an existing file that is writable, or a new one in a writable folder. */
    public static boolean canWrite(File file) {
        if (file.exists()) {
            return file.isFile() && Files.isWritable(file.toPath());
        }
        File folder = file.getAbsoluteFile().getParentFile();
        return folder != null && isWritable(folder);
    }

    /** The text with the characters that file systems do not allow in names replaced by '_', trimmed; null stays null. */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder safe = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            safe.append(c < 32 || ":*?\"<>|/\\".indexOf(c) >= 0 ? '_' : c);
        }
        return safe.toString().trim();
    }

    /**
     * Creates the empty file of that name in the folder and returns it; with unique an existing file
     * is kept and the new one gets a free name ("name (2).ext", ...). Null when it cannot be created.
     */
    public static File createFile(String dir, String name, boolean unique) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; unique && file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            return file;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Copies source over target; false when the copy fails. */
    public static boolean copyFile(File source, File target) {
        try {
            Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
