package com.dorvodor.reactor.services.policyExecution;

/**
 * The settings for the Bean Scripting Framework that runs script policies:
 * the class path of the server and its temporary directory.
 */
public class BsfProperties {

    private String classpath = System.getProperty("java.class.path");

    private String baseDirectory = System.getProperty("java.io.tmpdir");

    /**
     * @return The class path for compiling script engines.
     */
    public String getClasspath() {
        return classpath;
    }

    /**
     * @return The directory for the temporary files of script engines.
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }
}
