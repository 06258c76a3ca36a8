package com.dorvodor.reactor.config;

/**
 * Pretend that the application has no configuration options.
 */
public class NullConfiguration
  implements ConfigurationI {
  /**
   * Singleton instance.
   */
  protected static ConfigurationI SoleInstance = new NullConfiguration();

  /**
   * @see #SoleInstance
   */
  public static ConfigurationI getSoleInstance() {
    return SoleInstance;
  }

  public static void setSoleInstance(ConfigurationI configurationI) {
    SoleInstance = configurationI;
  }

  /**
   * @see com.dorvodor.reactor.config.ConfigurationI#getConfigArchivePrefix()
   */
  public String getConfigArchivePrefix() {
    return "";
  }

  /**
   * @see com.dorvodor.reactor.config.ConfigurationI#getConfigArchives()
   */
  public String[] getConfigArchives() {
    return new String[0];
  }

  /**
   * @see com.dorvodor.reactor.config.ConfigurationI#getExtensions()
   */
  public String[] getExtensions() {
    return new String[0];
  }

  /**
   * @see com.dorvodor.reactor.config.ConfigurationI#setConfigArchivePrefix(java.lang.String)
   */
  public void setConfigArchivePrefix(String prefix) {
    // do nothing
  }
}
