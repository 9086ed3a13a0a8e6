/*
 * Performs raw RSA encryption and decryption of a byte array, building the key from exponent and
 * modulus bytes on every call. The provider registered as BC must be present, or the cipher and
 * key factory lookups throw.
 */
package com.cyrelix.lib.java.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class JMCrypto_RSA {
    private static Cipher getCipher() throws Throwable {
        return Cipher.getInstance("RSA/None/NoPadding", "BC");
    }

    private static KeyFactory getKeyFactory() throws Throwable {
        return KeyFactory.getInstance("RSA", "BC");
    }

    public static byte[] encrypt(byte[] src, byte[] pubExponent, byte[] pubModulus) throws Throwable {
        Cipher cipher = getCipher();
        // RSAPublicKeySpec takes the modulus first, the reverse of this method's parameter order.
        // new BigInteger(byte[]) reads big-endian two's complement, so a first byte of 0x80 or
        // more gives a negative number.
        cipher.init(Cipher.ENCRYPT_MODE, getKeyFactory().generatePublic(new RSAPublicKeySpec(new BigInteger(pubModulus), new BigInteger(pubExponent))));
        return cipher.doFinal(src);
    }

    public static byte[] decrypt(byte[] src, byte[] privExponent, byte[] privModulus) throws Throwable {
        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, getKeyFactory().generatePrivate(new RSAPrivateKeySpec(new BigInteger(privModulus), new BigInteger(privExponent))));
        return cipher.doFinal(src);
    }
}
