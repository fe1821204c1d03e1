package Rally40;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless phone, in this process, and presses its keys.
 */
public class Phone
{
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, ZERO = 48;

   public static RallyGame game;

   // Starts the MIDlet and waits for the main menu; rms is "memory" or "file".
   public static RallyGame start( String rms )
   {
      GameCanvas.midlet = null;
      Headless.main( new String[] { "--rms", rms, "--appclassloader", "system", "Rally40.RallyMIDlet" } );
      waitFor( "the MIDlet", () -> GameCanvas.midlet != null && Display.getDisplay( GameCanvas.midlet ).getCurrent() instanceof RallyGame );
      game = (RallyGame) Display.getDisplay( GameCanvas.midlet ).getCurrent();
      waitFor( "the main menu", () -> RallyGame.screen == 1 && RallyGame.screenDone[ 1 ] );
      settle();
      return game;
   }

   // Starts the MIDlet and pauses its loop, so that a test can call the game's rules itself
   public static RallyGame startPaused()
   {
      start( "memory" ).paused = true;
      frames( 2 );
      return game;
   }

   public static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess( GameCanvas.midlet ).getDisplayAccess();
   }

   public static void waitFor( String what, BooleanSupplier condition )
   {
      long end = System.currentTimeMillis() + 20000;

      while ( !condition.getAsBoolean() )
      {
         if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + what );

         try
         {
            Thread.sleep( 5 );
         }
         catch ( InterruptedException exception )
         {
            throw new AssertionError( exception );
         }
      }
   }

   public static void frames( int count )
   {
      int target = GameCanvas.frameCount + count;

      waitFor( count + " frames", () -> GameCanvas.frameCount >= target );
   }

   // Waits until the screen's fade and wait timer are over
   public static void settle()
   {
      waitFor( "the screen to settle", () -> RallyGame.waitTimer == 0 && RallyGame.fadeTarget <= 0 );
      frames( 2 );
   }

   // Waits until the phone's event thread has handed on the key events sent so far
   private static void delivered()
   {
      boolean[] done = { false };

      Display.getDisplay( GameCanvas.midlet ).callSerially( () -> done[ 0 ] = true );
      waitFor( "the key events", () -> done[ 0 ] );
   }

   public static void hold( int keyCode )
   {
      display().keyPressed( keyCode );
      delivered();
   }

   public static void release( int keyCode )
   {
      display().keyReleased( keyCode );
      delivered();
   }

   // One press, seen by exactly one frame's edge tests
   public static void press( int keyCode )
   {
      hold( keyCode );
      release( keyCode );
      frames( 2 );
   }

   public static void press( int keyCode, int times )
   {
      for ( int i = 0; i < times; ++i ) press( keyCode );
   }

   // From the main menu: BAŞLA, a new profile named "A" in slot 0, and its garage
   public static void newProfileToGarage()
   {
      press( FIRE );
      waitFor( "the profiles", () -> RallyGame.screen == 2 );
      settle();
      press( FIRE );
      press( FIRE );
      press( RIGHT );
      press( FIRE );
      press( FIRE );
      press( FIRE );
      waitFor( "the garage", () -> RallyGame.screen == 3 );
      settle();
   }

   // From the garage: YARIŞ, then KATIL on the given track, and waits for the countdown's end
   public static void race( int track )
   {
      press( FIRE );
      waitFor( "the track choice", () -> RallyGame.screen == 4 );
      settle();
      RallyGame.trackIndex = track;
      frames( 2 );
      press( FIRE );
      waitFor( "the race", () -> RallyGame.screen == 5 && RallyGame.screenDone[ 5 ] );
      waitFor( "the countdown", () -> RallyGame.startCountdown == 0 );
   }

   // In the race: the 0 key finishes it for the player, who drives up across the line
   public static void cheatFinish()
   {
      press( ZERO );
      hold( UP );
      waitFor( "the player's finish", () -> RallyGame.raceEndTimer > 0 );
      release( UP );
      waitFor( "the result", () -> RallyGame.screen >= 7 && RallyGame.screen <= 9 );
      settle();
   }
}
