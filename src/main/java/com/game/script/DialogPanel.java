/*
 * Draws and steps the dialog parts of a cut scene on a 240 by 320 screen, one frame per call. A
 * centred pop-up box is filled by showList, showText or openListWindow and then animated by
 * updateTipAnimation. A face dialog is loaded by setNodes and then run by updateFaceDialog, which
 * shows each node's face, title and text lines and moves on when one of three keys is pressed.
 * Both update methods return false while they draw and handle keys, and true once idle or done.
 * setNpcAction and the colour setters act on units and the shared text style, and the static
 * helpers parse numbers and lists out of script strings.
 */
package com.game.script;

import com.app.core.model.Unit;
import com.game.core.text.TextStyle;
import javax.microedition.lcdui.Image;
import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import com.app.gfx.Painter;
import com.app.map.MapRenderer;
import dream.Game;
import dream.GameConstants;

import java.util.Random;

public final class DialogPanel {
   int cameraStep;
   int cameraDistance;
   int textStep;
   public int cameraSpeed;
   public boolean textDone;
   int holdTicks;
   int nodeIndex;
   int textX;
   public Image faceImage;
   int cameraStartX;
   int cameraStartY;
   int lastNodeIndex;
   public boolean cameraMoving;
   public boolean boxShown;
   boolean textBoxMode;
   int phase;
   int phaseTicks;
   int faceX;
   ObjectList phizList;
   int faceY;
   private int listPhase;
   private int listTicks;
   private int listStepCount;
   public boolean hasText;
   public ObjectList counters;
   public Animation phizSprites;
   public int battleHeroIds[];
   int currentLine;
   public int[] battleMonsterIds;
   public boolean hasFace;
   private int listKeyLocked;
   private int listHeight;
   boolean listActive;
   ObjectList listContent;
   boolean faceDone;
   int[][] dialogNodes;
   public Animation buttonImage;
   private String dialogText;
   boolean lineWaiting;
   int inputCooldown;
   ObjectList tips;
   int ambientMode;
   int lineCount;
   int cameraTargetX;
   int cameraTargetY;
   public ObjectList actors;
   int panelCount;
   Painter[] panels;
   private int listWidth;
   private int listSteps;
   int boxHeight;
   int textWidth;
   int dialogHeight;
   int faceSteps;
   int backColor;
   Game gameRef;
   TextStyle textStyle;
   /**
    * The map scene the cut-scene commands act on (Game.renderer; Game sets it when it creates the renderer).
    */
   public MapRenderer scene;

   public DialogPanel() {}

   /**
    * Lays out the panel from the font and the Game.spriteRects border sizes, so both must be
    * loaded first. boxHeight holds three text lines plus 6 pixels, dialogHeight adds a border
    * above and below it, and textWidth is the screen width less two borders and 10 pixels. The
    * actors list is replaced by the game's activeList, and each of the three Painters is sized to
    * the font height.
    */
   public DialogPanel(Game game) {
      this.actors = new ObjectList();
      this.panelCount = 3;
      this.listWidth = Game.textBlockWidth + Game.spriteRects[0][Game.widthColumn] * 2;
      this.listSteps = 3;
      this.boxHeight = Game.font.getHeight() * 3 + 6;
      this.textWidth = 240 - Game.spriteRects[0][Game.widthColumn] * 2 - 10;
      this.dialogHeight = this.boxHeight + (Game.spriteRects[0][Game.heightIndex] << 1);
      this.faceSteps = 2;
      this.backColor = 16777215;
      this.gameRef = game;
      this.panels = new Painter[this.panelCount];
      this.actors = this.gameRef.activeList;
      new Random(System.currentTimeMillis());
      this.textStyle = Game.defaultTextStyle;
      this.scene = Game.renderer;
      for (int i = 0; i < this.panelCount; i++)
         this.panels[i] = new Painter(Game.font.getHeight());
   }

