#!/usr/bin/env python3
"""Writes the resources bundled in the jar into src/main/resources/ (standard library only).

Run from anywhere: python3 tools/gen_bundled.py
Files: fi, key, str.bin, datafolder_help.bin, KTG_r000.dat, KTG_r001.dat, mailParam.dat,
mailText.dat, bgm0.mid .. bgm27.mid. Pictures are blank placeholders, music is silent.
"""
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-22s %7d bytes' % (name, len(data)))


def utf(s):
    # DataOutputStream.writeUTF: u16 length + UTF-8 (the same bytes for BMP text without NUL)
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def em(s):
    # width in full-width characters (ASCII counts half)
    return sum(0.5 if ord(c) < 0x80 else 1 for c in s)


# ---------------------------------------------------------------- app parameters (fi, key)

PARAMS = ['0', '0', '0', '0', '0', 'http://localhost:8765/', '0', '0',
          'http://localhost:8765/index.html', '0']
KEY = b'\x5a\x17\xc3\x08\x71\x9e'


def masked_params():
    text = ''.join('a%d=%s;\n' % (i, v) for i, v in enumerate(PARAMS)).encode('ascii')
    # DialogUtil.unmask subtracts key[i % len(key)] from byte i, so each byte gets it added here.
    return bytes((c + KEY[i % len(KEY)]) & 0xFF for i, c in enumerate(text))


# ---------------------------------------------------------------- str.bin (786 labels)

CHARS = ['綾乃', '一縷', '美彌', '桃香', '沙代', '鈴', '小鷹', '涼', '？？？']  # character index 0..8

MANUAL = [  # options manual, labels 411 + 7 * page; pages 0..25 (586..590 is page 25's top)
    ['【遊戲簡介】', '你是一名高中生。', '在有限的日子裡，', '和身邊的女孩們', '度過校園生活，', '加深彼此的感情。'],
    ['【基本操作】', '方向鍵：移動游標', '確定鍵：決定、翻頁', '左軟鍵：選單、返回', '右軟鍵：各畫面功能'],
    ['【開始遊戲】', '在標題畫面選擇', '「開始遊戲」，', '輸入主角的名字後', '故事就會開始。'],
    ['【繼續遊戲】', '選擇「繼續遊戲」，', '可以讀取存檔，', '從上次的地方繼續。', '有存檔時才會顯示。'],
    ['【一天的流程】', '一天分成早上、', '下課時間、午休、', '放學後等時段。', '每個時段選擇', '要去的地點。'],
    ['【移動】', '用方向鍵選擇地點，', '按確定鍵出發。', '有記號的地點', '可能會發生事件。'],
    ['【事件】', '在地點遇到女孩時', '就會發生事件。', '按確定鍵閱讀', '下一段文字。'],
    ['【選項】', '事件中有時會出現', '選項。用方向鍵選擇', '後按確定鍵決定。', '選擇會影響', '對方的好感度。'],
    ['【選單】', '事件中按左軟鍵', '可以開啟選單，', '變更設定或', '回到標題畫面。'],
    ['【夜晚】', '一天結束後會回到', '自己的房間。', '可以選擇狀態、', '郵件、電話、', '存檔或睡覺。'],
    ['【狀態】', '可以確認每個女孩', '對你的好感度。', '用上下鍵切換，', '按確定鍵結束。'],
    ['【郵件】', '女孩們有時會寄', '郵件給你。', '有新郵件時，', '選單會出現★。'],
    ['【回信】', '讀完郵件後按', '右軟鍵「回信」。', '先選擇語氣，', '再從十五個話題中', '選擇一個。'],
    ['【回信的訣竅】', '合對方心意的回信', '會讓好感度上升。', '不合適的回信', '會讓好感度下降。'],
    ['【生氣】', '女孩生氣的時候，', '暫時收不到', '她寄來的郵件。'],
    ['【電話】', '選單出現★時，', '可能有人打電話來。', '選擇「電話」', '就會發生事件。'],
    ['【存檔】', '在夜晚選擇「存檔」', '可以保存進度。', '存檔位置有三個。'],
    ['【睡覺】', '選擇「睡覺」後', '就會進入下一天。', '畫面會顯示', '剩下的天數。'],
    ['【回憶相簿】', '看過的事件會記錄在', '回憶相簿中，', '可以隨時重溫。'],
    ['【設定】', '音樂音量：調整音量', '震動：開、關', '資料設定：資料類型', '　與下載確認', '操作說明：本說明'],
    ['【資料下載】', '遊戲需要的圖片與', '劇本資料會從', '伺服器下載。', '下載可能產生', '通訊費用。'],
    ['【下載確認】', '「下載確認」為開時，', '每次下載前都會', '顯示確認畫面。'],
    ['【資料類型】', '可以選擇標準或', '高畫質的資料。', '變更後需要', '重新啟動遊戲。'],
    ['【清除紀錄】', '可以清除回憶相簿', '中的所有紀錄。', '清除後無法復原，', '請小心操作。'],
    ['【結束遊戲】', '在選單選擇', '「回到標題」後，', '按手機的結束鍵', '即可結束遊戲。'],
    ['【最後】', '祝你度過', '愉快的校園生活！'],
]

