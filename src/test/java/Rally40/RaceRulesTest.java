package Rally40;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race's rules, called on the running game with its loop paused.
 */
public class RaceRulesTest
{
   private static RallyGame game;

   @BeforeClass
   public static void startPaused()
   {
      game = Phone.start( "memory" );
      game.paused = true;
      Phone.frames( 2 );
   }

   @Before
   public void freshProfile()
   {
      RallyGame.profileData = GameCanvas.profiles[ 0 ];
      java.util.Arrays.fill( RallyGame.profileData, 0 );
      RallyGame.profileData[ 3 ] = 5;
   }

   private static void start( int track )
   {
      RallyGame.trackIndex = track;
      game.startRace();
   }

   private static void put( Car car, int x, int y )
   {
      car.setPosition( ( x - car.width / 2 ) * 1024, ( y - car.height / 2 ) * 1024 );
   }

   private static boolean onRoad( int x, int y )
   {
      for ( int k = 0; k < RallyGame.zoneCount; ++k ) if ( game.inZone( RallyGame.trackZones[ k ], x, y ) ) return true;

      return false;
   }

   @Test
   public void everyTrackLoadsARoadLoopWithLanesAndPickupsOnIt()
   {
      for ( int t = 0; t < 10; ++t )
      {
         start( t );
         int zones = RallyGame.zoneCount;

         assertTrue( zones > 2 && zones < 99 );
         assertTrue( RallyGame.trackWidth >= 128 && RallyGame.trackHeight >= 128 );
         assertTrue( "tile 1 lies above tile 0", game.checkpointY( 1 ) < game.checkpointY( 0 ) );

         for ( int k = 0; k < zones; ++k )
         {
            short[] zone = RallyGame.trackZones[ k ];
            int next = ( k + 1 ) % zones;

            assertTrue( zone[ 0 ] >= 0 && zone[ 0 ] < 12 );
            assertTrue( zone[ 1 ] >= 0 && zone[ 1 ] + RallyGame.roadTiles.tileWidth( zone[ 0 ] ) <= RallyGame.trackWidth );
            assertTrue( zone[ 2 ] >= 0 && zone[ 2 ] + RallyGame.roadTiles.tileHeight( zone[ 0 ] ) <= RallyGame.trackHeight );
            assertFalse( game.checkpointX( k ) == game.checkpointX( next ) && game.checkpointY( k ) == game.checkpointY( next ) );
            assertTrue( "track " + t + " checkpoint " + k, game.inZone( zone, game.checkpointX( k ), game.checkpointY( k ) ) );

            for ( Car car : RallyGame.cars ) assertTrue( "track " + t + " lane point " + k, onRoad( car.route[ k ][ 0 ], car.route[ k ][ 1 ] ) );
         }

         for ( Car car : RallyGame.cars ) assertTrue( "track " + t + " start", onRoad( car.x(), car.y() ) );

         assertTrue( RallyGame.pickupCount > 2 );

         for ( int i = 1; i < RallyGame.pickupCount; ++i )
         {
            int tile = RallyGame.pickups[ i ][ 0 ] - 15;

            assertTrue( tile >= 0 && tile < RallyGame.tileBoxes[ RallyGame.currentParams[ 5 ] ].length );
         }
      }
   }

   @Test
   public void checkpointsInOrderCountLapsAndFinishThePlayer()
   {
      start( 0 );
      Car player = RallyGame.cars[ 0 ];
      int zones = RallyGame.zoneCount;
      int laps = RallyGame.currentParams[ 3 ];

      // Far from the target and from the last checkpoint: the wrong way.
      put( player, game.checkpointX( zones / 2 ), game.checkpointY( zones / 2 ) );
      assertEquals( 1, game.updateCheckpoint( player ) );
      assertEquals( 1, player.state[ 16 ] );

      for ( int lap = 1; lap <= laps; ++lap )
      {
         for ( int k = 1; k <= zones; ++k )
         {
            put( player, game.checkpointX( k % zones ), game.checkpointY( k % zones ) );
            assertEquals( 0, game.updateCheckpoint( player ) );
            assertEquals( ( k + 1 ) % zones, player.state[ 16 ] );
         }

         assertEquals( lap, player.state[ 22 ] );
         assertEquals( lap < laps, game.isThrottled( player ) );
      }

      assertEquals( "SON TUR!!!", RallyGame.message );
      assertEquals( laps * zones, player.state[ 19 ] );
      assertEquals( 1, player.state[ 31 ] );
      assertTrue( RallyGame.raceOver );
   }

