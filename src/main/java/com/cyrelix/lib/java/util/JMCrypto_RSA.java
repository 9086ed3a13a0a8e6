package com.cyrelix.lib.java.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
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

    public static byte[] encrypt(byte[] src, byte[] pubExponent, byte[]  pubMoudlus) throws Throwable {
        Cipher cipher = getCipher();
        cipher.init(Cipher.ENCRYPT_MODE, (RSAPublicKey) getKeyFactory().generatePublic(new RSAPublicKeySpec(new BigInteger(pubMoudlus), new BigInteger(pubExponent))));
        return cipher.doFinal(src);
    }

    public static byte[] decrypt(byte[] pDataBytes, byte[] pEbE, byte[] pEbN) throws Throwable {
        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) getKeyFactory().generatePrivate(new RSAPrivateKeySpec(new BigInteger(pEbN), new BigInteger(pEbE))));
        return cipher.doFinal(pDataBytes);
    }
}
