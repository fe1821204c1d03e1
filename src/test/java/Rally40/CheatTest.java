package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest
{
   @Test
   public void theZeroKeyFinishesTheRaceForThePlayer()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();
      Phone.race( 0 );
      Phone.cheatFinish();

      assertEquals( 7, RallyGame.screen );
      assertEquals( 0, RallyGame.placings[ 0 ] );
      assertEquals( 10, RallyGame.profileData[ 3 ] );
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the garage", () -> RallyGame.screen == 3 );
   }
}
