/*
 * Starts the MIDP application. The constructor stores the instance in a static field. The first
 * startApp creates the GameCanvas, shows it and runs it on a new thread; later calls, such as on
 * resume, find the canvas already set and do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet implements PlayerListener
{
    public cMIDlet()
    {
        cMIDlet.instance = this;
    }
    
    public final void destroyApp( boolean unconditional ) { this.notifyDestroyed(); }
    public final void pauseApp() { }
    public final void playerUpdate( Player player, String s, Object obj ) {  }

    public final void startApp()
    {
        if( null == cMIDlet.canvas )
        {
            cMIDlet.canvas = new GameCanvas();
            Display.getDisplay( this ).setCurrent( cMIDlet.canvas );
            new Thread( cMIDlet.canvas ).start();      //开始绘制
        }
    }
    
    static cMIDlet instance;  // 记录MIDLET的实例
    static GameCanvas canvas;

}
