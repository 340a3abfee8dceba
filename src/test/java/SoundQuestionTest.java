/*
 * Starts the MIDlet and waits for screen 26, where both tests begin. The first checks that only
 * the left soft key moves on to screen 13, with optionValues[0] set to 1. The second calls
 * startApp a second time through MicroEmulator's MIDletAccess.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start (job 1) after the loading that StartTest covers: the sound question waits for a soft key;
 * the left one plays without sound. A second startApp, as after a resume, keeps the one canvas.
 * (The right soft key, sound on, is answered in MenuTest.)
 */
public class SoundQuestionTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.waitForScreen( 26 );
    }

    @Test
    public void leftSoftKeyPlaysWithoutSound() throws Exception
    {
        // Other keys leave the question open.
        Phone.key( Phone.FIRE );
        assertEquals( 26, GameCanvas.screenId );
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 13 );
        assertEquals( 1, GameCanvas.optionValues[ 0 ] );
    }

    @Test
    public void startAppAgainKeepsTheCanvas() throws Exception
    {
        GameCanvas canvas = cMIDlet.canvas;
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).startApp();
        // Both the static canvas and the display's current screen must be the same object as
        // before the call.
        assertSame( canvas, cMIDlet.canvas );
        assertSame( canvas, Display.getDisplay( cMIDlet.instance ).getCurrent() );
    }
}
