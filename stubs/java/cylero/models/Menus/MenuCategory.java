/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs: the host's menu under which a plug-in's entry is shown.
 */
package cylero.models.Menus;

public enum MenuCategory {
    Social
}
