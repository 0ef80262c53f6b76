/*
 * Runs one turn-based battle: the constructors build Fighter arrays for monsters and heroes from
 * static tables and the player's party, load images and set the first menu state. Each frame,
 * update() checks whether the battle has ended, re-sorts the draw order, updates every fighter and
 * hands input to the handler for the current menuState. paint() draws the background, the fighters
 * in that order, any magic effects, the command bar, the hero panels and the floating numbers.
 * Damage passes through the power field of a Fighter: applyMagic or handleTargetSelect sets it,
 * and applyDamage subtracts it. Once the heroes have finished, startMonsterPhase and
 * nextMonsterAction act for the monsters, checkBattleEnd opens a new round or sets victory, and
 * updateResult writes rewards back to the player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state sits in fields of this one instance, most of them public. release() nulls them
 * when the fight is over, and after that update() stops at its monsters null check.
 */
public final class BattleScene {
  /**
   * Copy of player.magicUnlocked taken in initMonsters when the battle starts. After level-ups,
   * updateResult compares it with the live array to list each magic unlocked during this fight.
   */
  public byte[] learnedFlags;
  /**
   * Built by initMonsters. Positions come from monsterPosX and monsterPosY, using the row for the
   * group size.
   */
  public Fighter[] monsters;
  public Fighter[] heroes;
  /**
   * One row per fighter: [0] is 0 for a hero or 1 for a monster, and [1] is the index into that
   * array. sortDrawOrder refills it every update so fighters higher on screen are painted first.
   */
  public byte[][] drawOrder;
  public Image background;
  public Image[] heroImages;
  public Image fightWord;
  public Image hpBar;
  /**
   * The three digit strips num0Image, num1Image and num2Image hold each digit as an 8 by 10 cell
   * at x = digit * 8. drawDamageNumbers picks num0 for a negative hp change, num2 for a positive
   * one and num1 for mp or gauge changes.
   */
  public Image num2Image;
  public Image num0Image;
  public Image num1Image;
  public Image[] arrowImages;
  /**
   * Top edge of the command bar. initImages sets it to 221, and hero panels, labels and the filled
   * background are placed relative to it.
   */
  public int menuY = 1;
  /**
   * The five command labels. Their length drives the wrap of menuCursor, and their order matches
   * the cases of handleMainMenu. paint draws the label pictures from fightWord rather than these
   * strings; drawTitle shows the string of the selected entry.
   */
  public String[] menuItems = {"普通攻击", "魔法攻击", "道具", "特技攻击", "商店"};
  public BinAnimation magicEffect;
  public BinAnimation magicEffect2;
  public BinAnimation magicEffect3;
  /**
   * Count of dropped items, indexed like Item.items. recordKill fills it, and updateResult adds it
   * to itemStock and lists it. Each counter is a byte.
   */
  public byte[] dropCounts = new byte[Item.items.length];
  public int gold;
  public int expGained;
  /**
   * Eight values for the hero's run: [0],[1] start, [2],[3] destination, [4] is set to 0 and must
   * stay 0 for movement, [5] is the phase (0 run to the monster, 1 return home), and [6],[7] the
   * per-frame step.
   */
  public int[] battleData;
  /**
   * Current menu or animation state. update dispatches on 0, 1, 8, 9, 11 and 12; 2, 3, 4, 5 and 7
   * only wait. setScene is the usual way to change it, but handleMainMenu writes 8 directly.
   */
  public byte menuState;
  public int menuCursor;
  /**
   * Index into monsters of the chosen target. applyMagic uses it as the defender of a hero's
   * magic, and drawTitle shows that monster's name and hp while singleTarget holds.
   */
  public int targetIndex;
  /**
   * Index of the hero whose turn it is. It is stored as a byte and set to the last hero when a
   * battle or round starts.
   */
  public byte heroCursor;
  public String[] resultLines;
  public int resultX;
  public int resultY;
  /**
   * Row n - 1 gives the x positions for a group of n monsters. initMonsters indexes by
   * monsters.length - 1, so a group holds one to six monsters.
   */
  private final short[][] monsterPosX = {{45}, {45, 65}, {25, 45, 65}, {25, 70, 90, 65}, {25, 70, 45, 90, 65},
      {50, 25, 70, 45, 90, 65}};
  /**
   * Y positions that pair with monsterPosX row for row and column for column.
   */
  private final short[][] monsterPosY = {{190}, {190, 170}, {210, 190, 170}, {210, 200, 180, 170},
      {210, 200, 190, 180, 170}, {220, 210, 200, 190, 180, 170}};
  /**
   * Home x,y pairs for up to three heroes: (165,170), (182,190), (207,210). initHeroes and
   * initScriptedHero place a lone hero on the middle pair.
   */
  private final short[] heroPositions = {165, 170, 182, 190, 207, 210};
  /**
   * Set by createMonsterIds when the encounter has no usable last id. It switches
   * nextMonsterAction to the low-hp healing choice and recordKill to the fixed drop table with no
   * experience.
   */
  public boolean isAmbush;
  public Monster encounter;
  public boolean isScripted = false;
  /**
   * Updated as (blinkTimer + 5) % 4, so it runs 0, 1, 2, 3, 0 across draws. The frame around the
   * selected hero uses one color on 0 and another on the other three values.
   */
  public int blinkTimer;
  /**
   * Updated as (frameCounter + 9) % 8, so it steps 0 to 7 and wraps. Values below 4 show the
   * blinking labels, and its parity alternates the two target arrow images.
   */
  public int frameCounter;
  private boolean shaking;
  /**
   * Random offsets of randomInRange(1, 10) - 5 while shaking is true, otherwise 0. paint computes
   * them after drawing, so each offset applies to the next frame.
   */
  public int shakeX;
  public int shakeY;
  /**
   * Recomputed by moveHeroCursor and advanceHeroTurn through hasAffordableSkill. While true, paint
   * blinks a highlight on the special-attack label.
   */
  public boolean skillAffordable = false;
  /**
   * Set when the main magic animation reports its frame done. paint clears all effects only once
   * this is set and both extra effects are gone.
   */
  public boolean magicFinished;
  private boolean isHpChange;
  private int damageValue;
  public Fighter actor;
  /**
   * Number of frames a floating number rises. While actionCounter is below it, handleMainMenu and
   * tryUseItem ignore input and handleHeroSelect will not open the command menu.
   */
  public int actionDelay = 15;
  /**
   * Starts one past actionDelay, so no number is shown at the start. setActor resets it to 0, and
   * drawDamageNumbers counts it back up.
   */
  public int actionCounter = actionDelay + 1;
  /**
   * MagicData indices shown in the skill list, built by buildMenu for the current hero or the
   * scripted battle.
   */
  public int[] menuIndexes;
  /**
   * First visible row of the skill list. handleSkillList recomputes it so the selected row stays
   * inside a three-row window.
   */
  public int scrollStart;
  public int scrollBase;
  /**
   * Index into menuIndexes of the highlighted skill; -1 means none, as set for an empty list.
   */
  public int selectedIndex;
  /** The selectedIndex a list returns to: none. */
  public int defaultIndex = -1;
  public int actorIndex;
  /**
   * Name prefixes that mark healing magic. isHealMagic tests each name with startsWith.
   */
  public String[] healNames = {"回魂大法", "混元真气", "回灵诀", "回风拂柳", "雨灵诀", "摇曳舞雨"};
  /**
   * Name prefixes of magic that can inflict a status. For a match at position i, applyDamage uses
   * statusNames[i] and the animation /magic/buf_i.
   */
  public String[] elementPrefixes = {"寒冰霜月", "枝繁叶茂", "镇妖之石", "玫瑰迷醉"};
  public String[] statusNames = {"冰冻", "缠绕", "石化", "眩晕"};
  /**
   * Static flag that handleHeroRun sets to true on a critical hit. This class only ever sets it to
   * true.
   */
  public static boolean heroHurtFlag = false;
  /**
   * Frame count for the triple effect of a single-target offensive magic. handleSkillList sets it
   * to 1, applyMagic then creates the two extra effects, paint increments it each frame, and
   * paint's cleanup puts it back to 0.
   */
  private short magicFrames;
  /**
   * Hero chosen as the target of a single heal or an item. setScene(11) starts it at heroCursor.
   */
  public byte heroTarget;
  /**
   * Item names that may be used on a fallen hero. While one is selected, handleAllySelect moves
   * the cursor in mode 0, which does not check hp.
   */
  public String[] reviveItems = {"续命丸"};
  /**
   * Set by manual cursor moves in handleHeroSelect and cleared when that handler confirms.
   */
  public boolean heroCursorMoved = false;
  /**
   * Hero index chosen by chooseMonsterTarget for the acting monster.
   */
  public int selectedHero;
  /**
   * Monster whose action nextMonsterAction handles next. startMonsterPhase and startNewRound reset
   * it to 0.
   */
  public int monsterIndex;
  /**
   * Table names of monsters that take the magic branch in nextMonsterAction whenever they are not
   * healing, and whose non-hero magic power uses the attack * 20 / defense formula. The empty last
   * entry matches a monster whose table name is empty.
   */
  public String[] specialMonsterNames = {"白蛇郎君", "火蛇", "弓箭手", "韩信射手", "僵尸", "矿工怨灵", "行尸囚徒", "走肉囚徒",
      "巫毒人", "蛊毒人", "陌路怨魂", "陌路幽灵", "谋士", "秦军谋士", "机关首领", "秦兵弩手", "项家弩手", "韩信弩手", "小黑蛇",
      "小青蛇", "黑蛇", "青蛇", "竹叶青", "黑斑蛇", "黑炎蛇", "绿尾蟒", "青凌蛇", "玄斑蛇", "青隐蛇", "黑隐蛇", "虎头蛇", ""};
  /**
   * Starts at 10000 so the first increment gives 10001. With three heroes that is 10001 % 3 = 2,
   * so rotation starts at hero 2 if that hero may be chosen.
   */
  public int rotateIndex = 10000;
  /**
   * Number of rounds started by startNewRound. chooseMonsterTarget rotates targets while it is
   * below 2 and then picks the hero with the lowest hp.
   */
  public int roundCount;
  /**
   * Set by checkBattleEnd when every monster is down. update then waits for death animations and
   * leaves for the result screen.
   */
  public boolean victory;
  /**
   * True while the current hero action is a magic from the skill list. handleTargetSelect and
   * handleAllySelect branch on it: a plain attack runs at the target, and an item is used. The
   * monster phase also sets it.
   */
  public boolean playerTurn;
  /**
   * Whether the current action hits a single fighter. It decides where floating numbers appear,
   * where sortDrawOrder layers a casting monster, and whether drawTitle shows the target monster.
   */
  public boolean singleTarget;
  /**
   * Where magicEffect is drawn. -1,-1 means over every living monster, -2,-2 over every living
   * hero, and anything else is a screen position.
   */
  public int effectX;
  public int effectY;
  /**
   * Fighters with these names get state 4 in recordKill instead of the bomb animation.
   */
  public final String[] immortalNames = {"韩信", "项庄", "项羽", "樊哙", "娥姁", "小娥"};
  /**
   * Eight potion item names. Ambush kills drop six of them (one skipped in each half of four), and
   * normal kills may drop one chosen from indices 1 to 7.
   */
  public final String[] potionNames = {"止血草", "补血丸", "神血丹", "玄血露", "还灵丹", "回灵散", "仙灵药", "幻灵丸"};
  /**
   * Size and position of the result box. showDefeat and updateResult compute them, and drawTitle
   * uses them in state 5.
   */
  public int resultWidth = 0;
  public int resultHeight;

  /**
   * Builds the scripted battle: one monster of table id 3, raised to 10000 hp, against the fixed
   * scripted hero. It opens straight on the skill list.
   */
  public BattleScene(int backgroundId) {
    // initMonsters must run first: it resets actionCounter, copies the unlock flags and creates
    // the monsters that selectFirstAlive needs later.
    initMonsters(new int[]{3}, null);
    monsters[0].maxHp = 10000;
    monsters[0].hp = 10000;
    // isScripted must already be true when initImages calls setScene(8), so that call takes the
    // scripted branch.
    initScriptedHero();
    initImages(backgroundId);
    // Runs after initImages so the skill-list state 12 replaces the state 8 that initImages left.
    initScriptedMenu();
    // drawOrder is sized from both arrays, so it can only be built after heroes and monsters
    // exist.
    initDrawOrder();
  }

  private void initScriptedMenu() {
    buildMenu(false);
    setScene(12);
    playerTurn = true;
    selectFirstAlive();
    // Starting from -1, selectNextEntry gives (-1 + n + 1) % n = 0, the first entry, or keeps -1
    // when the list is empty.
    selectedIndex = -1;
    selectNextEntry();
  }