   /**
    * textX is one border width from the left edge for every node kind.
    */
   private void computeTextX() {
      if (dialogNodes[nodeIndex][1] == 3 || dialogNodes[nodeIndex][1] == 1) {
         textX = Game.spriteRects[0][Game.widthColumn];
      } else {
         textX = Game.spriteRects[0][Game.widthColumn];
      }
   }

   // Returns Short.MIN_VALUE when the key is not in the sorted array.
   public static int binarySearch(short[] array, int key) {
      int end = array.length - 1;
      int start = 0;
      int mid;

      while (start <= end) {
         // start + end >> 1 halves the sum, since + binds tighter than >>. For {2, 5, 9} and key
         // 9, mid 1 holds 5, so start becomes 2; mid 2 then holds 9, and 2 is returned.
         mid = start + end >> 1;
         short value = array[mid];
         if (key < value) {
            end = mid - 1;
            continue;
         }
         // This line is reached only when key is not below value, so the test here means the two
         // are equal.
         if (key <= value)
            return mid;
         start = mid + 1;
      }

      return Short.MIN_VALUE;
   }

   /**
    * Splits text on sep and trims each piece. maxCount caps the number of splits, and a negative
    * value never counts down to zero, so every separator is used. A null sep or a maxCount of 0
    * gives the whole trimmed text. For "a, b ,c" with "," and 1, the result is {"a", "b ,c"}. A
    * trailing separator leaves an empty last piece.
    */
   public static String[] splitTrimmed(String text, String sep, int maxCount) {
      String[] result;
      if (sep == null || maxCount == 0) {
         result = new String[]{text.trim()};
         return result;
      }
      ObjectList parts = new ObjectList();

      int start = 0;
      while (true) {
         int end = text.indexOf(sep, start);
         if (end == -1)
            break;
         parts.add(text.substring(start, end).trim());
         start = end + sep.length();
         if (--maxCount == 0)
            break;
      }
      // The rest after the last split is always added, so the result has at least one element.
      parts.add(text.substring(start, text.length()).trim());

      result = new String[parts.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = (String) parts.get(i);
      }
      return result;
   }

   /**
    * Splits on outerSep into rows, then splits each row on innerSep into ints. "1,2;3" with ","
    * and ";" gives {{1, 2}, {3}}.
    */
   public static int[][] splitToIntGrid(String text, String innerSep, String outerSep) {
      String[] parts = splitTrimmed(text, outerSep, -1);
      int[][] ret = new int[parts.length][];

      for (int i = 0; i < ret.length; ++i)
         ret[i] = parseIntList(parts[i], innerSep);

      return ret;
   }

   public static int readUnsignedShort(byte[] data, int offset) {
      // Reads little-endian, with the first byte as the low half, so bytes 0x34 and 0x12 give
      // 0x1234 (4660). Masking with 255 stops negative bytes from sign-extending.
      return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
   }

   public static short[] toShortArray(int[] src) {
      short[] dst = new short[src.length];

      for (int i = 0; i < dst.length; ++i)
         dst[i] = (short) src[i];

      return dst;
   }

   public static int[] parseIntList(String text, String sep) {
      String[] parts = splitTrimmed(text, sep, -1);
      int[] ret = new int[parts.length];

      for (int i = 0; i < ret.length; ++i) {
         // A 0x prefix is read as hex through Long and then cast down, so 0xFFFFFFFF, which is too
         // large for parseInt, becomes -1. Other pieces go through Integer.parseInt, so an empty
         // or non-numeric piece throws NumberFormatException.
         if (parts[i].startsWith("0x"))
            ret[i] = (int) Long.parseLong(parts[i].substring(2).toUpperCase(), 16);
         else
            ret[i] = Integer.parseInt(parts[i]);
      }

      return ret;
   }

