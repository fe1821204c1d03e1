/*
 * Checks the pause menu on track 1: the left soft key pauses, two items toggle the auto throttle
 * and the sound, the first resumes, and the exit asks before leaving for the garage.
 */
package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
   @Test
   public void pausesResumesTogglesAndQuitsTheRace()
   {
      Phone.start( "memory" );
      Phone.newProfileToGarage();
      Phone.race( 1 );
      // The entry fee has already taken the starting 5 down to 1.
      assertEquals( 1, RallyGame.profileData[ 3 ] );

      Phone.hold( Phone.UP );
      Phone.frames( 5 );
      Phone.release( Phone.UP );
      Phone.press( Phone.LEFT_SOFT );
      assertEquals( 6, RallyGame.screen );
      int raceTime = RallyGame.raceTime, y = RallyGame.cars[ 0 ].y();

      // OTOHIZ and SES toggle.
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      assertEquals( 1, GameCanvas.options[ 1 ] );
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      assertEquals( 0, GameCanvas.options[ 0 ] );
      Phone.frames( 5 );
      // While paused, the race time stands still.
      assertEquals( raceTime, RallyGame.raceTime );

      // DEVAM ET goes on with the same race; OTOHIZ drives the car.
      Phone.press( Phone.UP, 2 );
      Phone.press( Phone.FIRE );
      assertEquals( 5, RallyGame.screen );
      Phone.frames( 5 );
      assertTrue( RallyGame.raceTime > raceTime );
      // y shrinks with no key held, since the auto throttle now drives the car.
      assertTrue( RallyGame.cars[ 0 ].y() < y );

      // \u00c7IKI\u015e asks: HAYIR stays, EVET leaves for the garage with the fee spent.
      Phone.press( Phone.LEFT_SOFT );
      Phone.press( Phone.UP );
      Phone.press( Phone.FIRE );
      assertTrue( RallyGame.confirmMode );
      // Fire on the first answer, HAYIR, closes the question and stays.
      Phone.press( Phone.FIRE );
      assertFalse( RallyGame.confirmMode );
      Phone.press( Phone.FIRE );
      // RIGHT moves to EVET, whose fire leaves the race.
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the garage", () -> RallyGame.screen == 3 );
      assertEquals( 1, RallyGame.profileData[ 3 ] );
      // The money stays at 1, and the race's done flag is cleared, so the next Phone.race wait
      // sees it set anew.
      assertFalse( RallyGame.screenDone[ 5 ] );
   }
}
