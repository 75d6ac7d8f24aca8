/*
 * Service-side sender for the sockets that ProcessStateManager accepts. Every public and package
 * method only queues a task on the single writer thread, and only that thread touches connections
 * and pending. That is why neither needs a lock, and why send, attach and detachAll take effect in
 * call order.
 */
package cn.valnetia.gamemaster.ipc;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Service 端发往 UI 的消息通道
 *
 * <p>Each message goes as one frame (int length, then the bytes) to every connected UI end. Messages
 * sent while no UI end is connected wait (the oldest dropped past MAX_PENDING) and go out when one
 * connects. Writing happens on one background thread, in send order.
 */
public class IpcClient {

    private static final String TAG = "DalvolinSocketServer";

    /**
     * With no UI connected, the 257th queued message evicts the oldest, so at most 256 are kept.
     */
    private static final int MAX_PENDING = 256;

    private static final IpcClient instance = new IpcClient();

    private final List<Connection> connections = new ArrayList<Connection>();

    private final ArrayDeque<byte[]> pending = new ArrayDeque<byte[]>();

    /**
     * Daemon thread, so an idle writer never keeps the JVM from exiting.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ipc-send");
            t.setDaemon(true);
            return t;
        }
    });

    private IpcClient() {
    }

    public static IpcClient getInstance() {
        return instance;
    }

    /**
     * The array is queued by reference, so the caller must not change it after send returns.
     */
    public void send(final byte[] message) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (connections.isEmpty()) {
                    if (pending.size() >= MAX_PENDING) {
                        pending.pollFirst();
                    }
                    pending.addLast(message);
                    return;
                }
                writeToAll(message);
            }
        });
    }

    /**
     * Called by ProcessStateManager for each UI end that connects.
     */
    void attach(final Socket socket) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connections.add(new Connection(socket));
                } catch (IOException e) {
                    Log.w(TAG, "attach failed: " + e);
                    return;
                }
                // Pending frames go to the new connection in their original order. If writing
                // drops every connection, the loop stops and the rest stay pending for the next
                // attach.
                while (!pending.isEmpty() && !connections.isEmpty()) {
                    writeToAll(pending.pollFirst());
                }
            }
        });
    }

    void detachAll() {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // Closing each socket ends the UI reader with EOF or an IOException; pending is
                // left as it is and goes out on the next attach.
                for (Connection c : connections) {
                    c.close();
                }
                connections.clear();
            }
        });
    }

    private void writeToAll(byte[] message) {
        Iterator<Connection> it = connections.iterator();
        while (it.hasNext()) {
            Connection c = it.next();
            try {
                // Big-endian length, then payload: the frame IpcManager reads with readInt and
                // readFully.
                c.out.writeInt(message.length);
                c.out.write(message);
                c.out.flush();
            } catch (IOException e) {
                // The UI end went away.
                c.close();
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // loop still visits the remaining connections.
                it.remove();
            }
        }
    }

    private static class Connection {
        final Socket socket;
        final DataOutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
                // nothing to do
            }
        }
    }
}
