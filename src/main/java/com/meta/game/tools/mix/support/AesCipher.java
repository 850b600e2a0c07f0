/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding. encrypt returns Base64 text
 * without line breaks and decrypt reverses it; both return null on any failure instead of
 * throwing.
 */
package com.meta.game.tools.mix.support;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// AES加密工具类
public class AesCipher {

    // 使用密钥解密传输密文
    public static String decrypt(String text, String encryptionKey) {
        try {
            // 初始化加密算法，使用 ECB 模式，PKCS#5 填充
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key bytes must number 16, 24 or 32, or init throws and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, createSecretKey(encryptionKey));
            // 对输入的字符串进行 Base64 解码
            byte[] decodedBytes = Base64.decode(text, Base64.NO_WRAP);
            // 执行解密操作，将解码后的字节数组转换为解密后的字节数组
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            // 将解密后的字节数组转换为字符串并返回
            return new String(decryptedBytes, "UTF-8");
        } catch (Exception e) {
            // 打印异常信息
            e.printStackTrace();
        }
        // Reached on any exception, including bad Base64, a wrong key that fails the padding
        // check, or null input.
        return null;
    }

    // 使用密钥加密传输明文
    public static String encrypt(String text, String encryptionKey) {
        try {
            // 初始化加密算法，使用 ECB 模式，PKCS#5 填充
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(encryptionKey));
            // 对输入的字符串进行加密操作，然后将加密后的字节数组进行 Base64 编码，并返回字符串
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // 打印异常信息
            e.printStackTrace();
        }
        return null;
    }

    // 创建加密密钥
    public static SecretKey createSecretKey(String encryptionKey) {
        // Key bytes come from the platform default charset, while the text is converted with
        // UTF-8.
        return new SecretKeySpec(encryptionKey.getBytes(), "AES");
    }
}
