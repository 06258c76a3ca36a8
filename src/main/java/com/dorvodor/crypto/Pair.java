/*
 * Builds a matched key pair by asking the JDK's RSA KeyPairGenerator for a key of the requested
 * bit size and copying its modulus and two exponents into AePublicKey and AePrivateKey objects
 * that share the same modulus. Instances come only from generatePair, and the getters return the
 * stored keys.
 */
package com.dorvodor.crypto;

import com.dorvodor.util.AssertionException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class Pair {

	private AePublicKey pub;
	private AePrivateKey priv;

	
	public static Pair generatePair() {
		// Uses 512 bits when no strength is given.
		return generatePair(512);
	}

	public static Pair generatePair(int strength) {
			KeyPairGenerator kpg    = null;
			try {
				kpg = KeyPairGenerator.getInstance("RSA");
			} catch (NoSuchAlgorithmException e) {
				// Every Java platform must support RSA key generation, so this failure is treated
				// as an internal assertion.
				throw new AssertionException("algorithm was not found: "+e);
			}
		    kpg.initialize(strength);
		    KeyPair kp     = kpg.generateKeyPair();
		    RSAPublicKey pubKey     = (RSAPublicKey) kp.getPublic();
		    RSAPrivateKey  privKey    = (RSAPrivateKey) kp.getPrivate();
		    BigInteger mod = pubKey.getModulus();
		    BigInteger pubExp = pubKey.getPublicExponent();
		    BigInteger privExp = privKey.getPrivateExponent();
		    Pair p = new Pair();
		    p.pub = new AePublicKey(pubExp,mod);
		    p.priv = new AePrivateKey(privExp,mod);
		    return p;		
	}
	
	
	@SuppressWarnings("unused")
	private Pair() {}
	private Pair(AePublicKey pub, AePrivateKey priv) {
		this.pub=pub;
		this.priv=priv;
	}
	public AePrivateKey getPrivate() {
		return priv;
	}
	public AePublicKey getPublic() {
		return pub;
	}
	
}
