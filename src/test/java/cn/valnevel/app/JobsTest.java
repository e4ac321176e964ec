/*
 * Drives the game through the emulator one player job at a time, pressing keys and running frames
 * through the Phone helpers, then checking the state number, sampled screen pixels, music players
 * and saved progress. NAME_ASCENDING runs job01 through job13 in that order, and AllTests runs
 * this class first, so job01 sees the start from state 0. Static fields such as GameScreen.musicOn
 * and Dialog.networkEnabled carry over from one job to the next, so each job sets the ones it
 * reads, and job11 and job13 put musicOn back to false at the end.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.ui2.Dialog;
import app.ui2.MathUtil;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test for each job a player reaches, driven by keys through GameMIDlet and GameScreen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Colours a test expects at one sampled pixel, used to tell which menu item, screen or overlay
     * is showing.
     */
    static final int NEW_GAME = 0x2080FF;
    static final int COMMUNITY = 0x8040FF;
    static final int EXIT = 0xC02020;
    static final int EXIT_CONFIRM = 0xFF4040;
    static final int MUSIC_ON = 0x40E0E0;
    static final int MUSIC_OFF = 0x606060;
    static final int GRID_SCREEN = 0x402020;
    static final int HUD = 0x303030;

    @Test
    public void job01StartGoesThroughIntroSplashAndNetworkPrompt() {
        // State 0 is checked right after boot, before any frame runs; one frame then lets the
        // confirm key -5 move the game on.
        Phone.boot();
        assertEquals(0, Phone.state());
        Phone.frames(1);
        Phone.press(-5);
        assertEquals(1, Phone.state());
        Phone.frames(45);
        assertEquals(6, Phone.state());
        // State 6 waits for a soft key; the left one, -6 (Shot.softKeys[0]), turns the network on.
        Phone.press(-6);
        assertTrue(Dialog.networkEnabled);
        Phone.frames(3);
        assertEquals(5, Phone.state());
    }

    @Test
    public void job02MainMenuSlidesWrapsEntersAndGoesBack() {
        Phone.mainMenu();
        // Each key is followed by 15 frames so the sliding item has settled before (120, 260) is
        // sampled.
        assertEquals(NEW_GAME, Phone.pixel(120, 260));
        Phone.press(-4);
        Phone.frames(15);
        assertEquals(COMMUNITY, Phone.pixel(120, 260));
        Phone.press('4');
        Phone.frames(15);
        Phone.press(-3);
        Phone.frames(15);
        // From the community item, '4' and then -3 land on the exit item, so the menu wraps from
        // its first items round to its last.
        assertEquals(EXIT, Phone.pixel(120, 260));
        Phone.press(-6);
        Phone.frames(15);
        assertEquals(EXIT_CONFIRM, Phone.pixel(120, 260));
        Phone.press(-7);
        Phone.frames(15);
        assertEquals(EXIT, Phone.pixel(120, 260));
    }

    @Test
    public void job03MusicItemTurnsTheTitleMusicOnAndOff() throws Exception {
        // Starts from off, whatever earlier jobs left, so both directions of the toggle are seen.
        GameScreen.musicOn = false;
        Phone.toItem(4);
        assertEquals(MUSIC_OFF, Phone.pixel(120, 260));
        Phone.press(-6);
        assertTrue(GameScreen.musicOn);
        assertEquals(MUSIC_ON, Phone.pixel(120, 260));
        // Phone.musicState reads the Player state, so the toggle is checked on the player as well
        // as on the flag and the icon.
        assertEquals(Player.STARTED, Phone.musicState(GameScreen.titleMusic));
        Phone.press(-6);
        assertFalse(GameScreen.musicOn);
        assertEquals(MUSIC_OFF, Phone.pixel(120, 260));
        assertTrue(Phone.musicState(GameScreen.titleMusic) != Player.STARTED);
    }

    @Test
    public void job04HelpPagesWrapRoundAndShowText() {
        Phone.toItem(5);
        Phone.press(-6);
        int first = GameMenuScreen.curPage;
        int pages = ResourceData.pageTexts.length;
        Phone.press(-4);
        // Pages are compared modulo the count of help texts, so the checks hold whichever page
        // opens first; with 3 pages and first 0, one -4 gives 1 and two -3 from there give (0 + 3
        // - 1) % 3 = 2.
        assertEquals((first + 1) % pages, GameMenuScreen.curPage);
        Phone.press(-3, -3);
        assertEquals((first + pages - 1) % pages, GameMenuScreen.curPage);
        boolean text = false;
        // Scans rows 62 and 65 across the text area for any white pixel, since where the glyphs
        // fall depends on the text.
        for (int x = 30; x < 210 && !text; x++) {
            text = Phone.pixel(x, 62) == 0xFFFFFF || Phone.pixel(x, 65) == 0xFFFFFF;
        }
        assertTrue("help text drawn", text);
    }

    @Test
    public void job05ExitItemDestroysTheMidlet() {
        Phone.toItem(6);
        // The first confirm picks exit and the second answers its confirmation; one more frame
        // lets the MIDlet go before the current MIDlet is compared.
        Phone.press(-6, -6);
        assertEquals(11, Phone.state());
        Phone.frames(1);
        assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job06MoreGamesRequestsThePortalThenExits() {
        Phone.toItem(3);
        Phone.press(-6);
        // indexOf > 0 needs the text to appear after the first character of the request.
        assertTrue(Phone.lastPlatformRequest.indexOf("gamecms") > 0);
        assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job07CommunityItemsOpenTheCommunityAndComeBack() throws Exception {
        // Cleared so that, in state 12, the left soft key is what turns the network on.
        Dialog.networkEnabled = false;
        Phone.toItem(1);
        Phone.press(-6);
        assertEquals(12, Phone.state());
        Phone.press(-6);
        assertTrue(Dialog.networkEnabled);
        leaveCommunity();
        assertEquals(5, Phone.state());
        Phone.toItem(2);
        Phone.press(-6);
        leaveCommunity();
        assertEquals(5, Phone.state());
    }

    /**
     * Waits for the community Form to become current, then calls its listener with its first
     * command through reflection, because Displayable has no public getter for either; the test
     * treats that first command as back.
     */
    private static void leaveCommunity() throws Exception {
        Display display = Display.getDisplay(GameMIDlet.instance);
        while (!(display.getCurrent() instanceof Form)) {
            Phone.sleep(50);
        }
        Displayable community = display.getCurrent();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        listener.setAccessible(true);
        commands.setAccessible(true);
        Command back = (Command) ((Vector) commands.invoke(community)).elementAt(0);
        ((CommandListener) listener.invoke(community)).commandAction(back, community);
        Phone.settle();
    }

    @Test
    public void job08NewGameChoosesShipTierCategoryAndOpenStage() {
        Phone.mainMenu();
        Phone.press(-6);
        assertEquals(7, Phone.state());
        Phone.frames(60);
        assertEquals(0x40A0FF, Phone.pixel(120, 100));
        Phone.press(-4);
        assertEquals(0xFF60A0, Phone.pixel(120, 100));
        Phone.press(-3, -6);
        assertEquals(0x806020, Phone.pixel(120, 100));
        Phone.press(-4);
        assertEquals(0x208060, Phone.pixel(120, 100));
        Phone.press(-6);
        assertEquals(0x3060C0, Phone.pixel(120, 160));
        Phone.press(-4);
        assertEquals(0x30A060, Phone.pixel(120, 160));
        Phone.press(-3, -6);
        // The last stage is locked: the confirm key leaves the grid on screen.
        Phone.press(-1, -3, -6);
        Phone.frames(3);
        // The grid colour still at the top shows the locked stage did not start; the right soft
        // key then returns to the categories.
        assertEquals(GRID_SCREEN, Phone.pixel(120, 5));
        Phone.press(-7);
        assertEquals(0x3060C0, Phone.pixel(120, 160));
    }

    @Test
    public void job09PlayFlyInMoveFireAndClearTheStage() {
        // A fixed seed makes each run play out the same, so the pixel checks and playToResult
        // repeat.
        MathUtil.seedRandom(7);
        Phone.startStage();
        Phone.frames(40);
        assertEquals(HUD, Phone.pixel(120, 5));
        assertEquals(0x40A0FF, Phone.pixel(120, 256));
        // Key events go straight to the canvas so the key stays held across 10 frames; afterwards
        // the ship colour is at x 70 and gone from 120.
        Phone.screen.keyPressed(-3);
        Phone.frames(10);
        Phone.screen.keyReleased(-3);
        assertEquals(0x40A0FF, Phone.pixel(70, 256));
        assertTrue(Phone.pixel(120, 256) != 0x40A0FF);
        // Cleared first so the 1 afterwards can only come from clearing this stage.
        GameCanvas.saveData.records[0][1] = 0;
        Phone.playToResult();
        assertEquals(1, GameCanvas.saveData.records[0][1]);
    }

    @Test
    public void job10ResultScreenSubmitsTheScoreThenGoesBackToTheGrid() {
        Phone.playToResult();
        assertEquals(0, Phone.pixel(0, 0));
        Phone.press(-6);
        // The upload result arrives outside the frame loop, so it is polled every 50 ms for up to
        // 100 tries, about 5 seconds.
        for (int wait = 0; wait < 100 && !"0".equals(Dialog.uploadResult[0]); wait++) {
            Phone.sleep(50);
        }
        assertEquals("0", Dialog.uploadResult[0]);
        assertTrue(Dialog.uploadResult[1].startsWith("成绩提交成功"));
        Phone.press(-7);
        Phone.frames(1);
        assertEquals(GRID_SCREEN, Phone.pixel(120, 5));
    }

    @Test
    public void job11InGameMenuTogglesMusicPagesHelpResumesAndExits() {
        Phone.startStage();
        Phone.frames(40);
        Phone.press(-7);
        // The top 16 bits of stateWord are expected to be 2 once the right soft key opens the
        // in-game menu, and 1 after play resumes.
        assertEquals(2, GameScreen.stateWord >> 16);
        boolean music = GameScreen.musicOn;
        Phone.press(-6);
        assertEquals(!music, GameScreen.musicOn);
        Phone.press(-2, -6);
        int page = GameMenuScreen.curPage;
        Phone.press(-4);
        assertEquals((page + 1) % ResourceData.pageTexts.length, GameMenuScreen.curPage);
        Phone.press(-7, -7);
        assertEquals(1, GameScreen.stateWord >> 16);
        Phone.frames(1);
        assertEquals(HUD, Phone.pixel(120, 5));
        Phone.press(-7, -2, -2, -6, -6);
        assertEquals(5, Phone.state());
        Phone.startStage();
        Phone.frames(5);
        assertEquals(1, GameScreen.stateWord >> 16);
        assertEquals(HUD, Phone.pixel(120, 5));
        // Music is switched off again so later jobs start without it.
        GameScreen.musicOn = false;
    }

    @Test
    public void job12ProgressIsWrittenAndReadBackByTheNextGame() {
        Phone.startStage();
        GameCanvas.saveData.records[2][4] = 1;
        GameCanvas.saveData.power[1] = 3;
        // Marked dirty so the next frame writes the record; the next startStage must then build a
        // new SaveData holding the values read back.
        GameCanvas.saveData.markDirty();
        Phone.frames(1);
        SaveData written = GameCanvas.saveData;
        Phone.startStage();
        assertNotSame(written, GameCanvas.saveData);
        assertEquals(1, GameCanvas.saveData.records[2][4]);
        assertEquals(3, GameCanvas.saveData.power[1]);
    }

    @Test
    public void job13HidingTheScreenStopsTheMusic() throws Exception {
        GameScreen.musicOn = true;
        Phone.mainMenu();
        assertEquals(Player.STARTED, Phone.musicState(GameScreen.titleMusic));
        // hideNotify is called directly, as when the canvas is hidden, first for the title player
        // and then for the gameplay screen's own player.
        Phone.screen.hideNotify();
        assertTrue(Phone.musicState(GameScreen.titleMusic) != Player.STARTED);
        Phone.startStage();
        assertEquals(Player.STARTED, Phone.musicState(GameScreen.gameplayScreen.titleMusic));
        Phone.screen.hideNotify();
        assertTrue(Phone.musicState(GameScreen.gameplayScreen.titleMusic) != Player.STARTED);
        GameScreen.musicOn = false;
    }
}
