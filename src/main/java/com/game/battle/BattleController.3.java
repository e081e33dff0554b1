package com.game.battle;

import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import com.game.ui.Graphics;
import com.game.ui.Image;
import dream.Game;

public final class BattleController {
   public static ObjectList messageList;
   private static ObjectList activeActors;
   private static Image backgroundImage;
   public static Image backdrop;
   private static int barColor;
   public static boolean paused;
   public static long frameTick;
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   public static int alphaLimit = 191;
   public static int colorMask = 16777215;
   public static int edgeOffset = 20;
   private int blinkTimer;
   private ObjectList enemies;
   private Image barImage;
   public Image iconImage;
   private ObjectList effectList;
   private int alertTimer;
   private SpriteSheet bodySprite;
   private Graphics bufferGraphics;
   public int phase;
   private int idleTimer;
   public boolean autoMode = false;
   private int currentLevel = 0;
   private int dragState = 0;
   private boolean pauseFade = false;
   private int actionMode = 5;


   private void handleInput(Enemy2 member, KeyState actions) {
      if(actions.isPressed(262176)) {
         if(this.autoMode) {
            // Auto mode only acts if the enemy at member.index is alive.
            if(member.actionState == 1) {
               if(((Enemy2)this.enemies.get(member.index)).alive) {
                  this.idleTimer = 0;
                  this.actionMode = 3;
               }
            } else if(member.actionState > 1) {
               this.idleTimer = 0;
               this.actionMode = 3;
            }
         } else {
            member.animState = 2;
            member.animTick = 0;
            this.actionMode = 3;
            messageList.clear();
            // A knocked-out member still animates and changes mode but deals no damage.
            if(!member.knockedOut) {
               calcTotalDamage(member);
            }
         }
      } else {
         if(actions.isPressed(16388)) {
            flushMenu(this.enemies);
            if(!this.autoMode) {
               messageList.clear();
            }
         } else if(actions.isPressed(131328)) {
            refreshMenu(this.enemies);
            if(!this.autoMode) {
               messageList.clear();
            }
         } else if(actions.isPressed(8192)) {
            // This key is ignored entirely in auto mode.
            if(this.autoMode) {
               return;
            }

            if(member.knockedOut) {
               this.actionMode = 4;
            } else {
               this.actionMode = 6;
            }

            member.animTick = 0;
            messageList.clear();
            return;
         }

         // With nothing queued, the start menu opens on the first living enemy; if none is alive
         // nothing happens.
         if(messageList.size() <= 0) {
            if(member.actionState == 1) {
               for(int i = 0; i < this.enemies.size(); ++i) {
                  if(((Enemy2)this.enemies.get(i)).alive) {
                     this.showStartMenu((Combatant)(Enemy2)this.enemies.get(i));
                     return;
                  }
               }
            } else {
               this.showMessage(false, "全体治疗", 16777215, 16777215);
            }
         }
      }

   }

   private static void alignToHero(Enemy2 member, Enemy target) {
      // Puts the member right of the target's centre by one third of its own width.
      member.x = target.x + 0 + target.getWidth(0) / 2 + member.getWidth(0) / 3;
      member.y = target.y + 3;
      // Sprite 3005 pulls the member back by a third of the target's width.
      if(target.sprite.id == 3005) {
         member.x -= target.getWidth(0) / 3;
      }

   }

   public static void drawBackground(Graphics gfx, int xOffset, int yOffset) {
      gfx.setClip(0, 0, screenWidth, screenHeight);
      Gfx.drawSprite(gfx, backgroundImage, xOffset, yOffset, 21, 0, 20, 14);
   }

