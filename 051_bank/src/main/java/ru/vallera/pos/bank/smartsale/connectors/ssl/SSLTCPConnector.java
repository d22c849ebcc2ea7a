/*
 * Connector whose CONNECT step saves the CA and client certificates and replies with a fresh RSA
 * public key. OPEN_SSL_SOCKET receives an RSA-encrypted Triple-DES key in TcpParams69bytes and the
 * PEM private key encrypted under that key in TcpParamsbytes; it decrypts both, pairs the key with
 * the client certificate into a key store, adds the CA and connects.
 */
package ru.vallera.pos.bank.smartsale.connectors.ssl;

import ru.vallera.pos.bank.smartsale.connectors.HostParams;
import ru.vallera.pos.bank.smartsale.connectors.TCPConnector;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;

/**
 * Коннектор по SSL с обменом сертификатами(в том числе и с Центром Сертификации)
 */
public class SSLTCPConnector extends AbstractSSLConnector implements TCPConnector {

  private RSAKeyPair privateKey;

  private String caCertificate;

  private String ccCertificate;

  public SSLTCPConnector(HostParams hostParams) throws Exception {
    super(hostParams);
  }

  @Override
  protected void onSuccess(FieldCollection command) {
    // Unlike the base method, this always sets status 0, replacing any status already present.
    command.setCommandExecutionStatus(0L);
  }

  @Override
  protected FieldCollection prepareConnection(FieldCollection command) throws Exception {
    caCertificate = command.getCACertificate();
    ccCertificate = command.getCCCertificate();
    privateKey = new RSAKeyPair();
    return new FieldCollection()
        .setOperationCode(63L)
        .setCommandMode(Byte.valueOf((byte) 0x01))
        .setCommandMode2(16L)
        .setCommandExecutionStatus(0L)
        .setTcpParamsbytes(privateKey.getModulus())
        .setTcpParams69bytes(privateKey.getExponent());
  }

  @Override
  protected void openSSLSocket(FieldCollection command) throws Exception {
    byte[] encoded3DESPrivateKey = command.getTcpParams69bytes();
    byte[] pemEncodedBy3DES = command.getTcpParamsbytes();

    String clientKey = privateKey.decrypt3DESToString(encoded3DESPrivateKey, pemEncodedBy3DES);
    clientKey = clientKey.replace("END RSA PRIVATE KEY---", "END RSA PRIVATE KEY-----"); // completes a truncated key footer
    SSLKeyStore ks = new SSLKeyStore();
    // The PEM certificate and key are converted to PKCS12 through openssl in SSLUtils.
    ks.copyFrom(ccCertificate, clientKey);
    ks.copyCACertificate(caCertificate);
    makeSSLConnection(ks);
  }
}
