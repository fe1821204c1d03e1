/*
 * Checks that the main menu's four items wrap both ways, and that fire on the sound item flips its
 * label and options[0] without leaving the menu.
 */
package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest
{
   private static String label()
   {
      return RallyGame.itemLabels[ RallyGame.selectedItem ];
   }

   @Test
   public void cyclesTheItemsAndTogglesTheSound()
   {
      Phone.start( "memory" );
      // From the first item, each DOWN reaches these in turn, and the fourth wraps back to the
      // first.
      String[] order = { "SES A\u00c7IK", "YARDIM", "\u00c7IKI\u015e", "BA\u015eLA" };

      for ( int i = 0; i < order.length; ++i )
      {
         Phone.press( Phone.DOWN );
         assertEquals( order[ i ], label() );
      }

      // UP from the first item wraps to the last, the exit.
      Phone.press( Phone.UP );
      assertEquals( "\u00c7IKI\u015e", label() );
      Phone.press( Phone.UP, 2 );
      assertEquals( "SES A\u00c7IK", label() );

      Phone.press( Phone.FIRE );
      assertEquals( "SES KAPALI", label() );
      assertEquals( 0, GameCanvas.options[ 0 ] );
      Phone.press( Phone.FIRE );
      assertEquals( "SES A\u00c7IK", label() );
      assertEquals( 1, GameCanvas.options[ 0 ] );
      assertEquals( 1, RallyGame.screen );
   }
}
