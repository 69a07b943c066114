/**
 * The three upper slots sit at y 100, and the two lower slots at y 200 sit between them.
 */
public interface GameConstants {

   // String ids of the main-menu entries, one per entry.
   int[] LABELS = {1, 2, 3, 4};
   // Centres of the main-menu entries inside the 360x89 strip.
   int[] OFFSET_X = {70, 140, 220, 290};
   int[] OFFSET_Y = {25, 25, 25, 25};
   // Centres of the five slots of the slot grid.
   int[] SLOT_X = {200, 320, 440, 260, 380};
   int[] SLOT_Y = {100, 100, 100, 200, 200};
   int FOOTER_Y = 285;
   int FOOTER_H = 40;
   int LIST_H = 180;
   int ROW_UNIT = 25;
   int HEADER_H = 70;
   int COST_BOX_Y = 40;
   int COST_BOX_H = 50;
   int DIALOG_Y = 130;
   int DIALOG_H = 100;
   // Prices, indexed by column 29 of the item table.
   int[] valueTable = {0, 5, 10, 25, 50, 100};
}
