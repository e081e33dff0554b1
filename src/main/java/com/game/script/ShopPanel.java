/*
 * Opens and runs the shop screen. openShop reads a shop number from a script string, loads that
 * shop's items and marks which of the three item tabs have any. It then selects the first such
 * tab, loads the shop images and sets the inShop and menu flags. After that, updateShop is called
 * once per frame: it returns false while the shop is open, and true once it closes or when no shop
 * is open.
 */
package com.game.script;

import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import dream.Game;

public final class ShopPanel {
   public ObjectList shopData;
   public int shopStep;
   public boolean selectDone;
   public int selectStep;
   public int selectFrames;
   /**
    * Reads Game.spriteRects at construction, so the metrics must already be loaded.
    */
   int shopOffsetY = Game.spriteRects[0][Game.heightIndex] * 3;
   Game gameRef;
   int[] selectTextIds;

   public ShopPanel(Game game) {
      this.gameRef = game;
   }

   /**
    * Step 0 sets up the shop UI once. Step 1 draws the panel, item list and tab strip every frame.
    * Step 2 frees the shop images, restores the music and clears the flags that openShop set.
    * Nothing in this method moves from step 1 to step 2; the public shopStep must be set to 2 to
    * close the shop.
    */
   public final boolean updateShop() {
      boolean isDone = true;
      if (gameRef.inShop) {
         switch (shopStep) {
            case 0:
               shopStep++;
               gameRef.initShopUi();
               break;
            case 1:
               gameRef.drawPanel((240 - Game.panelWidth) / 2, (320 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight);

               // The item area is the panel inset by one border on each side, with the bottom
               // row's height also taken off the foot.
               gameRef.drawShopPanel((240 - Game.panelWidth + Game.spriteRects[0][Game.widthColumn] * 2) / 2,
                                    (320 - Game.panelHeight + Game.spriteRects[0][Game.heightIndex] * 2) / 2,
                                    Game.panelWidth - Game.spriteRects[0][Game.widthColumn] * 2,
                                    Game.panelHeight - Game.spriteRects[0][Game.heightIndex] * 2 - Game.spriteRects[Game.bottomRow][Game.heightIndex],
                                    gameRef.visibleRows, gameRef.shownItems);

               Game.drawPanel(4, (240 - (Game.buttonRects[Game.buttonRow][Game.widthColumn] << 1) - Game.buttonRects[0][Game.widthColumn]) / 2,
                               (320 - Game.panelHeight) / 2 - 17, false);
               break;
            case 2:
               Game.shopNameImage = null;
               Game.iconSheet = null;
               Game.restoreMusic();
               gameRef.inShop = false;
               Game.menuOpen = false;
               Game.backLayer = null;
               return isDone;
         }

         isDone = false;
      }

      return isDone;
   }

   public final boolean isShopScript(String script) {
      return gameRef.currentScript.equals(script);
   }

   public final void openShop(String script) {
      shopStep = 0;
      // script must be a decimal shop number, or Integer.parseInt throws before any state changes.
      shopData = Game.loadShop(Integer.parseInt(script));
      gameRef.setScreen(Game.SHOP_SCREEN);
      gameRef.checkedFlags = new boolean[]{false, false, false};

      // A tab is enabled only when it has items. If no tab has any, shownItems and selectedTab keep
      // their earlier values.
      for (int i = 0; i < 3; i++) {
         ObjectList list = Game.filterItems(i, shopData);
         if (list.size() != 0) {
            gameRef.checkedFlags[i] = true;
         }
      }

      boolean found = false;

      // select the first tab that has items
      for (int i = 0; i < 3; i++) {
         if (gameRef.checkedFlags[i] && !found) {
            gameRef.shownItems = Game.filterItems(i, shopData);
            gameRef.selectedTab = i;
            found = true;
         }
      }

      // The name image is loaded only if none is held. Step 2 of updateShop sets it, the icon
      // sheet and backLayer back to null.
      if (Game.shopNameImage == null) {
         Game.shopNameImage = Gfx.loadImage("/UI/shop_name.png");
      }

      Game.iconSheet = Gfx.loadImage("/UI/ui_3.png");
      gameRef.inShop = true;
      Game.menuOpen = true;
      Game.backLayer = Gfx.loadImage("/UI/ui_1.png");
      // Scroll position and list index restart at 0 on each open.
      gameRef.itemScroll = 0;
      gameRef.shownItems.index = 0;
      gameRef.needsRedraw = true;
      gameRef.busy = true;
   }
}
