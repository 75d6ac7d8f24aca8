/*
 * UI-side receiver of the service's frames. reportLocalPort replaces any old connection and starts
 * a daemon reader thread. That thread connects on loopback and loops over length-prefixed frames.
 * The socket and port fields are guarded by this object's monitor, while the reader holds only its
 * own socket.
 */
package cn.valnetia.gamemaster.ipc;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * UI 端的 IPC 连接
 *
 * <p>Connects to the port the service reported (ProcessStateManager) and hands every frame it
 * receives to MessageDispatcher, on its own reader thread.
 */
public class IpcManager {

    private static final String TAG = "DalvolinSocketClient";

    /**
     * Frames larger than this are taken as a broken stream.
     */
    private static final int MAX_FRAME = 1 << 20;

    private static final IpcManager instance = new IpcManager();

    private Socket socket;

    private int port;

    private IpcManager() {
    }

    public static IpcManager getInstance() {
        return instance;
    }

    /**
     * Connects to the service's port; reporting the port already connected to does nothing, another
     * port replaces the connection.
     */
    public synchronized void reportLocalPort(Context context, final int localPort) {
        // A socket that its reader thread closed fails this test, so reporting the same port again
        // reconnects.
        if (socket != null && !socket.isClosed() && port == localPort) {
            return;
        }
        disconnect();
        // A port of 0, which getCurrentState reports when the service is not listening, only drops
        // the connection.
        if (localPort <= 0) {
            return;
        }
        // The socket is stored before connecting so that disconnect can close it even while
        // connect still blocks, which makes connect throw.
        final Socket s = new Socket();
        this.socket = s;
        this.port = localPort;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        int length = in.readInt();
                        if (length < 0 || length > MAX_FRAME) {
                            Log.w(TAG, "bad frame length " + length);
                            break;
                        }
                        byte[] message = new byte[length];
                        in.readFully(message);
                        // Dispatch runs on this reader thread, so the next frame is read only
                        // after it returns.
                        MessageDispatcher.dispatchBytes(message);
                    }
                } catch (EOFException e) {
                    Log.d(TAG, "service closed the connection");
                } catch (IOException e) {
                    // Skips the warning when disconnect closed the socket on purpose.
                    if (!s.isClosed()) {
                        Log.w(TAG, "connection lost: " + e);
                    }
                } finally {
                    closeQuietly(s);
                }
            }
        }, "ipc-receive");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void disconnect() {
        Socket s = socket;
        socket = null;
        port = 0;
        if (s != null) {
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignore) {
            // nothing to do
        }
    }
}
