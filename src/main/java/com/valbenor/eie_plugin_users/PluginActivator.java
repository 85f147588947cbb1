/*
 * Registers the database-backed users DAO as an OSGi EieDao service when the bundle starts. stop
 * does nothing itself.
 */
package com.valbenor.eie_plugin_users;

import com.valbenor.dao.EieDao;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class PluginActivator implements BundleActivator {

	public void start(BundleContext bundleContext) throws Exception {
		bundleContext.registerService(EieDao.class.getName(), new EieDaoUsersDBImpl(), null);
	}

	public void stop(BundleContext bundleContext) throws Exception {

	}
}
