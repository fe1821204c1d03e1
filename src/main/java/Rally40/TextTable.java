/*
 * Holds the help text as one flat array that the help screen reads seven lines to a page, so its
 * length must stay a multiple of seven.
 */
package Rally40;

/**
 * The help pages (YARDIM): 7 lines a page, at most 23 characters a line, in the font's characters.
 */
public class TextTable
{
   /**
    * Three pages of seven lines: the keys, then profiles and shop, then races and ranks. A new
    * line needs its page padded to seven, since HelpTest divides the length by 7.
    */
   public static final String lines[] =
   { "TU\u015eLAR:",
     "YUKARI: GAZ",
     "A\u015eA\u011eI/ATE\u015e: FREN",
     "SOL/SA\u011e: D\u0130REKS\u0130YON",
     "SOL YAZILIM TU\u015eU: MOLA",
     "SA\u011e YAZILIM TU\u015eU: GER\u0130",
     "0: H\u0130LE (PARA, B\u0130T\u0130\u015e)",

     "EKLE \u0130LE PROF\u0130L A\u00c7IN.",
     "GARAJDA YARI\u015e, MA\u011eAZA",
     "VE GARAJ SE\u00c7\u0130LEB\u0130L\u0130R.",
     "MA\u011eAZADA YEN\u0130 ARABA,",
     "GARAJDA MOTOR, FREN VE",
     "LAST\u0130K ALINIR.",
     "G\u0130R\u0130\u015e \u00dcCRETL\u0130D\u0130R.",

     "YARI\u015eTA 3 RAK\u0130P VAR.",
     "B\u0130R\u0130NC\u0130 VE \u0130K\u0130NC\u0130",
     "\u00d6D\u00dcL KAZANIR.",
     "PARKURLARI KAZANDIK\u00c7A",
     "R\u00dcTBEN\u0130Z Y\u00dcKSEL\u0130R.",
     "SON \u0130K\u0130 PARKUR \u00dcNVAN",
     "YARI\u015eI: ARABA 3 GEREK." };
}
