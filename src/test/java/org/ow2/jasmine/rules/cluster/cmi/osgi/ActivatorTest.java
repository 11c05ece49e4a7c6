/*
 * Tests the cluster Activator inside an embedded Felix. Before each test, setUp registers a
 * manager whose local server node1 has jrmp and iiop references and whose node2 has a jrmp
 * reference. It then registers two Drools sessions, other and cluster, and only after that starts
 * the Activator. The tests call the CMIAction singleton and check the result in the manager or in
 * the sessions' globals.
 */
package org.ow2.jasmine.rules.cluster.cmi.osgi;

import static org.junit.Assert.*;

import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kie.api.KieBase;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.utils.KieHelper;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.ow2.cmi.controller.common.ClusterViewManager;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.cmi.reference.ServerId;
import org.ow2.jasmine.rules.cluster.api.ServerState;
import org.ow2.jasmine.rules.cluster.cmi.CMIAction;

/**
 * The Activator started in Felix with a manager of node1 (local, two protocols) and node2.
 */
public class ActivatorTest {

    /**
     * The knowledge base declares only the cmiAction global and has no rules, so getGlobal gives
     * null in a session until something sets the global.
     */
    private static final KieBase RULES = new KieHelper()
            .addContent("global " + CMIAction.class.getName() + " cmiAction", ResourceType.DRL).build();

    /**
     * node1 is the local server, so the tests expect a null server name in CMIAction calls to act
     * on node1's jrmp and iiop references.
     */
    private final ServerClusterViewManager manager = new ServerClusterViewManager("node1");
    private final ServerId jrmp = new ServerId("node1", "jrmp");
    private final ServerId iiop = new ServerId("node1", "iiop");
    private final ServerId node2 = new ServerId("node2", "jrmp");
    private final Activator activator = new Activator();
    private Framework framework;
    private BundleContext context;
    private ServiceRegistration<?> registration;
    private KieSession cluster;
    private KieSession other;

    @Before
    public void setUp() throws Exception {
        manager.addServer("node1", "jrmp", "iiop");
        manager.addServer("node2", "jrmp");
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix"));
        framework.start();
        context = framework.getBundleContext();
        // The registration is kept so that tests can unregister the manager or ask which bundles
        // still use it.
        registration = context.registerService(ClusterViewManager.class.getName(), manager, null);
        other = newSession("other");
        cluster = newSession("cluster");
        activator.start(context);
    }

    @After
    public void tearDown() throws Exception {
        // A wait of 0 has no timeout, so tearDown returns only once Felix has fully stopped.
        activator.stop(context);
        framework.stop();
        framework.waitForStop(0);
    }

    private KieSession newSession(final String workingMemoryName) {
        KieSession session = RULES.newKieSession();
        // asDictionary turns the map into service properties, so the session carries the
        // workingMemoryName property that RulesActivator.setGlobal filters on.
        context.registerService(KieSession.class.getName(), session,
                FrameworkUtil.asDictionary(Map.of("workingMemoryName", workingMemoryName)));
        return session;
    }

    @Test
    public void startExposesTheSingletonToTheClusterWorkingMemoryOnly() {
        assertSame(CMIAction.getCMIAction(), cluster.getGlobal("cmiAction"));
        // The session named other must not receive the global, which shows that the lookup goes by
        // name.
        assertNull(other.getGlobal("cmiAction"));
    }

    @Test
    public void followsTheManagerUnregisteredAndRegisteredWhileStarted() throws Exception {
        // With the manager gone while the Activator runs, getServerState is expected to give null.
        // After a restart, a manager registered later must still be reached by blacklistMe.
        registration.unregister();
        assertNull(CMIAction.getCMIAction().getServerState("node2"));
        activator.stop(context);
        activator.start(context);
        context.registerService(ClusterViewManager.class.getName(), manager, null);
        assertSame(CMIAction.getCMIAction(), cluster.getGlobal("cmiAction"));
        CMIAction.getCMIAction().blacklistMe("node2");
        assertTrue(manager.isServerBlackListed(node2));
    }

    @Test
    public void stopDestroysTheSingletonAndReleasesTheManager() throws Exception {
        CMIAction started = CMIAction.getCMIAction();
        activator.stop(context);
        assertNotSame(started, CMIAction.getCMIAction());
        // getUsingBundles gives null once no bundle holds the service, so every get of the manager
        // made through this context was released by stop.
        assertNull(registration.getReference().getUsingBundles());
        context.registerService(ClusterViewManager.class.getName(), manager, null);
        // The new singleton must not bind to a manager that is registered after stop.
        assertNull(CMIAction.getCMIAction().getServerState("node2"));
    }

    @Test
    public void blacklistsEachReferenceOfTheNamedOrLocalServer() throws Exception {
        CMIAction cmiAction = CMIAction.getCMIAction();
        cmiAction.blacklistMe("node2");
        // null blacklists both local references, jrmp and iiop, while node2 is blacklisted by
        // name. unblacklistMe("node2") then leaves node1's references blacklisted.
        cmiAction.blacklistMe(null);
        assertTrue(manager.isServerBlackListed(node2) && manager.isServerBlackListed(jrmp)
                && manager.isServerBlackListed(iiop));
        cmiAction.unblacklistMe("node2");
        assertTrue(!manager.isServerBlackListed(node2) && manager.isServerBlackListed(jrmp));
        cmiAction.unblacklistMe(null);
        assertFalse(manager.isServerBlackListed(jrmp) || manager.isServerBlackListed(iiop));
    }

    @Test
    public void stateIsBlacklistedByAnyReferenceWithTheHighestLoadFactor() {
        // Only iiop is blacklisted and raised to 150, while jrmp keeps the 100 set by addServer.
        // The expected state, blacklisted with a load factor of 150, therefore means any reference
        // counts and the highest load factor wins. node3 has no references, so its state is null.
        manager.addServerToBlackList(iiop);
        manager.setLoadFactor(iiop, 150);
        ServerState state = CMIAction.getCMIAction().getServerState("node1");
        assertTrue(state.isBlacklisted());
        assertEquals(150, state.getLoadFactor());
        assertNull(CMIAction.getCMIAction().getServerState("node3"));
    }

    @Test
    public void setsTheLoadFactorOfEachReferenceOfTheNamedOrLocalServer() throws Exception {
        CMIAction.getCMIAction().setLoadFactor("node2", 30);
        // Each reference starts at 100. Checking iiop after setLoadFactor(null, 70) shows that the
        // null name reaches a local reference and not only one for a default protocol.
        CMIAction.getCMIAction().setLoadFactor(null, 70);
        assertEquals(30, manager.getLoadFactor(node2));
        assertEquals(70, manager.getLoadFactor(iiop));
    }

}
