package com.dorvodor.util.license;

import com.dorvodor.crypto.AeKey;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes licences with an AeKey. The key is an AeKey string
 * ("exponent#modulus", radix 36); the code is a radix 36 number whose
 * transform under the key is UTF-8 text of values separated by ';':
 * expiry date (yyyy-mm-dd), user limit, three further values, host.
 */
public class OgsLicenseDecoder implements LicenseDecoder {

    private static final int RADIX = Character.MAX_RADIX;

    /**
     * @see LicenseDecoder#decode(String, String)
     */
    public List decode(String code, String key) throws FailedLicenseException {
        try {
            AeKey aeKey = new AeKey(key);
            byte[] plain = aeKey.transform(new BigInteger(code, RADIX).toByteArray());
            return Arrays.asList(new String(plain, "UTF-8").split(";", -1));
        } catch (Exception e) {
            throw new FailedLicenseException("Licence could not be decoded: " + e);
        }
    }
}
