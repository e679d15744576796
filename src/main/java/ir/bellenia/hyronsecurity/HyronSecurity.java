/*
 * Protects a Bukkit server from malformed or oversized client input. When ProtocolLib is present,
 * onEnable registers packet listeners that inspect payload, tab-complete, chat, window-click,
 * vehicle, sign and arm-swing packets; Bukkit event handlers check edited books and sanitize items
 * on inventory click and shortly after join. loadConfig copies limits, messages, name sets and
 * custom command lists from the config into fields, while module switches and some limits are read
 * from cfg at check time, so a reload changes them too. A failing size or value check skips
 * whitelisted names, then calls sendAlert to tell staff and the log, and applyAction, which
 * schedules the configured custom commands and the standard warn, kick, remove-item or ban step on
 * the main thread. Rate limits keep per-player timestamps in three UUID-keyed maps, and the
 * window-click map is shared with the arm-swing check.
 */
package ir.bellenia.hyronsecurity;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts both as the plugin main class and as its own Bukkit listener, so all checks share one set
 * of config fields and rate maps.
 */
public class HyronSecurity extends JavaPlugin implements Listener {

    /**
     * Set in onEnable, so getInstance returns null until the plugin has been enabled.
     */
    private static HyronSecurity instance;
    private ProtocolManager protocolManager;

    // ===== Config holders =====
    private FileConfiguration cfg;

    /**
     * Limit fields are filled by loadConfig with defaults of 50 pages, 256 chars per page and 4096
     * chars per book; they keep their old values until the next reload.
     */
    private int MAX_BOOK_PAGES;
    private int MAX_BOOK_PAGE_LENGTH;
    private int MAX_BOOK_TOTAL;
    private int MAX_NBT_SERIALIZED;
    private int MAX_TAB_LENGTH;
    private int MAX_CHAT_LENGTH;
    private int MAX_WINDOW_CLICK_SLOT;
    private long TAB_RATE_LIMIT_MS;      // ms
    private long CHAT_RATE_LIMIT_MS;     // ms
    /**
     * Brand entries are matched case-insensitively as substrings of the reported brand, while
     * whitelist names are matched exactly and case-sensitively by isWhitelisted.
     */
    private Set<String> blockedClientBrands;
    private Set<String> whitelistUsernames;
    private Set<String> blockedPayloadChannels;

    // rate tracking
    private final Map<UUID, Long> lastTab = new ConcurrentHashMap<>();
    /**
     * Holds the time of the last accepted chat packet per player; only messages that pass the
     * length check update it.
     */
    private final Map<UUID, Long> lastChat = new ConcurrentHashMap<>();
    /**
     * Written by both handleWindowClick and handleArmAnimation, so a swing and a click each
     * refresh the timestamp the other one reads.
     */
    private final Map<UUID, Long> lastWindowClick = new ConcurrentHashMap<>();

    // Flag to check if ProtocolLib is available
    private boolean hasProtocolLib = false;

    // Messages
    private String PLUGIN_PREFIX;
    /**
     * Holds the {player}, {check} and {action} placeholders that sendAlert fills in after colour
     * codes have already been translated.
     */
    private String ALERT_FORMAT;
    private String NO_PERMISSION_MESSAGE;
    private String RELOAD_SUCCESS_MESSAGE;
    private String UNKNOWN_COMMAND_MESSAGE;
    private String HELP_HEADER;
    private String INFO_HEADER;
    private String COMMAND_HELP_FORMAT;

    // Custom commands storage
    private Map<String, List<String>> customCommands = new HashMap<>();

    /**
     * Gives other code the enabled plugin object; it returns null before onEnable has run.
     */
    public static HyronSecurity getInstance() {
        return instance;
    }

    /**
     * Config must be loaded before any listener is registered, because every handler reads cfg and
     * the limit fields on its first event.
     */
    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        cfg = getConfig();
        loadConfig();