   private void drawPanel(Graphics gfx, int x, int y, int w, int h) {
      // The clip reaches 6 pixels past the panel so the corner sprites drawn at x - 5 are not cut
      // off.
      gfx.setClip(x - 6, y - 6, w + 12, h + 12);
      gfx.setColor(16115896);
      gfx.fillRect(x, y, w, h);
      drawRect(gfx, x - 2, y - 2, w + 5, h + 5, 6890006, 0, true, false);
      drawRect(gfx, x, y, w, h, 16504470, 0, false, false);
      drawRect(gfx, x + 2, y + 2, w - 3, h - 3, 16157468, 0, true, false);
      Gfx.drawSprite(gfx, this.iconImage, x - 5, y - 5, 0, 0, 14, 14);
      Gfx.drawSprite(gfx, this.iconImage, x - 5, y + h - 8, 0, 15, 14, 14);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 8, y - 5, 15, 0, 14, 14);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 8, y + h - 8, 15, 15, 14, 14);
   }

   private static void drawBorder(Graphics gfx, int x, int y, int w, int h, int bg, int shadow) {
      // Matching colours skip the shadow, which sits one pixel down and right.
      if(shadow != bg) {
         gfx.setClip(x + 1, y + 1, w, h);
         gfx.setColor(shadow);
         gfx.fillRect(x + 1, y + 2, w, h - 2);
         gfx.fillRect(x + 2, y + 1, w - 2, h);
      }

      gfx.setClip(x, y, w, h);
      gfx.setColor(bg);
      // Two overlapping fills leave each corner pixel unpainted, giving a rounded look.
      gfx.fillRect(x, y + 1, w, h - 2);
      gfx.fillRect(x + 1, y, w - 2, h);
   }

   public static void drawGlowFrame(Graphics gfx, int x, int y, int segmentWidth, int barsXs, int h, int bg, int fgFrom, int fgTo) {
      gfx.setColor(bg);
      gfx.setClip(x, y, segmentWidth + 2, h + 2);
      gfx.fillRect(x, y, segmentWidth, h + 1);
      Gfx.drawGradientBar(gfx, fgFrom, fgTo, x - 2, y - 2, segmentWidth, barsXs, h, true);
   }

   private void drawSlot(Graphics gfx, int x, int y, int w, int h, int fg, int bg, Enemy2 member) {
      gfx.setClip(x, y, w, h);
      drawRect(gfx, x + 1, y + 3, w - 3, h - 6, 16178044, 0, false, false);
      drawRect(gfx, x + 3, y + 1, w - 6, h - 3, 15971935, 0, false, false);
      // These lines go to the buffer graphics, whose clip is reset to the whole screen first.
      this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      this.bufferGraphics.setColor(16050056);
      this.bufferGraphics.drawLine(x + 3, y + 1, x + w - 6, y + 1);
      drawRect(gfx, x + 1, y + 2, w - 4, h - 4, fg, bg, true, true);
      if(member != null) {
         // Each portrait in the bar strip is 40 pixels wide, indexed by the icon index.
         Gfx.drawSprite(gfx, this.barImage, x + 4, y, member.stats.getIconIndex() * 40, 8, 40, h);
         this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
         this.bufferGraphics.setColor(16180615);
         this.bufferGraphics.drawLine(x + 4, y + 1, x + w - 2, y + 1);
      }

      drawRect(gfx, x, y + 2, w - 1, h - 5, 9518848, 0, false, false);
      drawRect(gfx, x + 2, y, w - 5, h - 1, 9518848, 0, false, false);
      Gfx.drawSprite(gfx, this.iconImage, x, y, 0, 30, 13, 13);
      Gfx.drawSprite(gfx, this.iconImage, x, y + h - 13, 0, 44, 13, 13);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 13, y, 14, 30, 13, 13);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 13, y + h - 13, 14, 44, 13, 13);
   }

   private static void drawRect(Graphics gfx, int x, int y, int w, int h, int color, int extraColor, boolean fill, boolean gradient) {
      gfx.setColor(color);
      gfx.setClip(x - 1, y - 1, w + 2, h + 2);
      if(fill) {
         if(gradient) {
            Gfx.drawGradientBar(gfx, color, extraColor, x, y, w, h, h, false);
         } else {
            gfx.fillRect(x, y, w, h);
         }
      } else {
         gfx.drawRect(x, y, w, h);
      }

   }

   private void drawEntry(Graphics gfx, int x, int y, int w, int h, Enemy2 member, boolean highlight) {
      drawBorder(gfx, x, y, w, h, highlight?16774566:16764270, 6890006);
      int frameIcon = y + 3;
      int iconX = x + 5;
      if(member != null && !this.autoMode) {
         if(highlight) {
            this.drawEntryIcon(gfx, iconX, frameIcon, member.stats.getIconIndex(), highlight);
         } else {
            // Unhighlighted icons are centred horizontally in the entry.
            this.drawEntryIcon(gfx, x + (w - Game.frameRects[member.stats.getIconIndex() + Game.frameOffset][2]) / 2, frameIcon, member.stats.getIconIndex(), highlight);
         }

         int slotTop = Game.frameRects[member.stats.getIconIndex() + Game.frameOffset][3] + 5 + frameIcon;
         if(highlight) {
            int slotX = iconX - 1;
            int slotY = slotTop - 4;
            int slotW = Game.frameRects[member.stats.getIconIndex() + Game.frameOffset][2] + 2;
            int slotH = screenHeight - slotTop - 2;
            gfx.setClip(slotX, slotY, slotW, slotH);
            this.drawSlot(gfx, slotX + 1, slotY, slotW - 2, slotH, 53226, 12058095, member);
            int labelY = y + 3;
            int labelX = iconX + (Game.frameRects[member.stats.getIconIndex() + Game.frameOffset][2] + 4);
            Gfx.drawSprite(gfx, this.iconImage, labelX, labelY, Game.frameRects[Game.frameBar][0], Game.frameRects[Game.frameBar][1],
                  Game.frameRects[Game.frameBar][2], Game.frameRects[Game.frameBar][3]);
            Gfx.drawSprite(gfx, this.iconImage, labelX, labelY + 5 + Game.frameRects[Game.frameBar][3], Game.frameRects[Game.frameSlot][0],
                  Game.frameRects[Game.frameSlot][1], Game.frameRects[Game.frameSlot][2], Game.frameRects[Game.frameSlot][3]);
            Gfx.drawSprite(gfx, this.iconImage, labelX, labelY + 5 + Game.frameRects[Game.frameBar][3] + Game.frameRects[Game.frameSlot][3] + 4,
                  Game.frameRects[Game.frameBorder][0], Game.frameRects[Game.frameBorder][1], Game.frameRects[Game.frameBorder][2],
                  Game.frameRects[Game.frameBorder][3]);
            drawBorder(gfx, Game.frameRects[Game.frameBar][2] + labelX + 3, labelY, 27, Game.frameRects[Game.frameBar][3], 16762219, 16762219);
            // measure the digits so the value is right-aligned in its box
            int digitsWidth = 0;
            byte[] digits = Gfx.toDigits(member.stats.value);

            // A digit 1 adds 5 pixels, a 2 adds 6 and every other digit 7, so the value 12
            // measures 11.
            for(int i = 0; i < digits.length; ++i) {
               if(digits[i] == 1) {
                  digitsWidth += 5;
               } else if(digits[i] == 2) {
                  digitsWidth += 6;
               } else {
                  digitsWidth += 7;
               }
            }

            // Right edge of the 27-wide box minus the measured width minus one keeps the number
            // flush right.
            drawNumber(gfx, member.stats.value, Game.frameRects[Game.frameBar][2] + labelX + 27 - digitsWidth - 1, labelY + 2, 2, 0);
         }

         int hpY = y + 3 + (Game.frameRects[member.stats.getIconIndex() + Game.frameOffset][3] + 5) + 4;
         // The 40-pixel stat column sits 5 pixels in from the entry's right edge.
         int barX = x + w - 5 - 40;
         if(highlight) {
            drawBorder(gfx, barX, hpY - 4, 38, 12, 16762219, 16762219);
         } else {
            drawBorder(gfx, barX, hpY - 4, 38, 12, 16293698, 16293698);
         }

         int hp = member.stats.hp;
         // Equals hp * 32 / maxHp, a 0..32 pixel fill for the 32-wide segment; hp 50 of 200 gives
         // 1600 * 100 / 20000 = 8. maxHp must not be zero, and hp * 3200 fits an int only while hp
         // is at most 671088.
         drawGlowFrame(gfx, barX + 5, hpY, 32, (hp << 5) * 100 / (member.stats.maxHp * 100), 7, 9783631, 32356, 10354438);
         drawNumber(gfx, hp, barX + 1, hpY - 4, 2, 0);
         // The MP row sits 16 pixels below the HP row.
         int mpY = hpY + 4 + 12;
         int mp = member.stats.mp;
         // Same 0..32 scale as the HP bar; maxMp must not be zero.
         int mpFill = (mp << 5) * 100 / (member.stats.maxMp * 100);
         if(highlight) {
            drawBorder(gfx, barX, mpY - 4, 38, 12, 16762219, 16762219);
         } else {
            drawBorder(gfx, barX, mpY - 4, 38, 12, 16293698, 16293698);
         }

         drawGlowFrame(gfx, barX + 5, mpY + 4 - 4, 32, mpFill, 7, 9783631, 16731648, 16774656);
         drawNumber(gfx, mp, barX + 1, mpY - 4, 2, 0);
      }

   }

   private void drawEntryIcon(Graphics gfx, int x, int y, int iconX, boolean bright) {
      int j = Game.frameOffset;
      // Unbright icons read from a cell 46 pixels further right in the sheet.
      Gfx.drawSprite(gfx, this.iconImage, x, y, Game.frameRects[j + iconX][0] + (!bright?46:0), Game.frameRects[j + iconX][1], Game.frameRects[j + iconX][2], Game.frameRects[j + iconX][3]);
   }

   public static void drawStatusIcon(Graphics gfx, Combatant combatant) {
      int calcEdgeOffset;
      if(combatant.flying) {
         calcEdgeOffset = edgeOffset;
      } else {
         calcEdgeOffset = 0;
      }

      // Id 3005 ignores the frame offset and always uses 30.
      int op = combatant.getOffset(combatant.getFrame());
      if(combatant.id == 3005) {
         op = 30;
      }

      // Kinds 1 to 5 each pick a 15x15 cell from the backdrop strip; any other kind draws nothing.
      switch(combatant.kind) {
      case 1:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 60, 0, 15, 15);
         break;
      case 2:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 0, 0, 15, 15);
         break;
      case 3:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 45, 0, 15, 15);
         break;
      case 4:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 30, 0, 15, 15);
         break;
      case 5:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 15, 0, 15, 15);
         break;
      default:
         break;
      }

   }

   private static void drawArrow(Graphics gfx, Image img, int x, int y, int dir, boolean focused) {
      // Focused arrows draw a 35x31 cell, others a 17x17 cell, both roughly centred on x, y; a
      // direction outside 0..4 draws nothing.
      switch(dir) {
      case 0:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 0, 0, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 18, 96, 17, 17);
         }
         break;
      case 1:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 0, 32, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 36, 82, 17, 17);
         }
         break;
      case 2:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 36, 32, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 0, 96, 17, 17);
         }
         break;
      case 3:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 36, 0, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 36, 64, 17, 17);
         }
         break;
      case 4:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 0, 64, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 54, 64, 17, 17);
         }
      }

   }

   private void setVisible(boolean flag) {
      // A blink already running is not restarted.
      if(this.blinkTimer == 0) {
         this.blinkTimer = 6;
      }

      this.pauseFade = flag;
   }

   private void showMessage(boolean immediate, Combatant en) {
      this.showMessage(immediate, en.info.getName(), 16777215, 16777215);
   }

   private void showMessage(boolean immediate, String text, int fg, int shadow) {
      this.enqueueMessage(immediate, text, 0, null, Game.font.stringWidth(text), 0, 0, 0, Game.font.stringWidth(text), fg, shadow);
   }

   private void enqueueMessage(boolean immediate, String text, int effectType, Image image, int textWidth, int x, int y, int variant, int boxWidth, int color, int shadowColor) {
      Effect b = new Effect(null);
      b.effectType = effectType;
      b.textWidth = textWidth;
      b.text = text;
      b.posX = x;
      b.posY = y;
      b.variant = variant;
      b.boxWidth = boxWidth;
      b.image = image;
      b.color = color;
      b.shadowColor = shadowColor;
      // Immediate messages skip the queue that input handling clears and start a 12-frame alert.
      if(immediate) {
         activeActors.add(b);
         this.alertTimer = 12;
      } else {
         messageList.add(b);
      }

   }

   private static void initSkillLevels(int[] key, int skillId, Combatant combatant, int count) {
      // Nothing is rebuilt unless key[3] is at least 2.
      if(key[3] > 1) {
         byte typeIndex;
         // Ids 1, 2, 4 and any unknown id share slot 0, so they overwrite one another.
         switch(skillId) {
         case 1:
            typeIndex = 0;
            break;
         case 2:
         case 4:
         default:
            typeIndex = 0;
            break;
         case 3:
            typeIndex = 1;
            break;
         case 5:
            typeIndex = 2;
            break;
         case 6:
            typeIndex = 3;
            break;
         case 7:
            typeIndex = 4;
         }

         int i;
         // These ids take key[3] - 1 entries from key[6] onward, so key needs at least key[3] + 5
         // elements; other ids repeat key[2].
         if(skillId == 1 || skillId == 3) {
            combatant.skillLevels[typeIndex] = null;
            combatant.skillLevels[typeIndex] = new int[key[3] - 1];

            for(i = 0; i < combatant.skillLevels[typeIndex].length; ++i) {
               combatant.skillLevels[typeIndex][i] = randomRange(count, key[i + 6]);
            }
         } else {
            combatant.skillLevels[typeIndex] = null;
            combatant.skillLevels[typeIndex] = new int[key[3]];

            for(i = 0; i < combatant.skillLevels[typeIndex].length; ++i) {
               combatant.skillLevels[typeIndex][i] = randomRange(count, key[2]);
            }
         }
      }

   }

   public static void fillBuffer(int[] src, Graphics g, int d, int h) {
      int lineCount = alphaLimit;
      int lineFill = colorMask;
      barColor = d;
      // Holds two rows of width d, matching the two-row height of each drawRGB call.
      int[] fillColors = new int[d << 1];
      // For values up to 255 the complement's low byte is 255 minus the value, so the default 191
      // becomes alpha 64 and the fill is 0x40FFFFFF.
      lineCount = lineCount <= 255?~lineCount:lineCount;
      int fillColor = lineFill | lineCount << 24;

      int j;
      for(j = 0; j < fillColors.length; ++j) {
         fillColors[j] = fillColor;
      }

      // two rows per call, covering the whole height
      for(j = 0; j < h / 2; ++j) {
         g.drawRGB(fillColors, 0, d, 0, (j << 1) + 0, d, 2, true);
      }

   }

   private void updateEffects() {
      if(this.effectList.size() != 0) {
         // Stepping back after a removal keeps the element that slid into slot i from being
         // skipped.
         for(int i = 0; i < this.effectList.size(); ++i) {
            // State 11 marks an effect as finished; it is dropped on the next call, so it stays
            // listed for one more frame.
            if(((Combatant)this.effectList.get(i)).state == 11) {
               this.effectList.removeAt(i);
               --i;
            }
         }
      }

      for(int j = 0; j < this.effectList.size(); ++j) {
         Effect b = (Effect)this.effectList.get(j);
         switch(b.effectType) {
         case -18:
         case -14:
            if(b.fadeIn && b.delay == 0) {
               // A tick starting below zero passes through neither branch, so a negative tick acts
               // as a delay.
               ++b.tick;
               if(b.tick == 1) {
                  b.speedStep = b.initialSpeed;
                  b.velocity = b.initialVelocity;
               } else if(b.tick > 0) {
                  b.posX += b.speedStep;
                  b.life -= b.velocity;
                  // Speed grows by 2 per tick, so life falls by v, v+2, v+4 until it reaches zero
                  // or less.
                  b.velocity += 2;
                  if(b.life <= 0) {
                     b.state = 11;
                  }
               }
            } else {
               ++b.tick;
               if(b.tick == 1) {
                  b.velocity = b.initialVelocity;
               } else if(b.tick > 0) {
                  // Life only changes on even frames, and the effect ends on its 11th tick
                  // whatever its life.
                  if(frameTick % 2L == 0L) {
                     b.life -= b.velocity;
                     ++b.velocity;
                  }

                  if(b.tick > 10) {
                     b.state = 11;
                  }
               }
            }
            break;
         case -16:
            ++b.tick;
            // Starting from tick 0, this ends after duration + 1 updates.
            if(b.tick > b.duration) {
               b.setState(11);
            }
            break;
         case -11:
            ++b.tick;
            if(b.tick == 1) {
               b.speedStep = b.initialSpeed;
               b.velocity = b.initialVelocity;
            } else if(b.tick > 0) {
               b.posX += b.speedStep;
               b.life = b.life - b.velocity;
               ++b.velocity;
               // Ends on the 10th tick whatever life remains.
               if(b.tick > 9) {
                  b.state = 11;
               }
            }
            break;
         case -10:
            if(b.isDone()) {
               b.state = 11;
            }
            break;
         default:
            break;
         }
      }

   }

   private void endTurn() {
      // Clearing the reference makes a second call do nothing.
      if(this.bodySprite != null) {
         this.bodySprite.release();
         this.bodySprite = null;
      }

   }
}
