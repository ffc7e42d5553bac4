/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs: one TCP connection to a peer's host, carrying framed payloads
 * (a four-byte length, then the bytes).
 */
package cylero.net.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TcpConnection {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public TcpConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** The peer's address. */
    public InetAddress getAddress() {
        return socket.getInetAddress();
    }

    public synchronized void send(byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** Reads the next payload; throws once the connection has ended. */
    public byte[] receive() throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    public void close() throws IOException {
        socket.close();
    }
}
