package com.game.script;

import com.app.core.model.Actor;
import com.game.battle.BattleController;
import com.app.gfx.Animation;
import com.app.gfx.ArchiveReader;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import com.game.view.Camera;
import dream.Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Executes a parsed script ("gut") on one {@link DialogPanel}.
 *
 * <p>Each line of a script file is read into a {@link CommandGroups} node (see {@link #load}) and
 * evaluated every frame by {@link #run()}. Commands are sorted into four groups (0 - 3) and an op code
 * inside the group. A command only fires once every command it requires is done, and the engine as a
 * whole is finished when every command is done.</p>
 */
public final class ScriptEngine {
   private ObjectList commands;	 //[] Command nodes, kept sorted by their numeric id
   private short[] commandIds;	     //[] Sorted command ids, searched to find a command's state slot
   private byte[] states;	     //[] Runtime state of each command (0 waiting, 1 started, 2 done)
   /**
    * load() never resets this, so counter ids stay distinct across every script this engine runs.
    */
   private int nextSlot;	     //   Counter handed out to the counter commands
   private DialogPanel context;       //   The dialog panel the scripts manipulate

   /** Marks a command as started; it keeps running on the following frames. */
   private void markStarted(CommandGroups cmd) {
      // State 1 sends the command into its else branch on every later frame. Clearing requires
      // means its dependencies are not checked again once it has started.
      states[slotOf(cmd.id)] = 1;
      cmd.requires = null;
   }

   /** Marks a command as fully executed and releases the commands that require it. */
   private void markDone(CommandGroups cmd) {
      // State 2 makes run() drop the command at the end of this pass, and it releases every
      // command that lists this id as required. The list is walked in id order, so a dependent
      // with a higher id can start in the same frame, while one with a lower id waits until the
      // next frame.
      states[slotOf(cmd.id)] = 2;
      cmd.requires = null;
   }

   /** Looks up the index inside {@link #commandIds} for a given command id. */
   private int slotOf(int id) {
      return DialogPanel.binarySearch(commandIds, id);
   }

   /** Simple selection sort so commands can be located by id with a binary search. */
   private void sortCommands() {
      for (int i = 0; i < commands.size() - 1; i++)
         for (int j = i + 1; j < commands.size(); j++)
            if (((CommandGroups) commands.elementAt(j)).id < ((CommandGroups) commands.elementAt(i)).id)
               commands.swap(i, j);
   }

   /** Binds the panel this engine drives. */
   public final void setContext(DialogPanel dialog) {
      context = dialog;
   }

   /** Returns true once every command reached the done state, or when nothing is loaded. */
   public final boolean isFinished() {
      boolean finished = false;

      // A null states array means no script was loaded or the load failed, and that counts as
      // finished.
      if (states != null) {
         for (int i = 0; i < states.length; i++)
            if (states[i] != 2)
               return finished;
      }

      return true;
   }

   /**
    * Parses a script from the "/gut/gut.JFS" archive into {@link #commands}.
    * Each line reads "id, op(args)" and may be followed by "(required ids)"; empty lines and
    * lines starting with "//" are skipped.
    */
   public final void load(String path) {
      DataInputStream in = null;

      commands = new ObjectList();
      commandIds = null;
      states = null;

      try {
         byte[] buffer;
         int commandCount;

         // drop the first four characters of the path and read the file into memory
         buffer = ArchiveReader.readBytes(path.substring(4, path.length()), "/gut/gut.JFS");

         // count the lines (every 16-bit carriage return ends one)
         commandCount = 0;
         // The file is read as 16-bit units, and each unit equal to 13 ends a line. A final line
         // with no carriage return is never parsed.
         for (int i = 0; i < buffer.length; i += 2)
            if (DialogPanel.readUnsignedShort(buffer, i) == 13)
               commandCount++;

         // parse every line, skipping the two leading bytes
         in = new DataInputStream(new ByteArrayInputStream(buffer));
         in.skip(2);
         for (int i = 0; i < commandCount; i++) {
            CommandGroups cmd = new CommandGroups();

            // read one line, trimmed and in lower case
            String line = Gfx.readFields(in, null)[0].trim().toLowerCase();
            if (line.startsWith("//") || line.length() == 0)
               continue;

            // extract the command id
            int end = line.indexOf(",");
            // A malformed id, op or missing separator throws here, and the catch below ends the
            // whole load. commandIds and states then stay null, and isFinished reports true.
            cmd.id = Short.parseShort(line.substring(0, end).trim());

            // extract the op code string (everything between "," and "(")
            int start = end + 1;
            end = line.indexOf("(", start);
            String op = line.substring(start, end).trim();

            // map the op number onto (group, op) pair used by the run() dispatcher
            if (Integer.parseInt(op) <= 6) {
               // Global op numbers map onto (group, op) pairs: 0-6 map to group 0 with the same
               // op, 7-19 to group 1 as n-7, 20-31 to group 2 as n-20, and 32-43 to group 3 as
               // n-32. For example, op 25 becomes group 2 op 5, and op 40 becomes group 3 op 8.
               cmd.group = 0;
               cmd.op = Short.parseShort(op);
            } else if (Integer.parseInt(op) <= 19) {
               cmd.group = 1;
               cmd.op = (short) (Short.parseShort(op) - 6 - 1);
            } else if (Integer.parseInt(op) <= 31) {
               cmd.group = 2;
               cmd.op = (short) (Short.parseShort(op) - 6 - 12 - 2);
            } else if (Integer.parseInt(op) <= 43) {
               cmd.group = 3;
               cmd.op = (short) (Short.parseShort(op) - 6 - 12 - 11 - 3);
            } else {
               // The line is still added to the list below, with group and op not set by this
               // parser.
               System.out.println("Error in GutEngine::read()  do not find the command : " + op);
            }

            // grab the command arguments
            start = end + 1;
            end = line.indexOf(")", start);
            cmd.args = line.substring(start, end).trim();

            // grab the optional dependency list "( 1,2,3,... )"
            start = end;
            int requirePos = line.indexOf("(", start);
            int commentPos = line.indexOf("//", start);
            // A "(" that appears only after a "//" belongs to a trailing comment and is not a
            // dependency list. For example, "5, 8(1,2)(3,4)" gives id 5, group 1 op 1, args "1,2"
            // and requires {3,4}.
            if ((requirePos != -1) && ((commentPos == -1) || (commentPos > requirePos))) {
               start = requirePos + 1;
               end = line.indexOf(")", start);
               String req = line.substring(start, end).trim();
               cmd.requires = DialogPanel.toShortArray(DialogPanel.parseIntList(req, ","));
            }

            commands.addElement(cmd);
         }

         // finally sort commands by id for binary searching
         sortCommands();
         commandIds = new short[commands.size()];
         // commandIds only lines up with the commands list at this moment; once run() starts removing
         // entries, the two no longer share indices.
         for (int i = 0; i < commandIds.length; i++)
            commandIds[i] = ((CommandGroups) commands.elementAt(i)).id;
         states = new byte[commandIds.length];
      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         if (in != null)
            try {in.close();} catch (Exception ex) {ex.printStackTrace();}
      }
   }

   /** Executes every runnable command once per frame. */
   public final void run() throws IOException {
      int[] args;

      // walk the command list and run every command whose dependencies are satisfied
      for (int i = 0; i < commands.size(); i++) {
         CommandGroups cmd = ((CommandGroups) commands.elementAt(i));
         // Look up the state by id rather than by i, because commands shrinks as finished entries
         // are removed while commandIds and states keep their full length.
         int index = slotOf(cmd.id);

         // check the dependencies
         boolean requiredPlayed = true;
         if (cmd.requires != null)
            for (int j = 0; j < cmd.requires.length; j++) {
               int dependIndex = slotOf(cmd.requires[j]);

               if (states[dependIndex] != 2) {
                  requiredPlayed = false;
                  break;
               }
            }

         // only execute the command if every dependency is done
         if (requiredPlayed && (states[index] != 2)) {
            // is the command caught for first time
            boolean entered = (states[index] == 0);

            switch (cmd.group) {
               case 0:
                  switch (cmd.op) {
                     /*
                        op = 0
                          args = actor id
                        command : focus the scene on the actor
                     */
                     case 0:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           int playerId = args[0];
                           // The index from findItemIndex is used on context.actors. When it is
                           // negative, the npcs are searched by id instead. If no actor matches,
                           // nothing gets focus, but the command still completes.
                           int actorIndex = context.gameRef.findItemIndex(playerId);
                           if (actorIndex < 0) {
                              for (int j = 0; j < context.gameRef.heroRoster.size(); j++) {
                                 if (((Actor) context.gameRef.heroRoster.elementAt(j)).unitId == playerId) {
                                    context.scene.focusOn((Actor) context.gameRef.heroRoster.elementAt(j));
                                    context.gameRef.cardStats = (Actor) context.gameRef.heroRoster.elementAt(j);
                                    break;
                                 }
                              }
                           } else {
                              context.scene.focusOn((Actor) context.actors.elementAt(actorIndex));
                              context.gameRef.cardStats = (Actor) context.actors.elementAt(actorIndex);
                           }
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 1
                          args = x, y
                        command : center the camera on <x,y>, kept inside the map
                     */
                     case 1:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           // 120 and 160 are half of the 240x320 view, so the point lands in the
                           // centre. For x=100 and y=500 on a 1000x800 map, viewX is -20, which is
                           // clamped to 0, and viewY stays 340 because it is no more than 800 -
                           // 320.
                           int viewX = args[0] - 120;
                           int viewY = args[1] - 160;
                           if (viewX >= context.scene.width - 240)
                              viewX = context.scene.width - 240;
                           // The lower clamp runs last, so on a map narrower than the view it wins
                           // and the view starts at 0.
                           if (viewX < 0)
                              viewX = 0;
                           if (viewY >= context.scene.height - 320)
                              viewY = context.scene.height - 320;
                           if (viewY < 0)
                              viewY = 0;
                           Camera.setX(viewX);
                           Camera.setY(viewY);
                           context.gameRef.cardStats = null;
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 2
                          args = x, y, speed
                        command : scroll the camera towards <x,y> and wait until it arrives
                     */
                     case 2:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           int targetX = args[0];
                           int targetY = args[1];
                           int speed = args[2];
                           context.gameRef.cardStats = null;
                           // While a camera move is already running, the new target is ignored and
                           // this command waits for the running move instead.
                           if (!context.cameraMoving) {
                              context.cameraStep = 0;
                              // On a map smaller than the 240x320 view, the target is used
                              // unclamped and may become negative.
                              if (context.scene.width >= 240 && context.scene.height >= 320) {
                                 // keep the target view inside the map
                                 if (targetX >= context.scene.width - 120) {
                                    context.cameraTargetX = context.scene.width - 240;
                                 } else if (targetX <= 120) {
                                    context.cameraTargetX = 0;
                                 } else {
                                    context.cameraTargetX = targetX - 120;
                                 }
                                 if (targetY >= context.scene.height - 160) {
                                    context.cameraTargetY = context.scene.height - 320;
                                 } else if (targetY <= 160) {
                                    context.cameraTargetY = 0;
                                 } else {
                                    context.cameraTargetY = targetY - 160;
                                 }
                              } else {
                                 context.cameraTargetX = targetX - 120;
                                 context.cameraTargetY = targetY - 160;
                              }
                              // The distance is measured from the current camera position and caps
                              // the step count together with the speed. With a distance of 300 and
                              // a speed of 6, the move ends after step 50.
                              context.cameraDistance = Gfx.approxDistance(context.cameraTargetX, context.cameraTargetY, Camera.x, Camera.y);
                              context.cameraStartX = Camera.x;
                              context.cameraStartY = Camera.y;
                              context.cameraMoving = true;
                              context.cameraSpeed = speed;
                           }

                           markStarted(cmd);
                        } else {
                           boolean arrived;
                           // Arrival happens when the camera is within one speed step on both
                           // axes, when the step count passes distance / speed, or when skipping.
                           // The target is then set exactly, so rounding in the steps does not
                           // leave the camera short.
                           if (Math.abs(Camera.x - context.cameraTargetX) <= context.cameraSpeed
                                 && Math.abs(Camera.y - context.cameraTargetY) <= context.cameraSpeed
                                 || context.cameraStep > context.cameraDistance / context.cameraSpeed
                                 || Game.skipScenes) {
                              Camera.x = context.cameraTargetX;
                              Camera.y = context.cameraTargetY;
                              context.cameraStep = 0;
                              context.cameraMoving = false;
                              arrived = true;
                           } else {
                              // step linearly from the start position to the target
                              Camera.x = context.cameraStartX + (context.cameraTargetX - context.cameraStartX) * context.cameraStep * context.cameraSpeed / context.cameraDistance;
                              // Same linear step as x. With a start of 0, a target of 300, a
                              // distance of 300, speed 6 and step 10, the value is 0 + 300 * 10 *
                              // 6 / 300 = 60.
                              Camera.y = context.cameraStartY + (context.cameraTargetY - context.cameraStartY) * context.cameraStep * context.cameraSpeed / context.cameraDistance;
                              context.cameraStep++;
                              arrived = false;
                           }
                           if (arrived) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 3
                          args = three values for the scene effect
                        command : start a scene effect and wait until it ends
                     */
                     case 3:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.scene.startEffect(args[0], args[1], args[2]);

                           markStarted(cmd);
                        } else {
                           boolean ended;
                           // Skipping clears both effect flags on the current scene so that the
                           // effect does not resume after the command ends.
                           if (Game.skipScenes) {
                              context.scene.effectRunning = false;
                              context.scene.effectStarted = false;
                              ended = true;
                           } else {
                              ended = !context.scene.effectRunning;
                           }
                           if (ended) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 4
                          args = time
                        command : turn waiting on with the given time
                     */
                     case 4:
                        if (entered) {
                           // A null separator parses a single value; only the first is used.
                           args = DialogPanel.parseIntList(cmd.args, null);
                           context.scene.tintLayer = true;
                           context.scene.tintColor = args[0];
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 5
                        command : turn waiting off
                     */
                     case 5:
                        if (entered) {
                           context.scene.tintLayer = false;
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 6
                          args = a, color, c
                        command : switch the game to mode 5 and wait until it ends,
                                  applying the back color when a is 0
                     */
                     case 6:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.resetTextColor();
                           context.gameRef.setPendingFlag(args[2], args[1], args[0], true);
                           context.gameRef.actionCode = 5;
                           context.backColor = args[1];
                           context.ambientMode = args[0];
                           markStarted(cmd);
                        } else {
                           // Once fading stops, the back color is applied, but only when the first
                           // argument was 0. The command ends in the same frame, so the color is
                           // set exactly once.
                           if (!context.gameRef.animating && context.ambientMode == 0) {
                              context.setBackColor(context.backColor);
                           }
                           if (!context.gameRef.animating) {
                              markDone(cmd);
                           }
                        }
                        break;
                  }
                  break;
               case 1:
                  switch (cmd.op) {
                     /*
                        op = 0
                          args = player's id, animId
                        command : change the animId of playerId
                     */
                     case 0:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.gameRef.createNpc(args[0], args[1]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 1
                          args = player's id
                        command : remove the player with playerId
                     */
                     case 1:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           int playerId = args[0];
                           for (int j = 0; j < context.actors.size(); j++) {
                              // Only the first actor with the id is removed. Its id is set to -1
                              // before removal so that a later lookup by id cannot match it. The
                              // command completes even when no actor matches.
                              if (((Actor) context.actors.elementAt(j)).target == playerId) {
                                 ((Actor) context.actors.elementAt(j)).posX = 0;
                                 ((Actor) context.actors.elementAt(j)).posY = 0;
                                 ((Actor) context.actors.elementAt(j)).target = -1;
                                 context.scene.removeActor((Actor) context.actors.elementAt(j));
                                 ((Actor) context.actors.elementAt(j)).animator = null;
                                 context.actors.removeElement(context.actors.elementAt(j));
                                 break;
                              }
                           }
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 2
                          args = playerId, startX, startY, playerAction
                        command : create new player with specific animation and play at specific location
                     */
                     case 2:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.setNpcAction(args[0], args[1], args[2], args[3]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 3
                          args = playerId, x, y
                        command : set the position of playerId
                     */
                     case 3:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           int playerId = args[0];
                           int x = args[1];
                           int y = args[2];

                           boolean finding = true;
                           for (int j = 0; j < context.actors.size(); j++) {
                              if (((Actor) context.actors.elementAt(j)).target == playerId) {
                                 ((Actor) context.actors.elementAt(j)).setPosition(x, y);
                                 finding = false;
                                 break;
                              }
                           }
                           // npcs are searched only when no actor in context.actors has the id.
                           if (finding) {
                              for (int j = 0; j < context.gameRef.heroRoster.size(); j++) {
                                 if (((Actor) context.gameRef.heroRoster.elementAt(j)).unitId == playerId) {
                                    ((Actor) context.gameRef.heroRoster.elementAt(j)).setPosition(x, y);
                                    break;
                                 }
                              }
                           }
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 4
                          args = playerId, targetX, targetY, duration, zMode
                        command : start a transform of the player with playerId and wait until it ends
                     */
                     case 4:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           int playerId = args[0];
                           int targetX = args[1];
                           int targetY = args[2];
                           int duration = args[3];
                           int zMode = args[4];

                           boolean finding = true;
                           for (int j = 0; j < context.actors.size(); j++) {
                              if (((Actor) context.actors.elementAt(j)).target == playerId) {
                                 Game.startMove(((Actor) context.actors.elementAt(j)), targetX, targetY, duration, zMode);

                                 finding = false;
                                 break;
                              }
                           }
                           if (finding) {
                              for (int j = 0; j < context.gameRef.heroRoster.size(); j++) {
                                 if (((Actor) context.gameRef.heroRoster.elementAt(j)).unitId == playerId) {
                                    Game.startMove(((Actor) context.gameRef.heroRoster.elementAt(j)), targetX, targetY, duration, zMode);
                                    break;
                                 }
                              }
                           }

                           // Later frames poll the transform of the actor with this id. If no
                           // actor or npc has it, done stays true and the command ends.
                           cmd.slot = args[0];

                           markStarted(cmd);
                        } else {
                           // a missing player counts as done
                           boolean finding = true;
                           boolean done = true;
                           for (int j = 0; j < context.actors.size(); j++) {
                              if (((Actor) context.actors.elementAt(j)).target == cmd.slot) {
                                 done = Game.isTransformDone((Actor) context.actors.elementAt(j));
                                 finding = false;
                                 break;
                              }
                           }
                           if (finding) {
                              for (int j = 0; j < context.gameRef.heroRoster.size(); j++) {
                                 if (((Actor) context.gameRef.heroRoster.elementAt(j)).unitId == cmd.slot) {
                                    done = Game.isTransformDone((Actor) context.gameRef.heroRoster.elementAt(j));
                                    break;
                                 }
                              }
                           }
                           if (done) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 5
                          args = playerId, emoticon id, duration
                        command : show an emoticon above the player for the duration
                     */
                     case 5:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           int playerId = args[0];
                           int phizId = args[1];
                           int duration = args[2];
                           // The sprite sheet is loaded only once and kept across commands; the
                           // list is recreated whenever either one is missing.
                           if (context.phizList == null || context.phizSprites == null) {
                              context.phizList = new ObjectList();
                              if (context.phizSprites == null) {
                                 context.phizSprites = new Animation(new SpriteSheet("/npc/phiz.j10"));
                              }
                              context.phizSprites.setMode((byte) 0);
                           }
                           // player id, emoticon id, duration, frame counter, actor index, 1 when the actor is an npc
                           int[] phiz = {playerId, phizId, duration, 0, context.gameRef.findItemIndex(playerId), 0};
                           // When the id is not among the actors, the npcs are searched and the
                           // last matching npc wins, because the loop does not break. An id found
                           // in neither list adds no entry.
                           if (phiz[4] == -1) {
                              for (int j = 0; j < context.gameRef.heroRoster.size(); j++) {
                                 if (((Actor) context.gameRef.heroRoster.elementAt(j)).unitId == playerId) {
                                    phiz[4] = j;
                                    phiz[5] = 1;
                                 }
                              }
                              if (phiz[4] != -1) {
                                 context.phizList.addElement(phiz);
                              }
                           } else {
                              context.phizList.addElement(phiz);
                           }
                           // Later frames match emoticon entries by this player id.
                           cmd.slot = args[0];
                           markStarted(cmd);
                        } else {
                           boolean finished;
                           // An empty list or skipping ends the wait at once.
                           if (context.phizList.size() != 0 && !Game.skipScenes) {
                              finished = false;
                              for (int j = 0; j < context.phizList.size(); j++) {
                                 if (((int[]) context.phizList.elementAt(j))[0] == cmd.slot) {
                                    int[] phiz = (int[]) context.phizList.elementAt(j);
                                    Actor actor;
                                    if (phiz[5] == 0) {
                                       // phiz[4] is the index taken at start time, and phiz[5]
                                       // chooses whether it indexes actors or npcs.
                                       actor = (Actor) context.actors.elementAt(phiz[4]);
                                    } else {
                                       actor = (Actor) context.gameRef.heroRoster.elementAt(phiz[4]);
                                    }
                                    // Drawing happens inside run() through Game.graphics, so this
                                    // branch both advances and paints the emoticon every frame.
                                    int x = actor.posX + context.phizSprites.frameWidth(phiz[1]) - 2;
                                    int y = actor.posY - actor.animator.frameHeight(actor.animator.getSequence());
                                    context.phizSprites.drawFrame(Game.graphics, x - Camera.x, y - Camera.y, phiz[1],
                                          phiz[3] % (context.phizSprites.lastFrameIndex(phiz[1]) + 1));
                                    phiz[3]++;
                                    // The entry is dropped once its counter reaches the duration,
                                    // so it is drawn for exactly that many frames.
                                    if (phiz[3] >= phiz[2]) {
                                       phiz[3] = 0;
                                       context.phizList.remove(j);
                                       finished = true;
                                       break;
                                    }
                                 }
                              }
                           } else {
                              finished = true;
                           }
                           if (finished) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 6
                          args = playerId, value
                        command : pass the two values to the game's player move
                     */
                     case 6:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.gameRef.addItem(args[0], args[1]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 7
                          args = playerId, value
                     */
                  case 7:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.gameRef.consumeStock(args[0], args[1]);

                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 8
                          args = playerId, value
                     */
                     case 8:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.gameRef.purchaseItem(args[0], args[1]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 9
                          args = two values
                        command : fade out the scene
                     */
                     case 9:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.gameRef.useItem(args[0], args[1]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 10
                          args = three values
                        command : fade in the scene
                     */
                     case 10:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");
                           context.gameRef.applyItemValue(args[0], args[1], args[2]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 11
                          args playerId
                     */
                     case 11:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);
                           context.gameRef.activateUnit(args[0]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 12
                          args id
                     */
                     case 12:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);
                           context.gameRef.resetUnit(args[0]);
                           markDone(cmd);
                        }
                        break;
                  }
                  break;
               case 2:
                  switch (cmd.op) {
                     /*
                        op = 0
                          args = step, heroIds (a/b/...), monsterIds (a/b/...)
                        command : switch the game to mode 3 and wait until the level up is shown
                     */
                     case 0:
                        if (entered) {
                           // The arguments come in three comma-separated parts: the text step,
                           // then two "/"-separated lists: the battle's hero ids and monster ids.
                           String[] subs = DialogPanel.splitTrimmed(cmd.args, ",", -1);

                           // get the args of the command
                           int[] step = DialogPanel.parseIntList(subs[0], null);
                           int[] heroIds = DialogPanel.parseIntList(subs[1], "/");
                           int[] monsterIds = DialogPanel.parseIntList(subs[2], "/");

                           context.gameRef.setPendingFlag(0, 0, 0, false);
                           context.gameRef.actionCode = 3;
                           context.textStep = step[0];
                           context.battleHeroIds = heroIds;
                           context.battleMonsterIds = monsterIds;
                           context.gameRef.battleController.autoSkip = true;

                           markStarted(cmd);
                        } else {
                           // always check whether the effect is ended or not
                           if (BattleController.battleOver && context.hasFace) {
                              // Both the level-up flag and hasFace must be set before this command
                              // ends.
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 1
                          args = step, heroIds (a/b/...), monsterIds (a/b/...)
                        command : switch the game to mode 4 and wait until the text is shown
                     */
                     case 1:
                        if (entered) {
                           String[] subs = DialogPanel.splitTrimmed(cmd.args, ",", -1);

                           // get the args of the command
                           int[] step = DialogPanel.parseIntList(subs[0], null);
                           int[] heroIds = DialogPanel.parseIntList(subs[1], "/");
                           int[] monsterIds = DialogPanel.parseIntList(subs[2], "/");

                           context.gameRef.setPendingFlag(0, 0, 0, false);
                           context.gameRef.actionCode = 4;
                           context.textStep = step[0];
                           context.battleHeroIds = heroIds;
                           context.battleMonsterIds = monsterIds;
                           // hasText is cleared before waiting, so a value left over from an
                           // earlier text cannot end this command early.
                           context.hasText = false;

                           markStarted(cmd);
                        } else {
                           // always check whether the effect is ended or not
                           if (context.hasText) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 2
                        command : show the current item and wait until its box is done
                     */
                     case 2:
                        if (entered) {
                           // update the effect
                           context.gameRef.battleController.setDelay(Game.effectLevel);
                           // textDone is cleared and boxShown is set, so the wait below ends only
                           // after the box for this item has been handled.
                           context.textDone = false;
                           context.boxShown = true;
                           BattleController.paused = true;
                           context.gameRef.battleController.locked = false;

                           markStarted(cmd);
                        } else {
                           if (context.textDone && context.boxShown) {
                              context.boxShown = false;
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 3
                          args = six values
                        command : play the player attack and wait until it ends
                     */
                     case 3:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           // update the effect
                           context.gameRef.battleController.beginMove(args[0], args[1], args[2], args[3], args[4], args[5]);

                           markStarted(cmd);
                        } else {
                           if (context.gameRef.battleController.canAttack()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 4
                          args = a, b, (unused), d
                        command : play the enemy attack and wait until it ends
                     */
                     case 4:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           context.gameRef.battleController.beginAction(args[0], args[1], args[3]);

                           markStarted(cmd);
                        } else {
                           if (context.gameRef.battleController.canRetreat()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 5
                          args = unitId, targetId, itemId
                        command : the unit uses the item on the target; wait until it is done
                     */
                     case 5:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           context.gameRef.battleController.selectCombatant(args[0], args[1], args[2]);

                           markStarted(cmd);
                        } else {
                           if (context.gameRef.battleController.canDefend()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 6
                          args = enemyId
                        command : move the enemy with enemyId
                     */
                     case 6:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);

                           int enemyId = args[0];

                           BattleController.setScreenMode(enemyId);
                           cmd.slot = args[0];
                           markStarted(cmd);
                        } else {
                           // The move is only started here; the command ends on the frame after it
                           // was entered without checking the enemy.
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 7
                          args = animation id
                        command : play the world's animation and wait until it ends
                     */
                     case 7:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);

                           int worldAnimationId = args[0];

                           context.gameRef.battleController.onCombatantDown(worldAnimationId);
                           // The animation id is kept so later frames can ask whether that same
                           // animation is done.
                           cmd.slot = args[0];
                           markStarted(cmd);
                        } else {
                           if (BattleController.hasDownedUnit(cmd.slot)) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 8
                          args = three values
                        command : zoom and wait until it ends
                     */
                     case 8:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           int worldPlayerId = args[0];
                           int duration = args[1];
                           int scr = args[2];
                           context.gameRef.battleController.loadState(worldPlayerId, duration, scr);

                           markStarted(cmd);
                        } else {
                           if (context.gameRef.battleController.canSkip()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 9
                          args = three values
                        command : play the skill effect and wait until it ends
                     */
                     case 9:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           int effectType = args[0];
                           int effectDur = args[1];
                           int effectOpt = args[2];

                           context.gameRef.battleController.drawCursor(effectType, effectDur, effectOpt);

                           markStarted(cmd);
                        } else {
                           if (context.gameRef.battleController.canUseItem()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 10
                        args = three values
                        command : start the thunder effect and wait until it ends
                     */
                     case 10:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           int cloudState = args[0];
                           int cloudFlicker = args[1];
                           int cloudTime = args[2];

                           context.gameRef.battleController.drawOverlay(cloudState, cloudFlicker, cloudTime);

                           markStarted(cmd);
                        } else {
                           if (context.gameRef.battleController.canEscape()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 11
                        args = two values
                        command : start the rain effect and wait until it ends
                     */
                     case 11:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           int huge_flower_cloud_id = args[0];
                           int huge_flower_cloud_time = args[1];

                           context.gameRef.battleController.chooseAction(huge_flower_cloud_id, huge_flower_cloud_time);

                           markStarted(cmd);
                        } else {
                           if (context.gameRef.battleController.isRunning()) {
                              markDone(cmd);
                           }
                        }
                        break;
                  }
                  break;
               case 3:
                  switch (cmd.op) {
                     /*
                        op = 0
                        args = count
                        command : register a counter and wait until it has counted down
                     */
                     case 0:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);

                           // The counter list is created by the first counter command and shared
                           // by later ones.
                           if (context.counters == null) {
                              context.counters = new ObjectList();
                           }
                           // Each counter entry holds {slot id, remaining count}; the slot id is
                           // what later frames match on.
                           context.counters.addElement(new int[]{nextSlot, args[0]});
                           cmd.slot = nextSlot++;
                           markStarted(cmd);
                        } else {
                           int counterId = cmd.slot;
                           boolean expired = false;

                           // check if skip ?
                           if (!Game.skipScenes) {
                              for (int j = 0; j < context.counters.size(); j++) {
                                 int[] counter = (int[]) context.counters.elementAt(j);
                                 if (counter[0] == counterId) {
                                    // The post-decrement compares the old value. For a count of 3,
                                    // the frames see 3 (leaving 2), then 2 (leaving 1), then 1, so
                                    // the entry is removed on the third frame after the start. A
                                    // count of 0 or less is removed on the first check.
                                    if (counter[1]-- <= 1) {// the counter ran out, so drop the entry
                                       context.counters.remove(j);
                                       expired = true;
                                    }
                                    break;
                                 }
                              }
                           } else {
                              expired = true;
                           }

                           if (expired)
                              markDone(cmd);
                        }
                        break;
                     /*
                        op = 1
                        args = three values
                        command : open the list window and wait until it is done
                     */
                     case 1:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           context.openListWindow(args[0], args[1], args[2]);

                           markStarted(cmd);
                        } else {
                           if (context.updateTipAnimation()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 2
                        args = groups split by "/" and ":"
                        command : set the nodes and wait until the face dialog is done
                     */
                     case 2:
                        if (entered) {
                           context.setNodes(DialogPanel.splitToIntGrid(cmd.args, "/", ":"));

                           markStarted(cmd);
                        } else {
                           if (context.updateFaceDialog()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 3
                        command : close the window
                     */
                     case 3:
                        if (entered) {
                           context.gameRef.openSaveWindow();
                           markStarted(cmd);
                        } else {
                           if (context.isFinished())
                              markDone(cmd);
                        }
                        break;
                     /*
                        op = 4
                        args = color
                        command : Change the back color
                     */
                     case 4:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);
                           context.setBackColor(args[0]);
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 5
                        command : reset the text color
                     */
                     case 5:
                        if (entered) {
                           context.resetTextColor();
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 6
                        args = text id, start x, start y, end x, end y, duration
                        command : show a tip panel that moves from the start to the end over the duration
                     */
                     case 6:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           int textId = args[0];
                           int startX = args[1];
                           int startY = args[2];
                           int endX = args[3];
                           int endY = args[4];
                           int duration = args[5];

                           if (duration > 0) {
                              // if this is first time, Allocate the memory
                              if (context.tips == null) {
                                 context.tips = new ObjectList();
                              }

                              //  find a free panel for this new tip, panel 0 when none is free
                              int panel = 0;
                              // A panel is free when no tip entry uses its index. When every panel
                              // is taken, panel stays 0, so panel 0 is shared.
                              if (context.tips.size() != 0) {
                                 for (int k = 0; k < context.panelCount; k++) {
                                    boolean taken = false;
                                    for (int m = 0; m < context.tips.size(); m++) {
                                       int[] tip = (int[]) context.tips.elementAt(m);
                                       if (k == tip[0]) {
                                          taken = true;
                                       }
                                    }
                                    if (!taken) {
                                       panel = k;
                                       break;
                                    }
                                 }
                              }
                              if (panel != -1) {// add the new item to the tips list
                                 int[] tip = new int[8];
                                 tip[0] /* the panel */ = panel;
                                 tip[1] /* textid */ = textId;
                                 tip[2] /* start x */ = startX;
                                 tip[3] /* start y */ = startY;
                                 tip[4] /* end x */ = endX;
                                 tip[5] /* end y */ = endY;
                                 tip[6] /* duration */ = duration;
                                 tip[7] /* frame counter */ = 0;
                                 context.tips.addElement(tip);
                                 // set the text to the local panel to draw the text later
                                 Game.drawLabel(Game.dialogFile, context.panels[panel], tip[1], 240, 320);
                                 // The third style value is a fifth of the duration: a duration of
                                 // 50 gives 10.
                                 context.panels[panel].setStyle(context.backColor, duration, duration * 2 / 10);
                                 context.panels[panel].setVisible(true);
                              }
                           }// end if
                           // The text id is what later frames use to find this tip. A tip of no
                           // duration shows nothing and is done at once.
                           cmd.slot = args[0];
                           if (duration > 0)
                              markStarted(cmd);
                           else
                              markDone(cmd);
                        } else {
                           int slot = 0;
                           // The entry is found by text id, not by panel, so two tips with the
                           // same text id resolve to the first one in the list.
                           for (slot = 0; slot < context.tips.size(); slot++) {
                              int[] tip = ((int[]) context.tips.elementAt(slot));
                              if (tip[1] != cmd.slot)
                                 continue;
                              break;
                           }
                           boolean removed = false;

                           if (slot < context.tips.size()) {
                              int[] tip = ((int[]) context.tips.elementAt(slot));
                              tip[7]++;
                              // The tip is drawn with counters 1 through the duration and removed
                              // on the frame after. Its position runs from start to end: with
                              // start 0, end 100, duration 50 and counter 25, it is drawn at 0 +
                              // 100 * 25 / 50 = 50.
                              if ((tip[7] > tip[6]) || Game.skipScenes) {
                                 context.panels[tip[0]].setVisible(false);
                                 context.tips.remove(slot);
                                 removed = true;
                              } else {
                                 // move the box location
                                 context.panels[tip[0]].draw(Game.graphics, 1, tip[2] + (((tip[4] - tip[2]) * tip[7]) / tip[6]), tip[3] + (((tip[5] - tip[3]) * tip[7]) / tip[6]));
                              }
                           }

                           if (removed)
                              markDone(cmd);
                        }
                        break;
                     /*
                        op = 7
                          args = textId
                        command : show the text with textId until it is done
                     */
                     case 7:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);

                           context.gameRef.startEffect(args[0]);

                           // Later frames show the dialog centred on the 240x320 screen. A width
                           // of 200 gives x = (240 - 200) / 2 = 20. The command ends when showText
                           // returns true.
                           markStarted(cmd);
                        } else if (context.gameRef.updatePayWindow((240 - Game.panelWidth) / 2, (320 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight, Game.codeIndex)) {
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 8
                        command : wait until user press ANY key
                     */
                     case 8:
                        if (entered) {
                           context.gameRef.waitForKey();
                           markStarted(cmd);
                        } else {
                           if (context.gameRef.isKeyPressed()) {
                              markDone(cmd);
                           }
                        }
                        break;
                     /*
                        op = 9
                        args = loading tip id
                        command : set the tip text shown while loading
                     */
                     case 9:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);
                           int tipId = args[0];
                           context.gameRef.introIndex = tipId;
                           context.gameRef.showLoadingTip = true;
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 10
                        args = mid id
                        command : play the music with mid id
                     */
                     case 10:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, null);
                           int music_id = args[0];
                           // The music path is built from the id: id 3 loads "/music/sg3.mid".
                           // infoText keeps it for the map reload after a battle.
                           context.gameRef.infoText = "/music/sg" + music_id + ".mid";
                           context.gameRef.playMidi("/music/sg" + music_id + ".mid");
                           // play multimedia
                           context.gameRef.updateMusic();
                           markDone(cmd);
                        }
                        break;
                     /*
                        op = 11
                        args = flag number (from 1), state
                        command : set one of the game's boolean flags
                     */
                     case 11:
                        if (entered) {
                           args = DialogPanel.parseIntList(cmd.args, ",");

                           int reg_id = args[0];
                           int state = args[1];

                           // Flag numbers in the script start at 1, so flag 1 sets flags[0]. Any
                           // nonzero state sets the flag to true.
                           context.gameRef.savedFlags[reg_id - 1] = (state == 0 ? false : true);

                           markDone(cmd);
                        }
                        break;
                  }
                  break;
            }
         }

         // if the command has been done, just remove it from the list
         if (states[index] == 2) {
            // commandIds and states are never shrunk, so a removed command keeps its slot and its
            // state 2; later commands that require it still find it done through slotOf. The i--
            // keeps the loop from skipping the element that moved into index i.
            commands.removeElementAt(i);
            i--;
         }
      }
   }
}
