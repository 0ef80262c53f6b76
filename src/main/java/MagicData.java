/*
 * Loads the magic table into static parallel arrays indexed by magic id. The records of magic.bin
 * are read first and those of magic2.bin follow, so ids from the second file start at the first
 * file's count. indexOfName maps a name to its id and computeScore reads ranks by id, so both need
 * loadMagicData to have run. The arrays are shared by every caller and replaced on each load.
 */
import java.io.DataInputStream;

// 魔法数据类
public final class MagicData {
    public static short[] firstCosts;
    /* 魔法名称*/
    public static String[] names;
    public static String[] secondCostTypes;
    public static byte[] levels;
    public static byte[] flags;
    public static String[] firstCostTypes;
    public static short[] ranks;
    public static short[] secondCosts;
    public static byte[] kinds,  groups,  tags;

    // 加载魔法数据
    public static void loadMagicData() {
        try {
            DataInputStream dis = new DataInputStream("".getClass()
                    .getResourceAsStream( "/magic/" + "magic.bin"));
            DataInputStream extraDis = new DataInputStream("".getClass()
                    .getResourceAsStream("/magic/" + "magic2.bin"));

            // Each file starts with an unsigned byte count from 0 to 255. The arrays are sized for
            // both files together before any record is read.
            int count = dis.readUnsignedByte();
            int extraCount = extraDis.readUnsignedByte();
            int length = count + extraCount;
            firstCosts = new short[length];
            names = new String[length];
            secondCostTypes = new String[length];
            levels = new byte[length];
            flags = new byte[length];
            firstCostTypes = new String[length];
            secondCosts = new short[length];
            kinds = new byte[length];
            groups = new byte[length];
            ranks = new short[length];
            tags = new byte[length];
            // Each record is read in a fixed order: name; kind, level, group and flag bytes; first
            // cost type string and short; second cost type string and short; rank short; tag byte.
            // Strings use GameUtils.readString.
            for (int i = 0; i < count; i++) {
                names[i] = GameUtils.readString(dis);
                kinds[i] = dis.readByte();
                levels[i] = dis.readByte();
                groups[i] = dis.readByte();
                flags[i] = dis.readByte();
                firstCostTypes[i] = GameUtils.readString(dis);
                firstCosts[i] = dis.readShort();
                secondCostTypes[i] = GameUtils.readString(dis);
                secondCosts[i] = dis.readShort();
                ranks[i] = dis.readShort();
                tags[i] = dis.readByte();
            }
            dis.close();
            // The second file's records fill the slots after the first file's, so 10 and 3 records
            // put the extra ones at ids 10 to 12.
            for (int i = count; i < length; i++) {
                names[i] = GameUtils.readString(extraDis);
                kinds[i] = extraDis.readByte();
                levels[i] = extraDis.readByte();
                groups[i] = extraDis.readByte();
                flags[i] = extraDis.readByte();
                firstCostTypes[i] = GameUtils.readString(extraDis);
                firstCosts[i] = extraDis.readShort();
                secondCostTypes[i] = GameUtils.readString(extraDis);
                secondCosts[i] = extraDis.readShort();
                ranks[i] = extraDis.readShort();
                tags[i] = extraDis.readByte();
            }
            extraDis.close();
        } catch (Exception e) {
            // If reading fails after the arrays are made, the error is printed and the remaining
            // slots keep their defaults of null or 0.
            e.printStackTrace();
        }
    }

    // 按名称查找魔法索引
    public static final int indexOfName(String name) {
        // A linear search returns the first matching id, or -1 when none matches; a null name
        // throws.
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    // 计算魔法得分
    public static int computeScore(Fighter attacker, Fighter defender, int skillId) {
        int attack = attacker.attack;
        int defense = defender.defense;
        int level = attacker.level;
        // skillId must be a valid index into the loaded arrays.
        int rank = MagicData.ranks[skillId];
        // Integer division runs left to right, and a zero defense throws. For example, attack
        // 500, defense 1000, level 2 and rank 4 give 1500000/1000/100 = 15, plus 3*2*4 = 24,
        // so the score is 39.
        return attack * 3000 / defense / 100 + 3 * level * rank;
    }

}
