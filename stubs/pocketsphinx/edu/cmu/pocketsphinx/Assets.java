/*
 * Stand-in for pocketsphinx's on-device keyword spotter (a device-side library served by no
 * registry here). Assets gives the folder the model files would be synced to; the stand-in
 * needs no model files.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private final File syncDir;

    public Assets(Context context) throws IOException {
        syncDir = new File(context.getFilesDir(), "sync");
    }

    /** Syncs the assets and returns their folder. */
    public File syncAssets() throws IOException {
        if (!syncDir.isDirectory() && !syncDir.mkdirs())
            throw new IOException("Cannot create " + syncDir);
        return syncDir;
    }
}
