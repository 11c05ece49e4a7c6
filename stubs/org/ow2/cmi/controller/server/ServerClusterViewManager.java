package org.ow2.cmi.controller.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.ow2.cmi.controller.common.ClusterViewManager;
import org.ow2.cmi.reference.ServerId;
import org.ow2.cmi.reference.ServerNotFoundException;

/**
 * Stand-in, written from this project's callers, for the cluster view manager of a server: holds
 * in memory each server's references, one per protocol, with their load factors and blacklist.
 */
public class ServerClusterViewManager implements ClusterViewManager {

    private final String localServerName;
    private final Map<ServerId, Integer> loadFactors = new HashMap<ServerId, Integer>();
    private final Set<ServerId> blackList = new HashSet<ServerId>();

    public ServerClusterViewManager(final String localServerName) {
        this.localServerName = localServerName;
    }

    /**
     * Adds a server reachable by the given protocols: not blacklisted, load factor 100.
     */
    public void addServer(final String serverName, final String... protocols) {
        for (String protocol : protocols) {
            loadFactors.put(new ServerId(serverName, protocol), 100);
        }
    }

    public Set<String> getProtocols() {
        Set<String> protocols = new HashSet<String>();
        for (ServerId serverId : getRefsOnRegistries(localServerName)) {
            protocols.add(serverId.protocol());
        }
        return protocols;
    }

    public ServerId getRefOnLocalRegistry(final String protocol) throws ProtocolNotFoundException {
        ServerId serverId = new ServerId(localServerName, protocol);
        if (!loadFactors.containsKey(serverId)) {
            throw new ProtocolNotFoundException(protocol);
        }
        return serverId;
    }

    public Set<ServerId> getRefsOnRegistries(final String serverName) {
        Set<ServerId> serverIds = new HashSet<ServerId>();
        for (ServerId serverId : loadFactors.keySet()) {
            if (serverId.serverName().equals(serverName)) {
                serverIds.add(serverId);
            }
        }
        return serverIds;
    }

    public void addServerToBlackList(final ServerId serverId) {
        blackList.add(serverId);
    }

    public void removeServerFromBlackList(final ServerId serverId) {
        blackList.remove(serverId);
    }

    public boolean isServerBlackListed(final ServerId serverId) throws ServerNotFoundException {
        getLoadFactor(serverId);
        return blackList.contains(serverId);
    }

    public int getLoadFactor(final ServerId serverId) throws ServerNotFoundException {
        Integer loadFactor = loadFactors.get(serverId);
        if (loadFactor == null) {
            throw new ServerNotFoundException(String.valueOf(serverId));
        }
        return loadFactor;
    }

    public void setLoadFactor(final ServerId serverId, final int loadFactor) {
        loadFactors.put(serverId, loadFactor);
    }

}