  /**
   * Fills menuIndexes with the MagicData indices for the skill list and sets the panel sizes on
   * the canvas. The scripted battle gets four fixed magics, special mode gets the magic of each
   * equipped item, and the normal mode gets the hero's own magic unlocked by level.
   */
  private void buildMenu(boolean special) {
    GameCanvas canvas;
    // The shared cursor image is loaded once and kept on the canvas for later calls.
    if ((canvas = GameCanvas.instance).cursorImage == null) {
      canvas.cursorImage = GameUtils.loadImage("/other/cursor.png");
    }
    if (isScripted) {
      String[] names = {"降魔天火(5级)", "火凤来仪(5级)", "天崩地裂(5级)", "雷神符咒(5级)"};
      menuIndexes = new int[4];
      // Looks up each fixed name in MagicData.names. A name with no match leaves its entry at 0.
      for (int i = 0; i < names.length; i++) {
        String name = names[i];
        for (int j = 0; j < MagicData.kinds.length; j++) {
          if (MagicData.names[j].equals(name)) {
            menuIndexes[i] = j;
            break;
          }
        }
      }
      // List height is three font rows and info height four, both plus 6, and the pair is centred
      // on the 320-pixel screen. For example, a fontHeight of 16 gives 54 and 70, so skillPanelY =
      // (320 - 54 - 70) / 2 = 98.
      canvas.skillListHeight = GameCanvas.fontHeight * 3 + 6;
      canvas.skillInfoHeight = GameCanvas.fontHeight * 4 + 6;
      canvas.skillPanelY = (320 - canvas.skillListHeight - canvas.skillInfoHeight) / 2;
      return;
    }
    Fighter hero;
    // Hero.heroIndex maps the fighter's name to its slot in player.units, which also selects the
    // magic kind heroId + 1.
    int heroId = Hero.heroIndex((hero = heroes[heroCursor]).name);
    int count = 0;
    menuIndexes = null;
    if (special) {
      // The array length comes from countSkills, and the loop below writes one entry per equipped
      // slot that is not negative and carries a magic index.
      menuIndexes = new int[countSkills(heroId)];
      int filled = 0;
      for (int i = 0; i < GameCanvas.player.units[heroId].equipSlots.length; i++) {
        short slot;
        if ((slot = GameCanvas.player.units[heroId].equipSlots[i]) >= 0 && Item.getMagicIndex(slot) >= 0) {
          menuIndexes[filled] = Item.getMagicIndex(slot);
          filled++;
        }
      }
    } else {
      // count distinct skill groups (names without the level suffix) the hero has reached
      String group = null;
      // First pass only counts entries. It scans from the highest index down, keeps magic whose
      // kind is heroId + 1 and whose group level the hero has reached, and counts one per run of
      // entries whose names agree once the last four characters are dropped.
      for (int i = MagicData.kinds.length - 1; i > -1; i--) {
        if (MagicData.kinds[i] == heroId + 1 && hero.level >= MagicData.groups[i]) {
          if (group == null) {
            group = MagicData.names[i].substring(0, MagicData.names[i].length() - 4);
            count++;
          } else {
            String next = MagicData.names[i].substring(0, MagicData.names[i].length() - 4);
            if (!group.equals(next)) {
              count++;
              group = next;
            }
          }
        }
      }
      menuIndexes = null;
      menuIndexes = new int[count];
      int filled = 0;
      String last = null;
      // Second pass repeats the same scan and stores the highest index of each run. Because the
      // counting rules match, filled ends equal to count.
      for (int i = MagicData.kinds.length - 1; i > -1; i--) {
        if (MagicData.kinds[i] == heroId + 1 && hero.level >= MagicData.groups[i]) {
          if (last == null) {
            last = MagicData.names[i].substring(0, MagicData.names[i].length() - 4);
            menuIndexes[filled] = i;
            filled++;
          } else {
            String next = MagicData.names[i].substring(0, MagicData.names[i].length() - 4);
            if (!last.equals(next)) {
              menuIndexes[filled] = i;
              filled++;
              last = next;
            }
          }
        }
      }
      // put the last used magic at the top of the list
      if (menuIndexes != null && menuIndexes.length > 0) {
        int first = menuIndexes[0];
        int lastUsed = heroes[heroCursor].lastMagic;
        // lastMagic on a hero holds the last magic it cast, written in applyMagic; -1 means none.
        // The entry holding it is swapped with entry 0.
        if ((special || lastUsed != -1 && MagicData.kinds[lastUsed] != 0) && lastUsed != -1) {
          for (int i = 0; i < menuIndexes.length; i++) {
            if (menuIndexes[i] == lastUsed) {
              menuIndexes[i] = first;
            }
          }
          menuIndexes[0] = lastUsed;
        }
      }
    }
    canvas.skillListHeight = GameCanvas.fontHeight * 3 + 6;
    canvas.skillInfoHeight = GameCanvas.fontHeight * 4 + 6;
    canvas.skillPanelY = (320 - canvas.skillListHeight - canvas.skillInfoHeight) / 2;
  }

