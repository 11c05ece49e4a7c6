/*
 * Exposes cluster-control operations on a named server (blacklisting, load factor, state query)
 * through one shared instance, delegating each call to an injected ServerClusterViewManager. Every
 * public operation first resolves the server name into a set of ServerId references, one per
 * registry, then applies the call to each reference. Until setClusterViewManager supplies a
 * manager, or after destroy, the operations do nothing or return null.
 */
package org.ow2.jasmine.rules.cluster.cmi;

import java.util.HashSet;
import java.util.Set;

import org.ow2.cmi.controller.server.ProtocolNotFoundException;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.cmi.reference.ServerId;
import org.ow2.cmi.reference.ServerNotFoundException;
import org.ow2.jasmine.rules.cluster.api.ServerState;

public class CMIAction {

    private ServerClusterViewManager clusterViewManager;

    private static CMIAction cmiAction = null;

    private CMIAction() {
    }

    /**
     * Returns the same instance until destroy clears it; the next call after that builds a fresh
     * one with no manager set.
     */
    public static CMIAction getCMIAction() {
        if (cmiAction == null) {
            cmiAction = new CMIAction();
        }
        return cmiAction;
    }

    public void blacklistMe(String serverName) {
        if (clusterViewManager == null) {
            return;
        }

        for (ServerId serverId : getServerRefs(serverName)) {
            clusterViewManager.addServerToBlackList(serverId);
        }
    }

    public void unblacklistMe(String serverName) {
        if (clusterViewManager == null) {
            return;
        }

        for (ServerId serverId : getServerRefs(serverName)) {
            clusterViewManager.removeServerFromBlackList(serverId);
        }
    }

    public ServerState getServerState(String serverName) {
        if (clusterViewManager == null) {
            return null;
        }

        Set<ServerId> serverIds = getServerRefs(serverName);
        // A name with no known references yields no state rather than a default one.
        if (serverIds.isEmpty()) {
            return null;
        }

        boolean blacklisted = false;
        // Starting at the lowest int means the first reference's value always replaces it, so the
        // result is the highest load factor across references, e.g. references reporting 3 and 7
        // give 7.
        int loadFactor = Integer.MIN_VALUE;
        try {
            for (ServerId serverId : serverIds) {
                // The server counts as blacklisted if any one of its references is.
                blacklisted = blacklisted || clusterViewManager.isServerBlackListed(serverId);
                int lf = clusterViewManager.getLoadFactor(serverId);
                if (lf > loadFactor) {
                    loadFactor = lf;
                }
            }
        } catch (ServerNotFoundException e) {
            // One reference unknown to the manager makes the whole state unavailable.
            e.printStackTrace();
            return null;
        }

        return new ServerState(serverName, blacklisted, loadFactor);
    }

    public void setLoadFactor(String serverName, int loadFactor) {
        if (clusterViewManager == null) {
            return;
        }

        for (ServerId serverId : getServerRefs(serverName)) {
            clusterViewManager.setLoadFactor(serverId, loadFactor);
        }
    }

    private Set<ServerId> getServerRefs(String serverName) {
        Set<ServerId> serverRefs = new HashSet<ServerId>();

        // A null name means the local server: one reference per protocol from the local registry,
        // skipping any protocol the manager cannot resolve.
        if (serverName == null) {
            // Local ServerId
            for (String protocol : clusterViewManager.getProtocols()) {
                try {
                    serverRefs.add(clusterViewManager.getRefOnLocalRegistry(protocol));
                } catch (ProtocolNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // ServerId on the other server
            serverRefs = clusterViewManager.getRefsOnRegistries(serverName);
        }
        return serverRefs;
    }

    /**
     * Clears the static instance too, so later getCMIAction calls start over without a manager.
     */
    public void destroy() {
        clusterViewManager = null;
        cmiAction = null;
    }

    public void setClusterViewManager(ServerClusterViewManager clusterViewManager) {
        this.clusterViewManager = clusterViewManager;
    }

}
