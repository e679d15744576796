/*
 * Runs the plugin's /hyronsecurity command through the server's command dispatcher, both from the
 * console and from joined players with or without hyronsecurity.admin. It then checks the lines
 * each sender collected and the messages the root logger captured. Each test writes config.yml
 * before start, so every expected text follows from the keys given there, and the short labels hs
 * and hyron are expected to reach the same command. Custom commands the plugin dispatches, such as
 * say, match no plug-in command. They therefore show up only as Unknown command lines in the log,
 * which is how the tests see they ran.
 */
package ir.bellenia.hyronsecurity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.StandInPlayer;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginTestBase {

    static final String NO_PERMISSION = "§c❌ You don't have permission to use this command.";
    /**
     * Also expected by ProtectionsTest, when a custom command makes a player run hs nothing.
     */
    static final String UNKNOWN = "§c❌ Unknown subcommand. Use §f/hyronsecurity help";
    static final String TEST_CUSTOM_LINE = "§f/hyronsecurity test-custom §7- §eTest custom commands";

    @Test
    void enableSavesTheDefaultConfigAndRegistersThePacketListeners() throws Exception {
        // With null no config.yml is written, so the maxPages line can only come from the default
        // config the plugin saves on enable.
        start(null);
        assertTrue(Files.readString(configFile()).contains("maxPages: 50"));
        assertTrue(log.containsAll(List.of("✓ ProtocolLib found - Packet protections enabled", "✓ All packet listeners registered")));
    }

    @Test
    void withoutProtocolLibEnableInfoAndReloadWarn() throws Exception {
        // The empty config plus the single name HyronSecurity keeps every other plugin.yml on the
        // classpath from loading, ProtocolLib's included, so the plugin takes its no-ProtocolLib
        // branch in enable, info and reload.
        start("", "HyronSecurity");
        server.dispatchCommand(server.console, "hs info");
        server.dispatchCommand(server.console, "hs reload");
        assertTrue(log.contains("✗ ProtocolLib not found! Packet protections disabled."));
        assertTrue(server.console.messages.containsAll(List.of(
                "§7ProtocolLib: §c✗ Disabled", "§e⚠ ProtocolLib not found - Packet protections disabled")));
    }

    @Test
    void helpShowsTheTestCustomLineOnlyToAdmins() throws Exception {
        start("");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer player = server.join("Steve");
        // Granted after join; permissions are read when a command is dispatched, so this is in
        // time.
        admin.permissions.add("hyronsecurity.admin");
        server.dispatchCommand(admin, "hyron help");
        // A bare label with no subcommand is expected to give the same help list as help.
        server.dispatchCommand(player, "hs");
        assertTrue(admin.messages.contains(TEST_CUSTOM_LINE));
        assertTrue(player.messages.contains("§f/hyronsecurity info §7- §ePlugin information"));
        assertFalse(player.messages.contains(TEST_CUSTOM_LINE));
    }

    @Test
    void infoShowsVersionProtocolLibAndCounts() throws Exception {
        // One blocked brand gives Blocked clients 1, the two keys kick and test give 2 actions,
        // and no whitelist gives 0.
        start("blockedClientBrands: [a]\ncustom-commands:\n  kick: [say]\n  test: [say]\n");
        server.dispatchCommand(server.console, "hyronsecurity info");
        assertTrue(server.console.messages.containsAll(List.of("§7Version: §f1.2", "§7ProtocolLib: §a✓ Enabled",
                "§7Whitelisted users: §f0", "§7Blocked clients: §f1", "§7Custom commands: §f2 actions")));
    }

    @Test
    void configuredHelpAndInfoLinesReplaceTheBuiltInOnes() throws Exception {
        // Configured lines replace the built-in ones entirely: &a becomes §a, {version} becomes
        // 1.2, {protocollib} becomes Enabled and {whitelist_count} becomes 2 for the two names A
        // and B.
        start("messages:\n  help-commands: ['&aOwn help']\n  info-lines: ['{version} {protocollib} {whitelist_count}']\n"
                + "whitelist-usernames: [A, B]\n");
        server.dispatchCommand(server.console, "hs help");
        server.dispatchCommand(server.console, "hs info");
        assertTrue(server.console.messages.containsAll(List.of("§aOwn help", "1.2 Enabled 2")));
        assertFalse(server.console.messages.contains("§f/hyronsecurity info §7- §ePlugin information"));
        assertFalse(server.console.messages.contains("§7Version: §f1.2"));
    }

    @Test
    void reloadReadsTheConfigFileAgainForAdminsOnly() throws Exception {
        start("");
        StandInPlayer player = server.join("Steve");
        // Overwritten after start, so the new texts appear only once a reload has read the file
        // again.
        Files.writeString(configFile(), "messages: {reload-success: '&aReloaded', unknown-command: Changed}\n");
        server.dispatchCommand(player, "hs reload");
        server.dispatchCommand(player, "hs nothing");
        server.dispatchCommand(server.console, "hs reload");
        server.dispatchCommand(server.console, "hs nothing");
        // Trace: the player's reload is refused, so its unknown subcommand still gets the built-in
        // text; the console's reload then succeeds with &aReloaded, and its unknown subcommand
        // gets Changed.
        assertTrue(player.messages.containsAll(List.of(NO_PERMISSION, UNKNOWN)));
        assertTrue(server.console.messages.containsAll(List.of("§aReloaded", "Changed")));
    }

    @Test
    void testCustomRunsTheTestListsForAdminPlayersOnly() throws Exception {
        // {player} is filled with the name of the player running the test and {reason} with
        // test-reason, the key whose list is run.
        start("custom-commands:\n  test: ['say {player}']\n  test-reason: ['say {reason}']\n");
        StandInPlayer player = server.join("Steve");
        StandInPlayer admin = server.join("Admin");
        admin.permissions.add("hyronsecurity.admin");
        // The console is an operator but is still refused because it is not a player; Steve lacks
        // hyronsecurity.admin.
        server.dispatchCommand(server.console, "hs test-custom");
        server.dispatchCommand(player, "hs test-custom");
        server.dispatchCommand(admin, "hs test-custom");
        assertTrue(server.console.messages.contains("§cThis command can only be used by players."));
        assertTrue(player.messages.contains(NO_PERMISSION));
        assertTrue(log.containsAll(List.of("Unknown command: say Admin", "Unknown command: say test-reason")));
        // Steve's refused attempt dispatched nothing.
        assertFalse(log.contains("Unknown command: say Steve"));
    }
}
