/*
 * Holds one script command's fields: an id, its argument string, an op code, the ids it requires,
 * a group byte and a slot. The static initializer builds a table of command names in four groups:
 * camera and screen effects, NPC and item changes, battle tutorial steps, and windows, text and
 * music.
 */
package com.game.script;

public final class CommandGroups {
    public short id;
    public String args;
    public short op;
    public short[] requires;
    public byte group;
    public int slot;

   static {
      String[][] commandTable = new String[][]{{"bindCameraWith", "setCamera", "moveCamera", "cameraQuake", "setMapTileLayerColor", "restoreMapTileLayerColor", "flushScreen"}, {"createNpc", "delNpc", "setNpcAction", "setNpcLocation", "moveNpc", "setNpcPopFace", "addItem", "removeItem", "equipItem", "unEquipItem", "addNpcSkill", "addGroup", "removeGroup"}, {"startRealWar", "teachInitWar", "teachEndWar", "teachAttack", "teachBeAttacked", "teachUseItem", "teachDefend", "teachDie", "teachWarSelectBaseAction", "teachWarSelectSkillAction", "teachWarSelectItemAction", "teachWarSetObject"}, {"wait", "openPopWindow", "openDialogWindow", "openSaveWindow", "setFrontColor", "restoreFrontColor", "paintString", "openChargeWindow", "playEnd", "setLoadingTip", "playMusic", "setAppear"}};
   }
}
