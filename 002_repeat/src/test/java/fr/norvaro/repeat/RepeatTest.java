/*
 * Entries form an ordered list, and each has a message, an interval, a delivery mode (chat, action
 * bar or boss bar), a world filter and boss bar settings. The tests drive the /repeat subcommands
 * and their standalone command names from the console or as players. They then check chat and
 * action bar lines, the boss bars listed by "bars", and config.yml. Start, stop and restartWith
 * share the per-test folder, so saved entries carry over a restart. The last test calls the
 * DeliveryMode and BossBarSettings parsers directly, without a server.
 */
package fr.norvaro.repeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin on the stand-in server, loaded from this module's classes and resources as the
 * server loads its jar, and reads what players, the console, the boss bars and config.yml get.
 */
class RepeatTest {
    private static final Path PLUGIN = Path.of("target/classes");
    /**
     * Prefix the plugin puts before its own replies; §r resets the colour after the tag.
     */
    private static final String P = "§6[Repeat] §r";

    @TempDir
    Path folder;
    private StandInServer server;
    private String startOutput;

    @BeforeEach
    void start() throws IOException {
        server = StandInServer.start(folder, PLUGIN);
        startOutput = server.type();
    }

    private String type(String... lines) {
        return server.type(lines);
    }

    private String config() throws IOException {
        return Files.readString(folder.resolve("plugins/Repeat/config.yml"));
    }

    /**
     * A null yaml keeps the file the stopped plugin saved, which tests how saving and loading
     * round-trip.
     */
    private void restartWith(String yaml) throws IOException {
        type("stop");
        if (yaml != null) {
            Files.writeString(folder.resolve("plugins/Repeat/config.yml"), yaml);
        }
        start();
    }

