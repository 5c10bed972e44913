// Stand-in for the PAG renderer (libpag, org.libpag), whose native code can't load on the JVM:
// a PAG file. It loads when the file (or the app's asset) exists and is readable, and is null otherwise.
package org.libpag;

import android.content.res.AssetManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PAGFile {
    private final String path;

    private PAGFile(String path) {
        this.path = path;
    }

    public static PAGFile Load(String path) {
        File file = new File(path);
        return file.isFile() && file.canRead() ? new PAGFile(path) : null;
    }

    public static PAGFile Load(AssetManager manager, String path) {
        try (InputStream in = manager.open(path)) {
            return new PAGFile("assets/" + path);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
