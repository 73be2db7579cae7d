/*
 * Stores a listening port number given once at construction.
 */
package com.example.uniplugin_jt808.Server;

// TCP服务器
public class TCPServer {
    private final int port;

    public TCPServer(int port) {
        this.port = port;
    }

    public void start() throws Exception {
    }
}
