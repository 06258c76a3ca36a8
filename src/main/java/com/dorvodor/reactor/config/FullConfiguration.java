package com.dorvodor.reactor.config;

/**
 * Disclose all the files that the Configurator should manage.
 */
public class FullConfiguration extends Configuration {
  /**
   * The recognized file extensions.
   */
  public static final String[] EXTENSIONS = {
    "properties",
    "config",
    "csv",
    "xml",
  };

  /**
   * @see Configuration#getExtensions()
   */
  public String[] getExtensions() {
    return EXTENSIONS;
  }
}
