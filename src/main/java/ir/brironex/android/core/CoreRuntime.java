/*
 * Prepares the native tunnel for the process. It refuses devices whose primary ABI is x86, gives
 * the application context to the Go binding layer, copies geoip.dat and geosite.dat from the APK
 * assets into files/core, and points Tunnel at that directory. The method is synchronized, so
 * concurrent callers wait, and the static flag makes later calls return early.
 */
package ir.brironex.android.core;

import android.content.Context;
import android.os.Build;

import go.Seq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import tunnel.Tunnel;

public final class CoreRuntime {
    private static boolean initialized;
    public static final Semaphore LEASE = new Semaphore(1);

    public static synchronized void initialize(Context context) throws IOException {
        // This check comes before the initialized test, so an x86-first device fails on every
        // call, not just the first.
        if (Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86")) {
            throw new IOException("ARM_REQUIRED");
        }
        if (initialized) {
            return;
        }
        Seq.setContext(context.getApplicationContext());
        File directory = new File(context.getFilesDir(), "core");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("STORAGE");
        }
        // Each asset is copied only when missing. It is written to a .tmp file and then renamed,
        // so an interrupted copy never leaves a partial target that exists() would later accept.
        for (String asset : new String[]{"geoip.dat", "geosite.dat"}) {
            File target = new File(directory, asset);
            if (!target.exists()) {
                File temporary = new File(directory, asset + ".tmp");
                try (InputStream input = context.getAssets().open(asset);
                     OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("STORAGE");
                }
            }
        }
        Tunnel.setAssetPath(directory.getAbsolutePath());
        // The flag is set only after every step has succeeded, so a failed call is retried in full
        // next time.
        initialized = true;
    }
}
