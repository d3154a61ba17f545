/*
 * Keeps a non-blocking TCP connection to one host and port, sending framed commands and receiving
 * raw bytes. After start(), onLooperPrepared binds a handler to this thread's looper and posts the
 * connect; connect, writes and close then run one at a time as tasks on that looper. Reads happen
 * in selectLoop on a separate pooled thread, which reports through the SocketListener and stops
 * once closeSocket's task clears the shared running flag. The two threads share channel and
 * selector, and calls made before the looper is ready are dropped because the handler is still
 * null.
 */
package com.app.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.app.util.ByteUtils;
import com.app.util.ThreadUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UartSocketThread
extends HandlerThread {
    /**
     * Shared by all instances; each connection's select loop occupies one pool thread until that
     * loop ends.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();
    private SocketChannel channel;
    SocketListener callback = null;
    private String host = "";
    private Handler handler;
    private int port = 8899;
    /**
     * Written on the handler thread and read by the select loop, hence volatile; only the task
     * posted by closeSocket clears it.
     */
    private volatile boolean running = true;
    private Selector selector;

    public UartSocketThread(String hostStr, int hostPost, SocketListener socketL) {
        super("1111");
        this.host = hostStr;
        this.port = hostPost;
        this.callback = socketL;
    }

    private String logPrefix() {
        return "[Thread ID " + Thread.currentThread().getId() + "] " + this.host + ":" + this.port + "  ";
    }

    private boolean isRunning() {
        return this.running;
    }

    private void selectLoop() {
        while (this.isRunning()) {
            try {
                Set<SelectionKey> selectedKeySet;
                // Waits at most 2 s for a ready key; when none is ready it sleeps 6 ms and checks
                // running again.
                long ret = this.selector.select(2000L);
                if (ret <= 0L) {
                    ThreadUtils.sleep(6L);
                    continue;
                }
                Set<SelectionKey> set = selectedKeySet = this.selector.selectedKeys();
                if (!this.isRunning() || set == null) {
                    ThreadUtils.sleep(6L);
                    continue;
                }
                Iterator<SelectionKey> iter = selectedKeySet.iterator();
                while (this.isRunning() && iter.hasNext()) {
                    SelectionKey key = iter.next();
                    // The key is removed from the selected set so the same readiness is not
                    // handled twice.
                    iter.remove();
                    SocketChannel socketChannel = (SocketChannel)key.channel();
                    if (this.isRunning() && key.isConnectable()) {
                        // finishConnect completes the pending non-blocking connect; onConnected
                        // then runs on this pooled thread, not on the handler thread.
                        if (socketChannel.isConnectionPending()) {
                            socketChannel.finishConnect();
                            Log.i((String)"UartPresenter", (String)(this.logPrefix() + "connectionSuccessful"));
                            if (this.callback != null) {
                                this.callback.onConnected(this);
                                continue;
                            }
                            continue;
                        }
                        Log.e((String)"UartPresenter", (String)(this.logPrefix() + "isConnectionPending = false"));
                        this.closeSocket();
                        ThreadUtils.sleep(6L);
                        continue;
                    }
                    if (!this.isRunning() || !key.isReadable()) continue;
                    // Each readiness event reads at most 256 bytes, so a longer message arrives
                    // over several callbacks.
                    ByteBuffer buf = ByteBuffer.wrap(new byte[256]);
                    int readBytes = socketChannel.read(buf);
                    // At the end of the stream (the speaker closed the link) this channel's key is
                    // cancelled and the channel closed, so the selector stops reporting it;
                    // the socket is then torn down, which ends this loop. A read of zero bytes
                    // delivers nothing.
                    if (readBytes < 0) {
                        key.cancel();
                        socketChannel.close();
                        this.closeSocket();
                        continue;
                    }
                    if (readBytes > 0 && this.callback != null) {
                        // The whole 256-byte array is passed: bytes past readBytes are zero, and
                        // the count itself is not passed on.
                        this.callback.onDataReceived(buf.array());
                    }
                    ((Buffer)buf).clear();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.e((String)"UartPresenter", (String)(this.logPrefix() + "read IOException:" + e.getLocalizedMessage()));
                // Any error tears the connection down; the close is only posted, so the loop may
                // run a few more times, sleeping 6 ms each, until running turns false.
                this.closeSocket();
                ThreadUtils.sleep(6L);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e((String)"UartPresenter", (String)(this.logPrefix() + "read Exception:" + e.getLocalizedMessage()));
                this.closeSocket();
                ThreadUtils.sleep(6L);
            }
        }
        Log.i((String)"UartPresenter", (String)(this.logPrefix() + "finished"));
    }

    private void setRunning(boolean run) {
        this.running = run;
    }

    /**
     * Does nothing before the looper is ready; otherwise it posts the teardown, which runs after
     * any connect or write already queued.
     */
    public synchronized void closeSocket() {
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable(){

            @Override
            public void run() {
                UartSocketThread.this.setRunning(false);
                Log.i((String)"UartPresenter", (String)(UartSocketThread.this.logPrefix() + "closeSocket"));
                try {
                    if (UartSocketThread.this.selector != null) {
                        UartSocketThread.this.selector.close();
                        UartSocketThread.this.selector = null;
                    }
                    // Each direction is shut down before closing, and only while the socket is
                    // still open and connected.
                    if (UartSocketThread.this.channel != null) {
                        Socket sock = UartSocketThread.this.channel.socket();
                        if (sock != null && !sock.isClosed() && sock.isConnected()) {
                            if (!sock.isInputShutdown()) {
                                sock.shutdownInput();
                            }
                            if (!sock.isOutputShutdown()) {
                                sock.shutdownOutput();
                            }
                            sock.close();
                        }
                        UartSocketThread.this.channel.close();
                        UartSocketThread.this.channel = null;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Log.e((String)"UartPresenter", (String)(UartSocketThread.this.logPrefix() + "closeSocket IOException:" + e.getLocalizedMessage()));
                }
                finally {
                    System.gc();
                    // Repeats the teardown for whatever the first pass left non-null, for example
                    // when shutdownInput threw before the channel was closed.
                    try {
                        if (UartSocketThread.this.selector != null) {
                            UartSocketThread.this.selector.close();
                            UartSocketThread.this.selector = null;
                        }
                        if (UartSocketThread.this.channel != null) {
                            Socket sock = UartSocketThread.this.channel.socket();
                            if (sock != null && !sock.isClosed() && sock.isConnected()) {
                                if (!sock.isInputShutdown()) {
                                    sock.shutdownInput();
                                }
                                if (!sock.isOutputShutdown()) {
                                    sock.shutdownOutput();
                                }
                                if (!sock.isClosed()) {
                                    sock.close();
                                }
                            }
                            UartSocketThread.this.channel.close();
                            UartSocketThread.this.channel = null;
                        }
                    }
                    catch (IOException e) {
                        Log.e((String)"UartPresenter", (String)(UartSocketThread.this.logPrefix() + "finally closeSocket IOException:" + e.getLocalizedMessage()));
                    }
                }
            }
        });
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Runs on this thread once its looper exists; from here on, closeSocket and writeAsync can
        // post work.
        this.handler = new Handler(Looper.myLooper());
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable(){

            @Override
            public void run() {
                UartSocketThread.this.setRunning(true);
                try {
                    UartSocketThread.this.channel = SocketChannel.open();
                    UartSocketThread.this.channel.configureBlocking(false);
                    UartSocketThread.this.channel.connect(new InetSocketAddress(UartSocketThread.this.host, UartSocketThread.this.port));
                    UartSocketThread.this.selector = Selector.open();
                    // 9 is OP_CONNECT | OP_READ, so the select loop sees both the end of the
                    // connect and incoming data.
                    UartSocketThread.this.channel.register(UartSocketThread.this.selector, 9);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    if (UartSocketThread.this.callback != null) {
                        // A failed open or connect reports code 1 and starts no select loop.
                        UartSocketThread.this.callback.onError(e, 1);
                    }
                    Log.e((String)"UartPresenter", (String)(UartSocketThread.this.logPrefix() + "initialization IOException: " + e.getLocalizedMessage()));
                    return;
                }
                // The blocking select runs on the pool, so this looper stays free for posted
                // writes and the close.
                threadPool.execute(new Runnable(){

                    @Override
                    public void run() {
                        UartSocketThread.this.selectLoop();
                    }
                });
            }

        });
    }

    /**
     * Frames cmd behind a 20-byte little-endian header and queues it: bytes 0-3 hold a fixed
     * command type, 4-7 the payload length and 8-19 zero, followed by cmd's bytes in the platform
     * charset. For example, "abc" goes out as 23 bytes with 03 00 00 00 at offset 4. cmd must
     * encode to at most 236 bytes to fit the 256-byte buffer.
     */
    public synchronized void sendCommand(String cmd) {
        long cmdType = ByteUtils.toUnsignedLong(538482200);
        int dataLen = cmd.getBytes().length;
        // Widening to an unsigned long and casting back to int leaves the same 32 bits.
        long dataLen2 = ByteUtils.toUnsignedLong(dataLen);
        long protocolVersion = ByteUtils.toUnsignedLong(0);
        byte[] buf = new byte[256];
        ByteUtils.writeIntLE(buf, 0, (int)cmdType);
        ByteUtils.writeIntLE(buf, 4, (int)dataLen2);
        ByteUtils.writeIntLE(buf, 8, (int)protocolVersion);
        for (int i = 12; i < 20; ++i) {
            buf[i] = 0;
        }
        byte[] cmd_array = cmd.getBytes();
        for (int j = 0; j < cmd_array.length; ++j) {
            buf[20 + j] = cmd_array[j];
        }
        // 20-byte header followed by the command bytes
        int len = 20 + cmd_array.length;
        char[] strBuf = new char[len];
        for (int i = 0; i < len; ++i) {
            strBuf[i] = (char)buf[i];
        }
        this.writeAsync(ByteBuffer.wrap(buf, 0, len));
    }

    /**
     * Runs on the handler thread; the write is dropped without notice when not running, not yet
     * connected, or before the looper is ready.
     */
    public void writeAsync(final ByteBuffer buffer) {
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable(){

            @Override
            public void run() {
                if (!UartSocketThread.this.isRunning() || UartSocketThread.this.selector == null || UartSocketThread.this.channel == null || !UartSocketThread.this.channel.isConnected()) {
                    return;
                }
                try {
                    // A non-blocking write may take only part of the buffer, so it repeats until
                    // every byte is sent; the caller's buffer is cleared afterwards, even if the
                    // write failed.
                    while (buffer.hasRemaining()) {
                        UartSocketThread.this.channel.write(buffer);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Log.e((String)"UartPresenter", (String)(UartSocketThread.this.logPrefix() + "SocketChannel.write() IOException:" + e.getLocalizedMessage()));
                }
                finally {
                    ((Buffer)buffer).clear();
                }
            }
        });
    }
}
