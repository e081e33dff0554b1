package com.game.script;

public final class NpcRecord {
    /**
     * Public, unchecked fields for the saved task states of one script path.
     */
    public String scriptPath;
    public short[] taskIds;
    public byte[] taskStates;
}
