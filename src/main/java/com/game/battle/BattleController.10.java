package com.game.battle;

import com.game.data.Hero;
import com.app.core.model.Monster;
import com.app.core.model.SkillTable;
import com.game.image.Image;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import dream.Game;

public final class BattleController {
    /*
     * Combat screen state: the hero and enemy combatants, their effect sprites and images,
     * and the loot rolled for the battle.
     */

    // ===== Battle flags =====
    public static int hitCount;
    public static int missCount;
    public static boolean battleOver;
    private static boolean active;
    public static boolean dirty;
    private static ObjectList actors;
    public static ObjectList messageList;
    private static ObjectList activeActors;

    // ===== Assets =====
    private static Image backgroundImage;
    public static Image backdrop;
    public static boolean paused;

    // ===== Battle state =====
    public static long frameTick;
    public int frameCounter;
    public Image cameraView;

    // ===== Loot accumulated from the enemies' drop rolls =====
    private ObjectList drops;
    private SkillTable itemTable;

    private ObjectList enemies;
    private ObjectList enemyList;
    private Image background;

    private Image barImage;
    private Image cursorImage;
    public Image iconImage;

    private ObjectList effectList;
    private SpriteSheet normalHitSprite, bemagicAnimation, backLayer, bulletSprite;
    private SpriteSheet skillEffectSprite;
    private String[] labels;

