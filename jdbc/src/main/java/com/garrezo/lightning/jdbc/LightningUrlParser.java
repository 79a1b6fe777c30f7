/*
 * Turns a driver JDBC URL into Utils.JdbcConnectionParams. getURLType picks the URL kind by
 * case-insensitive prefix and genConnectionParam sends it to the matching parser. A lightning URL
 * yields host, port and database directly. A clouddatafabric URL carries
 * warehouse.organisation.domain as its host, and the parser calls a REST client during parsing to
 * learn the real endpoint. Both parsers share the same splitting, host:port and property helpers,
 * and genConnectionParams, which stores catalogue type, organisation and lightning_ properties as
 * Hive variables and every property as a session variable. System properties can override the REST
 * port and turn off the REST host prefix.
 */
package com.garrezo.lightning.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hive.jdbc.JdbcUriParseException;
import org.zetarisapache.hive.jdbc.Utils;

public class LightningUrlParser {
  /**
   * Session property keys starting with this are copied into Hive variables as well as session
   * variables.
   */
  static final String LIGHTNING_VAR_PREFIX = "lightning_";
  static final String THUNDER_STORM_URL_PREFIX = "jdbc:garrezo:clouddatafabric@";
  static final String LIGHTNING_URL_PREFIX = "jdbc:garrezo:lightning@";
  static final String CATALOGUE_TYPE = "lightning_catalogtype";
  static final String ORGANISATIONID = "lightning_organisationid";
  static final String DATAWARE_HOUSE_CATALOGUE = "datawarehouse";
  static final String DATAFABRIC_CATALOGUE = "datafabric";
  static final String DEFAULT_DB = "default";
  static final String REST_PREFIX_PROP_KEY = "restPrefix";
  static final String DEFAULT_REST_PREFIX = "rest";
  static final String LOGIN_TIMEOUT_PROP_KEY = "loginTimeout";
  /**
   * When the system property of this name is "yes" in any case, the REST host is used without any
   * prefix.
   */
  public static final String DISABLE_PREPEND_REST_PREFIX_ENV = "DISABLE_PREPEND_REST_PREFIX";
  static final int DEFAULT_PORT_LIGHTING = 10000;
  /**
   * Name of a system property whose integer value replaces the default REST port for both HTTP and
   * HTTPS.
   */
  static final String DEFAULT_PORT_THUNDERSTORM_RESTFUL_ENV = "DEFAULT_PORT_THUNDERSTORM_RESTFUL";
  static final int DEFAULT_PORT_THUNDERSTORM_RESTFUL = 80;
  static final int DEFAULT_PORT_THUNDERSTORM_RESTFUL_HTTPS = 443;

  public static enum JDBC_URL_TYPE {LIGHTNING_JDBC_URL, THUNDER_STORM_URL}

  /**
   * Each parser strips its prefix by length without checking it, so the type should come from
   * getURLType for the same url.
   */
  public static Utils.JdbcConnectionParams genConnectionParam(String url, JDBC_URL_TYPE jdbcUrlType) throws SQLException, IOException {
    Utils.JdbcConnectionParams jdbcConnectionParams = null;
    switch (jdbcUrlType) {
      case LIGHTNING_JDBC_URL:
        jdbcConnectionParams = parseLightningURL(url);
        break;
      case THUNDER_STORM_URL:
        jdbcConnectionParams = parseThunderStormURL(url);
        break;
      default:
        throw new JdbcUriParseException("invalid JDBC url type ");
    }
    return jdbcConnectionParams;
  }


  public static JDBC_URL_TYPE getURLType(String url) throws JdbcUriParseException {
    if (url != null) {
      // The prefixes are all lower case, so lowering the URL makes the test case-insensitive, e.g.
      // "JDBC:Garrezo:Lightning@h" counts as a lightning URL.
      if (url.toLowerCase().startsWith(LightningUrlParser.LIGHTNING_URL_PREFIX)) {
        return JDBC_URL_TYPE.LIGHTNING_JDBC_URL;
      } else if (url.toLowerCase().startsWith(LightningUrlParser.THUNDER_STORM_URL_PREFIX)) {
        return JDBC_URL_TYPE.THUNDER_STORM_URL;
      } else {
        throw new JdbcUriParseException("invalid JDBC url type ");
      }
    }else{
      throw new JdbcUriParseException("invalid JDBC url type ");
    }
  }

