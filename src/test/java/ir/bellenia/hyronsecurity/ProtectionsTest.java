/*
 * Fires Bukkit events at the plugin's listeners with items and books over configured limits, then
 * checks what the chosen action did. That may be a cancelled event, an item turned to AIR, a
 * kicked or banned player or custom commands run, alongside the alert to a moderator holding
 * hyronsecurity.alert. startWithLimits sets tiny limits so short strings cross them, and each test
 * appends its own actions, whitelist or modules. Player messages, kicks and the join scan are
 * scheduled, so assertions about them follow server.tick.
 */
package ir.bellenia.hyronsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.StandInPlayer;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

class ProtectionsTest extends PluginTestBase {

    StandInPlayer moderator;
    StandInPlayer steve;

    void startWithLimits(String config) throws Exception {
        // Limits are 2 pages, 6 characters a page, 10 characters a book and 5 characters for a
        // skull owner, a lore line and a display name; the test's own config is appended after the
        // newline.
        start("limits: {book: {maxPages: 2, maxPageLength: 6, maxTotalChars: 10}, skull: {maxOwnerNameLength: 5}, itemLore: {maxLineLength: 5}, itemName: {maxLength: 5}}\n"
                + config);
        // The moderator joins first and Steve second, so Steve is the player the checks act on.
        moderator = server.join("Moderator");
        moderator.permissions.add("hyronsecurity.alert");
        steve = server.join("Steve");
    }

    static BookMeta book(int pages) {
        BookMeta meta = (BookMeta) new ItemStack(Material.WRITTEN_BOOK).getItemMeta();
        // Each page is the word page, four characters, so book(2) totals 8, inside the
        // 10-character book limit, while book(3) is one page over.
        meta.setPages(Collections.nCopies(pages, "page"));
        return meta;
    }

    /** Items whose lore line, display name, book pages, book page length and skull owner are over the limits. */
    static ItemStack[] itemsOverTheLimits() {
        // Each item breaks one limit: 'too long' has 8 characters against 5, three pages against
        // 2, and 'a long page' has 11 against 6; lore comes first because later tests take element
        // 0.
        ItemStack lore = new ItemStack(Material.PAPER);
        lore.getItemMeta().setLore(List.of("ok", "too long"));
        ItemStack name = new ItemStack(Material.PAPER);
        name.getItemMeta().setDisplayName("too long");
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        ((BookMeta) book.getItemMeta()).setPages(List.of("a", "b", "c"));
        ItemStack longPage = new ItemStack(Material.WRITTEN_BOOK);
        ((BookMeta) longPage.getItemMeta()).setPages(List.of("a long page"));
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        ((SkullMeta) skull.getItemMeta()).setOwner("too long");
        return new ItemStack[] {lore, name, book, longPage, skull};
    }

    @Test
    void bookEditOverTheLimitIsCancelledAlertedAndWarned() throws Exception {
        startWithLimits("");
        PlayerEditBookEvent tooLong = new PlayerEditBookEvent(steve, book(3));
        PlayerEditBookEvent within = new PlayerEditBookEvent(steve, book(2));
        // longPage holds one 11-character page; longBook holds two 6-character pages, each at the
        // page limit but 12 together against 10.
        BookMeta longPage = book(1), longBook = book(2);
        longPage.setPages(List.of("a long page"));
        longBook.setPages(List.of("page 1", "page 2"));
        PlayerEditBookEvent pageTooLong = new PlayerEditBookEvent(steve, longPage);
        PlayerEditBookEvent bookTooLong = new PlayerEditBookEvent(steve, longBook);
        server.callEvent(tooLong);
        server.callEvent(within);
        server.callEvent(pageTooLong);
        server.callEvent(bookTooLong);
        assertTrue(tooLong.isCancelled());
        assertFalse(within.isCancelled());
        assertTrue(pageTooLong.isCancelled());
        assertTrue(bookTooLong.isCancelled());
        // Three of the four edits broke a limit, and with no action configured the alert names the
        // action warn.
        assertEquals(Collections.nCopies(3, "§b[HYRON] §fSteve §7failed §cBookExploit §7(§ewarn§7)"), moderator.messages);
        // The player's warning is scheduled, so nothing has arrived before the tick.
        assertTrue(steve.messages.isEmpty());
        server.tick(1);
        assertEquals(Collections.nCopies(3, "§e[HyronSecurity] Suspicious behavior detected."), steve.messages);
    }