   /**
    * Runs the pop-up box one frame at a time. Phase 0 grows the box, phase 1 shows the text until
    * listTicks runs out or a key closes it, and phase 2 clears the box and returns true. The
    * method returns true at once when no box is active or the game is paused.
    */
   public final boolean updateTipAnimation() {
      boolean isReady = true;
      boolean mode = textBoxMode;
      if (listActive && !Game.paused && (listContent != null || mode)) {
         switch (listPhase) {
            case 0:
               // The box grows from three borders to full size over listSteps + 1 frames. With a
               // border of 8, listWidth 200 and listSteps 3, step 1 gives 24 + 1 * 176 / 3 = 82
               // wide. The frame where listStepCount equals listSteps draws full size and moves to
               // phase 1.
               int width = Game.spriteRects[0][Game.widthColumn] * 3 + listStepCount * (listWidth - Game.spriteRects[0][Game.widthColumn] * 3) / listSteps;
               int height = Game.spriteRects[0][Game.heightIndex] * 3 + listStepCount * (listHeight - Game.spriteRects[0][Game.heightIndex] * 3) / listSteps;
               gameRef.drawPanel((240 - width) / 2, (320 - height) / 2, width, height);
               if (listStepCount == listSteps)
                  listPhase++;
               ++listStepCount;
               holdTicks = 0;
               break;
            case 1:
               gameRef.drawPanel((240 - listWidth) / 2, (320 - listHeight) / 2, listWidth, listHeight);
               if (mode) {
                  // In textBoxMode the prepared Game.textBox is drawn instead of the listContent
                  // lines.
                  Game.drawTextBlock(Game.textBox, 1,
                                  (240 - listWidth) / 2 + Game.spriteRects[0][Game.widthColumn],
                                  (320 - listHeight) / 2 + Game.spriteRects[0][Game.heightIndex], 4, 16777215);
               } else {
                  for (int i = 0; i < listContent.size(); ++i) {
                     Game.graphics.setColor(16777215);
                     // Rows are one font height plus 1 pixel apart, the same spacing showList uses
                     // to work out listHeight.
                     Gfx.drawTextScreen(Game.graphics, (String) listContent.get(i),
                                     (240 - listWidth) / 2 + Game.spriteRects[0][Game.widthColumn],
                                     (320 - listHeight) / 2 + Game.spriteRects[0][Game.heightIndex] + (Game.font.getHeight() + 1) * i);
                  }
               }

               // listTicks counts down to 0. A start value of 0 or less never reaches 0, so that
               // box stays open until a key closes it.
               --listTicks;
               if (listTicks == 0)
                  ++listPhase;
               ++holdTicks;
               break;
            case 2:
               listStepCount = 0;
               listTicks = 0;
               listPhase = 0;
               listContent = null;
               listActive = false;
               return isReady;
         }

         // A key closes the box only when listKeyLocked is 0 and the box has been held for more than
         // 4 frames.
         if (listKeyLocked == 0 && listPhase == 1 && holdTicks > 4 &&
             (Game.input.isHeld(32) || Game.input.isHeld(4096) || Game.input.isHeld(8192))) {
            listPhase = 2;
         }

         Game.input.reset();
         isReady = false;
      }
      return isReady;
   }

   /**
    * Undoes setBackColor: custom colour is switched off, the colour goes back to 0xFFFFFF and
    * alpha goes to 0.
    */
   public final void resetTextColor() {
      textStyle.useColor = false;
      textStyle.color = 16777215;
      textStyle.alpha = 0;
   }

   public final void showList(ObjectList content, int ticks, int keyLocked) {
      listContent = content;
      // Height is one font height per line, plus a 1 pixel gap between lines and a border above
      // and below. Two lines with font 12 and border 8 give 24 + 1 + 16 = 41.
      listHeight = Game.font.getHeight() * content.size() + (content.size() - 1) + Game.spriteRects[0][Game.heightIndex] * 2;
      // Width is that of the longest line, plus padding.
      listWidth = 0;
      for (int i = 0; i < content.size(); i++)
         listWidth = Math.max(listWidth, Game.font.stringWidth((String) content.get(i)));
      listWidth += Game.spriteRects[0][Game.widthColumn] * 2;
      // Height is raised to at least three borders, the size phase 0 of updateTipAnimation starts
      // from, so the box never shrinks in height while it opens.
      if (listHeight < Game.spriteRects[0][Game.heightIndex] * 3) listHeight = Game.spriteRects[0][Game.heightIndex] * 3;
      listTicks = ticks;
      // A zero keyLocked lets the player close the box by key.
      listKeyLocked = keyLocked;
      // With textBoxMode false, phase 1 draws listContent. listPhase is not reset here; this
      // relies on phase 2 having set it back to 0.
      textBoxMode = false;
      listActive = true;
   }

