/*
 * Each test starts the plugin in a fresh temporary folder, drives it by typing console lines, and
 * checks the printed text and the saved config.yml. Typed lines cover joins, ticks, commands, "as
 * <player>" runs and "tab" completions. Replies come back one per line with a "[name]" prefix for
 * whoever received them, and with & colour codes already turned into §. The restart helpers stop
 * the server and start it again on the same folder, so what the plugin saved is what the next
 * start reads.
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
 * server loads its jar, and reads what players, the console and config.yml get.
 */
class RepeatTest {
    /**
     * Compiled classes and resources of this module, loaded as the plugin.
     */
    private static final Path PLUGIN = Path.of("target/classes");

    /**
     * JUnit gives each test its own empty folder; config.yml is written under plugins/Repeat
     * inside it.
     */
    @TempDir
    Path folder;
    private StandInServer server;
    /**
     * Everything printed while the plugin started, including its enable log line.
     */
    private String startOutput;

    @BeforeEach
    void start() throws IOException {
        server = StandInServer.start(folder, PLUGIN);
        // Typing no lines collects what start printed, so later type calls return only their own
        // output.
        startOutput = server.type();
    }

    /**
     * Returns the text printed while these lines ran, each reply on its own line in order.
     */
    private String type(String... lines) {
        return server.type(lines);
    }

    private String config() throws IOException {
        return Files.readString(folder.resolve("plugins/Repeat/config.yml"));
    }

    /**
     * "stop" disables the plugin before the new start reuses the same folder.
     */
    private void restart() throws IOException {
        type("stop");
        start();
    }

    /** Writes config.yml by hand, as an operator would between restarts. */
    private void restartWith(String yaml) throws IOException {
        type("stop");
        // The file is written between stop and start, so the next start reads this text.
        Files.writeString(folder.resolve("plugins/Repeat/config.yml"), yaml);
        start();
    }

    @Test
    void startWritesTheDefaultConfigAndStartsTheRotation() throws IOException {
        assertTrue(startOutput.contains("[INFO] [Repeat] Repeat is enabled."), startOutput);
        assertTrue(config().contains("autoMessage: '&6[Repeat] &fEdit this message with /setmessage <message>'"), config());
        assertTrue(config().contains("intervalSeconds: 300"));
        // At 20 ticks per second, the default 300 s is 6000 ticks, so 5999 ticks must send nothing
        // and the next tick must send.
        String out = type("join Alice", "tick 5999");
        assertFalse(out.contains("[Alice] "), out);
        assertTrue(type("tick 1").contains("[Alice] §6[Repeat] §fEdit this message with /setmessage <message>"));
    }

    @Test
    void rotationSendsEachMessageAfterItsOwnIntervalAndWraps() {
        // Entry 1 waits 2 s (40 ticks) and entry 2 waits 3 s (60 ticks); Bob in the nether is
        // reached like Alice.
        type("join Alice", "join Bob world_nether", "setmessage &aFirst", "addmessages Second", "setinterval 1 2", "setinterval 2 3");
        String first = type("tick 40");
        assertTrue(first.contains("[Alice] §aFirst") && first.contains("[Bob] §aFirst"), first);
        // After entry 1 is sent, entry 2 needs its own 60 ticks: 59 are not enough, and the 60th
        // sends it.
        assertFalse(type("tick 59").contains("Second"));
        assertTrue(type("tick 1").contains("[Alice] Second"));
        // After the last entry the rotation wraps back to entry 1, again after its 40 ticks.
        assertTrue(type("tick 40").contains("[Alice] §aFirst"));
    }

    @Test
    void nothingIsSentWhileToggledOffAndTheChainGoesOn() {
        type("join Alice", "setinterval 1");
        String off = type("togglemessage");
        assertTrue(off.contains("[console] §aAuto messages disabled."), off);
        // With a 1 s interval, 100 ticks would cover five sends, yet none reach the player while
        // disabled.
        assertFalse(type("tick 100").contains("[Alice]"));
        assertTrue(type("togglemessage").contains("Auto messages enabled."));
        // Once re-enabled, the next send comes 20 ticks later, so the schedule kept running while
        // off.
        assertTrue(type("tick 20").contains("[Alice] §6[Repeat]"));
    }

    @Test
    void setMessageEditsThePrimaryOrAnIndexedMessage() throws IOException {
        // With no index the text replaces entry 1, which the config keeps under autoMessage.
        assertTrue(type("setmessage Hello there").contains("[console] §aPrimary auto message updated."));
        type("addmessages Two");
        // A leading number followed by more words selects that entry.
        assertTrue(type("setmessage 2 Second text").contains("§aMessage #2 updated."));
        String list = type("listemessage");
        assertTrue(list.contains("1. §7Hello there") && list.contains("2. §7Second text"), list);
        assertTrue(config().contains("autoMessage: Hello there"), config());
    }

