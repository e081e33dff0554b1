package com.game.script;

public final class NpcRecord {
    /**
     * Public, unchecked fields for one NPC.
     */
    public String npcName;
    public short[] npcValues;
    public byte[] npcFlags;
}
