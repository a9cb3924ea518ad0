/*
 * Classic RFCOMM link run on three threads. AcceptThread waits on a server socket, ConnectThread
 * dials a device, and ConnectedThread reads from the socket. Threads are swapped and the state
 * changes under this object's lock. Each thread checks whether it is still the current one before
 * changing the state, so a thread cancelled by a newer call ends without a message. Callers use
 * start to listen, connect to dial and stop to end everything. Results reach the caller only
 * through the handler.
 */
package com.peldavia.dashboard.spp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The classic Bluetooth (SPP) link to the car's module. States: 0 none, 1 listening, 2 connecting,
 * 3 connected. Each state change goes to the handler as message 1 with the new state in arg1, and
 * each read from the car as message 2 with the byte count in arg1 and the buffer in obj.
 */
@SuppressLint("MissingPermission")
public class SppConnection {
    /**
     * The standard Serial Port Profile service UUID. The peer must offer it for either the dial or
     * the listen to match.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private int state = 0;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public SppConnection(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    /**
     * A state message is sent on every call, even when the state is unchanged.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        // Only connections are dropped here. An accept thread that is already waiting is kept
        // rather than started again.
        cancelConnections();
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(1);
    }

    /**
     * Drops any connection in progress or established and connects to the device off the main
     * thread.
     */
    public synchronized void connect(BluetoothDevice device) {
        // cancelConnections leaves acceptThread alone, so listening continues while dialing.
        cancelConnections();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(2);
    }

    private synchronized void connected(BluetoothSocket socket) {
        // The link is exclusive: listening stops as well. ConnectThread clears connectThread
        // before calling this, so its freshly connected socket is not closed here.
        cancelAll();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        setState(3);
    }

    public synchronized void stop() {
        cancelAll();
        setState(0);
    }

    /**
     * This method is not synchronized itself, so it is called only from synchronized methods.
     */
    private void cancelAll() {
        cancelConnections();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private void cancelConnections() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * A null socket is skipped, and failures to close are ignored.
     */
    private static void close(Closeable socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;

        public void run() {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("SppConnection", SPP_UUID);
                // accept blocks until a peer connects or cancel closes the server socket. If it
                // throws, the thread ends and the state is left as it was.
                connected(serverSocket.accept());
            } catch (IOException ignored) {
                // Listening ended: cancelled, or Bluetooth is off.
            }
        }

        void cancel() {
            close(serverSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            // s stays null if socket creation fails. run then throws on the null socket, goes
            // through the catch and reports state 0.
            BluetoothSocket s = null;
            try {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException ignored) {
            }
            socket = s;
        }

        public void run() {
            // Discovery is stopped first, because an ongoing discovery slows a connection attempt.
            adapter.cancelDiscovery();
            try {
                socket.connect();
            } catch (Exception e) {
                close(socket);
                // A failed connect of a request that was not dropped meanwhile disconnects.
                synchronized (SppConnection.this) {
                    if (connectThread == this) {
                        connectThread = null;
                        setState(0);
                    }
                }
                return;
            }
            // If connect or stop replaced this thread while it was dialing, the new socket is
            // closed and no state change is reported.
            synchronized (SppConnection.this) {
                if (connectThread != this) {
                    close(socket);
                    return;
                }
                connectThread = null;
                connected(socket);
            }
        }

        void cancel() {
            close(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    // A fresh buffer is made for each read because the handler receives this array
                    // and may read it later. Reusing one buffer would overwrite data that has not
                    // been read yet.
                    byte[] buffer = new byte[1024];
                    int bytes = in.read(buffer);
                    // A result of −1 means the peer closed the stream.
                    if (bytes < 0) break;
                    // Only the first arg1 bytes of the buffer are valid.
                    handler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
                }
            } catch (IOException ignored) {
            }
            // The link is lost, unless this connection was dropped on purpose.
            synchronized (SppConnection.this) {
                if (connectedThread == this) {
                    connectedThread = null;
                    setState(0);
                }
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
