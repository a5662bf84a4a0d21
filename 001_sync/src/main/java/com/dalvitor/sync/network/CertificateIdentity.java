/*
 * Builds a server-side TLS socket factory from a PKCS12 (.p12) certificate bundle held as an input
 * stream together with its passphrase. The static factories get the bytes from a byte array, a
 * classpath stream, a file or an HTTP GET, and all of them end in fromP12Data. There the bytes are
 * wrapped in an in-memory stream. newSSLSocketFactory() then loads that stream into a KeyStore and
 * uses the store for both the key managers and the trust managers of one TLS SSLContext.
 */
package com.dalvitor.sync.network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import juno.http.HttpRequest;
import juno.http.HttpResponse;
import juno.io.IOUtils;

@SuppressWarnings("ClassCanBeRecord")
public class CertificateIdentity {
    /**
     * Read by KeyStore.load in loadKeyStore, which consumes it from its current position; the
     * static factories always supply a fresh ByteArrayInputStream.
     */
    public final InputStream p12;
    public final char[] passphrase;

    public CertificateIdentity(InputStream p12, char[] passphrase) {
        this.p12 = p12;
        this.passphrase = passphrase;
    }

    /**
     * Both the IOException and the CertificateException are rethrown as the same types with added
     * context, so callers that catch the original types still catch them.
     */
    public KeyStore loadKeyStore() throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            keyStore.load(p12, passphrase);
            return keyStore;
        } catch (IOException e) {
            throw new IOException("Failed to load PKCS12 keystore — wrong passphrase or corrupted .p12 file. " + e.getMessage(), e);
        } catch (CertificateException e) {
            throw new CertificateException("Certificate in .p12 file could not be loaded: " + e.getMessage(), e);
        }
    }

    /**
     * The trust managers come from the same store that holds the server key, so only certificates
     * inside the .p12 act as trust anchors. The null random source makes SSLContext use its
     * default SecureRandom. Any failure, checked or unchecked, becomes an IOException.
     */
    public SSLServerSocketFactory newSSLSocketFactory(KeyStore loadedKeyStore, KeyManager[] keyManagers) throws IOException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
            );
            trustManagerFactory.init(loadedKeyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getServerSocketFactory();
        } catch (Exception e) {
            throw new IOException("Failed to create SSL server socket factory: " + e.getMessage(), e);
        }
    }

    /**
     * The store passphrase is reused as the private-key password for KeyManagerFactory.init, so
     * the .p12 must protect its key with the same passphrase.
     */
    public SSLServerSocketFactory newSSLSocketFactory() throws IOException {
        try {
            KeyStore keystore = loadKeyStore();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keystore, passphrase);
            return newSSLSocketFactory(keystore, keyManagerFactory.getKeyManagers());
        } catch (IOException e) {
            // IOExceptions from loadKeyStore or the inner overload already carry context and pass
            // through unchanged rather than being wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to initialize SSL context from certificate: " + e.getMessage(), e);
        }
    }

    public static byte[] readBytesFromURL(URL url) throws Exception {
        HttpRequest request = new HttpRequest("GET", url.toString());
        // try-with-resources closes the response even when readBytes fails.
        try (HttpResponse response = request.send()) {
            return response.readBytes();
        }
    }

    /**
     * Rejects null or zero-length data up front so the error names the cause rather than surfacing
     * later as a keystore parse failure. A null passphrase throws NullPointerException at
     * toCharArray.
     */
    public static CertificateIdentity fromP12Data(byte[] p12Data, String passphrase) throws Exception {
        if (p12Data == null)
            throw new IllegalArgumentException("HTTPS certificate data is null — the .p12 file was not found or could not be read");
        if (p12Data.length == 0)
            throw new IllegalArgumentException("HTTPS certificate data is empty — the .p12 file exists but has no content");
        InputStream p12 = new ByteArrayInputStream(p12Data);
        return new CertificateIdentity(p12, passphrase.toCharArray());
    }

    public static CertificateIdentity fromP12InputStream(InputStream p12Stream, String passphrase) throws Exception {
        if (p12Stream == null)
            throw new IllegalArgumentException("HTTPS certificate stream is null - was not found in the classpath. Verify the resource is included in the application JAR");
        // The caller's stream is closed here once it has been read fully into memory.
        try (InputStream in = p12Stream) {
            return fromP12Data(IOUtils.readByteArray(in), passphrase);
        }
    }

    /**
     * The checks run in order (null, missing, unreadable), so each failure gets its own message
     * before any read is attempted.
     */
    public static CertificateIdentity fromP12File(File p12File, String passphrase) throws Exception {
        if (p12File == null)
            throw new IllegalArgumentException("HTTPS certificate file reference is null");
        if (!p12File.exists())
            throw new IllegalArgumentException("HTTPS certificate file not found: " + p12File.getAbsolutePath());
        if (!p12File.canRead())
            throw new IllegalArgumentException("HTTPS certificate file exists but cannot be read (check permissions): " + p12File.getAbsolutePath());
        try (InputStream in = new FileInputStream(p12File)) {
            return fromP12Data(IOUtils.readByteArray(in), passphrase);
        }
    }

    public static CertificateIdentity fromP12URL(URL p12URL, String passphrase) throws Exception {
        if (p12URL == null)
            throw new IllegalArgumentException("HTTPS certificate URL is null");
        byte[] p12Data;
        // Only failures of the download itself are wrapped with the URL. The null and empty checks
        // in fromP12Data run afterwards and still throw IllegalArgumentException.
        try {
            p12Data = readBytesFromURL(p12URL);
        } catch (Exception e) {
            throw new IOException("Failed to download HTTPS certificate from " + p12URL + ": " + e.getMessage(), e);
        }
        return fromP12Data(p12Data, passphrase);
    }
}