   /**
    * Each node holds {textId, kind, ...}. Kinds 0 to 3 start at phase 0. Any other kind leaves the
    * earlier phase and index in place.
    */
   public final void setNodes(int[][] nodes) {
      dialogNodes = nodes;

      if (nodes[0][1] == 3 || nodes[0][1] == 2) {
         lastNodeIndex = phase = 0;
         nodeIndex = 0;
      } else if (nodes[0][1] == 1 || nodes[0][1] == 0) {
         lastNodeIndex = phase = nodeIndex = 0;
      }

      // Text field 1 of the first node is shown at once. Panels 1 and 2 are switched off, and the
      // button animation is reloaded on each call. nodes must hold at least one node, or nodes[0]
      // throws.
      dialogText = Game.getNodeText(nodes[0][0], 1);
      computeTextX();
      panels[1].setActive(false);
      panels[2].setActive(false);
      buttonImage = new Animation(new SpriteSheet("/UI/buttom.j10"));
   }

   /**
    * Runs the face dialog one frame at a time after setNodes. Phase 0 lays out the text and loads
    * the face, phase 1 reveals the face over faceSteps frames, and phase 2 draws the full dialog
    * and waits for a key. Phase 4 and a paused game both take the else branch, which clears the
    * state and returns true. A phase with no case here, such as -1, only counts down inputCooldown
    * and returns false.
    */
   public final boolean updateFaceDialog() {
      boolean isDone;
      if (phase != 4 && !Game.paused) {
         switch (phase) {
            case 0:
               // Once faceDone is set, phase 0 goes straight to phase 2 without the reveal.
               if (faceDone)
                  phase = 2;
               else {
                  phaseTicks = 0;
                  phase = 1;
               }

               // The text lines come from entry 2 of node lastNodeIndex and are wrapped to
               // textWidth by boxHeight. currentLine counts from 1 up to lineCount.
               Game.drawLabel(Game.dialogFile, panels[2], dialogNodes[lastNodeIndex][2], textWidth, boxHeight);
               lineCount = panels[2].lineCount();
               currentLine = 1;
               // Text field 2 names the face image, and the string "null" means there is none. In
               // that case faceImage, faceX and faceY keep their earlier values.
               if (!Game.getNodeText(dialogNodes[nodeIndex][0], 2).equals("null")) {
                  faceImage = Gfx.loadImage("/face/" + Game.getNodeText(dialogNodes[nodeIndex][0], 2));
                  // Kinds 3 and 1 put the face half a border from the left edge; other kinds put
                  // it half a border from the right edge.
                  if (dialogNodes[nodeIndex][1] == 3 || dialogNodes[nodeIndex][1] == 1)
                     faceX = Game.spriteRects[0][Game.widthColumn] / 2;
                  else
                     faceX = 240 - faceImage.getWidth() - Game.spriteRects[0][Game.widthColumn] / 2;

                  // The face's bottom edge sits half a border below the top of the dialog box,
                  // which starts at 320 - dialogHeight.
                  faceY = 320 - dialogHeight - faceImage.getHeight() + Game.spriteRects[0][Game.heightIndex] / 2;
               }

               dialogText = Game.getNodeText(dialogNodes[nodeIndex][0], 1);
               break;
            case 1:
               ++phaseTicks;
               // The frame on which phase 1 ends also sets lineWaiting, so a key held on that
               // frame does not step to the next line. Phase 2 clears lineWaiting before its own
               // key check.
               if (phaseTicks == faceSteps) {
                  phase++;
                  faceDone = true;
                  lineWaiting = true;
               }

               Gfx.drawTiledImage(Game.graphics, faceImage, faceX, faceY, phaseTicks, faceSteps);
               gameRef.drawDialog(320 - dialogHeight, dialogHeight, GameConstants.dialogColor, dialogText);
               Game.drawTextBlock(panels[2], currentLine, textX,
                               320 - dialogHeight + Game.spriteRects[0][Game.heightIndex] + Game.font.getHeight(),
                               1, 9597530);
               break;
            case 2:
               if (lineWaiting)
                  lineWaiting = false;

               if (faceImage != null)
                  Gfx.drawImage(Game.graphics, faceImage, faceX, faceY);

               gameRef.drawDialog(320 - dialogHeight, dialogHeight, GameConstants.dialogColor, dialogText);
               Game.drawTextBlock(panels[2], currentLine, textX,
                               320 - dialogHeight + Game.spriteRects[0][Game.heightIndex] + Game.font.getHeight(),
                               1, 9597530);
               // The button is drawn only once inputCooldown is below 0, which is when a key press
               // is accepted again.
               if (inputCooldown < 0) {
                  buttonImage.draw(Game.graphics,
                                   240 - Game.spriteRects[0][Game.widthColumn] - buttonImage.frameWidth(0) / 2,
                                   320 - Game.spriteRects[0][Game.heightIndex]);
                  buttonImage.advance();
               }
               break;
            case 4:
               phaseTicks = 0;
         }

         // After a press, inputCooldown is 5. Because it is decremented before the check, the next
         // press is accepted 6 frames later.
         --inputCooldown;
         if (phase == 2 && inputCooldown < 0 &&
             (Game.input.isHeld(32) || Game.input.isHeld(4096) || Game.input.isHeld(8192))) {
            inputCooldown = 5;
            // A press first shows the next line. Once currentLine reaches lineCount, a press moves
            // to the next node.
            if (currentLine < lineCount) {
               if (!lineWaiting)
                  ++currentLine;
            } else {
               nodeIndex++;
               if (nodeIndex >= dialogNodes.length) {
                  // Past the last node, phase 4 is set, so the next call takes the else branch and
                  // returns true.
                  phase = 4;
                  nodeIndex = 0;
               } else {
                  if (!Game.getNodeText(dialogNodes[nodeIndex][0], 2).equals("null"))
                     faceImage = Gfx.loadImage("/face/" + Game.getNodeText(dialogNodes[nodeIndex][0], 2));
                  else
                     faceImage = null;

                  dialogText = Game.getNodeText(dialogNodes[nodeIndex][0], 1);
                  // Kinds 1 and 0 go back to phase 0 for a fresh layout and face reveal. Other
                  // kinds stay in phase 2 with the earlier node's lines and currentLine, so only
                  // the face and field 1 change, and the next press moves on again.
                  if (dialogNodes[nodeIndex][1] == 1 || dialogNodes[nodeIndex][1] == 0) {
                     lastNodeIndex = nodeIndex;
                     phase = 0;
                     faceDone = false;
                  }

                  computeTextX();
               }
            }

            Game.input.reset();
         }

         isDone = false;
      } else {
         // Setting phase to -1 keeps later calls idle until setNodes or setState. The images are
         // dropped here, and setNodes reloads buttonImage.
         phase = -1;
         lastNodeIndex = nodeIndex = 0;
         faceDone = false;
         buttonImage = null;
         faceImage = null;

         isDone = true;
      }
      return isDone;
   }

