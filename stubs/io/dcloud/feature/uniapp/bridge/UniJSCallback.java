// Stand-in for the uni-app host SDK (served by no registry): a JS callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Delivers a result; the JS side may drop the callback afterwards. */
    void invoke(Object data);

    /** Delivers a result and keeps the callback usable for later pushes. */
    void invokeAndKeepAlive(Object data);
}
