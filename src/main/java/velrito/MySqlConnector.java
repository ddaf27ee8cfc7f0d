package velrito;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Stores each bridged payload in MySQL by its RequestNumber (table from schema.sql). mysqlconn()
 * opens the connection that insert() uses.
 */
public class MySqlConnector {

	static Connection conn;

	/**
	 * Acts as a connectivity probe: true only when a connection to MySQL is open, false on any
	 * error. A connection that is still valid is kept.
	 */
	public boolean mysqlconn() {
		try {
			if (conn == null || !conn.isValid(5)) {
				conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/havenesb", "MYSQL_USERNAME", "MYSQL_PASSWORD");
			}
			return true;
		} catch (Exception e) {
			System.out.println(" Error while creating MySQL connection");
			return false;
		}
	}

	public static void insert(String RequestNumber, String msgText) throws Exception {
		PreparedStatement ps = conn.prepareStatement("INSERT INTO irs_response (RequestNumber, payload) VALUES (?, ?)");
		ps.setString(1, RequestNumber);
		ps.setString(2, msgText);
		ps.executeUpdate();
		ps.close();
	}
}
