/*
 * Provides static crypto helpers: RSA encryption of bytes with a public key through the Bouncy
 * Castle provider, and decryption of Base64 text with AES in CBC mode using a key derived from a
 * password string. decryptAes chains decodeBase64, deriveAesKey and decrypt, and decrypt calls
 * runCipher. runCipher turns the derived Base64 key back into raw bytes through buildSecretKey and
 * reads the IV from the front of the cipher text. Failures are reported as PDFgCryptoException,
 * and one shared SecureRandom backs nextRandomLong.
 */
package coldfusion.pdf.service.crypt;

import coldfusion.pdf.service.ErrorMessages;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfCrypto
{
  
  /**
   * Shared across threads; SecureRandom is thread-safe, so nextRandomLong needs no locking.
   */
  private static SecureRandom random = new SecureRandom();
  
  public static byte[] encryptRsa(byte[] data, PublicKey pk) throws PDFgCryptoException
  {
    byte[] encrypted = null;
    try
    {
      // Registers Bouncy Castle JVM-wide if it is missing, since getInstance below asks for the
      // "BC" provider by name and would otherwise throw NoSuchProviderException.
      ensureBouncyCastle();
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
      c.init(Cipher.ENCRYPT_MODE, pk);
      // PKCS#1 v1.5 padding limits data to the modulus size minus 11 bytes, e.g. 245 bytes for a
      // 2048-bit key; longer input fails and is wrapped as encryptionFailure.
      encrypted = c.doFinal(data);
    }
    catch (Exception e)
    {
      throw new PDFgCryptoException(ErrorMessages.encryptionFailure, e);
    }
    return encrypted;
  }
  
  public static String decryptAes(String text, String key) throws PDFgCryptoException
  {
    String decryptString = null;
    try
    {
      // The Base64 text must be the IV followed by the cipher text. The key goes through
      // deriveAesKey as Base64 and buildSecretKey decodes it again, so a key "abc" becomes 16 raw
      // bytes: 0x61 0x62 0x63 then thirteen bytes of 35.
      byte[] b = decrypt(decodeBase64(text, "Base64"), deriveAesKey(key), "AES/CBC/PKCS5Padding");
      
      decryptString = new String(b, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new PDFgCryptoException(ErrorMessages.decryptionFailure, e);
    }
    return decryptString;
  }
  
  public static long nextRandomLong()
  {
    return random.nextLong();
  }
  
  // Pads or truncates the key bytes to 16 and returns them Base64-encoded.
  private static String deriveAesKey(String key)
  {
    String derivedKey = null;
    // A null or empty key yields null, which decrypt passes on to runCipher unchecked.
    if ((key == null) || ((key != null) && (key.length() == 0))) {
      return derivedKey;
    }
    byte[] rawKey = null;
    try
    {
      rawKey = key.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported by the JVM, so this platform-charset fallback is not expected to
      // run.
      rawKey = key.getBytes();
    }
    int len = rawKey.length;
    // Length counts UTF-8 bytes, not characters; a 20-byte key keeps its first 16, giving a
    // 128-bit AES key.
    byte[] keyBytes = Arrays.copyOf(rawKey, 16);
    if (len < 16) {
      for (int index = len; index < 16; index++) {
        // Replaces the zero bytes added by copyOf with byte 35, e.g. a 10-byte key gets 6 filler
        // bytes.
        keyBytes[index] = 35;
      }
    }
    SecretKeySpec skey = new SecretKeySpec(keyBytes, "AES");
    derivedKey = Base64Codec.encode(skey.getEncoded());
    return derivedKey;
  }
  
  private static byte[] decodeBase64(String text, String enc)
    throws PDFgCryptoException
  {
    try
    {
      // Any decode error, including a runtime exception, becomes base64DecodeFailure.
      return Base64Codec.decode(text);
    }
    catch (Exception e)
    {
      throw new PDFgCryptoException(ErrorMessages.base64DecodeFailure, e);
    }
  }
  
  private static byte[] decrypt(byte[] data, String key, String alg)
    throws PDFgCryptoException
  {
    try
    {
      // A null IV and zero length make runCipher read the IV from the first block of data.
      return runCipher(null, data, key, alg, Cipher.DECRYPT_MODE, null, 0);
    }
    catch (NoSuchAlgorithmException e)
    {
      // Only this checked case is handled here, because runCipher has already wrapped other
      // failures.
      throw new PDFgCryptoException(ErrorMessages.unsupportedAlgorithm, e);
    }
  }
  
  // For non-ECB modes without a given IV, the IV is stored in front of the cipher text.
  private static byte[] runCipher(byte[] decryptedData, byte[] encryptedData, String key, String alg, int mode, byte[] iv, int len)
    throws NoSuchAlgorithmException, PDFgCryptoException
  {
    byte[] retValue = null;
    int ivOffset = 0;
    try
    {
      int index = alg.indexOf('/');
      String aliasAlgo = alg;
      boolean useCBC = false;
      if (index != -1)
      {
        aliasAlgo = alg.substring(0, index);
        // Any mode other than ECB takes the IV path, not only CBC; e.g. "AES/CBC/PKCS5Padding"
        // gives aliasAlgo "AES" and useCBC true, while plain "AES" gives false.
        useCBC = !alg.substring(index + 1).startsWith("ECB");
      }
      Cipher cipher = Cipher.getInstance(alg);
      SecretKey secretKey = buildSecretKey(key, aliasAlgo);
      if (useCBC)
      {
        if (iv == null)
        {
          iv = new byte[cipher.getBlockSize()];
          // ivOffset is the block size (16 for AES) only when the IV travels with the data; an IV
          // supplied by the caller leaves it at 0.
          ivOffset = iv.length;
          if (mode == Cipher.ENCRYPT_MODE) {
            new SecureRandom().nextBytes(iv);
          } else {
            // Input shorter than one block throws here and is reported as decryptionFailure.
            System.arraycopy(encryptedData, 0, iv, 0, ivOffset);
          }
        }
        AlgorithmParameterSpec aps = new IvParameterSpec(iv);
        cipher.init(mode, secretKey, aps);
      }
      else
      {
        cipher.init(mode, secretKey);
      }
      if (mode == Cipher.DECRYPT_MODE)
      {
        // E.g. with 48 input bytes, bytes 0–15 are the IV and bytes 16–47 are decrypted.
        retValue = cipher.doFinal(encryptedData, ivOffset, encryptedData.length - ivOffset);
      }
      else
      {
        // Encrypt output is the IV plus the cipher text, which is the layout the decrypt branch
        // expects.
        retValue = new byte[cipher.getOutputSize(decryptedData.length) + ivOffset];
        if (ivOffset != 0) {
          System.arraycopy(iv, 0, retValue, 0, ivOffset);
        }
        cipher.doFinal(decryptedData, 0, decryptedData.length, retValue, ivOffset);
      }
    }
    catch (NoSuchAlgorithmException nsae)
    {
      // Rethrown so decrypt can report it as unsupportedAlgorithm instead of a generic failure.
      throw nsae;
    }
    catch (InvalidKeyException e)
    {
      throw new PDFgCryptoException(ErrorMessages.invalidDecryptionKey, e);
    }
    catch (Exception ex)
    {
      throw new PDFgCryptoException(ErrorMessages.decryptionFailure, ex);
    }
    catch (ExceptionInInitializerError e)
    {
      // Errors such as a failed provider initializer become a PDFgCryptoException with no message.
      throw new PDFgCryptoException();
    }
    catch (Error error)
    {
      throw new PDFgCryptoException();
    }
    return retValue;
  }
  
  private static SecretKey buildSecretKey(String key, String algo)
    throws PDFgCryptoException
  {
    // key must be Base64; deriveAesKey produces it in that form.
    byte[] rawKey = Base64Codec.decode(key);
    return new SecretKeySpec(rawKey, algo);
  }
  
  protected static boolean ensureBouncyCastle()
  {
    // Returns true only when this call added the provider.
    Provider p = Security.getProvider("BC");
    if (p == null)
    {
      Security.addProvider(new BouncyCastleProvider());
      return true;
    }
    return false;
  }
}
