/*
 * Round-trips a row through the irs_response table. The test inserts under a RequestNumber made
 * unique by the nanosecond clock, then reads back every payload stored under it through the static
 * connection that mysqlconn opens.
 */
package velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/** Against the MariaDB that setup.sh starts. */
public class MySqlConnectorTest {

	/** The payloads stored under RequestNumber, one per line. */
	static String stored(String RequestNumber) throws Exception {
		// The result is ignored: mysqlconn only sets the static conn that this query borrows, so a
		// failed connect shows up when the statement is prepared.
		new MySqlConnector().mysqlconn();
		PreparedStatement ps = MySqlConnector.conn.prepareStatement("SELECT payload FROM irs_response WHERE RequestNumber = ?");
		ps.setString(1, RequestNumber);
		StringBuilder payloads = new StringBuilder();
		// Each row adds one line, so a single match is compared as payload plus '\n'.
		for (ResultSet rs = ps.executeQuery(); rs.next(); ) payloads.append(rs.getString(1)).append('\n');
		ps.close();
		return payloads.toString();
	}

	@Test
	public void insertStoresTheRequestNumberAndPayload() throws Exception {
		assertTrue(new MySqlConnector().mysqlconn());
		String RequestNumber = "T" + System.nanoTime();
		MySqlConnector.insert(RequestNumber, "<RequestNumber>" + RequestNumber + "</RequestNumber>");
		assertEquals("<RequestNumber>" + RequestNumber + "</RequestNumber>\n", stored(RequestNumber));
	}
}
