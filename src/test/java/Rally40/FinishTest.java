/*
 * Drives a whole race by steering toward each next checkpoint, then checks the result screen's
 * pay, profile[7] and state[22] against the place.
 */
package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class FinishTest
{
   // Holds the arrow that turns the player toward its next checkpoint until the race ends.
   private static void driveToTheEnd()
   {
      Car player = RallyGame.cars[ 0 ];
      int held = 0;

      Phone.hold( Phone.UP );

      while ( RallyGame.screen == 5 )
      {
         int cp = player.state[ 16 ];
         int dx = Phone.game.checkpointX( cp ) - player.x(), dy = Phone.game.checkpointY( cp ) - player.y();
         // The signed angle from the heading, state[2], to the checkpoint; angleOf is not asked
         // for (0, 0), where the car sits on it.
         int turn = dx == 0 && dy == 0 ? 0 : RallyGame.angleDiff( player.state[ 2 ], RallyGame.angleOf( dx, dy ) );
         // The ±4 dead band stops the keys flipping every frame when the car already points nearly
         // right.
         int key = turn > 4 ? Phone.RIGHT : turn < -4 ? Phone.LEFT : 0;

         // Only a change of key is sent, so an arrow stays held across frames.
         if ( key != held )
         {
            if ( held != 0 ) Phone.release( held );
            if ( key != 0 ) Phone.hold( key );

            held = key;
         }

         Phone.frames( 1 );
      }

      if ( held != 0 ) Phone.release( held );

      Phone.release( Phone.UP );
   }

   @Test
   public void afterTheLastLapTheLinePaysByPlace()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();
      Phone.race( 0 );
      driveToTheEnd();

      Phone.waitFor( "the result", () -> RallyGame.screen == 7 );
      int place = RallyGame.placings[ 0 ];
      int[] profile = RallyGame.profileData;

      assertEquals( RallyGame.currentParams[ 3 ], RallyGame.cars[ 0 ].state[ 22 ] );
      // Start money 5 plus trackParams[0][1] for first or [2] for second; third and fourth earn
      // nothing.
      assertEquals( 5 + ( place < 2 ? RallyGame.trackParams[ 0 ][ 1 + place ] : 0 ), profile[ 3 ] );
      assertEquals( place == 0 ? 1 : 0, profile[ 7 ] );

      Phone.settle();
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the garage", () -> RallyGame.screen == 3 );
   }
}
