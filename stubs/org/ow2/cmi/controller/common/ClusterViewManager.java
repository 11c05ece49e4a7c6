package org.ow2.cmi.controller.common;

/**
 * Stand-in, written from this project's callers, for the service type of the cluster view manager.
 */
public interface ClusterViewManager {
}
