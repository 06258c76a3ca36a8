package com.dorvodor.reactor.config;

/**
 * Limit the Configurator to the part of the configuration
 * made up of the files listed in EXTENSIONS.
 */
public class PartialConfiguration extends Configuration {
  /**
   * The recognized file name endings.
   */
  public static final String[] EXTENSIONS = {"AdminService.properties","EvalGroups.properties","EvalTitles.properties","mail.properties",
    "EvalUsers.csv","TransidiomTransaction.properties",
  };

  /**
   * @see Configuration#getExtensions()
   */
  public String[] getExtensions() {
    return EXTENSIONS;
  }
}
