/*
 * Decides whether an installed package is signed by one of a fixed set of embedded Base64
 * certificates. isAuthorized fetches the package's signing certificate through the package
 * manager. For each trusted entry, it parses both certificates into X.509 public keys and compares
 * their encoded bytes, returning true on the first match. The helpers return null instead of
 * throwing when the package is missing or the bytes are not a valid certificate. The caller treats
 * that null as a failed check.
 */
package com.lanrilor.admin.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class AppSignatureVerifier {

    //Trusted public certificates
    String[] trustedCertificates = {
    "MIICUTCCAbqgAwIBAgIES2IHpTANBgkqhkiG9w0BAQUFADBtMRAwDgYDVQQGEwdVbmtub3duMRAwDgYDVQQIEwdVbmtub3duMRAwDgYDVQQHEwdVbmtub3duMREwDwYDVQQKEwhBaXJXYXRjaDEQMA4GA1UECxMHVW5rbm93bjEQMA4GA1UEAxMHVW5rbm93bjAeFw0xMDAxMjgyMTU0NDVaFw0zNzA2MTUyMTU0NDVaMG0xEDAOBgNVBAYTB1Vua25vd24xEDAOBgNVBAgTB1Vua25vd24xEDAOBgNVBAcTB1Vua25vd24xETAPBgNVBAoTCEFpcldhdGNoMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCb6dXyXFztqu+0UJrhhQ5JejJokKxntGLeJ/IiTxJzXYMqe13slO8bh5bSvOOCfHTTSakOeaI5E1jBAgs0+5v0s90VGKBkAHk+85/XpfuJarf8q66w7aIAc5FtB12SYONLLdCJXSVooOwmWY8bL16OWFH+RHm/gDf1hwXX4dEMjQIDAQABMA0GCSqGSIb3DQEBBQUAA4GBAFeiL6z869Z8JVJvdNGOLC05GnozgceBbxdL9gAIJvW5jZ/J9wRYQiJijhiXG3mhDluhXkncqaT0IA8gjFyoYRosKL3S6FN6cT+o4XdfwXjWNGzfJ88jiOd12QaUOC8WAhxOMPr5jYYg72f1+a2jcNu9CawhsDWt4HEjSccI7t/M"
    , "MIICXzCCAcigAwIBAgIETk17DjANBgkqhkiG9w0BAQUFADB0MQswCQYDVQQGEwJVUzEQMA4GA1UECBMHR2VvcmdpYTEQMA4GA1UEBxMHQXRsYW50YTESMBAGA1UEChMJQWlyLVdhdGNoMRQwEgYDVQQLEwtEZXZlbG9wbWVudDEXMBUGA1UEAxMOTWF0dGhldyBLZWVuZXIwHhcNMTEwODE4MjA1MDIyWhcNMzYwODExMjA1MDIyWjB0MQswCQYDVQQGEwJVUzEQMA4GA1UECBMHR2VvcmdpYTEQMA4GA1UEBxMHQXRsYW50YTESMBAGA1UEChMJQWlyLVdhdGNoMRQwEgYDVQQLEwtEZXZlbG9wbWVudDEXMBUGA1UEAxMOTWF0dGhldyBLZWVuZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAIB5jh+ow3KYVyibOaWBB7u86jod3BXQOhlt6rOYTI6NHExgpAxM+bEu1M+62BIk4NzHfHTEq0BQZ4aW0TBghZskeczB+10QX5mhihkPCHjjPF8W/eiiAafV7t4UvUyrCDl8NubwjKo0WVS4rdPwhkwXVVuB505Mur5Q9sfiyF6xAgMBAAEwDQYJKoZIhvcNAQEFBQADgYEAOir6ryoZmOy/nHevGzGRFuLmTGbTQcmSDuKDb/63P0hlUJE29zfRMgvPTcxL1Yn4HimTrpqqbnkw80ajDVxGAQs/n4zbowgPT8ugAWT1Be/CwGzU6ETZCpZuU91A5PSO8v1J8k3XRq1mDrEwoW5PI1ztOBQA88a+M4n97L3+2bA="};

    /**
     * Get public key from DER encodded certificate
     * @return PublicKey which can be used for verification
    */
    private PublicKey parsePublicKey(byte[] certBytes) {
        InputStream in;
        PublicKey publicKey = null;

        // Any parsing failure, such as bytes that are not a DER certificate, is logged at debug
        // level and leaves the result null.
        try {
            in = new ByteArrayInputStream(certBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Certificate cert = cf.generateCertificate(in);
            publicKey = cert.getPublicKey();

        } catch (Exception e) {
            Logger.debug("AppPermissionUtility Certificate converting public key issue " + e.toString(), e);
        }
        return publicKey;
    }

    /**
     * Get app signature from its package name.
     * @return signature
     */
    public byte[] getSignature(String packageName, PackageManager packageManager) {
        PackageInfo packageInfo;
        byte[] publicKey = null;
        try {
            // GET_SIGNATURES fills the signatures array. Only entry zero is read, so a package
            // with several signers is judged by its first signer alone.
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signature = packageInfo.signatures;
            // An unknown package throws NameNotFoundException and an empty array throws an index
            // exception; both are caught, so the method returns null.
            publicKey = signature[0].toByteArray();
        } catch (Exception e) {
            Logger.debug("AppPermissionUtility Certificate info extraction issue " + e.toString(), e);
        }
        return publicKey;
    }

    /**
     * Get app signature from its package name (Base64 encoded)
     * @return base64 encoded signature
     */
    public String getSignatureBase64(String packageName, PackageManager packageManager) {
        PackageInfo packageInfo;
        String base64Signature = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signature = packageInfo.signatures;
            // NO_WRAP keeps the Base64 output on one line with no trailing newline, so it can be
            // stored or compared as a single string.
            base64Signature = Base64.encodeToString(signature[0].toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.debug("AppPermissionUtility Certificate info extraction issue " + e.toString(), e);
        }
        return base64Signature;
    }

    /**
     * Verify if app is from trusted request source.
     * @return boolean
     */
    public boolean isAuthorized(String packageName, PackageManager packageManager) {

        Logger.verbose("AppPermissionUtility checking for package name " + packageName);
        byte[] signature = getSignature(packageName, packageManager);
        // A null signature, from a missing package or a failed lookup, skips the loop and falls
        // through to false.
        if (signature != null) {
            //compare signatures
            for (String certificate: trustedCertificates)
            {
                byte[] decodedSignature = Base64.decode(certificate, Base64.DEFAULT);
                // A trusted entry that fails to parse is skipped, and the loop moves on to the
                // next one.
                PublicKey releaseCert = parsePublicKey(decodedSignature);
                if(releaseCert != null) {
                    Logger.verbose("AppPermissionUtility base decoded");
                    // The app's certificate is parsed again on each pass, although the result does
                    // not depend on the loop variable.
                    PublicKey appCert = parsePublicKey(signature);
                    if (appCert == null) {
                        // If the app's own bytes do not parse, no trusted entry can match, so the
                        // loop stops early and the method returns false.
                        break;
                    }
                    // Only the encoded public keys are compared, not whole certificates, so a
                    // certificate reissued over the same key pair still matches.
                    if (Arrays.equals(releaseCert.getEncoded(), appCert.getEncoded())) {
                        Logger.verbose("AppPermissionUtility appKey match");
                        return true;
                    }
                }
            }
        }
        // Reached on every non-match path: no signature, an unparsable app certificate, or no
        // trusted key equal to the app's.
        Logger.debug("AppPermissionUtility appKey does not match");
        Logger.error("unauthorized access");

        return false;
    }
}
