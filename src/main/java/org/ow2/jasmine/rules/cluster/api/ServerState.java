package org.ow2.jasmine.rules.cluster.api;

/**
 * State of a server as rules read it: its name, whether it is blacklisted and its load factor.
 */
public class ServerState {

    private final String name;
    private final boolean blacklisted;
    private final int loadFactor;

    public ServerState(final String name, final boolean blacklisted, final int loadFactor) {
        this.name = name;
        this.blacklisted = blacklisted;
        this.loadFactor = loadFactor;
    }

    public String getName() {
        return name;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

}
