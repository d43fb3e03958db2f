package com.norsalix.game.colorfy.painting.tool;

/**
 * The props of the painting screen: the two kinds in the tool bar, and the falling ones that are
 * given free or for watching a rewarded ad.
 */
public enum PropType {
    Bomb,
    Hint,
    /**
     * The falling kinds: _Free ones are given free, _AD ones for watching a rewarded ad.
     */
    Bomb_Free,
    Bomb_AD,
    Hint_Free,
    Hint_AD
}