    @Test
    void indexesAreOneBasedAndCheckedAgainstTheCount() {
        type("addmessages Two");
        // With two messages, 0 and 3 both fall outside 1..2 for each of the three index commands.
        for (String line : new String[] {"setmessage 0 x", "setmessage 3 x", "testemessages 0", "testemessages 3",
                "setinterval 0 10", "setinterval 3 10"}) {
            assertTrue(type(line).contains("§cInvalid index. Use /listemessage to see valid indexes."), line);
        }
        // A non-number index and a wrong argument count get different errors from an out-of-range
        // index.
        assertTrue(type("testemessages x").contains("§cYou must enter a valid message index."));
        assertTrue(type("testemessages 1 2").contains("§cUsage: /testemessages <index>"));
        assertTrue(type("setmessage").contains("§cUsage: /setmessage <message>"));
    }

    @Test
    void aLoneNumberOrAnOutOfRangeNumberIsText() {
        // A number with nothing after it is the new text of entry 1, not an index.
        type("setmessage 5");
        // 99999999999 does not fit an int, so the whole line becomes the text of entry 1.
        type("setmessage 99999999999 players");
        type("addmessages Two");
        String list = type("listemessage");
        assertTrue(list.contains("1. §799999999999 players"), list);
        type("setmessage 5");
        assertTrue(type("testemessages 1").contains("[console] 5"));
    }

    @Test
    void addMessagesAppendsWithTheDefaultInterval() throws IOException {
        // Only entry 1 gets 45 s; added entries take the global default of 300 s.
        type("setinterval 1 45");
        assertTrue(type("addmessages &bNew one").contains("§aMessage added. Total messages: 2."));
        assertTrue(type("addmessage Third").contains("Total messages: 3."));
        String list = type("listemessage");
        assertTrue(list.contains("1. §7&6[Repeat]") && list.contains("(45s)"), list);
        assertTrue(list.contains("2. §7&bNew one §8(300s)") && list.contains("3. §7Third §8(300s)"), list);
        // Intervals are saved as a list in entry order.
        assertTrue(config().contains("- 45\n- 300\n- 300"), config());
        // "addmessage" and "addmessages" both add, and neither accepts empty text.
        assertTrue(type("addmessages").contains("§cUsage: /addmessages <message>"));
    }

    @Test
    void testMessagesShowTheNextOrOneMessageToTheSender() {
        type("join Alice", "op Alice", "setmessage &aOne", "addmessages &bTwo", "setinterval 1");
        // "as Alice" runs the command as that player, so the preview header and message both go to
        // her.
        String next = type("as Alice testmessage");
        assertTrue(next.contains("[Alice] §aTest message preview:\n[Alice] §aOne"), next);
        // One second sends entry 1, so the next preview shows entry 2 from the console.
        type("tick 20");
        assertTrue(type("testmessage").contains("[console] §bTwo"));
        String one = type("as Alice testemessages 1");
        assertTrue(one.contains("[Alice] §aTest message #1:\n[Alice] §aOne"), one);
        // The preview reaches only the sender and is not echoed to the console.
        assertFalse(one.contains("[console]"));
    }

    @Test
    void listShowsEveryMessageWithItsInterval() {
        type("setmessage A", "addmessages B", "setinterval 2 90");
        // Exact layout: header, then one line per entry with its 1-based number, raw text in grey
        // and interval in dark grey.
        assertEquals("[console] §6Configured messages:\n[console] §f1. §7A §8(300s)\n[console] §f2. §7B §8(90s)\n",
                type("listemessage"));
    }

    @Test
    void setIntervalChangesAllOrOneAndRestartsTheRotation() throws IOException {
        type("join Alice", "addmessages Two");
        // One argument sets every entry and the global intervalSeconds.
        assertTrue(type("setinterval 10").contains("§aInterval updated for all messages: 10s."));
        assertTrue(config().contains("intervalSeconds: 10"));
        // This is halfway through entry 1's 200-tick wait.
        type("tick 100");
        assertTrue(type("setinterval 2 4").contains("§aInterval for message #2 updated: 4s."));
        // Changing entry 2 restarts the rotation, so entry 1 waits a full 10 s (200 ticks) again
        // from the change, not from the earlier 100 ticks.
        assertFalse(type("tick 199").contains("[Alice]"));
        assertTrue(type("tick 1").contains("[Alice] §6[Repeat]"));
        // Entry 2 then follows after its own 4 s, which is 80 ticks.
        assertTrue(type("tick 80").contains("[Alice] Two"));
    }

    @Test
    void setIntervalRefusesZeroNegativesAndText() {
        assertTrue(type("setinterval 0").contains("§cThe number must be greater than 0."));
        assertTrue(type("setinterval -5").contains("§cThe number must be greater than 0."));
        assertTrue(type("setinterval 1 0").contains("§cThe number must be greater than 0."));
        assertTrue(type("setinterval ten").contains("§cYou must enter a valid number."));
        // With two arguments, a non-number for seconds gets the two-argument usage, not the number
        // error.
        assertTrue(type("setinterval 1 ten").contains("§cUsage: /setinterval <index> <seconds>"));
        assertTrue(type("setinterval").contains("§7or: /setinterval <index> <seconds>"));
        // None of the refused changes altered the 300 s default.
        assertTrue(type("listemessage").contains("(300s)"));
    }

