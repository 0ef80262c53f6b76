#!/usr/bin/env python3
"""Writes every data file of the game under src/main/resources, in the binary formats their
readers expect (big-endian, strings as a u16 count of UTF-16 units). Art is plain placeholder
rectangles and music is silent. Run from anywhere: python3 tools/makedata.py

Each map's size, its edge walls and the gaps in them for its exits are worked out from the trigger
table in StoryEventScript.java, so a changed exit there needs only a new run of this script.
"""
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src', 'main', 'resources')
TILE, SCALE = 24, 12


def out(path, data):
    path = os.path.join(RES, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def rect(x, y, w, h): return struct.pack('>hhhh', x, y, w, h)


def text(s):
    data = s.encode('utf-16-be')
    return struct.pack('>H', len(data) // 2) + data


def png(w, h, color, border=None):
    """A plain rectangle, optionally with a one-pixel border."""
    raw = b''
    for y in range(h):
        raw += b'\0'
        for x in range(w):
            c = border if border is not None and (x in (0, w - 1) or y in (0, h - 1)) else color
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- images and animations

def anim(path, images, actions):
    """images: (name, w, h, colour) written to /imgAct/<name>.png and used whole; actions: lists
    of frames (ms, collision box, parts), each part (image index, x offset, y offset)."""
    b = u8(len(images))
    for name, w, h, color in images:
        out('/imgAct/%s.png' % name, png(w, h, color, 0))
        b += rect(0, 0, w, h) + s32(len(name.encode())) + name.encode()
    b += u8(len(actions))
    for frames in actions:
        b += u8(len(frames))
        for ms, box, parts in frames:
            b += s16(ms) + rect(*box) + u8(len(parts))
            for image, x, y in parts:
                b += u8(image) + s16(x) + s16(y) + s8(0)
    out(path, b)


def actor(path, name, w, h, color, box, count=8):
    """A map actor drawn standing on its anchor point, with a two-frame loop per action."""
    frames = [(150, box, [(0, -w // 2, 4 - h)]), (150, box, [(0, -w // 2, 3 - h)])]
    anim(path, [(name, w, h, color)], [frames] * count)


def fighter(path, name, color):
    """A battle fighter: one short action per Fighter state 0 to 11."""
    anim(path, [(name, 24, 40, color)], [[(100, (0, 0, 0, 0), [(0, -12, -40)]),
                                          (100, (0, 0, 0, 0), [(0, -12 + s % 3, -40)])] for s in range(12)])


def effect(path, name, color):
    anim(path, [(name, 32, 32, color)], [[(80, (0, 0, 0, 0), [(0, -16, -16)]), (80, (0, 0, 0, 0), [(0, -14, -18)]),
                                          (80, (0, 0, 0, 0), [(0, -16, -20)])]])


HERO_BOX = (-8, -12, 16, 12)      # the hero's and monsters' feet, inside one tile
TOUCH_BOX = (-20, -24, 40, 40)    # an NPC's tile and 8 px around it, so a hero next to it touches it
OBJECT_BOX = (-8, -8, 40, 40)     # the same for objects anchored at their tile's top-left corner


def images_and_animations():
    actor('/hero/move.bin', 'hero', 16, 26, 0xd04030, HERO_BOX)
    actor('/hero/swim.bin', 'swim', 16, 12, 0x3060d0, HERO_BOX, 5)
    actor('/npc/person.bin', 'person', 18, 28, 0x30a060, TOUCH_BOX)
    actor('/npc/shop.bin', 'shopkeeper', 18, 28, 0xc0a020, TOUCH_BOX)
    actor('/npc/fire.bin', 'fire', 20, 20, 0xff8000, TOUCH_BOX)
    anim('/other/save.bin', [('save', 24, 24, 0x8040ff)], [[(200, OBJECT_BOX, [(0, 5, 0)]), (200, OBJECT_BOX, [(0, 5, -1)])]])
    for kind, color in ((0, 0x906020), (1, 0xffd000)):
        closed, opened = (200, OBJECT_BOX, [(0, 0, 0)]), (200, OBJECT_BOX, [(1, 0, 0)])
        anim('/other/baoxiang%d.bin' % kind, [('chest%d' % kind, 24, 24, color), ('chestopen', 24, 24, 0x202020)],
             [[closed], [closed, (150, OBJECT_BOX, [(0, 0, -3)]), opened], [opened]])
    anim('/other/marker.bin', [('marker', 8, 8, 0xffff00)], [[(300, (0, 0, 0, 0), [(0, -4, -20)])]])
    anim('/other/button.bin', [('mark0', 6, 10, 0xffffff), ('mark1', 6, 10, 0xffff00)],
         [[(300, (0, 0, 0, 0), [(0, -3, 0)])], [(300, (0, 0, 0, 0), [(1, -3, 0)])]])
    anim('/other/savetip.bin', [('savetip', 10, 10, 0x8040ff)], [[(300, (0, 0, 0, 0), [(0, 0, 0)])]])
    for hero, color in enumerate((0xd04030, 0x4080d0, 0x806040, 0x40a0a0, 0xd060a0, 0x606060)):
        fighter('/fight/hero%d.bin' % (hero + 1), 'fighthero%d' % (hero + 1), color)
        out('/fight/hero%d.png' % (hero + 1), png(40, 20, color, 0))
    fighter('/fight/guiguzi.bin', 'guiguzi', 0xe0e0e0)
    out('/fight/guiguzi.png', png(40, 20, 0xe0e0e0, 0))
    for sprite, color in (('guai', 0x60c040), ('wolf', 0x808080), ('bandit', 0x805020), ('boss', 0x400080),
                          ('ghost', 0x40c0c0), ('soldier', 0xa02020)):
        fighter('/monster/%s.bin' % sprite, sprite, color)
    for i, color in enumerate((0xffff00, 0x00ff80, 0xff4000)):
        effect('/magic/%d.bin' % (i + 1), 'magic%d' % (i + 1), color)
    for name in ('jq1', 'po', 'recov', 'bomb', 'buf_0', 'buf_1', 'buf_2', 'buf_3'):
        effect('/magic/%s.bin' % name, name, 0xffffff)
    plain = {'/fight/back1.png': (240, 205, 0x304020), '/fight/fightword.png': (240, 24, 0x202020),
             '/fight/hp.png': (74, 23, 0x800000), '/Opp/num0.png': (80, 10, 0x00ff00), '/Opp/num1.png': (80, 10, 0x00ffff),
             '/Opp/num2.png': (80, 10, 0xff0000), '/arrow/0.png': (9, 9, 0xffff00), '/arrow/1.png': (9, 9, 0xffff00),
             '/arrow/2.png': (9, 9, 0xffffff), '/other/cursor.png': (12, 12, 0xffff00), '/other/bg2.png': (200, 150, 0x402010),
             '/other/shadow.png': (18, 6, 0x202020), '/other/highlight.png': (24, 24, 0xffff80),
             '/other/frame.png': (30, 8, 0x202020), '/other/scene.png': (160, 100, 0x406080), '/npc/hero1.png': (48, 48, 0xd04030),
             '/npc/npc.png': (48, 48, 0x30a060), '/npc/npc2.png': (48, 48, 0x60d090), '/mapblock/1': (24, 24, 0x407030),
             '/mapblock/2': (24, 24, 0x606060)}
    for path, (w, h, color) in plain.items():
        out(path, png(w, h, color))
    # A map decoration: an int length, then a PNG from its IHDR data on with the IEND chunk left
    # off and the first 100 bytes inverted.
    for cell, (w, h, color) in {5: (24, 40, 0x206020), 0: (16, 24, 0xff6000)}.items():
        payload = png(w, h, color)[16:-12]
        out('/cell/%d' % cell, s32(len(payload)) + bytes(~b & 255 for b in payload[:100]) + payload[100:])
    # A MIDI file with one empty track.
    tune = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    for name in ('map1', 'fight'):
        out('/sound/%s.mid' % name, tune)


# ---------------------------------------------------------------- tables

def goods():
    """(name, owning hero, type, subtype, {stat index: value}). Types 0 and 1 keep this order;
    the twelve consumables from 止血草 on are what chests draw."""
    items = [('彩矿', 0, 0, 6, {19: 50}),
             ('止血草', 0, 1, 0, {0: 50, 19: 20}), ('补血丸', 0, 1, 0, {0: 100, 19: 40}),
             ('神血丹', 0, 1, 0, {0: 50, 1: 1, 19: 100}), ('玄血露', 0, 1, 0, {0: 100, 1: 1, 19: 200}),
             ('还灵丹', 0, 1, 0, {4: 30, 19: 30}), ('回灵散', 0, 1, 0, {4: 60, 19: 50}),
             ('仙灵药', 0, 1, 0, {4: 50, 5: 1, 19: 100}), ('幻灵丸', 0, 1, 0, {4: 100, 5: 1, 19: 200}),
             ('续命丸', 0, 1, 0, {0: 50, 1: 1, 19: 150}), ('怒气丹', 0, 1, 0, {10: 50, 19: 80}),
             ('大力丸', 0, 1, 0, {8: 1, 19: 300}), ('回春丹', 0, 1, 0, {0: 100, 1: 1, 4: 100, 5: 1, 19: 500}),
             ('黄金宝箱', 0, 0, 0, {}), ('家书', 0, 0, 0, {})]
    gear = [  # subtype, name, level, {stat: value}, price
        (0, '布帽', 1, {22: 3}, 60), (0, '铁盔', 5, {22: 8}, 200), (0, '精钢盔', 15, {22: 20}, 800),
        (0, '红魔盔', 30, {22: 40}, 3000),
        (1, '火凤铃|火凤召唤', 3, {}, 1000), (1, '护体神锁', 1, {2: 100}, 500), (1, '琉璃灯|琉璃电击', 5, {}, 1200),
        (2, '布衣', 1, {22: 4}, 50), (2, '青铜甲', 1, {22: 8}, 150), (2, '紫霞仙衣', 1, {22: 6}, 150),
        (2, '绫罗宝衣', 1, {22: 6}, 150), (2, '皮甲', 6, {22: 12}, 300), (2, '锁子甲', 12, {22: 20}, 600),
        (2, '魔王护体', 30, {22: 45}, 3000), (2, '武神铠甲', 40, {22: 60}, 5000),
        (3, '草鞋', 3, {22: 2, 14: 2}, 40), (3, '将军靴', 1, {22: 3}, 100), (3, '飞云履', 1, {22: 3}, 100),
        (3, '快靴', 9, {22: 5}, 250), (3, '虎皮靴', 18, {22: 10}, 700),
        (5, '壮士披风', 1, {22: 3}, 100), (5, '护身符', 4, {16: 20}, 150), (5, '玉佩', 10, {22: 6}, 400)]
    weapons = [(1, '桃木剑', 1, 10, 30), (1, '紫霞剑', 8, 30, 800), (1, '落云剑', 20, 60, 2000), (2, '青霜刀', 1, 12, 100),
               (3, '流星锤', 1, 14, 100), (3, '紫金锤', 20, 60, 2000), (4, '轻扇', 1, 10, 100), (4, '羽扇', 20, 55, 2000),
               (5, '青鸟鞭', 1, 11, 100), (6, '寒风枪', 1, 13, 100)]
    items += [(name, 0, 2, sub, {**stats, 19: price, 20: level}) for sub, name, level, stats, price in gear]
    items += [(name, hero, 2, 6, {19: price, 20: level, 21: attack}) for hero, name, level, attack, price in weapons]
    b = s16(len(items))
    for name, hero, kind, sub, stats in items:
        b += text(name) + s16(hero) + s16(kind) + s16(sub) + b''.join(s16(stats.get(i, 0)) for i in range(23))
    out('/goods/goods.bin', b)


def magic():
    """(name, hero id, learned at level, whole side, 灵力 cost, 怒气 cost, rank, effect file)."""
    hero = [('雷鸣闪电(1级)', 1, 1, 0, 10, 0, 5, 1), ('雷鸣闪电(2级)', 1, 6, 0, 16, 0, 8, 1),
            ('回魂大法(1级)', 1, 2, 0, 12, 0, 6, 2), ('魔影神剑(1级)', 2, 1, 0, 10, 0, 5, 1),
            ('天崩地裂(1级)', 3, 1, 1, 15, 0, 4, 3), ('寒冰霜月(1级)', 4, 1, 0, 10, 0, 5, 1),
            ('回风拂柳(1级)', 5, 1, 1, 20, 0, 4, 2), ('火凤来仪(1级)', 6, 1, 0, 12, 0, 5, 3),
            ('降魔天火(5级)', 7, 99, 1, 0, 0, 20, 3), ('火凤来仪(5级)', 7, 99, 0, 0, 0, 20, 3),
            ('天崩地裂(5级)', 7, 99, 1, 0, 0, 20, 3), ('雷神符咒(5级)', 7, 99, 0, 0, 0, 20, 1),
            ('火凤召唤', 0, 99, 1, 0, 30, 6, 3), ('琉璃电击', 0, 99, 0, 0, 20, 6, 1)]
    monsters = [('矿工怨灵', 0, 99, 0, 0, 0, 5, 1)]
    for path, spells in (('/magic/magic.bin', hero), ('/magic/magic2.bin', monsters)):
        b = u8(len(spells))
        for name, kind, level, side, mp, rage, rank, effect_file in spells:
            b += (text(name) + s8(kind) + s8(1) + s8(level) + s8(side) + text('灵力' if mp else '无') + s16(mp)
                  + text('怒气' if rage else '无') + s16(rage) + s16(rank) + s8(effect_file))
        out(path, b)


def tables():
    monsters = [  # name, map sprite, chases, level, exp/100, attack, defense, hp, aggro px, gold
        ('怪物', 'guai', 1, 1, 2, 2, 20, 20, 48, 20), ('野狼', 'wolf', 1, 1, 2, 2, 15, 25, 48, 10),
        ('山贼', 'bandit', 1, 2, 2, 3, 20, 30, 48, 30), ('秦兵统领', 'boss', 1, 10, 10, 10, 40, 300, 48, 100),
        ('矿工怨灵', 'ghost', 1, 5, 5, 100, 30, 200, 48, 200), ('项家兵', 'soldier', 1, 3, 3, 4, 25, 40, 48, 30),
        ('男山贼', 'bandit', 1, 2, 2, 3, 20, 30, 48, 30)]
    b = s8(len(monsters))
    for name, sprite, chases, level, exp, attack, defense, hp, aggro, gold in monsters:
        b += (text(name) + text(sprite) + s8(chases) + s8(level) + s16(exp) + s16(attack) + s16(defense) + s16(hp)
              + s16(aggro) + s16(gold))
    out('/monster/monster.bin', b)
    npcs = [('老头', 'person', 'laotou'), ('村姑', 'person', 'cungu'), ('樊哙', 'person', 'fankuai'), ('宝箱', 'person', 'talk'),
            ('项羽', 'person', 'talk'), ('小铁蛋', 'person', 'talk'), ('韩信', 'person', 'talk'), ('古琴', 'person', 'talk'),
            ('篝火', 'fire', 'talk'), ('道具店老板', 'shop', 'daoju'), ('装备店老板', 'shop', 'zhuangbei'),
            ('说书人', 'person', 'shuoshu'), ('猎户', 'person', 'liehu')]
    out('/npc/npc.bin', s8(len(npcs)) + b''.join(text(n) + text(m) + text('npc') + text(s) for n, m, s in npcs))
    tasks = [('1寻找家书', '老头的家书丢了。已找到家书$W家书$封。%找回老头的家书'),
             ('1清除怪物', '村外的怪物伤了不少人。已消灭怪物$G怪物$只。%消灭一只怪物')]
    out('/task.bin', s8(len(tasks)) + b''.join(text(t) + text(d) for t, d in tasks))
    heroes = [  # max hp, max 灵力, max rage, crit, attack, defense: base and growth per level
        (200, 20, 60, 8, 100, 50, 2, 12, 3, 20, 2), (180, 18, 80, 10, 100, 60, 2, 11, 3, 18, 2),
        (260, 26, 40, 5, 100, 40, 2, 14, 4, 24, 3), (160, 16, 100, 12, 100, 50, 2, 10, 2, 16, 2),
        (170, 17, 90, 11, 100, 70, 3, 11, 3, 17, 2), (220, 22, 60, 7, 100, 80, 3, 13, 4, 20, 2)]
    for i, (hp, hpg, mp, mpg, rage, crit, critg, attack, attackg, defense, defenseg) in enumerate(heroes):
        stats = (hp, hpg, mp, mpg, 0, 0, rage, 0, 0, 0, crit, critg, attack, attackg, 1, 90, defense, defenseg)
        out('/hero/hero%d.bin' % (i + 1), s16(len(stats)) + b''.join(s16(v) for v in stats))
    story = '刘邦奋力游过了大河，终于爬上了对岸。'.encode()
    out('/story/19', struct.pack('>H', len(story)) + story)


# ---------------------------------------------------------------- scripts

def script(name, *lines):
    """Lines are strings, ':label' marks, or (opcode, label) jumps to a label's line."""
    labels, code = {}, []
    for line in lines:
        if isinstance(line, str) and line.startswith(':'):
            labels[line] = len(code)
        else:
            code.append(line)
    code = [line if isinstance(line, str) else line[0] + chr(labels[line[1]]) for line in code]
    out('/script/%s.scr' % name, s16(len(code)) + b''.join(text(line) for line in code))


def npc(x, y, facing, name, walk='0'):
    return '"' + chr(x) + chr(y) + chr(facing) + name + ',' + walk


def scripts():
    script('map1', npc(5, 8, 1, '老头'), npc(13, 5, 1, '村姑'), npc(6, 12, 1, '说书人'),
           '\x08N樊哙,L0', ('\x03', ':joined'), npc(16, 10, 2, '樊哙'), ':joined', '\x00')
    script('map2', npc(11, 3, 1, '猎户'), '\x00')
    script('laotou',
           '\x08N老头,L0', ('\x03', ':asked'),
           '\x11老头：Y年轻人，我的家书丢了，你能帮我找找吗？', '\x18寻找家书', '\x0cN老头', ('\x01', ':end'),
           ':asked', '\x08N老头,L1', ('\x03', ':done'),
           '\x09A家书,L0', '\x08R9,L2', ('\x03', ':missing'),
           '\x11老头：Y这正是我的家书！这些银两你拿去吧。', '\x0dB家书', '\x19寻找家书', '\x0cN老头',
           '\x0aH银两,L100', '\x09H银两,R0', ('\x01', ':end'),
           ':missing', '\x11老头：Y家书还没有找到吗？听说村姑捡到过。', ('\x01', ':end'),
           ':done', '\x11老头：Y多谢你帮我找回了家书。', ':end', '\x00')
    script('cungu',
           '\x08N村姑,L0', ('\x03', ':given'),
           '\x11村姑：Y这是我捡到的一封家书，好像是村里老头的。', '\x0cB家书', '\x0cN村姑', '\x16得到家书', ('\x01', ':end'),
           ':given', '\x11村姑：Y快把家书送给老头吧。', ':end', '\x00')
    script('fankuai',
           '\x11樊哙：Y你就是刘邦？我樊哙愿意跟随你！', '\x12\x02樊哙\x00\x08\n', '\x1b\x64樊哙', '\x1a樊哙',
           '\x09N樊哙,L1', '\x1f入队|樊哙加入了队伍。', '\x00')
    script('liehu',
           '\x08N猎户,L0', ('\x03', ':check'),
           '\x11猎户：Y村外的怪物伤了不少人，你能去消灭一只吗？', '\x1b\x00怪物', '\x18清除怪物', '\x0cN猎户', ('\x01', ':end'),
           ':check', '\x08N猎户,L1', ('\x03', ':thanks'), '\x08G怪物,L1', ('\x05', ':notyet'),
           '\x11猎户：Y干得好！', '\x19清除怪物', '\x0cN猎户', ('\x01', ':end'),
           ':notyet', '\x11猎户：Y怪物还没有消灭。', ('\x01', ':end'),
           ':thanks', '\x11猎户：Y多谢了。', ':end', '\x00')
    script('daoju', '\x11道具店老板：Y欢迎光临，看看需要些什么。', '#\x03\x00', '\x11道具店老板：Y有什么不用的东西也可以卖给我。',
           '$', '\x00')
    script('zhuangbei', '\x11装备店老板：Y上好的兵器盔甲，应有尽有。', '#\x02\x00', '\x00')
    script('talk', '\x11宝箱：Y……', '\x00')
    script('shuoshu',
           '\x151/other/scene,说书人讲起了沛县的故事', '\x14/other/scene',
           '&\x0f\x3c\xd2这是在指定位置弹出的说明。', '*听完故事，你觉得受益匪浅。',
           '\x10\x01\x03', '\x0eR4,L2', '\x0fR2,L2', '\x08R3,R4', ('\x06', ':equal'),
           '\x11说书人：Y奇怪，算错了。', ':equal',
           '\x09V0,M', '\x0cV0', '\x08V0,L2', ('\x07', ':here'), '\x11说书人：Y这里不是沛县。', ':here',
           '\x09D,L1', '\x08F雷鸣闪电(1级),L1', ('\x05', ':unlearned'), '\x0bH声望,L10', '\x09H声望,R1', ':unlearned',
           '\x08G怪物,L0', ('\x04', ':killed'), '\x11说书人：Y村外有怪物出没，多加小心。', ':killed',
           '\x13\x03\x09\x01', '\x1e\x00\x0b', '(村姑,npc2', '\x09S,L0', '!', ' \x13', '+localhost/', '\x1dALL', '\x00')


# ---------------------------------------------------------------- maps

def exits():
    """Per map: its exit conditions as Python expressions, and the tiles heroes arrive at."""
    source = open(os.path.join(ROOT, 'src', 'main', 'java', 'StoryEventScript.java'), encoding='utf-8').read()
    conditions, arrivals = {}, {}
    for case in re.finditer(r'case (\d+):(.*?)\n\s*break;', source, re.S):
        found = []
        for cond in re.findall(r'if \((.*)\) \{', case.group(2)):
            if 'counters' not in cond:
                cond = cond.replace('GameCanvas.camera.tileSize', str(TILE)).replace('&&', ' and ').replace('||', ' or ')
                found.append(cond)
        conditions[int(case.group(1))] = found
    for target, vx, vy, hx, hy, facing in re.findall(r'queueEvent\((\d+), (\d+), (\d+), (\d+), (\d+), (\d+)\)', source):
        arrivals.setdefault(int(target), []).append((int(hx), int(hy)))
    return conditions, arrivals


def size(conds, tiles, name, axis, least):
    need = [t[axis] + 1 for t in tiles]
    for cond in conds:
        for op, k in re.findall(name + r' (==|<=|>=|>|<) (\d+)', cond):
            need.append(int(k) + (2 if op == '>' else 1 if op != '<' else 0))
    return max([least] + need)


def tilemap(number, conditions, arrivals, objects=(), sprites=()):
    conds, tiles = conditions.get(number, []), arrivals.get(number, [])
    cols, rows = size(conds, tiles, 'col', 0, 10), size(conds, tiles, 'row', 1, 14)
    holes = set(tiles)
    for col in range(cols):
        for row in range(rows):
            for facing, edge in ((0, row == 0), (1, row == rows - 1), (2, col == 0), (3, col == cols - 1)):
                values = {'col': col, 'row': row, 'facing': facing, 'worldY': row * TILE + 16}
                if edge and any(eval(c, {}, values) for c in conds):
                    holes.add((col, row))

    def wall(col, row):
        return (col in (0, cols - 1) or row in (0, rows - 1)) and (col, row) not in holes
    name = ('地图%d' % number).encode()
    b = s16(0) + s16(len(name)) + name + s16(cols) + s16(rows) + s8(TILE) * 2 + s8(SCALE) * 2 + s8(1)
    for col in range(cols):
        for row in range(rows):
            b += s16(2 if wall(col, row) else 1) + b'\0\0' + s16(0) + b'\0\0'
    b += s16(len(objects)) + b''.join(s16(i) + s16(x) + s16(y) for i, x, y in objects)
    b += s16(len(sprites)) + b''.join(s16(i) + b'\0' + s8(layer) + b'\0' + s16(x) + s16(y) + s16(0) + s16(0)
                                      for i, layer, x, y in sprites)
    for cell_col in range(cols * TILE // SCALE):
        for cell_row in range(rows * TILE // SCALE):
            b += s8(1 if wall(cell_col * SCALE // TILE, cell_row * SCALE // TILE) else 0)
    out('/map/%d.map' % number, b)


def corner(col, row): return (col * TILE, row * TILE)          # chests, save points, NPCs by tile
def feet(col, row): return (col * TILE + 12, row * TILE + 16)  # monsters and NPCs by pixel


def maps():
    conditions, arrivals = exits()
    first = {
        1: ([(120,) + corner(8, 10), (60,) + corner(10, 7), (61,) + corner(20, 9), (116,) + corner(18, 5),
             (115,) + corner(20, 5), (123,) + corner(11, 2)], [(5, 0, 24, 24), (0, 0, 21 * TILE, 24)]),
        2: ([(74,) + feet(8, 6), (63,) + feet(3, 10)], [(142, 0) + feet(6, 11)]),
        3: ([(121,) + feet(6, 10)], []),
    }
    for number in sorted(set(conditions) | set(arrivals)):
        objects, sprites = first.get(number, ((), ()))
        tilemap(number, conditions, arrivals, objects, sprites)


if __name__ == '__main__':
    images_and_animations()
    goods()
    magic()
    tables()
    scripts()
    maps()
