/*
 * Makes a RallyGame the phone's current screen and starts its loop thread, once per MIDlet.
 */
package Rally40;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game and runs its loop.
 */
public class RallyMIDlet extends MIDlet
{
   protected void startApp()
   {
      // A repeated startApp, as after a resume, returns here, so no second game or loop thread
      // starts.
      if ( GameCanvas.midlet == this ) return;

      GameCanvas.midlet = this;

      RallyGame game = new RallyGame();

      Display.getDisplay( this ).setCurrent( game );
      game.start();
   }

   protected void pauseApp()
   {
   }

   protected void destroyApp( boolean unconditional )
   {
   }
}