# message screens drawn by drawMessageBox / drawProgress: (first, last, text lines, centred in the range)
SCREENS = [
    (591, 599, ['【通知】', '', '正在確認資料。', '請稍候片刻。']),                       # 6670
    (600, 613, ['【下載失敗】', '', '無法下載資料。', '請確認網路連線', '與設定後再試一次。', '',
                '按「重試」開啟設定，', '按「結束」關閉遊戲。']),                       # 9997 / 9999
    (614, 628, ['【資料確認】', '', '本遊戲需要從伺服器', '下載資料。', '',
                '請先在設定畫面', '選擇資料類型。', '', '按「確認」進入設定。']),         # 9984
    (629, 642, ['【儲存空間】', '', '無法在手機中', '保存遊戲資料。', '請確認剩餘空間。', '',
                '按「重試」再試一次，', '按「結束」關閉遊戲。']),                       # 9990 / 9991
    (662, 666, ['下載資料中…', '請稍候。']),                                          # download progress
    (667, 672, ['【通知】', '通訊已中斷。', '請稍後再試。']),                             # 9989
    (684, 698, ['【通訊錯誤】', '', '無法連線到伺服器。', '請確認訊號狀態。', '',
                '按「重試」再試一次，', '按「結束」關閉遊戲。']),                       # 9992 / 9993
    (699, 710, ['【未允許連線】', '', '本程式未獲得使用', '網路或儲存的許可。', '',
                '請在詢問時選擇允許，', '再按「重試」。', '按「結束」關閉遊戲。']),       # 9995
    (711, 723, ['【下載確認】', '', '接下來需要的資料', '不在手機裡，', '將從伺服器下載。', '',
                '下載可能產生通訊費。', '按「確認」開始下載。']),                       # 9987
    (724, 734, ['【繼續下載】', '', '上次的下載', '尚未完成。', '要繼續下載嗎？', '',
                '是：繼續下載', '否：回到標題畫面']),                                   # 9988
    (735, 743, ['【資料錯誤】', '', '資料不完整', '或已經損毀，', '需要重新下載。', '按「確認」繼續。']),  # 9994
    (744, 752, ['【讀取錯誤】', '', '無法讀取資料。', '', '按「結束」關閉遊戲。']),          # 9996
    (753, 763, ['【資料更新】', '', '伺服器上的資料', '已經更新，', '需要下載新版資料。', '',
                '按「確認」繼續。']),                                                 # 10000
    (764, 771, ['【錯誤】', '', '發生了錯誤。', '按「結束」關閉遊戲。']),                  # 9998
    (772, 785, ['【變更資料類型】', '', '變更資料類型後，', '需要重新啟動遊戲。', '',
                '按「結束」變更設定', '並關閉遊戲。', '按「返回」取消。']),               # 10001
]

