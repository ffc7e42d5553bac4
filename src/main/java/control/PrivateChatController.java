/*
 * Tracks private chats by peer address. openChat starts an outgoing TCP connection, and
 * connectionReceived turns an arrived connection into a visible window. receiveMessage routes
 * incoming messages to that window, and closeChat disposes it. The pending set stops repeated
 * clicks from opening several connections to the same peer while one is still being set up.
 */
package control;

import GUI.PrivateChatWindow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.MpChatMessage;

import cylero.models.User;
import cylero.net.tcp.TcpConnection;
import cylero.plugin.Cylero;

import plugin.MultiProtocolChat;

public class PrivateChatController {

    private final Cylero cylero;
    private final MultiProtocolChat multiProtocolChat;

    // maps users (IP address) to GUI windows
    private final Map<String, PrivateChatWindow> windows;

    // set of TCP connections that are currently being established
    // (used between openConnection() and receivePrivateConnection())
    private final Set<String> pendingConnections;

    public PrivateChatController(Cylero cylero, MultiProtocolChat multiProtocolChat) {
        this.cylero = cylero;
        this.multiProtocolChat = multiProtocolChat;
        this.windows = new HashMap<>();
        this.pendingConnections = new HashSet<>();
    }

    /**
     * Opens a private chat with a User.
     * - If a window with this user already exists, the window is brought to the front and focused.
     * - If there is a connection pending with this user, nothing is done
     * - If none of the above, a connection is initiated with the user
     */
    public void openChat(User toUser) {
        // Example: a second click while the connection is still pending returns at step 2, and a
        // click after the window exists returns at step 1.
        String ip = toUser.getAddress().getHostAddress();

        // 1. window exists: bring it to the front and focus it
        PrivateChatWindow window = this.windows.get(ip);
        if(window != null) {
            window.setVisible(true);
            window.toFront();
            window.requestFocus();
            return;
        }

        // 2. connection pending: nothing is done
        if(this.pendingConnections.contains(ip)) {
            return;
        }

        // 3. no window and no pending connection: initiate connection to user
        this.pendingConnections.add(ip);
        // The address is marked pending before the request is made, so any repeat click during
        // setup is ignored at step 2. A failed request clears the mark, so a later click retries.
        if(!multiProtocolChat.openConnection(ip)) {
            this.pendingConnections.remove(ip);
        }

    }

    /**
     * Instance of MpChatMessage arrived.
     * Forwards the message to the chat window.
     */
    public void receiveMessage(TcpConnection fromConnection, MpChatMessage mpMessage) {
        // Messages for a connection with no registered window are dropped, for example messages
        // that arrive after closeChat has removed it.
        String ip = fromConnection.getAddress().getHostAddress();
        PrivateChatWindow window = this.windows.get(ip);

        // do nothing if there is no window for this IP
        if(window == null) return;

        window.receiveMessage(mpMessage);
    }

    /**
     * TcpConnection arrived.
     * Creates a window for this connection.
     */
    public void connectionReceived(TcpConnection connection) {
        // This callback, openChat, receiveMessage and closeChat all build the key with
        // getAddress().getHostAddress(), so their lookups agree with each other.
        String ip = connection.getAddress().getHostAddress();

        // removes IP from pending connections, since connection has just been received
        this.pendingConnections.remove(ip);

        // creates a window for this connection
        PrivateChatWindow window = new PrivateChatWindow(this.cylero, connection);

        // puts the created window in the map, using ip as key
        this.windows.put(ip, window);

        // The window is shown and focused right away, since no click is waiting for it. put
        // replaces any window already stored under the same key.
        window.setVisible(true);
        window.toFront();
        window.requestFocus();
    }


    /**
     * TcpConnection was closed.
     * Disposes the associated window.
     */
    public void closeChat(TcpConnection fromConnection) {

        String ip = fromConnection.getAddress().getHostAddress();

        // remove both unregisters the window and returns it, so later messages from this address
        // are dropped. Closing an unknown connection does nothing.
        PrivateChatWindow window = this.windows.remove(ip);

        if(window != null) {
            window.dispose();
        }
    }

}
