/*
 * Exposes the framework's jar-installed bundles and the ".lic" files in the home "licenses" folder
 * as one flat virtual tree through EieDao. Every method except the no-op ones and countSlashes
 * casts the "bundleContext" entry of the context map to BundleContext, so callers must put it
 * there first. The node-returning get builds the listing, and the stream get writes a text report
 * for a bundle chosen by the last path segment. save installs and starts an uploaded jar or stores
 * a licence file, and delete removes a matching bundle and any licence of the same file name.
 */
package com.valbenor.eie_plugin_plugins;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;
import com.valbenor.service.EieUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public class EieDaoPluginsImpl implements EieDao {
    public EieNode get(String path, Map context) throws Exception {

        BundleContext bundleContext = (BundleContext) context.get("bundleContext");

        EieNode node = new EieNode();
        node.setPath(path);
        // Only "/" is flagged as a folder; the children below are gathered the same way whatever
        // path is asked for.
        node.setFolder("/".equals(path));

        List<EieNode> children = new ArrayList<>();

        for (Bundle bundle : bundleContext.getBundles()) {
            if (bundle.getLocation().toLowerCase().endsWith(".jar")) {
                EieNode bundleChild = new EieNode();
                // Bundle child paths are the bare symbolic name, while licence paths get a leading
                // "/".
                bundleChild.setPath(bundle.getSymbolicName());
                bundleChild.setText(bundle.getSymbolicName());
                bundleChild.setFolder(false);
                Map attributes = new HashMap<>();
                attributes.put("icon", "images/icon_extension.gif");
                bundleChild.setAttributes(attributes);
                children.add(bundleChild);
            }
        }

        File licDir = new File(EieUtils.getHomePath() + "/licenses");
        if (licDir.exists() && licDir.isDirectory()) {
            for (File licFile : licDir.listFiles()) {
                if (licFile.getName().toLowerCase().endsWith(".lic")) {
                    EieNode licNode = new EieNode();
                    licNode.setFolder(false);
                    // For example, "a.lic" becomes "/a.lic", which delete later reduces back to
                    // "a.lic" through getFileName.
                    licNode.setPath("/" + licFile.getName());
                    licNode.setText(licFile.getName());
                    Map attributes = new HashMap<>();
                    attributes.put("icon", "images/page_key.gif");
                    licNode.setAttributes(attributes);
                    children.add(licNode);
                }
            }
        }

        node.setChildren(children);
        return node;
    }

    public void get(String path, OutputStream out, Map context) throws Exception {

        BundleContext bundleContext = (BundleContext) context.get("bundleContext");

        for (Bundle bundle: bundleContext.getBundles()) {
            // The path's last segment is compared with the symbolic name, e.g. "/com.x.plugin"
            // gives "com.x.plugin"; a path without "/" gives lastIndexOf of -1, so the whole
            // string is used.
            if (bundle.getSymbolicName().equals(path.substring(path.lastIndexOf("/") + 1))) {
                StringBuffer buff = new StringBuffer();
                buff.append("Plugin name: ").append(bundle.getSymbolicName()).append("\n");
                buff.append("Bundle ID: ").append(bundle.getBundleId()).append("\n");
                buff.append("Location: ").append(bundle.getLocation()).append("\n");
                buff.append("State: ");
                switch (bundle.getState()) {
                    case Bundle.ACTIVE:
                        buff.append("Active").append("\n");
                    break;

                    case Bundle.INSTALLED:
                        buff.append("Installed").append("\n");
                    break;

                    case Bundle.UNINSTALLED:
                        buff.append("Uninstalled").append("\n");
                        break;

                    case Bundle.STARTING:
                        buff.append("Starting...").append("\n");
                    break;

                    case Bundle.STOPPING:
                        buff.append("Stopping...").append("\n");
                    break;

                    default:
                        // States outside the listed constants are written as their raw integer
                        // value.
                        buff.append(bundle.getState());
                    break;
                }

                buff.append("Registered services: ").append("\n");
                ServiceReference refs[] = bundle.getRegisteredServices();
                if (refs != null) {
                    for (ServiceReference ref: refs) {
                        // Each service object is fetched only to print its toString and is
                        // released straight away, so this report leaves its usage count unchanged.
                        buff.append("   ").append(bundleContext.getService(ref)).append("\n");
                        bundleContext.ungetService(ref);
                    }
                }
                // getBytes uses the platform default charset, and out is left open for the caller.
                out.write(buff.toString().getBytes());
            }
        }
    }

    public void save(String path, InputStream in, Map context) throws Exception {

        BundleContext bundleContext = (BundleContext) context.get("bundleContext");

        //is jar?
        if (path.toLowerCase().endsWith(".jar")) {

            // Only the file name is kept, so the jar lands in "installedBundles" and replaces any
            // file already there with that name.
            File bundleJar = new File(EieUtils.getHomePath() + "/installedBundles/" + EieUtils.getFileName(path));
            // The stream is closed before installBundle runs, so the framework reads a fully
            // written file.
            try (OutputStream fileOut = new FileOutputStream(bundleJar)) {
                IOUtils.copy(in, fileOut);
            }

            // A file URL location keeps the ".jar" ending that get filters on and lets delete turn
            // it back into a disk path.
            Bundle bundle = bundleContext.installBundle("file:///" + bundleJar.getAbsolutePath());

            // If start throws, the bundle stays installed and the exception reaches the caller.
            bundle.start();
        }

        else if (path.toLowerCase().endsWith(".lic")) {

            try (OutputStream fileOut = new FileOutputStream(EieUtils.getHomePath() + "/licenses/" + EieUtils.getFileName(path))) {
                IOUtils.copy(in, fileOut);
            }
        }
    }

    public void copy(String sourcePath, String targetPath, Map context) { /* do nothing */ }

    public void move(String sourcePath, String renameTo, Map context) {}

    public void delete(String path, Map context) {

        BundleContext bundleContext = (BundleContext) context.get("bundleContext");

        //is bundle
        for (Bundle bundle: bundleContext.getBundles()) {
            // All slashes are removed, so "/com.x.plugin" matches the symbolic name listed by get.
            if (bundle.getSymbolicName().equals(path.replaceAll("/", ""))) {

                //try to delete the jar from disk
                try {
                    // URL.getPath turns a "file:" location back into the jar's path on disk.
                    URL location = new URL(bundle.getLocation());
                    File file = new File(location.getPath());
                    file.delete();
                } catch (Exception e) {
                    System.out.println("can't remove bundle jar: " + e);
                }

                //stop and uninstall bundle
                try {
                    // The bundle is stopped before uninstall, and a failure in either is printed,
                    // not thrown.
                    bundle.stop();
                    bundle.uninstall();
                } catch (Exception e) {
                    System.out.println("can't uninstall bundle: " + e);
                }
            }
        }

        //is license
        File licFile = new File(EieUtils.getHomePath() + "/licenses/" + EieUtils.getFileName(path));
        // The licence check runs for every path, so a bundle and a licence that share a file name
        // are both removed.
        if (licFile.exists()) {
            FileUtils.deleteQuietly(licFile);
        }
    }

    public void mkdir(String path, Map context) throws Exception { /* do nothing */ }

    @SuppressWarnings("SameParameterValue")
    public static int countSlashes(String path) {

        int count = 0;

        // The count is taken over the default-charset bytes, comparing each byte with the "/"
        // character.
        byte[] chars = path.getBytes();

        for (byte b : chars) {
            if (b == '/') {
                count++;
            }
        }
        return count;
    }
}
