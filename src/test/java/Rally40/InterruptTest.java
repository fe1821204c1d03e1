/*
 * Checks that a race hidden by another screen freezes, and on its return waits for one key that
 * only ends the wait.
 */
package Rally40;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest
{
   @Test
   public void aHiddenRaceWaitsForAKeyAfterItShowsAgain()
   {
      RallyGame game = Phone.start( "memory" );
      Phone.newProfileToGarage();
      Phone.race( 0 );
      Phone.hold( Phone.UP );
      Phone.frames( 5 );
      Phone.release( Phone.UP );

      Display display = Display.getDisplay( GameCanvas.midlet );

      // Showing a Form hides the canvas, so hideNotify sets paused.
      display.setCurrent( new Form( "call" ) );
      Phone.waitFor( "the canvas hidden", () -> game.paused );
      int raceTime = RallyGame.raceTime, y = RallyGame.cars[ 0 ].y();

      Phone.frames( 5 );
      // Five frames later neither the race time nor the car has moved.
      assertEquals( raceTime, RallyGame.raceTime );
      assertEquals( y, RallyGame.cars[ 0 ].y() );

      display.setCurrent( game );
      Phone.waitFor( "the canvas shown", () -> !game.paused && RallyGame.waitingForKey );
      Phone.frames( 5 );
      // The race time still stands while the key is awaited.
      assertEquals( raceTime, RallyGame.raceTime );

      // The key that ends the wait does nothing else; the race goes on.
      Phone.press( Phone.LEFT_SOFT );
      assertFalse( RallyGame.waitingForKey );
      Phone.frames( 3 );
      assertEquals( 5, RallyGame.screen );
      assertTrue( RallyGame.raceTime > raceTime );
   }
}