    /**
     * Each part is checked on its own; the failure text is built only on failure and shows the
     * missing part and the whole output.
     */
    private static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "no <" + part + "> in:\n" + output);
        }
    }

    private static void lacks(String output, String... parts) {
        for (String part : parts) {
            assertFalse(output.contains(part), () -> "<" + part + "> in:\n" + output);
        }
    }

    @Test
    void startWritesTheDefaultConfigLoadsTheDefaultEntryAndStartsTheRotation() throws IOException {
        has(startOutput, "[INFO] [Repeat] Repeat is enabled.");
        // The default file holds an empty entries list and no older message keys.
        has(config(), "entries: []", "requireReceivePermission: false");
        lacks(config(), "messages", "autoMessage");
        // An empty entries list still loads one default entry, marked "(next)".
        has(type("repeat list"), "§6#1 §a(next) §8| §7interval §f300s §8| §7delivery §fchat");
        // The default entry waits 300 s, which is 6000 ticks at 20 per second.
        lacks(type("join Alice", "tick 5999"), "[Alice]");
        has(type("tick 1"), "[Alice] §6[Repeat] §fUse §e/repeathelp §ffor help and to configure the plugin.");
    }

    @Test
    void chatRotationFillsPlaceholdersAndColoursPerPlayerWithPerEntryIntervals() {
        type("join Alice", "join Bob world_nether", "repeat set &aHi {player} in {world} {online}/{max} {server} &#FF8800x",
                "repeat add Second", "repeat interval 1 2", "repeat interval 2 3");
        // Placeholders are filled per receiver: name, world, online count 2 of max 20, and the
        // server name. &#FF8800 becomes §x followed by each lowercase hex digit after its own §.
        has(type("tick 40"), "[Alice] §aHi Alice in world 2/20 Stand-in §x§f§f§8§8§0§0x",
                "[Bob] §aHi Bob in world_nether 2/20 Stand-in");
        lacks(type("tick 59"), "Second");
        has(type("tick 1"), "[Alice] Second");
        has(type("tick 40"), "[Alice] §aHi");
    }

    @Test
    void chatRotationKeepsToTheWorldsThePlayerCountAndTheReceivePermission() throws IOException {
        // The world filter matches names regardless of case, so only Bob in world_nether gets the
        // message.
        type("join Alice", "join Bob world_nether", "repeat interval 1", "repeat worlds WORLD_NETHER");
        String out = type("tick 20");
        has(out, "[Bob] §6[Repeat]");
        lacks(out, "[Alice]");
        // With 2 players online and a minimum of 3, nothing is sent to anyone.
        type("repeat worlds all", "repeat minplayers 3");
        lacks(type("tick 20"), "[Alice]", "[Bob]");
        // Cy makes three players. Bob's repeat.receive set to false has no effect while
        // requireReceivePermission is false.
        type("join Cy", "perm Bob repeat.receive false");
        has(type("tick 20"), "[Bob]", "[Cy]");
        Files.writeString(folder.resolve("plugins/Repeat/config.yml"), config().replace("requireReceivePermission: false", "requireReceivePermission: true"));
        out = type("repeat reload", "tick 20");
        // Once the permission is required, Alice and Cy still receive without being given it, and
        // Bob, denied it, is skipped.
        has(out, "[Alice] §6[Repeat]", "[Cy] §6[Repeat]");
        lacks(out, "[Bob] §6[Repeat] §fUse");
    }

    @Test
    void actionBarEntriesGoToTheActionBarNotToChat() {
        // Clearing first leaves the action bar entry as the only one, sent every 20 ticks.
        type("join Alice", "repeat clear confirm", "repeat add actionbar &eBar for {player}", "repeat interval 1");
        String out = type("tick 20");
        has(out, "[Alice action bar] §eBar for Alice");
        lacks(out, "[Alice] ");
    }

    @Test
    void bossBarEntriesShowOneBarPerPlayerDrainingThenTheNext() {
        // Entry 1 is the default chat entry, entry 2 drains over 2 s, and entry 3 is red,
        // segmented into 10, with a 4 s interval and duration 0.
        type("join Alice", "join Bob world_nether", "repeat add bossbar &cFirst {player}", "repeat add bossbar Second",
                "repeat bossbar 2 duration 2", "repeat bossbar 3 color red", "repeat bossbar 3 style 10", "repeat interval 3 4",
                "repeat bossbar 3 duration 0");
        // Each online player gets their own bar, with {player} filled for them. Entry 2's bar
        // drains over its 2 s: after 2 of 40 ticks the progress is 0.95.
        assertEquals("[bar] §cFirst Alice | BLUE SOLID 0.95 | Alice\n[bar] §cFirst Bob | BLUE SOLID 0.95 | Bob\n", type("tick 2", "bars"));
        has(type("tick 18", "bars"), "[bar] §cFirst Alice | BLUE SOLID 0.50 | Alice");
        // After 20 ticks the bar is at 0.50. At tick 40 it has emptied and the next boss bar entry
        // replaces it, full.
        has(type("tick 20", "bars"), "[bar] Second | RED SEGMENTED_10 1.00 | Alice");
        // Entry 3 has duration 0, so its bar drains over its 4 s interval: 40 of 80 ticks gives
        // 0.50. At 80 ticks the cycle goes back to entry 2, full.
        has(type("tick 40", "bars"), "[bar] Second | RED SEGMENTED_10 0.50 | Bob");
        has(type("tick 40", "bars"), "[bar] §cFirst Alice | BLUE SOLID 1.00");
        type("quit Bob");
        // A player who quits loses their bar, and the others keep theirs.
        assertEquals("[bar] §cFirst Alice | BLUE SOLID 0.95 | Alice\n", type("tick 2", "bars"));
    }

    @Test
    void bossBarsAreHiddenWhenToggledOffOrBelowTheMinimumAndAtStop() {
        type("join Alice", "repeat add bossbar Boss");
        has(type("tick 2", "bars"), "[bar] Boss");
        // The first printed line is the toggle reply; what remains must be exactly "[bar] none".
        assertEquals("[bar] none\n", type("repeat toggle", "tick 2", "bars").lines().skip(1).reduce("", (a, b) -> a + b + "\n"));
        has(type("repeat toggle", "tick 2", "bars"), "[bar] Boss");
        // With one player online, a minimum of 2 hides the bar, and a minimum of 0 brings it back.
        has(type("repeat minplayers 2", "tick 2", "bars"), "[bar] none");
        has(type("repeat minplayers 0", "tick 2", "bars"), "[bar] Boss");
        // Stop removes every bar.
        has(type("stop", "bars"), "[bar] none");
    }

    @Test
    void addTakesAnOptionalDeliveryMode() {
        // The default entry is #1, so the first add makes two. A leading mode word such as
        // "action-bar" sets the delivery and is not part of the text.
        has(type("repeat add Plain"), P + "§aMessage added. Total: §f2§a.");
        has(type("repeat add action-bar On the bar"), P + "§aMessage added as §faction-bar§a. Total: §f3§a.");
        // A mode word alone is still accepted, and the new fourth entry uses chat delivery.
        has(type("repeat add chat"), "Total: §f4§a.");
        has(type("repeat add"), P + "§cUsage: §f/repeat add <message>");
        String list = type("repeat list");
        has(list, "§6#3 §8| §7interval §f300s §8| §7delivery §faction-bar", "raw §7(§fedit§7): §fOn the bar", "§6#4 §8| §7interval §f300s §8| §7delivery §fchat");
    }

    @Test
    void setEditsThePrimaryOrAnIndexedEntry() {
        type("repeat add Two");
        has(type("repeat set 2 &bSecond"), P + "§aMessage §f#2 §aupdated.");
        // A lone number is the new text of entry 1, not an index. A negative number followed by
        // text is read as an index and refused.
        has(type("repeat set 5"), P + "§aPrimary message updated (§f#1§a).");
        has(type("repeat set -1 hi"), P + "§cInvalid index.");
        has(type("repeat set"), P + "§cUsage: §f/repeat set <message>");
        has(type("repeat list"), "raw §7(§fedit§7): §f5\n", "raw §7(§fedit§7): §f&bSecond\n");
    }

    @Test
    void removeDropsAnEntryAndChecksItsIndex() {
        type("repeat add Two");
        has(type("repeat remove 1"), P + "§aMessage §f#1 §aremoved.");
        // Removing #1 leaves one entry, Two, so index 2 is then out of range.
        has(type("repeat list"), "§7(1)", "§fTwo");
        has(type("repeat remove 2"), P + "§cInvalid index. Use §f/repeat list §cto see valid indexes.");
        has(type("repeat remove x"), P + "§cYou must enter a valid message index.");
        has(type("repeat remove"), P + "§cUsage: §f/repeat remove <index>");
    }

    @Test
    void clearNeedsConfirm() throws IOException {
        type("repeat add Two");
        // Without "confirm" nothing is deleted: the reply shows the usage and how many entries
        // would go. The confirm word is matched regardless of case.
        has(type("repeat clear"), P + "§cUsage: §f/repeat clear confirm", "This will delete all §f2 §7configured messages.");
        has(type("repeat clear CONFIRM"), P + "§aAll messages have been cleared.");
        has(config(), "entries: []");
        // Clearing an empty list and listing it both report that nothing is configured.
        has(type("repeat clear confirm"), P + "§cNo messages are configured.");
        has(type("repeat list"), P + "§cNo messages are configured.");
        // The cleared list is loaded again as the one default entry.
        restartWith(null);
        has(type("repeat list"), "§7(1)", "§fUse §e/repeathelp");
    }

    @Test
    void moveKeepsTheNextIndexOnItsEntry() {
        // Four entries at 1 s each; 40 ticks send A and B, so C (#3) is next.
        type("repeat set A", "repeat add B", "repeat add C", "repeat add D", "repeat interval 1", "join Alice", "tick 40");
        has(type("repeat status"), "Next index: §f#3");
        // Moving #1 to #4 gives B, C, D, A, and the next marker follows C to #2.
        has(type("repeat move 1 4"), P + "§aMoved message §f#1 §ato position §f#4§a.");
        has(type("repeat status"), "Next index: §f#2");
        type("repeat move 4 1");
        // Moving back gives A, B, C, D (C at #3). Then moving #3 to #1 gives C, A, B, D, so C is
        // #1 and is the next one sent.
        has(type("repeat status"), "Next index: §f#3");
        type("repeat move 3 1");
        has(type("repeat status"), "Next index: §f#1");
        has(type("tick 20"), "[Alice] C");
        has(type("repeat move 0 1"), P + "§cInvalid index.");
        has(type("repeat move 1"), P + "§cUsage: §f/repeat move <from> <to>");
    }

    @Test
    void testPreviewsInTheEntrysOwnMode() {
        type("join Alice", "op Alice", "repeat add actionbar Bar {player}", "repeat add bossbar Boss A", "repeat add bossbar Boss B");
        // The next entry's header comes as a chat reply, and the entry itself arrives by its own
        // delivery mode.
        has(type("as Alice repeat test"), "[Alice] " + P + "§aNext message preview (§f#1§a):", "[Alice] §6[Repeat] §fUse");
        // Action-bar entries are previewed on the sender's action bar, with a chat note.
        has(type("as Alice repeat test 2"), "[Alice action bar] Bar Alice", "[Alice] " + P + "§7(action-bar preview sent)");
        String boss = type("as Alice repeat test 4", "bars");
        // Boss-bar entries print a summary of their bar settings and show a full bar to the sender
        // only.
        has(boss, "[Alice] " + P + "§7bossbar §fblue / solid / 10s / 100%", "[bar] Boss B | BLUE SOLID 1.00 | Alice");
        // From the console, a boss-bar entry's text is printed as a plain line.
        has(type("repeat test 3"), "[console] Boss A");
        has(type("repeat test 9"), P + "§cInvalid index.");
    }

    @Test
    void listShowsEveryEntryWithItsSettings() {
        type("repeat set &aOne", "repeat add bossbar Two", "repeat worlds 2 world,world_the_end", "repeat bossbar 2 progress 75");
        // Exact listing: each entry gets its number, interval, delivery and world filter, then a
        // bar summary for boss-bar entries, then the raw text and the coloured preview. "progress
        // 75" is shown as 75%.
        assertEquals(String.join("\n",
                "[console] " + P + "§eConfigured messages §7(2)§e:",
                "[console] §8--------------------------------",
                "[console] §6#1 §a(next) §8| §7interval §f300s §8| §7delivery §fchat §8| §7worlds §fall",
                "[console] §8raw §7(§fedit§7): §f&aOne",
                "[console] §8preview: §r§aOne",
                "[console] §8--------------------------------",
                "[console] §6#2 §8| §7interval §f300s §8| §7delivery §fboss-bar §8| §7worlds §fworld, world_the_end",
                "[console] §7bossbar §fblue / solid / 10s / 75%",
                "[console] §8raw §7(§fedit§7): §fTwo",
                "[console] §8preview: §rTwo", ""), type("repeat list"));
    }

    @Test
    void toggleTurnsTheBroadcastsOffAndOn() throws IOException {
        type("join Alice", "repeat interval 1");
        // The toggle reply names the new state, and the state is saved at once.
        has(type("repeat toggle"), P + "§aAuto messages §cdisabled§a.");
        has(config(), "enabled: false");
        lacks(type("tick 40"), "[Alice]");
        has(type("repeat toggle"), P + "§aAuto messages §aenabled§a.");
        has(type("tick 20"), "[Alice]");
    }

    @Test
    void intervalSetsAllOrOneAndRestartsTheRotation() throws IOException {
        type("join Alice", "repeat add Two");
        has(type("repeat interval 10"), P + "§aInterval updated for all messages: §f10s§a.");
        has(type("repeat interval 2 4"), P + "§aInterval for message §f#2 §aupdated: §f4s§a.");
        // After "all" is set to 10, only entry 2 changes to 4, and both values end up in the saved
        // entries.
        has(config(), "intervalSeconds: 4", "intervalSeconds: 10");
        // The rotation restarts, so entry 1 waits its full 200 ticks, then entry 2 its 80.
        lacks(type("tick 199"), "[Alice]");
        has(type("tick 1"), "[Alice] §6[Repeat]");
        has(type("tick 80"), "[Alice] Two");
        has(type("repeat interval 0"), P + "§cThe number must be greater than 0.");
        has(type("repeat interval 1 x"), P + "§cYou must enter a valid number.");
        // With two entries, index 3 is refused before the seconds are used.
        has(type("repeat interval 3 5"), P + "§cInvalid index.");
        has(type("repeat interval"), P + "§7Or: §f/repeat interval <index> <seconds>");
    }

    @Test
    void deliverySetsTheModeOfAllOrOne() {
        type("repeat add Two");
        // One argument sets every entry. Mode names match without regard to case, and "BOSS" is
        // read as boss-bar.
        has(type("repeat delivery actionbar"), P + "§aDelivery mode updated for all messages: §faction-bar§a.");
        has(type("repeat delivery 2 BOSS"), P + "§aDelivery mode for message §f#2 §aupdated: §fboss-bar§a.");
        has(type("repeat delivery 1 nope"), P + "§cInvalid delivery mode.");
        has(type("repeat delivery"), P + "§cUsage: §f/repeat delivery <chat|actionbar|bossbar>");
        has(type("repeat list"), "#1 §a(next) §8| §7interval §f300s §8| §7delivery §faction-bar", "#2 §8| §7interval §f300s §8| §7delivery §fboss-bar");
    }

    @Test
    void worldsSetsTheFilterOfAllOrOne() throws IOException {
        type("repeat add Two");
        // The list is split on commas, with blank pieces dropped and each name trimmed, so
        // "world_nether,,world " keeps two worlds.
        has(type("repeat worlds world_nether,,world "), P + "§aWorld filter updated for all messages: §fworld_nether, world§a.");
        // "ALL" in any case clears an entry's filter.
        has(type("repeat worlds 2 ALL"), P + "§aWorld filter for message §f#2 §aupdated: §fall§a.");
        has(config(), "worlds:\n  - world_nether\n  - world\n");
        // A space splits the words into two arguments, so "w1," is read as an index and refused.
        has(type("repeat worlds w1, w2"), P + "§cYou must enter a valid message index.");
        has(type("repeat worlds"), P + "§cUsage: §f/repeat worlds all");
    }

    @Test
    void minPlayersSetsTheCount() throws IOException {
        has(type("repeat minplayers 0"), P + "§aMinimum players required to broadcast: §f0§a.");
        has(type("repeat minplayers 4"), "§f4§a.");
        has(config(), "minPlayers: 4");
        // The count may be 0 but not negative.
        has(type("repeat minplayers -1"), P + "§cThe number must be 0 or greater.");
        has(type("repeat minplayers x"), P + "§cYou must enter a valid number.");
        has(type("repeat minplayers"), P + "§cUsage: §f/repeat minplayers <count>");
    }

    @Test
    void bossBarSetsEachPropertyOfAllOrOne() throws IOException {
        type("repeat add Two");
        // Without an index, the message applies to #1. The console preview fills {player} with
        // "Player".
        has(type("repeat bossbar message Top {player}"), P + "§aBossbar message §f#1 §aupdated.", "[console] Top Player");
        // "msg" works as a short form of "message", and the reply previews the coloured text.
        has(type("repeat bossbar 2 msg &dSecond"), P + "§aBossbar message §f#2 §aupdated.", P + "§7Preview: §r§dSecond");
        has(type("repeat bossbar color PURPLE"), P + "§aBossbar §fcolor §aupdated for all messages: §fpurple§a.");
        // The style is shown with a hyphen but saved with an underscore.
        has(type("repeat bossbar 2 style segmented-12"), P + "§aBossbar §fstyle §afor message §f#2 §aupdated: §fsegmented-12§a.");
        // Duration 0 is reported as lasting until replaced.
        has(type("repeat bossbar 1 duration 0"), "updated: §funtil replaced§a.");
        // Progress is typed as a percent and saved as a fraction: 40 becomes 0.4.
        has(type("repeat bossbar progress 40"), "updated for all messages: §f40%§a.");
        String list = type("repeat list");
        // Setting a bar message also made an entry use boss-bar delivery.
        has(list, "§7bossbar §fpurple / solid / 0s / 40%", "§7bossbar §fpurple / segmented-12 / 10s / 40%", "delivery §fboss-bar");
        has(config(), "color: purple", "style: segmented_12", "durationSeconds: 0", "progress: 0.4", "delivery: boss_bar");
    }

    @Test
    void bossBarRefusesMalformedArguments() {
        String usage = P + "§cUsage: §f/repeat bossbar message <texte>";
        // A bare "bossbar" prints the usage together with the list of colours.
        has(type("repeat bossbar"), usage, "§7Colors: §fpink, blue");
        has(type("repeat bossbar 1 color"), usage);
        // Too few or too many words after the property also get the general usage.
        has(type("repeat bossbar color red blue green"), usage);
        has(type("repeat bossbar message"), usage);
        has(type("repeat bossbar 1 message"), P + "§cUsage: §f/repeat bossbar <index> message <texte>");
        has(type("repeat bossbar 9 message x"), P + "§cInvalid index.");
        has(type("repeat bossbar 9 color red"), P + "§cInvalid index.");
        // An unknown property name gets its own error, as does each invalid value below.
        has(type("repeat bossbar size 3"), P + "§cUnknown bossbar property.");
        has(type("repeat bossbar color black"), P + "§cInvalid color. Use: §fpink, blue, red, green, yellow, purple, white");
        // Style numbers other than the segment counts 6, 10, 12 and 20 are refused.
        has(type("repeat bossbar style 7"), P + "§cInvalid style.");
        has(type("repeat bossbar duration -1"), P + "§cDuration must be 0 or greater.");
        has(type("repeat bossbar duration x"), P + "§cDuration must be a number of seconds");
        has(type("repeat bossbar progress 101"), P + "§cProgress must be between 0 and 100.");
        has(type("repeat bossbar progress x"), P + "§cProgress must be a number between 0 and 100.");
        // None of the refused commands changed entry 1, which is still chat with the default text.
        has(type("repeat list"), "delivery §fchat", "§fUse");
        type("repeat clear confirm");
        has(type("repeat bossbar color red"), P + "§cNo messages are configured.");
        // With no entries, a bar message creates entry #1 with boss-bar delivery, while other
        // properties are refused.
        has(type("repeat bossbar message Fresh"), P + "§aBossbar message §f#1 §aupdated.");
        has(type("repeat list"), "§7(1)", "delivery §fboss-bar");
    }

    @Test
    void statusShowsTheSettings() {
        type("join Alice", "repeat minplayers 2");
        // Exact status lines. The online count comes from Alice, and the minimum was just set to
        // 2.
        assertEquals(String.join("\n", "[console] " + P + "§eStatus", "[console] §8--------------------------------",
                "[console] §7Enabled: §ftrue", "[console] §7Messages: §f1", "[console] §7Next index: §f#1",
                "[console] §7Default interval: §f300s", "[console] §7Min players: §f2",
                "[console] §7Require repeat.receive: §ffalse", "[console] §7Online players: §f1", ""), type("repeat status"));
    }

    @Test
    void helpAndBareRepeatShowTheHelp() {
        String help = type("repeat help");
        has(help, P + "§eHelp", "[console] " + P + "§7Colors: §f&a §7§f&l §7§f&r §7hex §f&#RRGGBB\n", "§f/repeat bossbar [index] duration <seconds> §7- Time to empty the bar");
        // Bare "repeat" prints the same 30 lines as "repeat help".
        assertEquals(30, help.lines().count());
        assertEquals(help, type("repeat"));
        has(type("repeat nope"), P + "§cUnknown subcommand. Use §f/repeat help§c.");
    }

    @Test
    void reloadReadsTheEditedConfig() throws IOException {
        type("join Alice", "repeat interval 1");
        Path file = folder.resolve("plugins/Repeat/config.yml");
        // The replace depends on intervalSeconds being saved directly before delivery in each
        // entry.
        Files.writeString(file, config().replace("intervalSeconds: 1\n  delivery: chat", "intervalSeconds: 2\n  delivery: action_bar"));
        has(type("repeat reload"), P + "§aConfiguration reloaded.");
        // After reload the interval is 2 s, so 39 ticks send nothing and the 40th goes to the
        // action bar.
        lacks(type("tick 39"), "[Alice");
        has(type("tick 1"), "[Alice action bar]");
    }

    @Test
    void standaloneNamesDoWhatTheirSubcommandDoes() {
        type("repeat add Two");
        // Each subcommand runs first and its standalone name second, and both replies must be
        // equal. So every pair is chosen so that the first run leaves the reply to the second
        // unchanged.
        String[][] pairs = {{"setmessage 2 Zwei", "repeat set 2 Zwei"}, {"setinterval 9", "repeat interval 9"},
                {"setdelivery 1 chat", "repeat delivery 1 chat"}, {"setworlds all", "repeat worlds all"},
                {"setminplayers 0", "repeat minplayers 0"}, {"setbossbar color red", "repeat bossbar color red"},
                {"movemessage 1 1", "repeat move 1 1"}, {"removemessage 7", "repeat remove 7"},
                {"clearmessages", "repeat clear"}, {"testmessage", "repeat test"}, {"testemessages 2", "repeat test 2"},
                {"listemessage", "repeat list"}, {"repeatstatus", "repeat status"}, {"repeathelp", "repeat help"},
                {"repeatreload", "repeat reload"}};
        for (String[] pair : pairs) {
            assertEquals(type(pair[1]), type(pair[0]), pair[0]);
        }
        // Add and toggle change what the next reply says, so they are checked on their own.
        has(type("addmessages Three"), "Total: §f3");
        has(type("addmessage bossbar Four"), "added as §fboss-bar§a. Total: §f4");
        has(type("togglemessage"), "§cdisabled");
        has(type("clearmessages confirm"), "All messages have been cleared.");
    }

    @Test
    void tabCompletesRepeatItsSubcommandsAndTheStandaloneNames() {
        type("repeat add Two");
        // Subcommands are offered in this fixed order.
        has(type("tab console repeat "), "[console tab] help, status, reload, toggle, list, add, set, remove, clear, move, test, interval, delivery, worlds, minplayers, bossbar\n");
        // The prefix match ignores case.
        has(type("tab console repeat M"), "[console tab] move, minplayers\n");
        has(type("tab console repeat interval "), "[console tab] 30, 60, 120, 300, 1, 2\n");
        // After an index, the seconds presets are filtered by "3".
        has(type("tab console repeat interval 2 3"), "[console tab] 30, 300\n");
        has(type("tab console repeat worlds w"), "[console tab] world, world_nether, world_the_end\n");
        // The first argument offers the property names, then each current index.
        has(type("tab console repeat bossbar "), "[console tab] message, color, style, duration, progress, 1, 2\n");
        // After the property, styles are offered in their underscore form.
        has(type("tab console repeat bossbar 1 style s"), "[console tab] solid, segmented_6, segmented_10, segmented_12, segmented_20\n");
        has(type("tab console repeat bossbar duration "), "[console tab] 0, 3, 5, 8, 10\n");
        // After "add", a prefix narrows the mode words.
        has(type("tab console repeat add a"), "[console tab] actionbar\n");
        has(type("tab console repeat clear "), "[console tab] confirm\n");
        has(type("tab console repeat move 1 "), "[console tab] 1, 2\n");
        // "1" filters the count presets to 1 and 10.
        has(type("tab console repeat minplayers 1"), "[console tab] 1, 10\n");
        // "setinterval" is not a subcommand of repeat, so nothing is offered.
        has(type("tab console repeat setinterval "), "[console tab]\n");
        has(type("tab console setdelivery 1 b"), "[console tab] bossbar\n");
        has(type("tab console setbossbar progress "), "[console tab] 25, 50, 75, 100\n");
        has(type("tab console removemessage "), "[console tab] 1, 2\n");
        has(type("tab console addmessage "), "[console tab] chat, actionbar, bossbar\n");
    }

    @Test
    void withoutRepeatAdminEveryCommandIsRefusedAndNothingCompleted() throws IOException {
        type("join Bob");
        String before = config();
        for (String command : new String[] {"repeat", "repeat add x", "setmessage x", "addmessage x", "clearmessages confirm", "repeathelp"}) {
            // Without repeat.admin, every command gets the same one-line refusal and config.yml is
            // unchanged.
            assertEquals("[Bob] " + P + "§cYou don't have permission to use this command.\n", type("as Bob " + command), command);
        }
        assertEquals(before, config());
        // Completion offers nothing to a player without the permission.
        assertEquals("[Bob tab]\n", type("tab Bob repeat "));
        assertEquals("[Bob tab]\n", type("tab Bob setinterval "));
        // An operator gets the permission, unless it is explicitly set to false.
        type("op Bob");
        has(type("tab Bob repeat t"), "[Bob tab] toggle, test");
        type("perm Bob repeat.admin false");
        has(type("as Bob repeat list"), "You don't have permission");
        // A player who is not an operator but holds the permission is allowed.
        type("join Cy", "perm Cy repeat.admin true");
        has(type("as Cy repeat list"), "[Cy] " + P + "§eConfigured messages");
    }

    @Test
    void upgradeLoadsA001ConfigAsEntriesAndSavesEntriesInItsPlace() throws IOException {
        // Older keys: quoted '42' is read as a number, #3 has no interval and gets intervalSeconds
        // 20, and nextMessageIndex 2 counts from 0, so #3 is next.
        restartWith("autoMessage: First\nmessages:\n- First\n- '&bSecond'\n- Third\nmessageIntervals:\n- 7\n- '42'\n"
                + "enabled: false\nintervalSeconds: 20\nnextMessageIndex: 2\n");
        String list = type("repeat list");
        has(list, "§6#1 §8| §7interval §f7s", "§6#2 §8| §7interval §f42s", "raw §7(§fedit§7): §f&bSecond",
                "§6#3 §a(next) §8| §7interval §f20s");
        has(type("repeat status"), "Enabled: §ffalse");
        // Saving rewrites the file as entries and drops the older keys.
        type("repeat toggle");
        has(config(), "entries:\n- message: First\n  intervalSeconds: 7\n");
        lacks(config(), "messages:", "messageIntervals", "autoMessage");
    }

    @Test
    void entriesWithoutAUsableEntryFallBackToTheLegacyKeys() throws IOException {
        // A bare string and a blank message are not usable entries, so the older keys are used.
        // From [x, 5], x is dropped and 5 goes to Legacy.
        restartWith("entries:\n- plain text\n- message: '  '\nmessages: [Legacy]\nmessageIntervals: [x, 5]\nintervalSeconds: 9\n");
        has(type("repeat list"), "§7(1)", "interval §f5s", "§fLegacy");
        // Each bad value falls back on its own: abc becomes the global 9 s, sideways becomes chat,
        // and the blank world is dropped. Teal becomes blue, '6' means segmented-6, -3 becomes 0,
        // 150 is capped at 100%, and index 5 out of range resets to #1.
        restartWith("entries:\n- message: Kept\n  intervalSeconds: abc\n  delivery: sideways\n  worlds: [' ', world]\n  bossbar: {color: teal, style: '6', durationSeconds: '-3', progress: 150}\n"
                + "- message: Also\n  intervalSeconds: '15'\n  bossbar: {progress: 1}\nintervalSeconds: 9\nnextMessageIndex: 5\n");
        String list = type("repeat list");
        has(list, "§6#1 §a(next) §8| §7interval §f9s §8| §7delivery §fchat §8| §7worlds §fworld", "§6#2 §8| §7interval §f15s");
        // The delivery is switched only so that the list prints entry 1's bar summary.
        has(type("repeat delivery bossbar", "repeat list"), "§7bossbar §fblue / segmented-6 / 0s / 100%");
    }

    @Test
    void changesAreSavedAndThereAfterARestart() throws IOException {
        type("repeat set One", "repeat add actionbar Two", "repeat worlds 2 world_nether", "repeat bossbar 2 color green",
                "repeat interval 2 12", "repeat minplayers 1", "repeat toggle");
        // The list and status text must match exactly across a restart: text, mode, worlds,
        // colour, interval, minimum and the disabled state.
        String before = type("repeat list") + type("repeat status");
        restartWith(null);
        assertEquals(before, type("repeat list") + type("repeat status"));
    }

    @Test
    void stopCancelsTheRotation() {
        type("join Alice", "repeat interval 1");
        has(type("stop"), "[INFO] [Repeat] Repeat is disabled.");
        // After stop, 100 ticks at a 1 s interval reach no one.
        lacks(type("tick 100"), "[Alice]");
    }

    @Test
    void deliveryModeAndBossBarValuesParse() {
        // Parsing trims the value, ignores case and accepts hyphen, underscore and short forms.
        // Unknown or null values fall back to CHAT, while isKnown rejects unknown and blank text.
        assertEquals(DeliveryMode.ACTION_BAR, DeliveryMode.fromString(" Action-Bar "));
        assertEquals(DeliveryMode.ACTION_BAR, DeliveryMode.fromString("action"));
        assertEquals(DeliveryMode.BOSS_BAR, DeliveryMode.fromString("boss_bar"));
        assertEquals(DeliveryMode.BOSS_BAR, DeliveryMode.fromString("BAR"));
        assertEquals(DeliveryMode.CHAT, DeliveryMode.fromString("sideways"));
        assertEquals(DeliveryMode.CHAT, DeliveryMode.fromString(null));
        assertTrue(DeliveryMode.isKnown("boss-bar"));
        assertFalse(DeliveryMode.isKnown("sideways"));
        assertFalse(DeliveryMode.isKnown(" "));
        assertEquals("boss-bar", DeliveryMode.BOSS_BAR.displayName());
        // A bare segment count is accepted, "full" means SOLID, and "segmented" with no count is
        // not accepted.
        assertEquals(org.bukkit.boss.BarStyle.SEGMENTED_20, BossBarSettings.parseStyle("20"));
        assertEquals(org.bukkit.boss.BarStyle.SEGMENTED_10, BossBarSettings.parseStyle("segmented-10"));
        assertEquals(org.bukkit.boss.BarStyle.SOLID, BossBarSettings.parseStyle("full"));
        assertEquals(null, BossBarSettings.parseStyle("segmented"));
        assertEquals(org.bukkit.boss.BarColor.YELLOW, BossBarSettings.parseColor(" Yellow "));
        assertEquals(null, BossBarSettings.parseColor("teal"));
        // A string progress is read as a percent, 75 giving 0.75, while a double is kept as a
        // fraction. A value that is not a map gives the default settings.
        assertEquals(0.75D, BossBarSettings.fromConfig(java.util.Map.of("progress", "75")).getProgress());
        assertEquals(0.5D, BossBarSettings.fromConfig(java.util.Map.of("progress", 0.5D)).getProgress());
        assertEquals("blue / solid / 10s / 100%", BossBarSettings.fromConfig("not a map").summary());
    }
}
