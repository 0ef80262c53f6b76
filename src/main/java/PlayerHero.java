/*
 * Holds one hero's stats and equipment. The constructor reads a count-prefixed table of shorts
 * from /hero/hero<id>.bin into baseStats, and initHero sets the level range and equips starting
 * items. stats is indexed like STAT_NAMES, with the current values at indices 2 and 4 and their
 * caps at 3 and 5. Each equipment change goes through applyItem, which adds or reverses one item's
 * effect. recalcStats rebuilds the stats from level growth and then reapplies every slot. Worn and
 * swapped-out items move to and from GameCanvas.player.itemStock.
 */
import java.io.DataInputStream;

public final class PlayerHero {
	public byte heroId;
	public boolean joined;
	private short[] baseStats;
	private short startLevel;
	private short maxLevel;
	public short[] equipSlots = new short[]{-1, -1, -1, -1, -1, -1, -1};
	public int[] stats;
	/**
	 * Maps each item stat position k to a stats index. Positions 0–8 use flat or percentage pairs,
	 * and positions 9–10 use single values.
	 */
	private final byte[] statIndex = new byte[]{2, 3, 4, 5, 11, 8, 9, 12, 10, 6, 7};
	public static final String[] STAT_NAMES = new String[]{"等级", "经验", "命", "生命上限", "灵", "灵力上限", "攻", "防", "怒", "怒气上限", "暴击", "力量", "敏捷"};
	public boolean altSlot = false;

