/*
 * Generates a fresh RSA key pair per instance, exposes the public exponent and modulus as raw
 * big-endian bytes for sending to a peer, and keeps the private key to decrypt what the peer
 * returns. decrypt undoes RSA with PKCS#1 padding, while decrypt3DES first RSA-decrypts a wrapped
 * Triple-DES key and then decrypts a larger payload with Bouncy Castle's padded DESede cipher,
 * which by default runs in ECB mode with PKCS7 padding.
 */
package ru.vallera.pos.bank.smartsale.connectors.ssl;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import sun.security.rsa.RSAKeyFactory;

/**
 * Генерирует пару ключей RSA, возвращает значения публичного ключа и принимает зашифрованные данные методами дешифровки
 */
public class RSAKeyPair {

  private final PrivateKey privateKey;

  private final byte[] exponentBytes;

  private final byte[] unsignedModulusBytes;

  public RSAKeyPair() throws Exception {
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    // 1024-bit modulus with public exponent F4 (65537), which toByteArray later yields as the
    // three bytes 01 00 01.
    keyGen.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
    KeyPair keys = keyGen.generateKeyPair();
    PublicKey publicKey = keys.getPublic();
    // Converts the public key into an RSAKey so its modulus and exponent can be read.
    RSAKey rsaKey = RSAKeyFactory.toRSAKey(publicKey);
    privateKey = keys.getPrivate();
    exponentBytes = ((RSAPublicKey) rsaKey).getPublicExponent().toByteArray();
    unsignedModulusBytes = getUnsignedModulus(rsaKey);
  }

  /**
   * BigInteger.toByteArray is two's-complement, so a 1024-bit modulus with its top bit set comes
   * out as 129 bytes with a leading zero; dropping that byte gives the plain 128-byte value.
   */
  private static byte[] getUnsignedModulus(RSAKey rsaKey) {
    byte[] modulus = rsaKey.getModulus().toByteArray();
    if (modulus[0] == 0) { // starts with unused sign-byte, remove
      modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
    }
    return modulus;
  }

  public byte[] getExponent() {
    return exponentBytes;
  }

  public byte[] getModulus() {
    return unsignedModulusBytes;
  }

  /**
   * Использует RSA/ECB/PKCS1Padding для расшифровки
   */
  public byte[] decrypt(byte[] encrypted) throws Exception {
    // A new Cipher per call means concurrent decryptions share no cipher state.
    Cipher decryptCipher = Cipher
        .getInstance("RSA/ECB/PKCS1Padding");

    decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
    return decryptCipher.doFinal(encrypted);
  }

  public String decryptToString(byte[] encrypted) throws Exception {
    // The decrypted bytes are read as UTF-8 text.
    return new String(decrypt(encrypted), StandardCharsets.UTF_8);
  }

  public String decrypt3DESToString(byte[] encoded3DESPrivateKey, byte[] dataEncodedBy3DES) throws Exception {
    return new String(decrypt3DES(encoded3DESPrivateKey, dataEncodedBy3DES), StandardCharsets.UTF_8);
  }

  public byte[] decrypt3DES(byte[] encoded3DESPrivateKey, byte[] dataEncodedBy3DES) throws Exception {
    byte[] decoded3DESPrivateKey = decrypt(encoded3DESPrivateKey);
    PaddedBufferedBlockCipher decryptCipher = new PaddedBufferedBlockCipher(new DESedeEngine());
    KeyParameter cipherParameters = new KeyParameter(decoded3DESPrivateKey);
    // false selects decryption; the key is the RSA-decrypted 3DES key bytes.
    decryptCipher.init(false, cipherParameters);
    // getOutputSize is an upper bound, so the copy below trims the array to the number of bytes
    // processBytes reports as written.
    byte[] uncryptedResult = new byte[decryptCipher.getOutputSize(dataEncodedBy3DES.length)];
    int processedBytes = decryptCipher.processBytes(dataEncodedBy3DES, 0, dataEncodedBy3DES.length, uncryptedResult, 0);
    return Arrays.copyOf(uncryptedResult, processedBytes);
  }

}