    @Test
    void inventoryClickOnAnItemOverALimitTurnsItToAir() throws Exception {
        // With remove-item as the default action, each offending item is expected to turn to AIR
        // inside the event itself, before any tick.
        startWithLimits("actions: {default: remove-item}\n");
        ItemStack fine = new ItemStack(Material.PAPER);
        fine.getItemMeta().setDisplayName("ok");
        // A 2-character display name is within the limit, so this item keeps its type.
        server.callEvent(new InventoryClickEvent(steve, fine));
        for (ItemStack item : itemsOverTheLimits()) {
            server.callEvent(new InventoryClickEvent(steve, item));
            assertEquals(Material.AIR, item.getType());
        }
        server.tick(1);
        assertEquals(Material.PAPER, fine.getType());
        // Five items give five removal notices after the tick and five alerts.
        assertEquals(Collections.nCopies(5, "§cMalicious item removed by security system."), steve.messages);
        assertEquals(5, moderator.messages.size());
    }

    @Test
    void joinScanSanitizesTheInventoryAfterTwentyTicks() throws Exception {
        startWithLimits("");
        ItemStack[] items = itemsOverTheLimits();
        // The join scan runs 20 ticks after join: after 19 nothing has changed, and after one more
        // every item is AIR.
        server.join("Alex", items);
        server.tick(19);
        assertTrue(List.of(items).stream().noneMatch(item -> item.getType() == Material.AIR));
        server.tick(1);
        assertTrue(List.of(items).stream().allMatch(item -> item.getType() == Material.AIR));
    }

    @Test
    void actionsKickBanAndRunTheCustomCommandsOfActionAndReason() throws Exception {
        // Default action kick with a lore-exploit override to ban; the kick list runs one line as
        // the console and one as Steve, and the book-exploit list runs as well.
        startWithLimits("actions: {default: kick, on-lore-exploit: ban}\nautoPunish: {kick: {reason: '&cBye'}}\ncustom-commands:\n"
                + "  kick: ['[CONSOLE] say {player} {reason}', '[PLAYER] hs nothing']\n  book-exploit: ['say for {reason}']\n");
        server.callEvent(new PlayerEditBookEvent(steve, book(3)));
        // Trace: {player} is Steve and {reason} is book-exploit, so the console's say lines are
        // logged as unknown, and Steve's hs nothing gets the unknown-subcommand text. The kick
        // reason &cBye arrives as §cBye, and the kick also takes Steve offline.
        server.tick(1);
        assertTrue(log.containsAll(List.of("Unknown command: say Steve book-exploit", "Unknown command: say for book-exploit")));
        assertTrue(steve.messages.contains(CommandsTest.UNKNOWN));
        assertEquals("§cBye", steve.kickReason);
        assertFalse(Bukkit.getOnlinePlayers().contains(steve));

        // Alex carries the lore item; 21 ticks pass the 20-tick join scan, whose lore exploit maps
        // to ban.
        StandInPlayer alex = server.join("Alex", itemsOverTheLimits()[0]);
        server.tick(21);
        // Banned by name and kicked with the ban text.
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Alex"));
        assertEquals("§cYou have been banned.", alex.kickReason);
    }

    @Test
    void whitelistedPlayersAndSwitchedOffModulesArePassedOver() throws Exception {
        // Steve is whitelisted and book checks are switched off.
        startWithLimits("whitelist-usernames: [Steve]\nmodules: {book-protection: false}\n");
        ItemStack item = itemsOverTheLimits()[0];
        server.callEvent(new InventoryClickEvent(steve, item));
        // The moderator is not whitelisted, so this edit passes only because book-protection is
        // false.
        PlayerEditBookEvent edit = new PlayerEditBookEvent(moderator, book(3));
        server.callEvent(edit);
        server.tick(1);
        assertEquals(Material.PAPER, item.getType());
        assertFalse(edit.isCancelled());
        // Neither case sent an alert.
        assertTrue(moderator.messages.isEmpty());
    }
}