    @Test
    void reloadReadsTheEditedConfigAndRestartsTheRotation() throws IOException {
        type("join Alice");
        Path file = folder.resolve("plugins/Repeat/config.yml");
        // The edit relies on the saved config holding empty messages and messageIntervals lists.
        Files.writeString(file, config().replace("messages: []", "messages: [Edited, Other]").replace("messageIntervals: []", "messageIntervals: [3]"));
        assertTrue(type("repeatreload").contains("[console] §aRepeat configuration reloaded."));
        // Reload restarts the rotation from the edited entry 1 with its 3 s (60 ticks).
        assertTrue(type("tick 60").contains("[Alice] Edited"));
        // Entry 2 has no interval in the file, so it gets the global 300 s.
        assertTrue(type("listemessage").contains("2. §7Other §8(300s)"));
    }

    @Test
    void legacyKeysFillTheGaps() throws IOException {
        // An interval missing for a message falls back to the global one, text values are skipped.
        restartWith("messages: [A, B, C]\nmessageIntervals: [x, '7']\nintervalSeconds: 20\nnextMessageIndex: 9\n");
        // Text values are dropped before positions are matched, so [x, '7'] leaves [7]: A gets 7
        // s, and B and C get the global 20 s. A quoted '7' still counts as a number.
        String list = type("listemessage");
        assertTrue(list.contains("1. §7A §8(7s)") && list.contains("2. §7B §8(20s)") && list.contains("3. §7C §8(20s)"), list);
        // The out-of-range saved index was reset to 0.
        assertTrue(type("testmessage").contains("[console] A"));
        // An empty messages list with autoMessage set yields that text as the only message, with
        // the 300 s default since intervalSeconds is absent.
        restartWith("messages: []\nautoMessage: Legacy text\n");
        assertEquals("[console] §6Configured messages:\n[console] §f1. §7Legacy text §8(300s)\n", type("listemessage"));
    }

    @Test
    void toggleBroadcastsOffAndOn() throws IOException {
        type("togglemessage");
        // Each toggle is saved to config.yml at once.
        assertTrue(config().contains("enabled: false"));
        type("togglemessage");
        assertTrue(config().contains("enabled: true"));
    }

    @Test
    void helpListsTheCommands() {
        String help = type("repeathelp");
        assertTrue(help.startsWith("[console] §6Repeat Help\n"), help);
        // The header plus eleven lines of command help.
        assertEquals(12, help.lines().count());
        assertTrue(help.contains("/setinterval <index> <seconds> §7- Changes interval for one message"));
    }

    @Test
    void tabCompletesIntervalsAndIndexes() {
        type("addmessages Two");
        // The first argument offers preset seconds, then each current index.
        assertTrue(type("tab console setinterval ").contains("[console tab] 30, 60, 120, 300, 1, 2"));
        // Suggestions are filtered by the typed prefix: "3" keeps 30 and 300.
        assertTrue(type("tab console setinterval 3").contains("[console tab] 30, 300\n"));
        // After a valid index, the second argument offers preset seconds filtered by "1".
        assertTrue(type("tab console setinterval 2 1").contains("[console tab] 120\n"));
        // A non-number first argument gets no suggestions for the second.
        assertTrue(type("tab console setinterval x ").contains("[console tab]\n"));
        assertTrue(type("tab console setmessage ").contains("[console tab] 1, 2\n"));
        assertTrue(type("tab console testemessages 2").contains("[console tab] 2\n"));
        assertTrue(type("tab console repeathelp ").contains("[console tab]\n"));
    }

    @Test
    void aPlayerWhoIsNotAnOperatorIsRefusedEveryCommand() throws IOException {
        type("join Bob");
        String before = config();
        // Every command gives one refusal line to a player who is not an operator, and config.yml
        // stays byte for byte the same.
        for (String command : new String[] {"setmessage x", "addmessages x", "addmessage x", "testmessage", "testemessages 1",
                "listemessage", "repeatreload", "togglemessage", "setinterval 5", "repeathelp"}) {
            assertEquals("[Bob] §cOnly operators can use this command.\n", type("as Bob " + command), command);
        }
        assertEquals(before, config());
        type("op Bob");
        assertTrue(type("as Bob listemessage").contains("[Bob] §6Configured messages:"));
    }

    @Test
    void changesAreSavedAndThereAfterARestart() throws IOException {
        // Text, per-message interval and the disabled state must all survive the restart.
        type("setmessage Kept", "addmessages Also kept", "setinterval 2 33", "togglemessage");
        restart();
        assertEquals("[console] §6Configured messages:\n[console] §f1. §7Kept §8(300s)\n[console] §f2. §7Also kept §8(33s)\n",
                type("listemessage"));
        // Toggling reports "enabled", which proves the saved state was off.
        assertTrue(type("togglemessage").contains("Auto messages enabled."));
    }

    @Test
    void stopCancelsTheRotation() {
        type("join Alice", "setinterval 1");
        assertTrue(type("stop").contains("[INFO] [Repeat] Repeat is disabled."));
        // After stop, 200 ticks at a 1 s interval reach no one.
        assertFalse(type("tick 200").contains("[Alice]"));
    }
}
