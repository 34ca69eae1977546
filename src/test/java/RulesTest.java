/*
 * Checks saving and helpers directly, without going through the menus: loads on a first run, the
 * layouts of the progress, challenge and option records, page counts and arrows in TextPager and
 * ScrollList, GraphicsUtil transition lengths, and the mahjong map that CaveScene.loadLevel reads.
 * record opens a store, reads record 1 and asserts it is the only record, then wraps the bytes for
 * readInt.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest extends GameTestBase {

    static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void aFirstRunHasNoRecordsAndKeepsTheDefaults() throws Exception {
        // These values are set first, so the asserts show that a load with no record resets them
        // to 0 and returns -1.
        game.unlockedLevel = 3;
        game.level = 2;
        game.levelPercent[1] = 50;
        assertEquals(-1, game.loadProgress());
        assertEquals(0, game.unlockedLevel);
        assertEquals(0, game.level);
        assertEquals(0, game.levelPercent[1]);
        game.loadChallengeScores();
        assertEquals(-1, game.gameUnlocked[0]);
        assertEquals(0, game.bestScore[7]);
        // With no option record, loadOption leaves the volume set here unchanged.
        OptionStore.setVolume(80);
        GameCanvas.options.loadOption();
        assertEquals(80, OptionStore.getVolume());
    }

    @Test
    public void recordLayoutsAreWrittenInOrderAndOverwriteRecordOne() throws Exception {
        game.unlockedLevel = 2;
        game.levelPercent = new int[]{100, 75, 50, 0, 0, 0};
        game.level = 2;
        // Two saves must leave one record that holds the second save's level.
        game.saveProgress(1);
        game.level = 1;
        game.saveProgress(1);
        DataInputStream in = record(GameCanvas.progressStoreName);
        // 28 bytes are seven ints: unlockedLevel, then 100, 75, 50 and two more, with level as the
        // last int.
        assertEquals(28, in.available());
        assertEquals(2, in.readInt());
        assertEquals(100, in.readInt());
        assertEquals(75, in.readInt());
        assertEquals(50, in.readInt());
        in.skip(8);
        assertEquals(1, in.readInt());

        game.gameUnlocked[1] = 0;
        game.helpShown[2] = 1;
        game.bestScore[3] = 9;
        game.lastScore[4] = 7;
        game.playerNames[5][0] = 25;
        game.saveChallengeScores();
        game.saveChallengeScores();
        in = record(GameCanvas.challengeStoreName);
        // 320 bytes are 80 ints. gameUnlocked, helpShown, bestScore and lastScore take eight each,
        // from offsets 0, 8, 16 and 24. From offset 32 come the names, six ints per game, so game
        // 5's name starts at 32 + 30.
        assertEquals(320, in.available());
        int[] ints = new int[80];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        assertEquals(0, ints[1]);
        assertEquals(1, ints[8 + 2]);
        assertEquals(9, ints[16 + 3]);
        assertEquals(7, ints[24 + 4]);
        assertEquals(25, ints[32 + 5 * 6]);

        OptionStore.setVolume(40);
        GameCanvas.options.saveOption();
        // The first int of the option record is the volume.
        assertEquals(40, record("dateOption").readInt());
    }

    @Test
    public void textPagerPagesRoundUpAndStopAtBothEnds() {
        TextPager.setup(120, 0, 140, 60, 20, new String[]{"1", "2", "3", "4", "5", "6", "7"}, 0, 17);
        // Seven lines give three pages and three lines give one, so a partial page counts as a
        // page.
        assertEquals(3, TextPager.pageCount);
        // Arrow state 1 means the first page, 2 a middle page, 3 the last page and -1 a single
        // page. prevPage on page 0 and nextPage on the last page leave the page as it is.
        assertEquals(1, TextPager.getArrowState());
        TextPager.prevPage();
        assertEquals(0, TextPager.page);
        TextPager.nextPage();
        assertEquals(2, TextPager.getArrowState());
        TextPager.nextPage();
        TextPager.nextPage();
        assertEquals(2, TextPager.page);
        assertEquals(3, TextPager.getArrowState());
        TextPager.render(g);
        TextPager.setup(120, 0, 140, 60, 20, new String[]{"1", "2", "3"}, 0, 17);
        assertEquals(1, TextPager.pageCount);
        assertEquals(-1, TextPager.getArrowState());
    }

    @Test
    public void scrollListPagesAndCreditsFinish() {
        ScrollList list = new ScrollList(GameCanvas.sw, GameCanvas.sh);
        list.setItems(new String[14]);
        java.util.Arrays.fill(list.items, "x");
        list.paintList(g, 0, 0);
        // Fourteen items fit on one page, while 29 items need three.
        assertEquals(1, ScrollList.pageCount);
        list.setItems(new String[29]);
        java.util.Arrays.fill(list.items, "x");
        ScrollList.moveDown();
        ScrollList.moveDown();
        ScrollList.moveDown();
        list.paintList(g, 0, 0);
        assertEquals(3, ScrollList.pageCount);
        assertEquals(2, ScrollList.firstIndex);

        list.setItems(new String[12]);
        java.util.Arrays.fill(list.items, "x");
        int steps = 0;
        // Twelve credit lines take more than 80 animate steps before finished turns true; the
        // 1000-step cap stops a list that never finishes.
        while (!ScrollList.finished && steps < 1000) {
            list.animate(g, 150);
            steps++;
        }
        assertTrue(ScrollList.finished);
        assertTrue(steps > 80);

        list.setItems(new String[0]);
        list.paintList(g, 0, 0);
        // An empty list leaves firstIndex at 0.
        assertEquals(0, ScrollList.firstIndex);
    }

    @Test
    public void transitionsEndAfterTheirSteps() {
        GraphicsUtil.startTransition(GameCanvas.sw, GameCanvas.sh, 10, 16, 120, 160, 0);
        assertEquals(16, stepsToEnd());
        GraphicsUtil.startTransitionSized(GameCanvas.sw, GameCanvas.sh, 10, 16, 120, 160, 0);
        assertEquals(16, stepsToEnd());
        GraphicsUtil.startTransition(GameCanvas.sw, GameCanvas.sh, 20, -9, 15, -9, 0);
        assertEquals(19, stepsToEnd());
        GraphicsUtil.startTransitionSized(GameCanvas.sw, GameCanvas.sh, 20, -9, 15, -9, 0);
        assertEquals(19, stepsToEnd());
        // A finished transition keeps reporting true on later calls.
        assertTrue(GraphicsUtil.updateTransition(g));
        GraphicsUtil.startTransition(GameCanvas.sw, GameCanvas.sh, 40, 0, 0, 0, 0);
        assertEquals(10, stepsToEnd());
    }

    int stepsToEnd() {
        // Starting at 1 counts the call that returns true, so a transition done on its first
        // update counts 1 step. The count stops at 1000.
        int steps = 1;
        while (!GraphicsUtil.updateTransition(g) && steps < 1000) {
            steps++;
        }
        return steps;
    }

    @Test
    public void mahjongMapHoldsThirteenHandsPerLevelThatLoadLevelReads() throws Exception {
        InputStream in = getClass().getResourceAsStream("/Game_5_Mahjong/mahjiongmap.txt");
        // The map must be exactly 78 rows of 24 bytes: the read fills it, and the next read finds
        // the end.
        byte[] map = new byte[78 * 24];
        assertEquals(map.length, in.read(map));
        assertEquals(-1, in.read());
        for (int r = 0; r < 78; r++) {
            int[] count = new int[10];
            for (int i = 0; i < 13; i++) {
                // Bytes 0 to 12 of a row are the 13 hand tiles as digits 1 to 9, with no tile more
                // than four times.
                int tile = map[r * 24 + i] - '0';
                assertTrue(tile >= 1 && tile <= 9);
                assertTrue(++count[tile] <= 4);
            }
            // Byte 14 holds the answer count, from 1 to 7, and the answer tiles start at byte 16.
            // Each must be distinct and not already held four times.
            int answers = map[r * 24 + 14] - '0';
            assertTrue(answers >= 1 && answers <= 7);
            boolean[] seen = new boolean[10];
            for (int i = 0; i < answers; i++) {
                int tile = map[r * 24 + 16 + i] - '0';
                assertTrue(tile >= 1 && tile <= 9 && !seen[tile] && count[tile] < 4);
                seen[tile] = true;
            }
        }
        CaveScene cave = new CaveScene(5, 33);
        // loadLevel(12) is checked against row 77, the last row, at byte offset 77 * 24 = 1848.
        cave.loadLevel(12);
        for (int i = 0; i < 13; i++) {
            assertEquals(map[77 * 24 + i] - '0', cave.key_hand[i]);
        }
        assertEquals(map[77 * 24 + 14] - '0', cave.sizeX);
        assertEquals(map[77 * 24 + 16] - '0', cave.answer[0]);
    }
}
