/*
 * Tests the plug-in that shows the host's OSGi bundles and licence files as one flat folder. ls
 * lists bundles by symbolic name, cat prints a bundle's details, put installs and starts a .jar or
 * stores a .lic file, and rm undoes either. The checks read the framework's own bundle state as
 * well as the printed text.
 */
package com.valbenor.eie_plugin_plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbenor.host.PluginTest;
import com.valbenor.service.EieUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class EieDaoPluginsImplTest extends PluginTest {

	/**
	 * Finds an installed bundle by symbolic name, or returns null when there is none, which the
	 * removal check relies on. Bundles without a symbolic name never match.
	 */
	private static Bundle bundle(BundleContext bundleContext, String name) {
		for (Bundle bundle : bundleContext.getBundles()) {
			if (name.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		return null;
	}

	@Test
	void lsListsThePluginBundles() throws Exception {
		String listing = run("", "plugin=eie-plugin-plugins", "ls", "/");
		for (String plugin : new String[] {"eie-plugin-file", "eie-plugin-smb", "eie-plugin-plugins", "eie-plugin-users"}) {
			// Bundle entries use the bare symbolic name as path and text, with no leading slash,
			// unlike the /t.lic licence entry checked below.
			assertTrue(listing.contains("  file\t" + plugin + "\t" + plugin + "\t{icon=images/icon_extension.gif}"), listing);
		}
		// The framework's own system bundle must not show up among the plug-ins.
		assertFalse(listing.contains("org.apache.felix.framework"));
	}

	@Test
	void catShowsABundle() throws Exception {
		String shown = run("", "plugin=eie-plugin-plugins", "cat", "/eie-plugin-smb");
		Bundle smb = bundle(framework.getBundleContext(), "eie-plugin-smb");
		// Only a prefix is compared, since the service's text ends with a hash after '@' that
		// changes from run to run.
		assertTrue(shown.startsWith("Plugin name: eie-plugin-smb\nBundle ID: " + smb.getBundleId() + "\nLocation: "
				+ smb.getLocation() + "\nState: Active\nRegistered services: \n   com.valbenor.eie_plugin_smb.EieDaoSmbImpl@"), shown);
	}

	@Test
	void putInstallsAndStartsAJarThatRmRemoves() throws Exception {
		// A minimal bundle: a jar with a manifest that gives a symbolic name and
		// Bundle-ManifestVersion 2, and no other entries.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "t.bundle");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		File saved = new File(EieUtils.getHomePath(), "installedBundles/t.jar");

		run(new ByteArrayInputStream(jar.toByteArray()), "plugin=eie-plugin-plugins", "put", "/t.jar");
		assertTrue(saved.isFile());
		assertEquals(Bundle.ACTIVE, bundle(framework.getBundleContext(), "t.bundle").getState());
		assertTrue(run("", "plugin=eie-plugin-plugins", "cat", "/t.bundle").endsWith("State: Active\nRegistered services: \n"));

		// start() cleans the framework storage and installs every jar in installedBundles.
		// t.bundle being active again therefore shows that the saved jar brought it back, not the
		// framework cache.
		stopHost();
		startHost();
		Bundle again = bundle(framework.getBundleContext(), "t.bundle");
		assertEquals(Bundle.ACTIVE, again.getState());

		run("", "plugin=eie-plugin-plugins", "rm", "/t.bundle");
		// again is the Bundle object from before rm, so its state shows the bundle itself was
		// uninstalled, not just hidden from listings.
		assertEquals(Bundle.UNINSTALLED, again.getState());
		assertNull(bundle(framework.getBundleContext(), "t.bundle"));
		assertFalse(saved.exists());
	}

	@Test
	void putSavesALicenceFileThatLsListsAndRmDeletes() throws Exception {
		// A .lic upload is stored under HOME/licenses instead of being installed as a bundle.
		run("licence", "plugin=eie-plugin-plugins", "put", "/t.lic");
		File saved = new File(EieUtils.getHomePath(), "licenses/t.lic");
		assertTrue(saved.isFile());
		assertTrue(run("", "plugin=eie-plugin-plugins", "ls", "/").contains("  file\t/t.lic\tt.lic\t{icon=images/page_key.gif}"));
		run("", "plugin=eie-plugin-plugins", "rm", "/t.lic");
		assertFalse(saved.exists());
	}
}
