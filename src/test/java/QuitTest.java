/*
 * JUnit tests that drive the emulated MIDlet by key presses to the quit page and check where each
 * answer leads. They run in name order because each step starts where the last one left the
 * MIDlet. startMidlet answers the sound question with the left soft key, passes screen 13 with
 * fire and waits for the main menu (8). openQuit then walks to item 5 and checks for screen 24.
 * Steps 1 and 2 answer no and must land on 8 again, and step 3 answers yes and reads the settings
 * record before and after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Quit (24, menu page 5) from the main menu: no goes back to the menu; yes writes the records to
 * gss2 and ends the MIDlet. The sound question is answered without sound, so the settings record
 * changes from the one written at the first start.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class QuitTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.waitForScreen( 26 );
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 13 );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 8 );
    }

    /**
     * Opens gss2 with false, so the store is not created here and the first start must already
     * have made it. Record 3 is the settings record, and step 3 reads its byte 0 before and after
     * quitting.
     */
    static byte[] settingsRecord() throws Exception
    {
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore( "gss2", false );
        byte[] record = store.getRecord( 3 );
        store.closeRecordStore();
        return record;
    }

    static void openQuit() throws Exception
    {
        // Steps left at most eight times until the main menu's selection is 5. The bound stops an
        // endless loop if 5 is never reached; in that case the fire and the screen wait below fail
        // instead.
        for( int i = 0; i < 8 && GameCanvas.mainMenuIndex != 5; i++ )
        {
            Phone.key( Phone.LEFT );
        }
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 24 );
        assertEquals( 5, GameCanvas.menuPage );
    }

    @Test
    public void step1NoGoesBackToTheMenu() throws Exception
    {
        openQuit();
        // Yes sits at item 0 and no at item 1, so one DOWN from the page's start selects no.
        Phone.key( Phone.DOWN );
        assertEquals( 1, GameCanvas.menuIndex );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 8 );
    }

    /**
     * The in-game menu's "main menu" goes through page 5 and leaves its saved page (1) behind;
     * the main menu's quit saves its own page, so no still goes back to the menu.
     */
    @Test
    public void step2NoGoesBackToTheMenuAfterLeavingAGameForIt() throws Exception
    {
        for( int i = 0; i < 8 && GameCanvas.mainMenuIndex != 0; i++ )
        {
            Phone.key( Phone.RIGHT );
        }
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 9 );
        // Key 5 is pressed up to 60 times until play (screen 3) starts, and the wait after the
        // loop fails the test if it ran out.
        for( int i = 0; i < 60 && GameCanvas.screenId != 3; i++ )
        {
            Phone.key( Phone.KEY5 );
        }
        Phone.waitForScreen( 3 );
        // The level's opening dialog (4) takes 5; in play the right soft key opens the menu.
        for( int i = 0; i < 20 && GameCanvas.screenId != 5; i++ )
        {
            Phone.key( GameCanvas.screenId == 4 ? Phone.KEY5 : Phone.SOFT_RIGHT );
        }
        Phone.waitForScreen( 5 );
        assertEquals( 1, GameCanvas.menuPage );
        for( int i = 0; i < 8 && GameCanvas.menuIndex != 2; i++ )
        {
            Phone.key( Phone.DOWN );
        }
        // Fire on item 2 switches the menu to page 5, and menuPage is checked right after the key.
        Phone.key( Phone.FIRE );
        assertEquals( 5, GameCanvas.menuPage );
        for( int i = 0; i < 8 && GameCanvas.menuIndex != 0; i++ )
        {
            Phone.key( Phone.UP );
        }
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 8 );
        openQuit();
        Phone.key( Phone.DOWN );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 8 );
    }

    @Test
    public void step3YesWritesTheRecordsAndEndsTheMidlet() throws Exception
    {
        // Byte 0 is still 0 before quitting, so a later 1 can only come from the records written
        // by the yes answer.
        assertEquals( 0, settingsRecord()[ 0 ] );
        openQuit();
        for( int i = 0; i < 8 && GameCanvas.menuIndex != 0; i++ )
        {
            Phone.key( Phone.UP );
        }
        Phone.key( Phone.FIRE );
        // Yes ends the MIDlet. The wait holds until MicroEmulator's current MIDlet is no longer
        // cMIDlet.instance, and screenId is then expected to be 1.
        Phone.waitFor( "the MIDlet ended", new Callable<Boolean>() {
            public Boolean call() { return MIDletBridge.getCurrentMIDlet() != cMIDlet.instance; }
        } );
        assertEquals( 1, GameCanvas.screenId );
        // Sound off, as answered, is now in the settings record.
        assertEquals( 1, settingsRecord()[ 0 ] );
    }
}
