/*
 * Stand-in for a Bukkit/Spigot server, so that the plugin can be started and tested without
 * Minecraft. It loads the plugin named by plugin.yml on the class path beside stand-ins of
 * Essentials, Vault (with an economy named "Essentials Economy") and the shop plugins, enables them
 * on its main thread, keeps the online players, calls events on the listeners' @EventHandler
 * methods in the order they were registered, and reads console lines:
 *   join <name>, quit <name>, op <name>   a player joins, leaves, gets every permission
 *   <name>: /<command line>              a command typed by an online player
 *   stop                                 disables the plugins and ends
 *   anything else                        a console command
 * The Bukkit version it reports comes from the system property standin.bukkitVersion.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.earth2me.essentials.Essentials;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager {

	private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\w+): (/.*)");

	/** The plugins by name, in the order they are enabled. */
	public final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
	/** The registered service providers by service. */
	public final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
	/** What the console is sent. */
	public final List<String> consoleMessages = new CopyOnWriteArrayList<String>();
	public final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			consoleMessages.add(message);
			System.out.println("[console] " + message);
		}

		public boolean hasPermission(String name) {
			return true;
		}

		public String getName() {
			return "CONSOLE";
		}
	};
	private final Map<String, StandInPlayer> players = new ConcurrentHashMap<String, StandInPlayer>();
	private final Set<String> ops = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final List<Object[]> handlers = new CopyOnWriteArrayList<Object[]>();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final StandInScheduler scheduler = new StandInScheduler();
	private volatile boolean stopped;

	public StandInServer() throws Exception {
		Bukkit.setServer(this);
		add(new Essentials(), "Essentials", new HashMap<String, PluginCommand>());
		for (String name : Arrays.asList("Vault", "QuickShop", "ChestShop", "PlayerShopGUIPlus", "ShopChest", "AuctionHouse")) {
			add(new JavaPlugin() {
			}, name, new HashMap<String, PluginCommand>());
		}
		services.put(Economy.class, (Economy) () -> "Essentials Economy");
		Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		Map<String, PluginCommand> declared = new HashMap<String, PluginCommand>();
		for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
			declared.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		add(plugin, (String) description.get("name"), declared);
	}

	private void add(JavaPlugin plugin, String name, Map<String, PluginCommand> declared) {
		plugin.init(this, name, declared);
		plugins.put(name, plugin);
		commands.putAll(declared);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
		StandInServer server = new StandInServer();
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null && !server.stopped; line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				server.console(line);
			}
		}
		if (!server.stopped) {
			server.console("stop");
		}
	}

	/**
	 * Enables the plugins on the main thread. A plugin that fails to enable is logged and left out.
	 */
	public void start() throws Exception {
		scheduler.callSync(() -> {
			for (JavaPlugin plugin : new ArrayList<JavaPlugin>(plugins.values())) {
				try {
					plugin.onEnable();
				} catch (Throwable t) {
					System.out.println("Error enabling " + plugin.getName());
					t.printStackTrace();
					plugins.remove(plugin.getName());
					unregisterAll(plugin);
				}
			}
			return null;
		});
	}

	/**
	 * Handles one console line on the main thread, as described at the top of this file.
	 */
	public void console(String line) throws Exception {
		scheduler.callSync(() -> {
			handle(line.trim());
			return null;
		});
	}

	private void handle(String line) {
		Matcher playerCommand = PLAYER_COMMAND.matcher(line);
		String[] words = line.split(" +", 2);
		String argument = words.length > 1 ? words[1] : "";
		if (playerCommand.matches()) {
			StandInPlayer player = players.get(playerCommand.group(1).toLowerCase());
			if (player == null) {
				System.out.println("No player online named " + playerCommand.group(1));
				return;
			}
			PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, playerCommand.group(2));
			callEvent(event);
			if (!event.isCancelled()) {
				dispatch(player, event.getMessage().replaceFirst("^/", ""));
			}
		} else if (words[0].equals("join")) {
			join(argument);
		} else if (words[0].equals("quit")) {
			quit(argument);
		} else if (words[0].equals("op")) {
			ops.add(argument.toLowerCase());
		} else if (words[0].equals("stop")) {
			stop();
		} else {
			ServerCommandEvent event = new ServerCommandEvent(console, line.replaceFirst("^/", ""));
			callEvent(event);
			if (!event.isCancelled()) {
				dispatch(console, event.getCommand());
			}
		}
	}

	private void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		if (words[0].isEmpty()) {
			return;
		}
		// Only the command names from plugin.yml are looked up here; their aliases are never
		// registered, unlike Bukkit, where an alias also reaches the command.
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null || command.getExecutor() == null) {
			sender.sendMessage("Unknown command: " + words[0]);
			return;
		}
		// Neither the command's permission is tested nor its return value used in this stub,
		// unlike Bukkit, which refuses senders without the permission and sends the usage text
		// when the executor returns false.
		command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	private void join(String name) {
		if (players.containsKey(name.toLowerCase())) {
			return;
		}
		StandInPlayer player = new StandInPlayer(this, name);
		player.online = true;
		players.put(name.toLowerCase(), player);
		System.out.println(name + " joined the game");
		callEvent(new PlayerJoinEvent(player));
	}

	void quit(String name) {
		StandInPlayer player = players.remove(name.toLowerCase());
		if (player == null) {
			return;
		}
		player.online = false;
		System.out.println(name + " left the game");
		callEvent(new PlayerQuitEvent(player));
	}

	boolean isOp(String name) {
		return ops.contains(name.toLowerCase());
	}

	/**
	 * Disables the plugins, the last enabled first, then ends the scheduler.
	 */
	private void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		List<JavaPlugin> enabled = new ArrayList<JavaPlugin>(plugins.values());
		Collections.reverse(enabled);
		for (JavaPlugin plugin : enabled) {
			try {
				plugin.onDisable();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		try {
			scheduler.shutdown();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		System.out.println("Server stopped");
	}

	public boolean isStopped() {
		return stopped;
	}

	public String getBukkitVersion() {
		return System.getProperty("standin.bukkitVersion", "1.16.5-R0.1-SNAPSHOT");
	}

	public StandInScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public ServicesManager getServicesManager() {
		return this;
	}

	public Collection<StandInPlayer> getOnlinePlayers() {
		return new ArrayList<StandInPlayer>(players.values());
	}

	/** The player of this name, else the online player whose name begins with it, the shortest first. */
	public StandInPlayer getPlayer(String name) {
		StandInPlayer found = getPlayerExact(name);
		for (StandInPlayer player : players.values()) {
			if (player.getName().toLowerCase().startsWith(name.toLowerCase())
					&& (found == null || player.getName().length() < found.getName().length())) {
				found = player;
			}
		}
		return found;
	}

	public StandInPlayer getPlayerExact(String name) {
		return players.get(name.toLowerCase());
	}

	public Player getPlayer(UUID uuid) {
		for (StandInPlayer player : players.values()) {
			if (player.getUniqueId().equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public handler methods are found here, unlike Bukkit, which also registers private
		// and protected @EventHandler methods declared in the listener class.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
					&& Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
				handlers.add(new Object[] {plugin, listener, method});
			}
		}
	}

	public void unregisterAll(Plugin plugin) {
		handlers.removeIf(handler -> handler[0] == plugin);
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void callEvent(Event event) {
		// Handlers marked ignoreCancelled still get cancelled events in this stub, unlike Bukkit,
		// which skips them once the event is cancelled.
		for (Object[] handler : handlers) {
			Method method = (Method) handler[2];
			if (method.getParameterTypes()[0].isInstance(event)) {
				try {
					method.invoke(handler[1], event);
				} catch (InvocationTargetException e) {
					System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + ((Plugin) handler[0]).getName());
					e.getCause().printStackTrace();
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
		Object provider = services.get(service);
		// Each service holds one provider and no priority, unlike Bukkit, which keeps several
		// providers and returns the highest-priority one.
		return provider == null ? null : new RegisteredServiceProvider<T>(service.cast(provider));
	}
}
