/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs: a menu entry that is clicked for one user.
 */
package cylero.models.Menus.UnicastMenus;

import cylero.models.User;

public abstract class UnicastActionMenu {

    public abstract void onClick(User user);

    public abstract String getText();
}
