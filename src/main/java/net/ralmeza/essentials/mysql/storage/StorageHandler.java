/*
 * Reads and writes player rows in a MySQL table whose name comes from the config key
 * Database.Mysql.TableName, keyed by player UUID or by player name. Each row holds serialized
 * userdata text, a money balance, a separate offline_money balance, a sync_complete flag and a
 * last_seen timestamp kept as a string. Some methods use a Connection passed in by the caller,
 * while others fetch one from the plugin's MySQL setup: GetData for reads and SendData for
 * offline-money writes. SQL errors are caught and logged, and the method then returns null, false
 * or nothing instead of throwing. exportData runs the other way, turning rows back into per-player
 * YAML files under plugins/Essentials/userdata.
 */
package net.ralmeza.essentials.mysql.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import net.ralmeza.essentials.mysql.EMS;

public class StorageHandler {

	/**
	 * Plugin instance that supplies config, connections and the data handler; the table name is
	 * read from it on every query, so a changed config value applies to the next call.
	 */
	private EMS ems;

	public StorageHandler(EMS ems) {
		this.ems = ems;
	}

	/**
	 * Streams every row through the GetData connection and writes a <uuid>.yml file only when that
	 * file does not exist yet, so local files are never overwritten. i counts files written, and
	 * skipped counts rows whose file was already present.
	 */
	public void exportData() {
		EMS.log.info("Exporting Essentials userdata files from database...");
		// The userdata folder must already exist; if it is missing, nothing is queried and only a
		// warning is logged.
		File folder = new File("plugins"+System.getProperty("file.separator")+"Essentials"+System.getProperty("file.separator")+"userdata");
		if(folder.exists()) {
			int i = 0;
			int skipped = 0;
			// Exported count at which the next progress line is logged; it moves up by 10, so
			// lines appear at 10, 20, 30 and so on.
			int logMsg = 10;
			// Export pauses each time this many files have been written
			int pauseAt = 10000;
			PreparedStatement query = null;
			ResultSet res = null;
			try {
				String sqlQuery = "SELECT * FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"`";
				query = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData).prepareStatement(sqlQuery);
				res = query.executeQuery();

				while(res.next()) {
					String uuid = res.getString("player_uuid");
					// Per-row try, so a row that fails (for example a player_uuid string that
					// UUID.fromString rejects) is logged and the loop moves on to the next row.
					try {
						File playerFile = new File("plugins"+System.getProperty("file.separator")+"Essentials"+System.getProperty("file.separator")+"userdata"+System.getProperty("file.separator")+uuid+".yml");
						if(!playerFile.exists()) {
							String content = res.getString("userdata");
							ems.getDataHandler().deployConfigFromDatabase(playerFile, content, UUID.fromString(uuid));
							i++;
							if(i == logMsg) {
								EMS.log.info("Progress: Exported "+i+" data files. Working...");
								logMsg += 10;
							}
						} else {
							skipped++;
						}
					} catch (Exception e) {
						EMS.log.warning("Error exporting data for user: "+uuid+" ! Error: "+e.getMessage());
						e.printStackTrace();
					}
					// Checked after every row, skipped ones included, but i only grows on export.
					// Because pauseAt moves ahead before the sleep, a run of skipped rows that
					// leaves i at 10000 does not pause a second time. Pauses happen at 10000,
					// 20000 and so on.
					if(i == pauseAt) {
						pauseAt += 10000;
						EMS.log.warning("Pausing export for 5 seconds to free up resources... ");
						try {
							Thread.sleep(5000L);
						} catch (Exception e) {
							e.printStackTrace();
						}
						EMS.log.warning("Resuming export...");
					}
				}
			} catch (Exception e) {
				EMS.log.warning("Error exporting data! Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			EMS.log.info("Exporting Essentials userdata is complete! Exported " +i+" users from database. Skipped "+skipped+" files as they were already present.");
		} else {
			EMS.log.warning("Could not find the /plugins/Essentials/userdata folder! Export canceled!");
		}
	}

	/**
	 * Fills the caller's map with the player_name and money of the ten rows with the highest
	 * money. offline_money is not included. Rows sharing a name collapse into one entry, and
	 * iteration order depends on the Map implementation passed in.
	 */
	public void getBalTop(Connection con, Map<String, Double> balances) {
		PreparedStatement query = null;
		ResultSet res = null;
		try {
			String sqlQuery = "SELECT * FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` ORDER BY `money` DESC LIMIT 10";
			query = con.prepareStatement(sqlQuery);
			res = query.executeQuery();
			// Cleared only after the query succeeded, so a failed query leaves the previous
			// contents in place.
			balances.clear();
			while(res.next()) {
				balances.put(res.getString("player_name"), res.getDouble("money"));
			}
		} catch (Exception e) {
			EMS.log.warning("Error getting bal top! Error: "+e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (res != null)
					res.close();
				if (query != null)
					query.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Makes sure a row exists before the UPDATE, so a first save is not lost. A new row keeps the
	 * default `offline_money` of 0, which this update never touches. With a null connection every
	 * step does nothing. Returns whether the UPDATE ran.
	 */
	public boolean setData(Connection con, UUID uuid, String playerName, String userdata, double money, String completed, String lastSeen) {
		// hasAccount also returns false on an SQL error, in which case an insert is attempted
		// anyway.
		if(!hasAccount(con, uuid)) {
			createAccount(con, uuid, playerName);
		}
		PreparedStatement query = null;
		if (con != null) {
			try {
				String sqlQuery = "UPDATE `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` "
						+ "SET `player_name` = ?"
						+ ", `userdata` = ?"
						+ ", `money` = ?"
						+ ", `sync_complete` = ?"
						+ ", `last_seen` = ?"
						+ " WHERE `player_uuid` = ?";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, playerName);
				query.setString(2, userdata);
				query.setDouble(3, money);
				query.setString(4, completed);
				query.setString(5, lastSeen);
				query.setString(6, uuid.toString());
				query.executeUpdate();
				// True means the UPDATE executed, not that it changed a row.
				return true;
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Updates only the sync flag and stamps last_seen with the current epoch milliseconds as a
	 * string. No row is created, so an unknown uuid changes nothing.
	 */
	public void setSyncStatus(Connection con, UUID uuid, String completed) {
		PreparedStatement query = null;
		if(con != null) {
			try {
				String sqlQuery = "UPDATE `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` "
						+ "SET `sync_complete` = ?"
						+ ", `last_seen` = ?"
						+ " WHERE `player_uuid` = ?";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, completed);
				query.setString(2, String.valueOf(System.currentTimeMillis()));
				query.setString(3, uuid.toString());
				query.executeUpdate();
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Replaces offline_money rather than adding to it. The row must already exist, because an
	 * UPDATE creates nothing.
	 */
	public void setOfflineMoney(UUID uuid, double money) {
		PreparedStatement query = null;
		Connection con = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.SendData);
		if(con != null) {
			try {
				String sqlQuery = "UPDATE `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` "
						+ "SET `offline_money` = ?"
						+ " WHERE `player_uuid` = ?";
				query = con.prepareStatement(sqlQuery);
				query.setDouble(1, money);
				query.setString(2, uuid.toString());
				query.executeUpdate();
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same overwrite as the UUID form, but matched by name with no LIMIT, so every row carrying
	 * that name gets the new value.
	 */
	public void setOfflineMoney(String playerName, double money) {
		PreparedStatement query = null;
		Connection con = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.SendData);
		if(con != null) {
			try {
				String sqlQuery = "UPDATE `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` "
						+ "SET `offline_money` = ?"
						+ " WHERE `player_name` = ?";
				query = con.prepareStatement(sqlQuery);
				query.setDouble(1, money);
				query.setString(2, playerName);
				query.executeUpdate();
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null when no row matches, when no connection is available, or on an SQL error. If
	 * several rows share the name, LIMIT 1 returns just one of them.
	 */
	public UUID getUUID(String playerName) {
		PreparedStatement query = null;
		ResultSet res = null;
		Connection con = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData);
		if(con != null) {
			try {
				String sqlQuery = "SELECT `player_uuid` FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_name` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, playerName);
				res = query.executeQuery();
				if(res.next()){
					return UUID.fromString(res.getString("player_uuid"));
				}
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Reads only the money column. The boxed Double lets null mean no row or failure, kept apart
	 * from a real balance of 0.
	 */
	public Double getRawMoney(String playerName) {
		PreparedStatement query = null;
		ResultSet res = null;
		Connection con = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData);
		if(con != null) {
			try {
				String sqlQuery = "SELECT `money` FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_name` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, playerName);
				res = query.executeQuery();
				if(res.next()){
					return res.getDouble("money");
				}
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public Double getMoney(String playerName) {
		PreparedStatement query = null;
		ResultSet res = null;
		Connection con = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData);
		if(con != null) {
			try {
				String sqlQuery = "SELECT * FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_name` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, playerName);
				res = query.executeQuery();
				if(res.next()){
					// Total balance as money plus offline_money; for example, 50.0 and 12.5 give
					// 62.5. JDBC getDouble reads SQL NULL as 0.
					return res.getDouble("money") + res.getDouble("offline_money");
				}
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * offline_money for the first row matching the name; null when there is no row, no connection
	 * or an SQL error.
	 */
	public Double getOfflineMoney(String playerName) {
		PreparedStatement query = null;
		ResultSet res = null;
		Connection con = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData);
		if(con != null) {
			try {
				String sqlQuery = "SELECT `offline_money` FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_name` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, playerName);
				res = query.executeQuery();
				if(res.next()){
					return res.getDouble("offline_money");
				}
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as the name form, keyed by UUID string instead.
	 */
	public Double getOfflineMoney(UUID playerUuid) {
		PreparedStatement query = null;
		ResultSet res = null;
		Connection con = ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData);
		if(con != null) {
			try {
				String sqlQuery = "SELECT `offline_money` FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_uuid` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, playerUuid.toString());
				res = query.executeQuery();
				if(res.next()){
					return res.getDouble("offline_money");
				}
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the row as a positional array [userdata, sync_complete, last_seen, money], with
	 * money as text, so callers depend on this order. Returns null when there is no row, no
	 * connection or an SQL error.
	 */
	public String[] getData(Connection con, UUID uuid) {
		PreparedStatement query = null;
		ResultSet res = null;
		if(con != null) {
			try {
				String sqlQuery = "SELECT * FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_uuid` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, uuid.toString());
				res = query.executeQuery();
				if(res.next()){
					String userdata = res.getString("userdata");
					String completed = res.getString("sync_complete");
					String lastSeen = res.getString("last_seen");
					String money = res.getString("money");
					String[] data = {userdata, completed, lastSeen, money};
					return data;
				}
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Inserts a fresh row with userdata "none", both balances 0, last_seen set to now and
	 * sync_complete "true". It does not check for an existing row first, so what a duplicate uuid
	 * does depends on the table's constraints.
	 */
	public void createAccount(Connection con, UUID uuid, String playerName) {
		PreparedStatement query = null;
		if (con != null) {
			try {
				String sqlQuery = "INSERT INTO `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"`"
						+ "(`player_uuid`, `player_name`, `userdata`, `money`, `offline_money`, `last_seen`, `sync_complete`) "
						+ "VALUES(?, ?, ?, ?, ?, ?, ?)";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, uuid.toString());
				query.setString(2, playerName);
				query.setString(3, "none");
				query.setDouble(4, 0);
				query.setDouble(5, 0);
				query.setString(6, String.valueOf(System.currentTimeMillis()));
				query.setString(7, "true");
				query.executeUpdate();
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Existence check by name. An SQL error is logged without a stack trace and reported as no
	 * account.
	 */
	public boolean hasAccount(Connection con, String playerName) {
		PreparedStatement query = null;
		ResultSet res = null;
		if (con != null) {
			try {
				String sqlQuery = "SELECT `player_name` FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_name` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, playerName);
				res = query.executeQuery();
				if (res.next())
					return true;
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Existence check by UUID, used by setData before its UPDATE. Errors count as no account, the
	 * same as the name form.
	 */
	public boolean hasAccount(Connection con, UUID uuid) {
		PreparedStatement query = null;
		ResultSet res = null;
		if (con != null) {
			try {
				String sqlQuery = "SELECT `player_uuid` FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_uuid` = ? LIMIT 1";
				query = con.prepareStatement(sqlQuery);
				query.setString(1, uuid.toString());
				res = query.executeQuery();
				if (res.next())
					return true;
			} catch (SQLException e) {
				EMS.log.warning("Error: "+e.getMessage());
			} finally {
				try {
					if (res != null)
						res.close();
					if (query != null)
						query.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Deletes at most one row with the given name. Unlike the other writers, it does not test con;
	 * any failure, including a null connection, is caught and printed but not written to the
	 * plugin log.
	 */
	public void removeUser(Connection con, String playerName) {
		PreparedStatement query = null;
		try {
			String sqlQuery = "DELETE FROM `"+ems.getConfigHandler().getString("Database.Mysql.TableName")+"` WHERE `player_name` = ? LIMIT 1";
			query = con.prepareStatement(sqlQuery);
			query.setString(1, playerName);
			query.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (query != null) {
					query.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
