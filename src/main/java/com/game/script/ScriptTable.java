/*
 * Describes one scripted task: its id, type, stage and active branch, with two-dimensional arrays
 * of condition and action op codes, argument strings, byte flags and action states. The static
 * initializer lists two operators, eleven condition names and seventeen action names.
 */
package com.game.script;

public final class ScriptTable {
   public static final String[] operators = new String[]{"&&", "!"};

   public short taskId;
   public byte activeBranch;
   public short[][] actionStates;
   public String[][] actionArgs;
   public String[][] conditionArgs;
   public byte taskType;
   public byte stage;
   public byte[][] negations;
   public short[][] actionOps;
   public short[][] conditionOps;

   static {
      String[] conditionNames = new String[]{"ifTaskComplete", "ifTaskCompleteInAnotherFile", "ifNpcCollidesMap", "ifTeamSize", "ifNpcInTeam", "ifHasItem", "ifNpcTrigger", "ifSelectWindow", "ifLatestTask", "ifNpcAction", "ifQueryCharge"};
      String[] actionNames = new String[]{"readScript", "readMap", "createNpc", "setNpcPatrol", "setNpcDialog", "playGut", "setNpcAction", "readText", "openSaveWindow", "openShopWindow", "openSelectWindow", "playMusic", "openChargeWindow", "setLoadingTip", "setFlyingLicence", "setFightShopList", "setAppear"};
   }
}
