package tunnel;

import go.Seq;

@SuppressWarnings("ALL")
public abstract class Tunnel {
    static {
        Seq.touch(); // for loading the native library
        // _init is a native method, so it must run after Seq.touch has loaded the library. In the
        // reverse order, class initialization would fail with UnsatisfiedLinkError, and every
        // static member would then be unusable.
        _init();
    }

    private Tunnel() {} // uninstantiable

    // touch is used for activating the native library
    // when the java process starts its only needed once per instance
    public static void touch() {
        // nop
    }

    private static native void _init();

    public static native String version();

    public static native void start(String config) throws Exception;

    public static native void startTunnel(long fd, String address, long mtu, long port) throws Exception;

    public static native void stop();

    public static native void stopTunnel();

    public static native boolean isRunning();

    public static native boolean isTunnelRunning();

    public static native String traffic();

    public static native void setAssetPath(String path);

    public static native long measureDelay(String configPath, long timeout);

}
