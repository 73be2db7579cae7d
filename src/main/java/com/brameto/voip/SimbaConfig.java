/*
 * Immutable pair of push and play URLs that SimbaIntercom.start hands unchanged to the native
 * start call.
 */
package com.brameto.voip;

public final class SimbaConfig {
    public final String pushUrl;
    public final String playUrl;

    public SimbaConfig(String pushUrl, String playUrl) {
        this.pushUrl = pushUrl;
        this.playUrl = playUrl;
    }
}
