/*
 * Stand-in for the device's MX management framework, which no machine here has. One binder
 * answers both the default interface (com.mx.quademex.IMxFrameworkService, through its binder
 * transactions) and the 4.x one (com.b.a.mxframework.MxFrameworkService). It applies each
 * wap-provisioning document it gets: every parm's value is kept under its characteristic,
 * parm-query and characteristic-query are answered from what it holds, and the document comes
 * back as MX sends it on success. It keeps the documents it received for tests to read.
 */
package standin;

import com.b.a.mxframework.MxFrameworkService;
import com.mx.quademex.IMxFrameworkService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public class MxFrameworkStandIn extends IMxFrameworkService.Stub implements MxFrameworkService {
    private final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    /** Names of the keys installed in EncryptMgr's key store. */
    private final Set<String> installedKeys = new LinkedHashSet<>();
    public final List<String> received = new ArrayList<>();

    public MxFrameworkStandIn(String mxVersion) {
        // The 4.x interface finds this object locally; the default one goes through transact.
        attachInterface(this, "com.motorolasolutions.emdk.mxframework.IMxFrameworkService");
        settingsOf("MX").put("Version", mxVersion);
    }

    /** The value last set for a parm of a characteristic type, or null. */
    public synchronized String value(String characteristicType, String parmName) {
        Map<String, String> parms = settings.get(characteristicType);
        return parms == null ? null : parms.get(parmName);
    }

    public synchronized String lastReceived() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public String getCapability(String xml) {
        return apply(xml);
    }

    @Override
    public String getCapabilityWithOptions(String xml, Map options) {
        return apply(xml);
    }

    @Override
    public String processRequest(String xml) {
        return apply(xml);
    }

    @Override
    public String getSetting(String name) {
        return "IsMxmfInitDone".equals(name) ? "true" : null;
    }

    private Map<String, String> settingsOf(String type) {
        return settings.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private synchronized String apply(String xml) {
        received.add(xml);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            applyChildren(doc.getDocumentElement(), "");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            return "<wap-provisioningdoc><characteristic-error type=\"\" desc=\"" + e.getMessage()
                    + "\"/></wap-provisioningdoc>";
        }
    }

    private void applyChildren(Element parent, String type) {
        List<Element> children = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            }
        }
        for (Element child : children) {
            switch (child.getTagName()) {
                case "characteristic":
                    applyChildren(child, child.getAttribute("type"));
                    break;
                case "parm":
                    String error = applyParm(type, child.getAttribute("name"), child.getAttribute("value"));
                    if (error != null) {
                        Element characteristicError = parent.getOwnerDocument().createElement("characteristic-error");
                        characteristicError.setAttribute("type", type);
                        characteristicError.setAttribute("desc", error);
                        parent.getParentNode().replaceChild(characteristicError, parent);
                        return;
                    }
                    break;
                case "parm-query":
                    answerParmQuery(child, type);
                    break;
                case "characteristic-query":
                    answerCharacteristicQuery(child);
                    break;
                default:
                    break;
            }
        }
    }

    /** Keeps the value; returns an error text where MX refuses it. */
    private String applyParm(String type, String name, String value) {
        if ("InstallKeyName".equals(name)) {
            if (!installedKeys.add(value)) {
                return "Error in Installing key:  " + value + ",  key already present in device";
            }
        } else if ("RevokeKeyName".equals(name)) {
            installedKeys.remove(value);
        }
        settingsOf(type).put(name, value);
        return null;
    }

    private void answerParmQuery(Element query, String type) {
        String name = query.getAttribute("name");
        String value = value(type, name);
        Element answer = query.getOwnerDocument().createElement(value == null ? "parm-query-error" : "parm");
        answer.setAttribute("name", name);
        if (value == null) {
            answer.setAttribute("desc", "No value is set for " + name);
        } else {
            answer.setAttribute("value", value);
        }
        query.getParentNode().replaceChild(answer, query);
    }

    private void answerCharacteristicQuery(Element query) {
        String type = query.getAttribute("type");
        Document doc = query.getOwnerDocument();
        Element answer = doc.createElement("characteristic");
        answer.setAttribute("type", type);
        if ("InstallKey".equals(type)) {
            for (String key : installedKeys) {
                addParm(answer, "InstallKeyName", key);
            }
        } else if (settings.containsKey(type)) {
            for (Map.Entry<String, String> parm : settings.get(type).entrySet()) {
                addParm(answer, parm.getKey(), parm.getValue());
            }
        } else {
            answer = doc.createElement("characteristic-query-error");
            answer.setAttribute("type", type);
            answer.setAttribute("desc", "Nothing is set for " + type);
        }
        query.getParentNode().replaceChild(answer, query);
    }

    private static void addParm(Element characteristic, String name, String value) {
        Element parm = characteristic.getOwnerDocument().createElement("parm");
        parm.setAttribute("name", name);
        parm.setAttribute("value", value);
        characteristic.appendChild(parm);
    }
}
