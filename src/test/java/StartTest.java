import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator with no window, as the README's start does with one: the
 * loading screen runs its twelve steps on the game's own data files, then the sound question
 * waits; and every level of the level table loads through loadLevel.
 */
public class StartTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.waitForScreen( 26 );
    }

    @Test
    public void startAppShowsGameCanvasAndTheLoadingStepsFillTheirFields() throws Exception
    {
        Phone.waitFor( "the canvas on the display", new Callable<Boolean>() {
            public Boolean call() { return Display.getDisplay( cMIDlet.instance ).getCurrent() != null; }
        } );
        assertSame( cMIDlet.canvas, Display.getDisplay( cMIDlet.instance ).getCurrent() );
        // The progress bar is full after the twelfth step.
        assertEquals( 12, GameCanvas.fadeTarget );
        Object[] filled = { GameCanvas.titleImage, GameCanvas.backgroundSprite, GameCanvas.riderSprite,
                GameCanvas.effectSprite, GameCanvas.characterImages[ 0 ], GameCanvas.characterImages[ 1 ],
                GameCanvas.characterImages[ 2 ], GameCanvas.iconSprite, GameCanvas.obstacleSprite,
                GameCanvas.pickupSprite, GameCanvas.fontImage, GameCanvas.smallFontImage, GameCanvas.backImage,
                GameCanvas.ghostSprite, GameCanvas.cursorSprite, GameCanvas.logoImage,
                GameCanvas.softKeyImages[ 0 ], GameCanvas.softKeyImages[ 1 ], GameCanvas.loadingImages[ 0 ],
                GameCanvas.loadingImages[ 1 ], GameCanvas.loadingImages[ 2 ], GameCanvas.levelRecords,
                GameCanvas.charTable, GameCanvas.obstacleTypes };
        for( int i = 0; i < filled.length; i++ )
        {
            assertNotNull( "loaded item " + i, filled[ i ] );
        }
        assertEquals( 18, GameCanvas.levelRecords.length );
        // The font sheet holds four palettes, one image each.
        assertEquals( 4, GameCanvas.backgroundSprite.images.length );
        assertTrue( GameCanvas.getText( 430 ).length() > 0 );
        // Step 11 walks the story chain from code 1.
        assertEquals( 1, GameCanvas.levelUnlocks[ 0 ] );
    }

    @Test
    public void everyLevelOfTheTableLoadsAndTheyDiffer() throws Exception
    {
        int firstWidth = -1;
        int lastWidth = -1;
        for( int i = 0; i < GameCanvas.levelRecords.length; i++ )
        {
            int code = GameCanvas.levelRecords[ i ][ 0 ] & 0xff;
            GameCanvas.loadLevel( code );
            assertTrue( "level " + code + " has ground", GameCanvas.cameraTargetX > 0 );
            assertTrue( "level " + code + " starts on ground", GameCanvas.lookupTile( 15360, 6 ) > 0 );
            if( i == 0 )
            {
                firstWidth = GameCanvas.cameraTargetX;
            }
            lastWidth = GameCanvas.cameraTargetX;
        }
        assertTrue( firstWidth != lastWidth );
        // A point left of a panel's first column, in its top row, lies in none of its cells.
        GameCanvas.gridPanel = 1;
        GameCanvas.gridLayout = GameCanvas.messageColors[ 1 ];
        assertEquals( -1, GameCanvas.cellAt( GameCanvas.gridPanelX[ 1 ] - 15, GameCanvas.gridPanelY[ 1 ] + 5, 1 ) );
    }
}
