/*
 * Service-side listener of the IPC channel. start binds a loopback server socket and runs a daemon
 * accept loop that hands each socket to IpcClient.attach. stop closes the socket and detaches
 * every UI end. getCurrentState exposes the port, which the UI passes to
 * IpcManager.reportLocalPort. All three share serverSocket under this object's monitor.
 */
package cn.valnetia.gamemaster.ipc;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Service 端的 IPC 服务器
 *
 * <p>Listens on a loopback port; every UI end that connects (IpcManager) is handed to IpcClient, which
 * writes the service's messages to it. getCurrentState() is that port, 0 while not listening.
 */
public class ProcessStateManager {

    private static final String TAG = "DalvolinSocketServer";

    private static final ProcessStateManager instance = new ProcessStateManager();

    private ServerSocket serverSocket;

    private ProcessStateManager() {
    }

    public static ProcessStateManager getInstance() {
        return instance;
    }

    /**
     * Starts listening, once; a second call while listening does nothing.
     */
    public synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        final ServerSocket server;
        try {
            // Port 0 lets the system choose a free port, and backlog 8 limits unaccepted
            // connections. The loopback address accepts connections from this device only.
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.e(TAG, "listen failed: " + e);
            // serverSocket stays null, so a later start tries again.
            return;
        }
        serverSocket = server;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop checks its local server rather than the field, so stop closing that
                // socket ends this loop even if a later start opens a new one.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        IpcClient.getInstance().attach(socket);
                    } catch (IOException e) {
                        // Closed by stop(), or a failed accept: the loop condition decides.
                    }
                }
            }
        }, "ipc-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Log.d(TAG, "listening on " + server.getLocalPort());
    }

    public synchronized void stop() {
        ServerSocket server = serverSocket;
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignore) {
                // nothing to do
            }
        }
        // Runs even if nothing was listening; messages queued in IpcClient are kept for a later
        // attach.
        IpcClient.getInstance().detachAll();
    }

    /**
     * @return the port the UI connects to, or 0 when not listening
     */
    public synchronized int getCurrentState() {
        ServerSocket server = serverSocket;
        return (server == null || server.isClosed()) ? 0 : server.getLocalPort();
    }
}
