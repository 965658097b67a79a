/*
 * Stages certificate files on the device and installs or removes certificates through MX CertMgr
 * documents. A caller typically writes the bytes with writeCertDataToFile, then calls
 * installCertificate with the path from getCertFilePath, and both derive the file name from
 * getCertExtension in the same way. certTypeCode turns a file name into the CertType code that
 * installCertificate sends. Install documents are logged with the values of sensitiveKeys masked,
 * but the unmasked document is what gets submitted.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CertificateManager {
    /**
     * Keys whose values Logger.maskSensitive hides before installCertificate logs its document.
     */
    public static final String[] sensitiveKeys = {"PrivateKeyPassword", "PasswordClear", "PassphraseWPAClear", "PassphraseWEPClear", "HeeMmmQrl39Rxgod", "HepDqcInt508Fbcwq"};
    private final String tag = "CertMgr";

    /**
     * Matches substrings anywhere in the lowercased name, not just the extension, and tests them
     * in this order. A name containing both "cert" and "pfx" therefore gets 5 or 6. A name that
     * matches nothing returns "".
     */
    public String certTypeCode(String fileName, boolean isCA) {
        String certType = "";

        /*
        Possible Cert Type values:
          5 used for non-CA certificates
            with 'cert' or 'pem' extensions
          6 used with CA cert using the 'cert' or 'pem' extensions
          8 used with 'pfx' certificate
          9 used with 'p12' certificate
         10 used with 'pkcs12' certificate
        */

        if (fileName.toLowerCase().contains("cert") || fileName.toLowerCase().contains("pem")) {
            certType = isCA ? "6" : "5";
        } else if (fileName.toLowerCase().contains("pfx")) {
            certType = "8";
        } else if (fileName.toLowerCase().contains("p12")) {
            certType = "9";
        } else if (fileName.toLowerCase().contains("pkcs12")) {
            certType = "10";
        }
        return certType;
    }

    /**
     * Removes any existing file first so no old bytes remain. Errors are only logged, so the
     * caller cannot tell whether the write succeeded.
     */
    public void writeCertDataToFile(byte[] data, String fileName) {
        FileOutputStream fos = null;
        try {
            String filePath = getCertFilePath(fileName);
            File certFile = new File(filePath);
            certFile.delete();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Before N, the file goes into the app's private files directory under the same
                // AwCert name that getCertFilePath builds with getFilesDir().
                fos = MotorolaMXServiceApp.getAppContext().openFileOutput("AwCert" + getCertExtension(fileName), Context.MODE_PRIVATE);
            } else {
                File targetFile = new File(filePath);
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                // Clears read permission for everyone, then grants it back to the owner only, so
                // the file ends up readable by its owner alone.
                targetFile.setReadable(false, false);
                targetFile.setReadable(true, true);
                fos = new FileOutputStream(targetFile);
            }
            // If creating the file failed, the FileOutputStream constructor throws and the error
            // is logged by the catch blocks below.
            fos.write(data);
        } catch (FileNotFoundException e) {
            Logger.error("FileNotFoundException in writeCertDataToFile() method ");
        } catch (IOException ioe) {
            Logger.error("IOException in writeCertDataToFile() method ");
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.error("IOException while closing FileOutputStream in writeCertDataToFile() method ");
                }
            }
        }
    }

    public boolean deleteCertificate() {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        // CertAction "3" takes no cert-details child and no alias.
        wapDocBuilder.addCharacteristic(tag, "4.2",
                new Pair[]{new Pair<String, String>("CertAction", "3")});
        final String data = wapDocBuilder.toString();
        Logger.debug(data);
        final String response = MxmsManager.getInstance().submit(data);

        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "CertAction"));
    }

    public boolean removeCertificate(String certificateAlias) {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();

        WapDocBuilder.CharacteristicBuilder certDetailsBuilder = wapDocBuilder.new CharacteristicBuilder();
        // CertAction "2" removes the certificate named by the alias in the cert-details child.
        certDetailsBuilder.addCharacteristic("cert-details", new Pair[]{
                new Pair<String, String>("CertAlias", certificateAlias)});

        wapDocBuilder.addCharacteristicWithChildren(tag, "4.2",
                new Pair[]{new Pair<String, String>("CertAction", "2")},
                new WapDocBuilder.CharacteristicBuilder[]{certDetailsBuilder}
        );
        final String data = wapDocBuilder.toString();
        Logger.debug(data);
        final String response = MxmsManager.getInstance().submit(data);

        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "CertAction"),
                new ConfigParameter(tag, "CertAlias"));
    }

    public boolean installCertificate(
            String alias,
            String certFileName,
            String certType,
            boolean isNewCACert,
            String password
    ) {
        // A non-empty password is what marks a certificate as a client certificate and adds
        // PrivateKeyPassword. A null or empty password leaves it out.
        boolean isClientCert = !TextUtils.isEmpty(password);
        WapDocBuilder wapDocBuilder = new WapDocBuilder();

        WapDocBuilder.CharacteristicBuilder certDetailsBuilder = wapDocBuilder.new CharacteristicBuilder();
        if (!isClientCert) {
            // CertMethod "2" is sent with a file name, and the key is CertFileCA for a new CA
            // certificate and CertFileClient otherwise. Both branches send CertAdjustClock
            // "false".
            certDetailsBuilder.addCharacteristic("cert-details", new Pair[]{
                    new Pair<String, String>("CertAlias", alias),
                    new Pair<String, String>("CertType", certType),
                    new Pair<String, String>("CertMethod", "2"),
                    new Pair<String, String>(isNewCACert ? "CertFileCA" : "CertFileClient", certFileName),
                    new Pair<String, String>("CertAdjustClock", "false")
            });
        } else {
            certDetailsBuilder.addCharacteristic("cert-details", new Pair[]{
                    new Pair<String, String>("CertAlias", alias),
                    new Pair<String, String>("CertType", certType),
                    new Pair<String, String>("CertMethod", "2"),
                    new Pair<String, String>(isNewCACert ? "CertFileCA" : "CertFileClient", certFileName),
                    new Pair<String, String>("PrivateKeyPassword", password),
                    new Pair<String, String>("CertAdjustClock", "false")
            });
        }

        wapDocBuilder.addCharacteristicWithChildren(tag, "4.2",
                new Pair[]{new Pair<String, String>("CertAction", "1")},
                new WapDocBuilder.CharacteristicBuilder[]{certDetailsBuilder}
        );
        final String data = wapDocBuilder.toString();
        // Only the log copy is masked; the full document, password included, is what gets
        // submitted.
        final String maskedData = Logger.maskSensitive(data, sensitiveKeys);
        Logger.debug(maskedData);
        final String response = MxmsManager.getInstance().submit(data);
        // Verifies exactly the parameters that were sent, so the password is checked only for
        // client certificates.
        if (!isClientCert) {
            return ResultParser.verifyParms(data, response,
                    new ConfigParameter(tag, "CertAction"),
                    new ConfigParameter(tag, "CertAlias"),
                    new ConfigParameter(tag, "CertType"),
                    new ConfigParameter(tag, "CertMethod"),
                    new ConfigParameter(tag, isNewCACert ? "CertFileCA" : "CertFileClient"),
                    new ConfigParameter(tag, "CertAdjustClock")
            );
        } else {
            return ResultParser.verifyParms(data, response,
                    new ConfigParameter(tag, "CertAction"),
                    new ConfigParameter(tag, "CertAlias"),
                    new ConfigParameter(tag, "CertType"),
                    new ConfigParameter(tag, "CertMethod"),
                    new ConfigParameter(tag, isNewCACert ? "CertFileCA" : "CertFileClient"),
                    new ConfigParameter(tag, "PrivateKeyPassword"),
                    new ConfigParameter(tag, "CertAdjustClock")
            );
        }
    }

    /**
     * Below N, the path is the app's files directory joined with "AwCert" and the extension. From
     * N on, it is the fixed path under /data/tmp/public that writeCertDataToFile writes to.
     */
    public String getCertFilePath(String certFileName) {
        String filePath;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            filePath = MotorolaMXServiceApp.getAppContext().getFilesDir() + File.separator + "AwCert" + getCertExtension(certFileName);
        } else {
            filePath = "/data/tmp/public/AwCert" + getCertExtension(certFileName);
        }
        return filePath;
    }

    /**
     * Only "cert" and "pfx" get an extension. A name such as "x.p12" or "x.pem" without "cert"
     * gives "", so the file is named just AwCert.
     */
    public String getCertExtension(String certFileName) {
        String certExtension = "";
        if (certFileName.toLowerCase().contains("cert")) {
            certExtension = ".pem";
        } else if (certFileName.toLowerCase().contains("pfx")) {
            certExtension = ".pfx";
        }

        return certExtension;
    }
}
