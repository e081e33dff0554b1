package com.game.script;

import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import dream.Game;

/**
 * Drives the shop screen frame by frame. Step 0 initialises it, step 1 draws it, and step 2 tears
 * it down.
 */
public final class ShopPanel {
   public ObjectList shopData;
   public int shopStep;
   public boolean shopReady;
   public int shopIndex;
   public int shopSelected;
   /**
    * Reads Game.uiMetrics at construction, so the metrics must already be loaded.
    */
   int shopOffsetY = Game.uiMetrics[0][Game.IDX_PAD_Y] * 3;
   Game gameRef;
   int[] shopItemIds;

   public ShopPanel(Game game) {
      this.gameRef = game;
   }

   /**
    * Returns true when no shop is open or on the teardown frame, and false while the shop is
    * drawn.
    */
   public final boolean updateShop() {
      boolean isDone = true;
      if (gameRef.shopOpen) {
         if (shopStep == 1) {
            gameRef.flushFrame();
         }

         switch (shopStep) {
            case 0:
               shopStep++;
               gameRef.initShopUi();
               break;
            case 1:
               gameRef.fillRect((240 - Game.panelWidth) / 2, (320 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight);

               gameRef.drawShopList((240 - Game.panelWidth + Game.uiMetrics[0][Game.IDX_PAD_X] * 2) / 2,
                                    (320 - Game.panelHeight + Game.uiMetrics[0][Game.IDX_PAD_Y] * 2) / 2,
                                    Game.panelWidth - Game.uiMetrics[0][Game.IDX_PAD_X] * 2,
                                    Game.panelHeight - Game.uiMetrics[0][Game.IDX_PAD_Y] * 2 - Game.uiMetrics[Game.IDX_ROW][Game.IDX_PAD_Y],
                                    gameRef.shopCursor, gameRef.shopItems);

               Game.drawNotice(4, (240 - (Game.shopMetrics[Game.IDX_SHOP][Game.IDX_PAD_X] << 1) - Game.shopMetrics[0][Game.IDX_PAD_X]) / 2,
                               (320 - Game.panelHeight) / 2 - 17, false);
               break;
            case 2:
               Game.shopNameImage = null;
               gameRef.menuImage = null;
               Game.clearSession();
               gameRef.shopOpen = false;
               Game.shopActive = false;
               Game.uiImage = null;
               Game.tipImage = null;
               return isDone;
         }

         // The overlay is drawn after the shop contents, so it covers them.
         if (gameRef.hasOverlay) {
            gameRef.fillRectColored((240 - Game.panelWidth) / 2,
                                    (320 - Game.panelHeight) / 2,
                                    Game.panelWidth, Game.panelHeight, Game.OVERLAY_COLOR);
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
      // The script must be a decimal shop id, or parseInt throws NumberFormatException.
      shopData = Game.loadShop(Integer.parseInt(script));
      gameRef.setScreen(Game.SHOP_SCREEN);
      gameRef.tabEnabled = new boolean[]{false, false, false};

      // A tab is enabled only when it has items. If no tab has any, shopItems and selectedTab keep
      // their earlier values.
      for (int i = 0; i < 3; i++) {
         ObjectList list = Game.getShopItems(i, shopData);
         if (list.size() != 0) {
            gameRef.tabEnabled[i] = true;
         }
      }

      boolean found = false;

      // select the first tab that has items
      for (int i = 0; i < 3; i++) {
         if (gameRef.tabEnabled[i] && !found) {
            gameRef.shopItems = Game.getShopItems(i, shopData);
            gameRef.selectedTab = i;
            found = true;
         }
      }

      // Step 2 of updateShop clears this image, so it is kept only while no shop has been closed.
      if (Game.shopNameImage == null) {
         Game.shopNameImage = Gfx.loadImage("/UI/shop_name.png");
      }

      gameRef.menuImage = Gfx.loadImage("/UI/ui_3.png");
      gameRef.shopOpen = true;
      Game.shopActive = true;
      Game.uiImage = Gfx.loadImage("/UI/ui_1.png");
      gameRef.scrollPos = 0;
      gameRef.shopItems.index = 0;
      gameRef.redrawLeft = true;
      gameRef.redrawRight = true;
   }
}
