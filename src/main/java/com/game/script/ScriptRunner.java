/*
 * Runs map event scripts: loadScript parses a UTF-16 script from an archive into tasks, each
 * holding branches that pair a condition list with an action list, and attaches the per-path state
 * record that stores, for each task id, which branch last finished. Those records live in the
 * scripts list, which loadScripts and saveScripts move to and from a record store; a record
 * already in the list for the same path is reused. update is called once per tick: it picks the
 * first branch whose conditions all hold, advances that branch's actions one at a time through
 * runActions, and records branch + 1 when they are all done. Tasks of type 0 instead run to
 * completion inside loadScript. setHost must be called before any condition or action that reaches
 * the host panel or its game.
 */
package com.game.script;

import com.app.gfx.ArchiveReader;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import javax.microedition.rms.RecordStore;
import com.app.core.model.Unit;
import com.app.core.model.Hero;
import dream.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Conditions 0 and 1 query the runner held in Game.dialog rather than this instance, so they see
 * whichever record that runner has loaded.
 */
public final class ScriptRunner
{
  /**
   * Tasks of the loaded script; tasks that are finished or run at load time are removed from this
   * list.
   */
  private ObjectList tasks;
  /**
   * True only while update runs; action 0 and saveScripts then treat currentTask and currentStep
   * as valid.
   */
  private boolean inTick;
  /**
   * Supplies gameRef plus the select and shop state; it stays null until setHost is called.
   */
  private ShopPanel host;
  /**
   * Record for the loaded path: taskIds holds the task ids in ascending order and taskStates the
   * matching states. State 0 means no branch has finished; k means branch k-1 finished last.
   */
  private NpcRecord script;
  /**
   * Id of the task update is working on, used to find its slot in the record.
   */
  private int currentTask;
  /**
   * activeBranch + 1 of that task, which is the state the task will record once its branch
   * finishes.
   */
  private int currentStep;
  /**
   * One record per script path, filled by loadScripts and loadScript and written out whole by
   * saveScripts.
   */
  private ObjectList scripts = new ObjectList();

  public ScriptRunner()
  {
    // Three records are prepared, matching the record ids that loadScripts and saveScripts take.
    resetStore(3);
  }

  /**
   * Exchange sort by ascending taskId, so the taskIds array built from this list suits the binary
   * search in indexOfTask.
   */
  private void sortTasks()
  {
    for (int i = 0; i < this.tasks.size() - 1; i++)
      for (int j = i + 1; j < this.tasks.size(); j++)
        if (((ScriptTable)this.tasks.get(j)).taskId < ((ScriptTable)this.tasks.get(i)).taskId) {
          this.tasks.swap(i, j);
        }
  }

  private byte getState(int index)
  {
    return this.script.taskStates[index];
  }

  /**
   * State 1 sends the next runActions call to the action's continuing branch instead of its start.
   */
  private static final void markStarted(ScriptTable task, int branch, int action)
  {
    task.actionStates[branch][action] = 1;
  }

