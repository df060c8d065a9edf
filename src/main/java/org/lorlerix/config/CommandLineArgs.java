package org.lorlerix.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The agent's command line arguments.
 */
public class CommandLineArgs {

    private static final Logger logger = LoggerFactory.getLogger(CommandLineArgs.class);

    @Parameter(names = "-c", description = "Configuration file path or URL")
    String configFilePath = "DEFAULT";

    @Parameter(names = "-noConfig", description = "true to skip the configuration file")
    String noConfig = "false";

    @Parameter(names = "-apiKey", description = "Organization API key")
    String apiKey = null;

    @Parameter(names = "-projectToken", description = "Project token")
    String projectToken = null;

    @Parameter(names = "-project", description = "Project name")
    String project = null;

    @Parameter(names = "-d", description = "Comma separated list of directories to scan")
    String dependencyDirs = null;

    @Parameter(names = "-appPath", description = "Application path for effective usage analysis")
    List<String> appPath = null;

    @Parameter(names = "-requestFiles", description = "Offline request files to send")
    List<String> requestFiles = null;

    @Parameter(names = "-proxy", description = "Proxy URL, e.g. http://user:pass@host:port")
    String proxy = null;

    public void parseCommandLine(String[] args) {
        JCommander.newBuilder().addObject(this).build().parse(args);
    }

    /**
     * @return the given values under the keys of the configuration file.
     */
    public Map<String, Object> getValuesAsMap() {
        Map<String, Object> values = new HashMap<>();
        values.put("apiKey", apiKey);
        values.put("projectToken", projectToken);
        values.put("projectName", project);
        values.put("d", dependencyDirs);
        // "DEFAULT" only marks that no file was named, so it is not a given value.
        values.put("configFilePath", "DEFAULT".equals(configFilePath) ? null : configFilePath);
        values.put("appPath", appPath);
        values.put("cmd.offline.request.files", requestFiles);
        if (proxy != null) {
            List<String> proxyErrors = new ArrayList<>();
            String[] parsedProxy = FSAConfigurationRework.parseProxy(proxy, proxyErrors);
            proxyErrors.forEach(s -> logger.warn("getValuesAsMap - error: {}", s));
            values.put("proxy.host", parsedProxy[0]);
            values.put("proxy.port", parsedProxy[1]);
            values.put("proxy.user", parsedProxy[2]);
            values.put("proxy.pass", parsedProxy[3]);
        }
        return values;
    }
}
