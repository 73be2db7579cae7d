/*
 * Callback set through SimbaIntercom.setStatusListener; receives a session string and JSON status
 * text.
 */
package com.brameto.voip;

public interface SimbaStatusListener {
    void onStatus(String session, String json);
}