  /**
   * Counts equipped slots whose item has a magic index. handleMainMenu uses a zero result to
   * refuse the special attack.
   */
  private static int countSkills(int heroId) {
    int count = 0;
    for (int i = 0; i < GameCanvas.player.units[heroId].equipSlots.length; i++) {
      short slot = GameCanvas.player.units[heroId].equipSlots[i];
      if (Item.getMagicIndex(slot) >= 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * The scripted hero has fixed stats: attack 0, near-unbeatable hp and defense, full mp and
   * gauge. Its negative slot makes actor.slot < 0 and attacker.slot < 0 treat it as a hero.
   */
  private void initScriptedHero() {
    isScripted = true;
    heroImages = new Image[1];
    heroes = new Fighter[1];
    heroes[0] = new Fighter();
    heroes[0].animation = new BinAnimation("/fight/guiguzi");
    heroes[0].name = "鬼谷子";
    heroes[0].level = 99;
    heroes[0].maxHp = 9999;
    heroes[0].hp = 9999;
    heroes[0].attack = 0;
    heroes[0].defense = 9999;
    heroes[0].gauge = 100;
    heroes[0].maxGauge = 100;
    heroes[0].maxMp = 9999;
    heroes[0].mp = 9999;
    heroes[0].targetX = heroPositions[2];
    heroes[0].targetY = heroPositions[3];
    heroes[0].drawX = heroes[0].targetX;
    heroes[0].drawY = heroes[0].targetY;
    // Heroes carry negative slots. initHeroes stores -(partySlot + 1), and updateResult turns it
    // back with -slot - 1.
    heroes[0].slot = -99;
    heroes[0].state = 0;
    heroImages[0] = GameUtils.loadImage("/fight/guiguzi");
  }

  /**
   * Battle against an explicit list of monster table ids. Two monster names are swapped for other
   * display names after loading; isSpecialMonster and the magic lookup read Monster.names by slot,
   * so this does not affect them.
   */
  public BattleScene(int[] monsterIds, Monster monster, int backgroundId) {
    initMonsters(monsterIds, monster);
    for (int i = 0; i < monsters.length; i++) {
      if (monsters[i].name.equals("男山贼")) {
        monsters[i].name = "男家丁";
      } else if (monsters[i].name.equals("女山贼")) {
        monsters[i].name = "女丫鬟";
      }
    }
    initHeroes();
    initImages(backgroundId);
    initDrawOrder();
  }

  /**
   * Battle with a group rolled from the encounter's id range. A null monster uses table ids 0 to
   * 1.
   */
  public BattleScene(Monster monster, int backgroundId) {
    int[] monsterIds;
    if (monster == null) {
      monsterIds = createMonsterIds(0, 1);
    } else {
      // Ids are passed one lower. A lastId of 0 or -1 turns into -1 or -2, which createMonsterIds
      // treats as a single ambush monster.
      monsterIds = createMonsterIds(monster.firstId - 1, monster.lastId - 1);
    }
    initMonsters(monsterIds, monster);
    initHeroes();
    initImages(backgroundId);
    initDrawOrder();
  }

  /**
   * Each row of drawOrder holds two bytes; sortDrawOrder fills them straight away.
   */
  private void initDrawOrder() {
    drawOrder = new byte[heroes.length + monsters.length][2];
    sortDrawOrder();
  }

  /**
   * Builds (side, index, sort y) for every fighter, sorts by y ascending and copies side and index
   * into drawOrder.
   */
  private void sortDrawOrder() {
    int[][] entries = new int[drawOrder.length][3];
    int row = 0;
    for (int i = 0; i < heroes.length; i++) {
      entries[row][0] = 0;
      entries[row][1] = i;
      // Heroes in states 1, 9 and 10 stand at a monster after a run, so they sort 5 pixels lower
      // to be painted over it.
      if (heroes[i].state != 1 && heroes[i].state != 9 && heroes[i].state != 10) {
        entries[row++][2] = heroes[i].drawY;
      } else {
        entries[row++][2] = heroes[i].drawY + 5;
      }
    }
    for (int i = 0; i < monsters.length; i++) {
      entries[row][0] = 1;
      entries[row][1] = i;
      // A monster in state 1 stands next to its target hero, so it sorts just below that hero.
      if (monsters[i].state == 1) {
        entries[row++][2] = monsters[i].target.drawY + 5;
      } else if (monsters[i].state == 3) {
        // A monster in state 3 sorts by its single target or, for area magic, by hero 0.
        if (singleTarget) {
          entries[row++][2] = monsters[i].target.drawY + 5;
        } else {
          entries[row++][2] = heroes[0].drawY + 5;
        }
      } else {
        entries[row++][2] = monsters[i].drawY;
      }
    }
    // Selection sort on the y key: for each slot, any later row with a smaller y is swapped in.
    // For example, y keys 190, 170, 210 end as 170, 190, 210. Rows with equal keys keep their
    // order.
    for (int i = 0; i < entries.length; i++) {
      int[] current = entries[i];
      for (int j = i + 1; j < entries.length; j++) {
        if (entries[j][2] < current[2]) {
          entries[i] = entries[j];
          entries[j] = current;
          current = entries[i];
        }
      }
    }
    for (int i = 0; i < drawOrder.length; i++) {
      drawOrder[i][0] = (byte) entries[i][0];
      drawOrder[i][1] = (byte) entries[i][1];
    }
  }

  /**
   * Copies table stats for each id into a new Fighter and places it from the position rows for the
   * group size.
   */
  private void initMonsters(int[] monsterIds, Monster monster) {
    // actionCounter = actionDelay means no floating number is running and input is accepted from
    // the start.
    actionCounter = actionDelay;
    encounter = monster;
    learnedFlags = new byte[GameCanvas.player.magicUnlocked.length];
    System.arraycopy(GameCanvas.player.magicUnlocked, 0, learnedFlags, 0, learnedFlags.length);
    monsters = new Fighter[monsterIds.length];
    for (int i = 0; i < monsters.length; i++) {
      int id = monsterIds[i];
      Fighter fighter = new Fighter();
      fighter.name = Monster.names[id];
      // A monster's slot is its table id, which is not negative. recordKill and isSpecialMonster
      // index the Monster tables with it.
      fighter.slot = id;
      fighter.animation = new BinAnimation(new StringBuffer("/monster/").append(Monster.spritePaths[id]).toString());
      fighter.hp = Monster.hps[id];
      fighter.maxHp = fighter.hp;
      // Attack is scaled by 5 into attack, which becomes power for plain hits.
      fighter.attack = Monster.attacks[id] * 5;
      fighter.defense = Monster.defenses[id];
      fighter.level = Monster.levels[id];
      fighter.targetX = monsterPosX[monsters.length - 1][i];
      fighter.targetY = monsterPosY[monsters.length - 1][i];
      fighter.kind = Monster.kinds[id];
      fighter.drawX = fighter.targetX;
      fighter.drawY = fighter.targetY;
      fighter.state = 0;
      monsters[i] = fighter;
    }
  }

  /**
   * Builds one Fighter per party member from player.units stats: 2 hp, 3 maxHp, 4 mp, 5 maxMp, 6
   * attack, 7 defense, 8 gauge, 9 maxGauge, 0 level. It also loads the member's battle animation
   * and panel portrait.
   */
  private void initHeroes() {
    // findEmptySlot is used here as the party size. Heroes are read from partySlots[0] up to that
    // count.
    int count = GameCanvas.player.findEmptySlot();
    heroImages = new Image[count];
    heroes = new Fighter[count];
    for (int i = 0; i < heroes.length; i++) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("/fight/hero");
      buffer.append(GameCanvas.player.partySlots[i] + 1);
      buffer.append(".bin");
      heroes[i] = new Fighter();
      heroes[i].animation = new BinAnimation(buffer.toString());
      heroes[i].name = Hero.heroNames[GameCanvas.player.partySlots[i]];
      heroes[i].maxHp = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[3];
      heroes[i].hp = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[2];
      heroes[i].attack = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[6];
      heroes[i].defense = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[7];
      heroes[i].gauge = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[8];
      heroes[i].maxGauge = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[9];
      // When player.counters[1] equals 30, every hero starts with a full gauge.
      if (GameCanvas.player.counters[1] == 30) {
        heroes[i].gauge = heroes[i].maxGauge;
      }
      heroes[i].maxMp = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[5];
      heroes[i].mp = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[4];
      if (heroes.length == 1) {
        heroes[i].targetX = heroPositions[2];
        heroes[i].targetY = heroPositions[3];
      } else {
        heroes[i].targetX = heroPositions[i * 2];
        heroes[i].targetY = heroPositions[i * 2 + 1];
      }
      heroes[i].drawX = heroes[i].targetX;
      heroes[i].drawY = heroes[i].targetY;
      heroes[i].slot = -(GameCanvas.player.partySlots[i] + 1);
      heroes[i].level = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[0];
      heroes[i].state = 0;
      // The buffer is cleared and reused to build the portrait path.
      buffer.delete(0, buffer.length());
      buffer.append("/fight/hero");
      buffer.append(GameCanvas.player.partySlots[i] + 1);
      buffer.append(".png");
      heroImages[i] = GameUtils.loadImage(buffer.toString());
    }
  }

  /**
   * Loads the background picked by backgroundId, the shared battle pictures and the three arrow
   * frames, then opens the hero selection.
   */
  private void initImages(int backgroundId) {
    battleData = new int[8];
    background = GameUtils.loadImage(new StringBuffer("/fight/back").append(backgroundId).toString());
    fightWord = GameUtils.loadImage("/fight/fightword");
    hpBar = GameUtils.loadImage("/fight/hp");
    num2Image = GameUtils.loadImage("/Opp/num2");
    num0Image = GameUtils.loadImage("/Opp/num0");
    num1Image = GameUtils.loadImage("/Opp/num1");
    arrowImages = new Image[3];
    for (int i = 0; i < arrowImages.length; i++) {
      arrowImages[i] = GameUtils.loadImage(new StringBuffer("/arrow/").append(i).toString());
    }
    // Moves the command bar to y 221, leaving room below it for the hero panels.
    menuY = 221;
    // Starting on the last hero lets setScene(8) advance with wrap to the first unfinished hero,
    // for example from index 2 to index 0.
    heroCursor = (byte) (heroes.length - 1);
    setScene(8);
  }

  /**
   * Turns an id range into a list of table ids. The last id also serves as the level for
   * monsterCountForLevel. Any last value except -1 and -2 goes to chooseMonsterIds; those two give
   * a single-monster ambush.
   */
  private int[] createMonsterIds(int first, int last) {
    if (last != -1 && last != -2) {
      int count = monsterCountForLevel(last);
      // keep the id range one or two wide
      for (; last - first > 2; last--) {}
      for (; last - first < 1; first--) {}
      // The width passed on is always 1 or 2 here, so one of the two branches in chooseMonsterIds
      // is always taken.
      return chooseMonsterIds(first, count, last - first);
    }
    isAmbush = true;
    int[] ids = new int[1];
    ids[0] = first;
    // A one-slot monsters array is created here; initMonsters replaces it with a new array right
    // after.
    monsters = new Fighter[1];
    return ids;
  }

  /**
   * Picks ids within first to first + range. For two to six monsters, randomGroup draws offsets
   * from 1 to range + 1 whose sum must fall in a window for the group size; any other count
   * returns one random id.
   */
  private int[] chooseMonsterIds(int first, int count, int range) {
    int[] ids = null;
    if (range == 1) {
      if (count == 2) {
        // Each randomGroup call passes the size, the minimum and maximum sum, and the largest
        // offset. Higher minimum sums push the group toward the upper id.
        ids = randomGroup(count, 2, 4, 2);
      } else if (count == 3) {
        ids = randomGroup(count, 4, 6, 2);
      } else if (count == 4) {
        ids = randomGroup(count, 5, 7, 2);
      } else if (count == 5) {
        ids = randomGroup(count, 6, 9, 2);
      } else {
        if (count != 6) {
          return new int[]{GameUtils.randomInRange(first, first + range)};
        }
        ids = randomGroup(count, 8, 11, 2);
      }
    } else if (range == 2) {
      if (count == 2) {
        ids = randomGroup(count, 3, 6, 3);
      } else if (count == 3) {
        ids = randomGroup(count, 4, 8, 3);
      } else if (count == 4) {
        ids = randomGroup(count, 6, 10, 3);
      } else if (count == 5) {
        ids = randomGroup(count, 7, 13, 3);
      } else {
        if (count != 6) {
          return new int[]{GameUtils.randomInRange(first, first + range)};
        }
        ids = randomGroup(count, 9, 15, 3);
      }
    }
    // Offsets start at 1, so adding first - 1 maps them onto ids. For example, range 1 with count
    // 3 might give {1, 2, 2}; with first 10 that becomes ids {10, 11, 11}.
    for (int i = 0; i < ids.length; i++) {
      ids[i] += first - 1;
    }
    return ids;
  }

  /**
   * Rejection sampling: it redraws every value until the sum falls inside the window. The all-zero
   * start has sum 0, below every minSum used, so at least one draw always happens.
   */
  private int[] randomGroup(int size, int minSum, int maxSum, int maxValue) {
    int[] values = new int[size];
    for (int sum = sumArray(values); sum < minSum || sum > maxSum; sum = sumArray(values)) {
      for (int i = 0; i < values.length; i++) {
        values[i] = GameUtils.randomInRange(1, maxValue);
      }
    }
    return values;
  }

  private static int sumArray(int[] values) {
    int sum = 0;
    for (int i = 0; i < values.length; i++) {
      sum += values[i];
    }
    return sum;
  }

  /**
   * Picks a group size from the level band and a roll from randomInRange(0, 19). Higher bands move
   * the thresholds toward larger groups, up to six monsters.
   */
  private static int monsterCountForLevel(int level) {
    // Levels above 90 are lowered by 52, for example 95 becomes 43 and falls in the 41 to 50 band.
    // A level still above 90 matches no band and gives 0, which chooseMonsterIds turns into a
    // single monster.
    if (level > 90) {
      level -= 52;
    }
    int count = 0;
    int roll = GameUtils.randomInRange(0, 19);
    if (level < 11) {
      if (roll < 10) {
        count = 1;
      } else if (roll < 18) {
        count = 2;
      } else {
        count = 3;
      }
    } else if (level < 21) {
      if (roll < 6) {
        count = 1;
      } else if (roll < 12) {
        count = 2;
      } else {
        count = 3;
      }
    } else if (level < 31) {
      if (roll < 4) {
        count = 2;
      } else if (roll < 14) {
        count = 3;
      } else {
        count = 4;
      }
    } else if (level < 41) {
      if (roll < 10) {
        count = 3;
      } else if (roll < 18) {
        count = 4;
      } else {
        count = 5;
      }
    } else if (level < 51) {
      if (roll < 6) {
        count = 3;
      } else if (roll < 14) {
        count = 4;
      } else {
        count = 5;
      }
    } else if (level < 61) {
      if (roll < 8) {
        count = 4;
      } else if (roll < 18) {
        count = 5;
      } else {
        count = 6;
      }
    } else if (level < 71) {
      if (roll < 6) {
        count = 4;
      } else if (roll < 14) {
        count = 5;
      } else {
        count = 6;
      }
    } else if (level < 81) {
      if (roll < 4) {
        count = 4;
      } else if (roll < 10) {
        count = 5;
      } else {
        count = 6;
      }
    } else if (level < 91) {
      if (roll < 2) {
        count = 5;
      } else {
        count = 6;
      }
    }
    return count;
  }

  /**
   * Draws one 80-pixel-wide hero panel with a portrait, three bars and three number pairs. It also
   * draws a blinking frame when this hero is being chosen.
   */
  private void drawHero(Graphics graphics, int index) {
    graphics.drawImage(heroImages[index], 2 + index * 80, menuY + 25, 0);
    for (int i = 0; i < 3; i++) {
      // Draws the empty bar backgrounds from row 18 of the hpBar sheet. Rows 0, 6 and 12 hold the
      // hp, mp and gauge fills drawn over them.
      GameUtils.drawImageAt(graphics, hpBar, 2 + index * 80, menuY + 58 + i * 15, 0, 18, 74, 5);
    }
    // Fill width is 74 * value / max, for example hp 30 of 120 gives 18 pixels.
    GameUtils.drawImageAt(graphics, hpBar, 2 + index * 80, menuY + 58, 0, 0, 74 * heroes[index].hp / heroes[index].maxHp, 5);
    GameUtils.drawImageAt(graphics, hpBar, 2 + index * 80, menuY + 73, 0, 6, 74 * heroes[index].mp / heroes[index].maxMp, 5);
    GameUtils.drawImageAt(graphics, hpBar, 2 + index * 80, menuY + 88, 0, 12, 74 * heroes[index].gauge / heroes[index].maxGauge, 5);
    GameCanvas.instance.drawNumber(graphics, heroes[index].maxHp, heroes[index].hp, index * 80, menuY + 51);
    GameCanvas.instance.drawNumber(graphics, heroes[index].maxMp, heroes[index].mp, index * 80, menuY + 66);
    GameCanvas.instance.drawNumber(graphics, heroes[index].maxGauge, heroes[index].gauge, index * 80, menuY + 81);
    // drawImageAt may leave a smaller clip, so the full screen clip is restored before the frame
    // is drawn.
    graphics.setClip(0, 0, 240, 320);
    if (index == heroCursor && menuState == 8) {
      blinkTimer = (blinkTimer + 5) % 4;
      if (blinkTimer == 0) {
        graphics.setColor(16776960);
      } else {
        graphics.setColor(65535);
      }
      graphics.drawRect(2 + index * 80, menuY + 24, 74, 22);
    }
  }

  /**
   * Draws one frame. Each step depends on the one before: the background, the fighters in
   * drawOrder, magic effects, the top frame and command bar, hero panels, target arrows, the
   * title, any sub-screen and finally the floating numbers.
   */
  public final void paint(Graphics graphics) {
    try {
      frameCounter = (frameCounter + 9) % 8;
      graphics.setClip(0, 0, 240, 320);
      // The background starts 16 pixels down, below the title frame, and moves with the shake
      // offsets.
      graphics.drawImage(background, shakeX, 16 + shakeY, 0);
      for (int i = 0; i < drawOrder.length; i++) {
        if (drawOrder[i][0] == 0) {
          // Heroes are drawn with an extra 5 pixels of x and monsters with 10. The same offsets
          // are added where effects and arrows are placed over them.
          heroes[drawOrder[i][1]].draw(graphics, shakeX + 5, shakeY);
        } else {
          monsters[drawOrder[i][1]].draw(graphics, shakeX + 10, shakeY);
        }
      }
      if (magicEffect != null) {
        // The animation calls below use animation index 0 of each BinAnimation.
        magicEffect.setFrame(0, 1);
        // Area magic draws one copy of the effect at the home position of each living target.
        if (effectX == -1 && effectY == -1) {
          for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i][0] == 1 && monsters[drawOrder[i][1]].hp > 0) {
              drawMonsterMagic(graphics, i, 0, 0);
            }
          }
        } else if (effectX == -2 && effectY == -2) {
          for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i][0] == 0 && heroes[drawOrder[i][1]].hp > 0) {
              magicEffect.paintFrame(0, graphics, heroes[drawOrder[i][1]].targetX + shakeX + 5,
                  heroes[drawOrder[i][1]].targetY + shakeY);
            }
          }
        } else if (magicFrames >= 1) {
          if (!magicFinished) {
            magicEffect.paintFrame(0, graphics, effectX + shakeX + 10 - 7, effectY + shakeY + 10);
          }
          if (magicFrames >= 5 && magicEffect2 != null) {
            magicEffect2.setFrame(0, 1);
            magicEffect2.paintFrame(0, graphics, effectX + shakeX + 10 - 17, effectY + shakeY - 10);
          }
          if (magicFrames >= 9 && magicEffect3 != null) {
            magicEffect3.setFrame(0, 1);
            magicEffect3.paintFrame(0, graphics, effectX + shakeX + 10 + 3, effectY + shakeY - 10);
          }
          magicFrames++;
        } else {
          magicEffect.paintFrame(0, graphics, effectX + shakeX + 10, effectY + shakeY);
        }
        // The extra effects are only released after the main one has finished, even if they
        // finished earlier.
        if (magicFrames >= 1 && magicFinished) {
          if (magicEffect3 != null && magicEffect3.isFrameDone(0)) {
            magicEffect3 = null;
          }
          if (magicEffect2 != null && magicEffect2.isFrameDone(0)) {
            magicEffect2 = null;
          }
        }
        if (magicEffect.isFrameDone(0)) {
          magicFinished = true;
        }
        // Everything is reset together, including magicFrames and the shake, so the next
        // applyMagic starts from a clean state.
        if (magicFinished && magicEffect2 == null && magicEffect3 == null) {
          magicEffect3 = null;
          magicEffect2 = null;
          magicEffect = null;
          magicFrames = 0;
          shaking = false;
          magicFinished = false;
        }
      } else {
        shaking = false;
      }
      GameCanvas.instance.drawFrame(graphics, 0, 0, 240, GameCanvas.fontHeight + 10, 2);
      GameCanvas.instance.drawFrame(graphics, 0, menuY, 240, 20, 2);
      for (int i = 0; i < menuItems.length; i++) {
        // fightWord is a strip of 23-pixel labels with a plain row and a highlighted row 12 pixels
        // lower. For label i the clip starts at 15 + i * 48 and the image at 15 + i * 25, which
        // shows strip column i * 23; for i = 2 that is 111 - 65 = 46.
        graphics.setClip(15 + i * 48, menuY + 4, 23, 12);
        graphics.drawImage(fightWord, 15 + i * 25, menuY + 4, 0);
      }
      // The selected command shows its highlighted row, drawn 12 pixels higher inside the same
      // clip.
      if (menuState == 0) {
        graphics.setClip(15 + menuCursor * 48, menuY + 4, 23, 12);
        graphics.drawImage(fightWord, 15 + menuCursor * 25, menuY - 8, 0);
      }
      graphics.setClip(0, 0, 240, 320);
      // Half of each 8-frame cycle highlights label 4: clip 207 with the image at 115 shows strip
      // column 92. When a skill is affordable it also highlights label 3: clip 159 with the image
      // at 90 shows column 69.
      if (frameCounter < 4) {
        graphics.setClip(207, menuY + 4, 23, 12);
        graphics.drawImage(fightWord, 115, menuY - 8, 0);
        graphics.setClip(0, 0, 240, 320);
        if (skillAffordable) {
          graphics.setClip(159, menuY + 4, 23, 12);
          graphics.drawImage(fightWord, 90, menuY - 8, 0);
          graphics.setClip(0, 0, 240, 320);
        }
      }
      // Fills the area below the command bar as the background of the hero panels.
      graphics.setColor(6371349);
      graphics.fillRect(0, menuY + 20, 240, 320 - menuY - 20);
      // The hero panels are hidden while the result box (state 5) is open.
      if (menuState != 5) {
        for (int i = 0; i < heroes.length; i++) {
          // A party slot of 99 skips that panel.
          if (GameCanvas.player.partySlots[i] != 99) {
            drawHero(graphics, i);
          }
        }
      }
      if (shaking) {
        shakeX = GameUtils.randomInRange(1, 10) - 5;
        shakeY = GameUtils.randomInRange(1, 10) - 5;
      } else {
        shakeY = 0;
        shakeX = 0;
      }
      for (int i = monsters.length - 1; i > -1; i--) {
        // The target arrow shows only while a monster is being chosen. It alternates arrowImages 1
        // and 2 by frame parity.
        if (menuState == 1 && targetIndex == i) {
          graphics.drawImage(arrowImages[1 + frameCounter % 2], monsters[i].drawX + 20 + 10, monsters[i].drawY - 20, 20);
        }
      }
      switch (menuState) {
        case 8:
          graphics.drawImage(arrowImages[0], heroes[heroCursor].drawX - 8 + 5, heroes[heroCursor].drawY - 40, 20);
          break;
        case 11:
          graphics.drawImage(arrowImages[0], heroes[heroTarget].drawX - 8 + 5, heroes[heroTarget].drawY - 40, 20);
          break;
        default:
          break;
      }
      drawTitle(graphics);
      // A canvas sub-screen is painted over the battle, and this frame then skips the floating
      // numbers.
      if (GameCanvas.instance.inSubScreen) {
        GameCanvas.instance.paintScreen(graphics);
        return;
      }
      drawDamageNumbers(graphics);
      graphics.setClip(0, 0, 240, 320);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Places the effect on a monster's home position, given its row in drawOrder, plus the shake and
   * the given offsets.
   */
  private void drawMonsterMagic(Graphics graphics, int order, int offsetX, int offsetY) {
    magicEffect.paintFrame(0, graphics, monsters[drawOrder[order][1]].targetX + shakeX + offsetX,
        monsters[drawOrder[order][1]].targetY + shakeY + offsetY);
  }

  /**
   * True when any equipped item's magic has a second cost the hero's gauge can cover. The scripted
   * battle always gets false.
   */
  private boolean hasAffordableSkill(int heroIndex) {
    if (isScripted) {
      return false;
    }
    short[] slots = GameCanvas.player.units[Hero.heroIndex(heroes[heroIndex].name)].equipSlots;
    for (int i = 0; i < slots.length; i++) {
      int magic;
      if ((magic = Item.getMagicIndex(slots[i])) >= 0 && MagicData.secondCosts[magic] <= heroes[heroIndex].gauge) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts a floating number: it records whether it is an hp change, its value and the fighter it
   * appears over, then resets actionCounter so the number begins to rise.
   */
  public final void setActor(boolean isHpChange, int damageValue, Fighter actor) {
    this.isHpChange = isHpChange;
    this.actor = actor;
    this.damageValue = damageValue;
    actionCounter = 0;
  }

  /**
   * Draws the current floating number, one 8-pixel digit at a time, rising one pixel per frame
   * until actionCounter reaches actionDelay. It then puts back the clip it found.
   */
  private void drawDamageNumbers(Graphics graphics) {
    int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
    graphics.setClip(0, 0, 240, 320);
    if (actionCounter < actionDelay) {
      actionCounter++;
      // The sign is dropped from the text; the choice of digit strip shows whether the value was a
      // gain or a loss.
      String text = new StringBuffer(String.valueOf(Math.abs(damageValue))).toString();
      Image digits;
      if (isHpChange) {
        if (damageValue < 0) {
          digits = num0Image;
        } else {
          // An hp change of exactly 0 draws nothing.
          if (damageValue <= 0) {
            return;
          }
          digits = num2Image;
        }
      } else {
        digits = num1Image;
      }
      for (int i = 0; i < text.length(); i++) {
        // Subtracting 48, the code of '0', turns the character into its digit value, which selects
        // the cell at x = digit * 8.
        int digit = text.charAt(i) - 48;
        if (!singleTarget) {
          // In area mode the number repeats over every member of the actor's side, skipping dead
          // ones unless pendingRemove is set.
          Fighter[] group = actor.slot < 0 ? heroes : monsters;
          for (int j = 0; j < group.length; j++) {
            if (group[j].state != 5 || group[j].state == 5 && group[j].pendingRemove) {
              GameUtils.drawImageAt(graphics, digits, group[j].drawX + 5 - (8 * text.length() >> 1) + 8 * i,
                  group[j].drawY - 40 - actionCounter, digit * 8, 0, 8, 10);
            }
          }
        } else {
          // The number is centred over the fighter: with "125" and drawX 100, x starts at 105 - 12
          // = 93 and the digits fall at 93, 101 and 109. It sits 40 pixels above drawY and rises
          // as actionCounter grows.
          GameUtils.drawImageAt(graphics, digits, actor.drawX + 5 - (8 * text.length() >> 1) + 8 * i,
              actor.drawY - 40 - actionCounter, digit * 8, 0, 8, 10);
        }
      }
    }
    graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  /**
   * Draws the top line for the current state: a command name, the result box, a hero's name, or
   * the skill list with a label for the magic's kind. In the target states it also shows the
   * single target monster's name and hp bar.
   */
  private void drawTitle(Graphics graphics) {
    switch (menuState) {
      case 0:
        GameUtils.drawOutlinedString(graphics, menuItems[menuCursor], 120, 5, 17, 0, 16711680);
        break;
      case 5:
        GameCanvas.instance.drawFrame(graphics, resultX, resultY, resultWidth, resultHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16776960);
        for (int i = 0; i < resultLines.length; i++) {
          graphics.drawString(resultLines[i], 120, resultY + 20 + GameCanvas.fontHeight * i, 65);
        }
        break;
      case 8:
        GameUtils.drawOutlinedString(graphics, heroes[heroCursor].name, 120, 5, 17, 0, 16711680);
        break;
      case 11:
        GameUtils.drawOutlinedString(graphics, heroes[heroTarget].name, 120, 5, 17, 0, 16711680);
        break;
      case 12:
        GameCanvas.instance.drawSkillList(graphics);
        if (selectedIndex != -1) {
          StringBuffer buffer = new StringBuffer();
          int magic = menuIndexes[selectedIndex];
          // MagicData.flags of 0 marks single-target magic. The label pairs single or group with
          // heal or attack.
          if (isHealMagic(selectedIndex)) {
            buffer.append(MagicData.flags[magic] == 0 ? "单体回复" : "群体回复");
          } else {
            buffer.append(MagicData.flags[magic] == 0 ? "单体攻击" : "群体攻击");
          }
          GameUtils.drawOutlinedString(graphics, buffer.toString(), 120, 5, 17, 0, 16711680);
        }
        break;
      default:
        break;
    }
    switch (menuState) {
      case 1:
      case 2:
      case 4:
      case 9:
        if (singleTarget) {
          // Two internal name variants of one monster are shown under one shared display name.
          if (!monsters[targetIndex].name.equals("韩信1") && !monsters[targetIndex].name.equals("韩信2")) {
            GameUtils.drawOutlinedString(graphics, monsters[targetIndex].name, 60, 5, 17, 0, 16711680);
          } else {
            GameUtils.drawOutlinedString(graphics, "韩信", 60, 5, 17, 0, 16711680);
          }
          drawHpBar(graphics, 120, 2, monsters[targetIndex]);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the number pair above a 74-pixel hp bar. The fill width scales the same way as in
   * drawHero.
   */
  private void drawHpBar(Graphics graphics, int x, int y, Fighter fighter) {
    GameCanvas.instance.drawNumber(graphics, fighter.maxHp, fighter.hp, x, y + 3);
    GameUtils.drawImageAt(graphics, hpBar, 2 + x, y + 10, 0, 18, 74, 5);
    GameUtils.drawImageAt(graphics, hpBar, 2 + x, y + 10, 0, 0, 74 * fighter.hp / fighter.maxHp, 5);
  }

  /**
   * Per-frame logic. Once victory is set it waits for death animations and then switches screens.
   * Otherwise it checks for the end of battle, re-sorts and updates every fighter, and runs the
   * handler for menuState.
   */
  public final void update() {
    try {
      if (victory) {
        // wait until every dying monster has finished its animation
        for (int i = 0; i < monsters.length; i++) {
          // A monster still showing its hit effect, or one in state 4 without one, keeps the
          // battle screen open for another frame.
          if (monsters[i].hitEffect != null) {
            if (!monsters[i].hitEffect.isFrameDone(0)) {
              return;
            }
          } else if (monsters[i].state == 4) {
            return;
          }
        }
        // Control passes to the canvas's result screen. updateResult then acts on the resultPhase
        // values the canvas sets.
        GameCanvas.currentScreen = 37;
        GameCanvas.resultPhase = 0;
        return;
      }
      if (GameCanvas.instance.inSubScreen) {
        GameCanvas.instance.update();
        return;
      }
      // May set victory, offer the defeat prompt, or start a new round before anything is updated
      // this frame.
      checkBattleEnd();
      // monsters is null only after release(), so nothing more runs on a released battle.
      if (monsters == null) {
        return;
      }
      sortDrawOrder();
      for (int i = 0; i < monsters.length; i++) {
        monsters[i].update();
      }
      for (int i = 0; i < heroes.length; i++) {
        heroes[i].update();
      }
      switch (menuState) {
        case 0:
          handleMainMenu();
          return;
        case 1:
          handleTargetSelect();
          return;
        case 2:
          return;
        case 3:
          return;
        case 4:
          return;
        case 5:
          return;
        case 6:
          return;
        case 7:
          return;
        case 8:
          handleHeroSelect();
          return;
        case 9:
          handleHeroRun();
          return;
        case 11:
          handleAllySelect();
          return;
        case 12:
          handleSkillList();
          return;
        default:
          return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Input for the skill list. Two key groups move the selection, one key goes back (except in the
   * scripted battle) and the confirm keys start the highlighted magic. Afterwards the three-row
   * scroll window is recomputed.
   */
  private void handleSkillList() {
    if (GameCanvas.instance.inSubScreen) {
      GameCanvas.instance.update();
      return;
    }
    if (GameCanvas.isKeyPressed(524288)) {
      if (!isScripted) {
        setScene(0);
      }
      return;
    }
    if (!GameCanvas.isKeyPressed(2048) && !GameCanvas.isKeyPressed(8)) {
      if (!GameCanvas.isKeyPressed(4096) && !GameCanvas.isKeyPressed(512)) {
        if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(64)) {
          // An empty list leaves selectedIndex at -1, so confirming does nothing.
          if (selectedIndex == -1) {
            return;
          }
          int magic = menuIndexes[selectedIndex];
          singleTarget = MagicData.flags[magic] == 0;
          if (isHealMagic(selectedIndex)) {
            if (canAffordMagic(magic)) {
              // Group heal: the effect covers every hero, living heroes enter state 11 and the
              // caster state 3. applyMagic with offensive false stores a negative power, which
              // applyDamage treats as healing.
              if (!singleTarget) {
                setScene(4);
                effectX = -2;
                effectY = -2;
                heroes[heroCursor].targets = heroes;
                applyMagic(true, menuIndexes[selectedIndex], false);
                for (int i = 0; i < heroes.length; i++) {
                  if (heroes[i].hp > 0) {
                    heroes[i].state = 11;
                    heroes[i].casting = true;
                  }
                }
                heroes[heroCursor].state = 3;
                heroes[heroCursor].casting = true;
              } else {
                // Single heal waits in state 11 for a hero to be chosen.
                setScene(11);
              }
            } else if (menuCursor == 1) {
              GameCanvas.instance.showDialog("灵力不足", 210);
            } else {
              GameCanvas.instance.showDialog("怒气不足", 210);
            }
          } else if (canAffordMagic(magic)) {
            // Group attack: the effect covers every living monster, and each one enters state 2.
            if (!singleTarget) {
              setScene(4);
              effectX = -1;
              effectY = -1;
              heroes[heroCursor].targets = monsters;
              heroes[heroCursor].state = 3;
              heroes[heroCursor].casting = true;
              applyMagic(true, menuIndexes[selectedIndex], true);
              for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].hp > 0) {
                  monsters[i].state = 2;
                }
              }
            } else {
              // Single attack goes to monster selection. magicFrames = 1 makes the later
              // applyMagic create the triple effect.
              setScene(1);
              magicFrames = 1;
            }
          } else if (menuCursor == 1) {
            GameCanvas.instance.showDialog("灵力不足", 210);
          } else {
            GameCanvas.instance.showDialog("怒气不足", 210);
          }
        }
      } else {
        selectNextEntry();
      }
    } else {
      selectPrevEntry();
    }
    int start;
    // Keeps the selection in the middle row where possible. For example, with six entries and
    // selection 5, start goes from 4 to 3 so rows 3 to 5 show; selection 0 gives start 0.
    if ((start = selectedIndex - 1) < 0) {
      start = 0;
    } else if (menuIndexes.length >= 3 && start + 3 > menuIndexes.length) {
      start = menuIndexes.length - 3;
    }
    scrollStart = start;
  }

  /**
   * Tests the magic at position index in menuIndexes, not a MagicData index, against the heal
   * prefixes.
   */
  private boolean isHealMagic(int index) {
    for (int i = 0; i < healNames.length; i++) {
      if (MagicData.names[menuIndexes[index]].startsWith(healNames[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Both cost parts must pass. The first cost passes as an mp cost the hero can pay or as the
   * other accepted type string; the second passes as a gauge cost within the gauge or as that same
   * other type. Any other type fails; for example, mp 30 against an mp cost of 40 gives false.
   */
  private boolean canAffordMagic(int magic) {
    boolean enough = false;
    short cost = MagicData.firstCosts[magic];
    if (MagicData.firstCostTypes[magic].equals("灵力") && heroes[heroCursor].mp >= cost
        || MagicData.firstCostTypes[magic].equals("无")) {
      enough = true;
    }
    if (!enough) {
      return false;
    }
    short secondCost = MagicData.secondCosts[magic];
    return MagicData.secondCostTypes[magic].equals("怒气") && heroes[heroCursor].gauge >= secondCost
        || MagicData.secondCostTypes[magic].equals("无");
  }

  /**
   * Steps forward with wrap: (i + n + 1) % n, so with four entries 3 goes to 0 and -1 goes to 0.
   */
  private void selectNextEntry() {
    if (menuIndexes.length > 0) {
      selectedIndex = (selectedIndex + menuIndexes.length + 1) % menuIndexes.length;
      return;
    }
    selectedIndex = -1;
  }

  /**
   * Steps back with wrap: (i + n - 1) % n, so with four entries 0 goes to 3 and -1 goes to 2.
   */
  private void selectPrevEntry() {
    if (menuIndexes.length > 0) {
      selectedIndex = (selectedIndex + menuIndexes.length - 1) % menuIndexes.length;
      return;
    }
    selectedIndex = -1;
  }

  /**
   * Applies the attacker's stored power to the defender and shows it as a floating number. It then
   * may attach a status effect, based on the magic's name.
   */
  public final void applyDamage(Fighter attacker, Fighter defender, int magic) {
    // The attacker jumps back to its home position before the result is shown.
    attacker.drawX = attacker.targetX;
    attacker.drawY = attacker.targetY;
    // For a hero's heal, power is negative, so hp -= power raises hp, which is then capped at
    // maxHp. For example, power -80 on 350 of 400 hp gives 400, and the number shows +80 from the
    // num2 strip.
    if (attacker.slot < 0 && isHealMagic(selectedIndex)) {
      defender.state = 0;
      int amount = attacker.power;
      defender.hp -= amount;
      if (defender.hp > defender.maxHp) {
        defender.hp = defender.maxHp;
      }
      setActor(true, -amount, defender);
      defender.refreshState();
    } else {
      // A defender already at 0 hp is left alone, and no status is rolled for it.
      if (defender.hp <= 0) {
        return;
      }
      defender.state = 0;
      int amount = attacker.power;
      defender.hp -= amount;
      setActor(true, -amount, defender);
    }
    int i = 0;
    while (i < elementPrefixes.length) {
      if (!MagicData.names[magic].startsWith(elementPrefixes[i])) {
        i++;
        continue;
      }
      // the chance of a status effect grows with the magic's level digit
      if (GameUtils.randomInRange(1, (6 - (MagicData.names[magic].charAt(5) - 48)) * 2) == 1) {
        // hitCount 1 makes nextMonsterAction skip the monster once. startNewRound lowers it again.
        defender.hitCount = 1;
        defender.buffEffect = new BinAnimation(new StringBuffer("/magic/buf_").append(i).toString());
        if (defender.hp > 0) {
          GameCanvas.instance.showDialog(new StringBuffer("目标").append(statusNames[i]).append("一回合").toString(), 210);
          return;
        }
      }
      // Only the first matching prefix is considered; a failed roll still ends the loop.
      break;
    }
  }

  /**
   * Moves the acting hero by one step each frame during a plain attack. Phase 0 runs to the
   * monster and starts the hit; phase 1 returns home and marks the turn finished.
   */
  private void handleHeroRun() {
    switch (battleData[5]) {
      case 0:
        if (battleData[4] == 0) {
          // Subtracting (start - destination) / 10 moves toward the destination in about ten
          // frames. For example, from 165 to 85 the step is 8.
          heroes[heroCursor].drawX -= battleData[6];
          heroes[heroCursor].drawY -= battleData[7];
          // Integer steps may not land exactly, so arriving within 20 pixels on both axes counts
          // as arrival.
          if (Math.abs(heroes[heroCursor].drawX - battleData[2]) <= 20
              && Math.abs(heroes[heroCursor].drawY - battleData[3]) <= 20) {
            monsters[targetIndex].state = 2;
            if (heroes[heroCursor].critical) {
              // A critical hit picks state 9 or 10 at random; a normal hit uses state 1.
              heroes[heroCursor].state = 9 + GameUtils.nextPositiveRandom() % 2;
              heroHurtFlag = true;
            } else {
              heroes[heroCursor].state = 1;
            }
            setScene(2);
            // The hero is snapped next to the monster's home position, 20 pixels to its right.
            heroes[heroCursor].drawY = monsters[targetIndex].targetY;
            heroes[heroCursor].drawX = monsters[targetIndex].targetX + 20;
            return;
          }
        }
        break;
      case 1:
        if (battleData[4] == 0) {
          heroes[heroCursor].drawX -= battleData[6];
          heroes[heroCursor].drawY -= battleData[7];
          if (Math.abs(heroes[heroCursor].drawX - battleData[2]) <= 20
              && Math.abs(heroes[heroCursor].drawY - battleData[3]) <= 20) {
            heroes[heroCursor].finished = true;
            // On return the hero snaps exactly to its home point.
            heroes[heroCursor].drawX = battleData[2];
            heroes[heroCursor].drawY = battleData[3];
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Input for choosing a monster. Two key groups step through living monsters, one key goes back,
   * and the confirm keys start either the pending magic or a plain attack run.
   */
  private void handleTargetSelect() {
    if (!GameCanvas.isKeyPressed(16384) && !GameCanvas.isKeyPressed(128) && !GameCanvas.isKeyPressed(4096)
        && !GameCanvas.isKeyPressed(512)) {
      if (!GameCanvas.isKeyPressed(8192) && !GameCanvas.isKeyPressed(32) && !GameCanvas.isKeyPressed(2048)
          && !GameCanvas.isKeyPressed(8)) {
        if (GameCanvas.isKeyPressed(524288)) {
          setScene(0);
        } else if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(64)) {
          heroes[heroCursor].target = monsters[targetIndex];
          singleTarget = true;
          // playerTurn marks a magic from the skill list: costs and power are settled now and the
          // effect is drawn at the monster.
          if (playerTurn) {
            heroes[heroCursor].casting = true;
            effectX = monsters[targetIndex].drawX;
            effectY = monsters[targetIndex].drawY;
            applyMagic(true, menuIndexes[selectedIndex], true);
            heroes[heroCursor].state = 3;
            monsters[targetIndex].state = 2;
            setScene(4);
          } else {
            // Plain attack: this sets up a phase 0 run from the hero's position to 20 pixels right
            // of the monster.
            battleData[0] = heroes[heroCursor].drawX;
            battleData[1] = heroes[heroCursor].drawY;
            battleData[2] = monsters[targetIndex].drawX + 20;
            battleData[3] = monsters[targetIndex].drawY;
            battleData[4] = 0;
            battleData[5] = 0;
            battleData[6] = (battleData[0] - battleData[2]) / 10;
            battleData[7] = (battleData[1] - battleData[3]) / 10;
            setScene(9);
            heroes[heroCursor].state = 6;
            int critRate = GameCanvas.player.units[GameCanvas.player.partySlots[heroCursor]].stats[10];
            // stats[10] acts as a rate in thousandths, for example 50 means rolls 1 to 49 of 1000
            // succeed. A critical hit doubles the power copied from attack.
            heroes[heroCursor].critical = GameUtils.randomInRange(1, 1000) < critRate;
            heroes[heroCursor].power = heroes[heroCursor].attack;
            if (heroes[heroCursor].critical) {
              heroes[heroCursor].power *= 2;
            }
          }
        }
      } else {
        moveMonsterCursor(1);
      }
    } else {
      moveMonsterCursor(-1);
    }
    if (targetIndex < 0) {
      targetIndex = monsters.length - 1;
      return;
    }
    if (targetIndex == monsters.length) {
      targetIndex = 0;
    }
  }

  /**
   * Input for choosing a hero as the target of a heal or an item. Moves normally skip fallen
   * heroes, but stay on them when a revive item is selected.
   */
  private void handleAllySelect() {
    if (GameCanvas.isKeyPressed(524288)) {
      setScene(0);
      return;
    }
    if (!GameCanvas.isKeyPressed(16384) && !GameCanvas.isKeyPressed(128) && !GameCanvas.isKeyPressed(512)
        && !GameCanvas.isKeyPressed(4096)) {
      if (!GameCanvas.isKeyPressed(8192) && !GameCanvas.isKeyPressed(32) && !GameCanvas.isKeyPressed(2048)
          && !GameCanvas.isKeyPressed(8)) {
        if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(64)) {
          // Single-target healing magic is applied to the chosen hero here. Any other use of this
          // state is an item, which tryUseItem applies.
          if (playerTurn) {
            heroes[heroCursor].target = heroes[heroTarget];
            heroes[heroCursor].state = 3;
            heroes[heroCursor].casting = true;
            effectX = heroes[heroTarget].drawX;
            effectY = heroes[heroTarget].drawY;
            applyMagic(true, menuIndexes[selectedIndex], false);
            setScene(4);
            return;
          }
          tryUseItem();
        }
        return;
      }
      if (playerTurn) {
        moveHeroCursor(3, 1);
        return;
      }
      if (isReviveItemAvailable()) {
        // Mode 0 steps to the adjacent hero without checking hp, so a fallen hero can receive a
        // revive item.
        moveHeroCursor(3, 0);
        return;
      }
      moveHeroCursor(3, 1);
      return;
    }
    if (playerTurn) {
      moveHeroCursor(2, 1);
      return;
    }
    if (isReviveItemAvailable()) {
      moveHeroCursor(2, 0);
      return;
    }
    moveHeroCursor(2, 1);
  }

  /**
   * True when the item under the canvas list cursor has one of the revive item names.
   */
  private boolean isReviveItemAvailable() {
    Item item = Item.items[selectedItemId()];
    for (int i = 0; i < reviveItems.length; i++) {
      if (item.name.equals(reviveItems[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the item index stored as the kind of the canvas list entry at scrollPos.
   */
  private static int selectedItemId() {
    return ((LoadedText) GameCanvas.instance.entries.elementAt(GameCanvas.instance.scrollPos)).kind;
  }

  /**
   * Ignores the use while a floating number is still rising.
   */
  private void tryUseItem() {
    if (actionCounter < actionDelay) {
      return;
    }
    useItem(selectedItemId());
  }

  /**
   * Uses one of the item on heroTarget: it removes one from stock, then adds hp, mp and gauge by
   * the item's stats and caps each at its maximum. It ends the current hero's turn and offers a
   * refill when the stock reaches 0.
   */
  public final void useItem(int itemId) {
    GameCanvas.player.itemStock[itemId]--;
    Item item = Item.items[itemId];
    Fighter hero = heroes[heroTarget];
    if (item.stats[0] != 0) {
      int oldHp = hero.hp;
      // stats[1] == 1 makes stats[0] a percentage of maxHp, for example 25 on 400 maxHp adds 100;
      // otherwise it is a flat amount.
      if (item.stats[1] == 1) {
        hero.hp += hero.maxHp * item.stats[0] / 100;
      } else {
        hero.hp += item.stats[0];
      }
      hero.hp = hero.hp < hero.maxHp ? hero.hp : hero.maxHp;
      // The number shows the gain actually applied after the cap. A later mp or gauge change
      // replaces it, so only the last change is shown.
      setActor(true, hero.hp - oldHp, hero);
      hero.refreshState();
    }
    if (item.stats[4] != 0) {
      int oldMp = hero.mp;
      if (item.stats[5] == 1) {
        hero.mp += hero.maxMp * item.stats[4] / 100;
      } else {
        hero.mp += item.stats[4];
      }
      hero.mp = hero.mp < hero.maxMp ? hero.mp : hero.maxMp;
      actor = hero;
      singleTarget = true;
      setActor(false, hero.mp - oldMp, hero);
    }
    if (item.stats[10] != 0) {
      int oldGauge = hero.gauge;
      if (item.stats[11] == 1) {
        // The percentage form uses a fixed base of 100, so it adds the same as the flat amount.
        hero.gauge += 100 * item.stats[10] / 100;
      } else {
        hero.gauge += item.stats[10];
      }
      hero.gauge = hero.gauge < hero.maxGauge ? hero.gauge : hero.maxGauge;
      actor = hero;
      singleTarget = true;
      setActor(false, hero.gauge - oldGauge, hero);
    }
    heroes[heroCursor].finished = true;
    if (GameCanvas.player.itemStock[itemId] == 0) {
      GameCanvas.instance.confirmText = new StringBuffer(String.valueOf(Item.items[itemId].name))
          .append("消耗量过大，是否补充？").toString();
      System.out.println("1123213213");
      GameCanvas.instance.showOffer(19);
    }
  }

  /**
   * Input for picking the acting hero. The two key groups cycle forward or back through unfinished
   * heroes, and the confirm keys open the command menu for an unfinished hero once no number is
   * rising.
   */
  private void handleHeroSelect() {
    if (!GameCanvas.isKeyPressed(16384) && !GameCanvas.isKeyPressed(128) && !GameCanvas.isKeyPressed(4096)
        && !GameCanvas.isKeyPressed(512)) {
      if (!GameCanvas.isKeyPressed(8192) && !GameCanvas.isKeyPressed(32) && !GameCanvas.isKeyPressed(2048)
          && !GameCanvas.isKeyPressed(8)) {
        if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(262144)) {
          if (!heroes[heroCursor].finished && actionCounter >= actionDelay) {
            setScene(0);
          }
          heroCursorMoved = false;
        }
        return;
      }
      moveHeroCursor(1, 2);
      // A manual cursor move sets heroCursorMoved so endHeroAction does not mark the previous hero
      // finished.
      heroCursorMoved = true;
      return;
    }
    moveHeroCursor(0, 2);
    heroCursorMoved = true;
  }

  /**
   * Input for the command bar. Two key groups move the cursor with wrap, a back key returns to
   * hero selection, and the confirm keys run the selected command. The scripted battle locks the
   * cursor.
   */
  private void handleMainMenu() {
    if (actionCounter < actionDelay) {
      return;
    }
    if (!GameCanvas.isKeyPressed(16384) && !GameCanvas.isKeyPressed(128)) {
      if (!GameCanvas.isKeyPressed(8192) && !GameCanvas.isKeyPressed(32)) {
        if (!GameCanvas.isKeyPressed(32768) && !GameCanvas.isKeyPressed(64)) {
          if (GameCanvas.isKeyPressed(524288)) {
            if (isScripted) {
              return;
            }
            // Set directly instead of through setScene, so the hero cursor is not advanced.
            menuState = 8;
          }
        } else {
          switch (menuCursor) {
            case 0:
              setScene(1);
              // Plain attack: playerTurn false makes handleTargetSelect start a run rather than a
              // magic.
              playerTurn = false;
              singleTarget = true;
              selectFirstAlive();
              break;
            case 1:
              buildMenu(false);
              setScene(12);
              playerTurn = true;
              selectFirstAlive();
              selectedIndex = -1;
              selectNextEntry();
              break;
            case 2:
              // Opens the canvas item list. playerTurn false makes the later hero choice use the
              // item.
              GameCanvas.instance.openMenu(17);
              playerTurn = false;
              singleTarget = true;
              break;
            case 3:
              if (countSkills(Hero.heroIndex(heroes[heroCursor].name)) == 0) {
                GameCanvas.instance.showDialog("佩戴攻击性法宝|才能拥有特技", 210);
                break;
              }
              buildMenu(true);
              setScene(12);
              playerTurn = true;
              selectFirstAlive();
              selectedIndex = -1;
              selectNextEntry();
              break;
            case 4:
              GameCanvas.instance.setShopMode(1, 0);
              break;
            default:
              break;
          }
        }
      } else {
        if (isScripted) {
          return;
        }
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = menuItems.length - 1;
        }
      }
    } else {
      if (isScripted) {
        return;
      }
      menuCursor++;
      if (menuCursor > menuItems.length - 1) {
        menuCursor = 0;
      }
    }
    if (menuCursor < 0) {
      menuCursor = menuItems.length - 1;
      return;
    }
    if (menuCursor == menuItems.length) {
      menuCursor = 0;
    }
  }

  /**
   * Sets targetIndex to the first monster with hp above 0. If none is left, targetIndex is
   * unchanged.
   */
  private void selectFirstAlive() {
    for (int i = 0; i < monsters.length; i++) {
      if (monsters[i].hp > 0) {
        targetIndex = i;
        return;
      }
    }
  }

  /**
   * Looks at the other heroes in forward order with wrap; for example, from 2 in a party of three
   * it checks 0 and then 1. Mode 0 returns the next hero, mode 1 also returns the next one but
   * raises the offer for it when it is down and unfinished, and mode 2 returns the first
   * unfinished hero. With no match, or a party of one, current is returned.
   */
  private int nextAliveHero(int current, int mode) {
    for (int i = current + 1; i < heroes.length + current; i++) {
      int index = i;
      if (i >= heroes.length) {
        index -= heroes.length;
      }
      switch (mode) {
        case 0:
          return index;
        case 1:
          if (heroes[index].hp > 0) {
            return index;
          }
          if (!heroes[index].finished) {
            GameCanvas.instance.confirmText = heroes[index].name;
            GameCanvas.instance.showOffer(24);
          }
          return index;
        case 2:
          if (!heroes[index].finished) {
            if (heroes[index].hp <= 0) {
              GameCanvas.instance.confirmText = heroes[index].name;
              GameCanvas.instance.showOffer(24);
            }
            return index;
          }
          break;
        default:
          break;
      }
    }
    return current;
  }

  /**
   * Looks at heroes in backward order with wrap. Mode 0 returns the previous hero. Mode 1 returns
   * the first living one and raises the offer for each fallen hero it passes. Mode 2 raises the
   * offer for fallen heroes and returns the first living unfinished one.
   */
  private int prevAliveHero(int current, int mode) {
    for (int i = current - 1; i >= current - 1 - heroes.length; i--) {
      int index = i;
      if (i < 0) {
        index += heroes.length;
      }
      switch (mode) {
        case 0:
          return index;
        case 1:
          if (heroes[index].hp > 0) {
            return index;
          }
          GameCanvas.instance.confirmText = heroes[index].name;
          GameCanvas.instance.showOffer(24);
          break;
        case 2:
          if (heroes[index].hp <= 0) {
            GameCanvas.instance.confirmText = heroes[index].name;
            GameCanvas.instance.showOffer(24);
            break;
          }
          if (!heroes[index].finished) {
            return index;
          }
          break;
        default:
          break;
      }
    }
    return current;
  }

  /**
   * Direction 0 or 1 moves heroCursor forward or back; 2 or 3 moves heroTarget forward or back.
   * The mode is passed to the search. skillAffordable is then refreshed for heroCursor.
   */
  private void moveHeroCursor(int direction, int mode) {
    switch (direction) {
      case 0:
        heroCursor = (byte) nextAliveHero(heroCursor, mode);
        // When flags[3] is off, landing the acting cursor on hero 2 raises offer 23.
        if (!GameCanvas.flags[3] && heroCursor == 2) {
          GameCanvas.instance.showOffer(23);
        }
        break;
      case 1:
        heroCursor = (byte) prevAliveHero(heroCursor, mode);
        if (!GameCanvas.flags[3] && heroCursor == 2) {
          GameCanvas.instance.showOffer(23);
        }
        break;
      case 2:
        heroTarget = (byte) nextAliveHero(heroTarget, mode);
        break;
      case 3:
        heroTarget = (byte) prevAliveHero(heroTarget, mode);
        break;
      default:
        break;
    }
    skillAffordable = hasAffordableSkill(heroCursor);
  }

  /**
   * Reads heroes 0, 1 and 2 directly, so it expects a party of three. When the first two have
   * finished, it marks the third finished too and starts the monster phase.
   */
  public final void advanceHeroTurn() {
    if (heroes[0].finished && heroes[1].finished) {
      heroes[2].finished = true;
      startMonsterPhase();
      return;
    }
    heroCursor = (byte) nextAliveHero(heroCursor, 2);
    skillAffordable = hasAffordableSkill(heroCursor);
  }

  /**
   * Closes the current hero's turn unless the cursor was moved by hand. It moves to the next
   * unfinished hero and starts the monster phase once every hero has finished.
   */
  public final void endHeroAction() {
    if (!heroCursorMoved) {
      heroes[heroCursor].finished = true;
    }
    heroCursor = (byte) nextAliveHero(heroCursor, 2);
    if (allHeroesActed()) {
      startMonsterPhase();
    }
    if (!GameCanvas.flags[3] && heroCursor == 2) {
      GameCanvas.instance.showOffer(23);
    }
    // Setting actionCounter to actionDelay stops any floating number and opens the input gates.
    actionCounter = actionDelay;
  }

  public final void startMonsterPhase() {
    monsterIndex = 0;
    nextMonsterAction();
  }

  /**
   * Fallen monsters count as having acted.
   */
  private boolean allMonstersActed() {
    boolean acted = true;
    for (int i = 0; i < monsters.length; i++) {
      if (!monsters[i].finished && monsters[i].hp > 0) {
        acted = false;
        break;
      }
    }
    return acted;
  }

  /**
   * Unlike allMonstersActed, this only checks finished, so a fallen hero counts only once marked
   * finished.
   */
  public final boolean allHeroesActed() {
    boolean acted = true;
    for (int i = 0; i < heroes.length; i++) {
      if (!heroes[i].finished) {
        acted = false;
        break;
      }
    }
    return acted;
  }

  /**
   * Steps with wrap and recurses until it reaches a monster with hp above 0.
   */
  private void moveMonsterCursor(int step) {
    targetIndex += step;
    if (targetIndex < 0) {
      targetIndex = monsters.length - 1;
    } else if (targetIndex >= monsters.length) {
      targetIndex = 0;
    }
    if (monsters[targetIndex].hp <= 0) {
      moveMonsterCursor(step);
    }
  }

  /**
   * Starts a round: it counts down status turns, clears every finished flag, ticks each fighter
   * and reopens hero selection from the last hero.
   */
  public final void startNewRound() {
    roundCount++;
    monsterIndex = 0;
    for (int i = 0; i < monsters.length; i++) {
      if (monsters[i].hitCount > 0) {
        monsters[i].hitCount--;
      }
      monsters[i].finished = false;
      monsters[i].tick();
    }
    for (int i = 0; i < heroes.length; i++) {
      if (heroes[i].hitCount > 0) {
        heroes[i].hitCount--;
      }
      heroes[i].finished = false;
      heroes[i].tick();
    }
    heroCursor = (byte) (heroes.length - 1);
    setScene(8);
  }

  /**
   * Runs one monster's action and returns. Monsters that are down or held by a status are skipped
   * in a chain of recursive calls. Past the last monster it checks for the end of battle.
   */
  public final void nextMonsterAction() {
    if (monsterIndex >= monsters.length) {
      checkBattleEnd();
      return;
    }
    if (monsters[monsterIndex].hp > 0 && monsters[monsterIndex].hitCount <= 0) {
      chooseMonsterTarget();
      boolean castMagic = false;
      boolean heal = false;
      boolean special = isSpecialMonster(monsterIndex);
      // Above half hp, a monster with a magic under its own table name casts it: always if it is
      // special, otherwise on a 1 in 3 roll.
      if (monsters[monsterIndex].hp * 2 > monsters[monsterIndex].maxHp) {
        if (MagicData.indexOfName(Monster.names[monsters[monsterIndex].slot]) != -1) {
          if (special) {
            castMagic = true;
          } else {
            castMagic = GameUtils.randomInRange(1, 3) == 1;
          }
        }
      } else if (isAmbush) {
        if (monsters[monsterIndex].hp * 2 < monsters[monsterIndex].maxHp
            && monsters[monsterIndex].hp * 5 > monsters[monsterIndex].maxHp) {
          castMagic = GameUtils.randomInRange(1, 5) == 1;
          heal = true;
        } else {
          castMagic = GameUtils.randomInRange(1, 5) > 3;
          heal = true;
        }
      }
      // Plain attack. The monster stands 20 pixels left of the target hero's home, and its power
      // is the attack that initMonsters already scaled by 5.
      if (!special && !castMagic) {
        singleTarget = true;
        playerTurn = false;
        monsters[monsterIndex].drawX = heroes[selectedHero].targetX - 20;
        monsters[monsterIndex].drawY = heroes[selectedHero].targetY;
        monsters[monsterIndex].state = 1;
        monsters[monsterIndex].target = heroes[selectedHero];
        heroes[selectedHero].state = 2;
        monsters[monsterIndex].power = monsters[monsterIndex].attack;
        setScene(3);
      } else if (!heal) {
        playerTurn = true;
        String name = Monster.names[monsters[monsterIndex].slot];
        Vector candidates = new Vector();
        for (int i = 0; i < MagicData.names.length; i++) {
          if (MagicData.names[i].startsWith(name)) {
            candidates.addElement(MagicData.names[i]);
          }
        }
        int[] magicIds = new int[candidates.size()];
        for (int i = 0; i < magicIds.length; i++) {
          magicIds[i] = MagicData.indexOfName(candidates.elementAt(i).toString());
        }
        int magic;
        if (magicIds.length == 1) {
          magic = MagicData.indexOfName(name);
          monsters[monsterIndex].magicId = magic;
          applyMagic(false, magic, true);
        } else {
          magic = magicIds[GameUtils.randomInRange(0, magicIds.length - 1)];
          monsters[monsterIndex].magicId = magic;
          applyMagic(false, magic, true);
        }
        singleTarget = MagicData.flags[magic] == 0;
        setScene(7);
        if (!singleTarget) {
          monsters[monsterIndex].targets = heroes;
          for (int i = 0; i < heroes.length; i++) {
            heroes[i].state = 2;
          }
          effectX = -2;
          effectY = -2;
        } else {
          monsters[monsterIndex].target = heroes[selectedHero];
          heroes[selectedHero].state = 2;
          effectX = heroes[selectedHero].drawX;
          effectY = heroes[selectedHero].drawY;
        }
        monsters[monsterIndex].state = 3;
        monsters[monsterIndex].casting = true;
      } else {
        // The heal adds 2 percent of maxHp, for example 20 for 1000, with no cap.
        int amount = monsters[monsterIndex].maxHp * 2 / 100;
        monsters[monsterIndex].hp += amount;
        setActor(true, amount, monsters[monsterIndex]);
        monsters[monsterIndex].state = 11;
        monsters[monsterIndex].casting = true;
      }
      // Only one monster acts per call; the next call continues from monsterIndex.
      monsterIndex++;
      return;
    }
    if (monsters[monsterIndex].hitCount > 0) {
      // A monster held by a status counts as finished for this round.
      monsters[monsterIndex].finished = true;
    }
    monsterIndex++;
    nextMonsterAction();
  }

  /**
   * Compares the monster's table name, not fighter.name, with the special list.
   */
  private boolean isSpecialMonster(int index) {
    String name = Monster.names[monsters[index].slot];
    for (int i = 0; i < specialMonsterNames.length; i++) {
      if (specialMonsterNames[i].equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets selectedHero. Hero 2 is left out unless flags[3] is set. In the first two rounds the
   * choice rotates to the next living hero; later the living hero with the lowest hp is chosen. If
   * no hero qualifies, the previous choice stays.
   */
  private void chooseMonsterTarget() {
    if (roundCount < 2) {
      // early rounds: rotate through the living heroes
      rotateIndex++;
      // With flags[3] off and a party of at most two, an index of 2 restarts at 0.
      if (!GameCanvas.flags[3] && rotateIndex == 2 && rotateIndex >= heroes.length) {
        rotateIndex = 0;
      }
      // Scans from rotateIndex with wrap. For example, with three heroes and a last pick of 0,
      // rotateIndex becomes 1 and hero 1 is chosen if alive.
      for (int i = rotateIndex; i < heroes.length + rotateIndex; i++) {
        int index = i % heroes.length;
        if (heroes[index].hp > 0 && (GameCanvas.flags[3] || index != 2)) {
          selectedHero = index;
          rotateIndex = selectedHero;
          return;
        }
      }
      return;
    }
    // later rounds: attack the hero with the lowest hp
    int lowestHp = Integer.MAX_VALUE;
    for (int i = 0; i < heroes.length; i++) {
      if (heroes[i].hp > 0 && (GameCanvas.flags[3] || i != 2) && lowestHp > heroes[i].hp) {
        lowestHp = heroes[i].hp;
        selectedHero = i;
      }
    }
  }

  /**
   * The order matters: victory is checked first, then defeat, and only then whether both sides
   * have acted for a new round.
   */
  public final void checkBattleEnd() {
    if (allMonstersDead()) {
      victory = true;
      return;
    }
    if (allHeroesDead()) {
      GameCanvas.instance.showOffer(27);
      return;
    }
    if (allHeroesActed() && allMonstersActed()) {
      startNewRound();
    }
  }

  /**
   * Besides testing, it marks each fallen hero state 5 with hp 0. A living hero 2 does not keep
   * the party alive unless flags[3] is set.
   */
  private boolean allHeroesDead() {
    boolean dead = true;
    for (int i = 0; i < heroes.length; i++) {
      if (heroes[i].hp <= 0) {
        heroes[i].state = 5;
        heroes[i].hp = 0;
      } else if (GameCanvas.flags[3] || i != 2) {
        dead = false;
      }
    }
    return dead;
  }

  /**
   * Marks each fallen monster state 5 with hp 0 while testing.
   */
  private boolean allMonstersDead() {
    boolean dead = true;
    for (int i = 0; i < monsters.length; i++) {
      if (monsters[i].hp <= 0) {
        monsters[i].state = 5;
        monsters[i].hp = 0;
      } else {
        dead = false;
      }
    }
    return dead;
  }

  /**
   * Prepares a magic: it loads its animation, charges the hero's costs and stores the attacker's
   * power. A hero's magic hits monsters[targetIndex]; a monster's magic hits heroes[selectedHero].
   */
  private void applyMagic(boolean byHero, int magic, boolean offensive) {
    shaking = false;
    magicEffect = null;
    magicEffect = new BinAnimation(new StringBuffer("/magic/").append(MagicData.tags[magic]).toString());
    // The two extra copies exist only for the triple effect that magicFrames = 1 asks for.
    if (magicFrames >= 1) {
      magicEffect2 = new BinAnimation(new StringBuffer("/magic/").append(MagicData.tags[magic]).toString());
      magicEffect3 = new BinAnimation(new StringBuffer("/magic/").append(MagicData.tags[magic]).toString());
    }
    singleTarget = MagicData.flags[magic] == 0;
    Fighter attacker;
    Fighter defender;
    if (byHero) {
      // An mp cost records the magic as lastMagic for buildMenu. A positive gauge cost turns on
      // the screen shake.
      if (MagicData.firstCostTypes[magic].equals("灵力")) {
        heroes[heroCursor].mp -= MagicData.firstCosts[magic];
        heroes[heroCursor].lastMagic = magic;
      } else if (MagicData.firstCostTypes[magic].equals("怒气")) {
        heroes[heroCursor].gauge -= MagicData.firstCosts[magic];
        if (MagicData.firstCosts[magic] > 0) {
          shaking = true;
        }
      }
      if (MagicData.secondCostTypes[magic].equals("灵力")) {
        heroes[heroCursor].mp -= MagicData.secondCosts[magic];
        heroes[heroCursor].lastMagic = magic;
      } else if (MagicData.secondCostTypes[magic].equals("怒气")) {
        heroes[heroCursor].gauge -= MagicData.secondCosts[magic];
        if (MagicData.secondCosts[magic] > 0) {
          shaking = true;
        }
      }
      attacker = heroes[heroCursor];
      defender = monsters[targetIndex];
    } else {
      attacker = monsters[monsterIndex];
      defender = heroes[selectedHero];
    }
    if (offensive) {
      boolean special = isSpecialMonster(monsterIndex);
      if (!byHero) {
        if (special) {
          // Special monsters skip calcDamage: power = attack * 20 / target defense, e.g. 150 *
          // 20 / 60 = 50. A zero defense would divide by zero.
          attacker.power = attacker.attack * 20 / defender.defense;
          return;
        }
        attacker.power = MagicData.computeScore(attacker, defender, magic);
        return;
      }
      // A hero's attack power comes from MagicData.computeScore against the target monster.
      attacker.power = MagicData.computeScore(attacker, defender, magic);
      return;
    }
    // A heal scores the caster against itself and stores the negative, which applyDamage subtracts
    // to raise hp.
    heroes[heroCursor].power = -MagicData.computeScore(heroes[heroCursor], heroes[heroCursor], magic);
  }

  /**
   * Handles a fallen fighter: it chooses its death animation and adds drops, gold and experience
   * to the totals that updateResult pays out.
   */
  public final void recordKill(Fighter fighter) {
    int id = fighter.slot;
    for (int i = 0; i < immortalNames.length; i++) {
      if (fighter.name.equals(immortalNames[i])) {
        fighter.state = 4;
        break;
      }
    }
    if (fighter.state != 4) {
      fighter.hitEffect = new BinAnimation("/magic/bomb");
    }
    // An ambush kill drops a fixed set and gives no experience. The skipped index is 1 to 4 in
    // each half, so skipped 2 drops potions 0, 1, 3, 4, 5 and 7, and skipped 4 drops all of the
    // first half.
    if (isAmbush) {
      int skipped = GameUtils.randomInRange(1, 4);
      for (int i = 0; i < 8; i++) {
        if (i < 4) {
          if (i != skipped) {
            dropCounts[Item.findIndexByName(potionNames[i])]++;
          }
        } else if (i - 4 != skipped) {
          dropCounts[Item.findIndexByName(potionNames[i])]++;
        }
      }
      dropCounts[0]++;
      gold += Monster.drops[id];
      if (fighter.name.equals("矿工怨灵")) {
        dropCounts[Item.findIndexByName("紫霞剑·玄")]++;
        return;
      }
      return;
    }
    // The kill counter wraps to 0 when it reaches 120.
    Monster.killCounts[id]++;
    if (Monster.killCounts[id] >= 120) {
      Monster.killCounts[id] = 0;
    }
    if (Monster.killCounts[id] < 0) {
      Monster.killCounts[id] = 0;
    }
    int exp = Monster.exps[id];
    // Experience drops to 4/5 when the monster is one level below the acting hero and to 3/5 when
    // it is lower still. For example, 50 exp from a monster three levels lower gives 30.
    if (Monster.levels[id] < heroes[heroCursor].level) {
      if (heroes[heroCursor].level - Monster.levels[id] == 1) {
        exp = exp * 4 / 5;
      } else {
        exp = exp * 3 / 5;
      }
    }
    if (GameCanvas.flags[1]) {
      expGained += exp * 2;
    } else {
      expGained += exp;
    }
    if (GameUtils.randomInRange(1, 2) == 1) {
      gold += Monster.drops[id];
    }
    // One roll of 1 to 100 feeds three drops: 1 gives item 0, above 50 a potion, and below 14 a
    // level-based item, so a roll of 1 gives two drops.
    int roll = GameUtils.randomInRange(1, 100);
    if (roll == 1) {
      dropCounts[0]++;
    }
    if (roll > 50) {
      dropCounts[Item.findIndexByName(potionNames[GameUtils.randomInRange(1, 7)])]++;
    }
    if (roll < 14) {
      int level = heroes[0].level;
      dropCounts[Item.pickRandomIndex(level)]++;
    }
  }

  private void saveHeroStats() {
    for (int i = 0; i < heroes.length; i++) {
      // Writes back the same stats slots initHeroes read: 2 hp, 8 gauge, 4 mp.
      GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[2] = heroes[i].hp;
      GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[8] = heroes[i].gauge;
      GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[4] = heroes[i].mp;
    }
  }

  /**
   * Writes hero values back, shows a one-line defeat box and leaves the battle through the canvas.
   */
  public final void showDefeat() {
    saveHeroStats();
    resultLines = new String[]{"失败"};
    for (int i = 0; i < resultLines.length; i++) {
      int width;
      if ((width = GameCanvas.font.stringWidth(resultLines[i])) > resultWidth) {
        resultWidth = width;
      }
    }
    resultWidth += 20;
    // Subtraction binds tighter than the shift, so this centres the box. For example, a text width
    // of 40 gives resultWidth 60 and resultX (240 - 60) >> 1 = 90.
    resultX = 240 - resultWidth >> 1;
    resultHeight = resultLines.length * GameCanvas.fontHeight + 20;
    resultY = 320 - resultHeight >> 1;
    setScene(5);
    GameCanvas.instance.exitScene(false);
    GameCanvas.instance.closeSession();
    GameCanvas.resultPhase = 0;
    System.gc();
  }

  /**
   * Releases each fighter and image and clears the shared animation image cache. update() stops
   * early afterwards because monsters is null.
   */
  public final void release() {
    learnedFlags = null;
    encounter = null;
    if (heroImages != null) {
      for (int i = 0; i < heroImages.length; i++) {
        heroImages[i] = null;
      }
    }
    heroImages = null;
    for (int i = 0; i < monsters.length; i++) {
      monsters[i].release();
      monsters[i] = null;
    }
    monsters = null;
    for (int i = 0; i < heroes.length; i++) {
      heroes[i].release();
      heroes[i] = null;
    }
    heroes = null;
    battleData = null;
    background = null;
    fightWord = null;
    hpBar = null;
    num1Image = null;
    num0Image = null;
    num2Image = null;
    num1Image = null;
    num0Image = null;
    num2Image = null;
    for (int i = 0; i < arrowImages.length; i++) {
      arrowImages[i] = null;
    }
    arrowImages = null;
    BinAnimation.imageCache.clear();
    System.gc();
  }

  /**
   * Steps the result flow by the canvas's resultPhase: 1 ticks heroes, 2 ends the scripted battle,
   * 3 builds and applies the victory results, and 9 removes the encounter and exits the battle.
   */
  public final void updateResult() {
    switch (GameCanvas.resultPhase) {
      case 0:
        return;
      case 1:
        for (int i = 0; i < heroes.length; i++) {
          heroes[i].tick();
        }
        return;
      case 2:
        if (isScripted) {
          setScene(5);
          GameCanvas.resultPhase = 8;
          return;
        }
        break;
      case 3: {
        // Experience per hero starts from expGained. It doubles when an item whose name starts
        // with the given prefix is equipped, doubles again under flags[1], and is 0 for a fallen
        // hero. Missing party members get a blank line.
        saveHeroStats();
        Vector lines = new Vector();
        lines.addElement("战斗胜利");
        int[] exp = new int[3];
        for (int i = 0; i < 3; i++) {
          if (i < heroes.length) {
            exp[i] = expGained;
            int heroId = -heroes[i].slot - 1;
            for (int j = 0; j < GameCanvas.player.units[heroId].equipSlots.length; j++) {
              short slot;
              if ((slot = GameCanvas.player.units[heroId].equipSlots[j]) != -1
                  && Item.items[slot].name.startsWith("聚宝盆")) {
                exp[i] = expGained * 2;
                break;
              }
            }
            if (heroes[i].hp <= 0) {
              exp[i] = 0;
            } else if (GameCanvas.flags[1]) {
              exp[i] *= 2;
            }
            lines.addElement(new StringBuffer(String.valueOf(heroes[i].name)).append("获得经验:").append(exp[i])
                .toString());
          } else {
            lines.addElement(" ");
          }
        }
        lines.addElement(new StringBuffer("获得金钱:").append(gold).toString());
        if (gold != 0) {
          GameCanvas.player.counters[0] += gold;
        }
        // The lines follow a fixed layout that the result screen walks through: the count of item
        // kinds is written as a line of its own, then the items, then the party size and a "1" or
        // "0" per hero, each leveled hero followed by its level line, its learned count and its
        // learned names.
        int itemKinds = 0;
        for (int i = 0; i < dropCounts.length; i++) {
          if (dropCounts[i] != 0) {
            itemKinds++;
          }
        }
        lines.addElement(new StringBuffer().append(itemKinds).toString());
        for (int i = 0; i < dropCounts.length; i++) {
          if (dropCounts[i] != 0) {
            GameCanvas.player.itemStock[i] += dropCounts[i];
            lines.addElement(new StringBuffer(String.valueOf(Item.items[i].name)).append("X").append(dropCounts[i])
                .toString());
          }
        }
        boolean[] leveled = awardExperience(exp);
        lines.addElement(new StringBuffer(String.valueOf(heroes.length)).toString());
        for (int i = 0; i < leveled.length; i++) {
          lines.addElement(leveled[i] ? "1" : "0");
          if (leveled[i]) {
            int heroId = -heroes[i].slot - 1;
            int level = GameCanvas.player.units[heroId].stats[0];
            lines.addElement(new StringBuffer(String.valueOf(heroes[i].name)).append("升至").append(level)
                .append("级").toString());
            int learned = 0;
            for (int j = 0; j < MagicData.groups.length; j++) {
              // Unlocks magic of this hero's kind (-slot, which equals heroId + 1 as in buildMenu)
              // up to the new level. Comparing with learnedFlags then lists every magic of that
              // kind unlocked since the battle began.
              if (MagicData.groups[j] <= level && MagicData.kinds[j] == -heroes[i].slot
                  && GameCanvas.player.magicUnlocked[j] != 1) {
                GameCanvas.player.magicUnlocked[j] = 1;
                learned++;
              }
            }
            lines.addElement(new StringBuffer(String.valueOf(learned)).toString());
            for (int j = 0; j < learnedFlags.length; j++) {
              if (learnedFlags[j] != GameCanvas.player.magicUnlocked[j] && MagicData.kinds[j] == -heroes[i].slot) {
                lines.addElement(new StringBuffer(String.valueOf(heroes[i].name)).append("学会 ")
                    .append(MagicData.names[j]).toString());
              }
            }
          }
        }
        resultLines = new String[lines.size()];
        lines.copyInto(resultLines);
        for (int i = 0; i < resultLines.length; i++) {
          int width;
          if ((width = GameCanvas.font.stringWidth(resultLines[i])) > resultWidth) {
            resultWidth = width;
          }
        }
        resultWidth += 20;
        resultX = 240 - resultWidth >> 1;
        resultHeight = resultLines.length * GameCanvas.fontHeight + 20;
        resultY = 320 - resultHeight >> 1;
        setScene(5);
        return;
      }
      case 4:
        return;
      case 5:
        return;
      case 9:
        // Removes the defeated encounter from the world before handing control back to the canvas.
        if (encounter != null) {
          encounter.removeFromWorld();
        }
        GameCanvas.instance.exitScene(true);
        GameCanvas.instance.fightType = 8;
        GameCanvas.resultPhase = 0;
        System.gc();
        break;
      default:
        break;
    }
  }

  /**
   * Despite the name, it applies the experience: for each living party member it adds exp, doubled
   * for the equipped prefix item and again under flags[1], through addExperience. It returns which
   * members that call reported true for.
   */
  public static boolean[] canLevelUp(int exp) {
    boolean[] leveled = new boolean[GameCanvas.player.findEmptySlot()];
    for (int i = 0; i < leveled.length; i++) {
      PlayerHero hero;
      if ((hero = GameCanvas.player.units[GameCanvas.player.partySlots[i]]).stats[2] > 0) {
        int gained = exp;
        for (int j = 0; j < hero.equipSlots.length; j++) {
          short slot;
          if ((slot = hero.equipSlots[j]) != -1 && Item.items[slot].name.startsWith("聚宝盆")) {
            gained = exp * 2;
            break;
          }
        }
        if (GameCanvas.flags[1]) {
          gained *= 2;
        }
        leveled[i] = hero.addExperience(gained);
      }
    }
    return leveled;
  }

  /**
   * Adds exp[i] to each living party member i and records which ones addExperience reports true
   * for. exp must cover the whole party.
   */
  private static boolean[] awardExperience(int[] exp) {
    boolean[] leveled = new boolean[GameCanvas.player.findEmptySlot()];
    for (int i = 0; i < leveled.length; i++) {
      PlayerHero hero;
      if ((hero = GameCanvas.player.units[GameCanvas.player.partySlots[i]]).stats[2] > 0) {
        leveled[i] = hero.addExperience(exp[i]);
      }
    }
    return leveled;
  }

  /**
   * Changes menuState with the setup some states need. Entering 8 again is ignored; the scripted
   * battle resets the cursor and rebuilds its list; a party of one skips hero selection and goes
   * straight to the command bar.
   */
  public final void setScene(int scene) {
    switch (scene) {
      case 8:
        if (menuState == 8) {
          return;
        }
        if (isScripted) {
          menuCursor = 1;
          moveHeroCursor(0, 2);
          buildMenu(false);
          break;
        }
        if (heroes.length == 1) {
          moveHeroCursor(0, 2);
          menuState = 0;
          return;
        }
        // Advances from the current hero to the next unfinished one, for example from the last
        // hero to hero 0 at the start of a round.
        moveHeroCursor(0, 2);
        menuCursor = 0;
        break;
      case 11:
        // The heal or item target starts on the acting hero.
        heroTarget = heroCursor;
        break;
      default:
        break;
    }
    menuState = (byte) scene;
  }

  /**
   * Moves the cursor of the canvas's item list onto the entry of this item.
   */
  public final void select(int itemIndex) {
    Vector entries = GameCanvas.instance.entries;
    for (int i = 0; i < entries.size(); i++) {
      if (((LoadedText) entries.elementAt(i)).kind == itemIndex) {
        // If no entry has this kind, scrollPos is left unchanged.
        GameCanvas.instance.scrollPos = i;
        return;
      }
    }
  }

  /**
   * After the item list changed, the selected item waits for the hero it is used on.
   */
  public final void refresh() {
    setScene(11);
  }

  /**
   * After hero values were refilled from outside, each hero's state follows its hp again.
   */
  public final void reload() {
    for (int i = 0; i < heroes.length; i++) {
      heroes[i].refreshState();
    }
  }

  /**
   * Sets up phase 1 of handleHeroRun: from the hero's current position back to its home point, in
   * ten-step increments, ending with the turn marked finished.
   */
  public final void beginHeroAttack() {
    setScene(9);
    battleData[0] = heroes[heroCursor].drawX;
    battleData[1] = heroes[heroCursor].drawY;
    battleData[2] = heroes[heroCursor].targetX;
    battleData[3] = heroes[heroCursor].targetY;
    battleData[4] = 0;
    battleData[5] = 1;
    battleData[6] = (battleData[0] - battleData[2]) / 10;
    battleData[7] = (battleData[1] - battleData[3]) / 10;
  }
}
