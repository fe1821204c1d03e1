/*
 * Plays two races through the phone helpers with the profile preset, then checks promotion. With
 * tracks 0–2 won, finishing track 3 raises profile[2] to 1 and shows screen 8. With tracks 0–8
 * won, finishing track 9 sets all ten won bits (1023) and shows screen 9.
 */
package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class PromotionTest
{
   @Test
   public void winningTheFirstFourPromotesAndAllTenCrown()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();
      // Cheats on, as the code in the main menu turns them on (CheatTest)
      RallyGame.unlocked = true;
      int[] profile = RallyGame.profileData;

      profile[ 7 ] = 7;
      profile[ 3 ] = 100;
      Phone.race( 3 );
      Phone.cheatFinish();
      assertEquals( 8, RallyGame.screen );
      assertEquals( 1, profile[ 2 ] );
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the garage", () -> RallyGame.screen == 3 );
      Phone.settle();

      // These car, upgrade, rank and cash values are the ones TrackChoiceTest requires before
      // track 9 can be joined.
      profile[ 7 ] = 511;
      profile[ 1 ] = 3;
      profile[ 2 ] = 2;
      profile[ 3 ] = 40000;
      profile[ 4 ] = profile[ 5 ] = profile[ 6 ] = 2;
      Phone.race( 9 );
      Phone.cheatFinish();
      assertEquals( 9, RallyGame.screen );
      assertEquals( 1023, profile[ 7 ] );
   }
}
