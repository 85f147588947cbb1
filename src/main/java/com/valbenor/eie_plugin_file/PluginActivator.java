/*
 * On bundle start, registers a single EieDaoFileImpl as an OSGi service under the EieDao interface
 * name, without service properties; stop leaves unregistration to the framework.
 */
package com.valbenor.eie_plugin_file;

import com.valbenor.dao.EieDao;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class PluginActivator implements BundleActivator {

	public void start(BundleContext bundleContext) throws Exception {
		bundleContext.registerService(EieDao.class.getName(),
				new EieDaoFileImpl(), null);
	}

	public void stop(BundleContext bundleContext) throws Exception {
	}
}