  private static Utils.JdbcConnectionParams parseLightningURL(String url) throws JdbcUriParseException {
    // For example, "jdbc:garrezo:lightning@h:10001/sales;a=1" leaves "h:10001/sales;a=1".
    String uri = url.substring(LightningUrlParser.LIGHTNING_URL_PREFIX.length());

    String[] uriComponents = genURIComponent(uri);

    // A host with no port gets 10000.
    LightningConnectionDetail hostPort = getConnectionDetails(uriComponents[0], DEFAULT_PORT_LIGHTING);
    String[] authorityList = new String[1];
    authorityList[0] = hostPort.getHostPortString();

    String dbName = null;
    TreeMap<String, String> sessionProperties = null;
    // Traces: "sales;a=1" gives database sales with property a=1, "sales;" gives sales with no
    // properties, and an empty part or no '/' at all gives database "default".
    if (uriComponents[1] != null) {
      int startSessionPropPos = uriComponents[1].indexOf(';');
      if (startSessionPropPos >= 0) {
        dbName = uriComponents[1].substring(0, startSessionPropPos);
        if ((startSessionPropPos + 1) < uriComponents[1].length()) {
          String sessionProps = uriComponents[1].substring(startSessionPropPos + 1);
          sessionProperties = LightningUrlParser.extractSessionProperties(sessionProps);
        }
      } else {
        if(uriComponents[1].isEmpty()){
          dbName = DEFAULT_DB;
        }else{
          dbName = uriComponents[1];
        }
      }
    } else {
      dbName = DEFAULT_DB;
    }
    // No organisation is passed, so only the datafabric catalogue type is set as a Hive variable.
    return genConnectionParams(null, hostPort.getHost(), hostPort.getPort(), url, authorityList, DATAFABRIC_CATALOGUE, dbName, sessionProperties);
  }

  private static Utils.JdbcConnectionParams parseThunderStormURL(String url) throws SQLException, IOException {
    String uri = url.substring(THUNDER_STORM_URL_PREFIX.length());
    String[] uriComponents = genURIComponent(uri);
    // All text after the first '/' is read as properties, with no database name, e.g.
    // "/RestClient=HTTP;restPrefix=api"; with no '/' the map is null. The map ignores key case, so
    // the RestClient lookup below matches any spelling.
    TreeMap<String, String> sessionProperties = extractSessionProperties(uriComponents[1]);
    // HTTPS is used unless another RestClient is given in the session properties
    boolean https = sessionProperties == null || sessionProperties.get("RestClient") == null
            || sessionProperties.get("RestClient").equalsIgnoreCase("HTTPS");
    // The port chosen here is only a default: a port written in the URL still wins in
    // getConnectionDetails. A non-numeric system property value throws NumberFormatException from
    // Integer.parseInt.
    String defaultPortForRestFul = System.getProperty(DEFAULT_PORT_THUNDERSTORM_RESTFUL_ENV);
    int restFulPort;
    if(defaultPortForRestFul != null){
      restFulPort = Integer.parseInt(defaultPortForRestFul);
    }else if(https){
      restFulPort = DEFAULT_PORT_THUNDERSTORM_RESTFUL_HTTPS;
    }else{
      restFulPort = DEFAULT_PORT_THUNDERSTORM_RESTFUL;
    }
    LightningConnectionDetail hostPort = getConnectionDetails(uriComponents[0], restFulPort);
    // The limit of 3 keeps later dots in the last part, e.g. "sales.acme.thunder.com" gives
    // warehouse sales, organisation acme and REST domain thunder.com.
    String[] accountRestFulHost = hostPort.getHost().split(Pattern.quote("."), 3);
    if (accountRestFulHost.length<3) {
      throw new JdbcUriParseException("[datawareHouse_name].[account_name].thunder.com required in JDBC url");
    }
    String datawareHouseName = accountRestFulHost[0];
    String organisationID = accountRestFulHost[1];

    String restfulHost;
    // Without properties the prefix defaults to "rest", e.g. rest.thunder.com.
    if(sessionProperties == null){
      restfulHost = getRealRestHost(accountRestFulHost[2],null);
    }else{
      restfulHost = getRealRestHost(accountRestFulHost[2],sessionProperties.get(REST_PREFIX_PROP_KEY));
    }

    LightningConnectionDetail lightningConnectionDetail = null;
    try {
      LightningRestClient restClient = null;
      if (https) {
        restClient = new LightningHttpsRestClient();
      } else {
        restClient = new LightningHttpRestClient();
      }
      // This is a network call made while parsing; its SQLException and IOException pass through
      // unchanged, and only IllegalArgumentException is turned into a parse error.
      lightningConnectionDetail = restClient.getLightningEndPoint(restfulHost, hostPort.getPort(), organisationID, datawareHouseName);
    } catch (IllegalArgumentException e) {
      throw new JdbcUriParseException(e.getMessage());
    }

    String[] authorityList = new String[1];
    authorityList[0] = lightningConnectionDetail.getHostPortString();
    // The JDBC host and port are those returned by the REST service, not the URL's, and the
    // warehouse name serves as the database name.
    return genConnectionParams(organisationID, lightningConnectionDetail.getHost(), lightningConnectionDetail.getPort(), url, authorityList, DATAWARE_HOUSE_CATALOGUE, datawareHouseName, sessionProperties);
  }

