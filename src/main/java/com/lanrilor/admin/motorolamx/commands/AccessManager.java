/*
 * Builds provisioning XML for the AccessMgr characteristic, submits it through the MxmsManager
 * singleton and checks the reply with ResultParser.verifyParms against chosen parameter names. Two
 * builders are used: ProvisioningDocBuilder with Characteristic and Param objects for the
 * whitelist methods, and WapDocBuilder with key/value Pairs for adding and deleting packages.
 * allowRMPackage and allowPermissionAccess first compare the MX version reported by MxmsManager
 * with a minimum. They then map the selected RM agent packages to their stored certificate strings
 * and hand off to the matching whitelist method. Each call builds and submits its own document;
 * the only shared state is the constant fields.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.AppConstants;
import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.XmlUtils;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.xml.Characteristic;
import com.lanrilor.admin.motorolamx.xml.Param;
import com.lanrilor.admin.motorolamx.xml.ProvisioningDoc.ProvisioningDocBuilder;

import java.util.Arrays;
import java.util.HashMap;

/**
 * ZEBRA AccessManager - constructs xml input, calls into ZEBRA SDK and constructs result according to that
 * output
 */
@SuppressWarnings({"SpellCheckingInspection", "GenericPrimitiveClass"})
public class AccessManager
{
    // Besides logging, this value is the characteristic type and the ConfigParameter name in the
    // whitelist checks, so changing it changes the XML that is sent and verified.
    private final String logTag = "AccessMgr";

    // Used by deletePackages as the AddPackagesAction value, not as an operation mode.
    private final String defaultOperationMode = "0";

    // Appended to both the add and delete documents, after the action parameters.
    private final Pair<String, String> addPackagesAllowXml =
        new Pair<String, String>("AddPackagesActionAllowXML", "1");

    // Package name sent with AddPackageNamesAllowXML in both the add and delete documents.
    private final Pair<String, String> addPackageNamesAllowXml =
            new Pair<String, String>("AddPackageNamesAllowXML", "com.lanrilor.admin.motorolamx");

    // These names appear both in the XML built here and in the ConfigParameters passed to
    // verifyParms, so the two uses must stay in step.
    private final String serviceAccessActionKey = "ServiceAccessAction";
    private final String serviceIdentifierKey = "ServiceIdentifier";
    private final String callerPackageNameKey = "CallerPackageName";
    private final String callerSignatureKey = "CallerSignature";

    // Package keys looked up in packagesMap by rmPackageSignatures; each is paired with the
    // certificate string that follows.
    private final String rmAgentPackageName = "com.lanrilor.rm.agent";
    private final String rmAgentCloudPackageName = "com.lanrilor.rm.agent.cloud";

