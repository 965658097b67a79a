/*
 * Stand-in for the device's MX management framework, which no machine here has. One binder
 * answers both the default interface (com.mx.quademex.IMxFrameworkService, through its binder
 * transactions) and the 4.x one (com.motorolasolutions.emdk.mxframework.MxFrameworkService).
 * It applies each wap-provisioning document it gets: every parm's value is kept under its
 * characteristic, parm-query and characteristic-query are answered from what it holds, and the
 * document comes back as MX sends it on success. The actions that the app relies on are carried out: files
 * copied and deleted (FileMgr), encryption keys installed and revoked (EncryptMgr), profiles
 * persisted, removed and queried (PersistMgr) and batch files applied (Batch); one that fails
 * comes back as a characteristic-error. It keeps the documents it received for tests to read.
 */
package standin;

import com.motorolasolutions.emdk.mxframework.MxFrameworkService;
import com.mx.quademex.IMxFrameworkService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
    /** Names of the keys installed in EncryptMgr's key store, and of the persisted profiles. */
    private final Set<String> installedKeys = new LinkedHashSet<>();
    private final Set<String> persisted = new LinkedHashSet<>();
    private Map<String, String> documentParms = new LinkedHashMap<>();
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
            Document doc = parse(xml);
            applyDocument(doc.getDocumentElement());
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

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Applies one document; the parms that it sets are what its actions act on. */
    private void applyDocument(Element root) {
        Map<String, String> outer = documentParms;
        documentParms = new LinkedHashMap<>();
        applyChildren(root, "");
        documentParms = outer;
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
                    applyCharacteristic(child);
                    break;
                case "wap-provisioningdoc":
                    applyChildren(child, type);
                    break;
                case "parm":
                    settingsOf(type).put(child.getAttribute("name"), child.getAttribute("value"));
                    documentParms.put(child.getAttribute("name"), child.getAttribute("value"));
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

    private void applyCharacteristic(Element characteristic) {
        String type = characteristic.getAttribute("type");
        applyChildren(characteristic, type);
        String error;
        try {
            error = act(type);
        } catch (Exception e) {
            error = e.toString();
        }
        if (error != null) {
            Element characteristicError = characteristic.getOwnerDocument().createElement("characteristic-error");
            characteristicError.setAttribute("type", type);
            characteristicError.setAttribute("desc", error);
            characteristic.getParentNode().replaceChild(characteristicError, characteristic);
        }
    }

    /** Does what a characteristic asks of the device; returns an error text where that fails. */
    private String act(String type) throws Exception {
        Map<String, String> parms = documentParms;
        switch (type) {
            case "InstallKeyDetails":
                String key = parms.get("InstallKeyName");
                return installedKeys.add(key) ? null
                        : "Error in Installing key:  " + key + ",  key already present in device";
            case "EncryptMgr":
                if (parms.containsKey("RevokeKeyName")) {
                    installedKeys.remove(parms.get("RevokeKeyName"));
                }
                return null;
            case "FileMgr":
                if ("1".equals(parms.get("FileAction"))) {
                    Files.copy(Paths.get(parms.get("SourcePathAndFileName")),
                            Paths.get(parms.get("TargetPathAndFileName")), StandardCopyOption.REPLACE_EXISTING);
                } else if ("4".equals(parms.get("FileAction"))) {
                    Files.delete(Paths.get(parms.get("TargetPathAndFolderName")));
                }
                return null;
            case "persist-details":
                String profile = parms.get("PersistAsName");
                String action = parms.get("PersistAction");
                if ("1".equals(action)) {
                    persisted.add(profile);
                } else if ("2".equals(action)) {
                    persisted.remove(profile);
                } else if (!persisted.contains(profile)) {
                    return "No persisted profile " + profile;
                }
                return null;
            case "Batch":
                applyDocument(parse(new String(Files.readAllBytes(Paths.get(parms.get("XmlFilePathAndName"))),
                        StandardCharsets.UTF_8)).getDocumentElement());
                return null;
            default:
                return null;
        }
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
