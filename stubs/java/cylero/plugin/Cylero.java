/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs. One host is bound to one address of this machine, given as a
 * setting (127.0.0.1, 127.0.0.2, ...), and carries its plug-ins' traffic over real sockets on
 * fixed ports: messages over TCP and UDP to the host at a peer's address, over UDP multicast to
 * every host (sent on the interface of the host's own address, so loopback traffic stays on this
 * machine), and private TCP connections between two hosts' plug-ins.
 */
package cylero.plugin;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cylero.models.Menus.MenuCategory;
import cylero.models.Menus.MulticastMenus.MulticastActionMenu;
import cylero.models.Menus.UnicastMenus.UnicastActionMenu;
import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.net.tcp.TcpConnection;

public class Cylero implements Closeable {
    private static final int MESSAGE_PORT = 5555;
    public static final int PRIVATE_PORT = 5556;
    private static final int MULTICAST_PORT = 5557;
    private static final String MULTICAST_GROUP = "230.0.0.1";

    private final String userName;
    private final InetAddress address;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<MenuCategory, List<Object>> menus = new EnumMap<>(MenuCategory.class);
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final DatagramSocket udpSocket;
    private final MulticastSocket multicastSocket;
    private final InetSocketAddress group;

    public Cylero(String userName, InetAddress address) throws IOException {
        this.userName = userName;
        this.address = address;

        ServerSocket messageServer = open(new ServerSocket(MESSAGE_PORT, 50, address));
        ServerSocket privateServer = open(new ServerSocket(PRIVATE_PORT, 50, address));
        udpSocket = open(new DatagramSocket(MESSAGE_PORT, address));

        // Every loopback address lives on the loopback interface, though only 127.0.0.1 is listed.
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(
                address.isLoopbackAddress() ? InetAddress.getLoopbackAddress() : address);
        group = new InetSocketAddress(InetAddress.getByName(MULTICAST_GROUP), MULTICAST_PORT);
        multicastSocket = open(new MulticastSocket(MULTICAST_PORT));
        multicastSocket.setNetworkInterface(networkInterface);
        multicastSocket.joinGroup(group, networkInterface);

        run(() -> {
            while (true) {
                Socket socket = messageServer.accept();
                run(() -> {
                    try (socket) {
                        TcpConnection connection = new TcpConnection(socket);
                        while (true) dispatch(connection.receive());
                    }
                });
            }
        });
        run(() -> {
            while (true) {
                TcpConnection connection = new TcpConnection(open(privateServer.accept()));
                run(() -> hand(connection, new String(connection.receive(), StandardCharsets.UTF_8)));
            }
        });
        for (DatagramSocket socket : List.of(udpSocket, multicastSocket)) {
            run(() -> {
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                while (true) {
                    socket.receive(packet);
                    dispatch(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            });
        }
    }

    /** Loads a plug-in: it gets this host through createPlugin and, from then on, its traffic. */
    public void load(Plugin plugin) {
        plugins.add(plugin);
        plugin.createPlugin(this);
    }

    public String getUserName() {
        return userName;
    }

    public void createMenu(MenuCategory category, MulticastActionMenu menu) {
        addMenu(category, menu);
    }

    public void createMenu(MenuCategory category, UnicastActionMenu menu) {
        addMenu(category, menu);
    }

    private synchronized void addMenu(MenuCategory category, Object menu) {
        menus.computeIfAbsent(category, c -> new ArrayList<>()).add(menu);
    }

    /** The entries registered under a category, each a MulticastActionMenu or UnicastActionMenu. */
    public synchronized List<Object> getMenus(MenuCategory category) {
        return List.copyOf(menus.getOrDefault(category, List.of()));
    }

    public void sendTcp(Message message, InetAddress to) throws IOException {
        try (Socket socket = new Socket(to, MESSAGE_PORT, address, 0)) {
            new TcpConnection(socket).send(message.toByteArray());
        }
    }

    public void sendUdpUnicast(Message message, InetAddress to) throws IOException {
        byte[] bytes = message.toByteArray();
        udpSocket.send(new DatagramPacket(bytes, bytes.length, to, MESSAGE_PORT));
    }

    public void sendUdpMulticast(Message message) throws IOException {
        byte[] bytes = message.toByteArray();
        multicastSocket.send(new DatagramPacket(bytes, bytes.length, group));
    }

    /**
     * Opens a TCP connection to the host at the given address, which hands it to its plug-in
     * with remoteIdentifier; this host then hands its own end to its plug-in with identifier.
     */
    public void connectTcp(InetAddress to, String identifier, String remoteIdentifier) throws IOException {
        TcpConnection connection = new TcpConnection(open(new Socket(to, PRIVATE_PORT, address, 0)));
        connection.send(remoteIdentifier.getBytes(StandardCharsets.UTF_8));
        hand(connection, identifier);
    }

    /** Closes every socket of this host, the private connections included. */
    @Override
    public void close() throws IOException {
        for (Closeable socket : sockets) {
            socket.close();
        }
    }

    private void hand(TcpConnection connection, String identifier) throws IOException {
        for (Plugin plugin : plugins) {
            if (plugin.getIdentifier().equals(identifier) && plugin.receivePrivateConnection(connection)) {
                run(() -> {
                    try {
                        while (true) plugin.receiveBytes(connection, connection.receive());
                    } finally {
                        connection.close();
                        plugin.onSocketClosed(connection);
                    }
                });
                return;
            }
        }
        connection.close();
    }

    private void dispatch(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            Object message = in.readObject();
            for (Plugin plugin : plugins) {
                if (plugin.getMessages().contains(message.getClass())) {
                    plugin.receiveMessage((Message) message);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            System.out.println("Undecodable message: " + e);
        }
    }

    private <T extends Closeable> T open(T socket) {
        sockets.add(socket);
        return socket;
    }

    private interface Loop {
        void run() throws IOException;
    }

    /** Runs a receiving loop on a daemon thread; it ends when its socket is closed or ends. */
    private static void run(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException ended) {
                // the socket was closed or the peer ended the connection
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
