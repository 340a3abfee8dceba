/*
 * Starts the MIDlet in MicroEmulator and waits for screen 26 before either test runs. The first
 * test checks what startApp and the loading steps left in GameCanvas statics: the canvas on the
 * display, the step counter at 12, and images, sprites and tables that must all be set. The second
 * loads each level of the table in turn through loadLevel and checks its ground and width, then
 * checks cellAt on one grid panel.
 */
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
        // The wait keeps the check from running before the display has a current screen.
        Phone.waitFor( "the canvas on the display", new Callable<Boolean>() {
            public Boolean call() { return Display.getDisplay( cMIDlet.instance ).getCurrent() != null; }
        } );
        assertSame( cMIDlet.canvas, Display.getDisplay( cMIDlet.instance ).getCurrent() );
        // The progress bar is full after the twelfth step.
        assertEquals( 12, GameCanvas.loadedSteps );
        // Each entry is checked by its index in this array, so a failure message "loaded item n"
        // points at the nth entry.
        Object[] filled = { GameCanvas.titleImage, GameCanvas.fontSprite, GameCanvas.riderSprite,
                GameCanvas.riderShadowSprite, GameCanvas.tileSetImages[ 0 ], GameCanvas.tileSetImages[ 1 ],
                GameCanvas.tileSetImages[ 2 ], GameCanvas.blockSprite, GameCanvas.obstacleSprite,
                GameCanvas.pickupSprite, GameCanvas.fontImage, GameCanvas.makerLogoImage, GameCanvas.backImage,
                GameCanvas.largeDigitSprite, GameCanvas.dialogSprite, GameCanvas.hudImage,
                GameCanvas.areaImages[ 0 ], GameCanvas.areaImages[ 1 ], GameCanvas.arrowImages[ 0 ],
                GameCanvas.arrowImages[ 1 ], GameCanvas.arrowImages[ 2 ], GameCanvas.levelRecords,
                GameCanvas.stageRecords, GameCanvas.obstacleTypeFlags };
        for( int i = 0; i < filled.length; i++ )
        {
            assertNotNull( "loaded item " + i, filled[ i ] );
        }
        // 18 rows, matching the 18 progress entries per difficulty that StoryEndTest writes.
        assertEquals( 18, GameCanvas.levelRecords.length );
        // The font sheet holds four palettes, one image each.
        assertEquals( 4, GameCanvas.fontSprite.images.length );
        // A non-empty text 430 shows the text data was read.
        assertTrue( GameCanvas.getText( 430 ).length() > 0 );
        // Step 11 walks the story chain from code 1.
        assertEquals( 1, GameCanvas.storyLevels[ 0 ] );
    }

    @Test
    public void everyLevelOfTheTableLoadsAndTheyDiffer() throws Exception
    {
        int firstWidth = -1;
        int lastWidth = -1;
        for( int i = 0; i < GameCanvas.levelRecords.length; i++ )
        {
            // Byte 0 of each row is the level's code, masked to 0 to 255 because Java bytes are
            // signed.
            int code = GameCanvas.levelRecords[ i ][ 0 ] & 0xff;
            GameCanvas.loadLevel( code );
            assertTrue( "level " + code + " has ground", GameCanvas.levelWidth > 0 );
            assertTrue( "level " + code + " starts on ground", GameCanvas.groundYAt( 15360, 6 ) > 0 );
            if( i == 0 )
            {
                firstWidth = GameCanvas.levelWidth;
            }
            lastWidth = GameCanvas.levelWidth;
        }
        // Different first and last widths show that each loadLevel call replaces the level data.
        assertTrue( firstWidth != lastWidth );
        // A point left of a panel's first column, in its top row, lies in none of its cells.
        GameCanvas.gridPanel = 1;
        GameCanvas.gridLayout = GameCanvas.gridPanelLayouts[ 1 ];
        assertEquals( -1, GameCanvas.cellAt( GameCanvas.gridPanelX[ 1 ] - 15, GameCanvas.gridPanelY[ 1 ] + 5, 1 ) );
    }
}
