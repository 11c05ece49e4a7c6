/*
 * Publishes the CMIAction singleton as the global "cmiAction" of the "cluster" rules working
 * memory and keeps its cluster view manager in step with the OSGi service registry. On start it
 * listens for ClusterViewManager services and also looks one up at once, because the listener only
 * sees events raised after it is added. A registration hands the service to the singleton and sets
 * the global; unregistering clears the manager so the singleton's operations return early or yield
 * null. Stop destroys the singleton, removes the listener and releases the service obtained at
 * start.
 */
package org.ow2.jasmine.rules.cluster.cmi.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.ow2.cmi.controller.common.ClusterViewManager;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.jasmine.rules.cluster.cmi.CMIAction;
import org.ow2.jasmine.rules.osgi.impl.RulesActivator;

/**
 * This Activator permits to bind CMI operations with the global workingMemory.
 *
 */
public class Activator extends RulesActivator {

    private ServerClusterViewManager clusterViewManager;
    private ServiceReference clusterViewManagerReference;
    private ServiceListener clusterViewManagerListener;

    /**
     * {@inheritDoc}
     * @see org.ow2.jasmine.rules.osgi.impl.RulesActivator#doStart(org.osgi.framework.BundleContext)
     */
    @Override
    public void doStart(final BundleContext bundleContext) throws Exception {
        // The working memory name is set before the listener or the lookup below can reach
        // setGlobal.
        this.workingMemoryName = "cluster";

        this.clusterViewManagerListener = new ServiceListener() {
            public void serviceChanged(final ServiceEvent event) {
                ServiceReference ref = event.getServiceReference();
                switch (event.getType()) {
                case ServiceEvent.REGISTERED:
                    // The cast requires the registered ClusterViewManager to be a
                    // ServerClusterViewManager; any other implementation throws ClassCastException
                    // here.
                    clusterViewManager = (ServerClusterViewManager) bundleContext
                            .getService(ref);
                    CMIAction.getCMIAction().setClusterViewManager(clusterViewManager);
                    try {
                        setGlobal("cmiAction", CMIAction.getCMIAction());
                    } catch (InvalidSyntaxException e) {
                        e.printStackTrace();
                    }
                    break;
                case ServiceEvent.UNREGISTERING:
                    // Only the manager is cleared; the global set earlier stays in place and keeps
                    // pointing at the singleton.
                    CMIAction.getCMIAction().setClusterViewManager(null);
                    clusterViewManager = null;
                    break;
                default:
                    break;
                }
            }
        };
        try {
            // The listener is added before the lookup so a service registered between the two
            // steps is still seen; one registered earlier is found by the lookup.
            bundleContext.addServiceListener(clusterViewManagerListener,
                    "(objectClass=" + ClusterViewManager.class.getName() + ")");
        } catch (InvalidSyntaxException e) {
            // should not occur
            e.printStackTrace();
        }
        clusterViewManagerReference = bundleContext.getServiceReference(ClusterViewManager.class.getName());
        if (clusterViewManagerReference != null) {
            clusterViewManager = (ServerClusterViewManager) bundleContext.getService(clusterViewManagerReference);
            CMIAction cmiAction = CMIAction.getCMIAction();
            cmiAction.setClusterViewManager(clusterViewManager);
            // Unlike in the listener, an exception from setGlobal here propagates out of doStart.
            setGlobal("cmiAction", cmiAction);
        }
    }

    /**
     * {@inheritDoc}
     * @see org.ow2.jasmine.rules.osgi.impl.RulesActivator#doStop(org.osgi.framework.BundleContext)
     */
    @Override
    public void doStop(final BundleContext bundleContext) throws Exception {
        //Destroy CMIAction
        CMIAction.getCMIAction().destroy();
        if (this.clusterViewManagerListener != null) {
            bundleContext.removeServiceListener(this.clusterViewManagerListener);
            this.clusterViewManagerListener = null;
        }
        if (this.clusterViewManagerReference != null) {
            // Releases the service reference obtained by the initial lookup in doStart.
            bundleContext.ungetService(this.clusterViewManagerReference);
            this.clusterViewManagerReference = null;
        }
        this.clusterViewManager = null;

    }

}
