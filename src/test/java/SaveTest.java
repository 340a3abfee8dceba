/*
 * Checks that the gss2 record store survives a full restart of the MIDlet in MicroEmulator.
 * startMidlet points user.home at a fresh temporary directory so the file store begins empty, and
 * readStore copies every record by id. The test plays the first level, sets a best score, exits
 * through the in-game menu and waits for the game thread to end. restart then loads the classpath
 * again in a new URLClassLoader so a second copy of GameCanvas reads the saved records. That
 * copy's statics are reached by reflection through get, since this class's own GameCanvas refers
 * to the first copy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Saved progress: the record store gss2 (record 1 progress, 54 bytes; 2 level records, 36; 3
 * settings, 4) is made on the first start, written at a level's end and on exit, and read back
 * on the next start. MicroEmulator's memory store lives in one emulator only, so the store is
 * the file store under a temporary user.home, and the second start runs the MIDlet afresh in a
 * class loader of its own (the game keeps its state in static fields).
 */
public class SaveTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        // createTempFile only reserves a unique name. The file is deleted and a directory made in
        // its place, so each run starts with a store that holds no earlier records.
        File home = File.createTempFile( "phone", "" );
        home.delete();
        home.mkdirs();
        System.setProperty( "user.home", home.getPath() );
        Phone.start( "file" );
        Phone.waitForScreen( 26 );
    }

    static byte[][] readStore() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( "gss2", false );
        try
        {
            // Record ids are taken as 1 to getNumRecords, which matches RMS numbering for a store
            // whose records were never deleted.
            byte[][] records = new byte[ store.getNumRecords() ][];
            for( int id = 1; id <= records.length; id++ )
            {
                records[ id - 1 ] = store.getRecord( id );
            }
            return records;
        }
        finally
        {
            // The store is closed even when a read throws, so a later readStore opens it afresh.
            store.closeRecordStore();
        }
    }

    @Test
    public void progressAndSettingsSurviveARestart() throws Exception
    {
        // First start: three empty records of the fixed sizes.
        byte[][] records = readStore();
        assertEquals( 3, records.length );
        assertArrayEquals( new byte[ 54 ], records[ 0 ] );
        assertArrayEquals( new byte[ 36 ], records[ 1 ] );
        assertArrayEquals( new byte[ 4 ], records[ 2 ] );

        // Sound off; the first level ridden to its end (key 6 held).
        Phone.toMainMenu( false );
        Phone.playFirstLevel();
        // Key code 54 ('6') is pressed and held through DisplayAccess until the wait is met, then
        // released, instead of using a single key press.
        DisplayAccess display = MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess();
        display.keyPressed( 54 );
        // The pass text is shown once writeRecords has returned, so the store is not read mid-write.
        Phone.waitFor( "the first level cleared and saved", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.levelProgress[ 0 ] == 1 && GameCanvas.dialogId == GameCanvas.levelTextIds[ 1 ]; }
        } );
        display.keyReleased( 54 );
        records = readStore();
        // Byte 0 of the progress record marks the first level cleared, and byte 0 of the settings
        // record is 1 for sound off.
        assertEquals( 1, records[ 0 ][ 0 ] );
        assertEquals( 1, records[ 2 ][ 0 ] );

        // The ride scored nothing, so a best score of 1000 for the first level is put in the
        // level records as recordLevelResult stores one (big-endian, bytes 0 and 1); exit through the
        // in-game menu writes all three records.
        GameCanvas.levelBestScores[ 0 ] = 0x03;
        GameCanvas.levelBestScores[ 1 ] = (byte) 0xE8;
        // The result dialogs, then the next level.
        while( GameCanvas.screenId != 9 )
        {
            // Each pass waits for a result dialog that has drawn a frame, or for loading (9). Fire
            // answers a dialog, and the loop ends when the next level loads.
            Phone.waitFor( "a result dialog or the next level", new Callable<Boolean>() {
                public Boolean call() { return GameCanvas.screenId == 9 || GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L; }
            } );
            if( GameCanvas.screenId == 4 )
            {
                Phone.key( Phone.FIRE );
            }
        }
        Phone.passLevelLoading();
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 5 );
        // DOWN until in-game menu item 5. The first fire opens it and the second confirms, after
        // which screen 1 is expected.
        while( GameCanvas.menuIndex != 5 )
        {
            Phone.key( Phone.DOWN );
        }
        Phone.key( Phone.FIRE );
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 1 );
        // The exit's writes are complete before the second start opens the same store.
        joinGameThread();

        // Second start on the same store.
        ClassLoader second = restart();
        Class canvas = second.loadClass( "GameCanvas" );
        // optionValues comes from the second loader's class, so its byte 0 of 1 (sound off) was
        // read back from the settings record.
        assertArrayEquals( new byte[] { 1, 0, 0, 0 }, (byte[]) get( canvas, "optionValues" ) );
        assertEquals( 1, ( (byte[]) get( canvas, "levelProgress" ) )[ 0 ] );
        // The cleared level is open in the level select.
        java.lang.reflect.Method open = canvas.getDeclaredMethod( "isLevelOpen", int.class );
        open.setAccessible( true );
        assertEquals( true, open.invoke( null, 0 ) );
        // The level's code is byte 0 of its row, masked to 0 to 255 because Java bytes are signed.
        // levelBest takes that code and must return the 1000 set above.
        int code = ( (byte[][]) get( canvas, "levelRecords" ) )[ 0 ][ 0 ] & 0xff;
        java.lang.reflect.Method best = canvas.getDeclaredMethod( "levelBest", int.class );
        best.setAccessible( true );
        assertEquals( 1000, best.invoke( null, code ) );
    }

    static void joinGameThread() throws Exception
    {
        // Searches every live thread for one that has GameCanvas.run on its stack and waits up to
        // 30 seconds for it. If no such thread is found, nothing is waited for.
        for( Thread thread : Thread.getAllStackTraces().keySet() )
        {
            for( StackTraceElement frame : thread.getStackTrace() )
            {
                if( frame.getClassName().equals( "GameCanvas" ) && frame.getMethodName().equals( "run" ) )
                {
                    thread.join( 30000L );
                }
            }
        }
    }

    static Object get( Class type, String name ) throws Exception
    {
        Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        return field.get( null );
    }

    /** Starts the MIDlet again in a class loader of its own and waits for its sound question. */
    static ClassLoader restart() throws Exception
    {
        List<URL> urls = new ArrayList<URL>();
        // Every classpath entry becomes a URL. The parent is the system loader's parent, so the
        // game and emulator classes are loaded anew and not shared with the first start.
        for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
        {
            urls.add( new File( entry ).toURI().toURL() );
        }
        final ClassLoader loader = new URLClassLoader( urls.toArray( new URL[ 0 ] ),
                ClassLoader.getSystemClassLoader().getParent() );
        // The thread's context class loader is set to the new loader before Headless.main, so
        // lookups that go through it resolve to the new copies.
        Thread.currentThread().setContextClassLoader( loader );
        loader.loadClass( "org.microemu.app.Headless" ).getMethod( "main", String[].class )
                .invoke( null, (Object) Phone.startArguments( "file" ) );
        final Class canvas = loader.loadClass( "GameCanvas" );
        Phone.waitFor( "the second start's sound question", new Callable<Boolean>() {
            // screenId is read by reflection on the second GameCanvas, and 26 is the sound
            // question.
            public Boolean call() throws Exception { return ( (Integer) get( canvas, "screenId" ) ) == 26; }
        } );
        return loader;
    }
}
