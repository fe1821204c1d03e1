package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
   @Test
   public void startsOnTheMainMenu()
   {
      // Starts with memory storage and checks that the game opens on the main menu, with BAŞLA
      // selected and no key awaited.
      Phone.start( "memory" );

      assertEquals( 1, RallyGame.screen );
      assertEquals( "BA\u015eLA", RallyGame.itemLabels[ RallyGame.selectedItem ] );
      assertFalse( RallyGame.waitingForKey );
   }
}
