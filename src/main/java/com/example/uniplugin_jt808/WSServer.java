/*
 * Runs a small WebSocket server on the Java-WebSocket library. It listens on the wildcard address
 * at the given port, greets each new client with a fixed text and answers every text message with
 * a fixed reply. Connections, closes and startup are printed to standard output, and errors are
 * printed as stack traces.
 */
package com.example.uniplugin_jt808;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WSServer extends WebSocketServer{
    public WSServer(int port){
        // The server starts accepting connections only after start() is called on it.
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(WebSocket webSocket, ClientHandshake clientHandshake) {
        System.out.println("New connection:" + webSocket.getRemoteSocketAddress());
        webSocket.send("我是服务端ws");
    }

    @Override
    public void onClose(WebSocket webSocket, int code, String reason, boolean remote) {
        System.out.println("close ws server" + webSocket.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {
        System.out.println("message from client:" + message);
        // The reply is always the same fixed text and never includes the received message.
        webSocket.send("echo 我是服务端ws");
    }

    @Override
    public void onError(WebSocket webSocket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        //当 WebSocket 服务器成功启动后，回调该方法
        System.out.println("websocket server started successfully");
    }

}
