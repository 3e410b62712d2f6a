/*
 * Sends each /ems line to one command object held by EMS. The order of the checks matters: baltop
 * and help are settled before the permission test. A player without ems.admin who types an unknown
 * subcommand therefore gets the help list, not the no-permission message. Only the four admin
 * subcommands ever reach the ems.admin check.
 */
package net.ralmeza.essentials.mysql;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Runs /ems. Help and baltop are open to everyone; import, export, saveandkick and remove need
 * ems.admin, which the console has. No subcommand, or an unknown one, shows the help.
 */
public class CommandHandler implements CommandExecutor {

	private EMS ems;

	public CommandHandler(EMS ems) {
		this.ems = ems;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Lower-casing makes "/ems IMPORT" act like import. An empty argument list is treated as
		// help.
		String subCommand = args.length == 0 ? "help" : args[0].toLowerCase();
		if (subCommand.equals("baltop")) {
			ems.getBalTopCmd().balTop(sender);
		} else if (!subCommand.matches("import|export|saveandkick|remove")) {
			ems.getHelpCmd().help(sender);
		} else if (!sender.hasPermission("ems.admin")) {
			sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.NoPermission"));
		} else if (subCommand.equals("import")) {
			ems.getImportCmd().importData(sender);
		} else if (subCommand.equals("export")) {
			ems.getExportCmd().exportData(sender);
		} else if (subCommand.equals("saveandkick")) {
			ems.getSaveAndKickCmd().saveAndKick(sender);
		} else {
			ems.getRemoveCmd().remove(sender, args);
		}
		// Always true, so Bukkit never prints the command's usage line after any branch. Every
		// branch sends its own reply or schedules one.
		return true;
	}
}
