/*
 * A shared chat frame that sends to one chosen peer over TCP or UDP, or to the whole group over
 * multicast, and shows every MpChatMessage the plugin hands it. Each button builds a message
 * through createMessage, labelled with its transport, and passes it to the matching Cylero send
 * call. The unicast buttons first resolve the address typed in the IP box. receiveMessage formats
 * incoming messages on the event thread and colours unicast ones purple. All components are built
 * once in the constructor, and the handlers rely on those fields being set.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.MpChatMessage;

import cylero.plugin.Cylero;

public class PublicChatWindow extends JFrame {
    private final Cylero cylero;

    private JTextPane receivedMessagesArea;
    private JTextField messageField;
    private JTextField ipField;

    public PublicChatWindow(Cylero cylero) {
        this.cylero = cylero;
        // This must run before any send or receive, since the handlers read the fields it assigns.
        initComponents();
    }

    private void initComponents() {
        setTitle("Public Chat");
        setSize(700, 500);
        setLocationRelativeTo(null);
        // Hiding keeps the one instance and its message history, and the multicast menu just makes
        // it visible again.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        initReceivedMessagesPanel(root);
        initBottomPanel(root);

        setContentPane(root);
    }

    private void initReceivedMessagesPanel(JPanel root) {
        receivedMessagesArea = new JTextPane();
        receivedMessagesArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(receivedMessagesArea);
        scrollPane.setBorder(BorderFactory.createTitledBorder("Mensagens recebidas"));
        root.add(scrollPane, BorderLayout.CENTER);
    }

    private void initBottomPanel(JPanel root) {
        messageField = new JTextField();

        JPanel bottom = new JPanel(new BorderLayout(10, 10));
        bottom.add(messageField, BorderLayout.CENTER);

        // The IP box takes the WEST slot and the buttons the EAST slot, leaving the CENTER width
        // to the message field.
        initIpField(bottom);
        initCommunicationButtons(bottom);

        root.add(bottom, BorderLayout.SOUTH);
    }

    private void initIpField(JPanel bottom) {
        ipField = new JTextField();
        // The fixed preferred size sets how wide the WEST slot becomes, because BorderLayout gives
        // its WEST child that child's preferred width.
        ipField.setPreferredSize(new Dimension(130, 30));

        JPanel ipWrapper = new JPanel(new BorderLayout(5, 5));
        ipWrapper.add(new JLabel("IP destino:"), BorderLayout.WEST);
        ipWrapper.add(ipField, BorderLayout.CENTER);

        bottom.add(ipWrapper, BorderLayout.WEST);
    }

    private void initCommunicationButtons(JPanel bottom) {
        JButton tcpBtn = new JButton("TCP");
        JButton udpBtn = new JButton("UDP");
        JButton multicastBtn = new JButton("Multicast");

        tcpBtn.addActionListener(e -> sendTCP());
        udpBtn.addActionListener(e -> sendUDP());
        multicastBtn.addActionListener(e -> sendMulticast());

        JPanel buttonsWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonsWrapper.add(tcpBtn);
        buttonsWrapper.add(udpBtn);
        buttonsWrapper.add(multicastBtn);

        bottom.add(buttonsWrapper, BorderLayout.EAST);
    }

    /**
     * protocol becomes the message's type label, which receiveMessage later shows in brackets and
     * uses to pick the colour. Checked exceptions, such as a failed local host lookup, are
     * rethrown unchecked so that the callers' catch blocks log them. The text field is read but
     * not cleared.
     */
    private MpChatMessage createMessage(String protocol) {
        try {
            String name    = cylero.getUserName();
            String ip      = InetAddress.getLocalHost().getHostAddress();
            String message = messageField.getText();

            return new MpChatMessage(name, ip, protocol, message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void receiveMessage(MpChatMessage mpChatMessage) {
        SwingUtilities.invokeLater(() -> {
            String text  = String.format(
                "[%s] %s (%s): %s%n",
                mpChatMessage.getTipoMensagem(),
                mpChatMessage.getNome(),
                mpChatMessage.getIp(),
                mpChatMessage.getMessage()
            );

            StyledDocument doc = receivedMessagesArea.getStyledDocument();
            SimpleAttributeSet style = new SimpleAttributeSet();
            // Only the exact labels "TCP Unicast" and "UDP Unicast" get purple (128, 0, 128). "UDP
            // Multicast" and any other label, including labels sent by peers, keep the default
            // style.
            String type = mpChatMessage.getTipoMensagem();

            // Unicast = purple
            if (type.equals("TCP Unicast") || type.equals("UDP Unicast"))
                StyleConstants.setForeground(style, new Color(128, 0, 128));

            // Multicast = default color
            try {
                // Inserting at getLength() always appends, and the caret move that follows scrolls
                // the pane to the newest line.
                doc.insertString(doc.getLength(), text, style);
                receivedMessagesArea.setCaretPosition(doc.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(PublicChatWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    private void sendTCP() {
        try {
            MpChatMessage mpChatMessage = createMessage("TCP Unicast");
            // The destination is resolved from the IP box on every click. An entry that cannot be
            // resolved throws, the error is logged and nothing is sent.
            InetAddress address = InetAddress.getByName(ipField.getText());
            cylero.sendTcp(mpChatMessage, address);
        } catch (Exception ex) {
            Logger.getLogger(PublicChatWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    private void sendUDP() {
        try {
            MpChatMessage mpChatMessage = createMessage("UDP Unicast");
            InetAddress address = InetAddress.getByName(ipField.getText());
            cylero.sendUdpUnicast(mpChatMessage, address);
        } catch (Exception ex) {
            Logger.getLogger(PublicChatWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    private void sendMulticast() {
        try {
            // No address is read here, so the group destination is left to sendUdpMulticast.
            MpChatMessage mpChatMessage = createMessage("UDP Multicast");
            cylero.sendUdpMulticast(mpChatMessage);
        } catch (Exception ex) {
            Logger.getLogger(PublicChatWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
