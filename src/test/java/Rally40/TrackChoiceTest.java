package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrackChoiceTest
{
   private static void refused( int money )
   {
      Phone.press( Phone.FIRE );
      Phone.frames( 3 );
      assertEquals( 4, RallyGame.screen );
      assertTrue( RallyGame.fadeTarget <= 0 );
      assertEquals( money, RallyGame.profileData[ 3 ] );
   }

   @Test
   public void browsesRefusesAndJoins()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();
      int[] profile = RallyGame.profileData;

      Phone.press( Phone.FIRE );
      Phone.waitFor( "the track choice", () -> RallyGame.screen == 4 );
      Phone.settle();
      assertEquals( 0, RallyGame.trackIndex );

      // >> browses; track 4 needs rank 1.
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      assertEquals( 1, RallyGame.trackIndex );
      assertEquals( 4, RallyGame.price );
      Phone.press( Phone.FIRE, 3 );
      assertEquals( 4, RallyGame.trackIndex );
      Phone.press( Phone.UP );
      refused( 5 );

      // << browses back; track 2's fee of 10 is more than the cash.
      Phone.press( Phone.UP );
      Phone.press( Phone.FIRE, 2 );
      assertEquals( 2, RallyGame.trackIndex );
      Phone.press( Phone.DOWN );
      refused( 5 );

      // The last title race needs car 3, fully upgraded, and the first title race won.
      profile[ 2 ] = 2;
      profile[ 3 ] = 40000;
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE, 8 );
      assertEquals( 9, RallyGame.trackIndex );
      Phone.press( Phone.UP );
      refused( 40000 );
      profile[ 1 ] = 3;
      refused( 40000 );
      profile[ 4 ] = profile[ 5 ] = profile[ 6 ] = 2;
      refused( 40000 );
      profile[ 7 ] = 1 << 8;

      // KATIL takes the fee and fades into the race.
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the race", () -> RallyGame.screen == 5 );
      assertEquals( 10000, profile[ 3 ] );
   }
}
