package com.quanotra.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Node;

/**
 * Stand-in for the native engine's server list behind ServerURLProvider (libEML, not in this
 * repository): init reads servers.xml, one element per ServerType name with its URL as text, in
 * place of any list read before, and getServerURL answers from it (null for a server the file does
 * not name, as before init).
 */
@Implements(ServerURLProvider.class)
public class ShadowServerURLProvider {
    private static final Map<String, String> sServers = new HashMap<String, String>();

    @Implementation
    protected static boolean init(String backupConfiguration) {
        sServers.clear();
        try {
            Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(backupConfiguration))
                    .getDocumentElement().getFirstChild();
            for (; node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    sServers.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static String getServerURL(ServerURLProvider.ServerType serverType) {
        return sServers.get(serverType.name());
    }
}
