/*
 * Example host, a stand-in for the host program (not the real one): it starts the host stand-in
 * for one user on one address of this machine, loads the chat plug-in and shows a button for each
 * menu entry that the plug-in registers. A unicast entry asks for the peer's address first.
 * Usage: ExampleHost <user name> <address>, for example alice 127.0.0.1 and bob 127.0.0.2.
 */
package example;

import java.awt.FlowLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import cylero.models.Menus.MenuCategory;
import cylero.models.Menus.MulticastMenus.MulticastActionMenu;
import cylero.models.Menus.UnicastMenus.UnicastActionMenu;
import cylero.models.User;
import cylero.plugin.Cylero;

import plugin.MultiProtocolChat;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        Cylero host = new Cylero(args[0], InetAddress.getByName(args[1]));
        host.load(new MultiProtocolChat());

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Host: " + args[0] + " (" + args[1] + ")");
            frame.setLayout(new FlowLayout());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            for (MenuCategory category : MenuCategory.values()) {
                for (Object menu : host.getMenus(category)) {
                    JButton button = new JButton(category + ": " + menuText(menu));
                    button.addActionListener(e -> click(frame, menu));
                    frame.add(button);
                }
            }
            frame.pack();
            frame.setVisible(true);
        });
    }

    private static String menuText(Object menu) {
        return menu instanceof MulticastActionMenu m ? m.getText() : ((UnicastActionMenu) menu).getText();
    }

    private static void click(JFrame frame, Object menu) {
        if (menu instanceof MulticastActionMenu m) {
            m.onClick();
            return;
        }
        String ip = JOptionPane.showInputDialog(frame, "IP do usuário:");
        if (ip == null) {
            return;
        }
        try {
            ((UnicastActionMenu) menu).onClick(new User(InetAddress.getByName(ip)));
        } catch (UnknownHostException e) {
            JOptionPane.showMessageDialog(frame, "Endereço inválido: " + ip);
        }
    }
}
