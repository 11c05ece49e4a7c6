/*
 * Lets a subclass run its own start and stop steps through doStart and doStop, and gives it
 * setGlobal to put a value into a Drools session. The target session is the one registered with
 * the service property workingMemoryName equal to the workingMemoryName field. start stores the
 * context before it calls doStart, so setGlobal can be called from doStart.
 */
package org.ow2.jasmine.rules.osgi.impl;

import org.kie.api.runtime.KieSession;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Activator of a rules bundle: sets globals in the rules working memory named by
 * workingMemoryName, a Drools session registered with that service property.
 */
public abstract class RulesActivator implements BundleActivator {

    /**
     * setGlobal builds its service filter from this value, so a subclass must set it before it
     * calls setGlobal.
     */
    protected String workingMemoryName;

    private BundleContext bundleContext;

    public void start(final BundleContext bundleContext) throws Exception {
        this.bundleContext = bundleContext;
        doStart(bundleContext);
    }

    public void stop(final BundleContext bundleContext) throws Exception {
        doStop(bundleContext);
    }

    public abstract void doStart(BundleContext bundleContext) throws Exception;

    public abstract void doStop(BundleContext bundleContext) throws Exception;

    protected void setGlobal(final String identifier, final Object value) throws InvalidSyntaxException {
        ServiceReference<?>[] references = bundleContext.getServiceReferences(KieSession.class.getName(),
                "(workingMemoryName=" + workingMemoryName + ")");
        // OSGi returns null when no service matches, so the call does nothing if no such session
        // is registered. When several sessions match, only the first reference gets the global.
        if (references == null) {
            return;
        }
        ((KieSession) bundleContext.getService(references[0])).setGlobal(identifier, value);
        // Releases the service right after use, which balances the usage count that getService
        // raised.
        bundleContext.ungetService(references[0]);
    }

}
