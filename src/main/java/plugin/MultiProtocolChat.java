/*
 * Plugin entry point that wires the chat into the Cylero host. createPlugin builds one private
 * chat controller and one public window and registers a menu entry for each. The host callbacks
 * then route traffic: messages of the registered type go to the public window, while arrived TCP
 * connections, their raw bytes and their closing go to the controller. Incoming bytes are
 * deserialized through a class filter before they reach any window.
 */
package plugin;

import GUI.MulticastMpChatMenu;
import GUI.PublicChatWindow;
import GUI.UnicastMpChatMenu;

import control.PrivateChatController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.util.List;

import javax.swing.SwingUtilities;

import net.MpChatMessage;

import cylero.models.Menus.MenuCategory;
import cylero.models.Menus.MulticastMenus.MulticastActionMenu;
import cylero.models.Menus.UnicastMenus.UnicastActionMenu;
import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.net.tcp.TcpConnection;
import cylero.plugin.Cylero;

public class MultiProtocolChat extends Plugin {

    Cylero cylero;
    PrivateChatController privateChatController;
    PublicChatWindow publicChatWindow;

    @Override
    public String getName() {
        return "MultiProtocol chat";
    }

    @Override
    public String getAuthor() {
        return "Alex Sample";
    }

    @Override
    public String getVersion() {
        return "0";
    }

    @Override
    public String getIdentifier() {
        return "Multi.Protocol.Chat.Cylero";
    }

    @Override
    public void createPlugin(Cylero cylero) {
        // This must run before any callback below, since they all use the fields set here.
        this.cylero = cylero;
        this.privateChatController = new PrivateChatController(this.cylero, this);
        this.publicChatWindow = new PublicChatWindow(this.cylero);

        UnicastActionMenu unicastAction = new UnicastMpChatMenu(privateChatController);
        MulticastActionMenu multicastAction = new MulticastMpChatMenu(publicChatWindow);

        this.cylero.createMenu(MenuCategory.Social, multicastAction);
        this.cylero.createMenu(MenuCategory.Social, unicastAction);
    }

    @Override
    public List<Class<? extends Message>> getMessages() {
        // Declares MpChatMessage as the only message type of this plugin.
        return List.of(MpChatMessage.class);
    }

    @Override
    public void receiveMessage(Message message) {
        // Any other Message subtype is ignored without notice.
        if (message instanceof MpChatMessage mpMessage) {
            this.publicChatWindow.receiveMessage(mpMessage);
        }
    }

    @Override
    public boolean receivePrivateConnection(TcpConnection connection) {
        // Window creation is moved to the event dispatch thread, and true is returned without
        // waiting for the window.
        SwingUtilities.invokeLater(() -> {
            privateChatController.connectionReceived(connection);
        });

        return true;
    }

    @Override
    public boolean receiveBytes(TcpConnection connection, byte[] bytes) {
        // parseMessage returns null for payloads it cannot decode or that are not chat messages,
        // and such a payload is dropped.
        MpChatMessage mpChatMessage = parseMessage(bytes);
        if (mpChatMessage != null) {
            privateChatController.receiveMessage(connection, mpChatMessage);
        }
        return true;
    }

    @Override
    public boolean onSocketClosed(TcpConnection connection) {
        privateChatController.closeChat(connection);
        return true;
    }

    /**
     * Requests the plugin to open a TCP connection with a specified user.
     * Note that this does not open the chat window.
     * Returns false when the request fails, so the caller can let the user try again.
     */
    public boolean openConnection(String toIp) {
        try {
            this.cylero.connectTcp(InetAddress.getByName(toIp), this.getIdentifier(), this.getIdentifier());
            return true;
        } catch (Exception e) {
            // failed to open connection
            System.out.println("Error opening connection: " + e.getMessage());
            return false;
        }
    }

    private MpChatMessage parseMessage(byte[] payload) {
        ByteArrayInputStream bais = new ByteArrayInputStream(payload);

        try {
            // Building the stream reads the serialization header, so a payload that is not a Java
            // object stream fails here with an IOException and yields null.
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The filter is set before readObject, so every class in the stream is checked as it
            // is read.
            ois.setObjectInputFilter(MultiProtocolChat::checkMessageClass);
            Object o = ois.readObject();
            // A permitted Message of some other type still decodes but is returned as null.
            return o instanceof MpChatMessage m ? m : null;
        } catch (IOException | ClassNotFoundException ex) {
            System.out.println(ex.toString());
            return null;
        }
    }

    private static ObjectInputFilter.Status checkMessageClass(ObjectInputFilter.FilterInfo info) {
        Class<?> clazz = info.serialClass();
        // A null class means the check concerns limits such as depth or array length, not a class,
        // so the decision is left to other filters.
        if (clazz == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Only primitives, String and Message subclasses pass. Any other class is rejected, and
        // readObject then throws InvalidClassException, an IOException caught above.
        if (clazz.isPrimitive() || clazz == String.class || Message.class.isAssignableFrom(clazz)) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }


}