        // Check if ProtocolLib is available
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            // If getting the protocol manager throws, packet checks stay off, but the Bukkit event
            // handlers below are still registered.
            try {
                protocolManager = ProtocolLibrary.getProtocolManager();
                hasProtocolLib = true;
                setupPacketListeners();
                getLogger().info("✓ ProtocolLib found - Packet protections enabled");
            } catch (Exception e) {
                getLogger().warning("✗ ProtocolLib found but failed to initialize: " + e.getMessage());
                hasProtocolLib = false;
            }
        } else {
            getLogger().warning("✗ ProtocolLib not found! Packet protections disabled.");
            getLogger().info("  Download ProtocolLib for full protection: https://www.spigotmc.org/resources/protocollib.1997/");
            hasProtocolLib = false;
        }

        // register listeners (non-packet)
        Bukkit.getPluginManager().registerEvents(this, this);
        // These log lines only report startup and change no state.
        getLogger().info("✓ HyronSecurity V1.2 enabled (Multi-version 1.12-1.21.10)");
        getLogger().info("✓ Author: Alex_Rowan");
    }

    /**
     * Registers one HIGH-priority PacketAdapter per client packet type, each passing the event to
     * its handler. All registrations share one try block, so an exception from one packet type
     * stops the remaining registrations while the earlier listeners stay active.
     */
    private void setupPacketListeners() {
        if (!hasProtocolLib) return;

        try {
            // Custom Payload Packet
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.CUSTOM_PAYLOAD) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleCustomPayload(event);
                }
            });

            // Tab Complete Packet
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.TAB_COMPLETE) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleTabComplete(event);
                }
            });

            // Chat Packet
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.CHAT) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleChat(event);
                }
            });

            // Window Click Packet
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.WINDOW_CLICK) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleWindowClick(event);
                }
            });

            // Vehicle Move Packet
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.VEHICLE_MOVE) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleVehicleMove(event);
                }
            });

            // Steer Vehicle Packet
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.STEER_VEHICLE) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleSteerVehicle(event);
                }
            });

            // Update Sign Packet
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.UPDATE_SIGN) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleUpdateSign(event);
                }
            });

            // Arm Animation Packet (Rate limiting)
            protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.HIGH, PacketType.Play.Client.ARM_ANIMATION) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    handleArmAnimation(event);
                }
            });

            // This line is reached only when all eight listeners were added without an exception.
            getLogger().info("✓ All packet listeners registered");

        } catch (Exception e) {
            getLogger().warning("✗ Failed to setup some packet listeners: " + e.getMessage());
        }
    }

    /**
     * Re-fetches getConfig first so that after reloadConfig the fields read from the new file
     * rather than from the old configuration object.
     */
    private void loadConfig() {
        cfg = getConfig();

        // limits
        MAX_BOOK_PAGES = cfg.getInt("limits.book.maxPages", 50);
        MAX_BOOK_PAGE_LENGTH = cfg.getInt("limits.book.maxPageLength", 256);
        MAX_BOOK_TOTAL = cfg.getInt("limits.book.maxTotalChars", 4096);

        MAX_NBT_SERIALIZED = cfg.getInt("limits.nbt.maxSerializedLength", 8192);

        MAX_TAB_LENGTH = cfg.getInt("limits.tab.maxLength", 200);
        MAX_CHAT_LENGTH = cfg.getInt("limits.chat.maxLength", 256);
        MAX_WINDOW_CLICK_SLOT = cfg.getInt("limits.windowClick.maxSlot", 100);

        // Both rate limits are minimum gaps in milliseconds between accepted packets; the defaults
        // allow one tab request per 300 ms and one chat message per second.
        TAB_RATE_LIMIT_MS = cfg.getLong("limits.tab.rateMs", 300);
        CHAT_RATE_LIMIT_MS = cfg.getLong("limits.chat.rateMs", 1000);

        blockedClientBrands = new HashSet<>(cfg.getStringList("blockedClientBrands"));
        whitelistUsernames = new HashSet<>(cfg.getStringList("whitelist-usernames"));
        blockedPayloadChannels = new HashSet<>();
        // Channels are lower-cased with Locale.ROOT here and the incoming channel is lower-cased
        // the same way, so the lookup ignores case.
        cfg.getStringList("blockedPayloadChannels").forEach(c -> blockedPayloadChannels.add(c.toLowerCase(Locale.ROOT)));

        // Load custom messages
        PLUGIN_PREFIX = colorize(cfg.getString("messages.prefix", "&b[&6HyronSecurity&b]"));
        // Each message is colour-translated once at load time, so senders only have to swap
        // placeholders.
        ALERT_FORMAT = colorize(cfg.getString("messages.alert-format", "&b[HYRON] &f{player} &7failed &c{check} &7(&e{action}&7)"));
        NO_PERMISSION_MESSAGE = colorize(cfg.getString("messages.no-permission", "&c❌ You don't have permission to use this command."));
        RELOAD_SUCCESS_MESSAGE = colorize(cfg.getString("messages.reload-success", "&a✅ &bHyronSecurity &aconfiguration reloaded!"));
        UNKNOWN_COMMAND_MESSAGE = colorize(cfg.getString("messages.unknown-command", "&c❌ Unknown subcommand. Use &f/hyronsecurity help"));
        HELP_HEADER = colorize(cfg.getString("messages.help-header", "&b&l⚔️ HyronSecurity V1.2 ⚔️"));
        INFO_HEADER = colorize(cfg.getString("messages.info-header", "&b&lHyronSecurity V1.2"));
        COMMAND_HELP_FORMAT = colorize(cfg.getString("messages.command-help-format", "&f{command} &7- &e{description}"));

        // Load custom commands
        loadCustomCommands();
    }

    /**
     * Rebuilds the map from every key directly under custom-commands; a key can name an action
     * such as kick or a reason such as tab-exploit, and executeCustomCommands looks up both.
     */
    private void loadCustomCommands() {
        customCommands.clear();

        if (cfg.contains("custom-commands")) {
            // بار بارگذاری تمام بخش‌های custom-commands
            for (String action : cfg.getConfigurationSection("custom-commands").getKeys(false)) {
                List<String> commands = cfg.getStringList("custom-commands." + action);
                // Keys are lower-cased with the default locale, which matches the toLowerCase()
                // lookups in executeCustomCommands; two keys that differ only in case collapse
                // into one, and the later one wins.
                customCommands.put(action.toLowerCase(), commands);

                getLogger().info("Loaded " + commands.size() + " custom commands for action: " + action);
            }
        }
    }

    /**
     * Turns '&' colour codes into Minecraft section-sign codes, for example "&cHi" becomes red
     * "Hi".
     */
    private String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Drops all packet listeners this plugin registered with ProtocolLib; any error while doing so
     * is ignored so shutdown can go on.
     */
    @Override
    public void onDisable() {
        if (protocolManager != null) {
            try {
                protocolManager.removePacketListeners(this);
            } catch (Exception ignore) {}
        }
        getLogger().info("✓ HyronSecurity V1.2 disabled");
    }

    // ===== Utility: alert staff using the configured format =====
    private void sendAlert(String playerName, String checkName, String action) {
        // String.replace swaps every occurrence, so a placeholder used twice in the format is
        // filled both times.
        String alertMessage = ALERT_FORMAT
                .replace("{player}", playerName)
                .replace("{check}", checkName)
                .replace("{action}", action);

        // Only online players holding hyronsecurity.alert see the message, but the server log
        // always gets a warning.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("hyronsecurity.alert")) {
                p.sendMessage(alertMessage);
            }
        }
        getLogger().warning("Security Alert: " + playerName + " failed " + checkName + " (" + action + ")");
    }

    // ===== PROTOCOLLIB HANDLERS =====

    // 1. Custom Payload Handler
    private void handleCustomPayload(PacketEvent event) {
        // The module switch is read from cfg on every packet, so turning a module off and
        // reloading works without re-registering listeners.
        if (!cfg.getBoolean("modules.custom-payload", true)) return;

        try {
            String channel = null;

            // Try to read channel via String index 0
            try {
                // The channel is read first as a String field and only when that yields nothing
                // from the first byte array, decoded as UTF-8.
                channel = event.getPacket().getStrings().read(0);
            } catch (Exception ignore) {}

            // fallback: if plugin stores channel in byte[] index 0
            if (channel == null) {
                try {
                    byte[] arr = event.getPacket().getByteArrays().read(0);
                    if (arr != null) {
                        channel = new String(arr, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignore) {}
            }

            // blocked channel check
            if (channel != null) {
                // Entries in blockedPayloadChannels are stored in lower case, so case does not matter.
                if (blockedPayloadChannels.contains(channel.toLowerCase(Locale.ROOT))) {
                    // A blocked channel is acted on with a fixed kick rather than a configured
                    // action.
                    Player p = event.getPlayer();

                    // WHITELIST CHECK - Skip if player is whitelisted
                    if (isWhitelisted(p)) {
                        // Returning here leaves the whole handler, so a whitelisted player also
                        // skips the brand and size checks for this packet.
                        return;
                    }

                    sendAlert(p.getName(), "BlockedPayloadChannel", "kick");
                    applyAction(p.getUniqueId(), "blocked-payload-channel", "kick");
                    event.setCancelled(true);
                    return;
                }

                // brand detection
                String ch = channel.toLowerCase(Locale.ROOT);
                // Runs for any channel whose lower-cased name contains "brand", for example
                // "minecraft:brand", and only while modules.brand-check is on.
                if (ch.contains("brand") && cfg.getBoolean("modules.brand-check", true)) {
                    String brand = tryReadBrand(event);
                    if (brand != null && !brand.isEmpty()) {
                        for (String bad : blockedClientBrands) {
                            // Empty entries are skipped because every brand contains the empty
                            // string and would otherwise match every client.
                            if (bad == null || bad.isEmpty()) continue;
                            if (brand.toLowerCase(Locale.ROOT).contains(bad.toLowerCase(Locale.ROOT))) {
                                Player p = event.getPlayer();

                                // WHITELIST CHECK
                                if (isWhitelisted(p)) {
                                    return;
                                }

                                sendAlert(p.getName(), "BrandCheck", "kick");
                                applyAction(p.getUniqueId(), "brand-detect", "kick");
                                event.setCancelled(true);
                                return;
                            }
                        }
                    }
                }
            }

            // size check
            int payloadSize = tryGetPayloadSize(event);
            // The size test also runs when no channel could be read; tryGetPayloadSize returns 0
            // when no byte array is present, so such packets never trip it, and with the default
            // of 8192 a payload of 8193 bytes does.
            if (payloadSize > cfg.getInt("limits.custom_payload.maxPayloadBytes", 8192)) {
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                sendAlert(p.getName(), "CustomPayload", "kick");
                applyAction(p.getUniqueId(), "custompayload-large", "kick");
                event.setCancelled(true);
            }

        } catch (Exception e) {
            // Any unexpected failure while checking cancels the packet instead of letting it
            // through.
            event.setCancelled(true);
        }
    }

    // 2. Tab Complete Handler
    private void handleTabComplete(PacketEvent event) {
        // Tab requests are rate-limited first, then checked for length and for embedded NUL
        // characters.
        if (!cfg.getBoolean("modules.tab-complete", true)) return;

        try {
            // A null text ends the check without updating the rate map.
            String s = event.getPacket().getStrings().read(0);
            if (s == null) return;

            UUID id = event.getPlayer().getUniqueId();
            long now = System.currentTimeMillis();

            // Rate limiting
            Long last = lastTab.get(id);
            // With the 300 ms default, a request at 1250 after an accepted one at 1000 is 250 ms
            // apart and is cancelled silently; last is not updated, so the gap is always measured
            // from the last accepted request.
            if (last != null && (now - last) < TAB_RATE_LIMIT_MS) {
                event.setCancelled(true);
                return;
            }
            // The timestamp is stored before the length and NUL checks, so a request that fails
            // those checks still counts toward the rate limit.
            lastTab.put(id, now);

            // Length check
            if (s.length() > MAX_TAB_LENGTH) {
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                // The configured action is looked up separately for the alert and for applyAction;
                // both calls read the same config keys and get the same value.
                sendAlert(p.getName(), "TabExploit", getActionForViolation("tab-exploit"));
                applyAction(p.getUniqueId(), "tab-exploit", getActionForViolation("tab-exploit"));
                event.setCancelled(true);
                return;
            }

            // Null bytes check
            long nulls = s.chars().filter(c -> c == 0).count();
            // Counts chars equal to zero; with the default limit of 3, a string holding four NUL
            // chars is flagged.
            if (nulls > cfg.getInt("limits.tab.maxNullBytes", 3)) {
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                sendAlert(p.getName(), "TabExploit", getActionForViolation("tab-exploit"));
                applyAction(p.getUniqueId(), "tab-exploit", getActionForViolation("tab-exploit"));
                event.setCancelled(true);
            }

        } catch (Exception e) {
            event.setCancelled(true);
        }
    }

    // 3. Chat Handler
    private void handleChat(PacketEvent event) {
        // Chat is checked for length first and rate-limited after, so an overlong message is
        // stopped before it can refresh the chat timestamp.
        if (!cfg.getBoolean("modules.chat-protection", true)) return;

        try {
            // Starts as an empty string so a missing component leaves a value that passes the
            // length check.
            String message = "";

            // Read text from a chat component via reflection, falling back to the raw string
            try {
                // Reads the first field at index 0 as a plain Object and calls its getText method
                // by reflection; if that field is not an object with getText, the exception sends
                // control to the String fallback, but a null field leaves message empty without
                // trying the fallback.
                Object chatComponent = event.getPacket().getSpecificModifier(Object.class).read(0);
                if (chatComponent != null) {
                    Method getTextMethod = chatComponent.getClass().getMethod("getText");
                    message = (String) getTextMethod.invoke(chatComponent);
                }
            } catch (Exception e) {
                try {
                    message = event.getPacket().getStrings().read(0);
                } catch (Exception ex) {
                    message = "";
                }
            }

            // Length check
            if (message != null && message.length() > MAX_CHAT_LENGTH) {
                // With the default limit of 256, a 257-character message triggers the configured
                // chat-exploit action.
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                sendAlert(p.getName(), "ChatExploit", getActionForViolation("chat-exploit"));
                applyAction(p.getUniqueId(), "chat-exploit", getActionForViolation("chat-exploit"));
                event.setCancelled(true);
                return;
            }

            // Rate limiting
            UUID id = event.getPlayer().getUniqueId();
            // Chat rate limiting works like the tab check: with the 1000 ms default, a second
            // message 600 ms after an accepted one is cancelled silently and the stored time stays
            // unchanged.
            long now = System.currentTimeMillis();
            Long last = lastChat.get(id);
            if (last != null && (now - last) < CHAT_RATE_LIMIT_MS) {
                event.setCancelled(true);
                return;
            }
            lastChat.put(id, now);

        } catch (Exception e) {
            event.setCancelled(true);
        }
    }

    // 4. Window Click Handler
    private void handleWindowClick(PacketEvent event) {
        // Checks the clicked slot number and enforces a 50 ms minimum gap between clicks.
        if (!cfg.getBoolean("modules.window-click-protection", true)) return;

        try {
            // Slot check
            int slot = event.getPacket().getIntegers().read(2); // index 2 for slot
            // Accepted slots run from -1 up to MAX_WINDOW_CLICK_SLOT; with the default of 100,
            // slot 101 or slot -2 is flagged.
            if (slot < -1 || slot > MAX_WINDOW_CLICK_SLOT) {
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                sendAlert(p.getName(), "WindowClickExploit", getActionForViolation("window-click-exploit"));
                applyAction(p.getUniqueId(), "window-click-exploit", getActionForViolation("window-click-exploit"));
                // No return follows this cancel, so a flagged click goes on to the rate-limit step
                // and may update lastWindowClick.
                event.setCancelled(true);
            }

            // Rate limiting
            UUID id = event.getPlayer().getUniqueId();
            // A click 30 ms after the last stamp is cancelled without an alert, and the stored
            // stamp stays unchanged.
            long now = System.currentTimeMillis();
            Long last = lastWindowClick.get(id);
            if (last != null && (now - last) < 50) { // 50ms = 20 clicks/second max
                event.setCancelled(true);
                return;
            }
            lastWindowClick.put(id, now);

        } catch (Exception e) {
            event.setCancelled(true);
        }
    }

    // 5. Vehicle Move Handler
    private void handleVehicleMove(PacketEvent event) {
        // Reads the first three doubles of the packet as x, y and z and rejects values that are
        // not finite numbers or are too large in magnitude.
        if (!cfg.getBoolean("modules.vehicle-move-protection", true)) return;

        try {
            // Position validation
            double x = event.getPacket().getDoubles().read(0);
            // An index that does not exist throws here, and the outer catch then cancels the
            // packet.
            double y = event.getPacket().getDoubles().read(1);
            double z = event.getPacket().getDoubles().read(2);

            // Check for NaN or Infinite values
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z) ||
                    Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z)) {
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                sendAlert(p.getName(), "VehicleMoveExploit", getActionForViolation("vehicle-move-exploit"));
                applyAction(p.getUniqueId(), "vehicle-move-exploit", getActionForViolation("vehicle-move-exploit"));
                event.setCancelled(true);
                return;
            }

            // Too far from world bounds
            if (Math.abs(x) > 30000000 || Math.abs(y) > 30000000 || Math.abs(z) > 30000000) {
                // Each axis is compared by absolute value, so both 30000001 and -30000001 are
                // flagged while 30000000 itself passes.
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                sendAlert(p.getName(), "VehicleMoveExploit", getActionForViolation("vehicle-move-exploit"));
                applyAction(p.getUniqueId(), "vehicle-move-exploit", getActionForViolation("vehicle-move-exploit"));
                event.setCancelled(true);
            }

        } catch (Exception e) {
            event.setCancelled(true);
        }
    }

    // 6. Steer Vehicle Handler
    private void handleSteerVehicle(PacketEvent event) {
        // Treats the first two floats as sideways and forward input and rejects either one outside
        // the range -1 to 1.
        if (!cfg.getBoolean("modules.steer-vehicle-protection", true)) return;

        try {
            // For example sideways 1.5 or forward -1.2 is flagged, while exactly 1.0 or -1.0
            // passes.
            float sideways = event.getPacket().getFloat().read(0);
            float forward = event.getPacket().getFloat().read(1);

            // Input range check (unnatural input values)
            if (Math.abs(sideways) > 1.0f || Math.abs(forward) > 1.0f) {
                Player p = event.getPlayer();

                // WHITELIST CHECK
                if (isWhitelisted(p)) {
                    return;
                }

                sendAlert(p.getName(), "SteerVehicleExploit", getActionForViolation("steer-vehicle-exploit"));
                applyAction(p.getUniqueId(), "steer-vehicle-exploit", getActionForViolation("steer-vehicle-exploit"));
                event.setCancelled(true);
            }

        } catch (Exception e) {
            event.setCancelled(true);
        }
    }

    // 7. Update Sign Handler
    private void handleUpdateSign(PacketEvent event) {
        // Checks each sign line against limits.sign.maxLineLength, which defaults to 64 and is
        // re-read for every line.
        if (!cfg.getBoolean("modules.sign-protection", true)) return;

        try {
            // Check sign text length
            String[] lines = event.getPacket().getStringArrays().read(0);
            // A null array or null lines are skipped; the first overlong line triggers the action
            // and ends the loop, so later lines are not checked.
            if (lines != null) {
                for (String line : lines) {
                    if (line != null && line.length() > cfg.getInt("limits.sign.maxLineLength", 64)) {
                        Player p = event.getPlayer();

                        // WHITELIST CHECK
                        if (isWhitelisted(p)) {
                            return;
                        }

                        sendAlert(p.getName(), "SignExploit", getActionForViolation("sign-exploit"));
                        applyAction(p.getUniqueId(), "sign-exploit", getActionForViolation("sign-exploit"));
                        event.setCancelled(true);
                        return;
                    }
                }
            }

        } catch (Exception e) {
            event.setCancelled(true);
        }
    }

    // 8. Arm Animation Handler (Rate limiting)
    private void handleArmAnimation(PacketEvent event) {
        // Limits arm swings to one per 100 ms using the window-click timestamp map.
        if (!cfg.getBoolean("modules.arm-animation-protection", true)) return;

        try {
            // Cancelled swings do not refresh the timestamp; only accepted ones are stored.
            UUID id = event.getPlayer().getUniqueId();
            long now = System.currentTimeMillis();
            Long last = lastWindowClick.get(id); // reuse same map
            // Because the map is shared, a swing within 100 ms of the last accepted click or swing
            // is cancelled, and a click within 50 ms of an accepted swing is also cancelled by
            // handleWindowClick.
            if (last != null && (now - last) < 100) { // 100ms = 10 animations/second max
                event.setCancelled(true);
                return;
            }
            lastWindowClick.put(id, now);

        } catch (Exception e) {
            // If error, drop the packet
            event.setCancelled(true);
        }
    }

    // Helper methods
    private int tryGetPayloadSize(PacketEvent event) {
        // Returns the length of the first byte array, or 0 when there is none or reading fails, so
        // a missing payload never counts as too large.
        try {
            byte[] arr = event.getPacket().getByteArrays().readSafely(0);
            return (arr != null) ? arr.length : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns "" rather than null on any failure, and handleCustomPayload treats an empty brand as
     * nothing to check.
     */
    private String tryReadBrand(PacketEvent event) {
        try {
            byte[] arr = event.getPacket().getByteArrays().readSafely(0);
            return (arr != null) ? new String(arr, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ===== BOOK PROTECTION (fallback) =====
    @EventHandler
    public void onPlayerEditBook(PlayerEditBookEvent e) {
        // Checks edited books through the Bukkit event, which works without ProtocolLib.
        if (!cfg.getBoolean("modules.book-protection", true)) return;

        Player p = e.getPlayer();

        // WHITELIST CHECK
        if (isWhitelisted(p)) {
            // Here the whitelist is checked before any book data is read, unlike the packet
            // handlers, which check it only after a violation is found.
            return;
        }

        // Only the new book contents are examined; a null meta or page list ends the check with
        // the edit allowed.
        BookMeta meta = e.getNewBookMeta();
        if (meta == null) return;

        List<String> pages = meta.getPages();
        if (pages == null) return;

        // Too many pages, or pages too long
        if (pages.size() > MAX_BOOK_PAGES || isBookTooLong(pages)) {
            // The edit is cancelled before the action is scheduled, so the oversized book is never
            // stored even when the action is only warn.
            sendAlert(p.getName(), "BookExploit", getActionForViolation("book-exploit"));
            e.setCancelled(true);
            applyAction(p.getUniqueId(), "book-exploit", getActionForViolation("book-exploit"));
            return;
        }
    }

    // ===== INVENTORY CLICK (item sanitization) =====
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Shares the modules.inventory-sanitizer switch with the join scan, so one setting
        // controls both.
        if (!cfg.getBoolean("modules.inventory-sanitizer", true)) return;

        HumanEntity human = e.getWhoClicked();
        // Clicks by non-player human entities are ignored because the alert and action code need a
        // Player.
        if (!(human instanceof Player)) return;

        Player p = (Player) human;

        // WHITELIST CHECK
        if (isWhitelisted(p)) {
            return;
        }

        // Only the item in the clicked slot is inspected; a null slot ends the check.
        ItemStack item = e.getCurrentItem();
        if (item == null) return;

        // Any changes are made to the stack object returned by getCurrentItem.
        sanitizeItem(p, item);
    }

    // ===== PLAYER JOIN (check inventory) =====
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        if (!cfg.getBoolean("modules.inventory-sanitizer", true)) return;

        // Waits 20 ticks after join, and the whitelist and module checks are made for the player
        // object captured from the event.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Player p = e.getPlayer();

            // WHITELIST CHECK
            if (isWhitelisted(p)) {
                return;
            }

            // Empty slots come back as null and are skipped; every other stack goes through
            // sanitizeItem in slot order.
            for (ItemStack item : p.getInventory().getContents()) {
                if (item == null) continue;
                sanitizeItem(p, item);
            }
        }, 20L);
    }

    // ===== ITEM SANITIZER =====
    private void sanitizeItem(Player who, ItemStack item) {
        // Runs the book, skull, lore and display-name checks in that order; the first one that
        // fails sets the stack to AIR, alerts and applies the action, then stops.
        try {
            // Stacks without meta carry none of the checked data, so they are left as they are.
            if (!item.hasItemMeta()) return;

            ItemMeta meta = item.getItemMeta();

            // BOOK META check
            if (meta instanceof BookMeta) {
                BookMeta bm = (BookMeta) meta;
                List<String> pages = bm.getPages();

                // Uses the same page-count and length rules as onPlayerEditBook, through
                // isBookTooLong.
                if (pages != null && (pages.size() > MAX_BOOK_PAGES || isBookTooLong(pages))) {
                    sendAlert(who.getName(), "ItemBookExploit", getActionForViolation("book-exploit"));
                    item.setType(Material.AIR); // remove item
                    applyAction(who.getUniqueId(), "book-exploit", getActionForViolation("book-exploit"));
                    return;
                }
            }

            // SKULL META check
            if (meta instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                String owner = null;

                // Direct call
                try {
                    // Tries the normal SkullMeta getter first; if that throws, the same method is
                    // called again by reflection, and owner stays null if both attempts fail.
                    if (skullMeta.hasOwner()) {
                        owner = skullMeta.getOwner();
                    }
                } catch (Exception e) {
                    // Fallback method
                    try {
                        Method getOwnerMethod = skullMeta.getClass().getMethod("getOwner");
                        owner = (String) getOwnerMethod.invoke(skullMeta);
                    } catch (Exception ex) {
                        owner = null;
                    }
                }

                // A null owner passes; with the default limit of 32, a 33-character owner name is
                // flagged.
                if (owner != null && owner.length() > cfg.getInt("limits.skull.maxOwnerNameLength", 32)) {
                    sendAlert(who.getName(), "SkullExploit", getActionForViolation("skull-exploit"));
                    item.setType(Material.AIR);
                    applyAction(who.getUniqueId(), "skull-exploit", getActionForViolation("skull-exploit"));
                    return;
                }
            }

            // Check item lore length
            if (meta.hasLore()) {
                // Each line's raw length counts colour-code characters, so "&aHi" translated into
                // a section-sign code counts as 4 characters.
                List<String> lore = meta.getLore();
                if (lore != null) {
                    for (String line : lore) {
                        // The lore limit is re-read for every line; the first line longer than the
                        // default 64 triggers removal.
                        if (line != null && line.length() > cfg.getInt("limits.itemLore.maxLineLength", 64)) {
                            sendAlert(who.getName(), "LoreExploit", getActionForViolation("lore-exploit"));
                            item.setType(Material.AIR);
                            applyAction(who.getUniqueId(), "lore-exploit", getActionForViolation("lore-exploit"));
                            return;
                        }
                    }
                }
            }

            // Check item display name
            if (meta.hasDisplayName()) {
                String displayName = meta.getDisplayName();
                // Names over the default limit of 64 characters are removed; this is the last
                // check, so there is no return after it.
                if (displayName != null && displayName.length() > cfg.getInt("limits.itemName.maxLength", 64)) {
                    sendAlert(who.getName(), "ItemNameExploit", getActionForViolation("item-name-exploit"));
                    item.setType(Material.AIR);
                    applyAction(who.getUniqueId(), "item-name-exploit", getActionForViolation("item-name-exploit"));
                }
            }

        } catch (Exception ignore) {
        }
    }

    // ===== HELPER METHODS =====
    private boolean isBookTooLong(List<String> pages) {
        // Flags a book when any single page is longer than MAX_BOOK_PAGE_LENGTH or the total is
        // over MAX_BOOK_TOTAL; with the defaults, 20 pages of 250 chars each pass the page test
        // but total 5000 > 4096, so the book is flagged.
        int total = 0;
        for (String page : pages) {
            // Null pages are skipped and add nothing to the total; an empty list totals 0 and
            // passes.
            if (page == null) continue;
            if (page.length() > MAX_BOOK_PAGE_LENGTH) return true;
            total += page.length();
        }
        return total > MAX_BOOK_TOTAL;
    }

    private boolean isWhitelisted(Player player) {
        // Exact, case-sensitive name match: "Steve" in the list does not cover a player named
        // "steve".
        return whitelistUsernames.contains(player.getName());
    }

    /**
     * Looks up actions.on-<type>, then actions.default, then "warn"; for example "tab-exploit"
     * reads actions.on-tab-exploit and falls back to the default when that key is missing.
     */
    private String getActionForViolation(String violationType) {
        return cfg.getString("actions.on-" + violationType,
                cfg.getString("actions.default", "warn"));
    }

    /**
     * The player is looked up again by UUID and the whitelist is re-checked here, so this method
     * also blocks whitelisted players for any caller that did not check first.
     */
    private void applyAction(UUID playerId, String reasonKey, String action) {
        Player player = Bukkit.getPlayer(playerId);
        // A player who has already left is skipped, so no commands or punishment run for them.
        if (player == null) return;

        // WHITELIST CHECK
        if (isWhitelisted(player)) {
            return;
        }

        // Execute on main server thread
        Bukkit.getScheduler().runTask(this, () -> {
            // Execute custom commands based on action type
            executeCustomCommands(player, action, reasonKey);

            // Execute standard actions as well
            executeStandardAction(player, action);
        });
    }

    /**
     * Runs the list stored under the action name and then the list stored under the reason key;
     * for action "kick" and reason "tab-exploit", customCommands["kick"] runs before
     * customCommands["tab-exploit"].
     */
    private void executeCustomCommands(Player player, String action, String reasonKey) {
        String playerName = player.getName();

        // Check for commands for this action
        if (customCommands.containsKey(action.toLowerCase())) {
            List<String> commands = customCommands.get(action.toLowerCase());
            for (String command : commands) {
                // {player} and {reason} are replaced before dispatch, so executeCommand receives
                // finished command text.
                executeCommand(player, command
                        .replace("{player}", playerName)
                        .replace("{reason}", reasonKey));
            }
        }

        // Check for specific commands for this reason
        if (customCommands.containsKey(reasonKey.toLowerCase())) {
            List<String> commands = customCommands.get(reasonKey.toLowerCase());
            for (String command : commands) {
                executeCommand(player, command
                        .replace("{player}", playerName)
                        .replace("{reason}", reasonKey));
            }
        }
    }

    private void executeCommand(Player player, String command) {
        // The substring lengths 9 and 8 match the lengths of "[CONSOLE]" and "[PLAYER]", so only
        // the prefix is cut off before trimming.
        if (command.startsWith("[CONSOLE]")) {
            String consoleCommand = command.substring(9).trim();
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), consoleCommand.replace("{player}", "").replace("{reason}", ""));

        } else if (command.startsWith("[PLAYER]")) {
            String playerCommand = command.substring(8).trim();
            // Runs the command as the player, with that player's own permissions.
            player.performCommand(playerCommand);

        } else {
            // Lines without a recognised prefix are sent to the console unchanged.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    /**
     * Handles four actions: warn and remove-item only send a message, kick disconnects with the
     * configured reason, and ban adds a name ban and then kicks; any other action string leaves
     * actionMessage empty and does nothing.
     */
    private void executeStandardAction(Player player, String action) {
        String actionMessage = "";

        switch (action.toLowerCase(Locale.ROOT)) {
            case "warn":
                actionMessage = colorize(cfg.getString("autoPunish.warn.message", "&e[HyronSecurity] Suspicious behavior detected."));
                break;
            case "kick":
                actionMessage = colorize(cfg.getString("autoPunish.kick.reason", "&cBlocked client or exploit detected"));
                player.kickPlayer(actionMessage);
                break;
            case "remove-item":
                actionMessage = colorize(cfg.getString("autoPunish.remove-item.message", "&cMalicious item removed by security system."));
                break;
            case "ban":
                String banReason = colorize(cfg.getString("autoPunish.ban.reason", "&cExploit detected"));
                // A null expiry date makes the name ban permanent, and "HyronSecurity" is recorded
                // as its source.
                Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), banReason, null, "HyronSecurity");
                player.kickPlayer(ChatColor.RED + "You have been banned.");
                break;
        }

        // Send message to player if needed
        if (!action.equals("kick") && !action.equals("ban") && !actionMessage.isEmpty()) {
            // The message is sent only for actions that keep the player online and have a
            // non-empty text.
            player.sendMessage(actionMessage);
        }
    }

    // ===== COMMAND HANDLER =====
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning false for other command names lets Bukkit treat the command as not handled
        // here.
        if (!cmd.getName().equalsIgnoreCase("hyronsecurity")) return false;

        // Calling the command with no arguments shows the help text.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively with Locale.ROOT.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload":
                if (!sender.hasPermission("hyronsecurity.admin")) {
                    sender.sendMessage(NO_PERMISSION_MESSAGE);
                    return true;
                }
                // reloadConfig must run first so that loadConfig re-reads the file from disk;
                // packet listeners are not registered again, so whether ProtocolLib is available
                // does not change.
                reloadConfig();
                loadConfig();
                sender.sendMessage(RELOAD_SUCCESS_MESSAGE);
                // The ProtocolLib warning text is read from the config that was just reloaded.
                if (!hasProtocolLib) {
                    sender.sendMessage(colorize(cfg.getString("messages.protocollib-warning", "&e⚠ ProtocolLib not found - Packet protections disabled")));
                }
                break;
            case "info":
                sendInfo(sender);
                break;
            case "help":
                sendHelp(sender);
                break;
            case "test-custom":
                if (!sender.hasPermission("hyronsecurity.admin")) {
                    sender.sendMessage(NO_PERMISSION_MESSAGE);
                    return true;
                }
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    sender.sendMessage(colorize("&aTesting custom commands for player: " + player.getName()));
                    // Runs only the custom lists under "test" and "test-reason", directly on the
                    // command's thread, with no alert or standard action.
                    executeCustomCommands(player, "test", "test-reason");
                } else {
                    sender.sendMessage(colorize("&cThis command can only be used by players."));
                }
                break;
            default:
                sender.sendMessage(UNKNOWN_COMMAND_MESSAGE);
                break;
        }
        return true;
    }

    /**
     * A non-empty messages.help-commands list replaces the built-in lines completely; otherwise
     * the built-in lines are used, and the test-custom entry is shown only to holders of
     * hyronsecurity.admin.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage(HELP_HEADER);
        sender.sendMessage("");

        // getStringList returns an empty list when the key is missing, which selects the built-in
        // lines.
        List<String> helpCommands = cfg.getStringList("messages.help-commands");
        if (helpCommands.isEmpty()) {
            sender.sendMessage(COMMAND_HELP_FORMAT.replace("{command}", "/hyronsecurity reload").replace("{description}", "Reload configuration"));
            sender.sendMessage(COMMAND_HELP_FORMAT.replace("{command}", "/hyronsecurity info").replace("{description}", "Plugin information"));
            sender.sendMessage(COMMAND_HELP_FORMAT.replace("{command}", "/hyronsecurity help").replace("{description}", "Show this help menu"));
            if (sender.hasPermission("hyronsecurity.admin")) {
                sender.sendMessage(COMMAND_HELP_FORMAT.replace("{command}", "/hyronsecurity test-custom").replace("{description}", "Test custom commands"));
            }
        } else {
            for (String command : helpCommands) {
                sender.sendMessage(colorize(command));
            }
        }

        sender.sendMessage("");
        sender.sendMessage(colorize(cfg.getString("messages.help-footer", "&7Aliases: &f/hyron, /hs")));
        sender.sendMessage("");
    }

    /**
     * A non-empty messages.info-lines list replaces the built-in lines; each entry has its
     * placeholders replaced and is then colourised.
     */
    private void sendInfo(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage(INFO_HEADER);

        List<String> infoLines = cfg.getStringList("messages.info-lines");
        if (infoLines.isEmpty()) {
            sender.sendMessage(colorize("&7Developed by &fAlex_Rowan"));
            sender.sendMessage(colorize("&7Version: &f" + getDescription().getVersion()));
            sender.sendMessage(colorize("&7Supported: &f1.12 - 1.21.10"));
            sender.sendMessage(colorize("&7ProtocolLib: " + (hasProtocolLib ? "&a✓ Enabled" : "&c✗ Disabled")));
            sender.sendMessage(colorize("&7Whitelisted users: &f" + whitelistUsernames.size()));
            sender.sendMessage(colorize("&7Blocked clients: &f" + blockedClientBrands.size()));
            sender.sendMessage(colorize("&7Custom commands: &f" + customCommands.size() + " actions"));
        } else {
            for (String line : infoLines) {
                // The counts come from the sets and map filled by the last loadConfig, and
                // customCommands.size() counts keys, not commands.
                String formattedLine = line
                        .replace("{version}", getDescription().getVersion())
                        .replace("{protocollib}", hasProtocolLib ? "Enabled" : "Disabled")
                        .replace("{whitelist_count}", String.valueOf(whitelistUsernames.size()))
                        .replace("{blocked_count}", String.valueOf(blockedClientBrands.size()))
                        .replace("{custom_commands_count}", String.valueOf(customCommands.size()));
                sender.sendMessage(colorize(formattedLine));
            }
        }
        sender.sendMessage("");
    }
}
