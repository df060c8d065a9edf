package org.lorlerix.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Checks the values of the agent's configuration.
 */
public class ConfigurationValidation {

    /**
     * Languages that the impact analysis handles: java (jdeps and the class hierarchy) and
     * javascript (the call graph of ".js" files).
     */
    private static final List<String> IA_LANGUAGES = Arrays.asList("java", "javascript");

    /**
     * @param iaLanguage the configured impact analysis language, may be blank.
     * @param enableIA   whether impact analysis is enabled.
     * @return the errors found, empty when the language is valid.
     */
    public List<String> validateIaLanguage(String iaLanguage, boolean enableIA) {
        List<String> errors = new ArrayList<>();
        if (enableIA && StringUtils.isNotBlank(iaLanguage) && !IA_LANGUAGES.contains(iaLanguage.trim().toLowerCase())) {
            errors.add("Error: iaLanguage '" + iaLanguage + "' is not supported, use one of " + IA_LANGUAGES);
        }
        return errors;
    }
}
