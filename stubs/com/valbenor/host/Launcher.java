// Stand-in for the server application that loads the plug-ins (the server cannot be had). It starts
// Apache Felix with fresh storage under the home folder (system property eie.home), installs and
// starts the plug-in bundles the build made (system property eie.bundles) and every jar in
// HOME/installedBundles, then runs one command against the EieDao service of the named bundle:
//   plugin=NAME [key=value ...] ls|cat|put|cp|mv|rm|mkdir PATH [TARGET]
// The key=value pairs, plus bundleContext, are the context map.
package com.valbenor.host;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;
import com.valbenor.service.EieUtils;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class Launcher {
	/**
	 * The API and library packages the system bundle exports to the plug-ins.
	 */
	public static final String PACKAGES = "com.valbenor.beans,com.valbenor.dao,com.valbenor.service,"
			+ "org.apache.commons.io,jcifs.smb,org.mariadb.jdbc";

	public static final String USAGE = "usage: plugin=NAME [key=value ...] ls|cat|put|cp|mv|rm|mkdir PATH [TARGET]";

	public static void main(String[] args) throws Exception {
		Framework framework = start();
		int status = 0;
		try {
			run(framework.getBundleContext(), args, System.in, System.out);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			status = 1;
		}
		framework.stop();
		framework.waitForStop(10000);
		System.exit(status);
	}

	public static Framework start() throws Exception {
		String home = EieUtils.getHomePath();
		for (String dir : new String[] {"licenses", "installedBundles", "users"}) {
			new File(home, dir).mkdirs();
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, home + "/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PACKAGES);
		Framework framework = new Felix(config);
		framework.start();

		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String dir : new String[] {System.getProperty("eie.bundles"), home + "/installedBundles"}) {
			for (File jar : new File(dir).listFiles((folder, name) -> name.endsWith(".jar"))) {
				bundles.add(framework.getBundleContext().installBundle("file:///" + jar.getAbsolutePath()));
			}
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return framework;
	}

	public static void run(BundleContext bundleContext, String[] args, InputStream in, PrintStream out)
			throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("bundleContext", bundleContext);
		int i = 0;
		for (; i < args.length && args[i].contains("="); i++) {
			int eq = args[i].indexOf('=');
			context.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		if (args.length < i + 2) {
			throw new IllegalArgumentException(USAGE);
		}
		EieDao dao = dao(bundleContext, (String) context.get("plugin"));
		String path = args[i + 1];
		String target = args.length > i + 2 ? args[i + 2] : null;
		switch (args[i]) {
		case "ls":
			EieNode node = dao.get(path, context);
			out.println(line(node));
			if (node.getChildren() != null) {
				for (EieNode child : node.getChildren()) {
					out.println("  " + line(child));
				}
			}
			break;
		case "cat":
			dao.get(path, out, context);
			break;
		case "put":
			dao.save(path, in, context);
			break;
		case "cp":
			dao.copy(path, target, context);
			break;
		case "mv":
			dao.move(path, target, context);
			break;
		case "rm":
			dao.delete(path, context);
			break;
		case "mkdir":
			dao.mkdir(path, context);
			break;
		default:
			throw new IllegalArgumentException(USAGE);
		}
		out.flush();
	}

	private static String line(EieNode node) {
		return (node.isFolder() ? "folder" : "file") + "\t" + node.getPath() + "\t" + node.getText() + "\t"
				+ (node.getAttributes() == null ? "" : node.getAttributes());
	}

	private static EieDao dao(BundleContext bundleContext, String plugin) {
		for (Bundle bundle : bundleContext.getBundles()) {
			if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(plugin)
					&& bundle.getRegisteredServices() != null) {
				for (ServiceReference ref : bundle.getRegisteredServices()) {
					Object service = bundleContext.getService(ref);
					if (service instanceof EieDao) {
						return (EieDao) service;
					}
				}
			}
		}
		throw new IllegalArgumentException("No EieDao service is registered by plugin " + plugin);
	}
}
