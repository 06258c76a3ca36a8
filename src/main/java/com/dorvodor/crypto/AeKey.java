/*
 * Holds an exponent and a modulus and raises byte arrays to that exponent modulo the modulus; a
 * key round-trips as text, two base-36 numbers joined by '#', parsed by the String constructor and
 * written by toString.
 */
package com.dorvodor.crypto;

import com.dorvodor.util.AssertionException;

import java.io.Serializable;
import java.math.BigInteger;

public class AeKey implements Serializable {
	private BigInteger exponent;
	private BigInteger modulus;

	private final static String SEP_CHAR = "#";	
	private final int RADIX = Character.MAX_RADIX;

	AeKey() {
		
	}
	
	AeKey(BigInteger exponent, BigInteger modulus) {
		this.exponent = exponent;
		this.modulus = modulus;	
	}

	public AeKey(String keyString) {
		String exp;
		String mod;
		String[] parts = keyString.split(SEP_CHAR);
		if (parts.length != 2) {
			throw new NumberFormatException("Invalid Key String: "+keyString);
		}
		exp = parts[0];
		mod = parts[1];
		exponent = new BigInteger(exp,RADIX);
		modulus = new BigInteger(mod,RADIX);		
	}

	public byte[] transform(byte[] plaintext) {
		BigInteger before,after;
		before = new BigInteger(plaintext);
		// Values at or above the modulus are rejected, since modPow would reduce them and lose
		// data.
		if (before.compareTo(modulus) >= 0) 
			throw new AssertionException("Plaintext too long.");
		after=before.modPow(exponent,modulus);
		return after.toByteArray();
	}

	public String toString() {
		return new String(exponent.toString(RADIX)+SEP_CHAR+modulus.toString(RADIX));
	}

}
