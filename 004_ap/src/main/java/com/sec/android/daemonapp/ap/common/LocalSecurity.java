/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding under a fixed IV. generateKey wraps raw
 * bytes as an AES key, and Encrypt uses that key with the IV. Because the IV never changes, the
 * same input under the same key always gives the same ciphertext.
 */
package com.sec.android.daemonapp.ap.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalSecurity {

	// Placeholder key data
	public final static byte [] KEYDATA = {  
			   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,  
			   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};  
			 
	
	/**
	 * Sixteen bytes, the AES block size, which CBC needs for its IV.
	 */
	static byte[] IV = new byte[] { 
			(byte) 0x26, (byte) 0xC7, (byte) 0xD1, (byte) 0xD2, 
			(byte) 0x6C, (byte) 0x14, (byte) 0x2D, (byte) 0xE0, 
			(byte) 0xA3, (byte) 0xB8, (byte) 0x2F, (byte) 0x7E, 
			(byte) 0x8F, (byte) 0x90, (byte) 0x86, (byte) 0x0A
	};
	
	/**
	 * Returns null when the cipher cannot be created or doFinal fails; those exceptions are
	 * printed and swallowed. Text is encoded with the platform default charset. Output is the
	 * input length padded up to the next multiple of 16 bytes. For example, the 5-byte "37.12"
	 * gives 16 bytes, and a 16-byte input gives 32.
	 */
	public static byte [] Encrypt(Key key, String str) throws InvalidAlgorithmParameterException {
		
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance ( "AES/CBC/PKCS5Padding" );
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		
		IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
		if (cipher != null) {
			try {
				cipher.init (Cipher.ENCRYPT_MODE, key, ivParameterSpec);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			}
		}
		
		byte [] plain = str.getBytes();
		byte [] output = null;
		if (cipher != null) {
			try {
				output = cipher.doFinal ( plain );
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) { 
				e.printStackTrace();
			}
		}
		return output;
	}
	
	/**
	 * No key derivation happens: the array length sets the AES key size, so 16 bytes gives
	 * AES-128.
	 */
	public static Key generateKey( byte [] keyData ) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException   
	{  
		return new SecretKeySpec (keyData, "AES");  
	}  
}
