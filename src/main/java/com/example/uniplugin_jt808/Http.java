/*
 * Serves files from the class path over plain HTTP on port 19050, answering GET requests only.
 * start spawns an accept thread that opens the listening socket, reopens it after errors, and
 * hands each accepted socket to a fixed pool running handleClient. handleClient parses the request
 * line, drains the headers and passes the path to handleRequest, which writes either a 200
 * response with the resource bytes or a 404. isRunning, serverSocket, acceptThread and the pool
 * are shared between these threads. stop clears the flag, closes the listener and shuts down the
 * pool, and a later start creates a new pool and a new accept thread.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Http {
    private String TAG = "Http";
    /**
     * The accept loop reads this flag on each pass; stop clears it to end the loop.
     */
    private volatile boolean isRunning;
    private volatile ServerSocket serverSocket;
    /**
     * The accept loop compares itself with this field, so assigning a new thread here retires any
     * older loop.
     */
    private volatile Thread acceptThread;
    /**
     * start creates the pool and stop shuts it down and sets it to null.
     */
    private ExecutorService pool;        // 显式管理线程池

    private Context context;
    private static final int PORT = 19050;
    /**
     * This value is both the pool size and the cap checked before a connection is queued, so at
     * most 16 handlers run at once.
     */
    private static final int MAX_CONNECTIONS = 16;          // 并发上限
    /**
     * This read timeout applies to the request line and header reads in handleClient.
     */
    private static final int SOCKET_TIMEOUT_MS = 15_000;    // 客户端读超时

    /**
     * handleClient raises and lowers this count, and the accept loop reads it to refuse
     * connections.
     */
    private final AtomicInteger activeConnections = new AtomicInteger(0);

    public Http(Context context){
        this.context=context;
        this.isRunning=false;
    }
    public synchronized void start(){
        // The check, the flag update and the new accept thread share this lock, so two start
        // calls do not both see a stopped server while the listener is still being built.
        synchronized (this) {
            // A set flag alone does not count as running; the accept thread must also be alive, so
            // a server whose thread has died can be started again.
            if (isRunning && acceptThread != null && acceptThread.isAlive()) {
                Log.i(TAG, "服务器已在运行中");
                return;
            }
            isRunning = true;
            // stop shuts the pool down and sets it to null, so a restart needs a fresh pool.
            if (pool == null || pool.isShutdown()) {
                pool = Executors.newFixedThreadPool(MAX_CONNECTIONS);
            }
        }
        acceptThread = new Thread(() -> {
            Log.i(TAG, "accept 线程启动,监听端口: " + PORT);
            // A thread left over from a stop followed at once by a start ends here; the new one listens.
            while (isRunning && Thread.currentThread() == acceptThread) {
                try {
                    // The listener is created on demand, and again whenever an error branch below
                    // has closed it.
                    if (serverSocket == null || serverSocket.isClosed()) {
                        // The probe binds a temporary socket and closes it. If binding fails, the
                        // loop waits 3 s and tries again instead of exiting.
                        if (!isPortAvailable(PORT)) {
                            Log.e(TAG, "端口 " + PORT + " 被占用/未释放,3s 后重试");
                            Thread.sleep(3000);
                            continue;
                        }
                        serverSocket = new ServerSocket(PORT);
                        Log.i(TAG, "服务器已启动(或重建),监听端口: " + PORT);
                    }
                    // This blocks until a client connects or stop closes the socket. The close
                    // throws here, and the loop then exits because isRunning is false.
                    Socket clientSocket = serverSocket.accept();
                    // 并发连接上限
                    if (activeConnections.get() >= MAX_CONNECTIONS) {
                        try { clientSocket.close(); } catch (IOException ignored) {}
                        Log.w(TAG, "连接数达上限,拒绝新连接");
                        continue;
                    }
                    pool.execute(() -> handleClient(clientSocket));
                } catch (java.net.SocketException se) {
                    // During stop the closed socket also throws here. With isRunning false nothing
                    // is logged and the loop ends.
                    if (isRunning) {
                        Log.w(TAG, "accept 中断: " + se.getMessage() + ",尝试重建监听");
                        // Closing the listener makes the next pass of the loop build a new one.
                        closeServerSocketQuietly();
                    }
                } catch (IOException ioe) {
                    if (isRunning) {
                        Log.w(TAG, "accept 异常: " + ioe.getMessage() + ",尝试重建监听");
                        closeServerSocketQuietly();
                    }
                } catch (Exception e) {
                    if (isRunning) {
                        Log.e(TAG, "accept 线程异常: " + e + ",继续监听");
                        closeServerSocketQuietly();
                    }
                }
            }
            Log.i(TAG, "服务器已停止(accept 线程退出)");
        }, "Http-accept");
        acceptThread.start();
    }

    private void handleClient(Socket clientSocket) {
        // The finally block below lowers the count again on every exit path.
        activeConnections.incrementAndGet();
        // The socket and its output stream close when this block ends, so each connection serves
        // exactly one request.
        try (
                Socket s = clientSocket;
                OutputStream os = s.getOutputStream()) {
            // 读超时
            s.setSoTimeout(SOCKET_TIMEOUT_MS);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                String inputLine = in.readLine();
                if (inputLine == null) return;
                // For example, "GET /js/app.js?v=1 HTTP/1.1" splits into method, target and
                // version. A line with fewer than two tokens closes the connection without a
                // response.
                String[] parts = inputLine.split(" ");
                if (parts.length < 2) return;

                // 消费剩余请求头
                String headerLine;
                // Headers are read up to the blank line and thrown away; no request body is read.
                do {
                    headerLine = in.readLine();
                } while (headerLine != null && !headerLine.isEmpty());

                // Only GET receives an answer; any other method closes the connection without a
                // response.
                if ("GET".equalsIgnoreCase(parts[0])) {
                    // The path without its query string, percent-decoded, names the resource.
                    String uri = new URI(parts[1]).getPath();
                    // The root path is served as index.html.
                    if (uri.equals("/")) uri = "/index.html";
                    Log.i(TAG, "GET ==>" + uri);
                    handleRequest(uri, os);
                }
            }
        } catch (SocketException se) {
            Log.d(TAG, "连接处理结束(超时或重置): " + se.getMessage());
        } catch (IOException ioe) {
            Log.d(TAG, "连接处理异常: " + ioe.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "连接处理异常", e);
        } finally {
            activeConnections.decrementAndGet();
        }
    }

    /**
     * 轻量级自检
     * 除了检查字段，还验证 accept 线程是否存活
     */
    public boolean isAlive() {
        // All fields are read under the same lock that start uses for its check.
        synchronized (this) {
            return isRunning
                    && serverSocket != null
                    && !serverSocket.isClosed()
                    && acceptThread != null
                    && acceptThread.isAlive();
        }
    }
