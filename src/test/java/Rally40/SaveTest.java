/*
 * Runs the game with "file" storage and saves a profile, then adds and deletes a second profile.
 * It turns option 0 off and exits. Then it resets the static profile state and starts again,
 * checking that the names, profile 0 and the option come back from storage.
 */
package Rally40;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class SaveTest
{
   private static void delete( File file )
   {
      // Deletes a directory tree depth first; listFiles returns null for plain files and missing
      // paths, which ends the recursion.
      File[] children = file.listFiles();

      if ( children != null ) for ( File child : children ) delete( child );

      file.delete();
   }

   @Test
   public void profilesAndOptionsSurviveARestart()
   {
      // Clears the emulator's folder under the home directory, so the second start can only read
      // what this run saved.
      delete( new File( System.getProperty( "user.home" ), ".microemulator" ) );
      RallyGame game = Phone.start( "file" );
      Phone.newProfileToGarage();
      // Cheats on, as the code in the main menu turns them on (CheatTest)
      RallyGame.unlocked = true;
      int[] profile = RallyGame.profileData;

      // Cash and an engine level bought in the garage, saved on leaving it
      Phone.press( Phone.ZERO, 2 );
      Phone.press( Phone.DOWN, 2 );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.FIRE );
      profile[ 1 ] = 2;
      profile[ 2 ] = 1;
      profile[ 7 ] = 15;
      Phone.press( Phone.RIGHT_SOFT );
      Phone.press( Phone.RIGHT_SOFT );
      Phone.waitFor( "the profiles", () -> RallyGame.screen == 2 );
      Phone.settle();

      // A second profile, added and deleted
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.FIRE );
      assertEquals( "A", GameCanvas.profileNames[ 1 ] );
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.RIGHT );
      Phone.press( Phone.FIRE );
      assertEquals( "", GameCanvas.profileNames[ 1 ] );

      // SES off, then \u00c7IKI\u015e
      Phone.press( Phone.RIGHT_SOFT );
      Phone.waitFor( "the main menu", () -> RallyGame.screen == 1 );
      Phone.settle();
      Phone.press( Phone.DOWN );
      Phone.press( Phone.FIRE );
      Phone.press( Phone.DOWN, 2 );
      Phone.hold( Phone.FIRE );
      Phone.release( Phone.FIRE );
      // Waits until the game loop stops and the emulator is back at its launcher, so the exit has
      // completed before slot 0 is checked.
      Phone.waitFor( "the exit", () -> !game.running );
      Phone.waitFor( "MicroEmulator's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher );

      // Slot 0 as stored: the car, rank and won bits set above, cash 20 and engine level 1 in
      // profile[4].
      int[] saved = { 0, 2, 1, 20, 1, 0, 0, 15 };

      assertArrayEquals( saved, GameCanvas.profiles[ 0 ] );

      // A new start has only what the record store kept.
      GameCanvas.profileNames = new String[] { "", "", "" };
      GameCanvas.profiles = new int[ 3 ][ 8 ];
      GameCanvas.options = new int[] { 1, 0 };
      Arrays.fill( RallyGame.screenDone, false );
      Phone.start( "file" );

      assertArrayEquals( new String[] { "A", "", "" }, GameCanvas.profileNames );
      assertArrayEquals( saved, GameCanvas.profiles[ 0 ] );
      // Option 0 comes back off, and the menu label at index 1 is built from it.
      assertEquals( 0, GameCanvas.options[ 0 ] );
      assertEquals( "SES KAPALI", RallyGame.itemLabels[ 1 ] );
   }
}
