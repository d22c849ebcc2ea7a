/*
 * Connector whose CONNECT step saves the CA certificate and a hex-encoded PKCS12 client store from
 * the command and replies with a fresh RSA public key. OPEN_SSL_SOCKET then expects the PKCS12
 * password back, RSA-encrypted under that key; it decrypts the password, strips the PK markers,
 * opens the PKCS12, adds the CA certificate and connects, so CONNECT must come first.
 */
package ru.vallera.pos.bank.smartsale.connectors.ssl;

import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

import ru.vallera.pos.bank.smartsale.connectors.HostParams;
import ru.vallera.pos.bank.smartsale.connectors.TCPConnector;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;

/**
 * Коннектор по SSL с обменом сертификатами(в том числе и с Центром Сертификации)
 */
public class SSLGazpromTCPConnector extends AbstractSSLConnector implements TCPConnector {

  private static final Pattern PK_END_PATTERN = Pattern.compile("-----(END|BEGIN) PK-----");

  /**
   * Holds the RSAKeyPair created at CONNECT; it must still be there when OPEN_SSL_SOCKET decrypts
   * the password.
   */
  private RSAKeyPair privateKey;

  private String caCertificate;

  /**
   * Overwritten in place with the marker-stripped text when the socket is opened.
   */
  private String terminalPrivateKeyPKCS12;

  public SSLGazpromTCPConnector(HostParams hostParams) {
    super(hostParams);
  }

  @Override
  protected FieldCollection prepareConnection(FieldCollection command) throws Exception {
    caCertificate = command.getCACertificate();
    terminalPrivateKeyPKCS12 = command.getPrivateKey();
    privateKey = new RSAKeyPair();
    // The status 2 set here survives, because the base onSuccess only fills in a missing status.
    return new FieldCollection()
        .setOperationCode(63L)
        .setCommandMode(Byte.valueOf((byte) 0x01))
        .setCommandMode2(16L)
        .setCommandExecutionStatus(2L)
        .setTcpParamsbytes(privateKey.getModulus())
        .setTcpParams69bytes(privateKey.getExponent());
  }

  @Override
  protected void openSSLSocket(FieldCollection command) throws Exception {
    // The password arrives in TcpParamsbytes, encrypted with the public key sent at CONNECT.
    char[] uncryptedPassword = privateKey.decryptToString(command.getTcpParamsbytes()).toCharArray();
    SSLKeyStore keyStore = new SSLKeyStore();
    terminalPrivateKeyPKCS12 = PK_END_PATTERN.matcher(terminalPrivateKeyPKCS12).replaceAll("");//remove PK markers, the rest is hex-encoded PKCS12
    keyStore.copyFrom(Hex.decodeHex(terminalPrivateKeyPKCS12.toCharArray()), uncryptedPassword);
    keyStore.copyCACertificate(caCertificate);
    makeSSLConnection(keyStore);
  }
}
