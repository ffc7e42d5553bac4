/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs: a user of the network, known by the address of its host.
 */
package cylero.models;

import java.net.InetAddress;

public class User {
    private final InetAddress address;

    public User(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }
}