    // Sent as the CallerSignature or PermissionAccessSignature value for rmAgentPackageName.
    private final String rmAgentCertificate = "MIID8zCCAtugAwIBAgIJBgkThPIDrSgOMA0GCSqGSIb3DQEBCwUAMIGSMQswCQYDVQQG"
            + "EwJVUzELMAkGA1UECAwCTlkxEzARBgNVBAcMCkhvbHRzdmlsbGUxETAPBgNVBAoMCFpJSCBDb3JwMSQwIgYDVQQL"
            + "DBtFbnRlcnByaXNlIE1vYmlsZSBDb21wdXRpbmcxKDAmBgNVBAMMH1plYnJhIEFuZHJvaWQgUmVtb3RlIENvbnRy"
            + "b2wgQ0EwHhcNMTYxMDA2MTUxODIyWhcNMjYxMDA0MTUxODIyWjBiMQswCQYDVQQGEwJVUzELMAkGA1UECBMCTkox"
            + "FzAVBgNVBAoTDkFldGhlclBhbCBJbmMuMRQwEgYDVQQLEwtFbmdpbmVlcmluZzEXMBUGA1UEAxMOQWV0aGVyUGFs"
            + "IEluYy4wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC+WKP3hbMz9rcjyTahdr9TyhOxfSDlE8oqdmP0"
            + "HvUCwL0nQj1NjNEgQR8b6VWpycbXQVCcJ6LQgl6MGauSZ6Sm7y4YBNXWx7NboNRa64+cD18zxN6WsGnW0MYI1fea"
            + "L3Sx53VejHZaxd6SJHghqhVu+vBJjlKLljEPBmEzFMq+pOJfr0Bc/mrfBbzstF6pcLuIf28gY2OWjLYwF9WCGSKU"
            + "LYC+kjZ4DSWTVMc3bo4IMOFl1wIGooDSJigRjnMaVpRkEjxjrbhYdUOjRII0QVHoOkELrqjqT5QIcKBjMHes4cqb"
            + "RTeQ7szSRuU0vDcDBxcatEKi54oZYmapuIpzhzAbAgMBAAGjezB5MAkGA1UdEwQCMAAwLAYJYIZIAYb4QgENBB8W"
            + "HU9wZW5TU0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBQetgDJ77xp5zipRbdS1GwSLXbnJDAfBgNV"
            + "HSMEGDAWgBQRhJ/yyeWPxLAMu2SMYfdBzwpiHTANBgkqhkiG9w0BAQsFAAOCAQEAs/KwawT98iI7eVw6ZNmFvXPr"
            + "RxUeFxCi2QwKUVZVupjLKXxoMorZtNH+3PBHv0j7esFub6tRyce00254HO8NSYex+5KXKg9XiCg3PTi1ZzLtr7aq"
            + "qs74MAuo9Xw00FS/9AF+cDykxhtpLJMmAXfpq++TI0XVVnm87X65V7by8/jrAlTLzHOPTY22O06n+96oRn7r5GNq"
            + "pT5GXBVPJx577FJ5jRdW7phBB/H3GXark7HDU+PBiHTJAYLjAXMfo6+ysdjNWRfQvTq8B23E6oRWWhANnuu3iu0a"
            + "zMxAjggaV0H51+ifERpYHZzq3y14T72tPxzU7D7AQ7/HquLKOTJgFA==";

