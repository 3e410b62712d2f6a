/*
 * Reads every row's name and UUID over the read connection, lower-cases each name and overwrites
 * usermap.csv with one "name,uuid" line per row. It logs how many lines it wrote.
 */
package net.ralmeza.essentials.mysql.utils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup.DatabaseConnections;

import org.apache.commons.io.FileUtils;

/**
 * Writes Essentials' usermap.csv (lower-case name, UUID) from the table, so that Essentials knows
 * every stored player, also those whose userdata file is not on this server.
 */
public class UUIDMapHandler {

	private EMS ems;

	public UUIDMapHandler(EMS ems) {
		this.ems = ems;
	}

	public void generateUserMap() {
		List<String> lines = new ArrayList<String>();
		String sqlQuery = "SELECT `player_name`, `player_uuid` FROM `" + ems.getConfigHandler().getString("Database.Mysql.TableName") + "`";
		// Any failure, including a null read connection, lands in the catch of Exception as a
		// warning, and then no file is written.
		try (PreparedStatement query = ems.getMysqlSetup().getConnection(DatabaseConnections.GetData).prepareStatement(sqlQuery);
				ResultSet res = query.executeQuery()) {
			while (res.next()) {
				// For example, a row for Steve with UUID u becomes "steve,u".
				lines.add(res.getString("player_name").toLowerCase() + "," + res.getString("player_uuid"));
			}
			File usermapFile = new File("plugins" + System.getProperty("file.separator") + "Essentials" + System.getProperty("file.separator") + "usermap.csv");
			// writeLines replaces the whole file, so names that are not in the table are dropped.
			FileUtils.writeLines(usermapFile, "UTF-8", lines);
			EMS.log.info("Essentials usermap file generated with " + lines.size() + " users.");
		} catch (Exception e) {
			EMS.log.warning("Error generating the essentials usermap file! Error: " + e.getMessage());
		}
	}
}