  private static TreeMap<String, String> extractSessionProperties(String propsString) throws JdbcUriParseException {
    TreeMap<String, String> sessionProps = null;
    if (propsString != null) {
      // Each match is key=value running up to the next ';', e.g. "a=1;b=2" gives a→1 and b→2;
      // segments without '=' are skipped, and an empty string gives an empty map rather than null.
      Pattern pattern = Pattern.compile("([^;]*)=([^;]*)[;]?");
      Matcher sessMatcher = pattern.matcher(propsString);
      sessionProps = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      while (sessMatcher.find()) {
        // Keys are stored lower-cased in a case-insensitive map, so "A=1;a=2" counts as a repeat
        // and is rejected.
        if (sessionProps.put(sessMatcher.group(1).toLowerCase(), sessMatcher.group(2)) != null) {
          throw new JdbcUriParseException("Bad URL format: Multiple values for property "
                  + sessMatcher.group(1));
        }
      }
    }
    return sessionProps;
  }

  private static String[] genURIComponent(String uri) throws JdbcUriParseException {
    if (uri==null) {
      throw new JdbcUriParseException("[hostname]:[port]/[db_name] required in JDBC url ");
    }

    // Only the first '/' splits, e.g. "h:1/a/b" gives "h:1" and "a/b".
    int startPos = uri.indexOf('/');
    String[] uriComponents = new String[2];

    if (startPos < 0) {
      uriComponents[0] = uri;
      uriComponents[1] = null;
    } else {
      uriComponents[0] = uri.substring(0, startPos);
      uriComponents[1] = uri.substring(startPos + 1, uri.length());
    }
    return uriComponents;
  }

  private static LightningConnectionDetail getConnectionDetails(String hostPort, int defaultPort) throws JdbcUriParseException {
    // Traces: "h:99" gives port 99; "h" and "h:" (split drops trailing empties) take the default;
    // "h:1:2" uses 1; a string made only of colons splits to nothing and is rejected.
    String[] hostPorts = hostPort.split(":");
    int port = 0;
    if (hostPorts.length<2) {
      if (hostPorts.length<1) {
        throw new JdbcUriParseException("host:port required in JDBC url");
      } else {
        port = defaultPort;
      }
    }
    try {
      // Port 0 marks "not yet chosen", so a port of 0 written in the URL is parsed and then
      // rejected by the check below.
      if (port == 0) {
        port = Integer.parseInt(hostPorts[1]);
      }
    } catch (NumberFormatException e) {
      throw new JdbcUriParseException(" invalid port number in jdbc url ");
    }
    if (port <= 0) {
      throw new JdbcUriParseException(" invalid port number in jdbc url ");
    }
    return new LightningConnectionDetail(hostPorts[0], port);
  }

  private static Utils.JdbcConnectionParams genConnectionParams(String organisation, String host, int port, String url, String[] authorityList, String catalogtype, String catalogue, Map<String, String> sessionProps) {
    Utils.JdbcConnectionParams connParams = new Utils.JdbcConnectionParams();
    connParams.setHost(host);
    connParams.setPort(port);
    connParams.setJdbcUriString(url);
    connParams.setSuppliedAuthorityList(authorityList);
    connParams.setDbName(catalogue);
    if (catalogtype != null) {
      connParams.getHiveVars().put(LightningUrlParser.CATALOGUE_TYPE, catalogtype);
    }

    if (organisation != null) {
      connParams.getHiveVars().put(LightningUrlParser.ORGANISATIONID, organisation);
    }

    if (sessionProps != null) {
      Set<Map.Entry<String, String>> sessionProperties = sessionProps.entrySet();
      for (Map.Entry<String, String> entry : sessionProperties) {
        String propKey = entry.getKey();
        String propVal = entry.getValue();
        // Keys arrive lower-cased from extractSessionProperties, so lightning_x=1 ends up both as
        // a Hive variable and as a session variable.
        if (propKey.toLowerCase().startsWith(LIGHTNING_VAR_PREFIX)) {
          connParams.getHiveVars().put(propKey, propVal);
        }
        connParams.getSessionVars().put(propKey, propVal);
      }
    }

    return connParams;
  }
  /**
   * Traces for thunder.com: no prefix gives rest.thunder.com, "api" gives api.thunder.com, ""
   * gives thunder.com, and the disabling system property gives thunder.com whatever the prefix.
   */
  private static String getRealRestHost(String restHost, String restHostPreFix){

    String disablePrependRestSuffix = System.getProperty(DISABLE_PREPEND_REST_PREFIX_ENV);
    if(disablePrependRestSuffix != null && disablePrependRestSuffix.equalsIgnoreCase("yes")){
      return restHost;
    }else{
      if(restHostPreFix == null){
        return DEFAULT_REST_PREFIX + "." + restHost;
      }else if (!restHostPreFix.isEmpty()) {
        return restHostPreFix + "." + restHost;
      }else{
        return restHost;
      }
    }
  }
}
