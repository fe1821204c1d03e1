package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProfileTest
{
   @Test
   public void addsCancelsOpensAndDeletesProfiles()
   {
      Phone.start( "memory" );
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the profiles", () -> RallyGame.screen == 2 );
      Phone.settle();

      // Fire on a free slot's icon moves to its EKLE, which opens the name entry.
      Phone.press( Phone.FIRE );
      assertEquals( 1, RallyGame.selectedItem );
      Phone.press( Phone.FIRE );
      assertEquals( 2, RallyGame.profileState );
      Phone.press( Phone.RIGHT, 2 );
      Phone.press( Phone.DOWN );
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.FIRE );
      assertEquals( "BA", GameCanvas.profileNames[ 0 ] );

      // The icon cycles; TAMAM creates the profile with 5 money.
      Phone.press( Phone.UP );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      assertEquals( 0, RallyGame.profileState );
      assertEquals( 1, GameCanvas.profiles[ 0 ][ 0 ] );
      assertEquals( 5, GameCanvas.profiles[ 0 ][ 3 ] );
      assertEquals( "50$", Phone.game.formatMoney( GameCanvas.profiles[ 0 ][ 3 ] ) );

      // An all-space name cancels the new profile in slot 1.
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.FIRE );
      assertEquals( 2, RallyGame.profileState );
      Phone.press( Phone.FIRE );
      assertEquals( 0, RallyGame.profileState );
      assertEquals( "", GameCanvas.profileNames[ 1 ] );

      // Fire on the profile's icon opens its garage; back returns.
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the garage", () -> RallyGame.screen == 3 );
      Phone.settle();
      Phone.press( Phone.RIGHT_SOFT );
      Phone.waitFor( "the profiles", () -> RallyGame.screen == 2 );
      Phone.settle();

      // SIL asks: HAYIR keeps the profile, EVET deletes it.
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      assertEquals( 1, RallyGame.profileState );
      Phone.press( Phone.FIRE );
      assertEquals( "BA", GameCanvas.profileNames[ 0 ] );
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.FIRE );
      assertEquals( 0, RallyGame.profileState );
      assertEquals( "", GameCanvas.profileNames[ 0 ] );
   }
}