    // Sent as the CallerSignature or PermissionAccessSignature value for rmAgentCloudPackageName.
    private final String rmAgentCloudCertificate = "MIID+zCCAuOgAwIBAgIJBgkThPIDrSgRMA0GCSqGSIb3DQEBCwUAMIGSMQswCQYDVQQG"
            + "EwJVUzELMAkGA1UECAwCTlkxEzARBgNVBAcMCkhvbHRzdmlsbGUxETAPBgNVBAoMCFpJSCBDb3JwMSQwIgYDVQQL"
            + "DBtFbnRlcnByaXNlIE1vYmlsZSBDb21wdXRpbmcxKDAmBgNVBAMMH1plYnJhIEFuZHJvaWQgUmVtb3RlIENvbnRy"
            + "b2wgQ0EwHhcNMTkwNjEwMTIyNDU4WhcNNDQwNjAzMTIyNDU4WjBqMQswCQYDVQQGEwJVUzELMAkGA1UECAwCTkox"
            + "FzAVBgNVBAoMDkFldGhlclBhbCBJbmMuMRQwEgYDVQQLDAtFbmdpbmVlcmluZzEfMB0GA1UEAwwWQWV0aGVyUGFs"
            + "IEluY29ycG9yYXRlZDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAL5Yo/eFszP2tyPJNqF2v1PKE7F9"
            + "IOUTyip2Y/Qe9QLAvSdCPU2M0SBBHxvpVanJxtdBUJwnotCCXowZq5JnpKbvLhgE1dbHs1ug1Frrj5wPXzPE3paw"
            + "adbQxgjV95ovdLHndV6MdlrF3pIkeCGqFW768EmOUouWMQ8GYTMUyr6k4l+vQFz+at8FvOy0Xqlwu4h/byBjY5aM"
            + "tjAX1YIZIpQtgL6SNngNJZNUxzdujggw4WXXAgaigNImKBGOcxpWlGQSPGOtuFh1Q6NEgjRBUeg6QQuuqOpPlAhw"
            + "oGMwd6zhyptFN5DuzNJG5TS8NwMHFxq0QqLnihliZqm4inOHMBsCAwEAAaN7MHkwCQYDVR0TBAIwADAsBglghkgB"
            + "hvhCAQ0EHxYdT3BlblNTTCBHZW5lcmF0ZWQgQ2VydGlmaWNhdGUwHQYDVR0OBBYEFB62AMnvvGnnOKlFt1LUbBIt"
            + "duckMB8GA1UdIwQYMBaAFBGEn/LJ5Y/EsAy7ZIxh90HPCmIdMA0GCSqGSIb3DQEBCwUAA4IBAQAGLrLp78Po7scw"
            + "8LPkxPVMOrW1etlvBH7WyXYQcp4gBybvRJ2vz+Xm42JVVyBSCEZ4jrr5NXBh4qmV9CeH8ZWubuRhS+FBmiJ1mRMz"
            + "ro2aFFWnVQPeq4id2nnGsgxL0pmRHk2/+T7HcJ6VNVaUm+K2ivcOeNsD4ts2c3Y7v84Jl78dmHCmcQv2Feq9c1RJ"
            + "qVXqAFqbXCGt5pfKzNYPUKSpd4hJW4BfHpuJr59gPkz77jb4yD9k3d0XQOFzzOlBYGDRj+jbFp0NCYDAevaiJK/s"
            + "Pwid23fKD8DP7tUOXNUWzNRli1TmVx043pd9EOjb6Y+cs4ex+KqsH+bh8mcxZnqC";

    // Parameter names for the per-package characteristics built by whitelistPermissionAccess.
    private final String permissionAccessActionKey = "PermissionAccessAction";
    private final String permissionAccessPermissionNameKey = "PermissionAccessPermissionName";
    private final String permissionAccessPackageNameKey = "PermissionAccessPackageName";
    private final String permissionAccessSignatureKey = "PermissionAccessSignature";

    public AccessManager()
    {
    }

    /**
     * Whitelist package names in AccessMgr service.
     *
     * @param packagesAndSigs - package names mapped to their signatures.
     * @param serviceIdentifier - the service to be whitelisted in
     * @param accessVersion - the AccessMgr version
     * @return true if management layer call was successful, false if not.
     */
    public boolean whitelistRmPackages(HashMap<String, String> packagesAndSigs, String serviceIdentifier, String accessVersion)
    {
        // Key order follows HashMap iteration, which is unspecified, so the per-package
        // characteristics may come out in any order. An empty map gives an empty array, and only
        // the service characteristic is sent.
        String[] packages = packagesAndSigs.keySet().toArray(new String[packagesAndSigs.size()]);

        boolean result = false;

        if (packages == null)
        {
            Logger.verbose(logTag, "whitelistRMPackage: requested are NULL");
        }
        else
        {
            Logger.debug(logTag, "whitelistRMPackage: requested packages : " + Arrays.toString(packages));

            // The same OperationMode 1 Param is shared by the leading service characteristic and
            // every per-package one.
            Param p = new Param("OperationMode", "1");
            Param serviceParam  = new Param(serviceIdentifierKey, serviceIdentifier);
            ProvisioningDocBuilder provisioningDoc = new ProvisioningDocBuilder();
            // The first characteristic carries ServiceAccessAction 1 for the service alone, ahead
            // of any package entries.
            Characteristic charac = new Characteristic
                .CharacteristicBuilder()
                .setVersion(accessVersion)
                .setType(logTag)
                .addParam(p)
                .addParam(new Param(serviceAccessActionKey, "1"))
                .addParam(serviceParam)
                .build();

            provisioningDoc.addCharacteristic(charac);

            for(String pkg : packages)
            {
                // Each package gets its own characteristic with ServiceAccessAction 4 plus its
                // name and the signature the map holds for it.
                charac = new Characteristic
                    .CharacteristicBuilder()
                    .setVersion(accessVersion)
                    .setType(logTag)
                    .addParam(p)
                    .addParam(new Param(serviceAccessActionKey, "4"))
                    .addParam(serviceParam)
                    .addParam(new Param(callerPackageNameKey, pkg))
                    .addParam(new Param(callerSignatureKey, packagesAndSigs.get(pkg)))
                    .build();

                provisioningDoc.addCharacteristic(charac);
            }

            String stageRmInput = XmlUtils.toXmlString(provisioningDoc);
            Logger.debug(logTag, "whitelistRMPackages: input XML = " + stageRmInput);

            String stageRmOutput =
                MxmsManager.getInstance().submit(stageRmInput);

            // Only OperationMode, ServiceAccessAction and ServiceIdentifier are checked, so
            // package names and signatures play no part in the returned result.
            result = ResultParser.verifyParms(stageRmInput, stageRmOutput,
                new ConfigParameter(logTag, "OperationMode"),
                new ConfigParameter(logTag, serviceAccessActionKey),
                new ConfigParameter(logTag, serviceIdentifierKey));
        }

        return result;
    }

