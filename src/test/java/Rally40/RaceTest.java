/*
 * Plays the opening of a race through the emulated phone: from a new profile it goes through the
 * garage and track choice into the race. It records the countdown messages, then checks that UP
 * speeds the player up and moves it up the screen, RIGHT turns it and DOWN slows it. Finally it
 * waits until one of the three rivals completes a lap.
 */
package Rally40;

import static org.junit.Assert.*;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class RaceTest
{
   @Test
   public void countsDownThenThePlayerDrivesAndTheRivalsLap()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the track choice", () -> RallyGame.screen == 4 );
      Phone.settle();
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the race", () -> RallyGame.screen == 5 && RallyGame.screenDone[ 5 ] );

      Set<String> messages = new LinkedHashSet<String>();

      Phone.waitFor( "the countdown", () ->
      {
         // Each frame adds any non-empty message. The LinkedHashSet keeps first-seen order and
         // drops repeats shown across several frames, so the countdown reads as four entries.
         if ( RallyGame.message.length() > 0 ) messages.add( RallyGame.message );

         return messages.contains( "BA\u015eLA" );
      } );
      assertArrayEquals( new String[] { "3", "2", "1", "BA\u015eLA" }, messages.toArray() );

      Car player = RallyGame.cars[ 0 ];
      int startY = player.y();

      Phone.hold( Phone.UP );
      Phone.frames( 12 );
      assertTrue( player.state[ 15 ] > 0 );
      assertTrue( player.y() < startY );

      Phone.hold( Phone.RIGHT );
      Phone.frames( 2 );
      Phone.release( Phone.RIGHT );
      Phone.frames( 1 );
      // Two frames of RIGHT must turn state[2] past 192.
      assertTrue( player.state[ 2 ] > 192 );

      Phone.release( Phone.UP );
      int speed = player.state[ 15 ];

      Phone.hold( Phone.DOWN );
      Phone.frames( 3 );
      Phone.release( Phone.DOWN );
      assertTrue( player.state[ 15 ] < speed );

      // The rivals drive their lanes round the loop, on the road.
      Phone.waitFor( "a rival's lap", () -> RallyGame.cars[ 1 ].state[ 22 ] + RallyGame.cars[ 2 ].state[ 22 ] + RallyGame.cars[ 3 ].state[ 22 ] > 0 );

      // By then each rival must have passed more than half of the loop's checkpoints, counted in
      // state[19].
      for ( int i = 1; i < 4; ++i ) assertTrue( RallyGame.cars[ i ].state[ 19 ] > RallyGame.zoneCount / 2 );
   }
}
