/*
 * Looks up the host and port of a warehouse endpoint over plain HTTP. After checking its
 * arguments, it sends one GET to /warehouse_endpoint/{organisation}/{warehouse} on the given REST
 * host and reads a 200 body as JSON holding "host" and "port". A 404 becomes an SQLException, and
 * any other status an IOException carrying the server's error body. LightningUrlParser uses this
 * class only when the RestClient session property names something other than HTTPS.
 */
package com.garrezo.lightning.jdbc;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LightningHttpRestClient extends LightningRestClient {
  @Override
  public LightningConnectionDetail getLightningEndPoint(String restfulHost, int restfulPort, String organisationID, String datawarehouse) throws IllegalArgumentException, SQLException, IOException {
    String host = null;
    HttpURLConnection conn = null;
    if (restfulHost == null) {
      throw new NullPointerException("Host is null");
    }
    // Only zero and negative ports are rejected here; no upper bound is checked.
    if (restfulPort <= 0) {
      throw new IllegalArgumentException("Port number is invalid");
    }
    if (organisationID == null) {
      throw new NullPointerException("organisationID is null");
    }
    if (datawarehouse == null) {
      throw new NullPointerException("datawarehouse is null");
    }

    URL url = new URL("http://" + restfulHost + ":" + restfulPort + "/warehouse_endpoint/" + organisationID + "/" + datawarehouse);
    conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    // Reading the status code is what actually sends the request.
    int responseCode = conn.getResponseCode();
    switch (responseCode) {
      case 200:
        StringWriter stringWriter = new StringWriter();
        IOUtils.copy(conn.getInputStream(), stringWriter, "UTF-8");
        String jsonResponse = stringWriter.toString();
        int port;
        try {
          JSONObject responseObject = new JSONObject(jsonResponse);
          host = responseObject.getString("host");
          // A missing key or a value that cannot be converted throws JSONException, which the
          // catch turns into an SQLException, as it does for a body that is not JSON.
          port = responseObject.getInt("port");
        } catch (JSONException e) {
          throw new SQLException(e.getMessage(), e);
        }
        LightningConnectionDetail conDetail = new LightningConnectionDetail(host,port);
        return conDetail;

      case 404:
        throw new SQLException("organisation id or dataware house does not exist");

      default:
        stringWriter = new StringWriter();
        // A status with no body has no error stream, and leaves the message empty.
        if (conn.getErrorStream() != null) {
          IOUtils.copy(conn.getErrorStream(), stringWriter, "UTF-8");
        }
        String errorMessage = stringWriter.toString();
        // The status is read again here, but it is the same value already held in responseCode.
        throw new IOException("http error code : " + conn.getResponseCode() + ",error message: " + errorMessage);

    }


  }
}