    /**
     * Delete packages via the AccessMgr service.
     * @param packageNames - package names to delete.
     *
     * @return true if the submitted parameters were verified in the result
     */
    public boolean deletePackages(final String[] packageNames)
    {
        // Example: {"a.b", "c.d"} becomes "a.b,c.d", which is sent as the single
        // DeletePackageNames value.
        final String packages = TextUtils.join(",", packageNames);
        final String operationMode = "2";
        final String deletePackagesActionValue = "1";
        final Pair<String, String> operationModeElem = new Pair<String, String>("OperationMode", operationMode);
        final Pair<String, String> deletePackagesActionElem = new Pair<String, String>("DeletePackagesAction", deletePackagesActionValue);
        final Pair<String, String> deletePackageNamesElem = new Pair<String, String>("DeletePackageNames", packages);
        final Pair<String, String> addPackagesActionElem = new Pair<String, String>("AddPackagesAction", defaultOperationMode);
        // The version is fixed here rather than passed in by the caller, unlike the whitelist
        // methods.
        final String accessVersion = "4.3";
        final String deletePackagesInput;

        WapDocBuilder<Pair<String, String>> deletePackagesDocBuilder = new WapDocBuilder<Pair<String, String>>();

        // All seven pairs go into one AccessMgr characteristic; the last two come from the shared
        // allow-XML fields.
        deletePackagesDocBuilder.addCharacteristic(logTag, accessVersion,
            operationModeElem, deletePackagesActionElem, deletePackageNamesElem,
            addPackagesActionElem, addPackagesAllowXml, addPackageNamesAllowXml);
        deletePackagesInput = deletePackagesDocBuilder.toString();
        Logger.debug(deletePackagesInput);

        final String deletePackagesOutput = MxmsManager.getInstance().submit(deletePackagesInput);

        // The literal "AccessMgr" matches logTag, which serves as the characteristic type above.
        return ResultParser.verifyParms(deletePackagesInput, deletePackagesOutput,
            new ConfigParameter("AccessMgr", "OperationMode"),
            new ConfigParameter("AccessMgr", "DeletePackagesAction"),
            new ConfigParameter("AccessMgr", "DeletePackageNames"));
    }

