package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.support.v4.util.Pair;
import android.text.TextUtils;

/**
 * Builds wap-provisioning documents from characteristics, parameters and queries.
 */
public class WapDocBuilder<G> {

    /**
     * Items of type G become a parm when they are a Pair of two Strings, and a parm-query when
     * they are a bare String. Anything else is dropped without notice.
     */
    private final String docCharacteristicOpen = "<wap-provisioningdoc><characteristic type=\"%s\" version=\"%s\">";

    private final String docClose = "</characteristic></wap-provisioningdoc>";

    private final String paramTag = "<parm name=\"%s\" value=\"%s\"/>";

    private final String queryTag = "<parm-query name=\"%s\"/>";

    private StringBuilder buffer;

    public WapDocBuilder() {
        buffer = new StringBuilder();
    }

    private void appendChild(CharacteristicBuilder builder) {
        // New content is appended to the characteristic that is still open; a docClose already in
        // the buffer belongs to an earlier characteristic.
        if (builder != null && !TextUtils.isEmpty(builder.toString())) {
            buffer = buffer.append(builder.toString());
        }
    }

    private void appendQuery(String name) {
        // Names are inserted as given, and only values pass through escapeXml. A null or empty
        // name or value becomes an empty attribute.
        String query = String.format(queryTag,
                (TextUtils.isEmpty(name) ? "" : name));
        buffer = buffer.append(query);
    }

    private void appendParam(String name, String value) {
        String param = String.format(paramTag,
                (TextUtils.isEmpty(name) ? "" : name),
                (TextUtils.isEmpty(value) ? "" : escapeXml(value)));
        buffer = buffer.append(param);
    }

    /**
     * With close false the caller must close the document. For example, type "X", version "1" and
     * Pair("a","b") give <wap-provisioningdoc><characteristic type="X" version="1"><parm name="a"
     * value="b"/>.
     */
    private void appendCharacteristicBody(String type, String version, G[] items, boolean close) {
        buffer = buffer.append(String.format(docCharacteristicOpen,
                (TextUtils.isEmpty(type) ? "" : type),
                (TextUtils.isEmpty(version) ? "" : version)));
        if (items != null && items.length > 0) {
            for (G item : items) {
                if (item instanceof Pair && ((Pair) item).first instanceof String && ((Pair) item).second instanceof String) {
                    appendParam((String) ((Pair) item).first, (String) ((Pair) item).second);
                } else if (item instanceof String) {
                    appendQuery((String) item);
                }
            }
        }

        if (close) {
            buffer = buffer.append(docClose);
        }
    }

    /**
     * Escapes the five XML special characters. A copy is made only when the first one is found;
     * otherwise the input itself is returned.
     */
    private String escapeXml(String xml) {
        String replacement;
        int xmlLength = xml.length();

        StringBuffer escapedBuffer = null;
        int offset = 0;
        for (int i = 0; i < xmlLength; i++) {

            // if this character needs to be replaced, create a String for the
            // escaped version of this character.
            replacement = null;
            switch (xml.charAt(i)) {
                case '<':
                    replacement = "&lt;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '&':
                    replacement = "&amp;";
                    break;
                case '"':
                    replacement = "&quot;";
                    break;
                case '\'':
                    replacement = "&apos;";
                    break;
                default:
                    break;
            }

            // if we have a replacement, check if we've allocated a new
            // StringBuffer. If not, allocate a new one.
            if (replacement != null) {
                if (escapedBuffer == null) {
                    escapedBuffer = new StringBuffer(xml);
                }

                // adjust our index to account for the length of the replacement
                // string.
                escapedBuffer.replace((i + offset), (i + offset + 1), replacement);
                // Each replacement adds its length minus one to later positions. In "a<b", '<'
                // becomes "&lt;", offset becomes 3, and 'b' moves from index 2 to 5.
                offset = offset + (replacement.length() - 1);
            }
        }

        String theReturn;
        if (escapedBuffer != null) {
            theReturn = escapedBuffer.toString();
        } else {
            theReturn = xml;
        }
        return theReturn;
    }

    // ------------- CHARACTERISTIC CLASS -------------

    public class CharacteristicBuilder<T> {

        /**
         * Nested builder whose toString output a parent splices in through appendChild. It uses
         * the enclosing builder's escapeXml. Only Pairs of two Strings are kept; bare Strings are
         * dropped, with no parm-query here.
         */
        private final String docCharacteristicOpen = "<wap-provisioningdoc><characteristic type=\"%s\">";

        private final String docClose = "</characteristic></wap-provisioningdoc>";

        private final String characteristicOpen = "<characteristic type=\"%s\">";

        private final String characteristicClose = "</characteristic>";

        private final String queryOpen = "<characteristic-query type=\"%s\">";

        private final String queryClose = "</characteristic-query>";

        private final String paramTag = "<parm name=\"%s\" value=\"%s\"/>";

        StringBuilder buffer;

        public CharacteristicBuilder() {
            buffer = new StringBuilder();
        }

