/*
 * Loads the item catalogue from /goods/goods.bin into the static items array and answers lookups
 * over it. load splits skill names off subtype-1 equipment and expands each subtype-6 equipment
 * record into a base item plus five gem copies. It then orders the array: quest and potion items
 * come first in file order, followed by the other items grouped by subtype 0 to 6 and sorted by
 * stats[20] within each group. Subtype 6 is further grouped by owner hero. Each item's index field
 * equals its array position. describe builds '|'-separated text from stats and the party in
 * GameCanvas.player.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class Item {
    public static final int TYPE_QUEST = 0; // 任务物品
    public static final int TYPE_POTION = 1;
    public static final int TYPE_EQUIPMENT = 2; // 装备

    public Item() {
    }

    public static void load() {
        // The stream holds a short count, then per record a name string, shorts for owner hero,
        // type and subtype, and 23 stat shorts.
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/goods/goods.bin"));
        try {
            short countItems = dis.readShort();
            short magicCount = 0;
            Vector vec = new Vector<>();
            for (int i = 0; i < countItems; i++) {
                Item item = new Item();
                item.name = GameUtils.readString(dis);
                item.ownerHero = dis.readShort();
                item.type = dis.readShort();
                item.subtype = dis.readShort();
                // Records the file position of each type's first record, counted before expansion
                // and reordering.
                if (firstIndexByType[item.type] == -1)
                    firstIndexByType[item.type] = i;
                for (int j = 0; j < 23; j++)
                    item.stats[j] = dis.readShort();
                if (item.type == 2)
                    switch (item.subtype) {
                        case 1:
                            int index;
                            // A name "base|skill" keeps "base" as name and the rest as skillName.
                            if ((index = item.name.indexOf('|')) != -1) {
                                item.skillName = item.name.substring(
                                        index + 1,
                                        item.name.length());
                                item.name = item.name.substring(
                                        0, index);
                            }
                            // bookIndex counts subtype-1 equipment in file order and selects its
                            // entry in descriptions.
                            item.bookIndex = (byte) magicCount;
                            vec.addElement(item);
                            magicCount++;
                            break;
                        case 6:
                            vec.addElement(item);
                            // Gem copies take variant 1 to 5 and scale only stats[21] by (100 +
                            // multiplier × 10)%: stats[21] 50 with multiplier 4 becomes 50 × 140 /
                            // 100 = 70.
                            for (int j = 0; j < gemNames.length; j++) {
                                Item gemItem = new Item();
                                gemItem.name = item.name + "·" + gemNames[j];
                                gemItem.ownerHero = item.ownerHero;
                                gemItem.type = item.type;
                                gemItem.subtype = item.subtype;
                                gemItem.variant = (byte) (j + 1);
                                for (int k = 0; k < 23; k++)
                                    if (k == 21)
                                        gemItem.stats[k] = (short) (item.stats[21] * (100 +
                                                gemStatMultipliers[j] * 10) / 100);
                                    else
                                        gemItem.stats[k] = item.stats[k];
                                vec.addElement(gemItem);
                            }
                            break;
                        default:
                            vec.addElement(item);
                            break;
                    }
                else
                    vec.addElement(item);
            }
            items = new Item[vec.size()];
            int index = 0;
            Vector[] vecs = new Vector[7];
            for (int i = 0; i < vecs.length; i++)
                vecs[i] = new Vector();
            for (int i = 0; i < vec.size(); i++) {
                Item item;
                // Quest and potion items take the first positions; the rest are bucketed by
                // subtype, which must be 0 to 6.
                if ((item = (Item) vec.elementAt(i)).type == Item.TYPE_QUEST ||
                        item.type == Item.TYPE_POTION) {
                    items[index] = item;
                    items[index].index = (short) index++;
                } else {
                    vecs[item.subtype].addElement(item);
                }
            }
            Item[][] slotItems = new Item[7][];
            for (int i = 0; i < slotItems.length; i++) {
                slotItems[i] = new Item[vecs[i].size()];
                vecs[i].copyInto(slotItems[i]);
                vecs[i].removeAllElements();
                vecs[i] = null;
                sortByStat(slotItems[i]);
            }
            // Regroups subtype 6 by owner hero 1 to 6 in that order, keeping the level order
            // inside each owner.
            Item[] weaponsByOwner = new Item[slotItems[6].length];
            int sortedCount = 0;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < slotItems[6].length; j++) {
                    Item item;
                    if ((item = slotItems[6][j]).ownerHero == i + 1)
                        weaponsByOwner[sortedCount++] = item;
                }
            }
            slotItems[6] = weaponsByOwner;
            // Appends buckets in subtype order after the quest and potion items, continuing the
            // index counter.
            for (int i = 0; i < slotItems.length; i++)
                for (int j = 0; j < slotItems[i].length; j++) {
                    items[index] = slotItems[i][j];
                    items[index].index = (short) index++;
                }
            dis.close();
        } catch (Exception exp) {
            // A read or format error is only printed, and items may be left partly filled.
            exp.printStackTrace();
        }
    }

    /**
     * Sorts ascending by stats[20] in place by swapping any later smaller entry into each
     * position; equal values may change order.
     */
    private static void sortByStat(Item[] items) {
        for (int i = 0; i < items.length - 1; i++) {
            Item item = items[i];
            for (int j = i + 1; j < items.length; j++) {
                if (items[j].stats[20] < item.stats[20]) {
                    item = items[j];
                    items[j] = items[i];
                    items[i] = item;
                }
            }
        }
    }

    /**
     * -1 and items without skillName give -1; otherwise the result is
     * MagicData.indexOfName(skillName) plus variant.
     */
    public static int getMagicIndex(int idx) {
        if (idx == -1)
            return idx;
        String name = items[idx].skillName;
        int type = items[idx].variant;
        if (name == null) {
            return -1;
        }
        return MagicData.indexOfName(name) + type;
    }

    /**
     * Linear scan; returns the first equal name or -1.
     */
    public static int findIndexByName(String name) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A non-zero index puts the name first, idx is the position in items, and attrs lists the
     * attribute codes to show. Screen 13 sets flag so that zero values are listed too.
     */
    public static String describe(int index, int idx, int[] attrs) {
        boolean flag = false;
        if (GameCanvas.currentScreen == 13)
            flag = true;
        Item item = items[idx];
        StringBuffer sb = new StringBuffer();
        if (index != 0) {
            sb.append(item.name);
            sb.append("|");
        }
        if (idx == findIndexByName("续命丸"))
            sb.append("使死亡人物复活|");

        if (item.type == TYPE_QUEST) {
            if (item.subtype == 6) {
                sb.append("一种可以升级武器的天然矿石");
            } else {
                sb.append("任务物品");
            }
            sb.append("|");
        } else {
            // Subtype-1 equipment shows only its descriptions entry, without stat lines.
            if (item.type == Item.TYPE_EQUIPMENT && item.subtype == 1) {
                sb.append(descriptions[item.bookIndex]);
            } else {
                // Code a reads stats[2a]; below 9, stats[2a + 1] == 1 adds "%". Example: code 2
                // prints stats[4], plus "%" when stats[5] is 1.
                for (int i = 0; i < attrs.length; i++) {
                    // Code 4 has no plus sign and appears only when positive, even on screen 13.
                    if (attrs[i] == 4) {
                        if (item.stats[attrs[i] << 1] > 0) {
                            sb.append(statNames[attrs[i]]);
                            sb.append(":");
                            sb.append(item.stats[attrs[i] << 1]);
                            sb.append("|");
                        }
                    } else // 等级
                    if (attrs[i] == 11) {

                        // The level line shows stats[20] with a leading R when cannotEquip holds.
                        if (cannotEquip(item)) {
                            sb.append("R");
                        }
                        sb.append(statNames[11]);
                        sb.append(":");
                        sb.append(item.stats[20]);
                        sb.append("|");
                    } else
                    // 价格
                    if (attrs[i] == 10) {
                        sb.append(statNames[attrs[i]]);
                        sb.append(":");
                        // The price is stats[19], doubled while a panel is open.
                        if (GameCanvas.instance.currentPanel == null) {
                            sb.append(item.stats[19]);
                        } else {
                            sb.append(item.stats[19] * 2);
                        }
                        sb.append("|");
                    } else if (attrs[i] < 9) {
                        if (item.stats[attrs[i] << 1] > 0 || flag) {
                            sb.append(statNames[attrs[i]]);
                            sb.append(":+");
                            sb.append(item.stats[attrs[i] << 1]);
                            if (item.stats[(attrs[i] << 1) + 1] == 1) {
                                sb.append("%");
                            }
                            sb.append("|");
                        }
                    } else if (item.stats[9 + attrs[i]] > 0 || flag) {
                        sb.append(statNames[attrs[i]]);
                        sb.append(":");
                        sb.append(item.stats[9 + attrs[i]]);
                        sb.append("|");
                    }
                }
                // Subtype-6 equipment names its owner from Hero.heroNames and gets an R when
                // ownerHero - 1 is in no party slot.
                if (item.type == TYPE_EQUIPMENT && item.subtype == 6) {
                    int k = 0;
                    for (; k < GameCanvas.player.partySlots.length; k++) {
                        if (GameCanvas.player.partySlots[k] == item.ownerHero - 1) {
                            break;
                        }
                    }
                    if (k == GameCanvas.player.partySlots.length) {
                        sb.append("R");
                    }
                    sb.append(Hero.heroNames[item.ownerHero - 1]);
                    sb.append("专用|");
                }
                // Drops the trailing '|'.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Only equipment can be refused. Subtype 6 needs its owner in the party with stats[0] at least
     * stats[20]. Other equipment needs stats[20] no higher than the party's best stats[0]; e.g. 30
     * against 28 returns true.
     */
    private static boolean cannotEquip(Item item) {
        // 需求
        short em = item.stats[20];
        // 角色专用装备需要对应角色的等级
        if (item.type == 2) {
            if (item.subtype == 6) {
                for (int i = 0; i < GameCanvas.player.partySlots.length; i++) {
                    if (GameCanvas.player.partySlots[i] == item.ownerHero - 1) {

                        if (em > GameCanvas.player.units[item.ownerHero - 1].stats[0]) {
                            return true;
                        } else {
                            return false; // 可装备
                        }
                    }
                }
                return true;
            } else {
                // 找到等级最高的英雄
                int max = getMaxPartyLevel();
                // 等级超过最高英雄
                if (em > max) {
                    return true;
                }
                return false; // 可装备
            }
        }
        return false;
    }

    /**
     * Scans as many leading party slots as findEmptySlot returns; with a count of 0 the result is
     * 0.
     */
    private static int getMaxPartyLevel() {
        int max = 0;
        int count = GameCanvas.player.findEmptySlot();
        for (int i = 0; i < count; i++) {
            int hl;
            if ((hl = GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[0]) > max) {
                max = hl;
            }
        }
        return max;
    }

    /**
     * Candidates are equipment outside subtype 6 with stats[20] strictly between level and level +
     * 10, e.g. 11 to 19 for level 10. With none, the range becomes 0 to 0 and the untouched first
     * entry, 0, is returned.
     */
    public static int pickRandomIndex(int level) {
        short[] array = new short[items.length];
        int index = 0;
        for (int i = 0; i < items.length; i++) {

            if (items[i].type == Item.TYPE_EQUIPMENT && items[i].subtype != 6 &&
                    items[i].stats[20] > level && items[i].stats[20] < level + 10) {

                array[index++] = (short) i;
            }
        }
        return array[GameUtils.randomInRange(0, Math.max(index, 1) - 1)];
    }

    /**
     * Indexed by type 0 to 2; -1 means no record of that type was read.
     */
    public static int[] firstIndexByType = { -1, -1, -1 };

    public String name; // 物品名
    public short ownerHero;
    public short type; // 类型
    public short subtype; // 子类型
    /**
     * Slots 0 to 17 pair a value with a percent flag; 19 is the price, 20 the level requirement
     * and 21 the gem-scaled stat.
     */
    public short[] stats = new short[23];
    public short index;
    /**
     * 0 for file records; 1 to 5 names gemNames[variant - 1].
     */
    public byte variant;
    public String skillName = null;
    public byte bookIndex;

    public static Item[] items;

    public static String[] statNames = { "生命", "生命", "灵力", "灵力", "声望",
            "怒气",
            "怒气", "敏捷", "暴击", "价格",
            "价格", "等级", "攻击", "防御" };

    public static final String[] gemNames = { "玄", "赤", "青", "紫", "金" };

    public static final String[] descriptions = {
            "铃中封印火凤凰之魂，装备后可召唤火凤。",
            "集天地之灵气的护体神锁，装备后可提高生命值最大上限。",
            "晶莹剔透、闪光耀眼的灯盏，装备后可施放特技琉璃电击。",
            "葫芦中暗藏仙气，装备后提高最大法力上限。",
            "炉中不时飘出幽幽檀香，装备后可施放特技紫香邪火。",
            "此镜可与心灵相通，装备后可施放特技灵犀神镜。",
            "香囊中散出迷人心魄的幽香，装备后可施放特技幻香紫魅。",
            "玉如意，随心意，装备后可提升人物的总攻击力。",
            "铁布衫有倍防能力，装备后可提升人物的总防御力。",
            "七星普照，装备后可提升人物暴击率。",
            "聚宝盆可使经验聚敛，装备后人物经验加倍。",
            "将军令一出，天下莫敢不服，装备后可施展特技将军夺命。"
    };

    /**
     * Paired by position with gemNames.
     */
    public static byte[] gemStatMultipliers = { 4, 8, 12, 16, 20 };
}
