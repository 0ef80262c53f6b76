import java.io.DataInputStream;

public final class ScriptRunner {

	public int     scriptPos = 0;

	public int     jumpTarget;

	private String[] script = null;

	public boolean halted;

	public boolean scriptActive;

	public int[] registers = new int[20];

	public int[] variables = new int[10];

	private int    compareResult;

	public GameCanvas    game;

	public boolean pendingRefresh = false;

	public static byte sachetResult;

	public int     savedPos;

	public boolean posSaved = false;

	public boolean branchFlag = false;

	public ScriptRunner(GameCanvas canvas) {
		this.game = canvas;
	}

	public final synchronized void loadScript(String scriptFile) {
		if (scriptFile.indexOf(".scr") == -1) {
			scriptFile = new StringBuffer(String.valueOf(scriptFile)).append(".scr").toString();
		}

		DataInputStream stream =
			new DataInputStream(getClass().getResourceAsStream(scriptFile));
		try {
			short lineCount = stream.readShort();
			script = new String[lineCount];
			for (int i = 0; i < lineCount; i++) {
				script[i] = GameUtils.readString(stream);
			}
			scriptPos = 0;
			halted    = false;
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		scriptActive = true;
	}

	private int evalOperand(String operand) {
		char   type = operand.charAt(0);
		int value = 0;
		String name = operand.substring(1);
		int index;
		switch (type) {
		case 'B':
			if ((index = Item.findIndexByName(name)) != -1) {
				value = game.player.itemStock[index];
			}
			break;

		case 'F': // magic group
			if ((index = MagicData.indexOfName(name)) != -1) {
				value = game.player.magicUnlocked[index];
			}
			break;

		case 'G':
			if ((index = Monster.indexOf(name)) != -1) {
				value = Monster.killCounts[index];
			}
			break;

		case 'H': // hero attribute
			if ((index = Hero.categoryIndex(name)) != -1) {
				value = game.player.counters[index];
			}
			break;

		case 'L': // numeric literal
			value = (short) Integer.parseInt(name);
			break;

		case 'M':
			value = game.camera.mapId;
			break;

		case 'N':
			if ((index = Npc.indexOfNpc(name)) >= 0) {
				value = Npc.stateFlags[index];
			}
			break;

		case 'R':
		{
			int regIndex = Integer.parseInt(name); // register bank
			if (type < 0 || regIndex >= registers.length) {
				break;
			}
			if (regIndex == 9 && !posSaved && !branchFlag) {
				savedPos  = scriptPos;
				posSaved = true;
			}
			value = registers[regIndex];
			break;
		}
		case 'V':
		{
			int varIndex = Integer.parseInt(name); // variable bank
			if (type < 0 || varIndex >= variables.length) {
				break;
			}
			value = variables[varIndex];
			break;
		}
		}
		return value;
	}

	private void applyAssign(String operand, char opcode, int value) {
		char   type = operand.charAt(0);
		String name = operand.substring(1);
		int index;
		switch (type) {
		case 'A': // check for item
			branchFlag = true;
			if (name.endsWith("幻香囊")) {
				switch (sachetResult) {
				case 0:
					if (GameCanvas.hasItem(Item.findIndexByName(name))) {
						registers[9] = 2;
						sachetResult = 1;
					} else {
						registers[9] = 1;
						sachetResult = 2;
					}
					break;
				case 1:
					registers[9] = 2;
					break;
				case 2:
					registers[9] = 1;
					break;
				}
			} else if (GameCanvas.hasItem(Item.findIndexByName(name))) {
				registers[9] = 2; // store result in R9
			} else {
				registers[9] = 1;
			}
			break;

		case 'B':
		{
			int itemIndex = Item.findIndexByName(name);
			if (itemIndex == -1) {
				break;
			}
			switch (opcode) {
			case '\t':
				game.player.itemStock[itemIndex] = (byte) value;
				break;
			case '\f':
				game.player.itemStock[itemIndex]++;
				break;
			case '\r':
				game.player.itemStock[itemIndex]--;
				break;
			}
			break;
		}
		case 'D':
			game.player.scriptValue = value;
			break;

		case 'F': // magic group
			if ((index = MagicData.indexOfName(name)) != -1) {
				switch (opcode) {
				case '\t':
					MagicData.groups[index] = (byte) value;
					break;
				case '\f':
					break; // no-op for increment
				default:
					break;
				}
			}
			break;

		case 'G':
			if ((index = Monster.indexOf(name)) != -1) {
				switch (opcode) {
				case '\t':
					Monster.killCounts[index] = (byte) value;
					break;
				case '\f':
					Monster.killCounts[index]++;
					break;
				case '\r':
					Monster.killCounts[index]--;
					break;
				}
			}
			break;

		case 'H':
		{
			int attrIndex = Hero.categoryIndex(name); // hero attributes
			if (attrIndex == -1) {
				break;
			}
			switch (opcode) {
			case '\t':
				if (value <= 0) {
					game.player.counters[attrIndex] = 0;
				} else {
					game.player.counters[attrIndex] = value;
				}
				break;
			case '\f':
				game.player.counters[attrIndex]++;
				break;
			case '\r':
				game.player.counters[attrIndex]--;
				break;
			}
			break;
		}
		case 'N': // NPC states
			if ((index = Npc.indexOfNpc(name)) >= 0) {
				switch (opcode) {
				case '\t':
					Npc.stateFlags[index] = (byte) value;
					break;
				case '\f':
					Npc.stateFlags[index]++;
					break;
				case '\r':
					Npc.stateFlags[index]--;
					break;
				}
			}
			break;

		case 'R':
		{
			int regIndex = Integer.parseInt(name); // register target
			if (type < 0 || regIndex >= registers.length) {
				break;
			}
			switch (opcode) {
			case '\t':
				registers[regIndex] = value;
				break;
			case '\f':
				registers[regIndex]++;
				break;
			case '\r':
				registers[regIndex]--;
				break;
			}
			break;
		}
		case 'S':
			game.player.setState(value);
			break;

		case 'V':
		{
			int varIndex = Integer.parseInt(name); // variable target
			if (type < 0 || varIndex >= variables.length) {
				break;
			}
			switch (opcode) {
			case '\t':
				variables[varIndex] = value;
				break;
			case '\f':
				variables[varIndex]++;
				break;
			case '\r':
				variables[varIndex]--;
				break;
			}
			break;
		}
		}
	}

	private void applyArith(String operand, char opcode) {
		int    commaPos = operand.indexOf(',');
		String left     = operand.substring(1, commaPos);
		String right    = operand.substring(1 + commaPos);
		int leftOperand = evalOperand(left);
		int rightOperand = evalOperand(right);
		switch (opcode) {
		case '\n':
			registers[0] = leftOperand + rightOperand;
			break;

		case '\u000b':
			if (left.equals("H声望")) {
				if (leftOperand - rightOperand < 50) {
					registers[1] = 50;
					break;
				}
			} else if (left.equals("H金钱")) {
				if (leftOperand - rightOperand < 0) {
					GameCanvas.instance.showOffer(5);
					halted = true;
					break;
				}
				branchFlag = false;
			}
			registers[1] = leftOperand - rightOperand;
			break;

		case '\u000e':
			registers[2] = leftOperand * rightOperand;
			break;

		case '\u000f':
			registers[3] = leftOperand / rightOperand;
			break;

		case '\b':
			compareResult = leftOperand - rightOperand;
			break;
		}
	}

	public final synchronized void step() {
		if (halted || script == null || scriptPos >= script.length) {
			return;
		}
		if (!game.mapActive && GameCanvas.currentScreen == 3) {
			return;
		}
		String line = script[scriptPos];
		char opcode = line.charAt(0);
		// any command other than a text box closes the pending text
		if (pendingRefresh && opcode != '\u0011') {
			pendingRefresh = false;
			game.unloadText();
		}
		switch (line.charAt(0)) {
		case '\0':
			scriptPos++;
			break;

		case '\u0001':
			scriptPos = line.charAt(1);
			branchFlag = false;
			break;

		case '\u0002':
			jumpTarget     = line.charAt(1);
			if (compareResult == 0) {
				scriptPos = jumpTarget;
				branchFlag = false;
				break;
			}
			scriptPos++;
			break;

		case '\u0003':
			jumpTarget = line.charAt(1);
			if (compareResult != 0) {
				scriptPos = jumpTarget;
			} else {
				scriptPos++;
			}
			break;

		case '\u0004':
			jumpTarget = line.charAt(1);
			if (compareResult > 0) {
				scriptPos = jumpTarget;
			} else {
				scriptPos++;
			}
			break;

		case '\u0005':
			jumpTarget = line.charAt(1);
			if (compareResult < 0) {
				scriptPos = jumpTarget;
			} else {
				scriptPos++;
			}
			break;

		case '\u0006':
			jumpTarget = line.charAt(1);
			if (compareResult <= 0) {
				scriptPos = jumpTarget;
			} else {
				scriptPos++;
			}
			break;

		case '\u0007':
			jumpTarget = line.charAt(1);
			if (compareResult >= 0) {
				scriptPos = jumpTarget;
			} else {
				scriptPos++;
			}
			break;

		case '\b': // compare two operands
			applyArith(line, line.charAt(0));
			scriptPos++;
			break;

		case '\t':
		{
			char op         = line.charAt(0);
			int  commaPos   = line.indexOf(',');
			int  operandVal = evalOperand(line.substring(1 + commaPos));
			String operand = line.substring(1, commaPos);
			applyAssign(operand, op, operandVal);
			scriptPos++;
			break;
		}
		case '\n':
			applyArith(line, line.charAt(0)); // add
			scriptPos++;
			break;

		case '\u000b':
			applyArith(line, line.charAt(0)); // subtract
			scriptPos++;
			break;

		case '\f':
			applyAssign(line.substring(1), line.charAt(0), 0);
			scriptPos++;
			break;

		case '\r':
			applyAssign(line.substring(1), line.charAt(0), 0);
			scriptPos++;
			break;

		case '\u000e':
			applyArith(line, line.charAt(0)); // multiply
			scriptPos++;
			break;

		case '\u000f':
			applyArith(line, line.charAt(0)); // divide
			scriptPos++;
			break;

		case '\u0010':
			registers[4] = GameUtils.randomInRange(line.charAt(1), line.charAt(2));
			scriptPos++;
			break;

		case '\u0011': // show text box
		{
			pendingRefresh = true;
			game.showText(line.substring(1), false);
			scriptPos++;
			halted = true;
			break;
		}
		case '\u0012':
		{
			char   npcNameLen = line.charAt(1);
			String npcId      = line.substring(2, 2 + npcNameLen);
			char   destX      = line.charAt(2 + npcNameLen);
			char   destY      = line.charAt(3 + npcNameLen);
			char   direction  = line.charAt(4 + npcNameLen);
			switch (direction) {
			case '\f':
				game.walkNpc(npcId, destX, destY, false);
				break;

			case '\r':
				game.placeNpc(npcId, destX, destY, 10);
				break;

			case '\u000e':
				game.placeNpc(npcId, destX, destY, 11);
				break;

			case '\u000f':
				game.placeNpc(npcId, destX, destY, 12);
				break;

			case '\n':
				game.walkNpc(npcId, destX, destY, false);
				halted = true;
				break;

			case '\u000b':
				game.walkNpc(npcId, destX, destY, true);
				halted = true;
				break;

			default:
				game.placeNpc(npcId, destX, destY, direction);
				break;
			}
			scriptPos++;
			break;
		}
		case '\u0013': // move character
		{
			byte code = (byte) line.charAt(3);
			if (code < 10) {
				GameCanvas.forwardEvent((byte) line.charAt(1), (byte) line.charAt(2), code);
			} else if (code < 20) {
				game.setMoveTarget((byte) line.charAt(1), (byte) line.charAt(2), code - 10);
				halted = true;
			} else if (code == 20) {
				GameCanvas.player.setState(4);
				GameCanvas.forwardEvent((byte) line.charAt(1), (byte) line.charAt(2), 0);
			} else if (code == 21) {
				GameCanvas.player.setState(3);
				GameCanvas.forwardEvent((byte) line.charAt(1), (byte) line.charAt(2), 2);
			} else {
				GameCanvas.player.setState(0);
				GameCanvas.forwardEvent((byte) line.charAt(1), (byte) line.charAt(2), code - 22);
			}
			scriptPos++;
			break;
		}
		case '\u0014': // show image popup
			game.showPage(line.substring(1), GameCanvas.currentScreen, "");
			halted = true;
			scriptPos++;
			break;

		case '\u0015':
		{
			boolean showImage = line.charAt(1) == '1';
			int commaPos = line.indexOf(",", 1);
			String imageFile = line.substring(2, commaPos);
			game.avatar = GameUtils.loadImage(imageFile);
			String caption = line.substring(commaPos + 1);
			caption = caption.replace('-', ' ');
			game.showText(caption, GameCanvas.currentScreen, showImage);
			halted = true;
			scriptPos++;
			break;
		}
		case '\u0016': // show caption text
		{
			String caption = line.substring(1);
			caption = caption.replace('-', ' ');
			game.showText(caption, GameCanvas.currentScreen);
			scriptPos++;
			break;
		}
		case '\u0017':
			game.queueEvent(line.charAt(1), line.charAt(2), line.charAt(3), line.charAt(4), line.charAt(5), line.charAt(6));
			halted = true;
			scriptPos++;
			break;

		case '\u0018':
			game.openMenu(3, TaskManager.acceptTask(line.substring(1)));
			scriptPos++;
			break;

		case '\u0019':
			TaskManager.submitTask(line.substring(1));
			scriptPos++;
			break;

		case '\u001a':
			game.removeMonster(line.substring(1));
			scriptPos++;
			break;

		case '\u001b': // update status, then show queued messages one at a time
		{
			byte value = (byte) line.charAt(1);
			if (value < 100) {
				game.setKillCount(line.substring(2), value);
			} else {
				GameCanvas.player.setPartyMember(line.substring(2), value - 100);
			}
			if (GameCanvas.player.messages.size() == 0) {
				scriptPos++;
				break;
			} else {
				GameCanvas.instance.showDialog((String) GameCanvas.player.messages.elementAt(0), 210);
				GameCanvas.player.messages.removeElementAt(0);
				break;
			}
		}

		case '\u001c':
			scriptPos++;
			break;

		case '\u001d':
			if (line.substring(1).equals("ALL")) {
				GameCanvas.clearEffects();
			} else {
				GameCanvas.stopEffect(line.substring(1));
			}
			scriptPos++;
			break;

		case '\u001e':
		{
			char x = line.charAt(1);
			char y = line.charAt(2);
			if (x != GameCanvas.player.getTileX() || y != GameCanvas.player.getTileY()) {
				GameCanvas.player.setTarget(line.charAt(1), line.charAt(2));
				halted = true;
			}
			scriptPos++;
			break;
		}
		case '\u001f':
		{
			halted = true;
			String popup     = line.substring(1);
			int    pipePos   = popup.indexOf("|");
			String title     = popup.substring(0, pipePos);
			String popupBody = popup.substring(pipePos + 1);
			game.showPopup(title, popupBody);
			scriptPos++;
			break;
		}
		case ' ':
		{
			short screenId = (short) line.charAt(1);
			if (screenId == 100) {
				game.reloadMap();
			} else {
				game.setScreen(line.charAt(1));
			}
			scriptPos++;
			break;
		}
		case '!':
			game.active = true;
			scriptPos++;
			break;

		case '"':
		{
			int    commaPos  = line.indexOf(',');
			String npcName   = line.substring(4, commaPos);
			String trigger   = line.substring(commaPos + 1);
			game.addNpc(0, npcName, line.charAt(1), line.charAt(2), line.charAt(3), trigger);
			scriptPos++;
			break;
		}
		case '#':
		{
			short mode     = (short) line.charAt(1);
			char  shopType = line.charAt(2);
			game.setShopMode(mode, 0);
			scriptPos++;
			halted = true;
			break;
		}
		case '$':
			game.setShopMode(0, 1);
			scriptPos++;
			halted = true;
			break;

		case '%':
		{
			char   fightType   = line.charAt(1);
			String monsterName = line.substring(2);
			int    index;
			if ((index = Monster.indexOf(monsterName)) == -1) {
				break;
			}
			switch (fightType) {
			case '\0':
				GameCanvas.instance.fightType = 0;
				GameCanvas.instance.queueScriptFight(this);
				return;

			case '\u0001':
				GameCanvas.instance.fightType = 1;
				GameCanvas.instance.queueScriptFight(this);
				return;

			case '\u0002':
				GameCanvas.instance.fightType = 2;
				GameCanvas.instance.queueScriptFight(this);
				return;

			case '\u0003':
				GameCanvas.instance.fightType = 3;
				GameCanvas.instance.queueScriptFight(this);
				return;

			case '\u0004':
				GameCanvas.instance.fightType = 4;
				GameCanvas.instance.queueScriptFight(this);
				return;

			case '\u0005':
				GameCanvas.instance.fightType = 5;
				GameCanvas.instance.queueScriptFight(this);
				return;

			case '\u0006':
				GameCanvas.instance.fightType = 6;
				GameCanvas.instance.queueScriptFight(this);
				return;

			case '\u0007':
				GameCanvas.instance.fightType = 7;
				GameCanvas.instance.queueScriptFight(this);
				return;

			default:
				halted = true;
				break;
			}
			break;
		}
		case '&':
			game.showPopup((short) line.charAt(1), (short) line.charAt(2), (short) line.charAt(3), line.substring(4));
			scriptPos++;
			halted = true;
			break;

		case '\'':
			game.startGame(false);
			scriptPos++;
			break;

		case '(':
		{
			int    commaPos = line.lastIndexOf(',');
			String npcId    = line.substring(1, commaPos);
			String animName = line.substring(commaPos + 1);
			int    index;
			if ((index = Npc.indexOfNpc(npcId)) >= 0) {
				Npc.imageNames[index] = animName;
			}
			scriptPos++;
			break;
		}
		case ')': // special game actions
		{
			char action = line.charAt(1);
			switch (action) {
			case '\u0006':
				game.showOffer(20);
				break;

			case '\u0007':
				game.showOffer(3);
				break;

			case '\u0008': // find treasure chest
				if (Npc.stateFlags[Npc.indexOfNpc("宝箱")] == 1) {
					GameCanvas.unlockItem(Npc.indexOfNpc("宝箱"));
				} else {
					game.showOffer(4);
				}
				halted = true;
				break;

			case '\t':
				halted = true;
				break;

			case '\n':
				game.scriptEffect = 1;
				game.timer    = 320;
				halted      = true;
				break;

			case '\u000b':
				game.scriptEffect = 2;
				halted      = true;
				game.timer    = GameCanvas.player.worldY - 20 - GameCanvas.camera.scrollY;
				break;

			case '\f':
			case '\r':
			case '\u000e':
			case '\u000f':
			case '\u0010':
			case '\u0011':
			case '\u0012':
				game.setMenuState(action - 11);
				halted = true;
				break;

			case '\u0013':
				game.showOffer(21);
				halted = true;
				break;

			default:
				game.unloadText();
				break;
			}
			scriptPos++;
			break;
		}
		case '*':
			game.showDialog(line.substring(1), 210);
			scriptPos++;
			break;

		case '+':
		{
			try {
				game.midlet.platformRequest(new StringBuffer("http://").append(line.substring(1)).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			scriptPos++;
			break;
		}
		}
		if (scriptPos >= script.length - 1) {
			scriptActive = false;
		}
		if (scriptPos >= script.length) {
			script = null;
		}
	}

	public final void startScriptFight() {
		String   line    = script[scriptPos];
		registers[13] = -1;
		scriptPos++;
		char   fightType   = line.charAt(1);
		String monsterName = line.substring(2);
		int    index;
		if ((index = Monster.indexOf(line.substring(2))) != -1) {
			switch (fightType) {
			case '\0':
				game.startFight(0, null, null);
				break;

			case '\u0001':
			{
				int idx = Monster.indexOf(monsterName);
				game.startFight(2, new int[] {
					idx
				}, null);
				break;
			}
			case '\u0002':
				game.startFight(2, new int[] {
					index, index
				}, null);
				break;

			case '\u0003':
				game.startFight(2, new int[] {
					index, index, index
				}, null);
				break;

			case '\u0004':
				game.startFight(2, new int[] {
					index - 1, index, index - 1
				}, null);
				break;

			case '\u0005':
				game.startFight(2, new int[] {
					index, index, index, index, index, index
				}, null);
				break;

			case '\u0006':
				game.startFight(2, new int[] {
					index, Monster.indexOf("项家兵")
				}, null);
				break;

			case '\u0007':
			{
				int reinforcements = Monster.indexOf("项家兵");
				game.startFight(2, new int[] {
					reinforcements, index, reinforcements
				}, null);
				break;
			}
			}
			halted = true;
			GameCanvas.cheatEnabled = false;
		}
	}

	/**
	 * Abandons the current script, as when a purchase interrupted it. Callers clear halted and
	 * scriptActive themselves.
	 */
	public final synchronized void reset() {
		script = null;
		scriptPos = 0;
		posSaved = false;
		branchFlag = false;
	}

	public final void setDelta() {
		String line   = script[scriptPos - 1];
		int    commaPos = line.indexOf(',');
		String left   = line.substring(1, commaPos);
		String right  = line.substring(1 + commaPos);
		int leftOperand = evalOperand(left);
		int rightOperand = evalOperand(right);
		registers[1] = leftOperand - rightOperand;
	}
}
