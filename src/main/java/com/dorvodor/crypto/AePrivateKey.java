/*
 * Marks an AeKey as the private half of a pair, adding no behaviour beyond the inherited
 * constructors.
 */
package com.dorvodor.crypto;

import java.math.BigInteger;

public class AePrivateKey extends AeKey {

	@SuppressWarnings("unused")
	private AePrivateKey() {
		super();
	}	
	public AePrivateKey(String keyString) {
		super(keyString);
	}
	public AePrivateKey(BigInteger exponent, BigInteger modulus) {
		super(exponent,modulus);
	}

}
