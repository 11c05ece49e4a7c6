package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.utils.KieHelper;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;
import org.ow2.cmi.controller.common.ClusterViewManager;
import org.ow2.cmi.controller.server.ServerClusterViewManager;

/**
 * Stand-in for the application server: runs the bundle in embedded Felix and fires the rules.
 */
public final class Host {

    public static void main(final String[] args) throws Exception {
        Framework framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.ow2.cmi.controller.common,"
                        + "org.ow2.cmi.controller.server,org.ow2.cmi.reference,org.kie.api.runtime"));
        framework.start();
        BundleContext context = framework.getBundleContext();

        ServerClusterViewManager manager = new ServerClusterViewManager(args[2].split(":")[0]);
        for (int i = 2; i < args.length; i++) {
            String[] server = args[i].split(":");
            manager.addServer(server[0], server[1].split(","));
        }
        context.registerService(ClusterViewManager.class.getName(), manager, null);

        Bundle bundle = context.installBundle(Path.of(args[0]).toUri().toString());
        // Loading a class resolves the bundle; the rules then see the bundle's own classes.
        ClassLoader bundleLoader = bundle.loadClass("org.ow2.jasmine.rules.cluster.cmi.CMIAction").getClassLoader();
        KieSession session = new KieHelper().setClassLoader(bundleLoader)
                .addContent(Files.readString(Path.of(args[1])), ResourceType.DRL).build().newKieSession();
        context.registerService(KieSession.class.getName(), session,
                FrameworkUtil.asDictionary(Map.of("workingMemoryName", "cluster")));

        bundle.start();
        session.fireAllRules();
        bundle.stop();
        framework.stop();
        framework.waitForStop(0);
    }

}