   public final boolean isFinished() {
      boolean isDone;
      // When the game reports the dialog is over, backLayer is cleared before true is returned.
      if (gameRef.isDialogOver()) {
         Game.backLayer = null;
         isDone = true;
      } else {
         isDone = false;
      }
      return isDone;
   }

   public final void showText(String text, int ticks) {
      ObjectList content;
      (content = new ObjectList()).add(text);
      // Shows a single line that the player may close by key, since keyLocked is 0.
      showList(content, ticks, 0);
   }

   /**
    * Searches activeList first and heroRoster second, and acts on the first unit whose target matches
    * id. If neither list has it, nothing changes.
    */
   public final void setNpcAction(int id, int sequence, int start, int mode) {
      int i;
      // The labelled block lets a miss in activeList break out to the heroRoster search. The plain
      // break leaves i at the matching unit.
      activeSearch:
      {
         i = 0;

         while (true) {
            if (i >= gameRef.activeList.size())
               break activeSearch;

            if (((Unit) gameRef.activeList.get(i)).target == id)
               break;

            ++i;
         }

         // Modes 2 and 3 both give state 3, and mode 3 also sets offsetZ to 2. Any other mode is
         // used as the state.
         byte state = 3;
         byte requested = (byte) mode;
         if (mode == 2)
            requested = state;

         if (mode == 3)
            ((Unit) gameRef.activeList.get(i)).offsetZ = 2;
         else
            state = requested;

         // units 300..400 always use sequence 0
         if (((Unit) gameRef.activeList.get(i)).unitId >= 300 && ((Unit) gameRef.activeList.get(i)).unitId <= 400)
            sequence = 0;

         // start is lowered by one unless that would go below 0, so 1 and 0 both pass 0 and 5
         // passes 4. counter, state and spriteId are set only when the unit has an animator.
         if (((Unit) gameRef.activeList.get(i)).animator != null) {
            ((Unit) gameRef.activeList.get(i)).animator.start(sequence, (start - 1) >= 0 ? start - 1 : start, state);
            ((Unit) gameRef.activeList.get(i)).counter = sequence;
            ((Unit) gameRef.activeList.get(i)).state = state;
            ((Unit) gameRef.activeList.get(i)).spriteId = 14;
         }

         return;
      }

      for (i = 0; i < gameRef.heroRoster.size(); ++i) {
         if (((Unit) gameRef.heroRoster.get(i)).target == id) {
            // Roster units get the same mode-to-state mapping and start adjustment. They get no
            // offsetZ, no 300..400 rule and no state field, and only the first match is changed.
            int state = (byte) mode;
            if (mode == 2)
               state = 3;

            if (((Unit) gameRef.heroRoster.get(i)).animator != null) {
               ((Unit) gameRef.heroRoster.get(i)).animator.start(sequence, (start - 1) >= 0 ? start - 1 : start, (byte) state);
               ((Unit) gameRef.heroRoster.get(i)).counter = sequence;
               ((Unit) gameRef.heroRoster.get(i)).spriteId = 14;
            }
            break;
         }
      }
   }