        private void appendChild(CharacteristicBuilder builder) {
            // A child is appended to the characteristic that is still open; a characteristicClose
            // already in this buffer closes an earlier sibling or child.
            if (builder != null && !TextUtils.isEmpty(builder.toString())) {
                buffer = buffer.append(builder.toString());
            }
        }

        private void appendParam(String name, String value) {
            String param = String.format(paramTag,
                    (TextUtils.isEmpty(name) ? "" : name),
                    (TextUtils.isEmpty(value) ? "" : escapeXml(value)));
            buffer = buffer.append(param);
        }

        private void appendCharacteristic(String type, T[] items, boolean close) {
            buffer = buffer.append(String.format(characteristicOpen,
                    (TextUtils.isEmpty(type) ? "" : type)));
            if (items != null && items.length > 0) {
                for (T entry : items) {
                    if (entry instanceof Pair && ((Pair) entry).first instanceof String && ((Pair) entry).second instanceof String) {
                        appendParam((String) ((Pair) entry).first, (String) ((Pair) entry).second);
                    }
                }
            }

            if (close) {
                buffer = buffer.append(characteristicClose);
            }
        }

        private void appendDocumentCharacteristic(String type, T[] items, boolean close) {
            buffer = buffer.append(String.format(docCharacteristicOpen,
                    (TextUtils.isEmpty(type) ? "" : type)));
            if (items != null && items.length > 0) {
                for (T entry : items) {
                    if (entry instanceof Pair && ((Pair) entry).first instanceof String && ((Pair) entry).second instanceof String) {
                        appendParam((String) ((Pair) entry).first, (String) ((Pair) entry).second);
                    }
                }
            }

            if (close) {
                buffer = buffer.append(docClose);
            }
        }

        /**
         * A characteristic-query carries its items as parm elements inside the query tags.
         */
        private void appendCharacteristicQuery(String type, T[] items, boolean close) {
            buffer = buffer.append(String.format(queryOpen,
                    (TextUtils.isEmpty(type) ? "" : type)));
            if (items != null && items.length > 0) {
                for (T entry : items) {
                    if (entry instanceof Pair && ((Pair) entry).first instanceof String && ((Pair) entry).second instanceof String) {
                        appendParam((String) ((Pair) entry).first, (String) ((Pair) entry).second);
                    }
                }
            }
            if (close) {
                buffer = buffer.append(queryClose);
            }
        }

        /**
         * Add Characteristic
         *
         * @param type  Type string
         * @param items Variable Key-Value entries list
         */
        public void addCharacteristic(String type, T... items) {
            appendCharacteristic(type, items, true);
        }

        /**
         * Add Characteristic With Children
         *
         * @param type     Type string
         * @param items    Optional variable Key-Value entries list
         * @param children Variable Children list to be added to the characteristic
         */
        public void addCharacteristicWithChildren(String type, T[] items, CharacteristicBuilder... children) {
            // Left open so the children land inside it. The close tag below is appended whether or
            // not there are children.
            appendCharacteristic(type, items, false);

            if (children != null && children.length > 0) {
                for (CharacteristicBuilder child : children) {
                    appendChild(child);
                }
            }

            // close characteristic
            buffer = buffer.append(characteristicClose);
        }

        /**
         * Add Characteristic Query
         *
         * @param type  Type string
         * @param items Variable Key-Value entries list
         */
        public void addCharacteristicQuery(String type, T... items) {
            appendCharacteristicQuery(type, items, true);
        }

        /**
         * Add Document Characteristic
         *
         * @param type     Type string
         * @param items    Variable Key-Value entries list
         * @param children Variable Children list to be added to the document characteristic
         */
        public void addDocumentCharacteristic(String type, T[] items, CharacteristicBuilder... children) {
            // Starts a whole document; docClose closes both the characteristic and the document.
            appendDocumentCharacteristic(type, items, false);
            if (children != null && children.length > 0) {
                for (CharacteristicBuilder child : children) {
                    appendChild(child);
                }
            }

            // close characteristic and the document
            buffer = buffer.append(docClose);
        }

        public String toString() {
            return buffer.toString();
        }

    }


    public String toString() {
        return buffer.toString();
    }

    /**
     * Add Characteristic
     *
     * @param type  Type string
     * @param version version string
     * @param items Variable name-value entries list
     */
    public void addCharacteristic(String type, String version, G... items) {
        appendCharacteristicBody(type, version, items, true);
    }

    /**
     * Add Characteristic With Children
     *
     * @param type     Type string
     * @param version  version string
     * @param items    Variable name-value entries list
     * @param children Variable CharacteristicBuilder list
     */
    public void addCharacteristicWithChildren(String type, String version, G[] items, CharacteristicBuilder... children) {
        // The children are added while the characteristic is still open, then it is closed.
        appendCharacteristicBody(type, version, items, false);
        if (children != null && children.length > 0) {
            for (CharacteristicBuilder child : children) {
                appendChild(child);
            }
        }

        // close characteristic and document
        buffer = buffer.append(docClose);
    }
}
