/*
 * Declares the contract for configuration objects: a settable archive prefix, the archive list
 * that prefix qualifies, and extension names, plus constants for the empty prefix and two fully
 * qualified configuration class names.
 */
package com.dorvodor.reactor.config;

public interface ConfigurationI {

    public static final String NULL_PREFIX = "";
    public static final String ENTERPRISE_CONFIGURATION =
            "com.dorvodor.reactor.config.FullConfiguration";
    public static final String PROFESSIONAL_CONFIGURATION =
                "com.dorvodor.reactor.config.PartialConfiguration";

    public String getConfigArchivePrefix();

    public String[] getConfigArchives();

    public String[] getExtensions();

    public void setConfigArchivePrefix(String configArchivePrefix);
}
