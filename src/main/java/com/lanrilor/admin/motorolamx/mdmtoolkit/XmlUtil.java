/*
 * Parses XML strings into DOM documents to reformat them, to compare them while ignoring text
 * content and characteristic version attributes, and to pull the value of a named parm element.
 * Each public method builds an XmlDocument, which parses in its constructor and holds no document
 * after any failure, so each method returns null or false for input that does not parse.
 * extractValue subclasses XmlDocument with callbacks that walkTree invokes per node; these
 * callbacks exchange the searched name and the found value through static fields of XmlUtil, which
 * each call sets before walking.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {
    /**
     * Shared between extractValue and its anonymous walker: the name searched for, the
     * characteristic type last entered, and the value found.
     */
    private static String targetName;
    private static String currentCharacteristic;
    private static String result;

    /**
     * Returns the document element re-serialized with indentation and no XML declaration, or null
     * when the input is null or does not parse.
     */
    public static String normalizeXml(String xml) {
        String out = null;

        if (xml != null) {
            XmlDocument doc = new XmlDocument(xml);
            if (doc.hasDocument()) {
                out = doc.toXmlString(true);
            }
        }

        return out;
    }

    /**
     * Returns the value attribute of the first parm element, in document order, whose name
     * attribute equals the parameter's value ignoring case. Returns null when no parm matches or
     * the input does not parse.
     */
    public static String extractValue(String xml, ConfigParameter configParam) {
        String out = null;

        if (xml != null) {
            if (configParam != null) {
                XmlDocument doc = new XmlDocument(xml) {
                    @Override
                    public boolean onElement(Node node) {

                        // Track the current top-level characteristic
                        if (isCharacteristic(node) && !isCharacteristic(node.getParentNode())) {
                            XmlUtil.currentCharacteristic = getCharacteristicType(node);
                        }

                        // Returning true only for parm elements makes walkTree call onParm for
                        // those nodes alone.
                        return isParm(node);
                    }

                    @Override
                    public boolean onParm(Node node) {
                        boolean keepRecursing = true;

                        // Returning false here ends the whole walk, so later parms with the same
                        // name are never seen.
                        if (getParmName(node).equalsIgnoreCase(XmlUtil.targetName)) {
                            XmlUtil.result = getParmValue(node);
                            keepRecursing = false;
                        }

                        return keepRecursing;
                    }
                };

                if (doc.hasDocument()) {
                    // Both statics must be set before walking because the callbacks read them;
                    // resetting result keeps a value from an earlier call from being returned when
                    // nothing matches.
                    targetName = configParam.getValue();
                    result = null;
                    // Starting from null with -1 makes the depth counter begin at -2 and only
                    // decrease, so it never reaches 0 and the walk has no depth limit.
                    doc.walkTree(null, -1);
                    out = result;
                }
            }
        }

        return out;
    }

    /**
     * Inputs compare equal when their canonical forms match, so documents differing only in text
     * content, characteristic version attributes, comments or formatting are equal; a null or
     * unparseable input on either side gives false.
     */
    public static boolean xmlEquals(String x1, String x2) {
        boolean identical = false;

        if (x1 != null && x2 != null) {
            String y1 = canonicalXml(x1);
            String y2 = canonicalXml(x2);
            if (y1 != null && y2 != null) {
                identical = y1.equals(y2);
            }
        }

        return identical;
    }

    public static String canonicalXml(String xml) {
        String out = null;

        if (xml != null) {
            // Text nodes are emptied, version attributes removed and output left unindented, so
            // the string reflects only element structure and the remaining attributes.
            XmlDocument doc = new XmlDocument(xml, true, true);
            if (doc.hasDocument()) {
                out = doc.toXmlString(false);
            }
        }

        return out;
    }

    private static class XmlDocument {
        private Document document;

        public XmlDocument(String xmlSource) {
            parse(xmlSource, false, false);
        }

        public XmlDocument(String xmlSource, boolean stripTextWs, boolean stripVersions) {
            parse(xmlSource, stripTextWs, stripVersions);
        }

        // Strip (=true):
        // - text node content
        // - version attributes of characteristics
        private void parse(String xmlData, boolean stripTextWs, boolean stripVersions) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);

            dbf.setCoalescing(true);
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setIgnoringComments(true);

            // Do not resolve external entities
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {}

            try {
                // Any failure from the builder, the parse or the stripping leaves document null,
                // which callers detect through hasDocument.
                DocumentBuilder db = dbf.newDocumentBuilder();
                document = db.parse(new ByteArrayInputStream(xmlData.getBytes()));
                document.normalize();
                if (stripTextWs || stripVersions) {
                    stripNodes(document, stripTextWs, stripVersions);
                }
            } catch (Exception e) {
                document = null;
            }
        }

        private void stripNodes(Node parent, boolean stripTextWs, boolean stripVersions) {
            try {
                // Every text node is emptied, not only whitespace ones, so all character data
                // drops out of the comparison form.
                if (stripTextWs && parent.getNodeType() == Node.TEXT_NODE) {
                    parent.setTextContent("");
                } else {
                    if (stripVersions && isCharacteristic(parent)) {
                        try {
                            NamedNodeMap mapParent = parent.getAttributes();
                            // removeNamedItem throws when the attribute is absent; the inner catch
                            // absorbs that so the children are still visited.
                            mapParent.removeNamedItem("version");
                        } catch (Exception e) {}
                    }

                    NodeList nodeList = parent.getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node cNode = nodeList.item(i);
                        stripNodes(cNode, stripTextWs, stripVersions);
                    }
                }
            } catch (Exception e) {
                // A failure anywhere in the recursion discards the whole document.
                document = null;
            }
        }

        public String getAttribute(Node node, String name) {
            String result = null;

            if (node != null && name != null) {
                NamedNodeMap map = node.getAttributes();
                if (map != null) {
                    Node aNode = map.getNamedItem(name);
                    if (aNode != null) {
                        result = aNode.getNodeValue();
                    }
                }
            }

            return result;
        }

        /**
         * Serializes only the document element, so nodes outside the root are dropped; returns
         * null if there is no document or the transform fails.
         */
        public String toXmlString(boolean isPretty) {
            String result = null;

            if (hasDocument()) {
                try {
                    Transformer tr = TransformerFactory.newInstance().newTransformer();

                    Properties p = new Properties();
                    p.setProperty(OutputKeys.INDENT, isPretty ? "yes" : "no");
                    p.setProperty(OutputKeys.METHOD, "xml");
                    p.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    p.setProperty(OutputKeys.VERSION, "1.0");
                    p.setProperty(OutputKeys.ENCODING, "UTF-8");
                    tr.setOutputProperties(p);

                    DOMSource xmlSource = new DOMSource(document.getDocumentElement());
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    tr.transform(xmlSource, new StreamResult(byteStream));

                    result = byteStream.toString();
                } catch (Exception e) {}
            }

            return result;
        }

        public boolean hasDocument() {
            return document != null;
        }

        // "abstract" functions
        public boolean onElement(Node node) {
            // With these defaults onParm is never called and the walk never stops early;
            // subclasses override them to select and handle nodes.
            return false;
        }
        public boolean onParm(Node parm) {
            return false;
        }

        // Walks the siblings starting at "parent" and their children; stops as soon as
        // onParm() declines to continue.
        public boolean walkTree(Node parent, int maxLevels) {
            // Returns true when the siblings and descendants were all visited, and false once
            // onParm returned false at any depth, with that false passed up through each recursive
            // call; an empty starting point also gives false.
            boolean bKeepRecursing = false;
            Node child = null;

            // Special Case: Decrement maxLevels when starting at document for consistent depth tracking
            if (parent == null) {
                child = document.getFirstChild();
                maxLevels -= 1;
            } else {
                child = parent;
            }

            if (child != null) {
                while (child != null) {
                    if (onElement(child) && !onParm(child)) {
                        return bKeepRecursing;
                    }

                    // Text nodes are not descended into; elsewhere one unit of depth is spent per
                    // recursion, so maxLevels 1 from a node visits its siblings and their children
                    // only.
                    if ((child.getNodeType() != Node.TEXT_NODE) && (maxLevels != 0)) {
                        Node strand = child.getFirstChild();
                        if (strand != null && !walkTree(strand, maxLevels - 1)) {
                            return bKeepRecursing;
                        }
                    }

                    child = child.getNextSibling();
                }
                bKeepRecursing = true;
            }

            return bKeepRecursing;
        }

        public boolean isCharacteristic(Node node) {
            return (node != null) && node.getNodeName().toLowerCase().startsWith("characteristic");
        }

        public boolean isParm(Node node) {
            return (node != null) && node.getNodeName().toLowerCase().startsWith("parm");
        }

        public boolean isQuery(Node node) {
            // Elements whose names end in "-query" are treated like parms by getParmName and
            // getParmValue.
            return (node != null) && node.getNodeName().toLowerCase().endsWith("-query");
        }

        public String getParmName(Node parm) {
            String name = null;
            if (parm != null) {
                if (isParm(parm) || isQuery(parm)) {
                    name = getAttribute(parm, "name");
                }
            }
            return name;
        }

        public String getCharacteristicType(Node characteristic) {
            String type = null;
            if (characteristic != null) {
                if (isCharacteristic(characteristic)) {
                    type = getAttribute(characteristic, "type");
                }
            }
            return type;
        }

        public String getParmValue(Node parm) {
            String result = null;
            if (parm != null) {
                if (isParm(parm) || isQuery(parm)) {
                    result = getAttribute(parm, "value");
                }
            }
            return result;
        }
    }
    /**
     * Only the value has a getter; name is reachable only from subclasses and this package.
     */
    public static class ConfigParameter {
        protected String name;
        protected String value;

        public ConfigParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
