/*
 * Per-user menu entry that passes the clicked user to the shared controller, which focuses the
 * existing chat window or, for a new peer, starts a connection.
 */
package GUI;

import control.PrivateChatController;

import cylero.models.Menus.UnicastMenus.UnicastActionMenu;
import cylero.models.User;

public class UnicastMpChatMenu extends UnicastActionMenu {

    // reference to the controller that manages all private chats
    private final PrivateChatController controller;

    public UnicastMpChatMenu(PrivateChatController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(User user) {
        this.controller.openChat(user);
    }

    @Override
    public String getText() {
        return "Start Private Chat";
    }
}
