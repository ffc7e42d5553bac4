package plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import GUI.PrivateChatWindow;
import GUI.PublicChatWindow;
import control.PrivateChatController;
import cylero.models.Menus.MenuCategory;
import cylero.models.Menus.MulticastMenus.MulticastActionMenu;
import cylero.models.Menus.UnicastMenus.UnicastActionMenu;
import cylero.models.User;
import cylero.net.tcp.TcpConnection;
import cylero.plugin.Cylero;
import net.MpChatMessage;

/** Two hosts on this machine, alice on 127.0.0.1 and bob on 127.0.0.2, each with the plug-in. */
class MultiProtocolChatTest {
    /**
     * The colour the tests expect for unicast lines.
     */
    static final Color PURPLE = new Color(128, 0, 128);

    /**
     * No host is started on carolAddress during setup, so it serves as an unreachable peer or as
     * the local end of a hand-made socket.
     */
    InetAddress aliceAddress, bobAddress, carolAddress;
    String fromAlice;
    Cylero aliceHost, bobHost;
    MultiProtocolChat alice, bob;
    /**
     * Holds the last uncaught exception from any thread, so a test can assert that nothing was
     * thrown on the event dispatch thread or on a host's receiving thread.
     */
    final AtomicReference<Throwable> edtError = new AtomicReference<>();

    @BeforeEach
    void startHosts() throws Exception {
        // Installed before the hosts start, so errors on their receiving threads are captured too.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> edtError.set(error));
        aliceAddress = InetAddress.getByName("127.0.0.1");
        bobAddress = InetAddress.getByName("127.0.0.2");
        carolAddress = InetAddress.getByName("127.0.0.3");
        fromAlice = "alice (" + InetAddress.getLocalHost().getHostAddress() + "): ";
        aliceHost = new Cylero("alice", aliceAddress);
        bobHost = new Cylero("bob", bobAddress);
        alice = load(aliceHost);
        bob = load(bobHost);
    }

    @AfterEach
    void stopHosts() throws Exception {
        aliceHost.close();
        bobHost.close();
        // Disposed frames stay out of later frame counts, such as the count of displayable private
        // windows in the closed-chat test.
        onEdt(() -> {
            Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
            return null;
        });
    }

    @Test
    void loadingRegistersSocialEntriesAndMpChatShowsThePublicWindow() throws Exception {
        // Two entries: the multicast one and the unicast one checked below.
        assertEquals(2, aliceHost.getMenus(MenuCategory.Social).size());
        assertEquals("MP-Chat", menu(aliceHost, MulticastActionMenu.class).getText());
        assertEquals("Start Private Chat", menu(aliceHost, UnicastActionMenu.class).getText());

        onEdt(() -> {
            menu(aliceHost, MulticastActionMenu.class).onClick();
            return null;
        });
        assertTrue(onEdt(alice.publicChatWindow::isVisible));
    }

    @Test
    void unicastReachesThePeerInPurpleAndMulticastReachesEveryHost() throws Exception {
        PublicChatWindow window = alice.publicChatWindow;
        onEdt(() -> {
            // In the public window, text field 0 is the message and text field 1 is the peer
            // address, in find's depth-first order.
            find(window, JTextField.class).get(1).setText("127.0.0.2");
            return null;
        });
        send(window, "oi tcp", "TCP");
        send(window, "oi udp", "UDP");
        send(window, "oi todos", "Multicast");

        assertEquals(PURPLE, colourOf(bob.publicChatWindow, "[TCP Unicast] " + fromAlice + "oi tcp"));
        assertEquals(PURPLE, colourOf(bob.publicChatWindow, "[UDP Unicast] " + fromAlice + "oi udp"));
        // The multicast line has no foreground attribute, so colourOf returns null. Alice also
        // receives her own multicast because every host joins the group.
        assertNull(colourOf(bob.publicChatWindow, "[UDP Multicast] " + fromAlice + "oi todos"));
        assertNull(colourOf(alice.publicChatWindow, "[UDP Multicast] " + fromAlice + "oi todos"));
    }

    @Test
    void privateChatOpensOnBothSidesAndCarriesText() throws Exception {
        PrivateChatWindow[] pair = openPrivateChat();
        assertTrue(onEdt(() -> pair[0].isVisible() && pair[1].isVisible()));

        send(pair[0], "oi bob", "TCP");
        waitFor(() -> privateText(pair[1]).equals("[TCP Private] " + fromAlice + "oi bob\n"));
    }

