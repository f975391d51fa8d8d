// Stand-in for the Paper server (no registry serves it).
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.server.inventory.CraftMetaItem;
import standin.server.inventory.StandInProfile;

/**
 * The stand-in server: one world "world", players driven by console lines (see {@link #console}), plugins
 * from jars, from the class path or built in. Everything printed goes to standard output and, during a
 * console line, into the text {@link #console} returns.
 */
public class StandInServer implements Server {
    private final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Entity> drops = new ArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private StringBuilder capture;
    private boolean stopped;

    /** Starts a server in the folder (plugins live in folder/plugins) with the named built-in stand-in plugins loaded. */
    public StandInServer(File folder, String... standIns) {
        this.folder = folder.getAbsoluteFile();
        logger.setUseParentHandlers(false);
        logger.addHandler(new PrintHandler());
        worlds.put("world", new StandInWorld(this, "world"));
        Bukkit.setServer(this);
        try {
            for (String name : standIns) {
                ClassLoader loader = StandInServer.class.getClassLoader();
                pluginManager.load(loader.getResource("standin/plugins/" + name + ".yml"), loader, true);
            }
        } catch (IllegalStateException e) {
            Bukkit.setServer(null);
            throw e;
        }
    }

    public File getFolder() {
        return folder;
    }