    public int phase;
    private int idleTimer;
    public boolean autoMode=false;
    private boolean autoBattle = true;
    public void setup(Image bg, ObjectList playerArr, ObjectList enemyArr) {
        // These lists are static, so each setup replaces them for every controller.
        actors = new ObjectList();
        messageList = new ObjectList();
        activeActors = new ObjectList();
        drops = new ObjectList();

        frameCounter = 0;
        itemTable = Game.skillTable;

        enemies = new ObjectList();
        for (int i = 0; i < playerArr.size(); ++i) {
            Enemy2 heroEntry = new Enemy2((((Hero)playerArr.get(i)).animator.copy()), (Hero)playerArr.get(i));
            heroEntry.counterFlag = true;
            // The previous target is saved before it is overwritten with a slot number. Heroes
            // take slots from 1 and monsters from 4.
            heroEntry.savedTarget = heroEntry.hero.target;
            if (heroEntry.hero.skillFlag == 2) heroEntry.expBonus = 2;
            heroEntry.hero.target = i + 1;
            enemies.add((Object)heroEntry);
        }

        effectList = new ObjectList();
        enemyList = new ObjectList();
        for (int i = 0; i < enemyArr.size(); ++i) {
            Enemy mobEntry = new Enemy((((Monster)enemyArr.get(i)).animator.copy()), (Monster)enemyArr.get(i),this);
            mobEntry.stationary = ((Monster)enemyArr.get(i)).stationary;
            mobEntry.counterFlag = false;
            mobEntry.savedTarget = mobEntry.monster.target;
            mobEntry.monster.target = i + 4;
            if (mobEntry.monster.unitId > 3000) {
                mobEntry.elite = true;
                // Only units above 3005 get a random skill entry. Its first element becomes
                // currentLevel, so their skills list must not be empty.
                if(mobEntry.monster.unitId > 3005){
                    mobEntry.skillCount = mobEntry.monster.skills.size();
                    mobEntry.currentLevel = ((int[])mobEntry.monster.skills.get(Gfx.randomRange(0, mobEntry.monster.skills.size() - 1)))[0];
                }
            }

            enemyList.add(mobEntry);
        }

        background = bg;

        initEntries(enemies);
        initEntries(enemyList);

        int count2 = enemies.size();
        if (enemies.size() != 0) {
            for (int i = 0; i < count2; i++) {
                Combatant hero = (Enemy2)enemies.get(i);
                // The row is chosen by party size and stores x,y pairs, so member i reads entries
                // 2i and 2i+1.
                hero.posX = leftPathPoints[count2 - 1][i << 1];
                hero.posY = leftPathPoints[count2 - 1][(i << 1) + 1];
                hero.homeX = hero.posX;
                hero.homeY = hero.posY;
            }
        }

        int count = enemyList.size();
        int variant = 0;
        // A group of four picks one of two formations at random
        if (count == 4) variant = Gfx.randomRange(3, 4);

        for (int i = 0; i < count; i++) {
            Combatant enemy = (Enemy)enemyList.get(i);
            // Groups of four read the randomly chosen variant row instead of row count-1.
            if (count == 4) {
                enemy.posX = rightPathPoints[variant][i << 1];
                enemy.posY = rightPathPoints[variant][(i << 1) + 1];
                enemy.homeX = enemy.posX;
                enemy.homeY = enemy.posY;
            } else {
                enemy.posX = rightPathPoints[count - 1][i << 1];
                enemy.posY = rightPathPoints[count - 1][(i << 1) + 1];
                enemy.homeX = enemy.posX;
                enemy.homeY = enemy.posY;
            }
        }

        normalHitSprite = new SpriteSheet("/xiaoguo_002.j10");
        bemagicAnimation = new SpriteSheet("/hero/effect_bemagicAtt.j10");
        bulletSprite = new SpriteSheet("/hero/efe_Estate.j10");
        cursorImage = Gfx.loadImage("/ui.png");
        cameraView = Gfx.loadImage("/ui_num.png");
        iconImage = Gfx.loadImage("/UI/ui_2.png");

        backLayer = new SpriteSheet("/hero/effect_recover.j10");
        skillEffectSprite = new SpriteSheet("/hero/skill_effect.j10");
        barImage = Gfx.loadImage("/face/image.png");

        backdrop = Gfx.loadImage("/estate.png");
        backgroundImage = Gfx.loadImage("/hero/fight_buff.png");
        phase = 0;
        frameTick = 0;
        battleOver = false;
        paused = false;
        labels = new String[4];
        for (int i = 0; i < enemyList.size(); i++) {
            // Only the first four enemies get a name label.
            if (i < labels.length) {

                labels[i] = ((Enemy)enemyList.get(i)).monster.getName();
            }
        }
        battleOver = false;
        autoBattle = true;

        // In auto mode no loot is rolled and the gold total stays at the 0 set above.
        if(!autoMode){
            int maxEnemyLevel = 0;
            for (int i = 0; i < enemies.size(); ++i) {
                // Despite its name, this keeps the smallest hero attack: each step retains the
                // lower of the running value and the current hero's attack.
                maxEnemyLevel = i == 0 ? ((Enemy2)enemies.get(i)).hero.attack : (maxEnemyLevel > ((Enemy2)enemies.get(i)).hero.attack ? ((Enemy2)enemies.get(i)).hero.attack : maxEnemyLevel);
            }

            frameCounter = 0;
            int avgLevel = 0;
            for (int i = 0; i < enemyList.size(); ++i) {
                Enemy realMonster = (Enemy)enemyList.get(i);
                avgLevel += realMonster.monster.attack;
                frameCounter += realMonster.monster.getGoldReward();

            }
            // The check guards against an empty enemy list. The division truncates, so attacks 7
            // and 8 average to 7.
            avgLevel = enemyList.size() > 0 ? avgLevel / enemyList.size() : 0;

            for (int i = 0; i < enemyList.size(); ++i) {
                Enemy realMonster = (Enemy)enemyList.get(i);
                // The drop roll receives the lowest hero attack minus the average monster attack,
                // so a stronger party passes a larger value.
                ObjectList lootItems = realMonster.monster.rollDrops(maxEnemyLevel - avgLevel);

                for (int l = 0; l < lootItems.size(); ++l) {
                    int[] pair = (int[])lootItems.get(l);
                    int cat = pair[0];
                    int qty = pair[1];

                    // Merge quantities of the same item into one entry
                    boolean merged = false;
                    // The first pair of each item is stored as is, so later quantities are added
                    // into that same rolled array.
                    for (int k = 0; k < drops.size(); ++k) {
                        int[] acc = (int[])drops.get(k);
                        if (acc[0] == cat) {
                            acc[1] += qty;
                            merged = true;
                            break;
                        }
                    }
                    if (!merged) {
                        drops.add((Object)pair);
                    }
                }
            }
            // A large level gap cuts or cancels the reward
            if (maxEnemyLevel - avgLevel > 10) {
                frameCounter = 0;
            } else if (maxEnemyLevel - avgLevel > 5) {
                frameCounter /= 10;
            }
        }


        phase = 0;
        frameTick = 0;
        dirty = false;
        active = false;
        missCount = 0;
        hitCount  = 0;
    }

    /**
     * idleTimer 1 blocks attack and defend, 2 blocks retreat, and 3 blocks skip, item use and
     * escape.
     */
    public final boolean canAttack()  { return idleTimer != 1; }

    public final boolean canRetreat() {return idleTimer != 2; }
    public final boolean canDefend() { return idleTimer != 1; }
    public final boolean canSkip()    { return idleTimer != 3; }
    public final boolean canUseItem() { return idleTimer != 3; }
    public final boolean canEscape()  { return idleTimer != 3; }
}