    @Test
    void closedPrivateChatIsShownAgainWithoutANewConnection() throws Exception {
        PrivateChatWindow[] pair = openPrivateChat();
        onEdt(() -> {
            pair[0].dispatchEvent(new WindowEvent(pair[0], WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertFalse(onEdt(pair[0]::isVisible));

        // Both sides click again. The same window objects must come back, and there must be still
        // only two displayable windows, with no second window on either side.
        startPrivateChat(aliceHost, bobAddress);
        startPrivateChat(bobHost, aliceAddress);
        waitFor(pair[0]::isVisible);
        // Gives any stray connection time to arrive before checking that nothing new was made.
        Thread.sleep(500);
        assertSame(pair[0], onEdt(() -> only(alice)));
        assertSame(pair[1], onEdt(() -> only(bob)));
        assertEquals(2, onEdt(() -> Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof PrivateChatWindow && frame.isDisplayable()).count()));
    }

    @Test
    void privateWindowIsDisposedWhenThePeersHostClosesTheConnection() throws Exception {
        PrivateChatWindow[] pair = openPrivateChat();
        // Closing bob's host also closes his private sockets, which ends alice's receive loop.
        bobHost.close();
        waitFor(() -> !pair[0].isDisplayable());
    }

    @Test
    void rejectedPayloadIsDroppedWithNothingShownOrThrown() throws Exception {
        try (Socket socket = new Socket(aliceAddress, Cylero.PRIVATE_PORT, carolAddress, 0)) {
            TcpConnection peer = new TcpConnection(socket);
            peer.send(alice.getIdentifier().getBytes(StandardCharsets.UTF_8));
            waitFor(() -> windows(alice).size() == 1);

            // A valid serialization stream holding an Integer, not a chat message. Only the
            // message sent after it may appear, and edtError must stay null.
            ByteArrayOutputStream notAMessage = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(notAMessage)) {
                out.writeObject(Integer.valueOf(7));
            }
            peer.send(notAMessage.toByteArray());
            peer.send(new MpChatMessage("carol", "127.0.0.3", "TCP Private", "depois").toByteArray());

            waitFor(() -> privateText(only(alice)).contains("depois"));
            assertEquals("[TCP Private] carol (127.0.0.3): depois\n", onEdt(() -> privateText(only(alice))));
            assertNull(edtError.get());
        }
    }

    @Test
    void privateChatConnectsAfterAFailedAttemptOnceThePeerIsUp() throws Exception {
        // No host is listening yet, so this attempt fails. Any exception from onClick would come
        // out of onEdt and fail the test.
        startPrivateChat(aliceHost, carolAddress);
        try (Cylero carolHost = new Cylero("carol", carolAddress)) {
            MultiProtocolChat carol = load(carolHost);
            startPrivateChat(aliceHost, carolAddress);
            // Only one window per side is allowed after the retry, so the failed attempt must not
            // leave a window behind.
            waitFor(() -> windows(alice).size() == 1 && windows(carol).size() == 1);
        }
    }

    static MultiProtocolChat load(Cylero host) {
        MultiProtocolChat chat = new MultiProtocolChat();
        host.load(chat);
        return chat;
    }

    /** alice starts a private chat with bob; returns alice's window and bob's. */
    PrivateChatWindow[] openPrivateChat() throws Exception {
        startPrivateChat(aliceHost, bobAddress);
        // Bob's window is created on his host's private-server thread, so both sides are waited
        // for.
        waitFor(() -> windows(alice).size() == 1 && windows(bob).size() == 1);
        return onEdt(() -> new PrivateChatWindow[] {only(alice), only(bob)});
    }

    static void startPrivateChat(Cylero host, InetAddress peer) throws Exception {
        onEdt(() -> {
            menu(host, UnicastActionMenu.class).onClick(new User(peer));
            return null;
        });
    }

    /**
     * Returns the first Social entry of the type, and fails the test if there is none.
     */
    static <T> T menu(Cylero host, Class<T> type) {
        return host.getMenus(MenuCategory.Social).stream().filter(type::isInstance).map(type::cast)
                .findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    static Map<String, PrivateChatWindow> windows(MultiProtocolChat chat) throws Exception {
        // Reads the private field by its name, so renaming it breaks these tests only at run time.
        Field windows = PrivateChatController.class.getDeclaredField("windows");
        windows.setAccessible(true);
        return (Map<String, PrivateChatWindow>) windows.get(chat.privateChatController);
    }

    static PrivateChatWindow only(MultiProtocolChat chat) throws Exception {
        assertEquals(1, windows(chat).size());
        return windows(chat).values().iterator().next();
    }

    static void send(JFrame window, String text, String button) throws Exception {
        onEdt(() -> {
            find(window, JTextField.class).get(0).setText(text);
            // The button is picked by its label ("TCP", "UDP" or "Multicast"). doClick runs its
            // listeners at once, on the event dispatch thread.
            find(window, JButton.class).stream().filter(b -> b.getText().equals(button)).findFirst()
                    .orElseThrow().doClick();
            return null;
        });
    }

    static String privateText(PrivateChatWindow window) {
        return find(window, JTextArea.class).get(0).getText();
    }

    /** Waits for the line in the public window; returns its colour, or null for the default. */
    static Color colourOf(PublicChatWindow window, String line) throws Exception {
        StyledDocument doc = find(window, JTextPane.class).get(0).getStyledDocument();
        waitFor(() -> doc.getText(0, doc.getLength()).contains(line));
        return onEdt(() -> {
            // Only the style of the line's first character, at its first occurrence in the
            // document, is checked.
            AttributeSet style = doc.getCharacterElement(doc.getText(0, doc.getLength()).indexOf(line))
                    .getAttributes();
            return style.isDefined(StyleConstants.Foreground) ? StyleConstants.getForeground(style) : null;
        });
    }

    /**
     * Walks the tree depth first, adding a parent before its children. The index-based lookups in
     * this class depend on that order.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(find(container, type));
            }
        }
        return found;
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        // The caller blocks until the task has run. A thrown exception comes back as an
        // ExecutionException. Calling this on the event dispatch thread itself would wait forever.
        SwingUtilities.invokeLater(future);
        return future.get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Five-second deadline. The condition is checked on the event dispatch thread every 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