    /**
     * Add packages via the AccessMgr service.
     *
     * @param packageNames - package names to add.
     * @param numSecondsToReboot - value sent as the OperationMode parameter
     * @return true if the submitted parameters were verified in the result
     */
    public boolean addPackages(String[] packageNames, String numSecondsToReboot)
    {
        // Example: {"a.b", "c.d"} becomes "a.b,c.d", which is sent as the single AddPackageNames
        // value.
        final String packages = TextUtils.join(",", packageNames);
        final String deletePackagesActionValue = "0";
        final String addPackagesActionValue = "1";
        final String version = "4.3";
        // The caller's string is sent unchanged as OperationMode; deletePackages puts "2" in the
        // same slot.
        final Pair<String, String> addPackagesOperationMode = new Pair<String, String>("OperationMode", numSecondsToReboot);
        final Pair<String, String> deletePackagesActionElem = new Pair<String, String>("DeletePackagesAction", deletePackagesActionValue);
        final Pair<String, String> addPackagesActionElem = new Pair<String, String>("AddPackagesAction", addPackagesActionValue);
        final Pair<String, String> addPackagesNamesElem = new Pair<String, String>("AddPackageNames", packages);
        final String stageAddInput;

        WapDocBuilder<Pair<String, String>> stageAddDocBuilder = new WapDocBuilder<Pair<String, String>>();

        stageAddDocBuilder.addCharacteristic(logTag, version, addPackagesOperationMode,
            deletePackagesActionElem, addPackagesActionElem, addPackagesNamesElem,
            addPackagesAllowXml, addPackageNamesAllowXml);
        stageAddInput = stageAddDocBuilder.toString();
        Logger.debug(stageAddInput);

        final String stageAddOutput = MxmsManager.getInstance().submit(stageAddInput);

        // Checks OperationMode, AddPackagesAction and AddPackageNames in the reply; the allow-XML
        // pairs are not checked.
        return ResultParser.verifyParms(stageAddInput, stageAddOutput,
            new ConfigParameter("AccessMgr", "OperationMode"),
            new ConfigParameter("AccessMgr", "AddPackagesAction"),
            new ConfigParameter("AccessMgr", "AddPackageNames"));
    }

    /**
     * Whitelist package names in AccessMgr service for runtime permissions.
     *
     * @param metaData  - names of packages to be whitelisted with their corresponding signatures
     * @param permissionName  - name of permission to whitelist for applications specified in metaData
     * @param minimumSupportedVersion  - minimum supported version
     * @return true if management layer call was successful, false if not.
     */
    public boolean whitelistPermissionAccess(HashMap<String, String> metaData, String permissionName, String minimumSupportedVersion)
    {
        // The same unspecified HashMap order as in whitelistRmPackages applies to the
        // characteristics built below.
        String[] packages = metaData.keySet().toArray(new String[metaData.size()]);

        boolean result = false;

        if (packages == null)
        {
            Logger.verbose(logTag, "whitelistRMPackage: requested are NULL");
        }
        else
        {
            Logger.debug(logTag, "whitelistRMPackage: requested packages : " + Arrays.toString(packages));
            Logger.info(logTag, "whitelistRMPackages for Zebra supported permission access, builidng input XML");

            Param permissionNameParam  = new Param(permissionAccessPermissionNameKey, permissionName);
            ProvisioningDocBuilder provisioningDoc = new ProvisioningDocBuilder();

            // Only installed packages get a characteristic. If none is installed, the submitted
            // document holds no characteristics.
            AppManager appManager = new AppManager();
            for (String packageName : packages)
            {
                if (appManager.isPackageInstalled(packageName))
                {
                    // minimumSupportedVersion doubles as the characteristic version. Unlike
                    // whitelistRmPackages, there is no OperationMode and no leading service-level
                    // characteristic.
                    Characteristic charac = new Characteristic
                            .CharacteristicBuilder()
                            .setVersion(minimumSupportedVersion)
                            .setType(logTag)
                            .addParam(new Param(permissionAccessActionKey, "1"))
                            .addParam(permissionNameParam)
                            .addParam(new Param(permissionAccessPackageNameKey, packageName))
                            .addParam(new Param(permissionAccessSignatureKey, metaData.get(packageName)))
                            .build();

                    provisioningDoc.addCharacteristic(charac);
                }
            }

            String permissionAccessInput = XmlUtils.toXmlString(provisioningDoc);
            Logger.debug(logTag, "whitelistRMPackages: input XML = " + permissionAccessInput);

            String permissionAccessOutput = MxmsManager.getInstance().submit(permissionAccessInput);
            Logger.debug(logTag, "whitelistRMPackages: out XML = " + permissionAccessOutput);

            // Only the action and the permission name are checked; package names and signatures
            // are not.
            result = ResultParser.verifyParms(permissionAccessInput, permissionAccessOutput,
                    new ConfigParameter(logTag, permissionAccessActionKey),
                    new ConfigParameter(logTag, permissionAccessPermissionNameKey));
        }

        return result;
    }

