/*
 * Marks an AeKey as the public half of a pair; every constructor just delegates to AeKey.
 */
package com.dorvodor.crypto;

import java.math.BigInteger;

public class AePublicKey extends AeKey {

	@SuppressWarnings("unused")
	private AePublicKey() { super(); }
	public AePublicKey(String keyString) {
		super(keyString);
	}
	public AePublicKey(BigInteger exponent, BigInteger modulus) {
		super(exponent,modulus);
	}

}