  /**
   * ANDs every condition of one branch, applying each condition's negation flag, and stops at the
   * first failure; a branch with no conditions returns true.
   */
  private boolean checkConditions(ScriptTable task, int branch)
  {
    boolean result = true;
    boolean all = true;
    for (int j = 0; j < task.conditionOps[branch].length; j++)
      {
        String arg = task.conditionArgs[branch][j];
        conditions:
        switch (task.conditionOps[branch][j])
          {
          // Argument "task,state"; for example "5,2" passes when task 5 of Game.dialog's current
          // record last finished branch 1.
          case 0:
            {
              int[] args = DialogPanel.parseIntList(arg, ",");
              result = Game.dialog.hasState(args[0], args[1]);
              break;
            }
          case 1:
            {
              // state check against another map's script record
              String[] parts = DialogPanel.splitTrimmed(arg, ",", 1);
              int[] args = DialogPanel.parseIntList(parts[1], ",");
              ScriptRunner runner = Game.dialog;
              int index = runner.indexOfScript(parts[0]);
              // A path with no record in the list fails the check.
              if (index == -1)
                {
                  result = false;
                  break;
                }
              // hasState reads runner.script, so the other record is swapped in for the call and
              // the runner's own record is put back afterwards.
              NpcRecord saved = runner.script;
              runner.script = (NpcRecord)runner.scripts.get(index);
              result = runner.hasState(args[0], args[1]);
              runner.script = saved;
              break;
            }
          case 2:
            {
              // unit inside a rectangle
              int[] args = DialogPanel.parseIntList(arg, ",");
              int unitId = args[0];
              int x = args[1];
              int y = args[2];
              int width = args[3];
              int height = args[4];
              result = false;
              // Always false while Game.mode is 32.
              if (Game.mode != 32)
                {
                  Unit unit = null;
                  // The unit is looked up on the map first and in the hero roster only if it is
                  // not found there.
                  int index = Game.indexOfHero(this.host.gameRef.activeList, unitId);
                  if (index < 0)
                    {
                      int partyIndex = Game.indexOfHero(this.host.gameRef.heroRoster, unitId);
                      if (partyIndex >= 0)
                        unit = (Unit)this.host.gameRef.heroRoster.get(partyIndex);
                    }
                  else
                    unit = (Unit)this.host.gameRef.activeList.get(index);
                  // Bounds are inclusive. With x=10 and width=20, unit.posX from 10 through 30
                  // passes. Units of kind 17 also need isPositionFree().
                  if (unit != null && unit.posX >= x && unit.posX <= x + width && unit.posY >= y && unit.posY <= y + height
                      && (unit.spriteId != 17 || this.host.gameRef.isPositionFree()))
                    result = true;
                }
              break;
            }
          case 3:
            {
              // Passes when the hero roster has at least the given number of members.
              int[] args = DialogPanel.parseIntList(arg, null);
              result = this.host.gameRef.heroRoster.size() >= args[0];
              break;
            }
          case 4:
            {
              // Passes when a roster member has the given unit id.
              int[] args = DialogPanel.parseIntList(arg, null);
              for (int k = 0; k < this.host.gameRef.heroRoster.size(); k++)
                if (((Unit)this.host.gameRef.heroRoster.get(k)).unitId == args[0])
                  {
                    result = true;
                    break conditions;
                  }
              result = false;
              break;
            }
          case 5:
            {
              // item count check
              int[] args = DialogPanel.parseIntList(arg, ",");
              int itemId = args[0];
              int needed = args[1];
              // Items are ids 100..200 and -1. One cardPool entry at or above the need passes at
              // once. Otherwise the count of the last matching entry is added to the equipped
              // copies. Example: a stored 2, one equipped, need 3 gives 3, which passes.
              if (itemId >= 100 && itemId <= 200 || itemId == -1)
                {
                  int count = 0;
                  for (int k = 0; k < Game.cardPool.size(); k++)
                    {
                      int[] entry = (int[])Game.cardPool.get(k);
                      if (entry[0] == itemId)
                        {
                          if (entry[1] >= needed)
                            {
                              result = true;
                              break conditions;
                            }
                          count = entry[1];
                        }
                    }
                  // Every equipment slot of every roster member counts once for each copy of the
                  // item.
                  for (int k = 0; k < this.host.gameRef.heroRoster.size(); k++)
                    {
                      Hero member = (Hero)this.host.gameRef.heroRoster.get(k);
                      for (int slot = 0; slot < member.equipment.length; slot++)
                        if (member.getEquipment(slot) == itemId)
                          count++;
                    }
                  result = count >= needed;
                  break;
                }
              // Materials are ids 0..99 and are counted only from allCards. Any other id
              // fails.
              if (itemId >= 0 && itemId <= 99)
                {
                  // The first allCards entry with the id decides the result.
                  for (int k = 0; k < Game.allCards.size(); k++)
                    {
                      int[] entry = (int[])Game.allCards.get(k);
                      if (entry[0] == itemId)
                        {
                          result = entry[1] >= needed;
                          break conditions;
                        }
                    }
                }
              result = false;
              break;
            }
          case 6:
            {
              int[] args = DialogPanel.parseIntList(arg, null);
              // The index from findItemIndex is used unchecked, so the unit must be on the map.
              result = ((Unit)this.host.gameRef.activeList.get(this.host.gameRef.findItemIndex(args[0]))).alive;
              break;
            }
          case 7:
            {
              int[] args = DialogPanel.parseIntList(arg, null);
              // Needs both the current countC value and the selectDone flag that action 10 sets on
              // its last sub-step; runEntryActions clears that flag.
              result = this.host.gameRef.countC == args[0] && this.host.selectDone;
              break;
            }
          case 8:
            // Lines are lowercased at load, so the literal null matches in any case and passes a
            // null argument.
            if (arg.equals("null"))
              {
                result = this.host.isShopScript(null);
                break;
              }
            result = this.host.isShopScript(arg);
            break;
          case 9:
            {
              // unit action and direction
              int[] args = DialogPanel.parseIntList(arg, ",");
              int unitId = args[0];
              int action = args[1];
              int direction = args[2];
              // The map is searched first; in the roster the last member with a matching id is
              // used.
              int index = this.host.gameRef.findItemIndex(unitId);
              Unit unit = null;
              if (index < 0)
                {
                  for (int k = 0; k < this.host.gameRef.heroRoster.size(); k++)
                    unit = ((Unit)this.host.gameRef.heroRoster.get(k)).unitId == unitId ? (Unit)this.host.gameRef.heroRoster.get(k) : unit;
                }
              else
                unit = (Unit)this.host.gameRef.activeList.get(index);
              // The script's direction is 1-based and imageId is 0-based: direction 3 matches
              // imageId 2.
              result = unit.animator.getSequence() == action && unit.imageId == direction - 1;
              break;
            }
          case 10:
            {
              int[] args = DialogPanel.parseIntList(arg, null);
              result = Game.canUse(args[0]);
              break;
            }
          default:
            break;
          }
        // 1 negates the condition
        if (task.negations[branch][j] == 1)
          result = !result;
        // Once one condition fails, the later conditions are not evaluated.
        all = all && result;
        if (!all)
          break;
      }
    return all;
  }

