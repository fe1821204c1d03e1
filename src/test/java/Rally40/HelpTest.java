/*
 * Checks the help screen's two buttons paging through TextTable, and that the text fits the page
 * and the font. The page count comes from the table, so an added page is tested too.
 */
package Rally40;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest
{
   @Test
   public void pagesForwardAndBackAndReturns()
   {
      Phone.start( "memory" );
      Phone.press( Phone.DOWN, 2 );
      Phone.press( Phone.FIRE );
      Phone.waitFor( "the help", () -> RallyGame.screen == 10 );
      Phone.settle();
      // Seven lines a page, the same split helpLinesFitThePageAndTheFont requires.
      int pages = TextTable.lines.length / 7;

      assertEquals( 0, RallyGame.menuScroll );
      // Item 1 is the forward button, chosen on entry; item 0 is <<.
      assertEquals( 1, RallyGame.selectedItem );

      for ( int page = 1; page < pages; ++page )
      {
         Phone.press( Phone.FIRE );
         assertEquals( page, RallyGame.menuScroll );
      }

      // >> on the last page stays there and selects <<
      Phone.press( Phone.FIRE );
      assertEquals( pages - 1, RallyGame.menuScroll );
      assertEquals( 0, RallyGame.selectedItem );

      for ( int page = pages - 2; page >= 0; --page )
      {
         Phone.press( Phone.FIRE );
         assertEquals( page, RallyGame.menuScroll );
      }

      // On page 0, << stays and selects >> again, as the last page does in reverse.
      Phone.press( Phone.FIRE );
      assertEquals( 0, RallyGame.menuScroll );
      assertEquals( 1, RallyGame.selectedItem );

      Phone.press( Phone.RIGHT_SOFT );
      Phone.waitFor( "the main menu", () -> RallyGame.screen == 1 );
   }

   @Test
   public void helpLinesFitThePageAndTheFont()
   {
      // Every character the font can draw; a help line with any other character fails below.
      String glyphs = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u011e\u0130\u00d6\u015e\u00dc$0123456789.,:;!?()<>/*-+\\_\'\"";

      assertTrue( TextTable.lines.length >= 7 );
      assertEquals( 0, TextTable.lines.length % 7 );

      for ( String line : TextTable.lines )
      {
         // 23 characters is the widest line the page holds.
         assertTrue( line, line.length() <= 23 );

         for ( char c : line.toCharArray() ) assertTrue( line + ": " + c, glyphs.indexOf( c ) >= 0 );
      }
   }
}
