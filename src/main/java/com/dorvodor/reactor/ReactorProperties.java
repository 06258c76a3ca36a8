package com.dorvodor.reactor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the server's configuration files from the classpath.
 */
public class ReactorProperties {

    private static Log log = LogFactory.getLog(ReactorProperties.class);

    /**
     * Read a properties file from the classpath.
     * @param fileName The file's resource name, e.g. "TimerService.properties".
     * @return The file's properties; an empty set when the file is missing
     *         or cannot be read.
     */
    public static Properties getProperties(String fileName) {
        Properties p = new Properties();
        InputStream in = ReactorProperties.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            log.warn("Configuration file " + fileName + " was not found");
            return p;
        }
        try {
            p.load(in);
            in.close();
        } catch (IOException e) {
            log.error("Configuration file " + fileName + " could not be read: " + e);
        }
        return p;
    }
}
