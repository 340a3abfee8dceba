/*
 * Checks the options page from the main menu on one emulator started with sound on. The @Before
 * step brings every test back to the main menu and opens options on item 0. Tests drive the page
 * with Phone.key or, where timing matters, with the emulator's display directly. They then read
 * optionValues and menuItemLabels right after each key. Because tests share state and run in no
 * fixed order, each one derives its expected values from what it finds, or writes the values it
 * needs first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.DisplayAccess;

/**
 * Options (screen 21, menu page 2) from the main menu: each select steps its option (sound,
 * tutorial, difficulty) through its values in optionValues, the settings record; back returns to
 * the main menu; "Reset progress" asks on the yes/no page.
 */
public class OptionsTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenu( true );
    }

    /** Each test starts on the options page with its first item selected. */
    @Before
    public void openOptions() throws Exception
    {
        // A test may end on the options page or the main menu. On screen 21 the left soft key is
        // back to the main menu.
        if( GameCanvas.screenId != 8 )
        {
            Phone.key( Phone.SOFT_LEFT );
            Phone.waitForScreen( 8 );
        }
        // Moving right until item 2 works from any index because the main menu wraps around.
        while( GameCanvas.mainMenuIndex != 2 )
        {
            Phone.key( Phone.RIGHT );
        }
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 21 );
        assertEquals( 2, GameCanvas.menuPage );
        assertEquals( 0, GameCanvas.menuIndex );
    }

    @Test
    public void eachSelectCyclesItsOptionAndBackReturns() throws Exception
    {
        // A copy taken before the keys, since earlier tests may have changed the options. Every
        // expected value is worked out from it.
        byte[] start = GameCanvas.optionValues.clone();
        // Sound: on, off, on.
        Phone.key( Phone.FIRE );
        assertEquals( ( start[ 0 ] + 1 ) % 2, GameCanvas.optionValues[ 0 ] );
        Phone.key( Phone.FIRE );
        assertEquals( start[ 0 ], GameCanvas.optionValues[ 0 ] );
        // Tutorial: two values.
        Phone.key( Phone.DOWN );
        Phone.key( Phone.FIRE );
        assertEquals( ( start[ 1 ] + 1 ) % 2, GameCanvas.optionValues[ 1 ] );
        // Difficulty: three values, shown 1 to 3 on the page.
        Phone.key( Phone.DOWN );
        // With start[2] = 0, the three selects give 1, 2, 0 and the labels "Difficulty: 2", "3",
        // "1". The label is the stored value plus one.
        for( int i = 1; i <= 3; i++ )
        {
            Phone.key( Phone.FIRE );
            assertEquals( ( start[ 2 ] + i ) % 3, GameCanvas.optionValues[ 2 ] );
            assertEquals( "Difficulty: " + ( ( start[ 2 ] + i ) % 3 + 1 ), GameCanvas.menuItemLabels[ 2 ] );
        }
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 8 );
        // Going back keeps the tutorial change: a select writes optionValues at once, not on
        // leaving the page.
        assertEquals( ( start[ 1 ] + 1 ) % 2, GameCanvas.optionValues[ 1 ] );
    }

    @Test
    public void soundLabelFollowsTheValue() throws Exception
    {
        // Written directly so the first select is known to go from 0 to 1 (off), whatever earlier
        // tests left.
        GameCanvas.optionValues[ 0 ] = 0;
        Phone.key( Phone.FIRE );
        assertEquals( 1, GameCanvas.optionValues[ 0 ] );
        assertEquals( "Sound: Off", GameCanvas.menuItemLabels[ 0 ] );
        Phone.key( Phone.FIRE );
        assertEquals( "Sound: On", GameCanvas.menuItemLabels[ 0 ] );
    }

    /** A tap released before the next poll and a long press each select exactly once. */
    @Test
    public void aQuickTapAndALongPressEachSelectOnce() throws Exception
    {
        // The display is used directly because Phone.key always holds a key for 250 ms. That makes
        // neither a tap shorter than a poll nor a one-second hold possible.
        DisplayAccess display = MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess();
        Phone.key( Phone.DOWN );
        byte before = GameCanvas.optionValues[ 1 ];
        // Pressed and released back to back, so the key is already up by the next poll. The 400 ms
        // sleep then lets the game act on it once.
        display.keyPressed( Phone.FIRE );
        display.keyReleased( Phone.FIRE );
        Thread.sleep( 400L );
        assertEquals( ( before + 1 ) % 2, GameCanvas.optionValues[ 1 ] );
        display.keyPressed( Phone.FIRE );
        // After a full second held, the tutorial value has not changed yet. Only the release below
        // brings the single select.
        Thread.sleep( 1000L );
        assertEquals( "a held key has not selected yet", ( before + 1 ) % 2, GameCanvas.optionValues[ 1 ] );
        display.keyReleased( Phone.FIRE );
        Thread.sleep( 400L );
        assertEquals( before, GameCanvas.optionValues[ 1 ] );
    }

    /** "Reset progress": no keeps everything and goes back to the options page, yes clears it. */
    @Test
    public void resetProgressAsksAndYesClearsTheRecordBuffers() throws Exception
    {
        // A cleared first level, a best score and difficulty 3.
        GameCanvas.levelProgress[ 0 ] = 1;
        GameCanvas.levelBestScores[ 1 ] = 7;
        GameCanvas.optionValues[ 2 ] = 2;
        // Three downs from item 0 reach item 3, "Reset progress", which opens the yes/no page (5).
        Phone.key( Phone.DOWN );
        Phone.key( Phone.DOWN );
        Phone.key( Phone.DOWN );
        Phone.key( Phone.FIRE );
        assertEquals( 5, GameCanvas.menuPage );
        // The page opens on "Yes"; down to "No".
        Phone.key( Phone.DOWN );
        Phone.key( Phone.FIRE );
        assertEquals( 2, GameCanvas.menuPage );
        assertEquals( 21, GameCanvas.screenId );
        // Back from the page goes to the main menu again, not to what yes would do.
        assertEquals( 8, GameCanvas.exitScreen );
        assertEquals( 1, GameCanvas.levelProgress[ 0 ] );
        assertEquals( 2, GameCanvas.optionValues[ 2 ] );
        // Again three downs: the test expects the options page to be back on its first item after
        // no.
        Phone.key( Phone.DOWN );
        Phone.key( Phone.DOWN );
        Phone.key( Phone.DOWN );
        Phone.key( Phone.FIRE );
        assertEquals( 5, GameCanvas.menuPage );
        assertEquals( 0, GameCanvas.menuIndex );
        // Yes, on item 0, resets all three values set above and every option to 0 (new byte[4]),
        // then goes to the main menu (8).
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 8 );
        assertEquals( 0, GameCanvas.levelProgress[ 0 ] );
        assertEquals( 0, GameCanvas.levelBestScores[ 1 ] );
        assertArrayEquals( new byte[ 4 ], GameCanvas.optionValues );
    }
}
