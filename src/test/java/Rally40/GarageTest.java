package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class GarageTest
{
   @Test
   public void buysCarsAndPartsOnlyWithTheCash()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();
      // Cheats on, as the code in the main menu turns them on (CheatTest)
      RallyGame.unlocked = true;
      int[] profile = GameCanvas.profiles[ 0 ];

      // The 0 key adds 20 times the car number plus one.
      Phone.press( Phone.ZERO );
      assertEquals( 25, profile[ 3 ] );

      // MA\u011eAZA offers car 1 for 300: refused at 25, bought at 305.
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      assertEquals( 1, RallyGame.garageMode );
      assertEquals( 1, RallyGame.selectedCar );
      Phone.press( Phone.FIRE );
      assertEquals( 0, RallyGame.garageMode );
      assertEquals( 0, profile[ 1 ] );
      assertEquals( 25, profile[ 3 ] );
      Phone.press( Phone.ZERO, 14 );
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.FIRE );
      assertEquals( 1, profile[ 1 ] );
      assertEquals( 5, profile[ 3 ] );

      // GARAJ: the engine's next level costs 250, then 750; level 2 is the last.
      Phone.press( Phone.DOWN, 2 );
      Phone.press( Phone.FIRE );
      assertEquals( 2, RallyGame.garageMode );
      Phone.press( Phone.FIRE );
      assertEquals( 0, profile[ 4 ] );
      Phone.press( Phone.ZERO, 7 );
      Phone.press( Phone.FIRE );
      assertEquals( 1, profile[ 4 ] );
      assertEquals( 35, profile[ 3 ] );
      Phone.press( Phone.ZERO, 18 );
      Phone.press( Phone.FIRE );
      assertEquals( 2, profile[ 4 ] );
      assertEquals( 5, profile[ 3 ] );
      Phone.press( Phone.FIRE );
      assertEquals( 2, profile[ 4 ] );
      assertEquals( 5, profile[ 3 ] );
      assertEquals( 0, profile[ 5 ] + profile[ 6 ] );

      Phone.press( Phone.RIGHT_SOFT );
      assertEquals( 0, RallyGame.garageMode );
   }
}