    /**
     * Whitelists, in the AccessMgr service named by serviceIdentifier, the RM agent packages that
     * packagesMap marks true, each with its certificate. Nothing is submitted when the MX version
     * is below minimumVersion.
     *
     * @param packagesMap - RM agent package names mapped to whether they are to be whitelisted
     * @param serviceIdentifier - the service to be whitelisted in
     * @param minimumVersion - the lowest MX version that has the service, also the AccessMgr version
     * @return true if management layer call was successful, false if not.
     */
    public boolean allowRMPackage(HashMap<String, Boolean> packagesMap, String serviceIdentifier, String minimumVersion)
    {
        // The version gate runs first, so nothing reaches MxmsManager.submit on an older MX; to
        // the caller, this false looks the same as a failed submission.
        if (!isMxVersionSupported(minimumVersion))
            return false;
        // Example: {rm.agent: true, rm.agent.cloud: false} yields only the agent entry, so exactly
        // one package characteristic follows the service one.
        return whitelistRmPackages(rmPackageSignatures(packagesMap), serviceIdentifier, minimumVersion);
    }

    /**
     * Whitelists the RM agent packages that packagesMap marks true, each with its certificate, for
     * the runtime permission permissionName. Nothing is submitted when the MX version is below
     * minimumVersion.
     *
     * @param packagesMap - RM agent package names mapped to whether they are to be whitelisted
     * @param permissionName - name of permission to whitelist for those packages
     * @param minimumVersion - the lowest MX version that supports it
     * @return true if management layer call was successful, false if not.
     */
    public boolean allowPermissionAccess(HashMap<String, Boolean> packagesMap, String permissionName, String minimumVersion)
    {
        // Same version gate as allowRMPackage; on failure no document is built or submitted.
        if (!isMxVersionSupported(minimumVersion))
            return false;
        return whitelistPermissionAccess(rmPackageSignatures(packagesMap), permissionName, minimumVersion);
    }

    private boolean isMxVersionSupported(String minimumVersion)
    {
        // Compares the version string MxmsManager reports with minimumVersion through
        // AppConstants.isVersionCompatible. The log line is the only side effect.
        boolean supported = AppConstants.isVersionCompatible(MxmsManager.getInstance().getVersion(), minimumVersion);
        if (!supported)
            Logger.info(logTag, "MX version is below " + minimumVersion + ", not whitelisting");
        return supported;
    }

    // Keys other than the two RM agent names are ignored. A missing key, or a null or false value,
    // leaves that package out; Boolean.TRUE.equals avoids unboxing a null.
    private HashMap<String, String> rmPackageSignatures(HashMap<String, Boolean> packagesMap)
    {
        HashMap<String, String> packagesAndSigs = new HashMap<String, String>();
        if (Boolean.TRUE.equals(packagesMap.get(rmAgentPackageName)))
            packagesAndSigs.put(rmAgentPackageName, rmAgentCertificate);
        if (Boolean.TRUE.equals(packagesMap.get(rmAgentCloudPackageName)))
            packagesAndSigs.put(rmAgentCloudPackageName, rmAgentCloudCertificate);
        return packagesAndSigs;
    }
}
