/*
 * Checks that the 0 key pays nothing until the digit code is typed at the main menu, and that once
 * unlocked it ends a race with the player first.
 */
package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest
{
   @Test
   public void theCodeUnlocksTheZeroKeyWhichFinishesTheRaceForThePlayer()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();

      // Locked as the game ships: the 0 key gives no cash.
      Phone.press( Phone.ZERO );
      // 5 is the new profile's starting money, untouched by the locked key.
      assertEquals( 5, RallyGame.profileData[ 3 ] );
      Phone.press( Phone.RIGHT_SOFT );
      Phone.waitFor( "the profiles", () -> RallyGame.screen == 2 );
      Phone.settle();
      Phone.press( Phone.RIGHT_SOFT );
      Phone.waitFor( "the main menu", () -> RallyGame.screen == 1 );
      Phone.settle();

      // The code, each digit held for a few frames, counts each press once.
      for ( int digit : new int[] { 7, 2, 7, 7, 7, 2, 9, 9, 9, 9, 4, 4, 4, 8 } )
      {
         // Three held frames check that a held digit counts once: only the press sets hit, and
         // later frames see it in keys alone.
         Phone.hold( Phone.ZERO + digit );
         Phone.frames( 3 );
         Phone.release( Phone.ZERO + digit );
      }

      // Two more frames let the loop read the last digit before the flag is checked.
      Phone.frames( 2 );
      assertTrue( RallyGame.unlocked );

      Phone.press( Phone.FIRE );
      Phone.waitFor( "the profiles", () -> RallyGame.screen == 2 );
      Phone.settle();
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the garage", () -> RallyGame.screen == 3 );
      Phone.settle();
      Phone.race( 0 );
      Phone.cheatFinish();

      // Screen 7 is the result; place 0 is first, and the win lifts the money from 5 to 10.
      assertEquals( 7, RallyGame.screen );
      assertEquals( 0, RallyGame.placings[ 0 ] );
      assertEquals( 10, RallyGame.profileData[ 3 ] );
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the garage", () -> RallyGame.screen == 3 );
   }
}
