/*
 * Runs the main menu as an ordered story on one emulator. The setup answers the sound question
 * with sound on and lets the logo end by itself. The first step moves through the six items of
 * dataTables[0] with wrap-around and waits for the click sound. The second step opens each item's
 * screen and returns, ending on the story's loading screen. The name order fixed by the annotation
 * matters, because step 2 leaves the menu for good.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound question answered with the right soft key (sound on), the logo left to play to its
 * end, then the main menu: left/right move through the first menu table with wrap-around and the
 * click sound, and select opens each item's screen. The steps run in name order; the last one
 * leaves the menu for the story.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.waitForScreen( 26 );
        // No key is sent between screens 13 and 8, so this path covers the animation reaching its
        // own end, unlike LogoTest.
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 13 );
        Phone.waitForScreen( 8 );
    }

    static void waitForSound( final int sound ) throws Exception
    {
        Phone.waitFor( "sound " + sound, new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.currentSound == sound; }
        } );
    }

    @Test
    public void step1LeftAndRightMoveThroughTheItemsWithWrapAroundAndAClick() throws Exception
    {
        // Value 0 is sound on, the answer SOFT_RIGHT gave. OptionsTest shows value 1 labelled
        // "Sound: Off".
        assertEquals( 0, GameCanvas.optionValues[ 0 ] );
        assertEquals( 0, GameCanvas.mainMenuIndex );
        int count = GameCanvas.dataTables[ 0 ].length;
        assertEquals( 6, count );
        // Stopping any sound first means the wait for sound 4 below is met by the click the move
        // plays.
        GameCanvas.stopSound();
        Phone.key( Phone.RIGHT );
        assertEquals( 1, GameCanvas.mainMenuIndex );
        waitForSound( 4 );
        // From item 1, two lefts go to 0 and then wrap to count - 1 = 5. One right from 5 wraps
        // back to 0.
        Phone.key( Phone.LEFT );
        Phone.key( Phone.LEFT );
        assertEquals( count - 1, GameCanvas.mainMenuIndex );
        Phone.key( Phone.RIGHT );
        assertEquals( 0, GameCanvas.mainMenuIndex );
    }

    /** Each item's type picks its screen; the left soft key (or back) returns to the menu. */
    @Test
    public void step2SelectOpensEachItemsScreen() throws Exception
    {
        int[] screens = { 9, 22, 21, 14, 15, 24 };
        for( int item = 1; item <= 6; item++ )
        {
            // item % 6 visits items 1 to 5 and then item 0 last (6 % 6 = 0). Item 0 opens the
            // story's loading screen (9), which can't be left with the left soft key, hence the
            // break there.
            final int target = item % 6;
            // Eight moves right are more than enough, with wrap-around, to reach any of the six
            // items from any index.
            for( int i = 0; i < 8 && GameCanvas.mainMenuIndex != target; i++ )
            {
                Phone.key( Phone.RIGHT );
            }
            Phone.key( Phone.FIRE );
            Phone.waitForScreen( screens[ target ] );
            if( target == 0 )
            {
                break;
            }
            Phone.key( Phone.SOFT_LEFT );
            Phone.waitForScreen( 8 );
        }
    }
}
