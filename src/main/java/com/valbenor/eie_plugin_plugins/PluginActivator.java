/*
 * Registers an EieDaoPluginsImpl as the EieDao service when the bundle starts and subscribes
 * itself to all service events. Its listener callback and stop method do nothing.
 */
package com.valbenor.eie_plugin_plugins;

import com.valbenor.dao.EieDao;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

public class PluginActivator implements BundleActivator, ServiceListener {
    public void start(BundleContext bundleContext) throws Exception {
        bundleContext.registerService(EieDao.class.getName(), new EieDaoPluginsImpl(), null);
        bundleContext.addServiceListener(this);
    }

    public void stop(BundleContext bundleContext) throws Exception {}

    public void serviceChanged(ServiceEvent serviceEvent) {}
}
