// Stand-in for the gomobile runtime (go.Seq) that the engine's generated binding, tunnel.Tunnel,
// and CoreRuntime call. The real class loads the engine's JNI library and hands it the Android
// context; that library can't be had here, and the engine is the Robolectric shadow
// stubs/tunnel/ShadowTunnel.java, so there is nothing to load.
package go;

import android.content.Context;

public abstract class Seq {
    private Seq() {}

    /** Loads the native library in the real runtime; the stand-in engine needs none. */
    public static void touch() {}

    /** Hands the application context to the engine in the real runtime; the stand-in engine reads none. */
    public static void setContext(Context value) {}
}
