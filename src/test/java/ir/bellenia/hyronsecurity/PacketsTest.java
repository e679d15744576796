/*
 * Hands client packets directly to the listeners the plugin registered with the ProtocolLib
 * protocol manager. For each packet it checks whether it was cancelled and whether a moderator
 * holding hyronsecurity.alert got the alert line naming the player and the check. Packet contents
 * are small records built here and wrapped by PacketContainer. Limits come from the config.yml
 * each test writes, and most cases send one value just past a boundary and one at or inside it.
 */
package ir.bellenia.hyronsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import com.comphenix.protocol.PacketType.Play.Client;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.StandInProtocolManager;

import org.bukkit.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Packets handed to the listeners that HyronSecurity registered, each with a packet object made here. */
class PacketsTest extends PluginTestBase {

    /**
     * Channel name plus raw bytes for CUSTOM_PAYLOAD; on the MC|Brand channel the bytes are the
     * client brand as UTF-8.
     */
    record Payload(String channel, byte[] data) { }

    record Text(String text) { }

    /**
     * Window, state and slot of a WINDOW_CLICK; only the slot is varied below.
     */
    record Click(int window, int state, int slot) { }

    record Move(double x, double y, double z) { }

    /**
     * Sideways and forward input of STEER_VEHICLE, tested against a magnitude of 1.
     */
    record Steer(float sideways, float forward) { }

    record Sign(String[] lines) { }

    /**
     * Carries no fields; ARM_ANIMATION is judged only by how often it arrives.
     */
    record Swing() { }

    /**
     * Joined before any tested player, so it is online for every alert the tests look for.
     */
    StandInPlayer moderator;

    void startWith(String config) throws Exception {
        start(config);
        moderator = server.join("Moderator");
        moderator.permissions.add("hyronsecurity.alert");
    }

    /** Whether the packet was cancelled. */
    static boolean receive(StandInPlayer player, PacketType type, Object handle) {
        // receiveClientPacket runs the packet through the registered listeners and returns the
        // event, whose cancelled flag is the verdict.
        StandInProtocolManager manager = (StandInProtocolManager) ProtocolLibrary.getProtocolManager();
        return manager.receiveClientPacket(player, new PacketContainer(type, handle)).isCancelled();
    }

    boolean alerted(String player, String check) {
        // Matches a prefix ending in the check name and a space, so the action text after it is
        // ignored and a longer check name with the same start does not match.
        return moderator.messages.stream().anyMatch(message -> message.startsWith("§b[HYRON] §f" + player + " §7failed §c" + check + " "));
    }

