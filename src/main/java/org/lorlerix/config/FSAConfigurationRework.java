/*
 * Builds one effective configuration map and a list of error messages from command line arguments,
 * a configuration file or a map supplied by the caller. Every constructor calls init, which runs
 * these steps in order: load the sources, merge them with command line values taking priority,
 * copy a fixed set of known keys into propsMap, fill in defaults, then validate. A configuration
 * file is first looked up as a local file and otherwise fetched as a URL, optionally through an
 * HTTP proxy taken from the properties loaded so far. Effective usage analysis settings pair
 * application paths with dependency directories, parsed from the arguments or from an xPaths file.
 * Read and validation problems are recorded as messages that callers read through getErrors.
 */
package org.lorlerix.config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.config.utils.FSAConfigProperties;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Instances are built completely by the constructors; the class has no setters.
 */
public class FSAConfigurationRework {

    private static final Logger logger = LoggerFactory.getLogger(FSAConfiguration.class);

    /**
     * Raw arguments kept for effective usage analysis, which scans them token by token even when
     * they were not parsed into cmdPropsMap.
     */
    private String[] args;

    /**
     * Stays null when init receives a properties map, and the no-config check in contentValidation
     * is then skipped.
     */
    private CommandLineArgs cmdArgs = null;
    /**
     * Source maps: command line values, then file or caller-supplied values, then their merge in
     * rawPropsMap, where a command line value wins on a duplicate key.
     */
    private Map<String, Object> cmdPropsMap = null;
    private Map<String, Object> filePropsMap = null;
    private Map<String, Object> rawPropsMap = null;

    /**
     * Effective configuration: the known keys copied from rawPropsMap, plus derived keys and
     * defaults.
     */
    private Map<String, Object> propsMap = null;

    /**
     * Shared sink for messages from reading, parsing and validation; each init call creates it
     * anew.
     */
    private List<String> errors;


    /* --- Constructors --- */
    
    /**
     * Creates the configuration without command line arguments, reading the default configuration file.
     */
    public FSAConfigurationRework() {
        init(null, null);
    }

    /**
     * This function will load and parse each configuration (command line args, configuration file, default values).
     * Afterwards the key-value maps will be merged and validated.
     * @param args parsed by 'CommandLineArgs' configuration
     */
    public FSAConfigurationRework(String[] args) {
        init(args, null);
    }

    /**
     * Creates the configuration from a properties Map only, used instead of the configuration file.
     * @param properties
     */
    public FSAConfigurationRework(Map<String, Object> properties) {
        init(null, properties);
    }


    /**
     * Creates the configuration from an 'FSAConfigProperties' instance.
     *
     * @param config
     */
    public FSAConfigurationRework(FSAConfigProperties config) {
        Map<String, Object> convertedMap = new HashMap<>();
    	// Each key is cast to String, so a non-String key makes the constructor fail with
    	// ClassCastException.
    	config.forEach((k,v) -> convertedMap.put((String) k, v));
    	init(null, convertedMap);
    }

    /**
     * Creates the configuration from an 'FSAConfigProperties' instance and the command line arguments.
     * @param config of 'FSAConfigProperties' type 
     * @param args parsed by 'CommandLineArgs' configuration
     */
    public FSAConfigurationRework(FSAConfigProperties config, String[] args) {
        Map<String, Object> convertedMap = new HashMap<>();
    	// Same conversion as the single-argument form; the resulting map takes the configuration
    	// file's place.
    	config.forEach((k,v) -> convertedMap.put((String) k, v));
    	init(args, convertedMap);
    }

    /**
     * Creates the configuration from both the command line args and a properties map.
     * @param args parsed by 'CommandLineArgs' configuration
     * @param properties
     */
    public FSAConfigurationRework(String[] args, Map<String, Object> properties) {
        init(args, properties);
    }

