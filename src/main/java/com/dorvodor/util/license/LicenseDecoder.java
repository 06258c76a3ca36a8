package com.dorvodor.util.license;

import java.util.List;

/**
 * Turns a licence code into the values it carries.
 */
public interface LicenseDecoder {

    /**
     * Decode a licence.
     * @param code The encoded licence values.
     * @param key The key that decodes them.
     * @return The licence values, as Strings.
     * @throws FailedLicenseException if the code or the key cannot be read.
     */
    public List decode(String code, String key) throws FailedLicenseException;
}