ENDING = [  # 18 pages x 5 lines (line 0 = heading), labels 252..341
    ['尾聲', '春天又來了。', '校園裡的櫻花', '再次盛開。'],
    ['回憶', '和大家一起度過的', '每一天，', '都是珍貴的寶物。'],
    ['約定', '「明年也要', '一起看櫻花喔。」'],
    ['登場人物', CHARS[0], CHARS[1], CHARS[2], CHARS[3]],
    ['登場人物', CHARS[4], CHARS[5], CHARS[6], CHARS[7]],
    ['企劃', '製作小組'], ['劇本', '製作小組'], ['角色設計', '製作小組'], ['背景美術', '製作小組'],
    ['音樂', '製作小組'], ['音效', '製作小組'], ['程式', '製作小組'], ['測試', '製作小組'],
    ['翻譯', '製作小組'], ['特別感謝', '所有遊玩的你'], ['製作', '製作小組'],
    ['', '謝謝你的遊玩！'], ['完'],
]


def labels():
    s = [''] * 786

    def put(i, items):
        for k, t in enumerate(items):
            s[i + k] = t

    put(0, ['回想模式', '特別的一天', '最後的日子', '．'])             # loading screen; 3 = dot
    put(8, ['讀取中 ', '％', '請稍候…', '請按確定鍵'])                   # 8-10 loading bar, 11 title prompt
    put(12, ['開始遊戲', '繼續遊戲', '設定', '回憶相簿'])                # title menu; 14 = options header
    put(21, ['地圖', '返回', '要去哪裡好呢？', '用方向鍵選擇地點。'])     # map header, name-entry row 2, map prompt
    # location names 25 + state[62]: 0..9, 24 (evening walk), alternate set 27..32, headers 36 and 51
    put(25, ['自己家', '教室', '圖書室', '走廊', '屋頂', '社團教室', '商店街', '公園', '校門口', '車站前'])
    s[49] = '回家路上'
    put(52, ['自己家', '車站前', '商店街', '公園', '遊樂園', '海邊'])
    s[61] = '自己的房間'
    s[76] = '狀態確認'
    put(80, ['生氣中', '愛情', '友情'])                                   # gauge screen
    # 3-line messages (hintPages): 84 90 93 96 gauge, 225.. night menu and first-day gauge tour
    put(84, ['今天大家的心情', '怎麼樣了呢？', '',
             '按確定鍵看看吧。', '', '',
             '好感度變化中…', '', '',
             '用上下鍵切換，', '按確定鍵結束。', '',
             '明天也要加油喔。', '', ''])
    put(99, ['回憶相簿', '事件一覽', '完成度'] + CHARS[:6] + ['？？？？', '％', '★'])   # 99..110
    put(111, ['收件匣', '郵件內容', '回信', '沒有郵件。', '要回覆這封郵件嗎？', '要寄出這封回信嗎？', '回信已寄出。', '',
              '要用什麼語氣回信？', '要寫什麼話題呢？', '１．', '２．', '３．',
              '語氣：「', '」', '話題：「', '」', '寄給：', '。', '寄出回信後…'])        # 111..130
    # reply result d = 0..6, 0 the best: affection += Tables.offsets[d] (+3 .. -5)
    put(131, ['對方非常高興！', '對方看起來很開心！', '對方似乎有點高興。', '對方回了普通的訊息。',
              '對方的反應很冷淡。', '對方似乎有點失望。', '對方好像很不高興…'])
    put(138, ['這次的回信太棒了！', '關係更近了一點。', '感覺還不錯。', '還算不錯吧。',
              '再想想看吧。', '話題好像不太對。', '下次要多用點心。'])
    put(145, ['早上', '上學', '下課時間', '午休', '下午', '放學後', '傍晚', '晚上', '深夜'])   # weekday times
    put(154, ['早上', '上午', '上午', '中午', '下午', '下午', '傍晚', '晚上', '深夜'])       # Sunday times
    put(163, ['是', '否', '', '', '關', '開', '', '關', '開'])                              # 163..171
    put(172, ['音量設定', '音效', '震動', '自動播放', '資料設定', '操作說明', '官方網站', '回到標題',
              '返回', '完成', '音樂音量', '語音音量', '資料類型', '下載確認', '語音', '清除紀錄',
              '略過圖片', '選擇後快轉'])                                                   # 172 + act
    put(190, ['標準', '高畫質', '＜', '＞', '　', '要回到標題畫面嗎？',
              '要清除回憶相簿的', '所有紀錄嗎？', '', '清除後，紀錄將無法復原。', '紀錄已清除。',
              '加油！', '，加油！', '開始了！', '加油！', '再一下！', '快到了！', '最後衝刺！', '結束！'])  # ..208
    put(210, ['已經儲存了。', '已經讀取了。', '要儲存到這裡嗎？', '要讀取這個存檔嗎？', '儲存', '讀取',
              '請選擇要儲存的位置。', '請選擇要讀取的存檔。'])                           # 210..217
    put(220, ['狀態', '郵件', '電話', '存檔', '睡覺'])                                   # night menu rows
    put(225, ['來看看大家的', '狀況吧。', '',
              '今天也結束了啊。', '睡覺前做點什麼吧。', '',
              '晚上可以確認狀態、', '看郵件或是存檔喔。', '',
              '這裡是狀態畫面，', '可以看到大家對你的', '好感度喔。',
              '長條越長，', '代表對方越喜歡你。', '',
              '用上下鍵可以', '切換要看的人。', '',
              '如果對方生氣了，', '暫時就收不到', '她的郵件喔。',
              '原來如此。', '我會努力的。', '',
              '那就加油吧！', '', ''])                                                     # ..251
    for p, page in enumerate(ENDING):
        put(252 + 5 * p, page)
    put(343, CHARS)                                                                       # 343..351
    put(352, CHARS[:7])                                                                   # '%' name
    put(361, CHARS)                                                                       # speakers 1..9
    put(371, ['老師', '同學', '店員', '學長', '學姐', '社長', '母親', '妹妹', '廣播', '路人',
              '女學生', '男學生', '班長', '學生會長', '保健老師', '校長', '司機', '服務生',
              '小孩', '老奶奶', '警察', '？？？'])                                          # speakers 11..32
    put(393, ['日', '一', '二', '三', '四', '五', '六'])                                 # weekdays
    put(400, ['請決定主角的名字。', '選「名」後按確定鍵', '就可以輸入名字。', '姓', '名', '決定', '輸入名字',
              '', '使用這個名字可以嗎？', '/', '操作說明'])                               # 400..410
    for p, page in enumerate(MANUAL):
        put(411 + 7 * p, page + [''] * (7 - len(page)))
    for first, last, lines in SCREENS:
        n = last - first + 1
        put(first, [''] * ((n - len(lines)) // 2) + lines)
    # checks: 4 stays "", these must not become null, and every label fits the 240-px screen
    assert s[4] == '' and len(s) == 786
    for i in [0, 1, 2, 3, 8, 9, 82, 115, 116, 199, 221, 222, 400, 401, 408] + list(range(145, 163)):
        assert s[i], i
    for i, t in enumerate(s):
        assert em(t) <= 13, (i, t)
    return s


HELP = [  # datafolder_help.bin, shown on first boot
    ['【歡迎】', '感謝你遊玩本遊戲。', '', '這是一款校園戀愛', '模擬遊戲。', '',
     '按左右鍵翻頁，', '按右軟鍵關閉說明。'],
    ['【玩法】', '每天選擇要去的地點，', '和女孩們相遇。', '在事件中做出選擇，', '加深彼此的感情。', '',
     '晚上可以看郵件、', '回信和存檔。'],
    ['【操作】', '方向鍵：選擇', '確定鍵：決定', '左軟鍵：選單', '右軟鍵：各種功能', '',
     '詳細說明請看設定中', '的「操作說明」。'],
    ['【資料下載】', '遊戲需要的資料會從', '伺服器下載。', '下載前會顯示', '確認畫面。', '',
     '接下來請進行', '初次設定。'],
]


def help_file():
    out = bytes([len(HELP)])
    for page in HELP:
        out += bytes([len(page)]) + b''.join(utf(t) for t in page)
    return out


# ---------------------------------------------------------------- pictures

FONT = {  # 3x5 pixel glyphs
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001010010010',
    '8': '111101111101111', '9': '111101111001111', 'A': '010101111101101', 'B': '110101110101110',
    'C': '011100100100011', 'D': '110101101101110', 'E': '111100110100111', 'F': '111100110100100',
    'G': '011100101101011', 'H': '101101111101101', 'I': '111010010010111', 'J': '001001001101010',
    'K': '101101110101101', 'L': '100100100100111', 'M': '101111111101101', 'N': '110101101101101',
    'O': '010101101101010', 'P': '110101110100100',
}


def png(w, h, px):
    """Minimal RGB PNG; px is a list of h rows of w (r, g, b) tuples."""
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in px)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def text(px, x, y, s, colour, scale=2):
    for n, ch in enumerate(s):
        bits = FONT[ch]
        for k in range(15):
            if bits[k] == '1':
                for dy in range(scale):
                    for dx in range(scale):
                        px[y + (k // 3) * scale + dy][x + (n * 4 + k % 3) * scale + dx] = colour


def box(w, h, fill, tag=''):
    """A plain colour with a 1-px dark border and an optional small tag in the corner."""
    edge = tuple(c // 2 for c in fill)
    px = [[edge if x in (0, w - 1) or y in (0, h - 1) else fill for x in range(w)] for y in range(h)]
    if tag:
        text(px, 3, 3, tag, edge, 1 if h < 14 else 2)
    return png(w, h, px)


def glyph_sheet():
    """208x32, 16x16 cells, 13 per row: glyph v at (16*(v%13), 16*(v//13)).
    Row 0 = letters A..M (glyphs 0..12), row 1 = digits 0..9 (glyphs 13..22), then N, O, P (23..25)."""
    white, ink = (255, 255, 255), (255, 45, 126)
    px = [[white] * 208 for _ in range(32)]
    cells = 'ABCDEFGHIJKLM0123456789NOP'
    for v, ch in enumerate(cells):
        text(px, 16 * (v % 13) + 5, 16 * (v // 13) + 3, ch, ink)
    return png(208, 32, px)


def recs(pngs):
    return b''.join(struct.pack('>H', len(p)) + p for p in pngs)


def faces():
    # rec (c-1)*8 + e: character slot c = 1..8, expression e = 0..7 (e = 0 is never drawn)
    hues = [(255, 170, 190), (170, 200, 255), (190, 240, 170), (255, 220, 150),
            (220, 180, 255), (160, 235, 235), (240, 200, 170), (200, 200, 200)]
    body = b'\x01' + recs([box(48, 48, tuple(max(0, v - 12 * e) for v in hues[c]), '%d%d' % (c + 1, e))
                           for c in range(8) for e in range(8)])
    return struct.pack('>i', len(body)) + body


def title_pictures():
    pics = [box(200, 60, (255, 200, 220), '0'),      # 0 logo, centred at (120, 60)
            box(240, 150, (255, 240, 245), '1'),     # 1 title background, centred at (120, 96)
            box(60, 20, (255, 170, 200), '2'),       # 2 slides in at y 90
            box(60, 20, (170, 200, 255), '3'),       # 3 beside it (5 when completion is 100 %)
            box(16, 16, (220, 220, 220), '4'),       # 4 unused
            box(60, 20, (255, 220, 120), '5'),
            box(200, 12, (80, 80, 80), '6'),         # 6 bottom line, bottom-centre at (120, 230)
            box(240, 200, (255, 235, 240), '7'),     # 7 trial-end picture at (0, 40)
            glyph_sheet()]                            # 8 countdown glyphs
    body = b'\x01' + recs(pics)
    return struct.pack('>i', len(body)) + body


# ---------------------------------------------------------------- mail

# Reply words: mailWords[0..2] are the tone rows, mailWords[3 + w] the topic cells.
TONES = ['開心地', '認真地', '隨便地']
WORDS = ['便當', '社團', '考試', '電影', '音樂', '天氣', '動畫', '電腦', '購物', '約會',
         '散步', '讀書', '運動', '料理', '遊戲', '照片', '咖啡', '模型', '禮物', '週末']
# Sender row = character index: 0 = 綾乃 (mail ids 0..6), 6 = 小鷹 (ids 7..26).
# per mail id: (sender, informational, good tone, good word, fair word, bad word)
MAILS = [(0, 0, 0, 10, 5, 2), (0, 0, 0, 1, 10, 7), (0, 0, 1, 11, 5, 9), (0, 0, 0, 19, 1, 14),
         (0, 0, 1, 1, 11, 6), (0, 0, 0, 0, 13, 7), (0, 0, 1, 10, 4, 2)]
REPLY6 = {7: (0, 15, 3, 12), 10: (0, 6, 4, 11), 13: (0, 15, 6, 11), 16: (0, 0, 13, 7),
          19: (0, 12, 10, 11), 22: (1, 7, 8, 12), 25: (0, 16, 8, 12)}
MAILS += [(6, 0) + REPLY6[i] if i in REPLY6 else (6, 1, 0, 0, 0, 0) for i in range(7, 27)]


def message_table():
    src = open(os.path.join(SRC, 'MessageTable.java'), encoding='utf-8').read()
    block = src[src.index('messages = new String[]'):]
    block = block[:block.index('};')]
    lines = [re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), t)
             for t in re.findall(r'"((?:[^"\\]|\\.)*)"', block)]
    assert len(lines) == 176, len(lines)
    starts = [0, 6, 12, 18, 24, 30, 36, 42, 49, 57, 63, 70, 76, 84, 91, 97, 104, 111, 118, 124,
              131, 139, 144, 151, 158, 165, 171, len(lines)]  # GameScreen.getPageOffset
    return [lines[starts[i]:starts[i + 1]] for i in range(27)]


def mail_files():
    bodies = message_table()
    words = TONES + WORDS
    data = struct.pack('>i', len(words)) + b''.join(utf(w) for w in words)
    rows = b''
    bit = {}
    for mid, (sender, info, tone, good, fair, bad) in enumerate(MAILS):
        k = bit[sender] = bit.get(sender, -1) + 1            # delivered-bit index within the sender
        first_day = 1 + (2 * k if sender == 0 else k)
        # (value, weight): a picked value subtracts its weight from the reply's delta, and a lower
        # delta is the better result (11534), so good picks weigh positive
        pairs = [(0, 0)] * 5 if info else [(tone, 1), (2, -1), (3 + good, 2), (3 + fair, 1), (3 + bad, -2)]
        body = bodies[mid]
        assert len(body) <= 15
        offset = len(data)
        data += struct.pack('>i', len(body))
        for line in body:
            b = line.encode('utf-8')[:120]
            data += struct.pack('>i', len(b)) + b                # blank lines get length 0 (not shown)
        cols = [info, 0, 0, k, sender, 100 - k, -1, first_day, 41, -999, 9999] + [v for p in pairs for v in p]
        rows += struct.pack('>21h', *cols) + struct.pack('>i', offset) + struct.pack('>h', len(body))
    return struct.pack('>i', len(MAILS)) + rows, struct.pack('>i', len(data)) + data


# ---------------------------------------------------------------- MIDI

def silent_midi():
    rest = 96 * 4 * 16  # sixteen 4/4 bars at 96 ticks per quarter note
    vlq = bytes([0x80 | (rest >> 7), rest & 0x7F])
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + vlq + b'\xff\x2f\x00'  # tempo 120 bpm, rest, end
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('key', KEY)
    write('fi', masked_params())
    write('str.bin', b''.join(utf(t) for t in labels()))
    write('datafolder_help.bin', help_file())
    write('KTG_r000.dat', faces())
    write('KTG_r001.dat', title_pictures())
    param, text_ = mail_files()
    write('mailParam.dat', param)
    write('mailText.dat', text_)
    mid = silent_midi()
    for n in range(28):
        write('bgm%d.mid' % n, mid)


if __name__ == '__main__':
    main()
