/*
 * Declares a handler type that holds only a logging tag.
 */
package com.example.uniplugin_jt808.Server;

public class TCPServerHandler {
    private  String TAG = "TCPServerHandler";
}
