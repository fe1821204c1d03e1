/*
 * Runs a four-car top-down rally game with menus, profiles, a garage and races. tick is called
 * once per frame and dispatches on screen to one update method per screen. Screens 1 to 10 run
 * their init while screenDone[screen] is false, and setScreen clears the flag of the screen being
 * left, so coming back re-initialises it. Screen changes fade: beginFadeOut stores the next screen
 * id in fadeTarget, and the update method waits out waitTimer and then calls setScreen(fadeTarget,
 * true). Race physics keep each car's numbers in Car.state slots, in 1/1024 units with 256-step
 * angles looked up in sinTable, while profile progress lives in the shared profileData array that
 * saveData is called to store.
 */
package Rally40;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public class RallyGame extends GameCanvas {
   /**
    * While true, tick draws a prompt box and skips the screen update until anyKeyPressed reports a
    * key; beginWaitForKey sets it.
    */
   public static boolean waitingForKey = false;
   /**
    * Screen id dispatched by tick: 0 loading, 1 main menu, 2 profiles, 3 garage, 4 track choice, 5
    * race, 6 pause, 7 to 9 result kinds, 10 help.
    */
   public static int     screen      = 0;
   /**
    * Per-screen flag meaning the screen's init has run; each update method calls its init while
    * the flag is false, and setScreen with markDone clears the flag of the screen being left.
    */
   public static boolean screenDone[]= new boolean[16];

   /**
    * Indexed by drawFontText; every entry uses the proportional face (64), entries 0 to 2 are
    * plain and 3 to 5 bold, with size code 8 (small) or 0 (medium).
    */
   public static final Font fonts[] =
   { Font.getFont(64, 0, 8),
     Font.getFont(64, 0, 8), Font.getFont(64, 0, 0),
     Font.getFont(64, 1, 8),
     Font.getFont(64, 1, 8), Font.getFont(64, 1, 0) };

   /**
    * Drawn by every tick in font 3 at the top left, in a colour that cycles through carColors with
    * frameCount.
    */
   public static String statusText  = "";

   /**
    * Sine in units of 1024 over a 256-step circle, filled by loadSinTable; the 64 extra entries
    * repeat the first quarter so sinTable[64 + a] gives the cosine for any a from 0 to 255.
    */
   public static final short  sinTable[] = new short[320];
   /**
    * 65 angle values read after the sine bytes, indexed by angleOf with the absolute cosine scaled
    * to 0..64.
    */
   public final static byte   arcTable[] = new byte[65];
   /**
    * Advanced by nextRandom, which tick also calls once per frame, so every draw depends on how
    * many frames have passed.
    */
   public static long         randomSeed = System.currentTimeMillis();

   /**
    * Positive while fading out, holding the screen id to switch to; negative while fading in; zero
    * when no fade is drawn.
    */
   public static int          fadeTarget       = 0;
   /**
    * Width of each black bar that tick draws every 8 units; 8 covers the area fully.
    */
   public static int          fadeLevel        = 0;
   /**
    * Set to 5 by both fade starts; screen updates count it down before they react to fadeTarget or
    * input.
    */
   public static int          waitTimer        = 0;

   // Assets
   public static int          startTileId;
   /**
    * Road tile sheet cut by roadBoxes; the tile ids in trackZones index it.
    */
   public static Car          roadTiles;
   /**
    * Car 0 is the player and cars 1 to 3 are rivals steered by updateSteering; initGame builds all
    * four once.
    */
   public static Car cars[] = new Car[4];
   /**
    * pickupTiles is refilled for each track with the tileset named by currentParams[5].
    */
   public static Car          icons, pickupTiles;
   public static Car          ranks, prizes;
   /**
    * Two strips of track pictures, each holding half of trackNames; with ten names, track t is
    * frame t % 5 of strip t / 5.
    */
   public static Car[]        trackImages      = new Car[2];
   /**
    * Strip that holds the current track; it is also drawn scaled as the race minimap.
    */
   public static Car          currentTrack;

   // Race State
   public static int          raceEndTimer;
   /**
    * Ticks left before cars get controls; updateRace shows 3, 2 and 1 at 36, 24 and 12 and the
    * start message at 0.
    */
   public static int          startCountdown;
   /**
    * Ticks for which message is still drawn.
    */
   public static int          messageTimer;
   public static String       message        = "";
   /**
    * Per car, three circles {x, y, radius} rebuilt by updateCarCircles each race tick: the centre
    * with radius 2 and points 4 ahead and behind with radius 1.
    */
   public static int          carCircles[][][] = new int[4][3][3];

   // Cheats
   public static boolean      unlocked = false;

   // Race Data
   public static int          raceTime;
   /**
    * Bit i is set while car i still races; startRace sets bits 0 to 3 and deactivateCar clears a
    * car's bit when it completes its laps.
    */
   public static int          activeCars;
   /**
    * Entry fee of the shown track, set by updateTrackChoice and taken when the race is joined.
    */
   public static int          price;
   /**
    * Cars counted across the line by checkRaceEnd; its value when the player crosses gives the
    * player's place.
    */
   public static int          finishCount;
   /**
    * When true, the next setScreen stores the profile through saveData after raising money to at
    * least 1.
    */
   public static boolean      chargePending;
   /**
    * Set once any car completes its last lap; from then on updateRace calls checkRaceEnd each
    * tick.
    */
   public static boolean      raceOver;

   // Constants
   public static final String trackNames[] =
   { "\u00c7E\u015eME", "M\u00dcN\u0130H", "TORONTO", "TR\u0130POL\u0130S",
     "HELS\u0130NK\u0130", "LYON", "RABAT", "DAKKAR", "PETERSBURG", "JAKARTA" };

   /**
    * Indexed [car type][part level]; setCarParts copies column 0 to state[4] (top speed), 1 to
    * state[5] (speed where acceleration switches), 2 and 3 to state[6] and state[7] (the two
    * accelerations), 4 to state[8] (brake drag) and 5 to state[9] (grip).
    */
   public static final short  partTable[][][] = new short[][][]
   { { { 10240, 8192, 800, 300, 400, 700 },
       { 11264, 9216, 1000, 350, 600, 850 },
       { 12288, 10240, 1200, 400, 800, 1000 } },
     { { 11264, 9216, 1100, 350, 600, 900 },
       { 12288, 10240, 1300, 400, 800, 1200 },
       { 13312, 11264, 1500, 450, 1000, 1400 } },
     { { 12288, 10240, 1250, 400, 800, 1250 },
       { 13312, 11264, 1500, 450, 1000, 1500 },
       { 14336, 12288, 1750, 500, 1200, 1750 } },
     { { 13312, 11264, 1600, 450, 1000, 1600 },
       { 14336, 12288, 1800, 500, 1200, 1800 },
       { 15360, 12288, 2000, 525, 1400, 2000 } } };

   /**
    * Heading steps a car turns per tick, by car type.
    */
   public static final byte   steerSteps[]              = { 7, 8, 9, 10 };
   /**
    * Shop price of each car type, compared against the money in profileData[3].
    */
   public static final short  carPrices[]               =
   { 0, 300, 3000, 30000 };
   /**
    * Indexed [owned car][current level 0 or 1][part: 0 engine, 1 brake, 2 tyres]; level 2 is the
    * top and has no price.
    */
   public static final short  upgradePrices[][][]       = new short[][][]
   { { { 25, 10, 15 }, { 75, 30, 45 } },
     { { 250, 100, 150 }, { 750, 300, 450 } },
     { { 2500, 1000, 1500 }, { 7500, 3000, 4500 } },
     { { 5000, 2000, 3000 }, { 15000, 6000, 9000 } } };
   /**
    * One row per track: 0 entry fee, 1 first prize, 2 second prize (a first prize of 0 marks a
    * title track), 3 laps, 4 background colour, 5 tileset, 6 rolling drag, then rival skill values
    * read by setOpponentParts from column 7.
    */
   public static final int    trackParams[][]           =
   { { 0, 5, 3, 3, 0x5C9800, 0, 200, 0, 0, 0, 0 },
     { 4, 20, 10, 3, 0x5C9800, 0, 200, 25, 60, 30, 40 },
     { 10, 50, 25, 3, 0xCCCEFB, 2, 200, 80, 50, 60, 45 },
     { 40, 200, 100, 3, 0xC86429, 1, 200, 65, 75, 85, 90 },
     { 100, 500, 250, 3, 0xCCCEFB, 2, 200, 95, 70, 88, 100 },
     { 400, 2000, 1000, 3, 0x5C9800, 0, 200, 110, 90, 120, 80 },
     { 1000, 5000, 2500, 4, 0xC86429, 1, 200, 130, 100, 125, 140 },
     { 4000, 20000, 10000, 3, 0xC86429, 1, 200, 170, 140, 150, 130 },
     { 10000, 0, 0, 4, 0xCCCEFB, 2, 200, 200, 150, 175, 180 },
     { 30000, 0, 0, 4, 0x5C9800, 0, 200, 230, 200, 210, 220 } };
   /**
    * Row of trackParams for the loaded track, set by loadTrack.
    */
   public static int[]        currentParams;
   public static final byte permutations3[][] =
   { { 1, 2, 3 }, { 1, 3, 2 }, { 2, 1, 3 },
     { 2, 3, 1 }, { 3, 2, 1 }, { 3, 1, 2 } };

   /**
    * Each row orders 0..3 with no repeats; loadTrack uses one row to give each car a different
    * lane offset.
    */
   public static final byte   permutations4[][] =
   { { 1, 2, 3, 0 }, { 2, 0, 3, 1 }, { 0, 1, 3, 2 }, { 2, 1, 0, 3 },
     { 3, 2, 1, 0 }, { 0, 2, 1, 3 }, { 1, 3, 0, 2 } };
   /**
    * Eight rows, so nextRandom() & 7 can pick any; setOpponentParts adds perm[i] to a driveTable
    * row.
    */
   public static final byte   permutations5[][] =
   { { 4, 0, 2, 3, 1 }, { 0, 1, 4, 3, 2 }, { 2, 4, 1, 0, 3 },
     { 3, 2, 1, 0, 4 }, { 1, 4, 0, 3, 2 }, { 0, 1, 3, 4, 2 },
     { 0, 3, 1, 2, 4 }, { 3, 4, 0, 1, 2 } };

   /**
    * Source rectangles of the 12 road tiles as two corners; tile ids 0 to 11 index both this and
    * boxStart.
    */
   public static final short  roadBoxes[][] =
   { { 0, 0, 51, 42 }, { 102, 0, 144, 50 }, { 144, 0, 185, 52 },
     { 51, 0, 102, 42 }, { 0, 42, 51, 82 }, { 103, 52, 144, 102 },
     { 144, 52, 186, 103 }, { 50, 42, 102, 83 }, { 185, 54, 240, 109 },
     { 185, 0, 240, 54 }, { 0, 83, 48, 103 }, { 240, 0, 260, 48 } };
   /**
    * Pickup tile rectangles per tileset, passed to loadTiles by loadTrack.
    */
   public static final short  tileBoxes[][][] =
   { { { 0, 0, 24, 28 }, { 24, 0, 48, 40 }, { 48, 0, 70, 24 },
       { 0, 28, 12, 72 }, { 12, 28, 22, 38 }, { 12, 40, 28, 52 },
       { 48, 27, 62, 40 }, { 62, 26, 74, 40 }, { 30, 40, 74, 52 },
       { 13, 52, 29, 70 }, { 30, 52, 56, 78 }, { 57, 52, 76, 83 } },
     { { 0, 0, 27, 26 }, { 29, 0, 50, 22 }, { 52, 0, 72, 38 },
       { 73, 0, 89, 37 }, { 0, 28, 14, 40 }, { 17, 28, 34, 40 },
       { 35, 23, 48, 37 }, { 0, 42, 35, 59 }, { 36, 40, 58, 62 },
       { 59, 42, 82, 62 }, { 85, 41, 93, 51 }, { 84, 52, 94, 62 } },
     { { 0, 0, 38, 42 }, { 38, 0, 58, 42 }, { 58, 0, 98, 19 },
       { 58, 20, 85, 48 }, { 86, 20, 96, 32 }, { 86, 32, 98, 42 },
       { 0, 42, 20, 63 }, { 20, 42, 42, 66 }, { 43, 48, 65, 66 } } };
   /**
    * Track size taken from the last trackZones record; moveCar keeps cars inside it and
    * clampCamera keeps the view inside it.
    */
   public static int          trackWidth;
   public static int          trackHeight;
   /**
    * Tile t owns collisionBoxes from boxStart[t] up to but not including boxStart[t + 1]; tile 8,
    * for example, owns entries 24 to 28.
    */
   public static byte         boxStart[]        =
   { 0, 3, 6, 9, 12, 15, 18, 21, 24, 29, 34, 35, 36 };
   /**
    * Drivable rectangles {x1, y1, x2, y2} relative to the tile's corner, half open on the right
    * and bottom edges, as inZone tests them.
    */
   public static byte         collisionBoxes[][]  =
   { { 2, 26, 49, 42 }, { 6, 13, 43, 26 }, { 11, 3, 32, 16 },
     { 28, 1, 42, 50 }, { 14, 4, 29, 40, }, { 2, 10, 16, 30 },
     { 0, 0, 14, 50 }, { 12, 1, 26, 41 }, { 24, 6, 40, 31 },
     { 0, 25, 50, 42 }, { 11, 12, 48, 26 }, { 14, 3, 44, 14 },
     { 0, 0, 50, 16 }, { 1, 14, 42, 27 }, { 8, 24, 34, 40 },
     { 28, 0, 42, 52 }, { 15, 10, 32, 48 }, { 3, 20, 18, 42 },
     { 0, 0, 16, 52 }, { 16, 9, 30, 48 }, { 22, 18, 40, 44 },
     { 0, 0, 51, 18 }, { 10, 16, 48, 30 }, { 20, 27, 42, 40 },
     { 0, 20, 54, 36 }, { 14, 8, 50, 22 }, { 22, 0, 44, 10 },
     { 4, 34, 38, 45 }, { 12, 42, 37, 54 }, { 0, 20, 54, 40 },
     { 2, 8, 42, 22 }, { 12, 0, 32, 10 }, { 18, 37, 46, 47 },
     { 24, 46, 42, 54 }, { 0, 0, 48, 20 }, { 0, 0, 20, 48 } };
   /**
    * Per tileset, the effect code of each pickup kind, indexed by kind minus 14; applyPickups acts
    * on codes 1 to 4 and drawPickups picks draw order by code.
    */
   public static final byte   tileEffects[][]  =
   { { 0, 2, 0, 1, 1, 2, 2, 2, 3, 1, 1, 2, 1 },
     { 0, 1, 3, 2, 1, 4, 2, 1, 1, 1, 1, 2, 1 },
     { 0, 2, 0, 0, 1, 3, 4, 1, 1, 4 } };
   /**
    * Centre of each road zone tile, filled by loadTrack; all cars follow these in zone order.
    */
   public static short        checkpoints[][]  = new short[ 100 ][ 2 ];
   /**
    * {tile, x, y} records from map chunk 1; the record after the last zone holds the track width
    * and height instead.
    */
   public static short        trackZones[][]   = new short[ 100 ][ 3 ];
   /**
    * {kind, x, y} records from map chunk 2; loadTrack overwrites record 0 with the start line, so
    * the loops over pickups start at 1.
    */
   public static short        pickups[][]             = new short[ 100 ][ 3 ];
   public static byte[]       pickupEffects;
   public static int          zoneCount;
   public static int          pickupCount;
   public static int          checkpointCount;
   public static int          trackIndex;
   public static int          highestWonTrack;

   /**
    * Distance within which the player reaches a checkpoint; also the largest ring of the wrong-way
    * marker.
    */
   public static final int   checkpointRadius = screenX( 68 );
   /**
    * All six unordered pairs of the four cars, for resolveCarPairs.
    */
   public static final byte   carPairs[][]  =
   { { 0, 1 }, { 1, 2 }, { 2, 0 }, { 0, 3 }, { 3, 1 }, { 2, 3 } };
   /**
    * The first four colour the cars on the minimap and the rank strip; the whole list cycles the
    * status text colour.
    */
   public static final int    carColors[]  =
   { 0xFF00FF00, 0xFFFF0000, 0xFF0000FF, 0xFFCC00CC, 0xFFFFFF00,
     0xFF00FFFF, 0xFF990099, 0xFF009900, 0xFF440099, 0x55002233,
     0xFF886600, 0xFFFF00FF };
   /**
    * placings[i] is car i's place counted from 0; checkRaceEnd overwrites placings[0] with the
    * player's finishing place.
    */
   public static byte      placings[] = new byte[ 4 ];
   /**
    * Inverse of placings: rankOrder[p] is the car in place p.
    */
   public static byte      rankOrder[]   = new byte[ 4 ];
   /**
    * Reused by formatTime; only the digit pairs are rewritten, so the colons stay.
    */
   private static StringBuffer timeBuffer  = new StringBuffer( "00:00:00" );
   /**
    * Reused by formatMoney, which sets its length on each call.
    */
   private static StringBuffer moneyBuffer = new StringBuffer( "999.999.999.999" );

   /**
    * {engine, brake, tyres} levels; setOpponentParts picks row level / 6 plus an offset of 0 to 4.
    */
   public final static byte[][] driveTable =
   { { 0, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 0, 2, 0 },
     { 1, 0, 0 }, { 0, 1, 1 }, { 1, 1, 0 }, { 1, 1, 1 },
     { 0, 0, 2 }, { 2, 0, 0 }, { 0, 1, 2 }, { 1, 1, 2 },
     { 2, 1, 1 }, { 2, 1, 2 }, { 2, 0, 0 }, { 1, 1, 2 },
     { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 },
     { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 },
     { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 },
     { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 2 },
     { 2, 2, 2 } };

   public int                 frameIndex = 0, lastSeen = 0,
              pendingDirection          = 0;

   // Help Screen State
   public static int          menuScroll;
   /**
    * Sound resources loaded by loadAssets in this order.
    */
   public static final String eventNames[] =
   { "click2", "start", "finish", "new", "choose", "click", "click1" };

   // Menu Navigation State
   public static int itemCount    = 0, selectedItem = 0, itemWidth = 0,
         itemHeight                    = 0;
   /**
    * Per menu item: screen x, screen y and image frame; at most 8 items fit.
    */
   public static short itemPos[][]  = new short[ 8 ][ 4 ];
   public static String itemLabels[] = new String[ 8 ];
   public static Object itemImages[]            = new Object[ 8 ];
   /**
    * Entry 0 holds idx << 2 plus the kind (0 text box, 1 image); entries 1 to 4 are the items
    * reached by up, down, left and right, or -1 for none.
    */
   public static byte itemLinks[][] = new byte[ 8 ][ 8 ];

   // Unlock Code Sequence
   public final byte unlockCode[] =
   { 7, 2, 7, 7, 7, 2, 9, 9, 9, 9, 4, 4, 4, 8 };
   /**
    * Digits of unlockCode matched so far, and ticks left for the unlock message to blink.
    */
   public int        codeIndex    = 0, unlockTimer = 0;

   // Profile State
   public static int     profileState  = 0,
              nameStage, nameCursor, nameFlag,
              selectedProfile = 0;
   /**
    * The selected profile's array: 0 icon, 1 car owned, 2 rank, 3 money, 4 to 6 engine, brake and
    * tyre levels, 7 bit mask of tracks won.
    */
   public static int[] profileData;

   // Garage State
   public static int garageMode = 0, selectedCar = 0, carSprite = -1;

   // Option Labels and Pause Menu State
   public static final String soundLabels[]     =
   { "SES KAPALI", "SES AÇIK" },
               autoThrottleLabels[] = { "OTOHIZ KAPALI", "OTOHIZ AÇIK" };
   /**
    * Pause menu choice 0 to 3, shown with itemLabels[menuPick + 2].
    */
   public static int          menuPick;
   /**
    * True while the pause menu shows the yes and no buttons of the quit question.
    */
   public static boolean      confirmMode;

   // Result State and Font
   public static int          awardLevel, fontImage;

   /**
    * Makes the following ticks show the key prompt instead of updating the screen.
    */
   public void beginWaitForKey()
   {
      waitingForKey = true;
      playClick();
   }

   /**
    * Builds the four cars once, with route and state arrays sized for 100 checkpoints and 40 state
    * slots, then starts on the loading screen; the sine table must be loaded here because all race
    * physics index it.
    */
   public void initGame()
   {
      unloadAll();
      loadSinTable();
      initSound();

      for ( int i = 0; i < 4; ++i )
      {
         cars[ i ] = new Car( "game_cars", 2, 16 );
         cars[ i ].route = new short[ 100 ][ 2 ];
         cars[ i ].state = new int[ 40 ];
         cars[ i ].index = i;
      }

      setScreen( 0, false );
   }

   public void tick()
   {
      if ( paused ) return;

      // Advanced every frame, even while waiting for a key.
      nextRandom();

      if ( waitingForKey )
      {
         fillBox( 10, 94, 156, 20, 0xFFFFFFFF );
         drawBox( 10, 94, 156, 20, 0 );
         drawTextAt( "B\u0130R TU\u015eA BASIN...", 88, 104, 0, 12 );

         // The prompt stays and nothing else updates until a key comes.
         if ( !anyKeyPressed() ) return;

         waitingForKey = false;
      }

      switch ( screen )
      {
         case 0:
            loadAssets();
            break;
         case 1:
            updateMainMenu();
            break;
         case 2:
            updateProfiles();
            break;
         case 3:
            updateGarage();
            break;
         case 4:
            updateTrackChoice();
            break;
         case 5:
            updateRace();
            break;
         case 6:
            updatePauseMenu();
            break;
         case 7:
            updateResult( 0 );
            break;
         case 8:
            updateResult( 1 );
            break;
         case 9:
            updateResult( 2 );
            break;
         case 10:
            updateHelp();
      }

      // Fade bars are drawn over whatever the screen drew this tick.
      if ( fadeTarget != 0 )
      {
         graphics.setColor( 0xFF000000 );

         for ( int i = 0; i < 128; i += 8 )
            graphics.fillRect( i, 0, fadeLevel, 128 );

         // A fade out widens the bars by 4 to the full width 8 in two ticks; a fade in narrows
         // them from 8 and ends once the level drops below 0, going 8, 4, 0 and then -4, which
         // clears fadeTarget.
         if ( fadeTarget > 0 )
         {
            fadeLevel += 4;

            if ( fadeLevel > 8 ) fadeLevel = 8;
         }
         else
         {
            fadeLevel -= 4;

            if ( fadeLevel < 0 )
            {
               fadeTarget = 0;
            }
         }
      }

      // Entering the pause menu skips markDone, so screenDone[5] stays true and resuming continues
      // the same race.
      if ( otherKey() || back() )
      {
         playClick();

         if ( screen == 5 ) setScreen( 6, false );
      }

      graphics.setColor( carColors[ frameCount % carColors.length ] );
      drawFontText( 3, statusText, 2, 2, 0 );
   }

   /**
    * The negated target only marks a fade in; screens act only on a positive fadeTarget.
    */
   public void beginFadeIn( int target )
   {
      fadeLevel = 8;

      fadeTarget = -target;

      waitTimer = 5;
   }

   /**
    * target is the screen id that the current update method passes to setScreen once waitTimer has
    * run down.
    */
   public void beginFadeOut( int target )
   {
      fadeLevel = 0;

      fadeTarget = target;

      waitTimer = 5;
   }

   public void setScreen( int screenId, boolean markDone )
   {

      // Clears the flag of the screen being left, not of the new one, so the old screen's init
      // runs again the next time it is entered.
      if ( markDone )
      {
         screenDone[ screen ] = false;
      }

      screen = screenId;

      // Money is kept at least 1 before the save.
      if ( chargePending )
      {
         if ( profileData[ 3 ] < 1 ) profileData[ 3 ] = 1;

         saveData( false );

         chargePending = false;
      }

      unloadAll();
   }

   /**
    * Uses the platform fonts, unlike drawTextAt, which draws from the bitmap font image.
    */
   public static void drawFontText( int font, String text, int x, int y, int anchor )
   {
      graphics.setFont( fonts[ font ] );
      graphics.drawString( text, screenX( x ), screenY( y ), anchor );
   }

   public static void fillBox( int x, int y, int width, int height, int color )
   {
      graphics.setColor( color );
      graphics.fillRect( screenX( x ), screenY( y ), screenX( width ), screenY( height ) );
   }

   public static void drawBox( int x, int y, int width, int height, int color )
   {
      graphics.setColor( color );
      graphics.drawRect( screenX( x ), screenY( y ), screenX( width ), screenY( height ) );
   }

   /**
    * Only the position goes through screenX and screenY; width and height are used as given, for
    * sizes already in device pixels such as a sprite's.
    */
   public static void drawBoxSized( int x, int y, int width, int height, int color )
   {
      graphics.setColor( color );
      graphics.drawRect( screenX( x ), screenY( y ), width, height );
   }

   public static void drawNamedImage( String resourceName, int x, int y )
   {
      graphics.drawImage( getImage( resourceName ), screenX( x ), screenY( y ), 0 );
   }

   /**
    * Reads 128 sine bytes and then the arc table from one resource stream; read errors are
    * absorbed, so the tables may hold fill values but the method always returns.
    */
   public static void loadSinTable()
   {
      DataInputStream dataInputStream = new DataInputStream( midlet.getClass().getResourceAsStream( "/data/sincos.bin" ) );
      int value;

      for ( int i = 0; i < 128; ++i )
      {

         try
         {
            // Each byte is scaled to 0..1024, the second half of the circle is the negated first
            // half, and the first 64 values are copied past 255 for cosine lookups; a failed read
            // stores -1 in the first half and 1 in the second.
            value = ( 0xFF & dataInputStream.readByte() ) * 1024 / 255;
         }
         catch ( Exception exception )
         {
            value = -1;
         }

         sinTable[ i ] = (short) value;
         sinTable[ i + 128 ] = (short) -value;
         if ( i < 64 ) sinTable[ i + 256 ] = (short) value;
      }

      try
      {
         // The arc table follows the 128 sine bytes in the same stream.
         dataInputStream.read( arcTable );
      }
      catch ( Exception exception )
      {
      }

      try
      {
         dataInputStream.close();
      }
      catch ( Exception exception )
      {
      }
   }

   /**
    * Multiplies the seed by 19 modulo 511, so results lie in 0 to 510; a seed of 100, for example,
    * becomes 1900 % 511 = 367.
    */
   public static int nextRandom()
   {
      randomSeed = randomSeed * 19L % 511L;
      int n = (int) randomSeed;

      if ( n < 0 ) return -n;

      return n;
   }

   /**
    * Returns the direction of (dx, dy) as 0..255, 64 per quarter turn. The ratio 1024 * dx² / (dx²
    * + dy²) comes back from sqrtApprox as 1024 times |cos|, so n / 16 indexes arcTable from 0 to
    * 64. The vector must not be (0, 0), since dx * dx + dy * dy is the divisor.
    */
   public static int angleOf( int dx, int dy )
   {
      int n = sqrtApprox( 1024 * ( dx * dx ) / ( dx * dx + dy * dy ) );
      int angle = arcTable[ n / 16 ];

      // Picks the quadrant from the signs; straight down (dx 0, dy above 0) is 64. For example, a
      // result of 0 from the last branch comes back as 0, not 256, because of the mask.
      if ( dx * dy > 0 || dx == 0 && dy > 0 )
      {
         if ( dx >= 0 ) return angle;
         else return 128 + angle;
      }
      else
      {
         if ( dx < 0 ) return 128 - angle;
         else return ( 256 - angle & 0xFF );
      }
   }

   /**
    * Returns about 32 times the square root of v (the root of v * 1024) using eight Newton steps
    * started from v; v = 1024 starts at its fixed point and returns 1024. This makes
    * sqrtApprox((x² + y²) / 1024) the plain vector length. Zero returns before any division.
    */
   public static int sqrtApprox( int v )
   {

      int u = v << 10, sqr;

      if ( v == 0 ) return 0;

      sqr =   v + u / v >> 1;
      sqr = sqr + u / sqr >> 1;
      sqr = sqr + u / sqr >> 1;
      sqr = sqr + u / sqr >> 1;
      sqr = sqr + u / sqr >> 1;
      sqr = sqr + u / sqr >> 1;
      sqr = sqr + u / sqr >> 1;
      sqr = sqr + u / sqr >> 1;

      return sqr;
   }

   public final static int sign( int x )
   {
      if ( x < 0 )
         return -1;
      else if ( x > 0 )
         return 1;
      else
         return 0;
   }

   /**
    * Signed turn from from to to on the 256-step circle; when the two lie in different halves it
    * takes the shorter way, so 250 to 5 gives 11 and 5 to 250 gives -11, while two angles in the
    * same half give the plain difference.
    */
   public static int angleDiff( int from, int to )
   {
      if ( from < 128 && to < 128 || from > 127 && to > 127 )
      {
         return to - from;
      }
      else if ( from < 128 && to > 127 )
      {
         int x = 256 - to + from;

         if ( x < 128 ) return -x;
         else return 256 - x;
      }
      else
      {
         int x = 256 - from + to;

         if ( x < 127 ) return x;
         else return x - 256;
      }
   }

   /**
    * Brings any angle into 0..255 by whole turns; -10 becomes 246 and 300 becomes 44.
    */
   public static int wrapAngle( int angle )
   {
      if ( angle < 0 )
      {
         for ( ; angle < 0; angle += 256 ) ;
      }
      else if ( angle > 255 )
      {
         for ( ; angle > 255; angle -= 256 ) ;
      }

      return angle;
   }

   /**
    * Two bytes, low byte first; a read failure gives -1.
    */
   public short readShort( DataInputStream stream )
   {
      try
      {
         int lo = stream.readByte() & 0xFF;
         int hi = stream.readByte() & 0xFF;
         return (short) ( lo | hi << 8 );
      }
      catch ( Exception exception )
      {
         return -1;
      }
   }

   /**
    * Reads a count and then count short triples from /data/map<track>_<chunk>.bin into output,
    * which must have room for count rows; any exception ends the game through exitGame and returns
    * -1.
    */
   public int loadZones( int chunk, short[][] output )
   {
      String path = "/data/map" + trackIndex + "_" + chunk + ".bin";
      DataInputStream dataInputStream = new DataInputStream( midlet.getClass().getResourceAsStream( path ) );

      try
      {
         int count = readShort( dataInputStream );

         for ( int i = 0; i < count; ++i )
         {
            for ( int j = 0; j < 3; ++j )
            {
               output[ i ][ j ] = readShort( dataInputStream );
            }
         }

         dataInputStream.close();
         return count;
      }
      catch ( Exception exception )
      {
         exitGame();
         return -1;
      }
   }

   /**
    * Needs the cars and roadTiles to exist already, since it reads tile sizes and writes every
    * car's route.
    */
   public void loadTrack( int trackId )
   {
      trackIndex = trackId;
      currentParams = trackParams[ trackId ];

      pickupTiles.loadTiles( "tileset" + currentParams[ 5 ], tileBoxes[ currentParams[ 5 ] ] );
      loadRaceImages();

      // The last record read is the track size, not a zone, hence the minus one; a file with 31
      // records gives 30 zones, with width and height taken from record 30.
      zoneCount = loadZones( 1, trackZones ) - 1;
      pickupCount = loadZones( 2, pickups );
      pickupEffects = tileEffects[ currentParams[ 5 ] ];
      trackWidth = trackZones[ zoneCount ][ 1 ];
      trackHeight = trackZones[ zoneCount ][ 2 ];
      checkpointCount = zoneCount;

      // Record 0 becomes the start line: kind 14, a 52-wide start tile centred over zone 0's tile
      // and placed at its vertical middle, replacing whatever the file held there.
      pickups[ 0 ][ 0 ] = 14;
      pickups[ 0 ][ 1 ] = (short) ( trackZones[ 0 ][ 1 ] - ( 52 - roadTiles.tileWidth( trackZones[ 0 ][ 0 ] ) ) / 2 );
      pickups[ 0 ][ 2 ] = (short) ( trackZones[ 0 ][ 2 ] + roadTiles.tileHeight( trackZones[ 0 ][ 0 ] ) / 2 );

      // Checkpoint k is the centre of zone k's tile; a tile at (100, 40) of size 50 by 42, for
      // example, gives (125, 61).
      for ( int k = 0; k < zoneCount; ++k )
      {
         int width = roadTiles.tileWidth( trackZones[ k ][ 0 ] );
         int height = roadTiles.tileHeight( trackZones[ k ][ 0 ] );
         checkpoints[ k ][ 0 ] = (short) ( trackZones[ k ][ 1 ] + width / 2 );
         checkpoints[ k ][ 1 ] = (short) ( trackZones[ k ][ 2 ] + height / 2 );
      }

      byte[] perm = permutations4[ nextRandom() % permutations4.length ];

      // perm[l] in 0..3 maps to lane offsets 8 * (-3 + 2p) / 2 = -12, -4, 4 or 12, and a row never
      // repeats a value, so the four cars drive four parallel lines.
      for ( int l = 0; l < 4; ++l )
      {
         int offset = 8 * ( -3 + perm[ l ] * 2 ) / 2;
         offsetRoute( cars[ l ].route, offset );
      }
   }

   public int checkpointX( int index )
   {
      return checkpoints[ index ][ 0 ];
   }

   public int checkpointY( int index )
   {
      return checkpoints[ index ][ 1 ];
   }

   /**
    * Shifts each checkpoint sideways by offset along the normal of the leg to the next checkpoint,
    * with the last leg wrapping to checkpoint 0. Adding 64 turns the leg direction a quarter turn,
    * and the shift stays multiplied by 1024 until the division so small offsets are not lost.
    * checkpointCount and checkpoints must already be filled.
    */
   public void offsetRoute( short[][] routePolyline, int offset )
   {
      for ( int i = 0; i < checkpointCount; ++i )
      {
         int next = ( i + 1 ) % checkpointCount;
         int angle = wrapAngle( angleOf( checkpointX( next ) - checkpointX( i ), checkpointY( next ) - checkpointY( i ) ) + 64 );
         short perpX = sinTable[ 64 + angle ];
         short perpY = sinTable[ angle ];
         routePolyline[ i ][ 0 ] = (short) ( ( checkpointX( i ) * 1024 + offset * perpX ) / 1024 );
         routePolyline[ i ][ 1 ] = (short) ( ( checkpointY( i ) * 1024 + offset * perpY ) / 1024 );
      }
   }

   /**
    * Used when a car leaves the track area: scaleState gets -512 for velocity slots 0 and 1, and
    * state[30] = 1 makes updateSteering brake a rival until it faces its target again.
    */
   public void spinOut( Car car )
   {
      car.scaleState( 0, 1, -512 );

      car.state[ 30 ] = 1;
   }


   // Whether the car still takes part in the race
   public boolean isRacing( Car car )
   {
      return ( activeCars & 1 << car.index ) != 0;
   }

   // Removes the car from the set of racing cars
   public void deactivateCar( Car car )
   {
      activeCars &= ~( 1 << car.index );
   }

   // Whether the point lies on one of the collision boxes of the zone's tile
   public boolean inZone( short[] zone, int x, int y )
   {
      int dx = x - zone[ 1 ];
      int dy = y - zone[ 2 ];

      int width = roadTiles.tileWidth( zone[ 0 ] );
      int height = roadTiles.tileHeight( zone[ 0 ] );

      // Points outside the tile's size are rejected before the tile type's boxes are tested.
      if ( dx < 0 || dx >= width || dy < 0 || dy >= height ) return false;

      for ( int i = boxStart[ zone[ 0 ] ], end = boxStart[ zone[ 0 ] + 1 ]; i < end; ++i )
      {
         byte[] box = collisionBoxes[ i ];

         if ( dx >= box[ 0 ] && dx < box[ 2 ] && dy >= box[ 1 ] && dy < box[ 3 ] )
         {
            return true;
         }
      }

      return false;
   }

   public void checkRaceEnd()
   {
      if ( raceEndTimer > 0 ) return;

      // 32768 is above any offset, so the first candidate always replaces it.
      int bestY = 32768, bestIndex = -1;
      short startX = pickups[ 0 ][ 1 ];
      int endX = startX + 52;
      int endY = pickups[ 0 ][ 2 ] + 3;

      for ( int i = 0; i < 4; ++i )
      {
         Car car = cars[ i ];
         int x = car.x();
         int y = car.y();

         if (car.state[31] <= 0 || x <= startX || x >= endX) continue;

         int delta = y - endY;

         if ( delta < bestY )
         {
            bestY = delta;
            bestIndex = i;
         }
      }

      if ( bestY < 0 && bestIndex >= 0 )
      {
         ++finishCount;
         // Clearing state[31] keeps the same car from being counted twice.
         cars[bestIndex].state[31] = 0;

         if ( bestIndex == 0 )
         {
            raceEndTimer = 32;
            playSound( 2 );

            // Only a win pays the first prize and sets the track's bit in profileData[7]. The rank
            // checks then run from the top: all ten bits (1023) give the champion screen, the
            // first seven bits with rank 1 promote to rank 2, and the first four bits with rank 0
            // promote to rank 1. awardLevel picks result screen 7 + awardLevel.
            if ( finishCount == 1 )
            {
               profileData[3] += currentParams[1];
               message = "KAZANDINIZ!!!";

               profileData[7] |= 1 << trackIndex;

               if ( profileData[7] == 1023 )
               {
                  awardLevel = 2;
               }
               else if ( ( profileData[7] & 127 ) == 127 && profileData[2] == 1 )
               {
                  awardLevel = 1;
                  profileData[2] = 2;
               }
               else if ( ( profileData[7] & 15 ) == 15 && profileData[2] == 0 )
               {
                  awardLevel = 1;
                  profileData[2] = 1;
               }

            }
            else if ( finishCount == 2 )
            {
               profileData[3] += currentParams[2];
               message = "2. OLDUNUZ!!";
            }
            else
            {
               // Third or fourth place waits longer before the fade and pays nothing.
               raceEndTimer = 48;
               message = "KAYBETT\u0130N\u0130Z!";
            }

            messageTimer = raceEndTimer;
            // Stores the finishing place counted from 0, so the result screen and the prize lookup
            // use it instead of the checkpoint ranking.
            placings[ 0 ] = (byte) ( finishCount - 1 );
         }
      }
   }

   /**
    * Advances the player along the checkpoints: state[16] is the next checkpoint and state[17] the
    * last one reached. Reaching the next one counts a checkpoint in state[19] for ranking and, at
    * checkpoint 0, a lap in state[22]. Returns 1 when the player is outside the radius of both the
    * next and the last checkpoint, which updateRace shows as the wrong-way marker; otherwise
    * returns 0.
    */
   public int updateCheckpoint( Car car )
   {
      int cp = car.state[16];
      int prev = car.state[17];
      int x = car.x();
      int y = car.y();
      int cpRadius2 = checkpointRadius * checkpointRadius;
      int cx = checkpointX( cp );
      int cy = checkpointY( cp );

      if ( ( x - cx ) * ( x - cx ) + ( y - cy ) * ( y - cy ) <= cpRadius2 )
      {
         if ( isRacing( car ) )
         {
            ++car.state[19];
         }

         // Races start with state[16] = 1, so checkpoint 0 is reached only at the end of a lap;
         // with 3 laps, lap one announces 2 left, lap two the last lap, and lap three marks the
         // car finished in state[31] for checkRaceEnd.
         if ( cp == 0 && isRacing( car ) )
         {
            ++car.state[22];

            if ( car.state[22] < currentParams[3] )
            {
               int left = currentParams[3] - car.state[22];

               if ( left > 0 )
               {
                  messageTimer = 35;
                  playSound( 3 );

                  if ( left == 1 )
                  {
                     message = "SON TUR!!!";
                  }
                  else
                  {
                     message = left + " TUR KALDI!!!";
                  }
               }

            }
            else
            {
               car.state[31] = 1;
               raceOver = true;
               deactivateCar( car );
            }

         }

         car.state[17] = cp;
         cp = ( cp + 1 ) % checkpointCount;
         car.state[16] = cp;

      }
      else
      {
         int px = checkpointX( prev );
         int py = checkpointY( prev );

         if ( ( x - px ) * ( x - px ) + ( y - py ) * ( y - py ) > cpRadius2 )
         {
            return 1;
         }

      }

      return 0;
   }

   /**
    * Drives a rival. It returns the control bits moveCar reads (4 throttle, 8 brake) and turns
    * state[2] toward the car's own offset route point. A route point counts as reached within the
    * squared distance state[29], which advances the checkpoint and lap counters as
    * updateCheckpoint does for the player, without messages. A car that no longer races gets no
    * throttle.
    */
   public int updateSteering( Car car )
   {
      int cp = car.state[16];
      int controls = isRacing( car ) ? 4 : 0;

      if ( car.state[30] == 1 )
      {
         controls = 8;
      }

      int carX = car.x();
      int carY = car.y();
      int tx = car.route[ cp ][ 0 ];
      int ty = car.route[ cp ][ 1 ];

      if ( ( carX - tx ) * ( carX - tx ) + ( carY - ty ) * ( carY - ty ) <= car.state[29] )
      {
         if ( isRacing( car ) )
         {
            ++car.state[19];
         }

         if ( cp == 0 && isRacing( car ) )
         {
            ++car.state[22];

            if ( car.state[22] == currentParams[3] )
            {
               deactivateCar( car );
               raceOver = true;
               car.state[31] = 1;
            }

         }

         car.state[17] = cp;
         cp = ( cp + 1 ) % checkpointCount;
         car.state[16] = cp;
         tx = car.route[ cp ][ 0 ];
         ty = car.route[ cp ][ 1 ];
      }

      int heading = car.state[2];
      int target = angleOf( tx - carX, ty - carY );
      int diff = angleDiff( heading, target );
      int absDiff = Math.abs( diff );

      // From 2, state[30] is a skid started by a pickup: at 2 and 3 the heading turns back by the
      // steer step, then the count rises without turning; at 10, % 10 gives 0 and the increment
      // leaves 1, which brakes until the car faces its target and then returns to 0.
      if ( car.state[30] > 1 )
      {

         if ( car.state[30] < 4 )
         {
            car.state[2] = wrapAngle( car.state[2] - car.state[10] );
         }
         else
         {
            car.state[30] %= 10;
         }

         controls = 4;
         ++car.state[30];
      }
      else if ( absDiff > 0 )
      {
         // Brakes in sharp turns only above half the top speed state[4].
         if ( absDiff > 10 && car.state[15] > car.state[4] / 2 )
         {
            controls = 8;
         }

         // Snaps to the target when it is closer than one step, so the heading does not swing past
         // it.
         if ( absDiff < car.state[10] )
         {
            car.state[2] = target;
         }
         else
         {
            car.state[2] += car.state[10] * sign( diff );
            car.state[2] = wrapAngle( car.state[2] );
         }

      }
      else if ( car.state[30] == 1 )
      {
         car.state[30] = 0;
      }

      return controls;
   }

   /**
    * Finds the road zone under the car, starting from the zone cached in state[14] and then
    * searching outward, next before previous, up to half the zones each way; with 20 zones and
    * cache 3 it tries 3, 4, 2, 5, 1 and so on. The result goes into state[14], where -1 makes
    * moveCar treat the car as off the road.
    */
   public int findZone( Car car )
   {
      int x = car.x();
      int y = car.y();
      int zone = car.state[ 14 ];

      // A cached -1 restarts the search from zone 0.
      if ( zone < 0 ) zone = 0;

      if ( inZone( trackZones[ zone ], x, y ) )
      {
         car.state[ 14 ] = zone;
         return zone;
      }

      for ( int i = 1; i <= zoneCount / 2; ++i )
      {
         int next = ( zone + i ) % zoneCount;

         if ( inZone( trackZones[ next ], x, y ) )
         {
            car.state[ 14 ] = next;
            return next;
         }

         int prev = ( zone - i + zoneCount ) % zoneCount;

         if ( inZone( trackZones[ prev ], x, y ) )
         {
            car.state[ 14 ] = prev;
            return prev;
         }
      }

      car.state[ 14 ] = -1;
      return -1;
   }

   /**
    * Tests each of the six pairs once per tick, last pair first; a car moved in one pair can be
    * moved again by a later pair in the same tick.
    */
   public void resolveCarPairs()
   {
      for ( int i = carPairs.length; i-- > 0; )
         collideCars( cars[ carPairs[ i ][ 0 ] ], cars[ carPairs[ i ][ 1 ] ] );
   }

   /**
    * Each car is three circles from updateCarCircles. The first overlapping pair of circles found
    * is resolved by pushing the cars apart and swapping half their velocities. Pairs where
    * overlapDepth is negative are skipped.
    */
   public boolean collideCars( Car carA, Car carB )
   {
      // overlapDepth on the car sprites is the coarse test before the circle test.
      if ( carA.overlapDepth( carB ) < 0 ) return false;

      int[][] circlesA = carCircles[ carA.index ];
      int[][] circlesB = carCircles[ carB.index ];

      for ( int i = 0; i < 3; ++i )
      {
         int ax = circlesA[ i ][ 0 ];
         int ay = circlesA[ i ][ 1 ];

         for ( int j = 0; j < 3; ++j )
         {
            int bx = circlesB[ j ][ 0 ];
            int by = circlesB[ j ][ 1 ];
            int dx = bx - ax;
            int dy = by - ay;
            // Uses twice carB's circle radius, so a hit on B's centre circle needs the centres
            // within 4 and a hit on an end circle within 2.
            int hitDistance = circlesB[ j ][ 2 ] * 2;
            int radius2 = hitDistance * hitDistance;

            if ( dx * dx + dy * dy < radius2 )
            {
               int headingDiff = angleDiff( carA.state[ 2 ], carB.state[ 2 ] );
               int absHeadingDiff = Math.abs( headingDiff );
               int passedSpeed, spin, velAX, velAY;

               // A hit on one of A's end circles passes on only A's speed scaled by the cosine of
               // the heading difference, along A's direction of motion state[3]; the sine part
               // becomes a spin added to B's state[12], with the side of the circle choosing its
               // sign. A centre hit passes A's full velocity.
               if ( i != 0 )
               {
                  passedSpeed = carA.state[ 15 ] * sinTable[ 64 + absHeadingDiff ] / 768;
                  spin = carA.state[ 15 ] * sinTable[ absHeadingDiff ] / 2560;
                  velAX = sinTable[ 64 + carA.state[ 3 ] ] * passedSpeed / 1024;
                  velAY = sinTable[ carA.state[ 3 ] ] * passedSpeed / 1024;

                  int impulse;

                  if ( j == 1 )
                  {
                     impulse = headingDiff < 0 ? spin : -spin;
                  }
                  else
                  {
                     impulse = headingDiff < 0 ? -spin : spin;
                  }

                  carB.state[ 12 ] += impulse;
               }
               else
               {
                  velAX = carA.state[ 0 ];
                  velAY = carA.state[ 1 ];
               }

               int velBX, velBY;

               // The same for B, with the heading difference negated so the spin signs mirror.
               if ( j != 0 )
               {
                  headingDiff = -headingDiff;
                  passedSpeed = carB.state[ 15 ] * sinTable[ 64 + absHeadingDiff ] / 1024;
                  spin = carB.state[ 15 ] * sinTable[ absHeadingDiff ] / 2048;

                  velBX = sinTable[ 64 + carB.state[ 3 ] ] * passedSpeed / 1024;
                  velBY = sinTable[ carB.state[ 3 ] ] * passedSpeed / 1024;
                  int impulse;

                  if ( i == 1 )
                  {
                     impulse = headingDiff < 0 ? spin : -spin;
                  }
                  else
                  {
                     impulse = headingDiff < 0 ? -spin : spin;
                  }

                  carA.state[ 12 ] += impulse;
               }
               else
               {
                  velBX = carB.state[ 0 ];
                  velBY = carB.state[ 1 ];
               }

               int signX = sign( dx );
               int signY = sign( dy );
               int shiftX = 0;
               int shiftY = 0;
               int absX = Math.abs( dx );
               int absY = Math.abs( dy );

               // Steps both cars apart one unit per axis at a time; each step widens the gap by 2
               // because both cars move, until the circles no longer overlap. With dx = 1, dy = 0
               // and radius2 = 16 the gaps go 3 then 5, so shiftX = 2 and nudge gets ±2048.
               // Identical centres give no shift.
               if ( ( signX | signY ) != 0 )
               {
                  int incX = Math.abs( signX ) * 2;
                  int incY = Math.abs( signY ) * 2;

                  do
                  {
                     shiftX += signX;
                     shiftY += signY;
                     absX += incX;
                     absY += incY;
                  } while ( absX * absX + absY * absY < radius2 );
               }

               int px = shiftX * 1024;
               int py = shiftY * 1024;

               carA.nudge( -px, -py );
               carB.nudge( px, py );

               // Each car leaves with half of the velocity passed from the other and is moved by
               // it at once.
               carA.state[ 0 ] = velBX / 2;
               carA.state[ 1 ] = velBY / 2;
               carA.nudge( velBX / 2, velBY / 2 );

               carB.state[ 0 ] = velAX / 2;
               carB.state[ 1 ] = velAY / 2;
               carB.nudge( velAX / 2, velAY / 2 );

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Must run before resolveCarPairs each tick, since collideCars reads carCircles. The end
    * circles lie 4 units ahead of and behind the centre along the heading; the offset stays in
    * 1024 units until the sum is divided, so rounding happens once.
    */
   public void updateCarCircles()
   {
      for ( int i = 0; i < 4; ++i )
      {

         Car car = cars[ i ];
         int[][] circles = carCircles[ i ];
         int aheadX = sinTable[ car.state[ 2 ] + 64 ] * 4;
         int aheadY = sinTable[ car.state[ 2 ] ] * 4;
         int x = car.x();
         int y = car.y();

         circles[ 0 ][ 0 ] = x;
         circles[ 0 ][ 1 ] = y;
         circles[ 0 ][ 2 ] = 2;
         circles[ 1 ][ 0 ] = ( x * 1024 + aheadX ) / 1024;
         circles[ 1 ][ 1 ] = ( y * 1024 + aheadY ) / 1024;
         circles[ 1 ][ 2 ] = 1;
         circles[ 2 ][ 0 ] = ( x * 1024 - aheadX ) / 1024;
         circles[ 2 ][ 1 ] = ( y * 1024 - aheadY ) / 1024;
         circles[ 2 ][ 2 ] = 1;
      }
   }

   /**
    * Each car triggers at most one pickup per tick, tracked by one bit per car in pickedMask.
    * Pickup kind k draws tile k - 15 and uses effect pickupEffects[k - 14].
    */
   public void applyPickups()
   {
      int pickedMask = 0;

      for ( int i = 1; i < pickupCount; ++i )
      {

         // Kind 15, for example, gives tile 0 and effect pickupEffects[1]; code 0 has no effect
         // and is skipped.
         int index = pickups[ i ][ 0 ] - 14 - 1;
         byte type = pickupEffects[ index + 1 ];

         if ( type == 0 ) continue;

         int width = pickupTiles.tileWidth( index );
         int height = pickupTiles.tileHeight( index );
         int cx = pickups[ i ][ 1 ] + width / 2;
         int cy = pickups[ i ][ 2 ] + height / 2;
         // The hit radius is (width + height) / 7, so a 24 by 28 tile gives 7; hitTest decides the
         // hit.
         int radius = ( width + height ) / 7;
         int bit = 1;

         for ( int j = 0; j < 4; ++j )
         {

            if ( ( pickedMask & bit ) == 0 )
            {

               Car car = cars[ j ];

               if ( car.hitTest( cx, cy, radius ) > 0 )
               {

                  pickedMask |= bit;

                  switch ( type )
                  {
                     case 1:
                     case 2:
                        // Codes 1 and 2 pass -338 to scaleState for velocity slots 0 and 1, set
                        // animation 32 to 33, and set state[30] = 2 to start the skid counted in
                        // updateSteering.
                        car.scaleState( 0, 1, -338 );
                        car.setAnim( 32, 33 );
                        car.state[ 30 ] = 2;
                        break;
                     case 3:
                        // type is 3 here, so (type & 1) is 1 and the turn is +10; the car also
                        // gains one heading unit vector, 1024 in velocity units.
                        int turn = ( type & 1 ) == 0 ? -10 : 10;
                        car.state[ 2 ] = wrapAngle( car.state[ 2 ] + turn );
                        int heading = car.state[ 2 ];
                        car.state[ 0 ] += sinTable[ 64 + heading ];
                        car.state[ 1 ] += sinTable[ heading ];
                        break;
                     case 4:
                        car.scaleState( 0, 1, 616 );
                        break;
                  }
               }
            }

            bit <<= 1;
         }
      }

      // Cars that touched nothing this tick get their pickup animation reset.
      int bit = 1;

      for ( int k = 0; k < 4; ++k )
      {

         Car car = cars[ k ];

         if ( ( pickedMask & bit ) == 0 )
         {
            car.resetAnim( 32, 33 );
         }

         bit <<= 1;
      }
   }

   /**
    * Draws the pickups whose effect code has its bit set in mask; updateRace draws mask 28 (codes
    * 2, 3, 4) before the cars and mask 3 (codes 0, 1) after them, so those two overlay the cars.
    */
   public void drawPickups( int mask )
   {
      for ( int i = 1; i < pickupCount; ++i )
      {

         short[] pickup = pickups[ i ];
         int index = pickup[ 0 ] - 14 - 1;

         if ( ( mask & 1 << pickupEffects[ index + 1 ] ) > 0 )
            pickupTiles.drawTile( index, pickup[ 1 ], pickup[ 2 ] );
      }
   }

   /**
    * Fills the background with the track colour currentParams[4] and then draws every zone tile;
    * the size record at zoneCount is not a tile and is left out.
    */
   public void drawTrackBackground()
   {

      fillBox( 0, 0, 176, 208, currentParams[ 4 ] );

      for ( int i = 0; i < zoneCount; ++i )
      {
         roadTiles.drawTile( trackZones[ i ][ 0 ], trackZones[ i ][ 1 ], trackZones[ i ][ 2 ] );
      }
   }

   // Ranks the cars by the given state value; a higher value ranks better
   public void rankCars( int stat )
   {
      for ( int i = 0; i < 4; ++i )
      {
         placings[ i ] = 0;
      }

      // Each pair adds one place to the car with the lower value, and a tie goes against the later
      // index, so the places are always 0 to 3 with no repeats; values 5, 7, 7, 2 give placings 2,
      // 0, 1, 3 and rankOrder 1, 2, 0, 3.
      for ( int i = 0; i < 3; ++i )
      {
         for ( int j = i + 1; j < 4; ++j )
         {
            if ( cars[ i ].state[ stat ] < cars[ j ].state[ stat ] )
            {
               ++placings[ i ];
            }
            else
            {
               ++placings[ j ];
            }
         }
      }

      for ( int i = 0; i < 4; ++i )
      {
         rankOrder[ placings[ i ] ] = (byte) i;
      }
   }

   /**
    * value must be 0 to 99 to stay two digits.
    */
   public void putTwoDigits( int value, int offset )
   {
      timeBuffer.setCharAt( offset, (char) ( '0' + value / 10 ) );
      timeBuffer.setCharAt( offset + 1, (char) ( '0' + value % 10 ) );
   }

   /**
    * Splits the value by 3600 and 60 into three two-digit fields, so 3725 gives 01:02:05; raceTime
    * grows by 6 per tick.
    */
   public String formatTime( int time )
   {
      int hours = time / 3600;
      int minutes = time % 3600 / 60;
      int seconds = time % 60;

      putTwoDigits( hours, 0 );
      putTwoDigits( minutes, 3 );
      putTwoDigits( seconds, 6 );

      return timeBuffer.toString();
   }

   // Formats the amount times ten with a dot between groups of three digits and a trailing '$'
   public String formatMoney( int amount )
   {
      // 12345 becomes "123450": length 6, pos = 6 + 5 / 3 = 7, so the buffer is 8 long with '$' at
      // index 7.
      String digits = String.valueOf( amount * 10 );
      int written = 0;
      int length = digits.length();
      int pos = length + ( length - 1 ) / 3;

      moneyBuffer.setLength( pos + 1 );
      moneyBuffer.setCharAt( pos, '$' );

      while ( length-- > 0 )
      {
         --pos;
         ++written;

         // Every fourth slot written from the right is a dot, so the digits fill right to left as
         // 123.450$.
         if ( ( written & 3 ) == 0 )
         {
            moneyBuffer.setCharAt( pos, '.' );
            --pos;
            ++written;
         }

         moneyBuffer.setCharAt( pos, digits.charAt( length ) );
      }

      return moneyBuffer.toString();
   }

   /**
    * Sets up rivals 1 to 3 from the track's skill column currentParams[6 + i], moved by -4 to +5
    * at random and scaled by skillScale / 1024; statScale / 1024 weakens their stats. A skill
    * below 0 gives the base car, and above 250 the top car with all parts at level 2 and full
    * stats.
    */
   public void setOpponentParts( int statScale, int skillScale )
   {
      for ( int i = 1; i < 4; ++i )
      {
         int skill = ( currentParams[ 7 + i - 1 ] - nextRandom() % 10 + 5 ) * skillScale / 1024;

         if ( skill < 0 )
         {
            setCarParts( cars[ i ], 0, 0, 0, 0, statScale );
         }
         else if ( skill > 250 )
         {
            setCarParts( cars[ i ], 3, 2, 2, 2, 1024 );
         }
         else
         {
            // skill / 64 is the car type 0 to 3, and the low six bits pick the part row; skill 130
            // gives car 2, level 2 and row 0 plus perm[i].
            int level = skill & 0x3F;
            byte[] perm = permutations5[ nextRandom() & 7 ];
            byte[] parts = driveTable[ level / 6 + perm[ i ] ];

            setCarParts( cars[ i ], skill / 64, parts[ 0 ], parts[ 1 ], parts[ 2 ], statScale );
         }
      }
   }

   /**
    * Engine, brake and tyres each index their own row of partTable for the car type: the engine
    * row fills slots 4 to 7, the brake row slot 8 and the tyre row slot 9. scale / 1024 applies to
    * slots 5, 6, 7 and 9 only, so car 1, engine 2 and scale 717 give state[4] = 13312 and state[5]
    * = 12288 * 717 / 1024 = 8604.
    */
   public void setCarParts( Car car, int carType, int engine, int brake, int tyres, int scale )
   {
      short[] stats = partTable[ carType ][ engine ];

      car.state[ 4 ] = stats[ 0 ];
      car.state[ 5 ] = stats[ 1 ] * scale / 1024;
      car.state[ 6 ] = stats[ 2 ] * scale / 1024;
      car.state[ 7 ] = stats[ 3 ] * scale / 1024;
      car.state[ 8 ] = partTable[ carType ][ brake ][ 4 ];
      car.state[ 9 ] = partTable[ carType ][ tyres ][ 5 ] * scale / 1024;
      car.state[ 10 ] = steerSteps[ carType ];
   }

   /**
    * Advances one car one tick from the control bits in state[13]: bit 2 adds and bit 1 subtracts
    * the steer step state[10], 4 is throttle and 8 is brake. Velocity state[0] and state[1] and
    * the position are in 1/1024 units, and sinTable is scaled the same way, so products are
    * divided by 1024.
    */
   public void moveCar( Car car )
   {
      short sin = sinTable[ car.state[ 2 ] ];
      short cos = sinTable[ 64 + car.state[ 2 ] ];
      int frictionX = 0;
      int frictionY = 0;
      int controls = car.state[ 13 ];

      if ( ( controls & 2 ) != 0 )
      {
         car.state[ 2 ] += car.state[ 10 ];
      }
      else if ( ( controls & 1 ) != 0 )
      {
         car.state[ 2 ] -= car.state[ 10 ];
      }

      // A collision spin turns the heading by at most 8 per tick and decays by 1; a spin of 12
      // turns by 8 and leaves 7.
      if ( car.state[ 12 ] != 0 )
      {
         int spin = car.state[ 12 ];
         int spinSign = sign( spin );

         if ( spinSign * spin > 8 )
         {
            spin = 8 * spinSign;
         }

         car.state[ 2 ] += spin;

         if ( spin < 0 )
         {
            ++spin;
         }
         else
         {
            --spin;
         }

         car.state[ 12 ] = spin;
      }

      car.state[ 2 ] = wrapAngle( car.state[ 2 ] );

      int absX;
      int absY;
      int speed;

      // Throttle without brake adds the acceleration saved in state[11] on the previous tick along
      // the heading; otherwise drag slows the car, using the track's rolling drag or, when
      // braking, the brake drag state[8].
      if ( ( controls & 8 ) == 0 && ( controls & 4 ) != 0 )
      {
         car.state[ 0 ] += cos * car.state[ 11 ] / 1024;
         car.state[ 1 ] += sin * car.state[ 11 ] / 1024;
         absX = Math.abs( car.state[ 0 ] );
         absY = Math.abs( car.state[ 1 ] );
         // sqrtApprox of the squared length / 1024 equals the length itself, so speed is in
         // velocity units.
         speed = sqrtApprox( ( absX * absX + absY * absY ) / 1024 );
      }
      else
      {
         int drag = currentParams[ 6 ];

         if ( ( controls & 8 ) != 0 )
         {
            drag = car.state[ 8 ];
         }

         absX = Math.abs( car.state[ 0 ] );
         absY = Math.abs( car.state[ 1 ] );
         speed = sqrtApprox( ( absX * absX + absY * absY ) / 1024 );

         if ( speed > 0 )
         {
            // Drag is split over the axes by each component's share of the speed.
            frictionX = absX * drag / speed;
            frictionY = absY * drag / speed;
         }
      }

      // Below the top speed state[4], the next acceleration is state[6] up to the switch speed
      // state[5] and state[7] above it; at top speed there is none.
      if ( speed < car.state[ 4 ] )
      {
         car.state[ 11 ] = speed > car.state[ 5 ] ? car.state[ 7 ] : car.state[ 6 ];
      }
      else
      {
         car.state[ 11 ] = 0;
      }

      if ( speed > 0 )
      {
         // slip is the velocity's component across the heading; if it points to the +64 side, the
         // push uses the -64 side, so the push always opposes the sideways motion.
         int side = wrapAngle( car.state[ 2 ] + 64 );
         short sideX = sinTable[ 64 + side ];
         short sideY = sinTable[ side ];
         int slip = car.state[ 0 ] * sideX + car.state[ 1 ] * sideY;

         if ( slip > 0 )
         {
            int otherSide = wrapAngle( car.state[ 2 ] - 64 );
            sideX = sinTable[ 64 + otherSide ];
            sideY = sinTable[ otherSide ];
         }

         if ( slip != 0 )
         {
            int drift = Math.abs( angleDiff( car.state[ 2 ], car.state[ 3 ] ) );
            // Grip is capped by the sine of the angle between heading and motion times speed, so a
            // small drift is not over-corrected.
            int grip = car.state[ 9 ];
            int limit = sinTable[ drift ] * speed / 1024;

            if ( grip > limit )
            {
               grip = limit;
            }

            int pushX = sideX * grip / 1024;
            int pushY = sideY * grip / 1024;
            car.state[ 0 ] += pushX;
            car.state[ 1 ] += pushY;
         }

         // Off the road (findZone stored -1), scaleState gets 819 for the velocity.
         if ( car.state[ 14 ] < 0 )
         {
            car.scaleState( 0, 1, 819 );
         }

         // Drag that would carry a component past zero stops that axis instead of reversing it.
         if ( absX <= frictionX )
         {
            car.state[ 0 ] = 0;
         }
         else if ( car.state[ 0 ] < 0 )
         {
            car.state[ 0 ] += frictionX;
         }
         else
         {
            car.state[ 0 ] -= frictionX;
         }

         if ( absY <= frictionY )
         {
            car.state[ 1 ] = 0;
         }
         else if ( car.state[ 1 ] < 0 )
         {
            car.state[ 1 ] += frictionY;
         }
         else
         {
            car.state[ 1 ] -= frictionY;
         }

         // The direction of motion comes from the whole-unit step; below one unit on both axes it
         // is taken as the heading, which also keeps angleOf away from a zero vector.
         int stepX = car.state[ 0 ] / 1024;
         int stepY = car.state[ 1 ] / 1024;

         if ( ( stepX | stepY ) != 0 )
         {
            car.state[ 3 ] = angleOf( stepX, stepY );
         }
         else
         {
            car.state[ 3 ] = car.state[ 2 ];
         }
      }
      else
      {
         car.state[ 3 ] = car.state[ 2 ];
      }

      car.state[ 15 ] = speed;
      car.applyVelocity( 0, 1 );

      // Cheat key: finishes the race for the player
      if ( unlocked && ( controls & 0x200 ) != 0 )
      {
         raceOver = true;
         cars[ 0 ].state[ 31 ] = 1;
      }

      int x = car.x();
      int y = car.y();

      // Leaving the track area spins the car out and puts it back on the edge; positions are set
      // in 1024 units.
      if ( x < 0 )
      {
         spinOut( car );
         car.setX( 0 );
      }
      else if ( x > trackWidth )
      {
         spinOut( car );
         car.setX( ( trackWidth - car.width ) * 1024 );
      }

      if ( y < 0 )
      {
         spinOut( car );
         car.setY( 0 );
      }
      else if ( y > trackHeight )
      {
         spinOut( car );
         car.setY( ( trackHeight - car.height ) * 1024 );
      }

      // 256 heading steps map onto 16 sprite frames.
      car.frame = car.state[ 2 ] / 16;
   }

   /**
    * Centres a 128-unit view on the car, 64 each side, and keeps it within the track; a car at x
    * 40 gives cameraX 0 rather than -24.
    */
   public void clampCamera( Car anchor )
   {
      cameraX = anchor.x() - 64;
      cameraY = anchor.y() - 64;

      if ( cameraX < 0 )
      {
         cameraX = 0;
      }
      else if ( cameraX + 128 > trackWidth )
      {
         cameraX = trackWidth - 128;
      }

      if ( cameraY < 0 )
      {
         cameraY = 0;
      }
      else if ( cameraY + 128 > trackHeight )
      {
         cameraY = trackHeight - 128;
      }
   }

   /**
    * Two arrow buttons that reach each other with up and down; the selection starts on >>.
    */
   public void initHelp()
   {
      resetMenu( 44, 13 );
      addMenuItem( "<<", 26, 164, 1, 1, -1, -1 );
      addMenuItem( ">>", 102, 164, 0, 0, -1, -1 );

      menuScroll = 0;
      screenDone[ 10 ] = true;
      selectedItem = 1;

      beginFadeIn( 1 );
   }

   public void updateHelp()
   {
      if ( !screenDone[ 10 ] )
      {
         initHelp();
      }

      drawFrameChrome();

      // Shows page menuScroll, seven TextTable lines per page.
      for ( int i = 0, idx = menuScroll * 7; i < 7; ++i, ++idx )
      {
         drawTextAt( TextTable.lines[ idx ], 10, 57 + i * 13, 0, 0 );
      }

      if ( waitTimer > 0 )
      {
         --waitTimer;
         updateMenu( false );
      }
      else if ( fadeTarget > 0 )
      {
         setScreen( 1, true );
      }
      else
      {
         updateMenu( true );

         // While screenDone[5] is still set, back goes straight to the pause menu; otherwise it
         // fades to the main menu.
         if ( back() )
         {
            playClick();

            if ( screenDone[ 5 ] )
            {
               setScreen( 6, true );
            }
            else
            {
               beginFadeOut( 1 );
            }

         }
         else if ( fire() )
         {
            playClick();

            // << on the first page and >> on the last page stay on the page and move the selection
            // to the other arrow.
            switch ( selectedItem )
            {
               case 0:
                  if ( --menuScroll < 0 )
                  {
                     menuScroll = 0;
                     selectedItem = 1;
                  }
                  break;
               case 1:
                  if ( ++menuScroll >= TextTable.lines.length / 7 )
                  {
                     menuScroll = TextTable.lines.length / 7 - 1;
                     selectedItem = 0;
                  }
               default:
                  break;
            }

         }
      }
   }

   /**
    * Screen 0 runs this once: it builds the sprite and tile objects and loads the font image and
    * sounds, then sets screen 1 directly, without setScreen, so nothing is unloaded and the main
    * menu starts on the next tick.
    */
   public void loadAssets()
   {
      roadTiles = new Car( "road_tiles", roadBoxes );
      icons = new Car( "icons", 2, 5 );
      ranks = new Car( "ranks", 1, 4 );
      prizes = new Car( "prizes", 3, 1 );

      trackImages[ 0 ] = new Car( "tracks0", 1, trackNames.length / 2 );
      trackImages[ 1 ] = new Car( "tracks1", 1, trackNames.length / 2 );

      pickupTiles = new Car();
      fontImage = loadImage( "fonts" );

      for ( int i = 0; i < eventNames.length; ++i ) loadSound( eventNames[ i ] );

      screen = 1;
   }

   /**
    * Appends an image item drawn from object's frame, with the label to its right; up, down, left
    * and right are the item indices to move to, or -1 for none. Items must be added in index order
    * after resetMenu, and at most 8 fit.
    */
   public void addMenuItemImage( Car object, int frame, String label, int x, int y, int up, int down, int left, int right )
   {
      int idx = itemCount;

      byte[] links = itemLinks[ idx ];

      itemPos[ idx ][ 0 ] = (short) screenX( x );
      itemPos[ idx ][ 1 ] = (short) screenY( y );
      itemPos[ idx ][ 2 ] = (short) frame;
      itemLabels[ idx ] = label;
      itemImages[ idx ] = object;

      links[ 0 ] = (byte) ( idx << 2 | 1 );
      links[ 1 ] = (byte) up;
      links[ 2 ] = (byte) down;
      links[ 3 ] = (byte) left;
      links[ 4 ] = (byte) right;

      ++itemCount;
   }

   /**
    * Appends a text box item; x and y are its centre when the menu's item size is 0, and otherwise
    * its top-left corner.
    */
   public void addMenuItem( String label, int x, int y, int up, int down, int left, int right )
   {
      int idx = itemCount;
      byte[] links = itemLinks[ idx ];

      itemPos[ idx ][ 0 ] = (short) screenX( x );
      itemPos[ idx ][ 1 ] = (short) screenY( y );
      itemPos[ idx ][ 2 ] = 0;

      itemLabels[ idx ] = label;

      links[ 0 ] = (byte) ( idx << 2 );
      links[ 1 ] = (byte) up;
      links[ 2 ] = (byte) down;
      links[ 3 ] = (byte) left;
      links[ 4 ] = (byte) right;

      ++itemCount;
   }

   /**
    * Clears all items and sets the box size for text items; a size of 0 makes updateMenu size each
    * box from its label and centre it on the item's position.
    */
   public void resetMenu( int width, int height )
   {
      itemCount = 0;
      selectedItem = 0;
      itemWidth = screenX( width );
      itemHeight = screenY( height );
   }

   /**
    * When allowInput is set and a key is down, moves the selection along the selected item's
    * links, then draws every item. A link of -1 keeps the selection but still plays the move
    * sounds.
    */
   public void updateMenu( boolean allowInput )
   {

      byte[] links = itemLinks[ selectedItem ];
      boolean moved = false;

      if ( allowInput && keys != 0 )
      {

         if ( up() )
         {
            if ( links[ 1 ] != -1 ) selectedItem = links[ 1 ];

            moved = true;
         }
         else if ( down() )
         {
            if ( links[ 2 ] != -1 ) selectedItem = links[ 2 ];

            moved = true;
         }
         else if ( left() )
         {
            if ( links[ 3 ] != -1 ) selectedItem = links[ 3 ];

            moved = true;
         }
         else if ( right() )
         {
            if ( links[ 4 ] != -1 ) selectedItem = links[ 4 ];

            moved = true;
         }

         if ( fire() )
         {
            playSound( 4 );
         }
         else if ( moved )
         {
            playClick();
            playSound( 5 );
         }
      }

      graphics.setColor( 0 );

      for ( int i = 0; i < itemCount; ++i )
      {
         int x = itemPos[ i ][ 0 ];
         int y = itemPos[ i ][ 1 ];
         short frame = itemPos[ i ][ 2 ];

         switch ( itemLinks[ i ][ 0 ] & 3 )
         {
            case 0:
               String label = itemLabels[ i ];
               int width, height;

               if ( itemWidth > 0 )
               {
                  width = itemWidth;
               }
               else
               {
                  // The automatic width is 10.5 units per character, so "TAMAM" gives 5 * 7 * 3 /
                  // 2 = 52 and is shifted left by 26 to centre it.
                  width = label.length() * 7 * 3 / 2;
                  x -= width / 2;
               }

               if ( itemHeight > 0 )
               {
                  height = itemHeight;
               }
               else
               {
                  height = 12;
                  y -= height / 2;
               }

               graphics.drawRect( x, y, width, height );

               if ( i == selectedItem )
               {
                  graphics.drawRect( x + 1, y + 1, width - 2, height - 2 );
                  drawFontString( label, x + width / 2, y + height / 2, 0, 12 );
               }
               else
               {
                  drawFontString( label, x + width / 2, y + height / 2, 0, 12 );
               }

               break;

            case 1:

               Car object = (Car) itemImages[ i ];

               graphics.drawRect( x - 1, y - 1, object.width + 2, object.height + 2 );

               // The selected image item gets a second, outer frame and draw mode 0; other image
               // items use mode 1.
               if ( i == selectedItem )
               {
                  graphics.drawRect( x - 2, y - 2, object.width + 4, object.height + 4 );

                  object.mode = 0;
               }
               else
               {
                  object.mode = 1;
               }

               object.frame = frame;
               object.drawAt( x, y );
               drawFontString( itemLabels[ i ], x + object.width + 7, y, 0, 0 );
         }
      }
   }

   /**
    * Loads the images that drawFrameChrome and the menus draw; every menu init that needs them
    * calls it.
    */
   public void loadMenuImages()
   {
      setBackground( 1 );
      loadImage( "title" );
      loadImage( "back" );
      loadImage( "copyright" );
      icons.load();
      ranks.load();
      prizes.load();

      trackImages[ 0 ].load();
      trackImages[ 1 ].load();
   }

   /**
    * loadTrack calls this at race start; trackIndex must already be set, since it picks the
    * minimap strip.
    */
   public void loadRaceImages()
   {
      setBackground( 1 );

      roadTiles.load();
      pickupTiles.load();

      for ( int i = 0; i < 4; ++i ) cars[ i ].load();

      currentTrack = trackImages[ trackIndex / ( trackNames.length / 2 ) ];

      currentTrack.load();
      startTileId = loadImage( "starttile" );
   }

   /**
    * The main menu uses itemLabels 0 to 3 directly, without addMenuItem, and updateMainMenu moves
    * the selection itself.
    */
   public void initMainMenu()
   {
      itemLabels[ 0 ] = "BA\u015eLA";
      itemLabels[ 1 ] = soundLabels[ options[ 0 ] ];
      itemLabels[ 2 ] = "YARDIM";
      itemLabels[ 3 ] = "\u00c7IKI\u015e";

      selectedItem = 0;

      beginFadeIn( 1 );

      codeIndex = unlockTimer = 0;

      loadMenuImages();

      screenDone[ 1 ] = true;
   }

   public void updateMainMenu()
   {
      if ( !screenDone[ 1 ] )
      {
         initMainMenu();
      }

      drawMainMenuFrame();
      drawTextAt( itemLabels[ selectedItem ], 88, 169, 0, 4 );

      if ( waitTimer > 0 )
      {
         --waitTimer;
         return;
      }

      // After a fade out, the stored target is the next screen: 2 for profiles or 10 for help.
      if ( fadeTarget > 0 )
      {
         setScreen( fadeTarget, true );
         return;
      }

      if ( unlockTimer > 0 )
      {

         --unlockTimer;

         if ( blinkOn )
         {
            drawTextAt( "H\u0130LELER AKT\u0130VE ED\u0130LD\u0130!!", 88, 104, 0, 12 );
         }
      }

      if ( !unlocked )
      {

         // Digit keys 1..9 are key bits 10..18, read as pressed, so a held digit counts once. A wrong
         // digit, or moving up or down, restarts the sequence.
         for ( int key = 1; key <= 9; ++key )
         {

            if ( ( hit & 1 << 9 + key ) > 0 )
            {

               if ( unlockCode[ codeIndex ] == key )
               {
                  ++codeIndex;

                  if ( codeIndex == unlockCode.length )
                  {
                     unlocked = true;
                     unlockTimer = 48;
                     playSound( 0 );
                  }

                  playClick();
               }
               else
               {
                  codeIndex = 0;
               }
            }
         }
      }

      if ( fire() )
      {

         playSound( 4 );
         playClick();

         switch ( selectedItem )
         {
            case 0:
               beginFadeOut( 2 );
               break;
            case 1:
               options[ 0 ] ^= 1;

               itemLabels[ 1 ] = soundLabels[ options[ 0 ] ];
               break;
            case 2:
               beginFadeOut( 10 );
               return;
            case 3:
               exitGame();
               return;
         }
      }
      else if ( up() )
      {
         codeIndex = 0;

         playSound( 5 );
         playClick();

         // (selectedItem + 3) % 4 steps back with wrap, so 0 goes to 3.
         selectedItem = ( selectedItem + 3 ) % 4;
      }
      else if ( down() )
      {
         codeIndex = 0;

         playSound( 5 );
         playClick();

         selectedItem = ( selectedItem + 1 ) % 4;
      }
   }

   /**
    * Lays out three rows: item 2i is profile i's icon and name, and item 2i + 1 is its add or
    * delete button. Left and right move two items with wrap over the six, so item 0 goes left to 4
    * and right to 2; down from an icon reaches its button, and up from a button reaches its icon.
    * An empty name gets the placeholder label and icon frame i.
    */
   public void buildProfileList()
   {
      resetMenu( 40, 20 );

      for ( int i = 0; i < 3; ++i )
      {
         int left = ( i * 2 - 2 + 6 ) % 6;
         int right = ( i * 2 + 2 ) % 6;

         if ( profileNames[ i ].compareTo( "" ) == 0 )
         {
            addMenuItemImage( icons, i, "<BO\u015e>", 26, 90 + 24 * i, -1, i * 2 + 1, left, right );
            addMenuItem( "EKLE", 100, 90 + 24 * i, i * 2, -1, ( i * 2 + 1 - 2 + 6 ) % 6, ( i * 2 + 1 + 2 ) % 6 );
            profiles[ i ][ 0 ] = i;

         }
         else
         {
            addMenuItemImage( icons, profiles[ i ][ 0 ], profileNames[ i ], 26, 90 + 24 * i, -1, i * 2 + 1, left, right );
            addMenuItem( "SIL", 100, 90 + 24 * i, i * 2, -1, ( i * 2 + 1 - 2 + 6 ) % 6, ( i * 2 + 1 + 2 ) % 6 );
         }
      }

      selectedProfile = 0;
      profileData = profiles[ 0 ];
   }

   public void showDeleteConfirm()
   {
      resetMenu( 50, 20 );
      addMenuItem( "HAYIR", 20, 140, 1, 1, 1, 1 );
      addMenuItem( "EVET", 100, 140, 0, 0, 0, 0 );
      addMenuItemImage( icons, profileData[ 0 ], profileNames[ selectedProfile ], 20, 60, -1, -1, -1, -1 );
   }

   public void showNewProfileDialog()
   {
      resetMenu( 50, 20 );
      addMenuItemImage( icons, selectedProfile, "Icon", 20, 90, -1, 1, -1, 1 );
      addMenuItem( "TAMAM", 20, 140, 0, 2, 0, 2 );
      addMenuItem( "VAZGEÇ", 100, 140, 1, 0, 1, 0 );
   }

   /**
    * profileState 0 lists the profiles, 1 asks before deleting, 2 creates one: at nameStage 0 the
    * keys edit the name, and at nameStage 1 the menu handles the icon, accept and cancel. Menu
    * input is allowed everywhere except while the name is being typed.
    */
   public void updateProfiles()
   {
      if ( !screenDone[ 2 ] )
      {
         buildProfileList();
         beginFadeIn( 1 );

         screenDone[ 2 ] = true;
      }

      drawFrameChrome();
      updateMenu( profileState < 2 || nameStage == 1 );

      switch ( profileState )
      {
         case 0:

            drawFontText( 1, "PROFiLiNiZ", 88, 68, 17 );

            // Icon and button in a row share a profile, so the profile is selectedItem / 2.
            selectedProfile = selectedItem / 2;

            profileData = profiles[ selectedProfile ];

            trackIndex = profileData[ 7 ];

            // Finds the highest bit set in the won-track mask, scanning down from 10, or 0 if only
            // bit 0 or none is set; mask 11 (bits 0, 1, 3) gives 3, which becomes the first track
            // shown on the track screen.
            for ( highestWonTrack = trackNames.length; highestWonTrack > 0 && ( trackIndex & 1 << highestWonTrack ) == 0; --highestWonTrack )
            {
            }

            trackIndex = highestWonTrack;

            if ( waitTimer > 0 )
            {
               --waitTimer;
               return;
            }
            else if ( fadeTarget > 0 )
            {
               setScreen( fadeTarget, true );
               return;
            }
            else
            {

               if ( back() )
               {
                  playClick();
                  beginFadeOut( 1 );
               }

               if ( fire() )
               {
                  playClick();
                  // On an icon, a named profile goes to the garage and an empty one moves the
                  // selection to its add button.
                  if ( selectedItem % 2 == 0 )
                  {
                     if ( profileNames[ selectedProfile ].compareTo( "" ) != 0 )
                     {
                        beginFadeOut( 3 );
                     }
                     else
                     {
                        ++selectedItem;
                     }

                  }
                  else if ( profileNames[ selectedProfile ].compareTo( "" ) != 0 )
                  {
                     showDeleteConfirm();
                     profileState = 1;

                  }
                  else
                  {
                     showNewProfileDialog();

                     profileState = 2;
                     nameStage = 0;
                     nameCursor = 0;
                     nameFlag = 0;

                     // Ten spaces give the editor ten fixed character slots.
                     profileNames[ selectedProfile ] = "          ";
                  }

               }

               return;
            }
         case 1:

            drawFontText( 1, "Bu profili silmek", 20, 85, 20 );
            drawFontText( 1, "istiyor musunuz?", 20, 100, 20 );

            if ( fire() || back() )
            {
               if ( selectedItem == 1 && fire() )
               {
                  profileNames[ selectedProfile ] = "";
                  saveData( false );
               }

               profileState = 0;
               buildProfileList();
               playClick();
            }

            return;
         case 2:

            if ( nameStage == 0 )
            {
               char[] nameChars = profileNames[ selectedProfile ].toCharArray();

               String letters   = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u011e\u0130\u00d6\u015e\u00dc$0123456789.,:;!?()<>/*-+\\_\'\"";
               int    charIndex;

               // The cursor moves over slots 0 to 8; left and right cycle the slot's character
               // through letters with wrap, and a character not in the list steps right to the
               // space at index 0.
               if ( up() )
               {
                  if ( --nameCursor < 0 ) nameCursor = 0;

                  playClick();
               }
               else if ( down() )
               {
                  if ( ++nameCursor > 8 ) nameCursor = 8;

                  playClick();
               }
               else if ( right() )
               {
                  charIndex = letters.indexOf( nameChars[ nameCursor ] ) + 1;
                  if ( charIndex < 0 || charIndex >= letters.length() ) charIndex = 0;

                  nameChars[ nameCursor ] = letters.charAt( charIndex );
                  playClick();

               }
               else if ( left() )
               {
                  charIndex = letters.indexOf( nameChars[ nameCursor ] ) - 1;

                  if ( charIndex < 0 ) charIndex = letters.length() - 1;

                  nameChars[ nameCursor ] = letters.charAt( charIndex );

                  playClick();
               }

               profileNames[ selectedProfile ] = String.valueOf( nameChars );

               // Only the text up to the first space after the cursor is shown, with the cursor
               // slot blinking as '_'.
               charIndex = nameCursor + 1;

               for ( ; nameChars[ charIndex ] != ' '; ++charIndex ) ;

               if ( blinkOn ) nameChars[ nameCursor ] = '_';

               String rendered = String.valueOf( nameChars, 0, charIndex );
               drawTextAt( "\u0130S\u0130M: " + rendered, 20, 60, 0, 0 );

               if ( back() )
               {
                  profileNames[ selectedProfile ] = "";

                  profileState = 0;

                  buildProfileList();

               }
               else if ( fire() )
               {
                  // Trims spaces at both ends and turns inner spaces into '_'; an all-space name
                  // cancels the new profile.
                  StringBuffer name = new StringBuffer( profileNames[ selectedProfile ] );

                  for ( ; name.length() > 0 && name.charAt( 0 ) == ' '; name.deleteCharAt( 0 ) ) ;

                  for ( int endIdx = name.length() - 1; endIdx >= 0 && name.charAt( endIdx ) == ' '; name.deleteCharAt( endIdx-- ) ) ;

                  int endIdx = name.length() - 1;

                  if ( endIdx >= 0 )
                  {

                     for ( int i = 0; i < name.length(); ++i )
                     {
                        if ( name.charAt( i ) == ' ' )
                        {
                           name.setCharAt( i, '_' );
                        }
                     }

                     profileNames[ selectedProfile ] = name.toString();

                     nameStage = 1;
                     selectedItem = 1;

                  }
                  else
                  {
                     profileNames[ selectedProfile ] = "";

                     profileState = 0;

                     buildProfileList();
                  }

                  playClick();
               }

               return;
            }
            else
            {
               if ( fire() )
               {
                  playClick();

                  switch ( selectedItem )
                  {
                     case 0:

                        // The icon cycles 0 to 4; the chosen frame is kept in itemPos[0][2] and
                        // copied back on accept.
                        profileData[ 0 ]++;
                        profileData[ 0 ] %= 5;

                        itemPos[ 0 ][ 2 ] = (short) profileData[ 0 ];


                        break;
                     case 1:

                        if ( selectedItem == 1 )
                        {

                           // Accepting clears all eight profile values and starts the profile with
                           // 5 money.
                           for ( int i = 0; i < 8; ++i )
                           {
                              profileData[ i ] = 0;
                           }

                           profileData[ 0 ] = itemPos[ 0 ][ 2 ];
                           profileData[ 3 ] = 5;

                           saveData( false );
                        }

                        profileState = 0;
                        buildProfileList();

                        break;
                     case 2:

                        profileNames[ selectedProfile ] = "";

                        if ( selectedItem == 1 )
                        {

                           for ( int i = 0; i < 8; ++i )
                           {
                              profileData[ i ] = 0;
                           }

                           profileData[ 0 ] = itemPos[ 0 ][ 2 ];
                           profileData[ 3 ] = 5;

                           saveData( false );
                        }

                        profileState = 0;
                        buildProfileList();
                  }
               }

               drawTextAt( "\u0130S\u0130M: " + profileNames[ selectedProfile ], 20, 60, 0, 0 );
            }

         default:

            return;
      }
   }

   /**
    * Unloads the previous car picture before loading car<carIndex>, so only one is held.
    */
   public void loadCarSprite( int carIndex )
   {
      unloadImage( carSprite );

      carSprite = loadImage( "car" + carIndex );
   }

   public void drawCarSprite()
   {
      graphics.drawImage( imageAt( carSprite ), 26, screenY( 122 ), 0 );
   }

   public void initGarage()
   {
      garageMode = 0;

      loadMenuImages();
      initGarageMenu();

      screenDone[ 3 ] = true;

      beginFadeIn( 1 );
   }

   /**
    * Builds the race, shop and garage buttons. Owning car 3 leaves nothing to buy, so the shop
    * becomes an inactive "..." item. With all three parts at level 2 the garage button becomes one
    * too, and the race button's up and down links are cleared.
    */
   public void initGarageMenu()
   {
      boolean hasCar3 = profileData[ 1 ] == 3;
      boolean fullyUpgraded = hasCar3 && profileData[ 4 ] == 2 && profileData[ 5 ] == 2 && profileData[ 6 ] == 2;

      resetMenu( 46, 18 );
      addMenuItem( "YARI\u015e", 16, 164, -1, hasCar3 ? 2 : 1, -1, -1 );
      if ( hasCar3 )
      {
         addMenuItem( "...", 64, 164, -1, -1, -1, -1 );
      }
      else
      {
         addMenuItem( "MA\u011eAZA", 64, 164, 0, 2, -1, -1 );
      }

      if ( fullyUpgraded )
      {
         addMenuItem( "...", 112, 164, hasCar3 ? 0 : -1, -1, -1, -1 );
         itemLinks[ 0 ][ 1 ] = -1;
         itemLinks[ 0 ][ 2 ] = -1;
      }
      else
      {
         addMenuItem( "GARAJ", 112, 164, hasCar3 ? 0 : 1, -1, -1, -1 );
      }

      loadCarSprite( profileData[ 1 ] );
   }

   public void initPartMenu()
   {
      resetMenu( 46, 18 );
      addMenuItem( "MOT.", 16, 164, 0, 1, -1, -1 );
      addMenuItem( "Fren", 64, 164, 0, 2, -1, -1 );
      addMenuItem( "TEK.", 112, 164, 1, 2, -1, -1 );

      selectedItem = 0;
   }

   /**
    * Browsing starts at the next car above the one owned.
    */
   public void initBuyMenu()
   {
      resetMenu( 46, 18 );

      selectedCar = profileData[ 1 ] + 1;
      loadCarSprite( selectedCar );

      addMenuItem( "<<", 16, 164, 0, 1, -1, -1 );
      addMenuItem( "AL", 64, 164, 0, 2, -1, -1 );
      addMenuItem( ">>", 112, 164, 1, 2, -1, -1 );

      selectedItem = 1;
   }

   /**
    * garageMode 0 shows the profile, 1 the car shop and 2 the part upgrades. cost and notEnough
    * are worked out while drawing and then used by the fire handling in the same call, so a
    * purchase always matches the price shown; in mode 0 cost stays 0 and notEnough stays true.
    */
   public void updateGarage()
   {
      short cost = 0;
      boolean notEnough = true;

      if ( !screenDone[ 3 ] ) initGarage();

      drawFrameChrome();
      drawCarSprite();

      graphics.setColor( 0 );

      if ( garageMode == 0 )
      {
         icons.frame = profileData[ 0 ];
         icons.mode = 0;
         icons.drawScaled( 45, 80 );

         drawBoxSized( 45, 80, icons.width, icons.height, 0 );
         drawTextAt( profileNames[ selectedProfile ], 76, 82, 0, 0 );

         ranks.frame = profileData[ 2 ] + 1;
         ranks.drawAt( ( 128 - ranks.width ) / 2, screenY( 62 ) );
      }
      else if ( garageMode == 1 )
      {
         drawTextAt( "MA\u011eAZA", 88, 60, 0, 4 );

         cost = carPrices[ selectedCar ];

         notEnough = profileData[ 3 ] < cost;

         if ( notEnough && blinkOn ) drawTextAt( "YETERL\u0130 PARANIZ YOK!", 88, 120, 0, 4 );

         drawFontText( 0, "Araba " + selectedCar + ": " + formatMoney( cost ), 88, 94, 17 );
      }
      else if ( garageMode == 2 )
      {
         drawTextAt( "GARAJ", 88, 60, 0, 4 );

         // In mode 2, selectedItem picks the part at profileData[4 + part]; car 1 with engine
         // level 0, for example, costs 250 and is shown as level 2.
         int level = profileData[ selectedItem + 4 ];

         if ( level < 2 )
         {
            cost = upgradePrices[ profileData[ 1 ] ][ level ][ selectedItem ];
            notEnough = profileData[ 3 ] < cost;

            if ( notEnough && blinkOn ) drawTextAt( "YETERL\u0130 PARANIZ YOK!", 88, 120, 0, 4 );

            String[] labels = { "Motor ", "Fren ", "Lastik " };
            drawFontText( 0, labels[ selectedItem ] + ( level + 2 ) + ": " + formatMoney( cost ), 88, 92, 17 );
         }
         else
         {
            drawFontText( 0, "Maksimum Lvl!", 88, 90, 17 );
         }
      }

      drawFontText( 0, "Nakitiniz: " + formatMoney( profileData[ 3 ] ), 88, garageMode == 0 ? 106 : 76, 17 );

      if ( waitTimer > 0 )
      {
         updateMenu( false );
         --waitTimer;
         return;
      }

      updateMenu( true );

      if ( fadeTarget > 0 )
      {
         unloadImage( carSprite );
         setScreen( fadeTarget, true );
         return;
      }

      // Once the unlock code is entered, the bonus key adds 20 times (car number + 1) in money.
      if ( unlocked && keyBonus() )
      {
         playClick();
         profileData[ 3 ] += 20 * ( profileData[ 1 ] + 1 );
      }

      if ( back() )
      {
         playClick();

         switch ( garageMode )
         {
            case 0:
               beginFadeOut( 2 );
               break;
            case 1:
               initGarageMenu();

               selectedItem = 0;
               garageMode = 0;
               break;
            case 2:
               initGarageMenu();
               selectedItem = 2;
               garageMode = 0;
               // Upgrades are saved on leaving the upgrade view.
               saveData( false );
         }
      }
      else
      {
         if ( garageMode == 1 )
         {
            if ( fire() )
            {
               playClick();
               switch ( selectedItem )
               {
                  case 0:
                     // Browsing stays between the next car above the one owned and car 3.
                     if ( --selectedCar < profileData[ 1 ] + 1 )
                     {
                        selectedCar = profileData[ 1 ] + 1;
                     }
                     else
                     {
                        loadCarSprite( selectedCar );
                     }
                     break;
                  case 1:
                     if ( !notEnough )
                     {
                        profileData[ 3 ] -= cost;
                        // A new car starts with all parts at level 0.
                        profileData[ 4 ] = profileData[ 5 ] = profileData[ 6 ] = 0;

                        profileData[ 1 ] = selectedCar;

                        saveData( false );
                     }

                     initGarageMenu();
                     selectedItem = 0;
                     garageMode = 0;
                     break;
                  case 2:
                     if ( ++selectedCar > 3 )
                     {
                        selectedCar = 3;
                     }
                     else
                     {
                        loadCarSprite( selectedCar );
                     }
                     break;
                  default:
               }
            }
         }
         else if ( fire() )
         {
            playClick();

            if ( garageMode == 0 )
            {
               switch ( selectedItem )
               {
                  case 0:
                     beginFadeOut( 4 );
                     break;
                  case 1:
                     garageMode = 1;
                     initBuyMenu();
                     break;
                  case 2:
                     garageMode = 2;
                     initPartMenu();
                     break;
                  default:
               }
               return;
            }
            else if ( !notEnough )
            {
               // At level 2 notEnough stayed true, so a part already at the top is not bought.
               profileData[ 3 ] -= cost;
               ++profileData[ 4 + selectedItem ];
            }
         }

      }
   }

   public void initTrackChoice()
   {
      resetMenu( 46, 18 );
      selectedCar = profileData[ 1 ] + 1;

      addMenuItem( "<<", 16, 164, 0, 1, -1, -1 );
      addMenuItem( "KATIL", 64, 164, 0, 2, -1, -1 );
      addMenuItem( ">>", 112, 164, 1, 2, -1, -1 );

      screenDone[ 4 ] = true;
      selectedItem = 1;

      beginFadeIn( 1 );
   }

   /**
    * Shows the track at trackIndex with its fee and prize, then checks in order the rank, the
    * final tracks' car needs and the money; the first failure becomes the blinking warning.
    * Joining charges the fee and sets chargePending, so setScreen saves the profile when the race
    * screen opens.
    */
   public void updateTrackChoice()
   {
      String warning = "";
      boolean canRace = true;

      if ( !screenDone[ 4 ] ) initTrackChoice();

      drawFrameChrome();
      updateMenu( waitTimer == 0 );

      // Rank picture by track: frame 0 for track 0, then one frame per three tracks, so tracks 4
      // to 6 show frame 2.
      ranks.frame = trackIndex > 0 ? 1 + ( trackIndex - 1 ) / 3 : 0;
      ranks.drawAt( ( 128 - ranks.width ) / 2, screenY( 62 ) );
      drawTextAt( trackNames[ trackIndex ], 88, 80, 0, 4 );

      price = trackParams[ trackIndex ][ 0 ];

      String priceText = "";

      if ( trackParams[ trackIndex ][ 0 ] > 0 )
      {
         priceText = "ÜCRET:" + formatMoney( price ) + "/";
      }

      if ( trackParams[ trackIndex ][ 1 ] > 0 )
      {
         priceText += "ÖDÜL:" + formatMoney( trackParams[ trackIndex ][ 1 ] );
      }
      else
      {
         priceText += "\u00dcNVAN P\u0130ST\u0130";
      }

      drawTextAt( priceText, 88, 138, 0, 4 );

      // Tracks 0 to 4 are frames of the first strip and tracks 5 to 9 of the second.
      if ( trackIndex >= trackNames.length / 2 )
      {
         currentTrack = trackImages[ 1 ];
         currentTrack.frame = trackIndex - trackNames.length / 2;
      }
      else
      {
         currentTrack = trackImages[ 0 ];
         currentTrack.frame = trackIndex;
      }

      currentTrack.drawAt( ( 128 - currentTrack.width ) / 2, screenY( 96 ) );

      if ( waitTimer > 0 )
      {
         --waitTimer;
         return;
      }

      if ( fadeLevel > 0 )
      {
         setScreen( fadeTarget, true );
         return;
      }

      // Track t needs rank (t - 1) / 3; Java division truncates, so track 0 (-1 / 3 = 0) is always
      // open and track 4 needs rank 1.
      if ( ( trackIndex - 1 ) / 3 > profileData[ 2 ] )
      {
         warning = "TECR\u00dcBENIZ YETERLI DE\u011eIL!";
         canRace = false;
      }

      // The last two tracks need car 3; the very last one also needs all parts at level 2 and the
      // second-to-last track won (bit 8 of profileData[7] with ten names).
      if ( trackIndex > trackNames.length - 3 )
      {
         boolean notFullyUpgraded = profileData[ 4 ] < 2 || profileData[ 5 ] < 2 || profileData[ 6 ] < 2;

         prizes.mode = trackIndex - trackNames.length + 3;
         prizes.drawScaled( 20, 55 );

         if ( canRace )
         {
            if ( profileData[ 1 ] < 3 )
            {
               warning = "ARABA 3 GEREKL\u0130!";
               canRace = false;
            }
            else if ( trackIndex == trackNames.length - 1 )
            {
               if ( notFullyUpgraded )
               {
                  warning = "TAM ARABA 3 GEREKL\u0130!";
                  canRace = false;
               }
               else if ( ( profileData[ 7 ] & 1 << trackNames.length - 2 ) == 0 )
               {
                  warning = "1.\u00dcNVAN YARI\u015eINI KAZANIN!";
                  canRace = false;
               }

            }
         }
      }

      if ( canRace && profileData[ 3 ] < price )
      {
         warning = "YETERL\u0130 PARANIZ YOK!";
         canRace = false;
      }

      if ( !canRace && blinkOn ) drawTextAt( warning, 88, 100, 0, 4 );

      if ( fire() || ( unlocked && keyBonus() ) )
      {
         switch ( selectedItem )
         {
            case 0:
               if ( --trackIndex < 0 ) trackIndex = 0;
               break;
            case 1:
               // With the unlock code entered, the bonus key joins even when a check failed.
               if ( canRace || unlocked && keyBonus() )
               {
                  profileData[ 3 ] -= price;
                  chargePending = true;
                  beginFadeOut( 5 );
               }
               break;
            case 2:
               if ( ++trackIndex >= trackNames.length ) trackIndex = trackNames.length - 1;
         }

         playClick();
      }
      else if ( back() )
      {
         playClick();

         beginFadeOut( 3 );
      }
   }

   /**
    * The four pause choices use itemLabels 2 to 5, so items 0 and 1 stay free for the yes and no
    * buttons of the quit question.
    */
   public void initPauseMenu()
   {
      resetMenu( 50, 20 );

      itemLabels[ 2 ] = "DEVAM ET";
      itemLabels[ 3 ] = autoThrottleLabels[ options[ 1 ] ];
      itemLabels[ 4 ] = soundLabels[ options[ 0 ] ];
      itemLabels[ 5 ] = "\u00c7IKI\u015e";

      menuPick = 0;
      confirmMode = false;

      screenDone[ 6 ] = true;
   }

   public void updatePauseMenu()
   {
      if ( !screenDone[ 6 ] ) initPauseMenu();

      fillBox( 0, 162, 176, 32, 0xFFFFFFFF );

      if ( waitTimer > 0 )
      {
         --waitTimer;
         return;
      }

      // In the shown code only the quit answer starts a fade here; chargePending saves the profile
      // as the garage opens.
      if ( fadeTarget > 0 )
      {
         chargePending = true;
         setScreen( fadeTarget, true );
         return;
      }

      if ( !confirmMode ) drawTextAt( itemLabels[ menuPick + 2 ], 88, 169, 0, 4 );

      if ( confirmMode )
      {
         updateMenu( true );
      }
      else if ( up() )
      {
         playSound( 5 );
         playClick();

         if ( --menuPick < 0 ) menuPick = 3;
      }
      else if ( down() )
      {
         playSound( 5 );
         playClick();

         if ( ++menuPick > 3 ) menuPick = 0;
      }

      // Back resumes the race; setScreen clears only the pause flag, so the race carries on.
      if ( back() )
      {
         playClick();
         setScreen( 5, true );

      }
      else if ( fire() )
      {

         playSound( 4 );
         playClick();

         if ( confirmMode )
         {
            switch ( selectedItem )
            {
               case 0:
                  confirmMode = false;
                  itemCount = 0;
                  break;
               case 1:
                  beginFadeOut( 3 );
                  // Clearing the race flag makes the next visit to screen 5 start a new race.
                  screenDone[ 5 ] = false;
            }
         }
         else
         {
            switch ( menuPick )
            {
               case 0:
                  setScreen( 5, true );
                  break;
               case 1:
                  options[ 1 ] ^= 1;
                  itemLabels[ 3 ] = autoThrottleLabels[ options[ 1 ] ];
                  break;
               case 2:
                  options[ 0 ] ^= 1;
                  itemLabels[ 4 ] = soundLabels[ options[ 0 ] ];
                  break;
               case 3:
                  confirmMode = true;
                  selectedItem = 0;
                  itemCount = 0;

                  addMenuItem( "HAYIR", 20, 165, 1, 1, 1, 1 );
                  addMenuItem( "EVET", 100, 165, 0, 0, 0, 0 );
            }

         }
      }
   }

   /**
    * Loads the track, places the four cars side by side 10 units below the start line at their
    * lane's first route x, and clears their state. All cars face heading 192 and aim at checkpoint
    * 1; state[29] is the squared radius within which a rival reaches a route point.
    */
   public void startRace()
   {
      byte[] perm     = permutations4[ nextRandom() % permutations4.length ];
      // Rivals are scaled by 717, 819 or 921 / 1024 (about 70, 80 or 90 percent) while the highest
      // track won is below 3, and at full strength after. Past track 8, their skill is raised by
      // half.
      int    rivalSpeed = highestWonTrack < 3 ? 717 + 102 * highestWonTrack : 1024;

      loadTrack( trackIndex );
      activeCars = 0;

      for ( int i = 0; i < 4; ++i )
      {
         Car car = cars[i];
         int  x   = car.route[ 0 ][ 0 ] - car.width / 2;
         int  y   = pickups[ 0 ][ 2 ] + 10;

         car.setPosition( x * 1024, y * 1024 );
         car.mode = 1;

         for ( int j = 0; j < car.state.length; ++j )
         {
            car.state[ j ] = 0;
         }

         car.state[ 2 ] = 192;
         car.state[ 14 ] = 0;
         car.state[ 16 ] = 1;
         car.state[ 17 ] = 0;
         car.state[ 29 ] = screenX( 58 ) * screenX( 58 );

         activeCars |= 1 << i;
      }

      // The player car uses draw mode 0 and the rivals mode 1.
      cars[ 0 ].mode = 0;

      setCarParts( cars[0], profileData[1], profileData[4], profileData[5], profileData[6], 1024 );
      setOpponentParts( rivalSpeed, highestWonTrack > trackNames.length - 2 ? 1536 : 1024 );

      screenDone[ 5 ] = true;
      raceOver = false;
      raceTime = 0;
      finishCount = 0;
      awardLevel = 0;

      messageTimer = 0;
      raceEndTimer = 0;
      startCountdown = 40;

      beginFadeIn( 1 );
   }

   /**
    * Runs one race tick in a fixed order: timers and fade; camera and background; controls and
    * movement for each car; countdown, or timing and ranking; collisions; pickups; the cars
    * themselves; the HUD; the player's checkpoint; and the finish check.
    */
   public void updateRace()
   {
      Car player = cars[ 0 ];

      if ( !screenDone[ 5 ] ) startRace();

      if ( waitTimer > 0 ) --waitTimer;

      if ( raceEndTimer > 1 )
      {
         --raceEndTimer;

         if ( raceEndTimer == 1 ) beginFadeOut( 1 );
      }

      // Result screen 7, 8 or 9 follows awardLevel, and chargePending saves prizes and rank on the
      // way.
      if ( fadeTarget > 0 && waitTimer == 0 )
      {
         chargePending = true;
         setScreen( 7 + awardLevel, true );
         return;
      }

      clampCamera( player );
      drawTrackBackground();

      for ( int i = 0; i < 4; ++i )
      {

         if ( startCountdown > 0 )
         {
            cars[ i ].state[ 13 ] = 0;
         }
         else
         {
            // Player controls are the key bits, plus 4 with auto throttle on and 8 while fire is
            // held, and rivals get theirs from updateSteering; findZone runs before moveCar
            // because moveCar reads state[14].
            cars[ i ].state[ 13 ] = i == 0 ? keys | ( options[ 1 ] > 0 ? 4 : 0 ) | ( fire() ? 8 : 0 ) : updateSteering( cars[ i ] );
         }

         findZone( cars[ i ] );
         moveCar( cars[ i ] );
      }

      if ( startCountdown > 0 )
      {

         startCountdown--;
         // Each count stays on screen: every countdown tick resets the message to 6 ticks.
         messageTimer = 6;

         switch ( startCountdown )
         {
            case 0:
               message = "BA\u015eLA";
               playSound( 1 );
               break;
            case 12:
               message = "1";
               break;
            case 24:
               message = "2";
               break;
            case 36:
               message = "3";
         }

      }
      else if ( raceEndTimer == 0 )
      {
         raceTime += 6;

         for ( int i = 0; i < 4; ++i )
         {
            // Adds the tick to the current lap's slot: state[23] for lap 1, state[24] for lap 2
            // and so on.
            cars[ i ].state[ 23 + cars[ i ].state[ 22 ] ] += 6;
         }

         // Places follow the number of checkpoints passed, state[19].
         rankCars( 19 );
      }

      updateCarCircles();
      resolveCarPairs();
      applyPickups();
      drawPickups( 28 );
      graphics.drawImage( imageAt( startTileId ), pickups[ 0 ][ 1 ] - cameraX, pickups[ 0 ][ 2 ] - cameraY, 0 );

      for ( int i = 0; i < 4; ++i )
      {
         cars[ i ].animate();
      }

      drawPickups( 3 );

      drawTextAt( player.state[ 22 ] + 1 <= currentParams[ 3 ] ?
         "TUR " + ( player.state[ 22 ] + 1 ) + "/" + currentParams[ 3 ] : "B\u0130T\u0130\u015e", 5, 5, 0, 0 );

      drawTextAt( formatTime( raceTime ), 5, 30, 0, 0 );

      int speedRaw = player.state[ 15 ] / 100;
      // Shown speed is speed / 100 in steps of 5, growing twice as fast above 100; 73 shows 70,
      // and 150 shows 100 + 50 * 2 / 5 * 5 = 200.
      int kmh = speedRaw < 100 ? speedRaw / 5 * 5 : 100 + ( speedRaw - 100 ) * 2 / 5 * 5;

      drawTextAt( kmh + " KM/H", 88, 203, 0, 6 );

      // The minimap keeps the track's proportions: it takes the height of the track picture,
      // scales the width from it and centres it.
      int mapHeight = currentTrack.height;
      int mapWidth  = trackWidth * mapHeight / trackHeight;
      int mapX      = screenX( 124 ) + ( currentTrack.width - mapWidth ) / 2;
      int mapY      = screenY( 170 );

      currentTrack.drawScaled( 124, 170 );

      for ( int i = 0; i < 4; ++i )
      {
         graphics.setColor( carColors[ i ] );
         graphics.fillRect( mapX + cars[ i ].x() * mapWidth / trackWidth, mapY + cars[ i ].y() * mapHeight / trackHeight, 2, 2 );
         // Rank strip: square i takes the colour of the car in place i.
         fillBox( 7 + 8 * i, 184, 6, 6, carColors[ rankOrder[ i ] ] );
      }

      drawTextAt( "SIRA " + ( placings[ 0 ] + 1 ), 5, 203, 0, 2 );

      for ( int i = 0; i < player.state[ 22 ]; ++i )
      {
         drawTextAt( i + 1 + "." + formatTime( player.state[ 23 + i ] ), 171, 5 + 12 * i, 0, 1 );
      }

      // The player's checkpoint is no longer checked once the finish timer runs.
      if ( ( raceEndTimer > 0 ? 0 : updateCheckpoint( player ) ) > 0 )
      {

         int cpIndex = player.state[ 16 ];

         graphics.setColor( 0xFFFF0000 );

         int dx = checkpointX( cpIndex ) - cameraX;
         int dy = checkpointY( cpIndex ) - cameraY;
         // The starting ring radius cycles by 6 per frame within checkpointRadius; the rings
         // shrink in three bands of up to three arcs each, 8 units apart.
         int ring = frameCount * 6 % checkpointRadius;

         for ( int ringPass = 0; ringPass < 3; ++ringPass )
         {

            int steps = 3;

            while ( steps-- > 0 && ring > 0 )
            {
               graphics.drawArc( dx - ring, dy - ring, ring * 2, ring * 2, 0, 360 );
               --ring;
            }

            ring -= 8;
         }

         if ( blinkOn && messageTimer == 0 )
         {
            drawTextAt( "YANLI\u015e YOL!!!", 88, 104, 0, 12 );
         }

      }

      if ( raceOver ) checkRaceEnd();
      if ( messageTimer > 0 )
      {
         drawTextAt( message, 88, 60, 0, 12 );

         messageTimer--;
      }
   }

   public void drawFrameChrome()
   {
      drawNamedImage( "title", 0, 0 );
      fillBox( 0, 48, 176, 145, 0xFFFFFFFF );
      drawNamedImage( "copyright", 0, 195 );
      drawNamedImage( "back", 155, 195 );
   }

   public void drawMainMenuFrame()
   {
      drawNamedImage( "title", 0, 0 );
      drawNamedImage( "copyright", 0, 195 );
      fillBox( 0, 162, 176, 32, 0xFFFFFFFF );
   }

   /**
    * A menu size of 0 makes the single OK button size itself around its centre; prizes.mode shows
    * the picture for place 1 or 2 from placings[0], or picture 2 for the champion.
    */
   public void initResultScreen( int type )
   {
      resetMenu( 0, 0 );
      addMenuItem( "TAMAM", 88, 164, -1, -1, -1, -1 );
      selectedItem = 0;
      loadMenuImages();

      ranks.frame = profileData[ 2 ] + 1;
      prizes.mode = type == 2 ? 2 : 1 - placings[ 0 ];

      beginFadeIn( 1 );
      screenDone[ 7 + type ] = true;
   }

   /**
    * type 0 shows the place and prize, 1 a promotion with the new rank picture, 2 the champion
    * screen; every type ends with a fade to the garage.
    */
   public void updateResult( int type )
   {
      int prize;

      if ( !screenDone[ 7 + type ] ) initResultScreen( type );

      drawFrameChrome();
      updateMenu( false );

      switch ( type )
      {
         case 0:

            drawTextAt( placings[ 0 ] + 1 + ". OLDUNUZ", 88, 65, 0, 4 );

            if ( placings[ 0 ] < 2 )
            {
               prizes.drawAt( ( 128 - prizes.width ) / 2, screenY( 82 ) );
               // Prize for place 1 or 2 from the track row; a prize of 0 marks a title track and
               // shows the other text.
               prize = currentParams[ 1 + placings[ 0 ] ];
               drawTextAt( prize > 0 ? "ÖDÜLÜNÜZ: " + formatMoney( prize ) :
                  "EN \u0130Y\u0130 OLMAYA ADAYSINIZ!", 88, 115, 0, 4 );
            }
            else if ( blinkOn )
               drawTextAt( "ÖDÜL KAZANAMADINIZ!", 88, 100, 0, 4 );

            drawTextAt( "SÜRENIZ: " + formatTime( raceTime ), 88, 130, 0, 4 );
            break;
         case 1:
            drawTextAt( "!!TEBR\u0130KLER!!", 88, 65, 0, 4 );
            ranks.drawAt( ( 128 - ranks.width ) / 2, screenY( 92 ) );
            drawFontText( 0, "seviyesine", 88, 112, 17 );
            drawFontText( 0, "terfi ettiniz!", 88, 126, 17 );
            break;
         case 2:
            drawTextAt( "!!TEBR\u0130KLER!!", 88, 65, 0, 4 );
            prizes.drawAt( ( 128 - prizes.width ) / 2, screenY( 82 ) );
            if ( blinkOn ) drawTextAt( "EN B\u00dcY\u00dcK \u015eAMP\u0130YONSUNUZ!!!", 88, 124, 0, 4 );
      }

      if ( waitTimer > 0 )
      {
         --waitTimer;
         return;
      }

      if ( fadeTarget > 0 )
      {
         setScreen( 3, true );
         return;
      }

      if ( fire() || back() )
      {
         playClick();
         beginFadeOut( 1 );
      }
   }

   /**
    * Converts coordinates with screenX and screenY; drawFontString takes device pixels, as
    * updateMenu's stored positions already are.
    */
   public void drawTextAt( String str, int x, int y, int fontIndex, int anchor )
   {
      drawFontString( str, screenX( x ), screenY( y ), fontIndex, anchor );
   }

   /**
    * Draws with the bitmap font. Each glyph is a 7 by 8 cell in column fontIndex of the font
    * image, row glyph - 1, picked out by clipping, and letters advance 5 pixels. Anchor bit 1
    * right-aligns and 4 centres horizontally; bit 2 puts the text above y and 8 centres it
    * vertically, so 12 centres both ways.
    */
   public void drawFontString( String str, int x, int y, int fontIndex, int anchor )
   {
      int length = str.length();
      int column = fontIndex * 7;

      if ( ( anchor & 1 ) > 0 )
      {
         x -= length * 5;
      }
      else if ( ( anchor & 4 ) > 0 )
      {
         x -= length * 5 / 2;
      }

      if ( ( anchor & 2 ) > 0 )
      {
         y -= 8;
      }
      else if ( ( anchor & 8 ) > 0 )
      {
         y -= 4;
      }

      str = str.toUpperCase();

      for ( int i = 0; i < length; ++i )
      {

         // A space (index 0) and characters outside the list draw nothing but still advance.
         int glyph = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u011e\u0130\u00d6\u015e\u00dc$0123456789.,:;!?()<>/*-+\\_\'\"".indexOf( str.charAt( i ) );

         if ( glyph > 0 )
         {
            graphics.setClip(x, y, 7, 8);
            graphics.drawImage( imageAt( fontImage ), x - column, y - ( glyph - 1 ) * 8, 0);
         }

         x += 5;
      }

      // The clip is reset to 128 by 128 afterwards.
      graphics.setClip( 0, 0, 128, 128 );
   }

   /**
    * Saves the profile first, then resets the background, clears the session and sets running to
    * false.
    */
   public void exitGame()
   {
      saveData( false );

      setBackground( 0 );
      clearSession();

      running = false;
   }
}
