/*
 * Stand-in for the host's cipher of stored secrets (database passwords, the keys of
 * customer-config.xml): AES-256/GCM under the SHA-256 of the key text; the cipher text is the
 * Base64 of the 12-byte nonce and the sealed bytes. Without a key the stand-in's own built-in key
 * is used. The mode argument is not looked at: the stand-in has one cipher. To encrypt a
 * password for a conf file: java ... com.zoho.framework.utils.crypto.CryptoUtil <text> [key]
 */
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
	private static final String BUILT_IN_KEY = "netflow-stand-in";

	public static String encrypt(String plain, int mode, String key) throws Exception
	{
		byte[] nonce = new byte[12];
		new SecureRandom().nextBytes(nonce);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
	}

	public static String encrypt(String plain, int mode) throws Exception
	{
		return encrypt(plain, mode, BUILT_IN_KEY);
	}

	public static String decrypt(String cipherText, int mode, String key) throws Exception
	{
		byte[] all = Base64.getDecoder().decode(cipherText.trim());
		byte[] nonce = java.util.Arrays.copyOf(all, 12);
		return new String(cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
	}

	public static String decrypt(String cipherText, int mode) throws Exception
	{
		return decrypt(cipherText, mode, BUILT_IN_KEY);
	}

	private static Cipher cipher(int op, String key, byte[] nonce) throws Exception
	{
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(op, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
		return cipher;
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println(args.length > 1 ? encrypt(args[0], 2, args[1]) : encrypt(args[0], 2));
	}
}