	public PlayerHero(int id) {
		DataInputStream stream;
		StringBuffer buffer = new StringBuffer();
		buffer.append("/hero/hero");
		this.heroId = (byte)id;
		buffer.append(this.heroId);
		buffer.append(".bin");
		// For example, id 3 opens "/hero/hero3.bin". A read failure is only printed, which leaves
		// baseStats short or null.
		stream = new DataInputStream(this.getClass().getResourceAsStream(buffer.toString()));

		try {
			this.baseStats = new short[stream.readShort()];

			for(int i = 0; i < this.baseStats.length; ++i) {
				this.baseStats[i] = stream.readShort();
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.joined = false;
	}

	/**
	 * Returns the position in STAT_NAMES, or -1 when the name does not match.
	 */
	public static final int indexOfStat(String name) {
		int i;
		for(i = 0; i < STAT_NAMES.length && !name.equals(STAT_NAMES[i]); ++i) {
			;
		}

		if(i < STAT_NAMES.length) {
			return i;
		} else {
			return -1;
		}
	}

	public final void initHero() {
		this.stats = new int[STAT_NAMES.length];
		// The slots are cleared before recalcStats, so the stats start from pure growth and each
		// starting item is then applied exactly once.
		this.equipSlots = new short[]{-1, -1, -1, -1, -1, -1, -1};
		this.startLevel = this.baseStats[14];
		this.maxLevel = this.baseStats[15];
		this.stats[0] = this.startLevel;
		this.recalcStats();
		switch(this.heroId) {
		case 1:
			this.equipByName("桃木剑");
			this.equipByName("壮士披风");
			break;
		case 2:
			this.equipByName("青霜刀");
			this.equipByName("青铜甲");
			break;
		case 3:
			this.equipByName("流星锤");
			this.equipByName("将军靴");
			break;
		case 4:
			this.equipByName("轻扇");
			this.equipByName("紫霞仙衣");
			this.equipByName("飞云履");
			break;
		case 5:
			this.equipByName("青鸟鞭");
			this.equipByName("青铜甲");
			break;
		case 6:
			this.equipByName("寒风枪");
			this.equipByName("绫罗宝衣");
		}

	}

	public final void unequip(int slot) {
		// applyItem returns false for -1, so unequipping an empty slot changes nothing.
		if(this.equipSlots[slot] != -1) {
			GameCanvas.player.itemStock[this.equipSlots[slot]]++;
		}

		this.applyItem(this.equipSlots[slot], false);
		this.equipSlots[slot] = -1;
	}

	private void equipByName(String name) {
		this.equip(Item.findIndexByName(name));
	}

	public final void equip(int itemIndex) {
		short subtype;
		// subtype 1 items may occupy slot 1 or slot 4, alternating once both are taken
		if((subtype = Item.items[itemIndex].subtype) == 1) {
			if(this.equipSlots[1] != -1) {
				if(this.equipSlots[4] != -1) {
					if(this.altSlot) {
						this.equipToSlot(itemIndex, 4);
						this.altSlot = false;
					} else {
						this.equipToSlot(itemIndex, 1);
						this.altSlot = true;
					}
				} else {
					this.equipSlots[4] = (short)itemIndex;
					this.applyItem(itemIndex, true);
				}
			} else {
				this.equipSlots[1] = (short)itemIndex;
				this.applyItem(itemIndex, true);
			}
		} else {
			short equipped;
			if((equipped = this.equipSlots[Item.items[itemIndex].subtype]) != -1) {
				// The replaced item goes back to stock and its effect is reversed before the new
				// item is recorded. No stock is taken for the new item here.
				GameCanvas.player.itemStock[equipped]++;
				this.applyItem(equipped, false);
			}

			this.equipSlots[Item.items[itemIndex].subtype] = (short)itemIndex;
			this.applyItem(itemIndex, true);
		}

	}

	/**
	 * Only called when the slot is occupied, so equipSlots[slot] is a valid item index.
	 */
	private void equipToSlot(int itemIndex, int slot) {
		GameCanvas.player.itemStock[this.equipSlots[slot]]++;
		this.applyItem(this.equipSlots[slot], false);
		this.equipSlots[slot] = (short)itemIndex;
		this.applyItem(itemIndex, true);
	}

	private final void computeGrowth(int[] values) {
		// Each stat is base + perLevel*(level-startLevel). For example, with baseStats[0]=100,
		// baseStats[1]=12 and three levels gained, the cap at index 3 is 136.
		values[3] = this.baseStats[0] + this.baseStats[1] * (values[0] - this.startLevel);
		values[5] = this.baseStats[2] + this.baseStats[3] * (values[0] - this.startLevel);
		values[9] = this.baseStats[6] + this.baseStats[7] * (values[0] - this.startLevel);
		values[10] = this.baseStats[10] + this.baseStats[11] * (values[0] - this.startLevel);
		values[6] = this.baseStats[12] + this.baseStats[13] * (values[0] - this.startLevel);
		values[7] = this.baseStats[16] + this.baseStats[17] * (values[0] - this.startLevel);
		// 力量 and 敏捷 do not grow: they come from worn items alone, which recalcStats adds again.
		values[11] = 0;
		values[12] = 0;
	}

	public final void recalcStats() {
		// Items are reapplied in slot order after the growth values are set. Percentage bonuses
		// therefore scale values that already include the items applied before them.
		this.computeGrowth(this.stats);

		for(int i = 0; i < this.equipSlots.length; ++i) {
			this.applyItem(this.equipSlots[i], true);
		}

		// Refilling sets the current values equal to their caps, so a recalculation (including one
		// after a level-up) restores both fully.
		clampCurrent(true, this.stats);
	}

	private static void clampCurrent(boolean refill, int[] values) {
		if(refill) {
			values[2] = values[3];
			values[4] = values[5];
		}

		if(values[2] > values[3]) {
			values[2] = values[3];
		}

		if(values[4] > values[5]) {
			values[4] = values[5];
		}

	}

	public final boolean applyItem(int itemIndex, boolean adding) {
		if(itemIndex >= 0 && itemIndex < Item.items.length) {
			Item item;
			if((item = Item.items[itemIndex]).type == 2) {
				item.getClass();
			}

			// item.stats[20] is the required level. An item above the hero's level is neither
			// applied nor reversed, and the method returns false.
			if(this.stats[0] < item.stats[20]) {
				return false;
			} else {
				short amount;
				for(int k = 0; k < this.statIndex.length; ++k) {
					if(k > 8) {
						// Positions 9 and 10 read item.stats[21] and [22], which land on indices 6
						// and 7. Type 2 subtype 1 items named 玉如意 or 铁布衫 double that stat when
						// added and halve it when removed, instead of adding the amount.
						amount = item.stats[12 + k];
						if(adding) {
							if(item.type == 2 && item.subtype == 1) {
								if(item.name.indexOf("玉如意") != -1) {
									if(this.statIndex[k] == 6) {
										int value = this.stats[this.statIndex[k]];
										this.stats[this.statIndex[k]] = value * 2;
									}
								} else if(item.name.indexOf("铁布衫") != -1 && this.statIndex[k] == 7) {
									int value = this.stats[this.statIndex[k]];
									this.stats[this.statIndex[k]] = value * 2;
								}
							} else {
								this.stats[this.statIndex[k]] += amount;
							}
						} else if(item.type == 2 && item.subtype == 1) {
							if(item.name.indexOf("玉如意") != -1) {
								if(this.statIndex[k] == 6) {
									int value = this.stats[this.statIndex[k]];
									this.stats[this.statIndex[k]] = value / 2;
								}
							} else if(item.name.indexOf("铁布衫") != -1 && this.statIndex[k] == 7) {
								int value = this.stats[this.statIndex[k]];
								this.stats[this.statIndex[k]] = value / 2;
							}
						} else {
							this.stats[this.statIndex[k]] -= amount;
						}
					} else {
						amount = item.stats[k << 1];
						short mode;
						// mode 0 adds a flat amount, mode 1 a percentage
						if((mode = item.stats[(k << 1) + 1]) == 0) {
							if(adding) {
								this.stats[this.statIndex[k]] += amount;
							} else {
								this.stats[this.statIndex[k]] -= amount;
							}
						} else if(mode == 1) {
							int delta = 0;
							if(item.type == 1) {
								if(this.statIndex[k] == 2) {
									// Type 1 items take the percentage of a cap: index 3 for index
									// 2, and index 5 otherwise.
									delta = this.stats[3] * amount / 100;
								} else {
									delta = this.stats[5] * amount / 100;
								}
							} else {
								// Removal divides by 100+amount to undo a raise. For example, 100
								// raised 20% becomes 120, and removal takes 120*20/120 = 20,
								// giving 100 again.
								delta = this.stats[this.statIndex[k]] * amount / (adding ? 100 : 100 + amount);
							}

							if(adding) {
								this.stats[this.statIndex[k]] += delta;
							} else {
								this.stats[this.statIndex[k]] -= delta;
							}
						}
					}
				}

				clampCurrent(false, this.stats);
				return true;
			}
		} else {
			return false;
		}
	}

	public final boolean addExperience(int amount) {
		if(this.stats[0] >= this.maxLevel) {
			return false;
		} else {
			this.stats[1] += amount;
			int needed = expForLevel(this.stats[0] + 1);
			boolean leveled = false;

			// Surplus experience carries over, so one gain can raise several levels, up to maxLevel.
			while(this.stats[0] < this.maxLevel && this.stats[1] >= needed) {
				++this.stats[0];
				this.stats[1] -= needed;
				needed = expForLevel(this.stats[0] + 1);
				leveled = true;
			}

			if(leveled) {
				this.recalcStats();
			}

			return leveled;
		}
	}

	public static int expForLevel(int level) {
		int spare = 0;
		int exp;
		if(level <= 90) {
			// For example, level 2 needs 20*(4+10)-100 = 180. Levels above 90 need
			// Integer.MAX_VALUE, which ends levelling there in practice.
			exp = 20 * (level * level + level * 5) - 100;
		} else {
			exp = Integer.MAX_VALUE;
		}

		return exp;
	}
}
