/*
 * Brings the game to the main menu once, then checks the help screen and the credits in name
 * order, so step1 runs before step2 and leaves screen 8 for it. select presses RIGHT until the
 * wanted main-menu item is current and confirms it with FIRE. The credits step pushes the frame
 * counter ahead to the last page and then waits for the credits to return to screen 8 on their
 * own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/**
 * Help (14) and credits (15) from the main menu. The credits run a page every 52 frames at 10
 * frames a second; after two pages the test moves the frame counter to the last page rather than
 * wait 78 seconds, and the credits' own end returns to the menu.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class HelpCreditsTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.waitForScreen( 26 );
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 13 );
        Phone.waitForScreen( 8 );
    }

    static void select( int item, int screen ) throws Exception
    {
        // At most 8 presses, so an item the menu never reaches cannot loop forever.
        for( int i = 0; i < 8 && GameCanvas.mainMenuIndex != item; i++ )
        {
            Phone.key( Phone.RIGHT );
        }
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( screen );
    }

    @Test
    public void step1HelpShowsItsLinesAndBackReturns() throws Exception
    {
        select( 3, 14 );
        Phone.waitFor( "the help drawn", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.screenFrames > 2L; }
        } );
        // Eight "action:key" lines, and the left soft key labelled Back.
        for( int line = 0; line < 8; line++ )
        {
            // The help lines are texts 241..248, and each needs a ':' after at least one
            // character.
            assertTrue( GameCanvas.getText( 241 + line ).indexOf( ':' ) > 0 );
        }
        assertEquals( GameCanvas.getText( 13 ), GameCanvas.leftSoftKeyText );
        // Fire does not leave the help.
        Phone.key( Phone.FIRE );
        assertEquals( 14, GameCanvas.screenId );
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 8 );
    }

    @Test
    public void step2CreditsShowTheVersionRunTheirPagesAndReturnToTheMenu() throws Exception
    {
        Properties jad = new Properties();
        // The descriptor comes from the test classpath, and its version must match what the
        // running MIDlet reports.
        InputStream in = HelpCreditsTest.class.getResourceAsStream( "/game.jad" );
        jad.load( in );
        in.close();
        String version = jad.getProperty( "MIDlet-Version" );
        assertEquals( version, cMIDlet.instance.getAppProperty( "MIDlet-Version" ) );
        assertEquals( "Version x.x.x", GameCanvas.getText( 250 ) );

        select( 4, 15 );
        Phone.waitFor( "the second credits page", new Callable<Boolean>() {
            // Pages change every 52 frames, so frame 53 falls on the second page.
            public Boolean call() { return GameCanvas.screenFrames >= 52L + 1; }
        } );
        assertEquals( 15, GameCanvas.screenId );
        // 100 ms per frame is the 10 frames a second the page timing relies on.
        assertEquals( 100L, GameCanvas.frameDelay );
        Phone.waitFor( "the last credits page", new Callable<Boolean>() {
            public Boolean call()
            {
                // The counter is bumped only while the credits are still showing, so another
                // screen's counter is never changed. The callable is polled, and after one bump
                // this test is false.
                if( GameCanvas.screenFrames < 14L * 52 && GameCanvas.screenId == 15 )
                {
                    // 14 x 52 = 728 is the first frame of the fifteenth and last page.
                    GameCanvas.screenFrames = 14L * 52;
                }
                return GameCanvas.screenFrames >= 14L * 52 || GameCanvas.screenId != 15;
            }
        } );
        // The last page's 52 frames still run before the menu returns.
        Phone.waitForScreen( 8 );
    }
}