    /** Loads a plugin jar through its plugin.yml with its own class loader (parent: the server's). */
    public Plugin loadPlugin(File jar) {
        try {
            URLClassLoader loader = new PluginClassLoader(jar.toURI().toURL());
            return pluginManager.load(loader.findResource("plugin.yml"), loader, false);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A plugin jar's class loader: a class that neither the server nor the jar has comes from another plugin's jar. */
    private final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL jar) {
            super(new URL[] {jar}, StandInServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (Plugin plugin : pluginManager.getPlugins()) {
                    if (plugin.getClass().getClassLoader() instanceof PluginClassLoader other && other != this) {
                        try {
                            return other.findOwn(name);
                        } catch (ClassNotFoundException notThere) {
                            // Try the next plugin.
                        }
                    }
                }
                throw e;
            }
        }

        private Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /** Loads the plugin whose plugin.yml the loader finds (tests: the plugin on the class path). */
    public Plugin loadPlugin(ClassLoader loader) {
        return pluginManager.load(loader.getResource("plugin.yml"), loader, false);
    }

    /** Enables the loaded plugins: built-in stand-ins first, then the rest, softdepends before dependants. */
    public void enablePlugins() {
        pluginManager.enableAll();
    }

    /** A known player (joined, or named by op/perm), online or not; null if unknown. */
    public StandInPlayer getKnownPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every item dropped and orb spawned so far (Item and ExperienceOrb), oldest first; may be cleared. */
    public List<Entity> getDrops() {
        return drops;
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    /** Disables the plugins in reverse enable order and frees the Bukkit singleton for a next server. */
    public void stop() {
        if (!stopped) {
            print("Stopping the server");
            pluginManager.disableAll();
            stopped = true;
            if (Bukkit.getServer() == this) {
                Bukkit.setServer(null);
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs one console line (a verb, or else a console command) and answers what it printed. */
    public String console(String line) {
        StringBuilder outer = capture;
        StringBuilder printed = new StringBuilder();
        capture = printed;
        try {
            run(line.stripLeading());
        } catch (NumberFormatException e) {
            print("Not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Console line failed: " + line, e);
        } finally {
            capture = outer;
            if (outer != null) {
                outer.append(printed);
            }
        }
        return printed.toString();
    }

    /** The completions for the last argument of a command line; a trailing space means an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            return pluginManager.commands.keySet().stream().filter(name -> name.startsWith(label)).sorted().toList();
        }
        PluginCommand command = pluginManager.commands.get(label);
        if (command == null) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result;
        try {
            result = command.tabComplete(sender, label, args);
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Tab completion of /" + label + " failed", e);
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return result != null ? result : online().stream().map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    /** The verbs with their arguments; "<name>" must be an online player, "<player>" may be any name. */
    private static final Map<String, String> VERBS = Map.ofEntries(Map.entry("join", "<player>"), Map.entry("quit", "<name>"),
            Map.entry("op", "<player>"), Map.entry("perm", "<player> <node> <true|false>"),
            Map.entry("give", "<name> <MATERIAL> [amount] [slot] [display name]"), Map.entry("xp", "<name> <total>"),
            Map.entry("tp", "<name> <x> <y> <z>"), Map.entry("kill", "<name>"), Map.entry("sudo", "<name> <command...>"),
            Map.entry("tab", "<name|console> [command line]"), Map.entry("use", "<name>"), Map.entry("click", "<name> <slot>"),
            Map.entry("menu", "<name>"), Map.entry("inv", "<name>"), Map.entry("drops", ""),
            Map.entry("gamerule", "<keepInventory> <true|false>"), Map.entry("tick", "[n]"), Map.entry("stop", ""));

    private void run(String line) {
        String[] a = line.split("\\s+");
        String verb = a[0].toLowerCase(Locale.ROOT);
        String usage = VERBS.get(verb);
        if (usage == null) {
            if (!line.isEmpty()) {
                dispatchCommand(console, line);
            }
            return;
        }
        if (a.length <= usage.length() - usage.replace("<", "").length()) {
            print("Usage: " + verb + " " + usage);
            return;
        }
        StandInPlayer player = usage.startsWith("<name>") ? online(a[1]) : usage.startsWith("<player>") ? known(a[1]) : null;
        if (usage.startsWith("<name>") && player == null) {
            return;
        }
        switch (verb) {
            case "join" -> {
                print(player.getName() + (player.isOnline() ? " is already online" : " joined the game (" + player.getUniqueId() + ")"));
                // Only the online flag changes and no PlayerJoinEvent is called, unlike Paper,
                // which calls that event for each player who joins.
                player.setOnline(true);
            }
            case "quit" -> {
                player.closeInventory();
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                print(player.getName() + " left the game");
            }
            case "op" -> {
                player.setOp(true);
                print(player.getName() + " is now an operator");
            }
            case "perm" -> {
                player.setPermission(a[2], Boolean.parseBoolean(a[3]));
                print(player.getName() + ": " + a[2] + " = " + Boolean.parseBoolean(a[3]));
            }
            case "give" -> give(player, a);
            case "xp" -> {
                player.setExperienceTotal(Integer.parseInt(a[2]));
                print(player.getName() + " has " + player.getTotalExperience() + " xp (level " + player.getLevel() + ", progress " + player.getExp() + ")");
            }
            case "tp" -> {
                player.setLocation(new Location(player.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
                print(player.getName() + " is at " + player.getLocation());
            }
            case "kill" -> kill(player);
            case "sudo" -> dispatchCommand(player, line.split("\\s+", 3)[2].replaceFirst("^/", ""));
            case "tab" -> {
                String[] parts = line.split("\\s+", 3);
                CommandSender sender = a[1].equalsIgnoreCase("console") ? console : online(a[1]);
                if (sender != null) {
                    print(tabComplete(sender, parts.length > 2 ? parts[2] : "").toString());
                }
            }
            case "use" -> use(player);
            case "click" -> click(player, Integer.parseInt(a[2]));
            case "menu" -> menu(player);
            case "inv" -> {
                print("Inventory of " + player.getName() + ":");
                String[] tags = {" (boots)", " (leggings)", " (chestplate)", " (helmet)", " (offhand)"};
                for (int slot = 0; slot < 41; slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    if (item != null) {
                        printSlot(slot + (slot < 36 ? "" : tags[slot - 36]), item);
                    }
                }
                print("  level " + player.getLevel() + ", total xp " + player.getTotalExperience());
            }
            case "drops" -> {
                print(drops.isEmpty() ? "No drops" : "Drops:");
                drops.forEach(entity -> print("  " + entity));
            }
            case "gamerule" -> {
                // Only keepInventory is accepted here, unlike the vanilla gamerule command, which
                // sets any game rule.
                if (GameRule.getByName(a[1]) != GameRule.KEEP_INVENTORY) {
                    print("Unknown game rule: " + a[1]);
                } else {
                    worlds.values().forEach(world -> world.setGameRule(GameRule.KEEP_INVENTORY, Boolean.parseBoolean(a[2])));
                    print("keepInventory = " + Boolean.parseBoolean(a[2]));
                }
            }
            case "tick" -> {
                tick(a.length > 1 ? Long.parseLong(a[1]) : 1);
                print("Tick " + getCurrentTick());
            }
            default -> stop();
        }
    }

    private StandInPlayer known(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = getKnownPlayer(name);
        if (player == null || !player.isOnline()) {
            print("No online player named " + name);
            return null;
        }
        return player;
    }

    private void give(StandInPlayer player, String[] a) {
        Material material = Material.matchMaterial(a[2]);
        if (material == null || material.isAir()) {
            print("Unknown material: " + a[2]);
            return;
        }
        int next = 3;
        int amount = a.length > next && a[next].matches("\\d+") ? Integer.parseInt(a[next++]) : 1;
        Integer slot = a.length > next && a[next].matches("\\d+") ? Integer.parseInt(a[next++]) : null;
        ItemStack item = new ItemStack(material, amount);
        if (a.length > next) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(a, next, a.length)));
            item.setItemMeta(meta);
        }
        if (slot != null && slot > 40) {
            print("Player inventory slots are 0-40");
        } else if (slot != null) {
            player.getInventory().setItem(slot, item);
            print("Gave " + describe(item) + " to " + player.getName() + " in slot " + slot);
        } else {
            int left = player.getInventory().addItem(item).values().stream().mapToInt(ItemStack::getAmount).sum();
            print("Gave " + describe(item) + " to " + player.getName() + (left > 0 ? " (" + left + " did not fit)" : ""));
        }
    }

    /**
     * Vanilla death: the drops are every item of the inventory and the dropped experience is level * 7 (at most
     * 100); after the event, unless it keeps them (keepInventory, or a listener), the drops and an orb are left
     * where the player died and inventory and experience are emptied. The player then respawns at the world spawn.
     */
    private void kill(StandInPlayer player) {
        player.closeInventory();
        Location at = player.getLocation();
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                items.add(item.clone());
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, items, Math.min(player.getLevel() * 7, 100),
                Boolean.TRUE.equals(at.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY)));
        print(player.getName() + " died at " + at);
        pluginManager.callEvent(event);
        if (event.getKeepInventory()) {
            print(player.getName() + " keeps the inventory");
        } else {
            event.getDrops().stream().filter(item -> item != null && !item.getType().isAir())
                    .forEach(item -> at.getWorld().dropItemNaturally(at, item));
            player.getInventory().clear();
            print(player.getName() + " dropped " + event.getDrops().size() + " item stacks");
        }
        if (event.getKeepLevel()) {
            print(player.getName() + " keeps the experience");
        } else {
            if (event.getDroppedExp() > 0) {
                at.getWorld().spawn(at, ExperienceOrb.class).setExperience(event.getDroppedExp());
            }
            player.setExperienceTotal(0);
            print(player.getName() + " dropped " + event.getDroppedExp() + " xp");
        }
        // The player is moved straight to the spawn and no PlayerRespawnEvent is called, unlike
        // Paper, which calls that event when a dead player respawns.
        player.setLocation(spawn());
    }

    private void use(StandInPlayer player) {
        ItemStack item = player.getInventory().getItem(StandInPlayerInventory.HELD);
        print(player.getName() + " right-clicks with " + (item == null ? "an empty hand" : describe(item)));
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("(the interaction was cancelled)");
        }
    }

    /** A left click (PICKUP_ALL) on a slot of the open menu; if no listener cancels it, the item moves to the player. */
    private void click(StandInPlayer player, int slot) {
        if (!player.hasMenuOpen()) {
            print(player.getName() + " has no menu open");
            return;
        }
        InventoryView view = player.getOpenInventory();
        StandInInventory top = (StandInInventory) view.getTopInventory();
        if (slot < 0 || slot >= top.getSize()) {
            print("The menu has slots 0-" + (top.getSize() - 1));
            return;
        }
        ItemStack item = top.getItem(slot);
        print(player.getName() + " clicks slot " + slot + ": " + (item == null ? "empty" : describe(item)));
        InventoryClickEvent event = new InventoryClickEvent(view, slot, InventoryAction.PICKUP_ALL);
        pluginManager.callEvent(event);
        item = top.getItem(slot);
        if (!event.isCancelled() && item != null) {
            top.setItem(slot, null);
            // The taken stack goes into the player's inventory here, whereas on Paper an
            // uncancelled PICKUP_ALL click puts the stack on the player's cursor.
            player.getInventory().addItem(item);
            print(player.getName() + " took " + describe(item) + " out of the menu (the click was not cancelled)");
        }
    }

    private void menu(StandInPlayer player) {
        if (!player.hasMenuOpen()) {
            print(player.getName() + " has no menu open");
            return;
        }
        StandInInventory top = (StandInInventory) player.getOpenInventory().getTopInventory();
        print("Menu of " + player.getName() + ": " + strip(top.getTitle()) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                printSlot(String.valueOf(slot), item);
            }
        }
    }

