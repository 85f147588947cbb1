/*
 * Registers one EieDaoSmbImpl under the EieDao interface name when the OSGi bundle starts. stop
 * does nothing.
 */
package com.valbenor.eie_plugin_smb;

import com.valbenor.dao.EieDao;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class PluginActivator implements BundleActivator {

	public void start(BundleContext bundleContext) throws Exception {
		bundleContext.registerService(EieDao.class.getName(), new EieDaoSmbImpl(), null);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		
	}

}
