package Rally40;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs the game: the loop, keys, drawing scale, images, sounds and the saved
 * profiles and options. RallyGame holds the game itself.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{
   public static Graphics graphics;
   public static MIDlet   midlet;
   public static int      cameraX, cameraY;
   public static int      frameCount;
   public static boolean  blinkOn;

   /**
    * options[0] is the sound, options[1] the auto throttle. profileNames holds "" for a free slot.
    */
   public static int      options[]      = { 1, 0 };
   public static String   profileNames[] = { "", "", "" };
   public static int      profiles[][]   = new int[ 3 ][ 8 ];

   public boolean         running, paused;

   /**
    * Key bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 back, 64 a key with no game action, and
    * 1 << (9 + d) for the digit key d. keys holds the keys that are down or were pressed since the
    * last frame; hit holds the ones pressed since the last frame, which the edge tests read.
    */
   public int             keys, hit;
   private int            held, pressed;

   private static String  imageNames[]   = new String[ 32 ];
   private static Image   images[]       = new Image[ 32 ];
   private static int     imageCount;
   private static Player  players[]      = new Player[ 8 ];
   private static int     soundCount;
   private static int     background;

   private static final String STORE_NAME = "Rally40";

   public GameCanvas()
   {
      super( false );
      setFullScreenMode( true );
   }

   public abstract void initGame();

   public abstract void tick();

   public abstract void beginWaitForKey();

   public void start()
   {
      running = true;
      new Thread( this ).start();
   }

   public void run()
   {
      graphics = getGraphics();
      initGame();
      loadData();

      while ( running )
      {
         long frameStart = System.currentTimeMillis();

         ++frameCount;

         if ( frameCount % 4 == 0 ) blinkOn = !blinkOn;

         graphics.setClip( 0, 0, getWidth(), getHeight() );
         graphics.setColor( background == 0 ? 0 : 0xFFFFFF );
         graphics.fillRect( 0, 0, getWidth(), getHeight() );
         // The game's screen is 128 by 128 pixels, at the top left of a larger canvas.
         graphics.setClip( 0, 0, 128, 128 );

         synchronized ( this )
         {
            hit = pressed;
            keys = held | pressed;
            pressed = 0;
         }

         tick();
         flushGraphics();

         long rest = 66 - ( System.currentTimeMillis() - frameStart );

         try
         {
            Thread.sleep( rest > 1 ? rest : 1 );
         }
         catch ( InterruptedException exception )
         {
         }
      }

      midlet.notifyDestroyed();
   }

   public static int screenX( int x )
   {
      return x * 128 / 176;
   }

   public static int screenY( int y )
   {
      return y * 128 / 208;
   }

   private int keyBit( int keyCode )
   {
      // Digit keys report game actions too, so they are mapped first.
      if ( keyCode >= 48 && keyCode <= 57 ) return 1 << 9 + keyCode - 48;

      if ( keyCode == -7 || keyCode == -8 ) return 32;

      int action = 0;

      try
      {
         action = getGameAction( keyCode );
      }
      catch ( Exception exception )
      {
      }

      switch ( action )
      {
         case LEFT:
            return 1;
         case RIGHT:
            return 2;
         case UP:
            return 4;
         case DOWN:
            return 8;
         case FIRE:
            return 16;
      }

      return 64;
   }

   protected synchronized void keyPressed( int keyCode )
   {
      int bit = keyBit( keyCode );

      held |= bit;
      pressed |= bit;
   }

   protected synchronized void keyReleased( int keyCode )
   {
      held &= ~keyBit( keyCode );
   }

   public boolean left()
   {
      return ( hit & 1 ) != 0;
   }

   public boolean right()
   {
      return ( hit & 2 ) != 0;
   }

   public boolean up()
   {
      return ( hit & 4 ) != 0;
   }

   public boolean down()
   {
      return ( hit & 8 ) != 0;
   }

   public boolean fire()
   {
      return ( hit & 16 ) != 0;
   }

   public boolean back()
   {
      return ( hit & 32 ) != 0;
   }

   public boolean otherKey()
   {
      return ( hit & 64 ) != 0;
   }

   public boolean keyBonus()
   {
      return ( hit & 0x200 ) != 0;
   }

   /**
    * True once a key is pressed after beginWaitForKey. That key only ends the wait.
    */
   public boolean anyKeyPressed()
   {
      if ( hit == 0 ) return false;

      hit = 0;
      return true;
   }

   protected void hideNotify()
   {
      paused = true;
   }

   // Only a show after hideNotify waits for a key; the first show starts the game at once.
   protected void showNotify()
   {
      if ( paused )
      {
         paused = false;
         beginWaitForKey();
      }
   }

   public static void setBackground( int color )
   {
      background = color;
   }

   /**
    * Loads the image /img/name.png once and gives its id. A released image is loaded again by
    * imageAt.
    */
   public static int loadImage( String name )
   {
      int id = 0;

      while ( id < imageCount && !imageNames[ id ].equals( name ) ) ++id;

      if ( id == imageCount ) imageNames[ imageCount++ ] = name;

      imageAt( id );
      return id;
   }

   public static Image imageAt( int id )
   {
      if ( images[ id ] == null )
      {
         try
         {
            images[ id ] = Image.createImage( "/img/" + imageNames[ id ] + ".png" );
         }
         catch ( Exception exception )
         {
            throw new RuntimeException( "image " + imageNames[ id ] + ": " + exception );
         }
      }

      return images[ id ];
   }

   public static Image getImage( String name )
   {
      return imageAt( loadImage( name ) );
   }

   public static void unloadImage( int id )
   {
      if ( id >= 0 ) images[ id ] = null;
   }

   public static void unloadAll()
   {
      for ( int i = 0; i < imageCount; ++i ) images[ i ] = null;
   }

   public static void initSound()
   {
      soundCount = 0;
   }

   public static void loadSound( String name )
   {
      Player player = null;

      try
      {
         player = Manager.createPlayer( midlet.getClass().getResourceAsStream( "/snd/" + name + ".wav" ), "audio/x-wav" );
         player.realize();
         player.prefetch();
      }
      catch ( Throwable exception )
      {
         // A device that can't play goes on silently.
         player = null;
      }

      players[ soundCount++ ] = player;
   }

   public static void playSound( int index )
   {
      if ( options[ 0 ] != 1 || index >= soundCount || players[ index ] == null ) return;

      try
      {
         players[ index ].stop();
         players[ index ].setMediaTime( 0 );
         players[ index ].start();
      }
      catch ( Throwable exception )
      {
      }
   }

   public static void playClick()
   {
      playSound( 6 );
   }

   public static void clearSession()
   {
      unloadAll();

      for ( int i = 0; i < soundCount; ++i )
      {
         if ( players[ i ] != null ) players[ i ].close();

         players[ i ] = null;
      }

      soundCount = 0;
   }

   /**
    * Stores the options and the three profiles in one record. Every caller passes false.
    */
   public static void saveData( boolean unused )
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream( bytes );

         for ( int i = 0; i < options.length; ++i ) out.writeInt( options[ i ] );

         for ( int i = 0; i < 3; ++i )
         {
            out.writeUTF( profileNames[ i ] );

            for ( int j = 0; j < 8; ++j ) out.writeInt( profiles[ i ][ j ] );
         }

         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore( STORE_NAME, true );

         if ( store.getNumRecords() == 0 ) store.addRecord( data, 0, data.length );
         else store.setRecord( 1, data, 0, data.length );

         store.closeRecordStore();
      }
      catch ( Exception exception )
      {
      }
   }

   public static void loadData()
   {
      try
      {
         RecordStore store = RecordStore.openRecordStore( STORE_NAME, false );
         DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );

         store.closeRecordStore();

         for ( int i = 0; i < options.length; ++i ) options[ i ] = in.readInt();

         for ( int i = 0; i < 3; ++i )
         {
            profileNames[ i ] = in.readUTF();

            for ( int j = 0; j < 8; ++j ) profiles[ i ][ j ] = in.readInt();
         }
      }
      catch ( Exception exception )
      {
         // No saved data yet: the defaults stay.
      }
   }
}