    private void printSlot(String slot, ItemStack item) {
        print("  " + slot + ": " + describe(item));
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(line -> print("      | " + strip(line)));
        }
    }

    /** Prints a line to standard output and into the text of the running console line. */
    public synchronized void print(String text) {
        System.out.println(text);
        if (capture != null) {
            capture.append(text).append('\n');
        }
    }

    /** Removes colour codes (§ and the character after it). */
    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }

    static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType() + " x" + item.getAmount()
                + (meta != null && meta.hasDisplayName() ? " \"" + strip(meta.getDisplayName()) + "\"" : "");
    }

    <T extends Entity> T record(T entity) {
        drops.add(entity);
        return entity;
    }

    Location spawn() {
        return new Location(worlds.get("world"), 0, 64, 0);
    }

    private List<StandInPlayer> online() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    private final class PrintHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            print((record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + " ") + formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                print(trace.toString().stripTrailing());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(strip(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    private record Offline(String name, UUID id) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }
    }

    @Override
    public String getBukkitVersion() {
        // A fixed version string, unlike Paper, which reports the version of the build that is
        // running.
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return pluginManager;
    }

    @Override
    public ItemFactory getItemFactory() {
        return CraftMetaItem::forType;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return online();
    }

    /** An online player by exact name, else the shortest name starting with it (any case). */
    @Override
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Player exact = getPlayerExact(name);
        return exact != null ? exact : online().stream().filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .min(Comparator.comparing(player -> player.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = getKnownPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = getKnownPlayer(name);
        // An unknown name never leads to a profile lookup here, unlike Paper, whose
        // getOfflinePlayer(String) may look the name up online when the server runs in online
        // mode.
        return player != null ? player : new Offline(name, StandInPlayer.offlineUuid(name));
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** A chest inventory of 9 to 54 slots (a multiple of 9). */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest size must be a multiple of 9 from 9 to 54: " + size);
        }
        return new StandInInventory(owner, size, title == null ? "Chest" : title, InventoryType.CHEST);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return pluginManager.commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a plugin command by name or alias (any case): true whatever it returns or throws; an unknown one answers false with a message. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Command /" + commandLine + " failed", e);
            sender.sendMessage("An internal error occurred while running /" + label);
        }
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PlayerProfile createProfile(UUID id, String name) {
        return new StandInProfile(id, name);
    }
}