  /**
   * Runs once when a branch is chosen. Conditions 6 and 7 in that branch consume their trigger,
   * clearing the focus or the select-done flag with the phase, so they do not fire again.
   */
  private void runEntryActions(ScriptTable task, int branch) {
    for (int i = 0; i < task.conditionOps[branch].length; i++) {
      switch (task.conditionOps[branch][i]) {
        case 6:
          DialogPanel.parseIntList(task.conditionArgs[branch][i], null);
          this.host.gameRef.selectItem(-1);
          break;
        case 7:
          this.host.selectDone = false;
          this.host.gameRef.resetPending();
          break;
        default:
          break;
      }
    }
  }

  /**
   * State 2 makes runActions skip the action and counts toward allDone.
   */
  private static final void markDone(ScriptTable task, int branch, int action)
  {
    task.actionStates[branch][action] = 2;
  }

  private void setState(int index, byte value)
  {
    this.script.taskStates[index] = value;
  }

  /**
   * A branch with no actions counts as done at once.
   */
  private static final boolean allDone(ScriptTable task, int branch)
  {
    for (int j = 0; j < task.actionStates[branch].length; j++)
      if (task.actionStates[branch][j] != 2)
        return false;
    return true;
  }

  // Action states: 0 not started, 1 running, 2 done. Only the first unfinished action is advanced.
  private void runActions(ScriptTable task, int branch) throws IOException {
    // Only action 5 clears this flag, while its script engine is still running.
    boolean finished = true;

    // The loop body ends with a break, so each call starts or continues only the first action that
    // is not done; actions complete strictly in order across calls.
    for (int i = 0; i < task.actionOps[branch].length; i++) {
      if (task.actionStates[branch][i] == 2)
        continue;
      boolean starting = task.actionStates[branch][i] == 0;
      String arg = task.actionArgs[branch][i];
      switch (task.actionOps[branch][i]) {
        case 0:
          if (starting) {
            if (this.inTick) {
              // During update the running task stores branch + 1 before the map change, so its
              // record already shows the branch as finished when mode 10 takes over.
              setState(indexOfTask(this.currentTask), (byte)this.currentStep);
            }
            this.host.gameRef.currentMap = arg;
            this.host.gameRef.setPendingFlag(0, 0, 0, false);
            this.host.gameRef.actionCode = 0;
            Game.mode = 10;
            markDone(task, branch, i);
          }
          break;
        case 1:
          if (starting) {
            // The enemy list is replaced before the new map loads.
            this.host.gameRef.enemies = new ObjectList();
            Game.renderer.loadMap(arg);
            Game.currentMapPath = arg;
            markDone(task, branch, i);
          }
          break;
        case 2:
          if (starting) {
            // Argument "a,b" is passed to createNpc as two ints.
            int[] args = DialogPanel.parseIntList(arg, ",");
            this.host.gameRef.createNpc(args[0], args[1]);
            markDone(task, branch, i);
          }
          break;
        case 3:
          if (starting) {
            // move a unit and set its roaming bounds
            int[] args = DialogPanel.parseIntList(arg, ",");
            int unitId = args[0];
            int x1 = args[1];
            int y1 = args[2];
            int x2 = args[3];
            int y2 = args[4];
            ObjectList list = this.host.gameRef.activeList;
            // A unit not on the map is searched in the hero roster; if neither list has it,
            // nothing moves but the action still completes.
            int index = this.host.gameRef.findItemIndex(unitId);
            if (index < 0) {
              for (int k = 0; k < this.host.gameRef.heroRoster.size(); k++) {
                if (((Unit)this.host.gameRef.heroRoster.get(k)).unitId == unitId) {
                  list = this.host.gameRef.heroRoster;
                  index = k;
                }
              }
            }
            if (index >= 0) {
              Unit unit = (Unit)list.get(index);
              // The corners are normalised into bounds; "7,50,40,10,20" gives left 10, top 20,
              // right 50, bottom 40, with the unit placed at 50,40.
              unit.left = x1 <= x2 ? x1 : x2;
              unit.top = y1 <= y2 ? y1 : y2;
              unit.right = x1 >= x2 ? x1 : x2;
              unit.bottom = y1 >= y2 ? y1 : y2;
              unit.posX = x1;
              unit.posY = y1;
              // A box that is a single point gets moveMode 0, any other box gets moveMode 3.
              if (x1 == x2 && y1 == y2)
                unit.moveMode = 0;
              else
                unit.moveMode = 3;
            }
            markDone(task, branch, i);
          }
          break;
        case 4:
          if (starting) {
            // Argument "id,groups" where groups are split on "|" and each group is turned into an
            // int grid on "/" and ":"; "7,1:2|3:4" gives id 7 and two groups.
            String[] parts = DialogPanel.splitTrimmed(arg, ",", -1);
            int id = DialogPanel.parseIntList(parts[0], null)[0];
            String[] groups = DialogPanel.splitTrimmed(parts[1], "|", -1);
            int[][][] table = new int[groups.length][][];
            for (int k = 0; k < table.length; k++)
              table[k] = DialogPanel.splitToIntGrid(groups[k], "/", ":");
            // Uses the file name that action 7 last set.
            this.host.gameRef.loadFormation(id, Game.dialogFile, table);
            markDone(task, branch, i);
          }
          break;
        case 5:
          if (starting) {
            Game.input.update();
            this.host.gameRef.showDialog(arg);
            markStarted(task, branch, i);
          }
          else {
            // Each later tick runs the script engine once until it reports finished; then the
            // current message is cleared and the action completes.
            if (Game.scriptEngine.isFinished())
              Game.currentMessage = null;
            else {
              Game.scriptEngine.run();
              finished = false;
            }
            if (finished)
              markDone(task, branch, i);
          }
          break;
        case 6:
          if (starting) {
            int[] args = DialogPanel.parseIntList(arg, ",");
            Game.dialogPanel.setNpcAction(args[0], args[1], args[2], args[3]);
            markDone(task, branch, i);
          }
          break;
        case 7:
          if (starting) {
            // Sets the file that later formation loads (action 4) read.
            Game.dialogFile = arg;
            markDone(task, branch, i);
          }
          break;
        case 8:
          if (starting) {
            // Opens the save window and then waits, tick by tick, for the dialog panel to finish.
            this.host.gameRef.openSaveWindow();
            markStarted(task, branch, i);
          }
          else {
            if (Game.dialogPanel.isFinished())
              markDone(task, branch, i);
          }
          break;
        case 9:
          if (starting) {
            // The shop is opened once and updated each tick until updateShop returns true.
            this.host.openShop(arg);
            markStarted(task, branch, i);
          }
          else {
            if (this.host.updateShop())
              markDone(task, branch, i);
          }
          break;
        case 10:
          if (starting) {
            // Text ids are separated by "/", so "4/5/6" yields three entries; countC starts at 1
            // for condition 7 to test later.
            this.host.selectTextIds = DialogPanel.parseIntList(arg, "/");
            this.host.selectStep = 0;
            this.host.selectFrames = 0;
            this.host.gameRef.countC = 1;
            this.host.gameRef.countA = 0;
            markStarted(task, branch, i);
          }
          else {
            // Select sub-steps run one per tick from 0 to 4. Step 2 repeats until the fade test
            // passes. Step 4 sets selectDone and rewinds selectStep, which completes the action.
            switch (this.host.selectStep) {
              case 0:
                this.host.selectStep++;
                this.host.gameRef.layoutTexts(this.host.selectTextIds);
                break;
              case 1:
                this.host.selectStep++;
                this.host.selectFrames = 0;
                break;
              case 2:
                // The panel is centred on a 240x320 screen: a panelWidth of 200 gives x = 20.
                this.host.gameRef.drawPanel((240 - Game.panelWidth) / 2, (320 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight);
                // The option box is inset on every side by one sprite border; its result decides
                // whether step 2 ends.
                if (this.host.gameRef.drawOptionBox((240 - Game.panelWidth + Game.spriteRects[0][Game.widthColumn] * 2) / 2,
                    (320 - Game.panelHeight + Game.spriteRects[0][Game.heightIndex] * 2) / 2,
                    Game.panelWidth - Game.spriteRects[0][Game.widthColumn] * 2,
                    Game.panelHeight - Game.spriteRects[0][Game.heightIndex] * 2)) {
                  this.host.selectStep++;
                }
                this.host.selectFrames++;
                break;
              case 3:
                this.host.selectStep++;
                break;
              case 4:
                this.host.selectDone = true;
                this.host.selectStep = 0;
                break;
              default:
                break;
            }
            Game.input.update();
            // selectDone is set only in step 4, so the action completes on the tick that runs it.
            if (this.host.selectDone) {
              markDone(task, branch, i);
            }
          }
          break;
        case 11:
          if (starting) {
            int[] args = DialogPanel.parseIntList(arg, null);
            // The number selects the file: 3 loads "/music/sg3.mid".
            // infoText keeps it for the map reload after a battle.
            this.host.gameRef.infoText = "/music/sg" + args[0] + ".mid";
            this.host.gameRef.playMidi("/music/sg" + args[0] + ".mid");
            this.host.gameRef.updateMusic();
            markDone(task, branch, i);
          }
          break;
        case 12:
          if (starting) {
            int[] args = DialogPanel.parseIntList(arg, null);
            int effect = args[0];
            // Effect 10 also sets gridReady before the effect starts; every effect then waits
            // until updatePayWindow returns true.
            if (effect == 10) {
              this.host.gameRef.gridReady = true;
            }
            this.host.gameRef.startEffect(effect);
            markStarted(task, branch, i);
          }
          else {
            if (this.host.gameRef.updatePayWindow((240 - Game.panelWidth) / 2, (320 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight, Game.codeIndex))
              markDone(task, branch, i);
          }
          break;
        case 13:
          if (starting) {
            int[] args = DialogPanel.parseIntList(arg, null);
            // Sets the intro index and requests the loading tip, then completes at once.
            this.host.gameRef.introIndex = args[0];
            this.host.gameRef.showLoadingTip = true;
            markDone(task, branch, i);
          }
          break;
        case 14:
          if (starting) {
            // Only the exact word true enables sound; since lines are lowercased, any casing in
            // the file works.
            if (arg.equals("true"))
              Game.soundEnabled = true;
            else
              Game.soundEnabled = false;
            markDone(task, branch, i);
          }
          break;
        case 15:
          if (starting) {
            // Completes at once with no other effect.
            markDone(task, branch, i);
          }
          break;
        case 16:
          if (starting) {
            int[] args = DialogPanel.parseIntList(arg, ",");
            // Flag numbers are 1-based: "3,1" sets savedFlags[2] to true and "3,0" clears it.
            this.host.gameRef.savedFlags[args[0] - 1] = args[1] != 0;
            markDone(task, branch, i);
          }
          break;
        default:
          break;
      }
      // Stops after the first action that is not done, whatever its state.
      break;
    }
  }

  /**
   * Valid only on the sorted taskIds of the current record.
   */
  private int indexOfTask(int taskId)
  {
    return DialogPanel.binarySearch(this.script.taskIds, taskId);
  }

  private static final void resetStore(int count)
  {
    DataOutputStream out = null;
    ByteArrayOutputStream bytes = null;
    RecordStore store = null;
        try
          {
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            if (store.getNumRecords() == 0)
              {
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                out.writeShort(0);
                byte[] data = bytes.toByteArray();
                // The same bytes are reused for each record.
                for (int j = 0; j < count; j++)
                  store.addRecord(data, 0, data.length);
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        finally
          {
            try
              {
                if (bytes != null)
                  bytes.close();
                if (out != null)
                  out.close();
                if (store != null)
                  store.closeRecordStore();
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
  }

  /**
   * Linear search by exact path; returns -1 when no record matches.
   */
  private int indexOfScript(String name)
  {
    for (int j = 0; j < this.scripts.size(); j++)
      if (((NpcRecord)this.scripts.get(j)).scriptPath.equals(name))
        return j;
    return -1;
  }

  /**
   * Tasks of type 1 with a non-zero state finished in an earlier visit and are dropped; i-- keeps
   * the loop from skipping the element that shifts into the removed slot.
   */
  private void removeFinished()
  {
    for (int i = 0; i < this.tasks.size(); i++)
      {
        ScriptTable task = (ScriptTable)this.tasks.get(i);
        if ((task.taskType == 1) && (getState(indexOfTask(task.taskId)) != 0))
          {
            this.tasks.remove(i);
            i--;
          }
      }
  }

  /**
   * Tasks of type 0 run fully at load: the first branch whose conditions pass has all its actions
   * driven to done in this call, its state becomes branch + 1, and the task is removed even when
   * no branch matched.
   */
  private void runPending()
    throws IOException
  {
    for (int i = 0; i < this.tasks.size(); i++)
      {
        ScriptTable task = (ScriptTable)this.tasks.get(i);
        if (task.taskType == 0)
          {
            for (int j = 0; j < task.conditionOps.length; j++)
              {
                if (!checkConditions(task, j))
                  continue;
                runEntryActions(task, j);
                // runActions handles one action per call, so it is called repeatedly until the
                // whole branch is done.
                while (!allDone(task, j))
                  runActions(task, j);
                // ++j yields branch + 1 (branch 1 records state 2); the break that follows stops
                // the branch loop.
                setState(indexOfTask(task.taskId), (byte)++j);
                break;
              }
            this.tasks.remove(i);
            i--;
          }
      }
  }

  public final void setHost(ShopPanel shopPanel)
  {
    this.host = shopPanel;
  }

  /**
   * Record format: a short record count, then for each record its UTF path, a short count followed
   * by that many short task ids, and a short count followed by that many state bytes.
   */
  public final void loadScripts(int recordId)
  {
    RecordStore store = null;
    // The list is cleared first, so a read error leaves only the records read before it.
    this.scripts.clear();
    DataInputStream in = null;
        try
          {
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            short count = in.readShort();
            for (int k = 0; k < count; k++)
              {
                NpcRecord record = new NpcRecord();
                record.scriptPath = in.readUTF();
                record.taskIds = new short[in.readShort()];
                for (int m = 0; m < record.taskIds.length; m++)
                  record.taskIds[m] = in.readShort();
                record.taskStates = new byte[in.readShort()];
                in.read(record.taskStates);
                this.scripts.add(record);
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        finally
          {
            try
              {
                if (in != null)
                  in.close();
                if (store != null)
                  store.closeRecordStore();
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
  }

  /**
   * The first four characters of path are dropped to get the archive entry name; the full path
   * stays the key of the state record.
   */
  public final void loadScript(String path)
  {
    this.tasks = new ObjectList();
    this.inTick = false;
    DataInputStream in = null;
        try
          {
            byte[] data = ArchiveReader.readBytes(path.substring(4, path.length()), "/spa/spa.JFS");
            // the file is UTF-16; count its lines by carriage returns
            int lineCount = 0;
            // Each line ends in a carriage return, so counting 13s in 2-byte units gives the
            // number of lines the loop below reads.
            for (int k = 0; k < data.length; k += 2)
              if (DialogPanel.readUnsignedShort(data, k) == 13)
                lineCount++;
            in = new DataInputStream(new ByteArrayInputStream(data));
            // Skips the first two bytes, the leading UTF-16 unit, before the first line.
            in.skip(2L);
            ScriptTable task = null;
            // These five lists collect one branch; the five lists below collect the branches of
            // the current task.
            ObjectList negations = new ObjectList();
            ObjectList conditionOps = new ObjectList();
            ObjectList conditionArgs = new ObjectList();
            ObjectList actionOps = new ObjectList();
            ObjectList actionArgs = new ObjectList();
            ObjectList negationBranches = new ObjectList();
            ObjectList conditionOpBranches = new ObjectList();
            ObjectList conditionArgBranches = new ObjectList();
            ObjectList actionOpBranches = new ObjectList();
            ObjectList actionArgBranches = new ObjectList();
            // 3: outside a task, 0: task header, 1: conditions, 2: actions
            int section = 3;
            for (int m = 0; m < lineCount; m++)
              {
                // Lines are trimmed and lowercased; blank lines and lines starting with // are
                // ignored.
                String line = Gfx.readFields(in, null)[0].trim().toLowerCase();
                if ((!line.startsWith("//")) && (line.length() != 0))
                  switch (section)
                    {
                    case 0:
                      {
                        if (line.startsWith("[if]"))
                          {
                            section = 1;
                            break;
                          }
                        // Header "id,type", optionally followed by a // comment; each header line
                        // overwrites the previous values.
                        int[] header = DialogPanel.parseIntList(DialogPanel.splitTrimmed(line, "//", -1)[0], ",");
                        task.taskId = (short)header[0];
                        task.taskType = (byte)header[1];
                        break;
                      }
                    case 1:
                      if (line.startsWith("[do]"))
                        {
                          section = 2;
                          negationBranches.add(negations);
                          conditionOpBranches.add(conditionOps);
                          conditionArgBranches.add(conditionArgs);
                        }
                      else {
                        // The index of the operator prefix the line starts with is stored as the
                        // negation flag, which checkConditions reads as negated when it is 1; a
                        // line with no matching prefix gets flag 0.
                        int op = 0;
                        while (true)
                          {
                            if (op >= ScriptTable.operators.length)
                              {
                                op = -1;
                                break;
                              }
                            if (line.startsWith(ScriptTable.operators[op]))
                              {
                                negations.add(new Byte((byte)op));
                                break;
                              }
                            op++;
                          }
                        if (op == -1)
                          negations.add(new Byte((byte)0));
                        // Example without a prefix: "5(3)" gives opcode 5 and argument "3", the
                        // text between the first "(" and the next ")".
                        int start = op == -1 ? 0 : ScriptTable.operators[op].length();
                        int open = line.indexOf("(");
                        String opcode = line.substring(start, open).trim();
                        conditionOps.add(new Short(Short.parseShort(opcode)));
                        conditionArgs.add(line.substring(open + 1, line.indexOf(")", open + 1)).trim());
                      }
                      break;
                    case 2:
                      // [if] closes the current branch and opens another; [end] also closes the
                      // task.
                      if ((line.startsWith("[end]")) || (line.startsWith("[if]")))
                        {
                          actionOpBranches.add(actionOps);
                          actionArgBranches.add(actionArgs);
                          // Fresh lists are made because the old ones are now held in the branch
                          // lists.
                          negations = new ObjectList();
                          conditionOps = new ObjectList();
                          conditionArgs = new ObjectList();
                          actionOps = new ObjectList();
                          actionArgs = new ObjectList();
                          if (line.startsWith("[end]"))
                            {
                              // The per-branch lists are copied into the task's jagged arrays, one
                              // row per branch.
                              task.negations = new byte[negationBranches.size()][];
                              for (int i = 0; i < task.negations.length; i++)
                                {
                                  ObjectList branch = (ObjectList)negationBranches.get(i);
                                  task.negations[i] = new byte[branch.size()];
                                  for (int j = 0; j < task.negations[i].length; j++)
                                    task.negations[i][j] = ((Byte)branch.get(j)).byteValue();
                                }
                              task.conditionOps = new short[conditionOpBranches.size()][];
                              for (int i = 0; i < task.conditionOps.length; i++)
                                {
                                  ObjectList branch = (ObjectList)conditionOpBranches.get(i);
                                  task.conditionOps[i] = new short[branch.size()];
                                  for (int j = 0; j < task.conditionOps[i].length; j++)
                                    task.conditionOps[i][j] = ((Short)branch.get(j)).shortValue();
                                }
                              task.conditionArgs = new String[conditionArgBranches.size()][];
                              for (int i = 0; i < task.conditionArgs.length; i++)
                                {
                                  ObjectList branch = (ObjectList)conditionArgBranches.get(i);
                                  task.conditionArgs[i] = new String[branch.size()];
                                  for (int j = 0; j < task.conditionArgs[i].length; j++)
                                    task.conditionArgs[i][j] = ((String)branch.get(j));
                                }
                              task.actionOps = new short[actionOpBranches.size()][];
                              for (int i = 0; i < task.actionOps.length; i++)
                                {
                                  ObjectList branch = (ObjectList)actionOpBranches.get(i);
                                  task.actionOps[i] = new short[branch.size()];
                                  for (int j = 0; j < task.actionOps[i].length; j++)
                                    task.actionOps[i][j] = ((Short)branch.get(j)).shortValue();
                                }
                              task.actionArgs = new String[actionArgBranches.size()][];
                              for (int i = 0; i < task.actionArgs.length; i++)
                                {
                                  ObjectList branch = (ObjectList)actionArgBranches.get(i);
                                  task.actionArgs[i] = new String[branch.size()];
                                  for (int j = 0; j < task.actionArgs[i].length; j++)
                                    task.actionArgs[i][j] = ((String)branch.get(j));
                                }
                              // Every action starts in state 0.
                              task.actionStates = new short[task.actionOps.length][];
                              for (int i = 0; i < task.actionStates.length; i++)
                                task.actionStates[i] = new short[task.actionOps[i].length];
                              this.tasks.add(task);
                              section = 3;
                              break;
                            }
                          // A new [if] continues with that branch's condition lines.
                          section = 1;
                        }
                      else {
                        int open = line.indexOf("(");
                        String opcode = line.substring(0, open).trim();
                        // Action opcodes 11 to 27 in the file map to 0 to 16: 11 becomes 0 and 27
                        // becomes 16; other numbers are ignored.
                        if ((Integer.parseInt(opcode) > 10) && (Integer.parseInt(opcode) <= 27)) {
                          actionOps.add(new Short((short)(Short.parseShort(opcode) - 10 - 1)));
                          actionArgs.add(line.substring(open + 1, line.indexOf(")", open + 1)).trim());
                        }
                      }
                      break;
                    case 3:
                      if (line.startsWith("[task]"))
                        {
                          section = 0;
                          negationBranches.clear();
                          conditionOpBranches.clear();
                          conditionArgBranches.clear();
                          actionOpBranches.clear();
                          actionArgBranches.clear();
                          task = new ScriptTable();
                        }
                      break;
                    default:
                      break;
                    }
              }
            // A record already in the list for this path keeps its states; otherwise a new record
            // with every state 0 is added, so the next saveScripts writes it.
            int index = indexOfScript(path);
            if (index != -1)
              this.script = ((NpcRecord)this.scripts.get(index));
            else {
              sortTasks();
              short[] taskIds = new short[this.tasks.size()];
              int i = 0;
              while (i < taskIds.length)
                {
                  taskIds[i] = ((ScriptTable)this.tasks.get(i)).taskId;
                  i++;
                }
              this.script = new NpcRecord();
              this.script.scriptPath = path;
              this.script.taskIds = taskIds;
              this.script.taskStates = new byte[taskIds.length];
              this.scripts.add(this.script);
            }
            // Finished one-shot tasks are dropped before the type 0 tasks run.
            removeFinished();
            runPending();
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        finally
          {
            if (in != null)
              try
                {
                  in.close();
                }
              catch (Exception e)
                {
                  e.printStackTrace();
                }
          }
  }

  /**
   * Compares the state stored for a task in the current record, where 0 means no branch has
   * finished and k means branch k - 1 finished last.
   */
  public final boolean hasState(int taskId, int state)
  {
    return getState(indexOfTask(taskId)) == state;
  }

  /**
   * Advances every task by one step. A task in stage 0 looks for the first branch whose
   * conditions hold. In 1 it drives that branch's actions until they are all done, then records
   * branch + 1.
   */
  public final void update()
    throws IOException
  {
    this.inTick = true;
    for (int i = 0; i < this.tasks.size(); i++)
      {
        ScriptTable task = (ScriptTable)this.tasks.get(i);
        this.currentTask = task.taskId;
        this.currentStep = (task.activeBranch + 1);
        int branch = 0;
        switch (task.stage)
          {
          case 0:
            // Branches are tried in file order and the first that passes becomes active; with none
            // passing the task stays in stage 0 and is tested again next tick.
            for (branch = 0; branch < task.conditionOps.length; branch++)
              {
                if (!checkConditions(task, branch))
                  continue;
                task.stage = 1;
                task.activeBranch = (byte)branch;
                // Actions start on the next tick, in stage 1.
                runEntryActions(task, branch);
                break;
              }
            break;
          case 1:
            branch = task.activeBranch;
            // Completion is checked before running, so the state is recorded one tick after the
            // last action finishes.
            if (allDone(task, branch))
              {
                setState(indexOfTask(task.taskId), (byte)(branch + 1));
                // Type 1 tasks are removed and type 2 tasks are rearmed with their action states
                // zeroed; tasks of any other type stay in stage 1 and write the same state every
                // tick.
                switch (task.taskType)
                  {
                  case 1:
                    this.tasks.remove(i);
                    i--;
                    continue;
                  case 2:
                    task.stage = 0;
                    for (int j = 0; j < task.actionStates[branch].length; j++)
                      task.actionStates[branch][j] = 0;
                  }
              }
            else
            {
              runActions(task, branch);
            }

            break;
          }
      }
    this.inTick = false;
  }

  /**
   * Writes every record into one record id in the format loadScripts reads; errors, such as an id
   * that does not exist, are printed and ignored.
   */
  public final void saveScripts(int recordId)
  {
    ByteArrayOutputStream bytes = null;
    DataOutputStream out = null;
    RecordStore store = null;
    // The running task's real state is kept so it can be restored after the save.
    byte held = this.inTick ? getState(indexOfTask(this.currentTask)) : 0;
        try
          {
            // During update the saved copy records the running branch as already finished.
            if (this.inTick)
              setState(indexOfTask(this.currentTask), (byte)this.currentStep);
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeShort(this.scripts.size());
            for (int j = 0; j < this.scripts.size(); j++)
              {
                NpcRecord record = (NpcRecord)this.scripts.get(j);
                out.writeUTF(record.scriptPath);
                out.writeShort(record.taskIds.length);
                for (int k = 0; k < record.taskIds.length; k++)
                  out.writeShort(record.taskIds[k]);
                out.writeShort(record.taskStates.length);
                out.write(record.taskStates);
              }
            byte[] data = bytes.toByteArray();
            store.setRecord(recordId, data, 0, data.length);
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        finally
          {
            try
              {
                // the running step is only kept in the saved record: the task gets back its state
                if (this.inTick)
                  setState(indexOfTask(this.currentTask), held);
                if (bytes != null)
                  bytes.close();
                if (out != null)
                  out.close();
                if (store != null)
                  store.closeRecordStore();
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
  }
}
