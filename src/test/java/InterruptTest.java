/*
 * Hides the canvas by making a Form current on the MIDlet's Display and shows it again by making
 * the canvas current, waiting each time for canvasHidden to change. During play, the test checks
 * that frames stop and that screen 5, the in-game menu, follows the return. On the main menu, it
 * checks that a key held at the interruption is cleared and that input still works afterwards. The
 * tests have no fixed order, so each first brings the game to the screen it needs from wherever
 * the other left it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Interruption: another screen taking the display (as an incoming call does) hides the canvas,
 * hideNotify pauses the loop; showing the canvas again calls showNotify, which redraws and goes
 * on; in play the in-game menu is then open.
 */
public class InterruptTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenu( true );
    }

    static void interrupt() throws Exception
    {
        Display.getDisplay( cMIDlet.instance ).setCurrent( new Form( "Call" ) );
        Phone.waitFor( "hideNotify", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.canvasHidden; }
        } );
    }

    static void resume() throws Exception
    {
        Display.getDisplay( cMIDlet.instance ).setCurrent( cMIDlet.canvas );
        Phone.waitFor( "showNotify", new Callable<Boolean>() {
            public Boolean call() { return !GameCanvas.canvasHidden; }
        } );
    }

    @Test
    public void hidingDuringPlayPausesAndShowingOpensTheInGameMenu() throws Exception
    {
        if( GameCanvas.screenId != 3 )
        {
            // Needed only when the other test has not already left the game in play.
            Phone.playFirstLevel();
        }
        interrupt();
        // Sampled once hidden; the counter must not move while paused.
        long frame = GameCanvas.screenFrames;
        Thread.sleep( 500L );
        // Paused: no frame runs, the screen stays, the menu waits.
        assertEquals( frame, GameCanvas.screenFrames );
        assertEquals( 3, GameCanvas.screenId );
        // Screen 5 is queued while hidden and shown only after the canvas returns.
        assertEquals( 5, GameCanvas.pendingScreen );
        resume();
        Phone.waitForScreen( 5 );
        assertEquals( 1, GameCanvas.menuPage );
        Phone.waitFor( "frames after showNotify", new Callable<Boolean>() {
            // A few frames must run first, so the FIRE below reaches a running menu.
            public Boolean call() { return GameCanvas.screenFrames > 2L; }
        } );
        Phone.key( Phone.FIRE );
        // Leaves the game back in play.
        Phone.waitForScreen( 3 );
    }

    /** Outside play the screen stays, and the key held at the interruption is let go. */
    @Test
    public void hidingOnAMenuKeepsItsScreenAndClearsHeldKeys() throws Exception
    {
        if( GameCanvas.screenId != 8 )
        {
            // From play, opens the in-game menu, moves to item 2 and confirms twice to reach the
            // main menu.
            Phone.key( Phone.SOFT_RIGHT );
            Phone.waitForScreen( 5 );
            while( GameCanvas.menuIndex != 2 )
            {
                Phone.key( Phone.DOWN );
            }
            Phone.key( Phone.FIRE );
            Phone.key( Phone.FIRE );
            Phone.waitForScreen( 8 );
        }
        // Key events go straight to the emulator's display, so the press and release can be split
        // around the interruption. 49 is the key code of '1'.
        DisplayAccess display = MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess();
        // Key 1 does nothing on the main menu.
        display.keyPressed( 49 );
        Phone.waitFor( "key 1 held", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.keyStates[ 1 ] == 2; }
        } );
        interrupt();
        // Cleared by hiding alone, before any release has been sent.
        assertEquals( 0, GameCanvas.keysHeld );
        assertArrayEquals( new byte[ GameCanvas.keyStates.length ], GameCanvas.keyStates );
        display.keyReleased( 49 );
        resume();
        Phone.waitFor( "frames after showNotify", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.screenFrames > 2L; }
        } );
        assertEquals( 8, GameCanvas.screenId );
        int item = GameCanvas.mainMenuIndex;
        Phone.key( Phone.RIGHT );
        // A single RIGHT moves exactly one item, wrapping at the menu's length, so no key is left
        // stuck after showNotify.
        assertEquals( ( item + 1 ) % GameCanvas.dataTables[ 0 ].length, GameCanvas.mainMenuIndex );
    }
}