    @Test
    void customPayloadBlocksChannelsBrandsAndLargePayloads() throws Exception {
        // 'WDL|INIT' must block wdl|Init, so channels are expected to match regardless of case; 16
        // bytes is the payload ceiling.
        startWith("blockedPayloadChannels: ['WDL|INIT']\nblockedClientBrands: [evil]\nlimits: {custom_payload: {maxPayloadBytes: 16}}\n");
        StandInPlayer steve = server.join("Steve");
        assertTrue(receive(steve, Client.CUSTOM_PAYLOAD, new Payload("wdl|Init", new byte[0])));
        assertTrue(alerted("Steve", "BlockedPayloadChannel"));
        // The kick is scheduled, so it is seen only after a tick.
        server.tick(1);
        assertEquals("§cBlocked client or exploit detected", steve.kickReason);

        StandInPlayer alex = server.join("Alex");
        // The brand EvilClient is blocked by the entry evil, so the match ignores case and does
        // not need the whole brand.
        assertTrue(receive(alex, Client.CUSTOM_PAYLOAD, new Payload("MC|Brand", "EvilClient".getBytes(StandardCharsets.UTF_8))));
        assertTrue(alerted("Alex", "BrandCheck"));
        // 17 bytes is one over maxPayloadBytes 16.
        assertTrue(receive(alex, Client.CUSTOM_PAYLOAD, new Payload("other", new byte[17])));
        assertTrue(alerted("Alex", "CustomPayload"));
        // A harmless brand still passes for Alex after two blocked packets.
        assertFalse(receive(alex, Client.CUSTOM_PAYLOAD, new Payload("MC|Brand", "vanilla".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void tabCompleteDropsLongNullFilledAndTooFrequentRequests() throws Exception {
        // rateMs 600000 is ten minutes, so any second request within the test is too soon.
        startWith("limits: {tab: {rateMs: 600000}}\n");
        // 201 characters; each length check uses a fresh player so the rate limit cannot be what
        // cancels it.
        assertTrue(receive(server.join("Steve"), Client.TAB_COMPLETE, new Text("x".repeat(201))));
        assertTrue(alerted("Steve", "TabExploit"));
        // A short command padded with NUL characters.
        assertTrue(receive(server.join("Alex"), Client.TAB_COMPLETE, new Text("/a\0\0\0\0")));
        assertTrue(alerted("Alex", "TabExploit"));
        StandInPlayer sam = server.join("Sam");
        assertFalse(receive(sam, Client.TAB_COMPLETE, new Text("/he")));
        // Sam's second request comes within ten minutes of the first, so it is dropped, yet rate
        // drops send no alert.
        assertTrue(receive(sam, Client.TAB_COMPLETE, new Text("/hel")));
        assertFalse(alerted("Sam", "TabExploit"));
    }

    @Test
    void chatDropsLongAndTooFrequentMessages() throws Exception {
        startWith("limits: {chat: {rateMs: 600000}}\n");
        StandInPlayer steve = server.join("Steve");
        // 257 characters is rejected as too long.
        assertTrue(receive(steve, Client.CHAT, new Text("x".repeat(257))));
        assertTrue(alerted("Steve", "ChatExploit"));
        // The long message was cancelled but did not start the rate window, so this first normal
        // message passes and only the next one is too soon.
        assertFalse(receive(steve, Client.CHAT, new Text("hello")));
        assertTrue(receive(steve, Client.CHAT, new Text("hello again")));
    }

    @Test
    void windowClickFlagsSlotsOutOfRange() throws Exception {
        startWith("");
        // Slot 101 is flagged, while slot -1 from another player passes.
        assertTrue(receive(server.join("Steve"), Client.WINDOW_CLICK, new Click(0, 0, 101)));
        assertTrue(alerted("Steve", "WindowClickExploit"));
        assertFalse(receive(server.join("Alex"), Client.WINDOW_CLICK, new Click(0, 0, -1)));
    }

    @Test
    void vehicleMoveFlagsNaNAndPositionsBeyondTheWorld() throws Exception {
        startWith("");
        StandInPlayer steve = server.join("Steve");
        assertTrue(receive(steve, Client.VEHICLE_MOVE, new Move(0, Double.NaN, 0)));
        // A z of minus 30,000,001 lies past the world edge; an x of 29,999,999 is inside it and
        // passes.
        assertTrue(receive(steve, Client.VEHICLE_MOVE, new Move(0, 64, -30_000_001)));
        assertFalse(receive(steve, Client.VEHICLE_MOVE, new Move(29_999_999, 64, 0)));
        // Two alerts in all, one for the NaN and one for the far position, so the accepted move
        // alerted nothing.
        assertEquals(2, moderator.messages.size());
    }

    @Test
    void steerVehicleFlagsInputBeyondOne() throws Exception {
        startWith("");
        StandInPlayer steve = server.join("Steve");
        // Forward 1.5 exceeds 1; -1 sideways and 1 forward sit on the bound and pass.
        assertTrue(receive(steve, Client.STEER_VEHICLE, new Steer(0, 1.5f)));
        assertTrue(alerted("Steve", "SteerVehicleExploit"));
        assertFalse(receive(steve, Client.STEER_VEHICLE, new Steer(-1, 1)));
    }

    @Test
    void signUpdateFlagsALongLineUnlessTheModuleIsOff() throws Exception {
        startWith("");
        StandInPlayer steve = server.join("Steve");
        // A 65-character second line is flagged; a single line of 64 passes.
        assertTrue(receive(steve, Client.UPDATE_SIGN, new Sign(new String[] {"ok", "x".repeat(65)})));
        assertTrue(alerted("Steve", "SignExploit"));
        assertFalse(receive(steve, Client.UPDATE_SIGN, new Sign(new String[] {"x".repeat(64)})));
        // Stopped and started again with a new config; start replaces the server, and startWith
        // joins a fresh moderator to it.
        server.stop();
        startWith("modules: {sign-protection: false}\n");
        // With sign-protection off, the same 65-character line passes.
        assertFalse(receive(server.join("Alex"), Client.UPDATE_SIGN, new Sign(new String[] {"x".repeat(65)})));
    }

    @Test
    void armAnimationDropsASecondSwingAtOnce() throws Exception {
        startWith("");
        StandInPlayer steve = server.join("Steve");
        assertFalse(receive(steve, Client.ARM_ANIMATION, new Swing()));
        // A second swing with no tick in between is dropped.
        assertTrue(receive(steve, Client.ARM_ANIMATION, new Swing()));
    }

    @Test
    void disablingThePluginRemovesItsListeners() throws Exception {
        startWith("");
        server.stop();
        // After stop, a chat message that would be cancelled as too long passes, showing the
        // packet listeners were removed.
        assertFalse(receive(server.join("Steve"), Client.CHAT, new Text("x".repeat(257))));
    }
}
