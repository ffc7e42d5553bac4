/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs: what the host calls on a loaded plug-in.
 */
package cylero.models;

import java.util.List;

import cylero.models.Messages.Message;
import cylero.net.tcp.TcpConnection;
import cylero.plugin.Cylero;

public abstract class Plugin {

    public abstract String getName();

    public abstract String getAuthor();

    public abstract String getVersion();

    public abstract String getIdentifier();

    /** Called once when the host loads the plug-in. */
    public abstract void createPlugin(Cylero cylero);

    /** The Message classes that the host hands to receiveMessage. */
    public abstract List<Class<? extends Message>> getMessages();

    public abstract void receiveMessage(Message message);

    public abstract boolean receivePrivateConnection(TcpConnection connection);

    public abstract boolean receiveBytes(TcpConnection connection, byte[] bytes);

    public abstract boolean onSocketClosed(TcpConnection connection);
}
