/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs: a menu entry that concerns no single user.
 */
package cylero.models.Menus.MulticastMenus;

public abstract class MulticastActionMenu {

    public abstract void onClick();

    public abstract String getText();
}