//    公开接口：服务器结束
    public void stop() {
        // The flag is cleared before the socket is closed, so the accept loop treats the resulting
        // exception as a shutdown rather than an error.
        isRunning = false;
        closeServerSocketQuietly();
        if (pool != null && !pool.isShutdown()) {
            // shutdownNow interrupts running handlers and drops queued ones. Setting the field to
            // null makes the next start create a new pool.
            pool.shutdownNow();
            pool = null;
        }
        Log.i(TAG,"服务器正在停止...");
    }

    private void closeServerSocketQuietly() {
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
                Log.i(TAG,"监听套接字已关闭");
            }
        } catch (IOException e) {
            Log.e(TAG,"关闭监听套接字异常: " + e.getMessage());
        }
    }

    private static void handleRequest(String uri, OutputStream os) throws IOException {
        // For example, "/css/site.css" becomes "css/site.css", which is then looked up through the
        // class loader.
        String resourcePath = uri.startsWith("/") ? uri.substring(1) : uri;
        try (InputStream resourceStream = Http.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (resourceStream != null) {
                String extension = getFileExtension(uri);
                String contentType = getContentType(extension);
                // The whole resource is buffered first, so Content-Length can be sent before the
                // body.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int len;
                while ((len = resourceStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, len);
                }
                buffer.flush();
                byte[] fileBytes = buffer.toByteArray();
                os.write("HTTP/1.1 200 OK\r\n".getBytes());
                os.write(("Content-Type: " + contentType + "\r\n").getBytes());
                os.write(("Content-Length: " + fileBytes.length + "\r\n").getBytes());
                os.write("Connection: close\r\n".getBytes());
                os.write("\r\n".getBytes());
                os.write(fileBytes);
            } else {
                // The body "<h1>404 Not Found</h1>" is 22 bytes, which matches the Content-Length
                // header.
                os.write("HTTP/1.1 404 Not Found\r\nContent-Type: text/html\r\nContent-Length: 22\r\nConnection: close\r\n\r\n<h1>404 Not Found</h1>".getBytes());
            }
        }
        os.flush();
    }

    private boolean isPortAvailable(int port) {
        try (ServerSocket ss = new ServerSocket(port)) {
            // The probe only tests whether the port can be bound. try-with-resources closes it at
            // once, so the real listener can take the port.
            ss.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    // 获取文件扩展名
    private static String getFileExtension(String uri) {
        // For example, "/css/site.min.css" gives "css". A path with no dot gives an empty string,
        // which maps to application/octet-stream.
        int lastDotIndex = uri.lastIndexOf('.');
        return lastDotIndex == -1 ? "" : uri.substring(lastDotIndex + 1);
    }
    // 根据文件扩展名推断 Content-Type
    private static String getContentType(String extension) {
        // The extension is lower-cased first, so "INDEX.HTML" is served as text/html. Any
        // extension not listed falls back to application/octet-stream.
        switch (extension.toLowerCase()) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "application/javascript";
            default: return "application/octet-stream";
        }
    }
}
