/*
 * Parses a service configuration XML stream with an XmlPull parser into a tree, then turns it into
 * a DefaultServiceDirectory. The root status must be 0; any other value is thrown as a
 * ServiceException with the root message. When the acl version equals the caller's current
 * version, no directory is built and null is returned. Otherwise each services child becomes a
 * Service2 keyed by its name, the map is installed with setServices (which adds the built-in
 * entries), and the proxyConfig lists become the directory's UrlFilter.
 */
package com.telmevo.servicediscovery;

import app.xml.tree.XmlDocument;
import app.xml.tree.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ServiceConfigLoader {

    public static ServiceDirectory load(InputStream stream, Vector hosts, String currentVersion) throws IOException,
            XmlPullParserException, ServiceException {

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new InputStreamReader(stream));

        XmlDocument document = new XmlDocument();

        document.parse(parser);

        XmlElement root = document.getRoot();
        XmlElement child;

        String statusCode;
        String versionStatus;
        String message;

        ServiceDirectory serviceDir = null;

        statusCode = root.findChild("status").getText();
        // A status that is not a number throws NumberFormatException out of load.
        int serviceListCode = Integer.parseInt(statusCode);

        if (serviceListCode != 0) {
            message = root.findChild("message").getText();
            throw new ServiceException(serviceListCode, message);
        } else {
            child = root.findChild("data").findChild("acl");

            versionStatus = child.findChild("version").getText();
            // An unchanged version yields no new directory (null).
            if (!versionStatus.equals(currentVersion)) {
                serviceDir = new DefaultServiceDirectory(hosts);
                serviceDir.setVersion(versionStatus);
                XmlElement servicesElement = child.findChild("services");
                Hashtable services = new Hashtable();

                for (int i = 0; i < servicesElement.getChildCount(); i++) {
                    XmlElement serviceElement = servicesElement.getChild(i);
                    if (serviceElement != null) {
                        Service2 service = parseService(serviceElement);
                        // Keys are names, not service ids, so of two services with the same name
                        // only the later one is kept. A service named servicelist, perftest,
                        // device or deviceregistration also takes the place of that built-in
                        // entry.
                        services.put(service.getName(), service);
                    }
                }
                serviceDir.setServices(services);

                serviceDir.setUrlFilter(parseProxyConfig(child.findChild("proxyConfig")));
            }
        }

        return serviceDir;
    }

    /**
     * Builds one Service2 from a service element; only an auth text of exactly "1" marks it
     * authorized.
     */
    private static Service2 parseService(XmlElement element) {
        String serviceId, name, handlerName;
        Vector urls;

        int serviceStatus = Integer.parseInt(element.findChild("serviceStatus").getText());
        boolean authorized = "1".equals(element.findChild("auth").getText());

        // These defaults apply when the result element has no status or message child; a status
        // that is not a number also leaves 403 in place.
        int failCode = 403;
        String failMessage = "Forbidden";
        XmlElement result = element.findChild("result");
        for (int i = 0; i < result.getChildCount(); i++) {
            XmlElement child = result.getChild(i);
            if (child != null) {
                if ("status".equals(child.getName())) {
                    try {
                        failCode = Integer.parseInt(child.getText());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if ("message".equals(child.getName())) {
                    failMessage = child.getText();
                }
            }
        }

        serviceId = element.findChild("serviceId").getText();
        name = element.findChild("name").getText();
        handlerName = element.findChild("handlerName").getText();

        urls = new Vector();
        XmlElement urlsElement = element.findChild("urls");
        for (int j = 0; j < urlsElement.getChildCount(); j++) {
            XmlElement xmlE = urlsElement.getChild(j);
            if (xmlE != null) {
                urls.addElement(xmlE.getText());
            }
        }

        // The constructor still rewrites the code and message, so a result status of "0" is stored
        // as 13 and an empty message becomes the subscription notice.
        return new Service2(serviceId, name, handlerName, urls, failCode, failMessage, serviceStatus, authorized);
    }

    /**
     * A missing blacklist or whitelist element, or one without a urls child, leaves that list
     * unset; child elements that come back null are skipped.
     */
    private static UrlAccessRules parseProxyConfig(XmlElement element) {
        UrlAccessRules rules = new UrlAccessRules();
        XmlElement child;

        Vector urls;

        child = element.findChild("blacklist");
        if (child != null) {
            child = child.findChild("urls");
            if (child != null) {
                urls = new Vector();

                for (int i = 0; i < child.getChildCount(); i++) {
                    XmlElement xmlE = child.getChild(i);
                    if (xmlE != null) {
                        urls.addElement(xmlE.getText());
                    }
                }
                rules.setBlacklist(urls);
            }
        }

        child = element.findChild("whitelist");
        if (child != null) {
            child = child.findChild("urls");
            if (child != null) {
                urls = new Vector();

                for (int j = 0; j < child.getChildCount(); j++) {
                    XmlElement xmlElement = child.getChild(j);
                    if (xmlElement != null) {
                        urls.addElement(xmlElement.getText());
                    }
                }
                rules.setWhitelist(urls);
            }
        }

        return rules;
    }
}
