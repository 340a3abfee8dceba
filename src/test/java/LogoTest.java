/*
 * Checks the skip path of the logo animation. After the sound question is answered with sound on,
 * it waits until the logo has run more than three frames so that fire reaches the running
 * animation. It then checks the main menu state the skip leaves: no follow-up screen and item 0
 * selected.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The logo animation (13) runs after the sound question, and a key skips it to the main menu. */
public class LogoTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.waitForScreen( 26 );
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 13 );
    }

    @Test
    public void theLogoPlaysAndAKeySkipsItToTheMenu() throws Exception
    {
        Phone.waitFor( "the logo's frames", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.screenFrames > 3L; }
        } );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 8 );
        // The skip branch clears the follow-up screen; the animation's own end leaves it at 8.
        assertEquals( -1, GameCanvas.exitScreen );
        assertEquals( 0, GameCanvas.mainMenuIndex );
    }
}