   public final void openListWindow(int textId, int duration, int keyLocked) {
      // Opens the pop-up in text box mode. Its height is Game.getTextWidth for textId plus two
      // borders, with the same three-border floor as showList, and its width is fixed at
      // textBlockWidth plus two borders.
      listHeight = Game.getTextWidth(Game.dialogFile, textId) + Game.spriteRects[0][Game.heightIndex] * 2;
      if (listHeight < Game.spriteRects[0][Game.heightIndex] * 3) listHeight = Game.spriteRects[0][Game.heightIndex] * 3;
      listWidth = Game.textBlockWidth + Game.spriteRects[0][Game.widthColumn] * 2;
      listTicks = duration;
      listKeyLocked = keyLocked;
      Game.textBox.setActive(false);
      textBoxMode = true;
      listActive = true;
   }

   /**
    * Sets the face dialog's phase; -1 leaves it idle until the next setNodes.
    */
   public final void setState(int phase) {
      this.phase = phase;
   }

   /**
    * Splits an ARGB value: the low 24 bits are the colour and the top byte is the alpha, so
    * 0x80FF0000 gives colour 0xFF0000 and alpha 128. The shift runs before & 255, so a negative
    * color still yields an alpha from 0 to 255.
    */
   public final void setBackColor(int color) {
      textStyle.useColor = true;
      textStyle.color = color & 16777215;
      textStyle.alpha = color >> 24 & 255;
      backColor = color & 16777215;
   }
}
