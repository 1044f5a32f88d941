// A file-chooser filter that shows folders and the files with one extension; the extension ""
// stands for files without any extension (such as mbox files).
package client.filters;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    private final String extension;
    private final String description;

    /** extension with its dot (".eml"), or "" for files without an extension. */
    public ExtensionFileFilter(String extension, String description) {
        this.extension = extension.toLowerCase(Locale.ROOT);
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (extension.isEmpty()) {
            return name.lastIndexOf('.') <= 0;
        }
        return name.endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
