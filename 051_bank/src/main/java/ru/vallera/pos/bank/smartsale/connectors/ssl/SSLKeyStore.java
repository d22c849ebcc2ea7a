/*
 * Builds an empty in-memory JKS store under one fixed password, into which callers copy a single
 * private-key entry (from PKCS12 bytes, another KeyStore, or PEM texts converted through SSLUtils)
 * and a CA certificate. AbstractSSLConnector then uses this one store both for the client key and
 * for trusting the server.
 */
package ru.vallera.pos.bank.smartsale.connectors.ssl;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

/**
 * Обработчик SSL сетификатов
 */
public class SSLKeyStore {

  private KeyStore keyStore = KeyStore.getInstance("JKS");

  private static final char[] passCode = "changeit".toCharArray();

  public SSLKeyStore() throws Exception {
    // Loading from null creates the empty store; entries cannot be added before this.
    keyStore.load(null, passCode);
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public char[] getPassCode() {
    return passCode;
  }

  public void copyFrom(byte[] sourceKeyStore, char[] sourcePassCode) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(sourceKeyStore), sourcePassCode);
    copyFrom(ks, sourcePassCode);
  }

  /**
   * Copies only the first alias that holds a key, together with its chain, re-protected under this
   * store's password; if no alias has a key, nothing is copied.
   */
  public void copyFrom(KeyStore sourceKeyStore, char[] sourcePassCode) throws Exception {
    for (Enumeration<String> aliases = sourceKeyStore.aliases(); aliases.hasMoreElements(); ) {
      String alias = aliases.nextElement();

      Key key = sourceKeyStore.getKey(alias, sourcePassCode);
      if (key != null) {
        Certificate[] certificate = sourceKeyStore.getCertificateChain(alias);

        keyStore.setKeyEntry(alias, key, passCode, certificate);
        break;
      }
    }
  }

  /**
   * Adds the CA certificate
   */
  public void copyCACertificate(String pemX509Certificate) throws Exception {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The PEM text is turned into bytes with the platform default charset.
    Certificate certs = cf.generateCertificate(new ByteArrayInputStream(pemX509Certificate.getBytes()));
    // The alias is fixed, so a second call replaces the earlier CA certificate.
    keyStore.setCertificateEntry("smartsale-ca", certs);
  }

  public void copyFrom(String ccCertificate, String clientKey) throws Exception {
    KeyStore client = SSLUtils.convertPEMsToPKCS12(ccCertificate, clientKey);
    // SSLUtils protects its output with the same password string as this store, so passCode opens
    // it.
    copyFrom(client, passCode);
  }
}
