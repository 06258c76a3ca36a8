/*
 * Supplies the list of configuration archive names, optionally placing them under a directory
 * prefix held in mutable state; subclasses must still provide getExtensions.
 */
package com.dorvodor.reactor.config;

public abstract class Configuration implements ConfigurationI {

    public static final String[] CONFIG_ARCHIVES =
            {
                    "LsBpmConfig.jar",
                    "LsBpmPortalConfig.jar",
                    "LsBpmAuthentication.jar"
            };

    protected String configArchivePrefix = NULL_PREFIX;

    public String getConfigArchivePrefix() {
        return configArchivePrefix;
    }

    public void setConfigArchivePrefix(String configArchivePrefix) {
        this.configArchivePrefix = configArchivePrefix;
    }

    /**
     * With prefix "cfg", each name becomes, for example, "cfg/LsBpmConfig.jar"; a null or empty
     * prefix returns the shared constant array itself, not a copy.
     */
    public String[] getConfigArchives() {
        if (getConfigArchivePrefix() == null || NULL_PREFIX.equals(getConfigArchivePrefix())) {
            return CONFIG_ARCHIVES;
        }
        String[] qualifiedConfigArchives = new String[CONFIG_ARCHIVES.length];
        for (int i = 0; i < CONFIG_ARCHIVES.length; i++) {
            qualifiedConfigArchives[i] = getConfigArchivePrefix() + "/" + CONFIG_ARCHIVES[i];
        }
        return qualifiedConfigArchives;
    }
}
