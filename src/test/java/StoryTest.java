/*
 * Starts the emulated MIDlet at the main menu and follows one story start. Key 5 leads to loading
 * (9) for level 1, the hint text is polled until it is set, and a second 5 waits for play (3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main menu item 0 starts the story: the transition screen 16, then the level loading screen 9,
 * which loads level 1 through loadLevel and shows a hint; 5 skips the hint and play (3) starts.
 */
public class StoryTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenuSkippingLogo();
    }

    @Test
    public void storyLoadsTheFirstLevelShowsItsHintAndStartsPlay() throws Exception
    {
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 1, GameCanvas.currentLevel );
        Phone.waitFor( "the hint", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.tipText != null && GameCanvas.tipText.length() > 0; }
        } );
        // The hint of levels 1-3 is one of tips 0-3: texts 192, 194, 196, 198.
        boolean known = false;
        // known becomes true if the hint equals any of the four texts, and the assert message
        // shows the hint on failure.
        for( int tip = 0; tip <= 3; tip++ )
        {
            known |= GameCanvas.tipText.equals( GameCanvas.getText( 192 + tip * 2 ) );
        }
        assertTrue( GameCanvas.tipText, known );
        // loadLevel has run: the level has ground on the start lane.
        assertTrue( GameCanvas.levelWidth > 0 );
        assertTrue( GameCanvas.groundYAt( 15360, 6 ) > 0 );
        // The second 5 skips the hint, and currentLevel must still be 1 once play starts.
        Phone.key( '5' );
        Phone.waitForScreen( 3 );
        assertEquals( 1, GameCanvas.currentLevel );
    }
}
