package Rally40;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: either a sheet of frames, modes rows by frames columns, or a sheet of tiles cut by
 * boxes {x1, y1, x2, y2}. The position is the top-left corner, scaled by 1024.
 */
public class Car
{
   public int       width, height, frame, mode, index;
   public int[]     state;
   public short[][] route;

   private String    imageName;
   private int       image   = -1, modes, frames;
   private short[][] boxes;
   private int       posX, posY;
   private int       effectSlot = -1;

   public Car()
   {
   }

   public Car( String image, int modes, int frames )
   {
      imageName = image;
      this.modes = modes;
      this.frames = frames;
   }

   public Car( String image, short[][] boxes )
   {
      loadTiles( image, boxes );
   }

   public void loadTiles( String image, short[][] boxes )
   {
      imageName = image;
      this.boxes = boxes;
   }

   public void load()
   {
      image = GameCanvas.loadImage( imageName );

      if ( frames > 0 )
      {
         Image sheet = GameCanvas.imageAt( image );

         width = sheet.getWidth() / frames;
         height = sheet.getHeight() / modes;
      }
   }

   public int tileWidth( int tile )
   {
      return boxes[ tile ][ 2 ] - boxes[ tile ][ 0 ];
   }

   public int tileHeight( int tile )
   {
      return boxes[ tile ][ 3 ] - boxes[ tile ][ 1 ];
   }

   // Draws tile i at the track point (x, y), less the camera
   public void drawTile( int tile, int x, int y )
   {
      short[] box = boxes[ tile ];

      GameCanvas.graphics.drawRegion( GameCanvas.imageAt( image ), box[ 0 ], box[ 1 ], tileWidth( tile ), tileHeight( tile ), Sprite.TRANS_NONE,
         x - GameCanvas.cameraX, y - GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT );
   }

   // Draws the current frame of the current row at the pixel (x, y)
   public void drawAt( int x, int y )
   {
      GameCanvas.graphics.drawRegion( GameCanvas.imageAt( image ), frame * width, mode * height, width, height, Sprite.TRANS_NONE,
         x, y, Graphics.TOP | Graphics.LEFT );
   }

   public void drawScaled( int x, int y )
   {
      drawAt( GameCanvas.screenX( x ), GameCanvas.screenY( y ) );
   }

   public void setPosition( int x, int y )
   {
      posX = x;
      posY = y;
   }

   public void setX( int x )
   {
      posX = x;
   }

   public void setY( int y )
   {
      posY = y;
   }

   public void nudge( int dx, int dy )
   {
      posX += dx;
      posY += dy;
   }

   // The centre, in whole units
   public int x()
   {
      return posX / 1024 + width / 2;
   }

   public int y()
   {
      return posY / 1024 + height / 2;
   }

   public void applyVelocity( int a, int b )
   {
      posX += state[ a ];
      posY += state[ b ];
   }

   public void scaleState( int a, int b, int factor )
   {
      state[ a ] = state[ a ] * factor / 1024;
      state[ b ] = state[ b ] * factor / 1024;
   }

   /**
    * How deep the two rectangles overlap, the smaller of the two axes; negative when they are
    * apart.
    */
   public int overlapDepth( Car other )
   {
      int left = posX / 1024, top = posY / 1024;
      int otherLeft = other.posX / 1024, otherTop = other.posY / 1024;
      int depthX = Math.min( left + width, otherLeft + other.width ) - Math.max( left, otherLeft );
      int depthY = Math.min( top + height, otherTop + other.height ) - Math.max( top, otherTop );

      return Math.min( depthX, depthY );
   }

   // Above 0 when the centre lies within radius of (cx, cy)
   public int hitTest( int cx, int cy, int radius )
   {
      int dx = x() - cx;
      int dy = y() - cy;

      return radius * radius - dx * dx - dy * dy;
   }

   /**
    * The pickup effect: state[running] counts its ticks and state[shake] holds the sideways shake,
    * one unit either way on alternate ticks.
    */
   public void setAnim( int running, int shake )
   {
      effectSlot = shake;
      ++state[ running ];
      state[ shake ] = ( state[ running ] & 1 ) * 2 - 1;
   }

   public void resetAnim( int running, int shake )
   {
      state[ running ] = 0;
      state[ shake ] = 0;
   }

   public void animate()
   {
      int shake = effectSlot < 0 ? 0 : state[ effectSlot ];

      drawAt( posX / 1024 - GameCanvas.cameraX + shake, posY / 1024 - GameCanvas.cameraY );
   }
}
