/*
 * Menu entry for the multicast category that, when clicked, only makes visible the single shared
 * public chat window it was given at construction.
 */
package GUI;

import cylero.models.Menus.MulticastMenus.MulticastActionMenu;

public class MulticastMpChatMenu extends MulticastActionMenu {

    PublicChatWindow publicChatWindow;

    public MulticastMpChatMenu(PublicChatWindow publicChatWindow) {
        this.publicChatWindow = publicChatWindow;
    }

    @Override
    public void onClick() {
        publicChatWindow.setVisible(true);
    }

    @Override
    public String getText() {
        return "MP-Chat";
    }
}
