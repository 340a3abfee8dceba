/*
 * Checks the camera pan that precedes play when the story skips the tutorial levels. The test
 * turns the tutorial option off through the options page and starts the story from item 0. It
 * passes level 4's hint, then watches cameraX move on its own on screen 10 before 5 skips to play.
 * The emulator is started once with sound on and the logo skipped, as in the other story tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the tutorial option off the story skips levels 1-3 and starts at level 4, the first code
 * above 3: after its loading screen the camera pans across the level (screen 10) and 5 skips the
 * pan into play (3).
 */
public class PanTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenuSkippingLogo();
    }

    @Test
    public void storyPansAcrossLevelFourAndAKeySkipsThePan() throws Exception
    {
        // Main menu item 2 (6 moves right) opens the options; option 1 (tutorial) goes to 1, off.
        Phone.key( '6' );
        Phone.key( '6' );
        Phone.key( '5' );
        Phone.waitForScreen( 21 );
        // 8 moves down to option 1 and 5 steps it from 0 to 1, which the test reads as tutorial
        // off.
        Phone.key( '8' );
        Phone.key( '5' );
        assertEquals( 1, GameCanvas.optionValues[ 1 ] );
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 8 );
        // Two lefts take the main menu from item 2 back to item 0, the story.
        Phone.key( '4' );
        Phone.key( '4' );
        assertEquals( 0, GameCanvas.mainMenuIndex );
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 4, GameCanvas.currentLevel );
        Phone.waitFor( "the hint", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.tipText != null && GameCanvas.tipText.length() > 0; }
        } );
        Phone.key( '5' );
        Phone.waitForScreen( 10 );
        // The pan runs from x 60 px toward the end of the level.
        final int startX = GameCanvas.cameraX;
        Phone.waitFor( "the camera panning", new Callable<Boolean>() {
            // The camera passing startX + 2560 with no key pressed shows the pan is running by
            // itself.
            public Boolean call() { return GameCanvas.cameraX > startX + 2560; }
        } );
        assertEquals( 10, GameCanvas.screenId );
        Phone.key( '5' );
        Phone.waitForScreen( 3 );
        // The skip puts the camera back at the start of level 4, where the rider comes in.
        assertTrue( GameCanvas.cameraX < startX + 2560 );
        assertEquals( 4, GameCanvas.currentLevel );
    }
}
