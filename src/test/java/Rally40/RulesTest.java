/*
 * Checks the helpers on a paused game: money and time formatting, and the angle lookup built from
 * the loaded sine table.
 */
package Rally40;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the menus and the race rest on, called on the running game with its loop paused.
 */
public class RulesTest
{
   private static RallyGame game;

   @BeforeClass
   public static void startPaused()
   {
      game = Phone.startPaused();
   }

   @Test
   public void formatMoneyShowsTenTimesWithDotsPerThousand()
   {
      // formatMoney shows ten times its argument with a dot every three digits, so 12345 becomes
      // 123450, written 123.450$.
      assertEquals( "0$", game.formatMoney( 0 ) );
      assertEquals( "50$", game.formatMoney( 5 ) );
      assertEquals( "990$", game.formatMoney( 99 ) );
      assertEquals( "1.000$", game.formatMoney( 100 ) );
      assertEquals( "123.450$", game.formatMoney( 12345 ) );
      assertEquals( "1.000.000$", game.formatMoney( 100000 ) );
   }

   @Test
   public void formatTimeSplitsIntoThreeFields()
   {
      // The seconds split into hours, minutes and seconds, two digits each: 3725 is 1 h, 2 min, 5
      // s.
      assertEquals( "01:02:05", game.formatTime( 3725 ) );
      assertEquals( "00:00:59", game.formatTime( 59 ) );
      assertEquals( "00:01:00", game.formatTime( 60 ) );
   }

   @Test
   public void angleOfUsesTheLoadedTablesInEveryQuadrant()
   {
      // The table uses 256 steps per turn, scaled to 1024, so 64 is a quarter turn and index 266
      // repeats index 10.
      assertEquals( 1024, RallyGame.sinTable[ 64 ] );
      assertEquals( -1024, RallyGame.sinTable[ 192 ] );
      assertEquals( RallyGame.sinTable[ 10 ], RallyGame.sinTable[ 266 ] );

      // Each case is x, y and the expected angle; positive y points toward 64, and the eight
      // compass directions step by 32.
      int[][] cases = { { 5, 0, 0 }, { 3, 3, 32 }, { 0, 5, 64 }, { -3, 3, 96 }, { -5, 0, 128 },
                        { -3, -3, 160 }, { 0, -5, 192 }, { 3, -3, 224 } };

      for ( int[] c : cases ) assertEquals( c[ 0 ] + "," + c[ 1 ], c[ 2 ], RallyGame.angleOf( c[ 0 ], c[ 1 ] ) );
   }
}
