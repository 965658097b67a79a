package com.lanrilor.admin.common;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import com.lanrilor.admin.motorolamx.xml.ProvisioningDoc.ProvisioningDocBuilder;

public class XmlUtils {

	/**
	 * Builds the document and writes it with Persister. Any failure, including in build(), returns
	 * null.
	 */
	public static String toXmlString(ProvisioningDocBuilder provisioningDocBuilder) {
		Logger.debug("MxXmlUtils", "getXMLRepresentation() called.");
		String result = null;
		Serializer serializer = new Persister();

		OutputStream outputStream = new ByteArrayOutputStream();
		try {
			Object doc = provisioningDocBuilder.build();
			serializer.write(doc, outputStream);
			// ByteArrayOutputStream.toString decodes with the platform default charset.
			result = outputStream.toString();
		} catch (Exception e) {
			Logger.verbose("MxXmlUtils", "Exception in getXMLRepresentation()", e);
		}
		return result;
	}

	/**
	 * <p>Checks if a CharSequence is empty (""), null or whitespace only.</p>
	 * <p/>
	 * <p>Whitespace is defined by {@link Character#isWhitespace(char)}.</p>
	 *
	 * <pre>
	 * XmlUtils.isBlank(null)      = true
	 * XmlUtils.isBlank("")        = true
	 * XmlUtils.isBlank(" ")       = true
	 * XmlUtils.isBlank("bob")     = false
	 * XmlUtils.isBlank("  bob  ") = false
	 * </pre>
	 *
	 * @param cs the CharSequence to check, may be null
	 * @return {@code true} if the CharSequence is null, empty or whitespace only
	 */
	public static boolean isBlank(CharSequence cs) {
		int strLen;
		// strLen is assigned only when cs is non-null, and it is reused by the loop.
		if (cs == null || (strLen = cs.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}


}
