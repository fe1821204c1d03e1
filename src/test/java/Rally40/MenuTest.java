package Rally40;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
   @BeforeClass
   public static void startPhone()
   {
      Phone.start( "memory" );
   }

   @Test
   public void startsOnTheMainMenu()
   {
      assertEquals( 1, RallyGame.screen );
      assertEquals( "BA\u015eLA", RallyGame.itemLabels[ RallyGame.selectedItem ] );
   }
}
