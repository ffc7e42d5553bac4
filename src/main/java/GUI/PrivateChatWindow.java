/*
 * A one-to-one chat frame bound to a single TCP connection for its whole life. The button packs
 * the typed text, the local user name and the host address into an MpChatMessage and writes its
 * bytes to that connection. receiveMessage appends incoming messages and may be called from any
 * thread. Closing only hides the frame, so its owner can show it again or dispose it later.
 */
package GUI;

import java.awt.BorderLayout;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.MpChatMessage;

import cylero.net.tcp.TcpConnection;
import cylero.plugin.Cylero;

public class PrivateChatWindow extends JFrame {

    private final Cylero cylero;
    private final TcpConnection connection;
    private final JTextArea receivedMessagesArea;
    private final JTextField messageField;

    public PrivateChatWindow(Cylero cylero, TcpConnection connection) {
        this.cylero    = cylero;
        this.connection = connection;

        setTitle("Chat privado");
        setSize(700, 500);
        setLocationRelativeTo(null);
        // Hiding instead of disposing keeps the frame and its history until the controller's
        // closeChat disposes it.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        receivedMessagesArea = new JTextArea();
        receivedMessagesArea.setEditable(false);
        receivedMessagesArea.setLineWrap(true);
        receivedMessagesArea.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane(receivedMessagesArea);
        scrollPane.setBorder(BorderFactory.createTitledBorder("Mensagens"));
        root.add(scrollPane, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(10, 10));
        messageField = new JTextField();

        JButton sendButton = new JButton("TCP");
        sendButton.addActionListener(e -> sendTCP());

        bottom.add(messageField, BorderLayout.CENTER);
        bottom.add(sendButton, BorderLayout.EAST);
        root.add(bottom, BorderLayout.SOUTH);

        setContentPane(root);
    }

    private void sendTCP() {
        try {
            String nome        = cylero.getUserName();
            // The local address is looked up on every send; if the lookup fails, the catch below
            // logs it and nothing is sent.
            String ip          = InetAddress.getLocalHost().getHostAddress();
            String tipoMensagem = "TCP Private";
            String message     = messageField.getText();

            MpChatMessage mp = new MpChatMessage(nome, ip, tipoMensagem, message);

            // The field is cleared only after send returns, so a failed send leaves the typed text
            // in place to retry.
            connection.send(mp.toByteArray());
            messageField.setText("");

        } catch (Exception ex) {
            Logger.getLogger(PrivateChatWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void receiveMessage(MpChatMessage mpChatMessage) {
        // Swing components may only be changed on the event dispatch thread, so the append is
        // deferred there, because callers may run on a network thread.
        SwingUtilities.invokeLater(() -> {
            String line = String.format("[%s] %s (%s): %s%n",
                    mpChatMessage.getTipoMensagem(),
                    mpChatMessage.getNome(),
                    mpChatMessage.getIp(),
                    mpChatMessage.getMessage());
            receivedMessagesArea.append(line);
            receivedMessagesArea.setCaretPosition(receivedMessagesArea.getDocument().getLength());
        });
    }
}
