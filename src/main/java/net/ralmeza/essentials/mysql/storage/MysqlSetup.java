/*
 * Builds a JDBC MySQL URL from the Database.Mysql settings. The constructor opens both connections
 * and creates the table. After that, getConnection reopens a connection whenever it finds it null
 * or closed. getConnection and closeConnection are synchronized, so asynchronous tasks asking at
 * the same moment do not open the same connection twice.
 */
package net.ralmeza.essentials.mysql.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

import net.ralmeza.essentials.mysql.EMS;

/**
 * Keeps one connection for reads and one for writes. A connection that failed stays null, and
 * every storage method does nothing on null.
 */
public class MysqlSetup {

	/**
	 * GetData serves reads and SendData serves writes, and each key maps to its own Connection in
	 * the EnumMap.
	 */
	public enum DatabaseConnections {
		GetData, SendData
	}

	private EMS ems;
	private Map<DatabaseConnections, Connection> connections = new EnumMap<DatabaseConnections, Connection>(DatabaseConnections.class);

	public MysqlSetup(EMS ems) {
		this.ems = ems;
		for (DatabaseConnections type : DatabaseConnections.values()) {
			getConnection(type);
		}
		createTable();
	}

	/**
	 * Opens the connection again when it was closed or never opened.
	 */
	public synchronized Connection getConnection(DatabaseConnections type) {
		Connection con = connections.get(type);
		try {
			if (con == null || con.isClosed()) {
				String url = "jdbc:mysql://" + ems.getConfigHandler().getString("Database.Mysql.Host") + ":" + ems.getConfigHandler().getString("Database.Mysql.Port")
						+ "/" + ems.getConfigHandler().getString("Database.Mysql.DatabaseName");
				con = DriverManager.getConnection(url, ems.getConfigHandler().getString("Database.Mysql.User"), ems.getConfigHandler().getString("Database.Mysql.Password"));
				connections.put(type, con);
			}
		} catch (SQLException e) {
			EMS.log.severe("Could not connect to the MySQL database (" + type + ")! Error: " + e.getMessage());
			// The map keeps whatever it held before, so the next call tries to connect again. This
			// caller gets null.
			con = null;
		}
		return con;
	}

	private void createTable() {
		Connection con = getConnection(DatabaseConnections.SendData);
		if (con == null) {
			return;
		}
		// player_uuid is UNIQUE, so there is at most one row per UUID. last_seen is stored as
		// text, as SeenCmds parses it. sync_complete holds the strings "true" or "false".
		String sqlQuery = "CREATE TABLE IF NOT EXISTS `" + ems.getConfigHandler().getString("Database.Mysql.TableName") + "` ("
				+ "`player_uuid` char(36) NOT NULL UNIQUE, "
				+ "`player_name` varchar(16) NOT NULL, "
				+ "`userdata` LONGTEXT, "
				+ "`money` double NOT NULL DEFAULT 0, "
				+ "`offline_money` double NOT NULL DEFAULT 0, "
				+ "`last_seen` varchar(16), "
				+ "`sync_complete` varchar(5))";
		try (PreparedStatement query = con.prepareStatement(sqlQuery)) {
			query.executeUpdate();
		} catch (SQLException e) {
			EMS.log.severe("Could not create the database table! Error: " + e.getMessage());
		}
	}

	public synchronized void closeConnection() {
		for (Connection con : connections.values()) {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// After clearing the map, a later getConnection opens new connections instead of returning
		// closed ones.
		connections.clear();
	}
}
