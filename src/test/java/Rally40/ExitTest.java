/*
 * Turns the sound off from the main menu, picks the exit item, and checks that the loop stops, the
 * MIDlet goes and the option was saved.
 */
package Rally40;

import static org.junit.Assert.*;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class ExitTest
{
   @Test
   public void exitSavesEndsTheLoopAndClosesTheMIDlet()
   {
      RallyGame game = Phone.start( "memory" );

      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.DOWN, 2 );
      Phone.hold( Phone.FIRE );
      Phone.release( Phone.FIRE );

      Phone.waitFor( "the loop's end", () -> !game.running );
      Phone.waitFor( "the MIDlet destroyed", () -> MIDletBridge.getMIDletContext( GameCanvas.midlet ) == null );

      // The store holds the sound option as it was at the exit.
      GameCanvas.options[ 0 ] = 1;
      // Setting 1 first proves the 0 read here came from the store.
      GameCanvas.loadData();
      assertEquals( 0, GameCanvas.options[ 0 ] );
   }
}