    /**
     * The full initialization sequence, separated into different functions to deal with each use case at a time.
     * @param args the raw command line arguments
     * @param properties properties used instead of the configuration file.
     */
    private void init(String[] args, Map<String, Object> properties) {
        // Fresh collections come first because later steps read propsMap (including the proxy
        // lookup of a remote read) and append to errors.
        errors = new ArrayList<>();
        propsMap = new HashMap<>();
        this.args = args;

        // Read from command line args and from Java properties.
        if (properties == null) {

            // Load and parse properties from different sources: command line and configuration file.
            loadAndParseBaseConfigurations(args);
        }

        // Even if only map was send to the CTOR, cmdPropsMap will go initiated so no nulls will be passed to the following functions.
        else {
            // With a supplied map the args are not parsed into values and no file is read; the
            // args still reach effective usage parsing through this.args.
            cmdPropsMap = new HashMap<>();
            filePropsMap = properties;
        }

        // Merge cmdPropsMap with filePropsMap.
        mergeCmdAndFileProperties();

        // Copy the known properties from 'rawPropsMap' to 'propsMap' and fill in default values.
        populateValues();
        // Defaults run after populateValues, so they fill only keys that no source supplied.
        populateDefaultValues();

        // Validate, at once.
        runPropertiesValidations();

        initConfigWrappers();
    }

    private void loadAndParseBaseConfigurations(String[] args) {

        // 1. Load and parse cmd line args.
        cmdArgs = new CommandLineArgs();
        // cmdArgs is created even when args is null, so the checks below read its fields as
        // CommandLineArgs leaves them.
        if (args != null) {
            cmdArgs.parseCommandLine(args);
            cmdPropsMap = cmdArgs.getValuesAsMap();
        }

        // 2. Load and parse the configuration file to 'filePropsMap'.
        // 2.1 Read file stream.
        if (!Boolean.valueOf(cmdArgs.noConfig)) {
            // On failure the pair holds a null stream and at least one message.
            Pair<InputStream, List<String>> configFileStream = getConfigFileDataStream();
            List<String> fileReadErrors = configFileStream.getValue();
            // When reading failed, parsing is skipped, filePropsMap stays null here and is
            // replaced by an empty map below.
            if (fileReadErrors != null && fileReadErrors.size() > 0) {
                // Configuration file error(s).
                fileReadErrors.forEach(s -> logger.warn("loadAndParseBaseConfigurations - error: {}", s));
                errors.addAll(fileReadErrors);
            } else {
                // Configuration file success... parse it to map.
                filePropsMap = loadAndParseConfFile(configFileStream.getKey());
            }
        }

        // 3. Make sure the 2 maps are initialized to prevent NPE.
        if (cmdPropsMap == null) {
            cmdPropsMap = new HashMap<>();
        }
        if (filePropsMap == null) {
            filePropsMap = new HashMap<>();
        }
    }

    private Pair<InputStream, List<String>> getConfigFileDataStream() {
        InputStream configFileStream = null;
        List<String> readErrors = new ArrayList<>();

        // In case a configuration file was specified.
        if (!"DEFAULT".equals(cmdArgs.configFilePath)) {

            // First try and read local file. In case the file wasn't exists or
            // failed reading try and parse the string as URL and fetch the remote configuration file.
            configFileStream = readLocalFile(cmdArgs.configFilePath);
            // A path that does not open as a local file is tried as a URL; readRemoteFile reports
            // proxy messages only when that also fails.
            if (configFileStream == null) {
                configFileStream = readRemoteFile(cmdArgs.configFilePath, readErrors);
            }
            if (configFileStream == null) {
                readErrors.add("Failed to find file " + cmdArgs.configFilePath);
            }
        }

        // If the configuration file name was not specified try read wss-unified-agent.config or lorlerix-fs-agent.config
        else {
            // With the DEFAULT marker, two fixed file names are tried in order in the working
            // directory, and the first that opens is used.
            configFileStream = readLocalFile("wss-unified-agent.config");
            if (configFileStream == null) {
                configFileStream = readLocalFile("lorlerix-fs-agent.config");
            }
            if (configFileStream == null) {
                readErrors.add("Failed to find default files wss-unified-agent.config or lorlerix-fs-agent.config");
            }
        }
        return new Pair<>(configFileStream, readErrors);
    }

