/*
 * Checks the race rules by calling RallyGame's methods directly on one paused game that every test
 * shares. It covers track loading, checkpoint and lap counting, finish-line crediting and prize
 * money, and promotion by won tracks. It also covers ranking, pickup effects, car collisions and
 * bouncing off the track edge. Positions are given as car centres in pixels and stored in 1/1024
 * pixel units.
 */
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
      game = Phone.startPaused();
   }

   /**
    * Points the game at profile slot 0 and zeroes it, leaving the cash in profile[3] at 5; the
    * prize and cash assertions below add to that 5.
    */
   @Before
   public void freshProfile()
   {
      RallyGame.profileData = GameCanvas.profiles[ 0 ];
      java.util.Arrays.fill( RallyGame.profileData, 0 );
      RallyGame.profileData[ 3 ] = 5;
   }

   /**
    * Sets the track index before startRace, which loads that track's zones, lanes, pickups and
    * cars, as the next test checks.
    */
   private static void start( int track )
   {
      RallyGame.trackIndex = track;
      game.startRace();
   }

   private static void put( Car car, int x, int y )
   {
      // setPosition takes the top-left corner in 1/1024 pixel units, so the centre is shifted by
      // half the car's size and then scaled. For a car 20 wide put at x 100, that gives 90 × 1024
      // = 92160.
      car.setPosition( ( x - car.width / 2 ) * 1024, ( y - car.height / 2 ) * 1024 );
   }

   private static boolean onRoad( int x, int y )
   {
      // A point counts as on the road when it lies in any one of the loaded track zones.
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
            // Wraps so that the last zone is compared with zone 0, which closes the loop.
            int next = ( k + 1 ) % zones;

            // zone[0] is a road tile index from 0 to 11, and zone[1], zone[2] are its top-left
            // corner; with that tile's size, the tile must stay inside the track.
            assertTrue( zone[ 0 ] >= 0 && zone[ 0 ] < 12 );
            assertTrue( zone[ 1 ] >= 0 && zone[ 1 ] + RallyGame.roadTiles.tileWidth( zone[ 0 ] ) <= RallyGame.trackWidth );
            assertTrue( zone[ 2 ] >= 0 && zone[ 2 ] + RallyGame.roadTiles.tileHeight( zone[ 0 ] ) <= RallyGame.trackHeight );
            assertFalse( game.checkpointX( k ) == game.checkpointX( next ) && game.checkpointY( k ) == game.checkpointY( next ) );
            // Each zone's checkpoint must lie inside that zone, and each car's lane point k must
            // be on some zone of the road.
            assertTrue( "track " + t + " checkpoint " + k, game.inZone( zone, game.checkpointX( k ), game.checkpointY( k ) ) );

            for ( Car car : RallyGame.cars ) assertTrue( "track " + t + " lane point " + k, onRoad( car.route[ k ][ 0 ], car.route[ k ][ 1 ] ) );
         }

         for ( Car car : RallyGame.cars ) assertTrue( "track " + t + " start", onRoad( car.x(), car.y() ) );

         assertTrue( RallyGame.pickupCount > 2 );

         // Starts at 1 because pickups[0] holds the finish-line position that crossLine places
         // cars against; the other pickups store their tile as code minus 15.
         for ( int i = 1; i < RallyGame.pickupCount; ++i )
         {
            int tile = RallyGame.pickups[ i ][ 0 ] - 15;

            // The tile index must fit the tileBoxes set chosen by currentParams[5].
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
      // currentParams[3] is the loaded track's lap count and bounds the outer loop.
      int laps = RallyGame.currentParams[ 3 ];

      // Far from the target and from the last checkpoint: the wrong way.
      put( player, game.checkpointX( zones / 2 ), game.checkpointY( zones / 2 ) );
      // A return of 1 signals the wrong way, and the next-checkpoint target in state[16] stays 1.
      assertEquals( 1, game.updateCheckpoint( player ) );
      assertEquals( 1, player.state[ 16 ] );

      for ( int lap = 1; lap <= laps; ++lap )
      {
         for ( int k = 1; k <= zones; ++k )
         {
            // k runs up to zones, so the last step reaches checkpoint 0 again. With 12 zones, k =
            // 12 visits checkpoint 0 and sets the target to 1, completing a lap.
            put( player, game.checkpointX( k % zones ), game.checkpointY( k % zones ) );
            assertEquals( 0, game.updateCheckpoint( player ) );
            assertEquals( ( k + 1 ) % zones, player.state[ 16 ] );
         }

         // state[22] counts laps, and the car stops racing once that count equals the lap count.
         assertEquals( lap, player.state[ 22 ] );
         assertEquals( lap < laps, game.isRacing( player ) );
      }

      assertEquals( "SON TUR!!!", RallyGame.message );
      // state[19] totals the checkpoints passed over the whole race, and state[31] marks the car
      // as finished.
      assertEquals( laps * zones, player.state[ 19 ] );
      assertEquals( 1, player.state[ 31 ] );
      assertTrue( RallyGame.raceOver );
   }

   private static void crossLine( Car car, int up )
   {
      // Puts the car 26 pixels right of the line's x and 3 - up pixels below its y, marks it
      // finished and ends the race. With up = 5, the car sits 2 pixels above the line.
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
      // The first call credits only the rival, so finishCount is 1 while the player waits; the
      // second call credits the player.
      game.checkRaceEnd();
      assertEquals( 1, RallyGame.finishCount );
      assertEquals( 1, player.state[ 31 ] );
      game.checkRaceEnd();
      assertEquals( 2, RallyGame.finishCount );
      assertEquals( 1, RallyGame.placings[ 0 ] );
      // Second place adds trackParams[t][2] to the cash, so on track 0 the cash becomes 5 plus
      // that amount, and the won bits in profile[7] stay clear.
      assertEquals( 5 + RallyGame.trackParams[ 0 ][ 2 ], RallyGame.profileData[ 3 ] );
      assertEquals( "2. OLDUNUZ!!", RallyGame.message );
      assertEquals( 0, RallyGame.profileData[ 7 ] );

      // First place pays the prize and marks the track won.
      start( 1 );
      crossLine( player, 5 );
      game.checkRaceEnd();
      assertEquals( 0, RallyGame.placings[ 0 ] );
      assertEquals( "KAZANDINIZ!!!", RallyGame.message );
      // A win adds trackParams[t][1], so the cash now holds both prizes. It also sets bit t of
      // profile[7], here 1 << 1 = 2, and a single won track leaves awardLevel at 0.
      assertEquals( 5 + RallyGame.trackParams[ 0 ][ 2 ] + RallyGame.trackParams[ 1 ][ 1 ], RallyGame.profileData[ 3 ] );
      assertEquals( 2, RallyGame.profileData[ 7 ] );
      assertEquals( 0, RallyGame.awardLevel );

      // Third pays nothing.
      start( 0 );
      int money = RallyGame.profileData[ 3 ];
      crossLine( RallyGame.cars[ 1 ], 30 );
      crossLine( RallyGame.cars[ 2 ], 20 );
      crossLine( player, 5 );

      // Three calls credit the three cars in order of how far up they sit: 30, then 20, then the
      // player at 5.
      for ( int i = 0; i < 3; ++i ) game.checkRaceEnd();

      assertEquals( 2, RallyGame.placings[ 0 ] );
      assertEquals( "KAYBETT\u0130N\u0130Z!", RallyGame.message );
      assertEquals( 48, RallyGame.raceEndTimer );
      assertEquals( money, RallyGame.profileData[ 3 ] );
   }

   /**
    * Starts the track and credits the player first, which adds that track's bit to profile[7].
    */
   private static void win( int track )
   {
      start( track );
      crossLine( RallyGame.cars[ 0 ], 5 );
      game.checkRaceEnd();
   }

   @Test
   public void wonTracksPromoteAndAllTenMakeTheChampion()
   {
      // Bits 0–2 are set, so winning track 3 completes tracks 0–3 and lifts the rank in profile[2]
      // to 1.
      RallyGame.profileData[ 7 ] = 7;
      win( 3 );
      assertEquals( 1, RallyGame.profileData[ 2 ] );
      assertEquals( 1, RallyGame.awardLevel );

      // 63 marks tracks 0–5, so winning track 6 completes tracks 0–6 and raises the rank to 2.
      RallyGame.profileData[ 7 ] = 63;
      win( 6 );
      assertEquals( 2, RallyGame.profileData[ 2 ] );
      assertEquals( 1, RallyGame.awardLevel );

      // 511 marks tracks 0–8, so winning track 9 completes all ten (1023); that raises awardLevel
      // to 2 while the rank stays at 2.
      RallyGame.profileData[ 7 ] = 511;
      win( 9 );
      assertEquals( 2, RallyGame.profileData[ 2 ] );
      assertEquals( 2, RallyGame.awardLevel );
   }

   @Test
   public void ranksByCheckpointsWithTiesToTheLowerIndex()
   {
      // Cars 1 and 2 are tied at 9, and car 1, with the lower index, takes first place.
      int[] passed = { 5, 9, 9, 2 };

      for ( int i = 0; i < 4; ++i ) RallyGame.cars[ i ].state[ 19 ] = passed[ i ];

      // The argument picks which state slot to rank by, here checkpoints passed. placings gives
      // each car's place (car 0 is third, index 2), and rankOrder lists car indices from first to
      // last.
      game.rankCars( 19 );
      assertArrayEquals( new byte[] { 2, 0, 1, 3 }, RallyGame.placings );
      assertArrayEquals( new byte[] { 1, 2, 0, 3 }, RallyGame.rankOrder );
   }
   @Test
   public void pickupsSpinKickOrSlowTheCarOnThem()
   {
      start( 2 );
      Car car = RallyGame.cars[ 1 ];
      int effects = 0;

      for ( int i = 1; i < RallyGame.pickupCount; ++i )
      {
         short[] pickup = RallyGame.pickups[ i ];
         // Each pickup's effect is read from pickupEffects one past its tile index.
         int tile = pickup[ 0 ] - 15, effect = RallyGame.pickupEffects[ tile + 1 ];

         // The car is centred on the pickup, with speed state[0] = 2048 and state[1], state[2] and
         // state[30] cleared, so each effect is measured from the same start.
         put( car, pickup[ 1 ] + RallyGame.pickupTiles.tileWidth( tile ) / 2, pickup[ 2 ] + RallyGame.pickupTiles.tileHeight( tile ) / 2 );
         car.state[ 0 ] = 2048;
         car.state[ 1 ] = car.state[ 2 ] = car.state[ 30 ] = 0;
         game.applyPickups();
         effects |= 1 << effect;

         if ( effect == 1 || effect == 2 )
         {
            // Effects 1 and 2 reverse the speed and scale it by 338/1024, so 2048 becomes -676,
            // and they set state[30] to 2.
            assertEquals( -2048 * 338 / 1024, car.state[ 0 ] );
            assertEquals( 2, car.state[ 30 ] );
         }
         else if ( effect == 3 )
         {
            // Effect 3 sets state[2] to 10 and adds sinTable[74] to the speed.
            assertEquals( 10, car.state[ 2 ] );
            assertEquals( 2048 + RallyGame.sinTable[ 74 ], car.state[ 0 ] );
         }
         else
         {
            // Effect 4 scales the speed by 616/1024, taking 2048 to 1232, and effect 0 leaves it
            // at 2048.
            assertEquals( effect == 4 ? 2048 * 616 / 1024 : 2048, car.state[ 0 ] );
         }
      }

      assertEquals( "decoration, obstacle, kick and mud", 1 + 4 + 8 + 16, effects );
   }

   @Test
   public void touchingCarsArePushedApartAndFarOnesAreNot()
   {
      start( 0 );
      Car a = RallyGame.cars[ 1 ], b = RallyGame.cars[ 2 ];

      // At 60 pixels apart the circles don't touch, so collideCars returns false.
      put( a, 100, 100 );
      put( b, 160, 100 );
      game.updateCarCircles();
      assertFalse( game.collideCars( a, b ) );

      // At 2 pixels apart they overlap, and updateCarCircles runs again so collideCars tests the
      // new positions. After the call they are more than 2 apart, and the still car b has half of
      // a's 4096 speed.
      put( b, 102, 100 );
      a.state[ 0 ] = 4096;
      b.state[ 0 ] = 0;
      game.updateCarCircles();
      assertTrue( game.collideCars( a, b ) );
      assertTrue( b.x() - a.x() > 2 );
      assertEquals( 2048, b.state[ 0 ] );
   }

   @Test
   public void leavingTheTrackBouncesBack()
   {
      start( 0 );
      Car car = RallyGame.cars[ 1 ];

      // Centred 2 pixels from the left edge and moving at -4096, the car would leave the track.
      // moveCar keeps x at or above 0, turns the speed positive and sets state[30] to 1.
      put( car, 2, 100 );
      car.state[ 0 ] = -4096;
      car.state[ 1 ] = 0;
      car.state[ 2 ] = 128;
      car.state[ 13 ] = 0;
      game.moveCar( car );

      assertTrue( car.x() >= 0 );
      assertTrue( car.state[ 0 ] > 0 );
      assertEquals( 1, car.state[ 30 ] );
   }
}
