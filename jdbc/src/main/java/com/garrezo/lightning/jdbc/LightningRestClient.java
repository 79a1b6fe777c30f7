/*
 * Abstract contract for turning an organisation and warehouse name into an endpoint host and port
 * through a REST service, with HTTP and HTTPS subclasses.
 */
package com.garrezo.lightning.jdbc;

import java.io.IOException;
import java.sql.SQLException;

public abstract class LightningRestClient {
    public abstract LightningConnectionDetail getLightningEndPoint(String restfulHost, int restfulPort, String organisationID, String datawarehouse) throws IllegalArgumentException, SQLException, IOException;
}