   private static void crossLine( Car car, int up )
   {
      put( car, RallyGame.pickups[ 0 ][ 1 ] + 26, RallyGame.pickups[ 0 ][ 2 ] + 3 - up );
      car.state[ 31 ] = 1;
      RallyGame.raceOver = true;
   }

   @Test
   public void theLineCreditsOneFinisherAtATimeAndPaysByPlace()
   {
      start( 0 );
      Car player = RallyGame.cars[ 0 ];

      // Not past the line, or outside its span: not credited.
      crossLine( player, 0 );
      game.checkRaceEnd();
      put( player, RallyGame.pickups[ 0 ][ 1 ], RallyGame.pickups[ 0 ][ 2 ] - 10 );
      game.checkRaceEnd();
      assertEquals( 0, RallyGame.finishCount );

      // A rival further up goes first; the player is second.
      crossLine( RallyGame.cars[ 1 ], 20 );
      crossLine( player, 5 );
      game.checkRaceEnd();
      assertEquals( 1, RallyGame.finishCount );
      assertEquals( 1, player.state[ 31 ] );
      game.checkRaceEnd();
      assertEquals( 2, RallyGame.finishCount );
      assertEquals( 1, RallyGame.placings[ 0 ] );
      assertEquals( 5 + RallyGame.trackParams[ 0 ][ 2 ], RallyGame.profileData[ 3 ] );
      assertEquals( "2. OLDUNUZ!!", RallyGame.message );
      assertEquals( 0, RallyGame.profileData[ 7 ] );

      // First place pays the prize and marks the track won.
      start( 1 );
      crossLine( player, 5 );
      game.checkRaceEnd();
      assertEquals( 0, RallyGame.placings[ 0 ] );
      assertEquals( "KAZANDINIZ!!!", RallyGame.message );
      assertEquals( 5 + RallyGame.trackParams[ 0 ][ 2 ] + RallyGame.trackParams[ 1 ][ 1 ], RallyGame.profileData[ 3 ] );
      assertEquals( 2, RallyGame.profileData[ 7 ] );
      assertEquals( 0, RallyGame.awardLevel );

      // Third pays nothing.
      start( 0 );
      int money = RallyGame.profileData[ 3 ];
      crossLine( RallyGame.cars[ 1 ], 30 );
      crossLine( RallyGame.cars[ 2 ], 20 );
      crossLine( player, 5 );

      for ( int i = 0; i < 3; ++i ) game.checkRaceEnd();

      assertEquals( 2, RallyGame.placings[ 0 ] );
      assertEquals( "KAYBETT\u0130N\u0130Z!", RallyGame.message );
      assertEquals( 48, RallyGame.raceEndTimer );
      assertEquals( money, RallyGame.profileData[ 3 ] );
   }

   private static void win( int track )
   {
      start( track );
      crossLine( RallyGame.cars[ 0 ], 5 );
      game.checkRaceEnd();
   }

   @Test
   public void wonTracksPromoteAndAllTenMakeTheChampion()
   {
      RallyGame.profileData[ 7 ] = 7;
      win( 3 );
      assertEquals( 1, RallyGame.profileData[ 2 ] );
      assertEquals( 1, RallyGame.awardLevel );

      RallyGame.profileData[ 7 ] = 63;
      win( 6 );
      assertEquals( 2, RallyGame.profileData[ 2 ] );
      assertEquals( 1, RallyGame.awardLevel );

      RallyGame.profileData[ 7 ] = 511;
      win( 9 );
      assertEquals( 2, RallyGame.profileData[ 2 ] );
      assertEquals( 2, RallyGame.awardLevel );
   }

   @Test
   public void ranksByCheckpointsWithTiesToTheLowerIndex()
   {
      int[] passed = { 5, 9, 9, 2 };

      for ( int i = 0; i < 4; ++i ) RallyGame.cars[ i ].state[ 19 ] = passed[ i ];

      game.rankCars( 19 );
      assertArrayEquals( new byte[] { 2, 0, 1, 3 }, RallyGame.placings );
      assertArrayEquals( new byte[] { 1, 2, 0, 3 }, RallyGame.rankOrder );
   }
}
