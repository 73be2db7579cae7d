/*
 * Wraps one native intercom object, kept as a long handle that nativeCreate returns when the
 * wrapper is built. Each instance method forwards that handle to a native call. close destroys the
 * native object and zeroes the handle. After that, setStatusListener, start and setDownlinkDenoise
 * throw IllegalStateException, while stop does nothing and isRunning returns false.
 */
package com.brameto.voip;

public final class SimbaIntercom implements AutoCloseable {

    public static final int DENOISE_OFF = 0;
    public static final int DENOISE_DEFAULT_DB = -30;

    static {
        // The library loads once, when the class is initialized, so the native methods are bound
        // before the constructor or any static call runs; if loading fails, the class cannot be
        // used.
        System.loadLibrary("simbaintercom");
    }

    /**
     * Zero means closed or never created; isValid and checkOpen both test this field.
     */
    private long handle;

    public SimbaIntercom() {
        handle = nativeCreate();
    }

    public static String version() { return nativeVersion(); }
    public static void setLogLevel(int lvl) { nativeSetLogLevel(lvl); }

    public void setStatusListener(SimbaStatusListener l) {
        checkOpen();
        nativeSetStatusListener(handle, l);
    }

    public SimbaVoipResult start(SimbaConfig cfg) {
        checkOpen();
        // cfg must not be null, or reading its fields throws NullPointerException before the
        // native call.
        return nativeStart(handle, cfg.pushUrl, cfg.playUrl);
    }
    public void stop() {
        // The handle is read once into a local, so the zero check and the native call use the same
        // value.
        long h = handle;
        if(h!=0) nativeStop(h);
    }

    public boolean isRunning() {
        long h = handle;
        return h!=0 && nativeIsRunning(h);
    }

    public void setDownlinkDenoise(int db) {
        checkOpen();
        nativeSetDownlinkDenoise(handle, db);
    }

    public boolean isValid() {
        return handle!=0;
    }

    @Override public void close() {
        long h = handle;
        if(h!=0){
            nativeDestroy(h);
            // Zeroing the handle after destroy makes a second close a no-op and makes checkOpen
            // reject later calls.
            handle=0;
        }
    }

    private void checkOpen(){
        if(handle==0) throw new IllegalStateException("SimbaIntercom already closed");
    }

    private static native String nativeVersion();
    private static native void nativeSetLogLevel(int lvl);
    private native long nativeCreate();
    private native void nativeDestroy(long h);
    private native void nativeSetStatusListener(long h, SimbaStatusListener l);
    private native SimbaVoipResult nativeStart(long h, String push, String play);
    private native void nativeStop(long h);
    private native boolean nativeIsRunning(long h);
    private native void nativeSetDownlinkDenoise(long h, int db);
}
