#!/usr/bin/env python3
"""Writes the stock scenes (src/main/resources/KTG_*.dat) and the data server's files
(stubs/dataserver/: common.dat, e<n>.dat, w<n>.dat, v<n>.dat). Layouts: shared/analysis/data.md
sections 6, 7 and 9. Run from the project root: python3 tools/gen_scenes.py"""
import os, struct, zlib

RES, SRV = 'src/main/resources', 'stubs/dataserver'
u8 = lambda v: struct.pack('>B', v)
u16 = lambda v: struct.pack('>H', v)
s32 = lambda v: struct.pack('>i', v)
utf = lambda s: u16(len(s.encode('utf-8'))) + s.encode('utf-8')
chars16 = lambda s: s.encode('utf-16-be')


def png(w, h, rgb):
    """A blank one-colour PNG."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


MIDI = b'MThd' + s32(6) + u16(0) + u16(1) + u16(96) + b'MTrk' + s32(4) + b'\x00\xff\x2f\x00'
WAV = (b'RIFF' + struct.pack('<I', 36 + 800) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
       + b'data' + struct.pack('<I', 800) + b'\x80' * 800)


def pack_reader(label, entries):
    """PackReader: u8 n, u8 compressed, u8 hasLabel, [UTF], n x (s32 len, bytes)."""
    return u8(len(entries)) + u8(0) + u8(1) + utf(label) + b''.join(s32(len(e)) + e for e in entries)


class Script:
    """Assembler for the script bytecode of data.md 9. Jumps (op 0) go through the header's
    table; names in `table` keep their index (JOU files need entries 2 and 3)."""

    def __init__(self, base, table=('start',)):
        self.code, self.pos, self.fix, self.table, self.tid = bytearray(), {'start': 0}, [], list(table), base

    def op(self, k, *b):
        self.code += bytes([k] + [v & 0xff for v in b])
        return self

    def mark(self, name):
        self.pos[name] = len(self.code)

    def t(self, name):
        if name not in self.table:
            self.table.append(name)
        return self.table.index(name)

    def text(self, s, spk=0):  # op 1: spk, u32 text id, u16 n + UTF-16BE
        self.tid += 1
        self.code += u8(1) + u8(spk) + s32(self.tid) + u16(len(s)) + chars16(s)

    def texts(self, lines):  # op 52: n, n x (u16 n + UTF-16BE)
        self.code += u8(52) + u8(len(lines)) + b''.join(u16(len(s)) + chars16(s) for s in lines)

    def goto(self, name):  # op 0 with argc 1: unconditional
        self.op(0, 1, self.t(name))

    def jif(self, kind, cmp, right, idx, name):  # op 0: argc, t, kind, op, right, idx
        self.op(0, 2, self.t(name), kind, cmp, right, idx)

    def choice(self, grp, opts, end):  # op 2: u16 skip, n, grp, n x line, (n-1) x u16 off
        at = len(self.code) + 1
        self.code += u8(2) + u16(0) + u8(len(opts)) + u8(grp)
        for line, _ in opts:
            self.code += u8(len(line)) + chars16(line)
        offs = len(self.code)
        self.code += u16(0) * (len(opts) - 1)
        self.fix.append((at, offs, len(self.code), [l for _, l in opts], end))

    def build(self):
        for at, offs, cend, labels, end in self.fix:
            assert self.pos[labels[0]] == cend, 'option 0 must follow the choice'
            self.code[at:at + 2] = u16(self.pos[end] - cend)
            for i, l in enumerate(labels[1:]):
                self.code[offs + 2 * i:offs + 2 * i + 2] = u16(self.pos[l] - cend)
        assert self.code[-1] == 4 and len(self.table) <= 256
        return s32(0) + s32(len(self.table)) + b''.join(s32(self.pos[n]) for n in self.table) + bytes(self.code)


def scene(sc, pics=(), a=(), b=(), t=(), m=()):
    """Scene layout (data.md 7.1): embedded pictures, picture ids A/B, inline sounds (none),
    sound ids T, voice ids M, then u16 L + LZ data (s32 size, all-literal groups of 8)."""
    data = sc.build()
    lz = b''.join(b'\0' + data[i:i + 8] for i in range(0, len(data), 8))
    ids = lambda l: u8(len(l)) + b''.join(u16(4) + s32(v) for v in l)
    return (u8(len(pics)) + b''.join(u16(len(p)) + p for p in pics) + ids(a) + ids(b) + u8(0) + ids(t) + ids(m)
            + u16(len(lz)) + s32(len(data)) + lz)


def pack(version, entries):
    """Pack file: u8 version, then one rec (u16 len + bytes) per entry."""
    return u8(version) + b''.join(u16(len(e)) + e for e in entries)


# Opcode numbers used below (data.md 9.2).
END, CHOICE_END, COLOR, BG, SPRITE, FACE, FACE2, FRAME = 4, 3, 5, 6, 7, 8, 9, 10
SE, BGM, BGM_STOP, FADE, FADE2, ADD, SET, WAIT, KEY, MODE6, NOP = 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 38
RUN, NAME, BANNER, BANNER_OFF, GAME, GAME_TEXT, VOICE, VOICE_OFF, EVENT = 43, 45, 46, 47, 51, 52, 53, 54, 56
PLACE, SLOT, DAY, HIDE_DATE, ROLL, TRIAL_END, DARK, VIBRATE, SHAKE, SAVE_V, LOAD_V = 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67
LET, INC, DEC = 69, 70, 71
# op 0 kinds and comparisons
K_GAME, K_AFF, K_BIT, K_MAIL, K_DAY, K_SUN, K_WDAY, K_SEEN, K_VAR, K_PCT = 1, 2, 3, 7, 8, 9, 10, 16, 18, 19
EQ, NE, GE = 0, 1, 5


def stock():
    s = {}
    sc = Script(100)  # OPENING: no code selects it
    sc.op(FADE, 1, 0, 0, 0); sc.op(BG, 0, 0, 0); sc.text('春天，*新的城鎮，新的學校。'); sc.op(NOP); sc.op(END)
    s['OPENING'] = sc
    sc = Script(200)  # MORNING: weekday, Saturday and Sunday lines
    sc.op(FADE, 0); sc.op(BG, 0, 0, 0)
    sc.jif(K_SUN, EQ, 1, 0, 'sun'); sc.jif(K_WDAY, EQ, 6, 0, 'sat')
    sc.text('早晨。*$1，起床囉！'); sc.goto('end')
    sc.mark('sat'); sc.text('星期六的早晨。*今天只上半天課。'); sc.goto('end')
    sc.mark('sun'); sc.text('星期天的早晨。*再多睡一會兒吧。')
    sc.mark('end'); sc.op(END)
    s['MORNING'] = sc
    sc = Script(300)  # NIGHT: prologue on day 0, else a short night
    sc.jif(K_DAY, EQ, 0, 0, 'prologue')
    sc.op(BG, 0, 0, 0); sc.text('夜深了。*今天也辛苦了。'); sc.op(END)
    sc.mark('prologue'); sc.op(FADE2, 1, 0, 0, 0); sc.op(BG, 0, 0, 0); sc.op(BGM, 0, 1)
    sc.text('我叫$0$1。*明天起，*就是新學校的學生了。')
    sc.op(SET, 5, 0, 7); sc.text('（手機響了。*是小鷹傳來的簡訊。）')
    sc.op(LOAD_V, 0, 18, 1); sc.jif(K_VAR, EQ, 0, 0, 'fresh')
    sc.text('……總覺得以前來過這裡。*（上次的心動值：&0）')
    sc.mark('fresh'); sc.op(LET, 18, 1, 20, 20); sc.text('接下來的&1天，*會發生什麼事呢？')
    sc.op(BGM_STOP); sc.op(END)
    s['NIGHT'] = sc
    sc = Script(400)  # NOENC
    sc.op(BG, 0, 2, 0); sc.text('這裡一個人也沒有。'); sc.op(WAIT, 5); sc.op(END)
    s['NOENC'] = sc
    for n in range(1, 7):  # JOU: start = place, [2] = way to school, [3] = evening
        sc = Script(500 + 100 * n, ('start', 'start', 'commute', 'evening'))
        sc.op(BG, 0, 1, 0); sc.goto('meet')
        sc.mark('commute'); sc.op(BG, 0, 2, 0); sc.goto('meet')
        sc.mark('evening'); sc.op(BG, 0, 17, 0)
        sc.mark('meet'); sc.op(SPRITE, 0, n, 1); sc.op(NAME, 10 + n); sc.text('%：「啊，是$1。」')
        sc.jif(K_AFF, GE, 30, n, 'warm'); sc.text('%：「今天也很有精神呢。」'); sc.goto('bye')
        sc.mark('warm'); sc.text('%：「能遇見你真好。」*%的臉有點紅。')
        sc.mark('bye'); sc.op(SPRITE, 0, n, 2); sc.op(END)
        s['%dJOU' % n] = sc
    sc = Script(1200)  # HOLIDAY: Sunday without an event
    sc.op(MODE6, 1); sc.op(BG, 0, 0, 0); sc.text('星期天。*今天不用上學。'); sc.op(MODE6, 0)
    sc.op(SE, 0, 3); sc.text('$1在家裡*悠閒地度過了一天。'); sc.op(END)
    s['HOLIDAY'] = sc
    sc = Script(1300)  # SUSPENSE: home menu row 2 (the phone), any night
    sc.op(BG, 0, 0, 0); sc.text('打電話給小鷹。*嘟……嘟……'); sc.op(DARK, 1); sc.text('……咦，停電了？')
    sc.op(SHAKE, 4, 1); sc.op(VIBRATE, 3); sc.text('轟隆！*窗外打雷了。')
    sc.op(DARK, 0); sc.op(COLOR, 255, 230, 200); sc.op(WAIT, 10); sc.op(HIDE_DATE, 1)
    sc.op(RUN, 1); sc.op(NOP); sc.op(INC, 18, 2, 20, 1); sc.op(LET, 18, 7, 20, 0)
    sc.text('燈又亮了。*電話也斷了……*這是今晚第&2次了。'); sc.op(KEY); sc.op(END)
    s['SUSPENSE'] = sc
    return s


def events():
    """Scenario packs: e1 (character 1) and e2 (character 2); entry = sub index - 1 (0 for 0).
    Mail senders (op 17 kind 5, index = sender row + 1) follow mailParam.dat: rows 0 and 6."""
    e = {1: [], 2: []}
    sc = Script(2000)  # event 0: meet character 1 on the way to school (day 1)
    sc.op(BG, 0, 2, 0); sc.op(BGM, 0, 2); sc.op(SPRITE, 0, 1, 1); sc.op(FACE, 1, 1); sc.op(NAME, 11)
    sc.text('%：「哇，要遲到了！」'); sc.op(FACE2, 1, 2)
    sc.text('%：「你也是這間學校的？*我是%，請多指教！」')
    sc.choice(0, [('「請多指教。」', 'c0'), ('點頭致意', 'c1'), ('裝作沒看到', 'c2'), ('轉身就跑', 'c3')], 'cend')
    sc.mark('c0'); sc.op(ADD, 2, 5, 1); sc.op(SET, 3, 1, 1); sc.text('%：「嘿嘿，明天也一起走吧！」'); sc.op(CHOICE_END)
    sc.mark('c1'); sc.op(ADD, 2, 2, 1); sc.text('%：「……你好安靜呢。」'); sc.op(CHOICE_END)
    sc.mark('c2'); sc.op(ADD, 2, -3, 1); sc.text('%：「喂！別無視我啦！」'); sc.op(CHOICE_END)
    sc.mark('c3'); sc.op(ADD, 2, -5, 1); sc.text('%：「咦？等等我啦！」'); sc.op(CHOICE_END)
    sc.mark('cend'); sc.op(SET, 3, 0, 1); sc.op(SET, 5, 0, 1); sc.op(FACE, 1, 0); sc.op(BGM_STOP)
    sc.text('就這樣，我認識了%。'); sc.op(END)
    e[1].append(scene(sc))
    sc = Script(2100)  # event 1: meet character 2 at place 1; picture pack w1, sound id, voice v1
    sc.op(FRAME, 1); sc.op(BG, 1, 0, 0); sc.op(VOICE, 0); sc.op(NAME, 12)
    sc.text('%：「……這裡是我的位子。」'); sc.op(VOICE_OFF); sc.op(FRAME, 0); sc.op(BG, 0, 1, 0); sc.op(SPRITE, 0, 2, 1)
    sc.text('她是同班的%。\\'); sc.op(NAME, 10); sc.text('好像總是一個人待在這裡。')
    sc.op(SET, 3, 0, 2)
    sc.choice(0, [('「要一起走走嗎？」', 'c0'), ('「打擾了。」', 'c1')], 'cend')
    sc.mark('c0'); sc.text('%：「……好啊。」'); sc.op(EVENT, 2, 2)
    sc.mark('c1'); sc.op(ADD, 2, 1, 2); sc.text('%：「嗯，明天見。」'); sc.op(CHOICE_END)
    sc.mark('cend'); sc.op(PLACE, 1); sc.op(SLOT, 5); sc.op(BANNER); sc.text('不知不覺，*已經傍晚了。')
    sc.op(WAIT, 5); sc.op(BANNER_OFF); sc.op(END)
    e[2].append(scene(sc, a=[1], t=[(1 << 16) | 1], m=[1]))
    sc = Script(2200)  # event 2: mini-game with character 1 at place 2 (days 2-4)
    sc.op(BG, 0, 1, 0); sc.op(SPRITE, 0, 1, 1); sc.op(NAME, 11); sc.text('%：「來比賽吧！*看誰先看清那三張卡片！」')
    sc.texts(['卡片在上面流動……', '按住上鍵加速', '按住下鍵減速', '看清楚了嗎？', '就快結束了', '最後一段！'])
    sc.op(GAME, 0); sc.op(BG, 0, 1, 0); sc.op(SPRITE, 0, 1, 0); sc.jif(K_GAME, EQ, 4, 0, 'quit'); sc.jif(K_GAME, EQ, 3, 0, 'even')
    sc.text('%：「你一直盯著同一張呢。」'); sc.goto('after')
    sc.mark('quit'); sc.text('%：「咦，這麼快就放棄了？」'); sc.op(ADD, 2, -1, 1); sc.goto('after')
    sc.mark('even'); sc.text('%：「每張都看得很仔細嘛！」'); sc.op(ADD, 2, 3, 1)
    sc.mark('after'); sc.jif(K_BIT, 0, 1, 1, 'promised'); sc.text('%：「下次再一起玩吧。」'); sc.goto('done')
    sc.mark('promised'); sc.text('%：「說好了，*明天也要一起上學喔。」')
    sc.mark('done'); sc.op(SAVE_V, 0, 2, 1); sc.op(SPRITE, 0, 1, 2); sc.op(END)
    e[1].append(scene(sc, pics=[png(100, 100, c) for c in ((255, 200, 200), (200, 255, 200), (200, 200, 255))]))
    sc = Script(2300)  # event 3: walk with character 2 (only through op 56 from event 1)
    sc.op(BG, 0, 2, 0); sc.op(SPRITE, 0, 2, 0); sc.op(ADD, 15, 1, 2); sc.op(NAME, 10)
    sc.text('%和$1並肩走著。'); sc.op(NAME, 12); sc.jif(K_AFF, GE, 5, 2, 'warm')
    sc.text('%：「……謝謝你約我。」'); sc.goto('out')
    sc.mark('warm'); sc.text('%：「和你在一起，*好像不那麼緊張了。」')
    sc.mark('out'); sc.op(LET, 18, 7, 20, 1); sc.op(SET, 13, 1, 1); sc.op(SLOT, 5); sc.op(END)
    e[2].append(scene(sc))
    sc = Script(2400)  # event 4: Saturday with character 1 at place 4
    sc.op(FADE, 1, 127, 100, 110); sc.op(BG, 0, 17, 0); sc.op(SPRITE, 0, 1, 1); sc.op(NAME, 0)
    sc.text('$1：「%，週末也來學校？」'); sc.op(NAME, 11); sc.text('%：「星期六只有半天課嘛。」')
    sc.jif(K_SEEN, EQ, 2, 0, 'game'); sc.text('%：「下午要做什麼呢？」'); sc.goto('end')
    sc.mark('game'); sc.text('%：「上次的卡片遊戲，*我可是偷偷練習過喔！」')
    sc.mark('end'); sc.op(COLOR, 250, 235, 240); sc.op(ADD, 2, 3, 1)
    sc.jif(K_MAIL, GE, 1, 0, 'mail'); sc.goto('bye')
    sc.mark('mail'); sc.text('%：「記得看信喔。」')
    sc.mark('bye'); sc.op(FADE2, 0); sc.op(END)
    e[1].append(scene(sc))
    sc = Script(2500)  # event 5: Sunday with character 2
    sc.op(BGM, 0, 3); sc.op(BG, 0, 2, 0); sc.op(HIDE_DATE, 1); sc.op(SPRITE, 0, 2, 1); sc.op(NAME, 12)
    sc.text('%：「星期天還會遇到你，*真是巧呢。」'); sc.op(INC, 2, 1, 20, 2); sc.op(DEC, 2, 0, 20, 1)
    sc.jif(K_PCT, GE, 50, 0, 'many'); sc.text('%：「……下次，也可以約我。」'); sc.goto('end')
    sc.mark('many'); sc.text('%：「我們已經一起*經歷了好多事呢。」')
    sc.mark('end'); sc.op(HIDE_DATE, 0); sc.op(SE, 0, 1); sc.op(BGM_STOP); sc.op(END)
    e[2].append(scene(sc))
    sc = Script(2600)  # event 6: last night (day 19): credits, trial end, day 20 -> title
    sc.op(FADE2, 1, 0, 0, 0); sc.op(BG, 0, 0, 0); sc.op(SPRITE, 0, 1, 1); sc.op(NAME, 11)
    sc.text('%：「……二十天，*一下子就過去了。」'); sc.text('%：「$1，謝謝你。」')
    sc.op(SAVE_V, 0, 2, 1); sc.op(SPRITE, 0, 1, 2); sc.op(ROLL, 0); sc.op(TRIAL_END); sc.op(DAY, 20); sc.op(END)
    e[1].append(scene(sc, pics=[png(216, 135, (250, 220, 235))]))
    return e


def entity(i, cat, sub, days, first, last, places, mark, name, f4=0, req=99, dep=0):
    """Event record (data.md 6): f0 set 0, f1 flag id = own index, f6 forbidden bit none, f12 0."""
    return struct.pack('>BhBBBhhiiBBihB', 0, i, cat, sub, f4, req, 99, dep, days, first, last, places, 0, mark) + utf(name)


EVENTS = [  # (category, sub index, day mask, first slot, last slot, place mask, marker, name, extras)
    (1, 0, 1 << 1, 1, 1, 1 << 1, 0, '上學路上的邂逅', {}),
    (2, 0, 0b11110, 2, 5, 1 << 1, 1, '教室裡的她', {}),
    (1, 2, 0b11100, 2, 5, 1 << 2, 1, '卡片遊戲', {'req': 0}),
    (2, 2, 0, 0, 7, 1 << 1, 0, '並肩而行', {}),
    (1, 3, 1 << 5, 2, 5, 1 << 4, 1, '星期六的午後', {'f4': 9}),
    (2, 3, 1 << 6, 2, 4, 1 << 2, 0, '星期天的偶遇', {'dep': 1}),
    (1, 4, 1 << 19, 7, 7, 1 << 1, 0, '最後的夜晚', {}),
]


def common():
    # backgrounds 0-2 and 17 (228 x 110), sprites 3-10, icons 11-16, map effects 18-20, strip 21-23, marker 24
    hues = [(240, 150, 170), (150, 170, 240), (160, 220, 150), (240, 200, 120),
            (200, 160, 240), (130, 210, 210), (230, 170, 130), (180, 180, 180)]
    look = {0: (228, 110, (236, 222, 200)), 1: (228, 110, (200, 222, 244)), 2: (228, 110, (214, 236, 204)),
            17: (228, 110, (244, 196, 160)), 21: (200, 49, (250, 200, 220)), 22: (50, 49, (255, 240, 200)),
            23: (50, 49, (220, 240, 255))}
    look.update({i: (80, 136, tuple(v * 3 // 4 for v in hues[i - 3])) for i in range(3, 11)})
    look.update({i: (32, 32, hues[i - 11]) for i in range(11, 17)})
    imgs = [png(*look.get(i, (16, 16, (255, 230, 120)))) for i in range(25)]
    out = u8(len(imgs)) + b''.join(u16(len(p)) + p for p in imgs)
    # sounds 0-20: the ids the menus (13-17, 20) and the scenes (op 11 side 0) play
    out += u8(21) + b''.join(pack_reader('se%d' % i, [MIDI]) for i in range(21))
    out += struct.pack('>h', len(EVENTS)) + b''.join(
        entity(i, c, s, d, f, l, p, m, n, **x) for i, (c, s, d, f, l, p, m, n, x) in enumerate(EVENTS))
    out += bytes(2 if char < 2 else 0 for _ in range(7) for char in range(6) for _ in range(9))
    out += u8(6) + u8(42) + bytes([0, 7]) * (6 * 42)
    out += s32(120) * 8  # face offsets (x << 16 | y) for character slots 1..8
    rows = [(1, 1, 1), (1, 2, 1), (2, 1, 1), (3, 1, 1)]  # SaveFile.table: (kind, number, version)
    out += s32(len(rows)) + b''.join(s32(v) for r in rows for v in r) + s32(0)
    return out


def main():
    os.makedirs(RES, exist_ok=True)
    os.makedirs(SRV, exist_ok=True)
    files = {os.path.join(RES, 'KTG_%s.dat' % k): scene(v) for k, v in stock().items()}
    files.update({os.path.join(SRV, 'e%d.dat' % n): pack(1, ent) for n, ent in events().items()})
    files[os.path.join(SRV, 'w1.dat')] = pack(1, [png(216, 135, (200, 230, 255)), pack_reader('bell', [MIDI])])
    files[os.path.join(SRV, 'v1.dat')] = pack(1, [WAV])
    files[os.path.join(SRV, 'common.dat')] = common()
    for path, data in sorted(files.items()):
        with open(path, 'wb') as f:
            f.write(data)
        print(path, len(data))


if __name__ == '__main__':
    main()
