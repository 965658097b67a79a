/*
 * Reads the XML that the MX framework returns for a submitted wap-provisioning document.
 * parseErrors turns a response into a Bundle holding Result, ReturnCode and, on failure, Reason,
 * and getParmValue pulls one parm's value attribute. verifyParms and fetchParmValue rely on
 * XmlUtil to compare the response with the submitted XML or to extract a ConfigParameter's value,
 * and they pass their logs through Logger.maskSensitive with CertificateManager.sensitiveKeys. All
 * methods are static and keep nothing between calls. parseErrors and getParmValue catch parser
 * exceptions, log them and return their default result.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.commands.CertificateManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResultParser {
    /**
     * Each tag name is used twice: as a substring for the quick error test and as an exact element
     * name while parsing.
     */
    private static String characteristicErrorTag = "characteristic-error";
    private static String parmErrorTag = "parm-error";
    private static String parmQueryErrorTag = "parm-query-error";
    private static String characteristicQueryErrorTag = "characteristic-query-error";
    private static String parmTag = "parm";

    /**
     * The Bundle keys are Result (boolean), ReturnCode (int, 0 on success, 1 otherwise) and Reason
     * (String, set only on failure).
     */
    public static Bundle parseErrors(String outXml) {

        Bundle bundle = new Bundle();
        boolean hasError = false;
        // Starts as failure; only the no-error branch overwrites both values, so null, empty,
        // errored or unparsable output all return ReturnCode 1.
        int returnCode = 1;
        bundle.putBoolean("Result", false);
        bundle.putInt("ReturnCode", returnCode);

        if (!TextUtils.isEmpty(outXml)) {
            // This is a plain substring test, so any of the four names anywhere in the text, even
            // inside an attribute value, sends the response down the error path; a response with
            // none of them counts as success without being parsed.
            if (outXml.contains(characteristicErrorTag)
                    || outXml.contains(parmErrorTag)
                    || outXml.contains(characteristicQueryErrorTag)
                    || outXml.contains(parmQueryErrorTag)) {
                hasError = true;
            }
            if (hasError) {
                StringBuilder reasonWriter = new StringBuilder();
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    // A null encoding lets the parser detect it from the bytes, which getBytes
                    // wrote as UTF-8.
                    parser.setInput(new ByteArrayInputStream(outXml.getBytes(StandardCharsets.UTF_8)), null);
                    int eventType = parser.getEventType();
                    String tagName;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName is null for non-tag events, but the name is compared only in the
                        // START_TAG and END_TAG cases, where it is set.
                        tagName = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                if (tagName.equals(characteristicErrorTag)) {
                                    // Example: <characteristic-error type="Clock" desc="bad"> adds
                                    // "<characteristic-error Clock=bad ; ". A missing attribute
                                    // appears as "null", because appending a null String writes
                                    // that text.
                                    reasonWriter.append("<").append(characteristicErrorTag)
                                            .append(" ").append(parser.getAttributeValue(null, "type"))
                                            .append("=").append(parser.getAttributeValue(null, "desc"))
                                            .append(" ; ");
                                } else if (tagName.equals(parmErrorTag)) {
                                    // The two parm kinds report the name attribute instead of type
                                    // and have no leading '<'.
                                    reasonWriter.append(parmErrorTag)
                                            .append(" ").append(parser.getAttributeValue(null, "name"))
                                            .append("=").append(parser.getAttributeValue(null, "desc"))
                                            .append(" ; ");
                                } else if (tagName.equals(characteristicQueryErrorTag)) {
                                    reasonWriter.append(characteristicQueryErrorTag)
                                            .append(" ").append(parser.getAttributeValue(null, "type"))
                                            .append("=").append(parser.getAttributeValue(null, "desc"))
                                            .append(" ; ");
                                } else if (tagName.equals(parmQueryErrorTag)) {
                                    reasonWriter.append(parmQueryErrorTag)
                                            .append(" ").append(parser.getAttributeValue(null, "name"))
                                            .append("=").append(parser.getAttributeValue(null, "desc"))
                                            .append(" ; ");
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                // Only characteristic-error adds a closing '>' and a newline, so
                                // parm-error entries nested inside it land between its '<' and
                                // '>'.
                                if (tagName.equals(characteristicErrorTag)) {
                                    reasonWriter.append(">").append("\n");
                                }
                                break;
                        }
                        // Text and other events fall through the switch unchanged, and next()
                        // moves on.
                        eventType = parser.next();
                    }
                    // When a tag name matched only as a substring and no error element exists,
                    // Reason is empty while Result stays false.
                    bundle.putString("Reason", reasonWriter.toString());
                    Logger.error("Error in output xml\n" + reasonWriter.toString());
                } catch (XmlPullParserException e) {
                    bundle.putString("Reason", "XmlPullParserException occurred while parsing the output xml");
                    Logger.error("XmlPullParserException occurred while parsing the output xml");
                } catch (IOException e) {
                    bundle.putString("Reason", "IOException occurred while parsing the output xml");
                    Logger.error("IOException occurred while parsing the output xml");
                }
            } else {
                // Only on this path do Result become true and ReturnCode 0, and Reason is left
                // unset.
                bundle.putBoolean("Result", true);
                returnCode = 0;
                bundle.putInt("ReturnCode", returnCode);
                Logger.debug("No errors in output xml\n" + outXml);
            }
        } else {
            // MxmsManager.submit returns null when it is not bound or the remote call fails, and
            // that null arrives here.
            bundle.putString("Reason", "Output XML was null; MXMS not bound successfully yet");
            Logger.error("Output XML was null; MXMS not bound successfully yet");
        }
        return bundle;
    }


    /**
     * Returns the value attribute of the last parm whose name matches, ignoring case. It returns
     * "" for empty output, for no match, or for a parse error before any match. A value found
     * before a parse error is kept, and a matching parm without a value attribute gives null.
     */
    public static String getParmValue(String outXml, String name) {
        String parmValue = "";
        if (!TextUtils.isEmpty(outXml)) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new ByteArrayInputStream(outXml.getBytes(StandardCharsets.UTF_8)), null);
                int eventType = parser.getEventType();
                String tagName;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // The tag test ignores case, unlike parseErrors, which needs the exact
                            // names.
                            if (tagName.equalsIgnoreCase(parmTag)) {
                                String attrValue = parser.getAttributeValue(null, "name");
                                if (attrValue.equalsIgnoreCase(name)) {
                                    // Later matches overwrite earlier ones: two parms named "Mode"
                                    // with values "1" then "2" return "2".
                                    parmValue = parser.getAttributeValue(null, "value");
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                        default:
                            break;
                    }
                    eventType = parser.next();
                }

            } catch (XmlPullParserException e) {
                Logger.error("XmlPullParserException occurred while parsing the xml");
            } catch (IOException e) {
                Logger.error("IOException occurred while parsing the xml");
            }
        } else {
            Logger.debug("No output XML");
        }
        return parmValue;
    }

    /**
     * True when parm.getValue() equals one of CertificateManager.sensitiveKeys.
     */
    private static boolean isSensitive(XmlUtil.ConfigParameter parm) {
        return Arrays.asList(CertificateManager.sensitiveKeys).contains(parm.getValue());
    }

    /**
     * Logs the extracted value at debug level unless isSensitive marks the parameter as sensitive.
     */
    private static void logParmValue(XmlUtil.ConfigParameter parm, String parmValue) {
        if(!isSensitive(parm)) {
            Logger.debug("Set parmValue was \"" + parmValue + "\"");
        }
    }

    // Verify results based on comparing submitted and output xml strings
    public static boolean verifyParms(String submittedXml, String outXml,
                                      XmlUtil.ConfigParameter... parms) {
        // Becomes true only when the response is non-empty, normalizes to non-null and
        // XmlUtil.xmlEquals finds it equal to the submitted XML; the parameter lookups afterwards
        // only log and never change the result.
        boolean success = false;
        if (!TextUtils.isEmpty(outXml)) {
            Logger.debug("outXml = " + Logger.maskSensitive(outXml, CertificateManager.sensitiveKeys));
            // fmtOutXml serves only as a null check and for logging; the comparison and extraction
            // below use the raw outXml.
            String fmtOutXml = XmlUtil.normalizeXml(outXml);
            if (fmtOutXml != null) {
                Logger.debug("fmtOutXml = " + Logger.maskSensitive(fmtOutXml, CertificateManager.sensitiveKeys));
                // submitted and result xml must be equivalent
                if (XmlUtil.xmlEquals(submittedXml, outXml)) {
                    Logger.info("Submitted and Result XML are Equivalent!");
                    success = true;

                    // check output xml for parm value and log
                    for (XmlUtil.ConfigParameter parm : parms) {
                        String parmValue = XmlUtil.extractValue(outXml, parm);
                        // A parameter missing from the response is skipped without affecting
                        // success.
                        if (parmValue != null) {
                            logParmValue(parm, parmValue);
                        }
                    }
                } else {
                    // the submitted and result xml are not the same - this is an error
                    Logger.debug("ERROR : fmtInXml = "
                            + Logger.maskSensitive(XmlUtil.normalizeXml(submittedXml), CertificateManager.sensitiveKeys));
                    Logger.debug("ERROR : fmtOutXml = " + Logger.maskSensitive(fmtOutXml, CertificateManager.sensitiveKeys));
                    Logger.error("ERROR : Submitted and Result XML are NOT Equivalent!");
                }
            } else {
                Logger.debug("No formatted XML");
            }
        } else {
            Logger.debug("No output XML");
        }
        return success;
    }

    // Fetch parm value from output xml string
    public static String fetchParmValue(String submittedXml, String outXml,
                                        XmlUtil.ConfigParameter... parms) {
        // Tries the parms in order and returns the first value XmlUtil.extractValue finds in
        // outXml. Each miss logs both normalized documents, and submittedXml is used only for that
        // logging. The result is null when nothing matches, when outXml is empty, or when
        // normalization returns null.
        if (!TextUtils.isEmpty(outXml)) {
            Logger.debug("outXml = " + Logger.maskSensitive(outXml, CertificateManager.sensitiveKeys));
            String fmtOutXml = XmlUtil.normalizeXml(outXml);
            if (fmtOutXml != null) {
                Logger.debug("fmtOutXml = " + Logger.maskSensitive(fmtOutXml, CertificateManager.sensitiveKeys));

                // check output xml for parm value and get
                for (XmlUtil.ConfigParameter parm : parms) {
                    String parmValue = XmlUtil.extractValue(outXml, parm);
                    if (parmValue != null) {
                        if (!isSensitive(parm)) {
                            Logger.debug("Fetched parmValue was \"" + parmValue + "\"");
                        }
                        // Sensitive values are still returned unchanged; only their debug log line
                        // is skipped.
                        return parmValue;
                    } else {
                        // parameter value not found in the output xml - this is an error
                        Logger.error("ERROR : Fetched parmValue was null");
                        Logger.debug("fmtInXml = " + Logger.maskSensitive(XmlUtil.normalizeXml(submittedXml), CertificateManager.sensitiveKeys));
                        Logger.debug("fmtOutXml = " + Logger.maskSensitive(fmtOutXml, CertificateManager.sensitiveKeys));
                    }
                }
            } else {
                Logger.debug("No formatted XML");
            }
        } else {
            Logger.debug("No output XML");
        }
        return null;
    }

}