    private InputStream readLocalFile(String filePath) {
        // Returns null instead of throwing when the file cannot be opened; the caller owns the
        // returned stream and must close it.
        InputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            logger.debug("Failed to find file: {}, error message:", filePath, e.getMessage());
        }
        return stream;
    }

    private InputStream readRemoteFile(String fileUrl, List<String> errorsList) {
        List<String> proxyErrors = new ArrayList<>();
        BufferedReader readFileFromUrl = null;
        StringBuffer writeUrlFileContent = null;
        Proxy proxy = null;
        String inputStreamLine = null;
        InputStream inputStream = null;
        FSAConfiguration.ProxyAuthenticator proxyAuthenticator = null;
        String[] parsedProxy = null;

        // check if the proxy was set in the config.
        parsedProxy = getProxyProperties();

        // Proxy settings come from getProxyProperties; during the first configuration file read
        // propsMap is still empty and filePropsMap unset, so only command line proxy values can
        // apply then.
        try {
            URL url = new URL(fileUrl);

            if (parsedProxy != null) {
                // Example: port "8080" builds an HTTP proxy at host:8080 with the user and
                // password as credentials; a null port or one not above zero records a message and
                // the connection is made directly.
                if (parsedProxy[1] != null && Integer.valueOf(parsedProxy[1]).intValue() > 0) {
                    proxyAuthenticator = new FSAConfiguration.ProxyAuthenticator(parsedProxy[2], parsedProxy[3]);
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(parsedProxy[0], Integer.valueOf(parsedProxy[1]).intValue()));
                } else {
                    proxyErrors.add("Port must be set or greater than 0");
                }
            }
            URLConnection urlConnection;
            if (proxy != null) {
                // Both settings are process-wide: the default Authenticator answers proxy
                // challenges for every connection in the JVM, and emptying
                // jdk.http.auth.tunneling.disabledSchemes lets the JDK send Basic credentials when
                // tunnelling HTTPS through the proxy.
                Authenticator.setDefault(proxyAuthenticator);
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                urlConnection = url.openConnection(proxy);
            } else {
                urlConnection = url.openConnection();
            }
            urlConnection.connect();
            // Lines are decoded with the platform charset and rejoined with "\n", so the original
            // line endings are normalised before the text is re-encoded as UTF-8 below.
            readFileFromUrl = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            writeUrlFileContent = new StringBuffer();
            // copy file from remote stream to local string
            while ((inputStreamLine = readFileFromUrl.readLine()) != null) {
                writeUrlFileContent.append(inputStreamLine + "\n");
            }
        } catch (MalformedURLException ex) {
            // Read failures are only logged at debug level; the caller learns of them from the
            // null return.
            logger.debug("FSAConfigurationRework - readRemoteFile - ERROR", ex);
        } catch (IOException ex) {
            logger.debug("FSAConfigurationRework - readRemoteFile - ERROR", ex);
        } finally {
            // closeQuietly accepts null, which covers failures before the reader was created.
            IOUtils.closeQuietly(readFileFromUrl);
        }
        // The buffer exists only once the connection's input stream was opened.
        if (writeUrlFileContent != null) {
            inputStream = IOUtils.toInputStream(writeUrlFileContent, StandardCharsets.UTF_8);
        }
        // Proxy messages are reported only when no content was obtained, so they are dropped when
        // the fetch still succeeded directly.
        if (inputStream == null) {
            errorsList.addAll(proxyErrors);
        }
        return inputStream;
    }

    /**
     * Only proxy.host decides which map is used; port, user and password are then read from that
     * same map, and any of them may be null. Returns null when no map has a host.
     */
    private String[] getProxyProperties() {
        String[] proxy = null;
        Map mapToUse = null;

        // find the right map to extract proxy info
        // order is propMap > cmdPropsMap > filePropsMap
        if (propsMap != null && propsMap.get("proxy.host") != null) {
            mapToUse = propsMap;
        }
        if (mapToUse == null && cmdPropsMap != null && cmdPropsMap.get("proxy.host") != null) {
            mapToUse = cmdPropsMap;
        }
        if (mapToUse == null && filePropsMap != null && filePropsMap.get("proxy.host") != null) {
            mapToUse = filePropsMap;
        }

        if (mapToUse != null) {
            proxy = new String[4];
            proxy[0] = (String) mapToUse.get("proxy.host");
            proxy[1] = (String) mapToUse.get("proxy.port");
            proxy[2] = (String) mapToUse.get("proxy.user");
            proxy[3] = (String) mapToUse.get("proxy.pass");
        }

        return proxy;
    }

    public static String[] parseProxy(String proxy, List<String> errors) {
        String[] parsedProxyInfo = new String[4];
        if (proxy != null) {
            try {
                URL proxyAsUrl = new URL(proxy);
                parsedProxyInfo[0] = proxyAsUrl.getHost();
                parsedProxyInfo[1] = (String.valueOf(proxyAsUrl.getPort()));
                if (proxyAsUrl.getUserInfo() != null) {
                    // The first colon-separated part is the user and the second the password; text
                    // after a further colon is dropped, so "u:p:x" gives user u and password p.
                    String[] parsedCred = proxyAsUrl.getUserInfo().split(":");
                    parsedProxyInfo[2] = parsedCred[0];
                    if (parsedCred.length > 1) {
                        parsedProxyInfo[3] = parsedCred[1];
                    }
                }
            } catch (MalformedURLException e) {
                logger.debug("Exception at parseProxy()", e);
                errors.add("Malformed proxy url : {}" + e.getMessage());
            }
        }
        return parsedProxyInfo;
    }

    /**
     * Returns null for a null stream; otherwise it returns a map, which is empty if loading
     * failed.
     */
    private Map<String, Object> loadAndParseConfFile(InputStream configFileStream) {
        if (configFileStream == null) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        try {
            Properties props = new Properties();
            // The properties text is decoded as UTF-8 rather than with the ISO-8859-1 decoding
            // Properties applies to raw byte streams.
            props.load(new InputStreamReader(configFileStream, StandardCharsets.UTF_8));
            Set<String> keys = props.stringPropertyNames();
            for (String key : keys) {
                String value = props.getProperty(key);
                if (value != null) {
                    // Values are trimmed, so a value written with trailing spaces is stored
                    // without them.
                    value = value.trim();
                    result.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.info("Error occurred when reading from configuration file stream", e);
            errors.add("Error occurred when reading from configuration file stream, error: " + e.getMessage());
        } finally {
            // The stream is closed here, so the caller must not reuse it.
            IOUtils.closeQuietly(configFileStream);
        }
        return result;
    }

    /**
     * Command line entries go in first and putIfAbsent keeps them; example: cmd projectName=A and
     * file projectName=B gives A.
     */
    private void mergeCmdAndFileProperties() {

        // Initiated 'rawPropsMap' for manipulation.
        rawPropsMap = new HashMap<>();

        // Add keys from 'cmdPropsMap' to the 'rawPropsMap' only if not exists (priority).
        if (cmdPropsMap != null) {
            cmdPropsMap.forEach((k, v) -> rawPropsMap.putIfAbsent(k, v));
        }

        // Add keys from 'filePropsMap' to the 'rawPropsMap' only if not exists.
        if (filePropsMap != null) {
            filePropsMap.forEach((k, v) -> rawPropsMap.putIfAbsent(k, v));
        }
    }

    /**
     * Copies each listed key only when its raw value is a non-blank String; absent or blank keys
     * stay missing so populateDefaultValues can fill them. The proxy keys are copied before the
     * key files are read below, so those reads can use a proxy from either source.
     */
    private void populateValues() {

        // Migrate String values to 'propertiesMap'.
        addStringIfNoBlank(rawPropsMap, propsMap, "analyzeMultiModule");
        addStringIfNoBlank(rawPropsMap, propsMap, "configFilePath");
        addStringIfNoBlank(rawPropsMap, propsMap, "projectName");

        // "d" is split on commas into the scan target list, for example "src,lib" becomes [src,
        // lib]; the next line replaces it with a raw cmd.d.scan.target value only when that value
        // is already a List, because a null separator ignores Strings.
        parseAndAddListIfNoBlank(rawPropsMap, "d", propsMap, "cmd.d.scan.target", ",");
        parseAndAddListIfNoBlank(rawPropsMap, "cmd.d.scan.target", propsMap, null);
        
        addStringIfNoBlank(rawPropsMap, propsMap, "apiKey");
        addStringIfNoBlank(rawPropsMap, propsMap, "updateType");
        
        addStringIfNoBlank(rawPropsMap, propsMap, "productName");
        addStringIfNoBlank(rawPropsMap, propsMap, "productVersion");
        addStringIfNoBlank(rawPropsMap, propsMap, "projectVersion");
        addStringIfNoBlank(rawPropsMap, propsMap, "userKey");
        addStringIfNoBlank(rawPropsMap, propsMap, "projectToken");
        addStringIfNoBlank(rawPropsMap, propsMap, "productToken");
        addStringIfNoBlank(rawPropsMap, propsMap, "log.level");
        addStringIfNoBlank(rawPropsMap, propsMap, "sendLogsToWss");
        addStringIfNoBlank(rawPropsMap, propsMap, "scanComment");
        addStringIfNoBlank(rawPropsMap, propsMap, "logContext");
        addStringIfNoBlank(rawPropsMap, propsMap, "resolveAllDependencies");
        addStringIfNoBlank(rawPropsMap, propsMap, "viaDebug");
        addStringIfNoBlank(rawPropsMap, propsMap, "viaAnalysysLevel");
        addStringIfNoBlank(rawPropsMap, propsMap, "enableImpactAnalysis");
        addStringIfNoBlank(rawPropsMap, propsMap, "iaLanguage");
        addStringIfNoBlank(rawPropsMap, propsMap, "xPaths");
        addStringIfNoBlank(rawPropsMap, propsMap, "analyzeMultiModule");
        addStringIfNoBlank(rawPropsMap, propsMap, "xModulePath");
        addStringIfNoBlank(rawPropsMap, propsMap, "analyzeFrameworks");
        addStringIfNoBlank(rawPropsMap, propsMap, "addSha1");
        addStringIfNoBlank(rawPropsMap, propsMap, "generateScanReport");
        addStringIfNoBlank(rawPropsMap, propsMap, "proxy.host");
        addStringIfNoBlank(rawPropsMap, propsMap, "proxy.port");
        addStringIfNoBlank(rawPropsMap, propsMap, "proxy.user");
        addStringIfNoBlank(rawPropsMap, propsMap, "proxy.pass");
        addStringIfNoBlank(rawPropsMap, propsMap, "archiveFastUnpack");
        addStringIfNoBlank(rawPropsMap, propsMap, "projectPerFolder");
        addStringIfNoBlank(rawPropsMap, propsMap, "scm.repositoriesFile");
        addStringIfNoBlank(rawPropsMap, propsMap, "requireKnownSha1");
        addStringIfNoBlank(rawPropsMap, propsMap, "docker.scanImages");
        addStringIfNoBlank(rawPropsMap, propsMap, "docker.tarImages");
        addStringIfNoBlank(rawPropsMap, propsMap, "docker.deleteTar");

        // Populate output values.
        // Mark the use of offline mode.
        parseAndAddListIfNoBlank(rawPropsMap, "cmd.offline.request.files", propsMap, null);
        // Read from rawPropsMap, so offline mode is marked when either source supplied a non-empty
        // list.
        List offlineFiles = (List) rawPropsMap.get("cmd.offline.request.files");
        if (offlineFiles != null && !offlineFiles.isEmpty()) {
            propsMap.put("offline", "true");
        }

        // Key files are read only from the file or supplied map, not from the command line. When
        // the first line of the key file is blank or missing, the environment variable named
        // apiKey is used, and a non-blank result replaces any apiKey already copied.
        String apiKeyFile = (String) filePropsMap.get("apiKeyFile");
        if (StringUtils.isNotBlank(apiKeyFile)) {
            String keyFromFile = readSecurityKeyFromFile(apiKeyFile);
            if (StringUtils.isBlank(keyFromFile)) {
                keyFromFile = System.getenv("apiKey");
            }
            if (StringUtils.isNotBlank(keyFromFile)) {
                propsMap.put("apiKey", keyFromFile); // Override the original 'apiKey'.
            }
        }

        // Same lookup, environment fallback and override as the API key, applied to userKey.
        String userKeyFile = (String) filePropsMap.get("userKeyFile");
        if (StringUtils.isNotBlank(userKeyFile)) {
            String keyFromFile = readSecurityKeyFromFile(userKeyFile);
            if (StringUtils.isBlank(keyFromFile)) {
                keyFromFile = System.getenv("userKey");
            }
            if (StringUtils.isNotBlank(keyFromFile)) {
                propsMap.put("userKey", keyFromFile); // Override the original 'userKey'.
            }
        }

        addStringIfNoBlank(rawPropsMap, propsMap, "cmd.wss.url");
        addStringIfNoBlank(rawPropsMap, propsMap, "cmd.file.list.path");
        
        addStringIfNoBlank(rawPropsMap, propsMap, "lorleRixFolderPath");
        parseAndAddListIfNoBlank(rawPropsMap, "appPath", propsMap, null);
        parseAndAddListIfNoBlank(rawPropsMap, "cmd.requirements.file.includes", propsMap, null);
        // Example: [a.txt, b.txt] becomes "a.txt b.txt"; a non-blank raw
        // python.requirementsFileIncludes copied further down replaces this joined value.
        List<String> reqsFileIncludes = (List) propsMap.get("cmd.requirements.file.includes");
        if (reqsFileIncludes != null && !reqsFileIncludes.isEmpty()) {
        	StringBuilder requirements = new StringBuilder();
        	for (String requirementFileIncludes : reqsFileIncludes) {
        		requirements.append(requirementFileIncludes).append(" ");
        	}
        	propsMap.put("python.requirementsFileIncludes", requirements.toString().trim());
        }

        List files = (List) cmdPropsMap.get("cmd.offline.request.files");
        boolean useCommandLineRequestFiles = files != null && !files.isEmpty();

        addStringIfNoBlank(rawPropsMap, propsMap, "scanPackageManager");
        addStringIfNoBlank(rawPropsMap, propsMap, "docker.scanImages");
        addStringIfNoBlank(rawPropsMap, propsMap, "docker.scanContainers");
        addStringIfNoBlank(rawPropsMap, propsMap, "serverless.scanFunctions");
        addStringIfNoBlank(rawPropsMap, propsMap, "docker.tarImages");
        addStringIfNoBlank(rawPropsMap, propsMap, "docker.deleteTar");

        addStringIfNoBlank(rawPropsMap, propsMap, "includes");
        addStringIfNoBlank(rawPropsMap, propsMap, "projectPerFolderIncludes");
        addStringIfNoBlank(rawPropsMap, propsMap, "python.requirementsFileIncludes");

        // Runs before populateDefaultValues, so the scan target list may still be absent; the
        // method creates it when needed.
        initializeDependencyDirsForEUA();
    }

    /**
     * Each default uses putIfAbsent and so never overrides a configured value.
     */
    private void populateDefaultValues() {

        // Populate default values.
        propsMap.putIfAbsent("configFilePath", "(none)");
        propsMap.putIfAbsent("cmd.offline.request.files", new ArrayList<>());
        propsMap.putIfAbsent("cmd.d.scan.target", new ArrayList<>());
        propsMap.putIfAbsent("offline", "false");
        propsMap.putIfAbsent("scanPackageManager", "false");

        propsMap.putIfAbsent("docker.scanImages", "false");
        propsMap.putIfAbsent("docker.scanContainers", "false");        
        propsMap.putIfAbsent("serverless.scanFunctions", "false");
        propsMap.putIfAbsent("docker.tarImages", "false");
        propsMap.putIfAbsent("docker.deleteTar", "true");

        propsMap.putIfAbsent("projectPerFolder", "false");
        propsMap.putIfAbsent("archiveExtractionDepth", "0");
        propsMap.putIfAbsent("python.requirementsFileIncludes", "requirements.txt");
        
        // Add the current directory as scan target when no other scan option applies.
        String scanFunctions = (String) propsMap.get("serverless.scanFunctions");
        List scanTargets = (List) propsMap.get("cmd.d.scan.target");
        String fileListPath = (String) propsMap.get("cmd.file.list.path");
        List offlineRequestFiles = (List) propsMap.get("cmd.offline.request.files");
        String scmUrl = (String) propsMap.get("scm.url");

        // Example: with no -d, no file list, no offline request files, no scm.url and serverless
        // scanning off, the scan targets become ["."]. Both lists are non-null here because only
        // list values are stored under their keys and the defaults above fill any gap.
        if (!Boolean.valueOf(scanFunctions) && scanTargets.isEmpty() && StringUtils.isBlank(fileListPath) &&
                offlineRequestFiles.isEmpty() && StringUtils.isBlank(scmUrl)) {
            scanTargets.add(".");
        }
    }

    /**
     * Reads only the first line of a local file or, failing that, of a URL fetched through
     * readRemoteFile. Returns null after recording a message when neither source opens, and also
     * null when the content is empty.
     */
    private String readSecurityKeyFromFile(String keyFile) {
        String key = null;
        InputStream fileStream = readLocalFile(keyFile);
        if (fileStream == null) {
            fileStream = readRemoteFile(keyFile, errors);
        }
        if (fileStream == null) {
            errors.add("Failed to find file " + keyFile);
            return null;
        }
        InputStreamReader inputStreamReader = new InputStreamReader(fileStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        try {
            key = bufferedReader.readLine();
        } catch (IOException e) {
            errors.add("Error occurred when reading from file: " + keyFile + " " + e.getMessage());
        } finally {
            // Each close is attempted separately, so a failure on one still lets the others run.
            try {
                bufferedReader.close();
            } catch (IOException e) {
                logger.debug("error closing bufferedReader at readSecurityKeyFromFile", e);
            }
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                logger.debug("error closing inputStreamReader at readSecurityKeyFromFile", e);
            }
            try {
                fileStream.close();
            } catch (IOException e) {
                logger.debug("error closing fileStream at readSecurityKeyFromFile", e);
            }
        }
        return key;
    }

    /**
     * Single-key form: the same name is used in the source and the target.
     */
    private void addStringIfNoBlank(Map sourceMap, Map targetMap, String key) {
        addStringIfNoBlank(sourceMap, key, targetMap, key);
    }

    /**
     * Copies only non-blank values; the value is cast to String, so a non-String entry such as a
     * List fails with ClassCastException.
     */
    private void addStringIfNoBlank(Map sourceMap, String sourceKey, Map targetMap, String targetKey) {
        if (sourceMap != null && targetMap != null && sourceKey != null && targetKey != null) {
            String value = (String) sourceMap.get(sourceKey);
            if (StringUtils.isNotBlank(value)) {
                targetMap.put(targetKey, value);
            }
        }
    }

    private void parseAndAddListIfNoBlank(Map sourceMap, String key, Map targetMap, String splitBy) {
        parseAndAddListIfNoBlank(sourceMap, key, targetMap, key, splitBy);
    }

    /**
     * A List value is stored as the same instance; a non-blank String is split into a new mutable
     * ArrayList that later code can append to; anything else, including a String with a null
     * splitBy, leaves the target unchanged.
     */
    private void parseAndAddListIfNoBlank(Map sourceMap, String sourceKey, Map targetMap, String targetKey, String splitBy) {
        if (sourceMap != null && targetMap != null && sourceKey != null && targetKey != null) {
            Object value = sourceMap.get(sourceKey);

            // In case the value is already a list it is put as is.
            if (value instanceof List) {
                targetMap.put(targetKey, value);
            }

            // In case the value is a String, split it when a separator was given.
            else if (splitBy != null && value instanceof String && StringUtils.isNotBlank((String) value)) {
                String[] split = ((String) value).split(splitBy);

                // Put the string values (after split), in a list that the xPaths dirs can be appended to.
                targetMap.put(targetKey, new ArrayList<>(Arrays.asList(split)));
            }
        }
    }

    private void loadAdditionalConfigurations() {
    }

    private void runPropertiesValidations() {
        contentValidation();
        dependencyValidation();
        logicValidation();
    }

    private void contentValidation() {
        /** API KEY **/
        if (cmdArgs != null && Boolean.valueOf(cmdArgs.noConfig) && (cmdArgs.apiKey == null || (cmdArgs.projectToken == null && cmdArgs.project == null) || cmdArgs.dependencyDirs == null)) {
            // Applies only in no-config mode with parsed arguments: the message is added when the
            // API key is missing, when both project name and token are missing, or when no
            // dependency directories were given.
            errors.add("The apiKey and project/projectToken parameters are required to perform a scan without a configuration file");
        }

        // Checking the impact analysis language is delegated, and every message returned is
        // appended; enableIA is false unless the value is "true" in any letter case.
        String iaLanguage = (String) propsMap.get("iaLanguage");
        boolean enableIA = Boolean.valueOf((String) propsMap.get("enableImpactAnalysis"));
        ConfigurationValidation validator = new ConfigurationValidation();
        errors.addAll(validator.validateIaLanguage(iaLanguage, enableIA));
    }

    private void dependencyValidation() {
    }

    private void logicValidation() {
    }

    private void initConfigWrappers() {
    }

    /**
     * @return the effective configuration values, by property name.
     */
    public Map<String, Object> getPropsMap() {
        // The live map is returned, so changes made by callers are seen by this object.
        return propsMap;
    }

    /**
     * @return the errors found while loading and validating the configuration.
     */
    public List<String> getErrors() {
        // The live list is returned; it is empty when nothing went wrong.
        return errors;
    }



    /* Effective usage analysis */
    private void initializeDependencyDirsForEUA() {
        // Result: each application path name maps to its set of dependency directories, with
        // "defaultKey" holding directories not tied to an application; the result is stored in
        // propsMap under APP_PATH_TO_DEP_DIRS.
        Map<String, Set<String>> appPaths = new HashMap<>();
        String xPaths = (String)this.propsMap.get("xPaths");
        // No "-d" leaves the scan targets unset until populateDefaultValues, so an empty list is put here.
        List<String> dependencyDirs = (List<String>)this.propsMap.computeIfAbsent("cmd.d.scan.target", k -> new ArrayList<>());

        if(StringUtils.isNotBlank(xPaths)) { // Get data from the xPaths configuration file
            try {
                // The file is parsed like a command line: ", " is collapsed to "," and line breaks
                // become spaces before splitting on single spaces. Example: "-appPath app.jar -d
                // lib1, lib2" gives tokens [-appPath, app.jar, -d, lib1,lib2] and maps app.jar to
                // {lib1, lib2}.
                String textFromFile = new String(Files.readAllBytes(Paths.get(xPaths)), StandardCharsets.UTF_8);
                textFromFile = textFromFile.replaceAll(", ", ",");
                textFromFile = textFromFile.replaceAll(System.lineSeparator(), " ");
                String[] extractedArgs = textFromFile.split(" ");

                if(extractedArgs != null && extractedArgs.length > 0) {
                    initializeDependencyDirsToAppPathForEUA(extractedArgs, appPaths, dependencyDirs);
                }

                // Every directory found in the file is also appended to the scan target list,
                // which is the same list instance held in propsMap.
                for(Map.Entry<String, Set<String>> entry : appPaths.entrySet()) {
                    dependencyDirs.addAll(entry.getValue());
                }
            } catch (IOException e) {
                // A read failure leaves appPaths empty and is reported through errors.
                errors.add("Error: Could not read the xPaths file: " + xPaths);
            }
        } else if(args != null && args.length > 0) { // Get data from the command line
            initializeDependencyDirsToAppPathForEUA(args, appPaths, dependencyDirs);
        }
        else {
            // With neither source, all current scan targets fall under defaultKey as a copy.
            appPaths.put("defaultKey", new HashSet<>(dependencyDirs));
        }

        this.propsMap.put("APP_PATH_TO_DEP_DIRS", appPaths);
    }

    /**
     * Rejects more than one -appPath token or more than one -d token, counting the -d inside an
     * -appPath group, so valid input has either "-appPath name -d dirs" or a standalone "-d dirs".
     * Example: [-appPath, app.jar, -d, lib] gives {app.jar: {lib}, defaultKey: copy of
     * dependencyDirs}; [-d, x,y] gives {defaultKey: {x, y}}.
     */
    private void initializeDependencyDirsToAppPathForEUA(String []args, Map<String, Set<String>> appPathsToDependencyDirs, List<String> dependencyDirs) {
        if(Arrays.asList(args).stream().filter(s -> s.equals("-appPath")).collect(Collectors.toList()).size() > 1) {
            errors.add("Effective Usage Analysis will not run if the command line parameter -appPath is specified more than once");
            return;
        }
        if(Arrays.asList(args).stream().filter(s -> s.equals("-d")).collect(Collectors.toList()).size() > 1) {
            errors.add("Effective Usage Analysis will not run if the command line parameter -d is specified more than once");
            return;
        }

        boolean wasDir = false;
        for(int i = 0; i < args.length; ++i) {

            if (!wasDir && args[i].equals("-appPath")) {
                // A group lacking a name, a following -d or a path ends parsing silently, with no
                // error and without the defaultKey entry added at the end.
                if (i+3 >= args.length || !args[i + 2].equals("-d")) {
                    return;
                }
                List<String> paths = Arrays.asList(args[i + 3].split(","));
                Set<String> value = new HashSet<>();
                value.addAll(paths);
                appPathsToDependencyDirs.put(args[i + 1], value); // args[i+1] = appPath name, args[i + 3] = dependency dirs paths
                // Skips the name, -d and path tokens; the loop's own increment then moves past the
                // group.
                i += 3;
                continue;
            } else if (wasDir && args[i].equals("-appPath")) {
                errors.add("Error: the '-appPath' parameter cannot follow the parameter '-d'.");
                break;
            } else if (args[i].equals("-d")) {
                if (i + 1 >= args.length) {
                    errors.add("Error: there is not path after the '-d' parameter.");
                    return;
                }

                if (appPathsToDependencyDirs.containsKey("defaultKey")) {
                    appPathsToDependencyDirs.get("defaultKey").addAll(Arrays.asList(args[i + 1].split(",")));
                } else {
                    List<String> paths = Arrays.asList(args[i + 1].split(","));
                    Set<String> value = new HashSet<>();
                    value.addAll(paths);
                    appPathsToDependencyDirs.put("defaultKey", value); // No appPath so args[i+1] = dependency dirs paths
                }
                // Skips the path token that was just consumed.
                ++i;
                wasDir = true;
            }
        }
        // Without a standalone -d, defaultKey holds a copy of the scan targets known so far; the
        // early returns above skip this step.
        if(!wasDir) {
        	appPathsToDependencyDirs.put("defaultKey", new HashSet<>(dependencyDirs));
        }
    }
}
