/*
 * Opens the services page; show has no logic of its own.
 */
package chat.oldy;

final class MiniApps {
    static void show(MainActivity a) {
        NavigationPages.services(a);
    }
}
