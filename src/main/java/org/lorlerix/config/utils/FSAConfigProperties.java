package org.lorlerix.config.utils;

import java.util.Properties;

/**
 * The agent's configuration properties, given in place of a configuration file.
 */
public class FSAConfigProperties extends Properties {
}
