package org.ow2.cmi.controller.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.ow2.cmi.controller.common.ClusterViewManager;
import org.ow2.cmi.reference.ServerId;
import org.ow2.cmi.reference.ServerNotFoundException;

/**
 * Stand-in for the cluster view manager, in memory.
 */
public class ServerClusterViewManager implements ClusterViewManager {

    private final String localServerName;
    private final Map<ServerId, Integer> loadFactors = new HashMap<>();
    private final Set<ServerId> blackList = new HashSet<>();

    public ServerClusterViewManager(final String localServerName) {
        this.localServerName = localServerName;
    }

    public void addServer(final String serverName, final String... protocols) {
        for (String protocol : protocols) {
            loadFactors.put(new ServerId(serverName, protocol), 100);
        }
    }

    public Set<String> getProtocols() {
        return getRefsOnRegistries(localServerName).stream().map(ServerId::protocol).collect(Collectors.toSet());
    }

    public ServerId getRefOnLocalRegistry(final String protocol) throws ProtocolNotFoundException {
        ServerId serverId = new ServerId(localServerName, protocol);
        if (!loadFactors.containsKey(serverId)) {
            throw new ProtocolNotFoundException();
        }
        return serverId;
    }

    public Set<ServerId> getRefsOnRegistries(final String serverName) {
        return loadFactors.keySet().stream().filter(id -> id.serverName().equals(serverName))
                .collect(Collectors.toSet());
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
            throw new ServerNotFoundException();
        }
        return loadFactor;
    }

    public void setLoadFactor(final ServerId serverId, final int loadFactor) {
        loadFactors.put(serverId, loadFactor);
    }

}
