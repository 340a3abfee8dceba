/*
 * Checks each item of the in-game menu on one emulator that stays up between tests. The @Before
 * step brings the game into play, starting the first level from the main menu when needed, then
 * opens the menu on item 0. select moves down to an item and fires. Tests end either in play, on a
 * reloaded level, or on the main menu, and the next setup copes with each.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menu (screen 5, page 1), opened with the right soft key in play: continue, restart
 * and main menu (both through the yes/no page 5), help and back, the sound toggle, and exit,
 * whose "no" comes back to the page, from which back returns to play.
 */
public class PauseMenuTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenu( true );
    }

    /** Each test starts with the in-game menu just opened from play. */
    @Before
    public void openPauseMenu() throws Exception
    {
        // Tests run in no set order, and one of them ends on the main menu (8). In that case the
        // level is started again; otherwise waitForPlay only closes any dialogs left.
        if( GameCanvas.screenId == 8 )
        {
            Phone.playFirstLevel();
        }
        else
        {
            Phone.waitForPlay();
        }
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 5 );
        assertEquals( 1, GameCanvas.menuPage );
        assertEquals( 0, GameCanvas.menuIndex );
    }

    static void select( int item ) throws Exception
    {
        // Steps down one item at a time, reading menuIndex after each key, then selects the item.
        while( GameCanvas.menuIndex != item )
        {
            Phone.key( Phone.DOWN );
        }
        Phone.key( Phone.FIRE );
    }

    @Test
    public void continueResumesPlay() throws Exception
    {
        assertEquals( "Continue", GameCanvas.menuItemLabels[ 0 ] );
        assertEquals( "Exit", GameCanvas.menuItemLabels[ 5 ] );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 3 );
        assertEquals( 1, GameCanvas.pauseMenuMode );
    }

    @Test
    public void soundToggleThenHelpAndBackToPlay() throws Exception
    {
        byte sound = GameCanvas.optionValues[ 0 ];
        // Item 4 toggles sound and relabels itself in place. A second fire toggles it back, so
        // later tests keep the sound setting.
        select( 4 );
        assertEquals( ( sound + 1 ) % 2, GameCanvas.optionValues[ 0 ] );
        assertEquals( sound == 0 ? "Sound: Off" : "Sound: On", GameCanvas.menuItemLabels[ 4 ] );
        Phone.key( Phone.FIRE );
        assertEquals( sound, GameCanvas.optionValues[ 0 ] );
        // Help (item 3) opens screen 14. Its left soft key returns straight to play (3), not to
        // the in-game menu.
        select( 3 );
        Phone.waitForScreen( 14 );
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 3 );
    }

    @Test
    public void restartAsksAndYesLoadsTheLevelAgain() throws Exception
    {
        int level = GameCanvas.currentLevel;
        select( 1 );
        assertEquals( 5, GameCanvas.menuPage );
        // The page keeps the item index: 1, "No", which returns to the in-game menu.
        assertEquals( 1, GameCanvas.menuIndex );
        Phone.key( Phone.FIRE );
        assertEquals( 1, GameCanvas.menuPage );
        assertEquals( 5, GameCanvas.screenId );
        // Back on the in-game menu, select(1) opens the page again on No, and up moves to Yes
        // (item 0).
        select( 1 );
        Phone.key( Phone.UP );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 9 );
        assertEquals( level, GameCanvas.currentLevel );
        // Leaves the reloaded level in play, ready for the next test's setup.
        Phone.passLevelLoading();
    }

    @Test
    public void mainMenuAsksAndYesLeavesTheLevel() throws Exception
    {
        select( 2 );
        assertEquals( 5, GameCanvas.menuPage );
        assertEquals( 0, GameCanvas.menuIndex );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 8 );
    }

    @Test
    public void exitAsksAndNoThenBackReturnsToPlay() throws Exception
    {
        select( 5 );
        assertEquals( 5, GameCanvas.menuPage );
        assertEquals( 1, GameCanvas.exitScreen );
        // Exit opens the page on item 0, unlike Restart, so one down is needed to reach No.
        Phone.key( Phone.DOWN );
        Phone.key( Phone.FIRE );
        assertEquals( 1, GameCanvas.menuPage );
        assertEquals( 5, GameCanvas.screenId );
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 3 );
    }
}
