import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's data (desktop tool, not game code). Run from the repository root:
 *   mkdir -p /tmp/gen && javac -d /tmp/gen tools/gen/*.java && java -cp /tmp/gen GenData
 * It writes into src/main/resources, in the formats the loaders read:
 *   /st.dat   texts (ScreenRenderer.loadDataChunks)       /t.dat  30 quests (GameMain.loadTextTable)
 *   /g.dat    items: type and effects (buildItemTables)  /gs.dat items: price, icon, name, description
 *   /p.dat    64 monster sections (loadSectionTable; header layout of Monster.initStats)
 *   /sc/s0.dat, /sc/s20.dat  the two stages with their scripts (loadStageData, runScript, runTriggerScript)
 * and then GenArt: images, sprite sets, maps, and the stages' silent music.
 * In the texts '|' stands for character 4, the line break.
 */
public class GenData {
    static String out;

    public static void main(String[] args) throws IOException {
        out = args.length > 0 ? args[0] : "src/main/resources";
        texts();
        quests();
        items();
        sections();
        town().write();
        wilds().write();
        GenArt.run(out);
        GenArt.writeMidi(out, 1);
        GenArt.writeMidi(out, 2);
    }

    // ---------------------------------------------------------------- texts

    /**
     * /st.dat: short count, then per chunk a short length in characters and the UTF-16BE text.
     * The comment of each names where the code draws it.
     */
    static void texts() throws IOException {
        String[] t = new String[188];
        t[0] = "返回";                   // right soft key, last "cancel" entry of sub menus
        t[1] = "【操作】|方向键或2、4、6、8键：行走|5键或确认键：攻击；在城镇中交谈"
                + "|1、3、7、9、0、#键：快捷物品|左软键：系统菜单|右软键：游戏菜单"
                + "|【游戏菜单】|状态：人物属性与伙伴|物品：使用、装备、出售、强化"
                + "|伙伴：召唤伙伴，伙伴升级|任务：任务记录|商城：购买物品"
                + "|【战斗】|靠近怪物按5键攻击。击败怪物获得经验、|金钱和物品，经验满后等级提升。"
                + "|生命耗尽时可花费金钱原地复活。|【存档】|在系统菜单中保存和载入进度。";
        t[2] = "本版本的美术与音乐均为|占位素材。||计费服务为替身，|任何购买都不会成功，|也不会产生费用。||版本：1.0";
        t[3] = "相传青石镇东边的荒原上，|盘踞着一只妖王。||近来妖气越来越重，|妖兽常常闯进小镇。||一位少年来到青石镇，|他的旅程就从这里开始……";
        t[4] = "按任意键继续";             // blinking title prompt
        t[6] = "生命";
        t[7] = "\u0005/\u0005";         // separator: the code copies 3 characters; the markers (5) are not drawn
        t[8] = "<";
        t[9] = ">";
        t[13] = "是";                    // left soft key of yes/no screens (one character)
        t[14] = "否";                    // right soft key (one character at x 305)
        t[15] = "金钱";                  // after the revive price
        t[16] = "是否开启声音？";
        t[17] = "请稍候";                 // splash (3 characters at x 142)
        t[18] = "等级";
        t[20] = "获得";                  // prefix of item and money messages
        t[21] = "金钱";                  // after the money (2 characters used)
        t[22] = "升级";
        t[23] = "★";                     // prefix of the system messages below (drawn in bgColors)
        t[24] = "保存失败";
        t[25] = "保存成功";
        t[26] = "数量";
        t[27] = "确定";
        t[28] = "解除";
        t[29] = "出售";
        t[30] = "强化";
        t[31] = "保存进度？";
        t[32] = "返回主菜单？";
        t[33] = "使用";
        t[35] = "请先激活该伙伴";
        t[36] = "已无法再强化";
        t[37] = "\u0000";                // prefix of dialogue and quest texts: rich-text colour 0
        t[38] = "购买";
        t[39] = "没有存档";               // slot list when nothing is saved
        t[40] = "攻击";
        t[41] = "防御";
        t[42] = "经验";
        t[43] = "？？？";                 // quest not yet known
        t[46] = "不可出售";
        t[47] = "背包已满";
        t[48] = "价格";
        t[50] = "总价";
        t[51] = "提　示";                // header of notice pages
        t[52] = "尚未接到此任务";
        t[53] = "商店";
        t[54] = "等级提升至";             // "等级提升至" <n> "级"
        t[55] = "级　";                  // also "<n>级　<stage>" in the slot list
        t[57] = "关于游戏";               // title of the scrolling text (chunk 2)
        t[58] = "状态";                  // 58..62 in-game menu
        t[59] = "物品";
        t[60] = "伙伴";
        t[61] = "任务";
        t[62] = "商城";
        String[] companions = {"灵狐", "石熊", "飞鹰", "水灵"};
        String[] about = {"灵巧的狐妖，|出手迅捷。", "山中的石熊，|力大无穷。", "天上的神鹰，|目光锐利。", "湖中的精灵，|善用法术。"};
        for (int i = 0; i < 4; i++) {
            t[63 + i] = companions[i].charAt(0) + "|" + companions[i].charAt(1); // upright beside the banner
            t[67 + i] = about[i];
            t[124 + i] = companions[i];
        }
        t[71] = "保存进度";               // 71..75 system menu
        t[72] = "游戏设置";               // also the options title
        t[73] = "载入游戏";               // also the loading bars' title
        t[74] = "游戏帮助";               // also the title of the help pages (chunk 1)
        t[75] = "返回菜单";
        t[78] = "首领";
        t[79] = "Lv";
        t[81] = "★背包已满，物品丢失了";
        t[89] = "★物品还不能使用";
        t[90] = "★没有这种物品";
        t[92] = "开启此功能需要付费";      // 92..96 the purchase prompt
        t[93] = "资费：2元";
        t[94] = "（不含通信费）";
        t[95] = "是否确认购买？";
        t[96] = "确定";
        t[103] = "伙伴会跟随你一起冒险，|可在伙伴菜单中召唤。";
        t[107] = "已达最高等级";
        t[108] = "法力";
        t[112] = "是否原地复活？需花费";
        t[113] = "激活";
        t[114] = "卖出价";
        t[115] = "（已满级）";
        t[119] = "购买失败||计费服务不可用||按任意键返回";
        t[120] = "游戏结束";
        t[121] = "妖王伏诛，|青石镇重归安宁。||感谢游玩";
        t[122] = "介绍";
        t[123] = "召唤";
        t[179] = "您的金钱不足，";
        t[180] = "是否购买金钱？";
        t[181] = "音乐：开";              // the four option rows
        t[183] = "音乐：关";
        t[185] = "继续游戏";
        t[187] = "返回";
        Bytes b = new Bytes();
        b.s(t.length);
        for (String s : t) {
            b.text(s == null ? "" : s);
        }
        b.save("/st.dat");
    }

    /** /t.dat: 30 (title, body) pairs; quest q's state is GameMain's two-bit entry q (script op 10). */
    static final int Q_VISIT = 0, Q_BOSS = 1, Q_CHEST = 2, Q_FOX = 3;

    static void quests() throws IOException {
        String[][] q = {
            {"初到青石镇", "到青石镇找村长谈谈。"},
            {"讨伐妖王", "妖王盘踞在镇东荒原深处。消灭妖王，把妖王之角交给村长。"},
            {"荒原宝箱", "传说荒原东南角藏着一个宝箱，去找找看。"},
            {"灵狐", "你在荒原救下了灵狐，它成了你的伙伴。"},
        };
        Bytes b = new Bytes();
        for (int i = 0; i < 30; i++) {
            b.text(i < q.length ? q[i][0] : "任务" + (i + 1));
            b.text(i < q.length ? q[i][1] : "（本版本未开放）");
        }
        b.save("/t.dat");
    }

    // ---------------------------------------------------------------- items

    /** Item types (/g.dat). 9: special, sold in the bag, used only by the quick keys. */
    static final int USE = 0, KEY = 1, LOOT = 2, ARMOUR = 3, HELMET = 4, WEAPON = 5, RING = 6, BOOTS = 7,
            CHARM = 8, SPECIAL = 9;
    /** Hero stats an effect names; BUFF, FROST and GUARD only through Hero.useQuickItem. */
    static final int HP = 1, ATTACK = 2, DEFENCE = 3, ATTACK_BONUS = 7, MAX_HP = 9, MP = 13, MAX_MP = 14,
            BUFF = 16, FROST = 17, GUARD = 18;
    static final Item[] ITEMS = new Item[195];

    record Item(int type, String name, String desc, int price, int[] effects, int[] weapon) {}

    /** effects: (stat, amount) pairs. price: shop price; the bag sells for a tenth. */
    static void item(int id, int type, String name, String desc, int price, int... effects) {
        ITEMS[id] = new Item(type, name, desc, price, effects, null);
    }

    /**
     * A weapon (type 5, equipment slot 2): attack bonus, the price in hundreds of "强化" (which
     * turns it into item id + 1; 0 = can't), the hero's body and weapon sprite sets it sets, skill ids.
     */
    static void weapon(int id, String name, int price, int attack, int upgrade, int body, int arm, int... skills) {
        ITEMS[id] = new Item(WEAPON, name, "攻击+" + attack, price, new int[] {ATTACK_BONUS, attack},
                concat(new int[] {upgrade, body, arm + 1, 0}, skills));
    }

    static void items() throws IOException {
        item(0, USE, "草药", "恢复50点生命", 30, HP, 50);
        item(1, USE, "金疮药", "恢复150点生命", 80, HP, 150);
        item(2, USE, "人参", "恢复400点生命", 200, HP, 400);
        item(3, USE, "清心散", "恢复30点法力", 40, MP, 30);
        item(4, USE, "灵芝", "恢复100点法力", 120, MP, 100);
        item(5, USE, "雪莲", "恢复300点法力", 300, MP, 300);
        item(6, USE, "大力丸", "攻击永久+1", 500, ATTACK, 1);
        item(7, USE, "铁骨丹", "防御永久+1", 500, DEFENCE, 1);
        item(8, USE, "寿元果", "生命上限+20", 800, MAX_HP, 20);
        item(9, USE, "聚灵果", "法力上限+10", 800, MAX_MP, 10);
        item(10, LOOT, "兽皮", "可以卖钱的兽皮", 40);
        item(11, LOOT, "狼牙", "可以卖钱的狼牙", 60);
        item(12, LOOT, "妖丹", "妖兽体内的内丹|能卖个好价钱", 150);
        item(15, KEY, "通行令", "出镇用的令牌", 0);
        item(16, KEY, "妖王之角", "讨伐妖王的证明", 0);
        item(19, ARMOUR, "布衣", "防御+2", 100, DEFENCE, 2);
        item(28, HELMET, "头巾", "生命上限+10", 100, MAX_HP, 10);
        item(32, HELMET, "铁盔", "生命上限+30|法力上限+5", 600, MAX_HP, 30, MAX_MP, 5);
        weapon(41, "木剑", 150, 2, 5, 60, 62, 1);
        weapon(42, "铁剑", 600, 5, 15, 60, 63, 1, 2);
        weapon(43, "钢剑", 1500, 9, 30, 60, 64, 1, 2);
        weapon(44, "灵剑", 3000, 14, 0, 60, 65, 1, 2, 3);
        item(49, RING, "铜戒", "防御+1|生命上限+10", 200, DEFENCE, 1, MAX_HP, 10);
        item(50, RING, "银戒", "防御+2|生命上限+20", 400, DEFENCE, 2, MAX_HP, 20);
        item(58, BOOTS, "草鞋", "防御+1", 80, DEFENCE, 1);
        item(75, CHARM, "护身符", "防御+2|生命上限+30", 700, DEFENCE, 2, MAX_HP, 30);
        weapon(89, "紫电剑", 2000, 12, 0, 60, 66, 4);  // ids 89.. need activating (a purchase, Hero.canLearn)
        item(131, ARMOUR, "铁甲", "防御+6|法力上限+5", 900, DEFENCE, 6, MAX_MP, 5);
        item(138, BOOTS, "皮靴", "防御+3|生命上限+15", 500, DEFENCE, 3, MAX_HP, 15);
        item(143, CHARM, "玉佩", "防御+4|生命上限+50", 1500, DEFENCE, 4, MAX_HP, 50);
        item(159, ARMOUR, "锁子甲", "防御+10|法力上限+10", 2000, DEFENCE, 10, MAX_MP, 10);
        item(161, HELMET, "金盔", "生命上限+80|法力上限+10", 2000, MAX_HP, 80, MAX_MP, 10);
        item(164, RING, "金戒", "防御+4|生命上限+40", 1200, DEFENCE, 4, MAX_HP, 40);
        item(175, USE, "大还丹", "恢复999点生命", 600, HP, 999);
        item(180, USE, "九转丹", "恢复999点法力", 600, MP, 999);
        item(185, SPECIAL, "夜明珠", "珍贵的宝珠|可以卖个高价", 3000);
        // quick items 189..194 (keys 1, 3, 7, 9, 0, #)
        item(189, USE, "小还丹", "恢复100点生命|快捷键1", 50, HP, 100);
        item(190, USE, "小灵丹", "恢复50点法力|快捷键3", 50, MP, 50);
        item(191, USE, "大补丹", "恢复300点生命|快捷键7", 150, HP, 300);
        item(192, SPECIAL, "金刚符", "一段时间内伤害减半|快捷键9", 200, BUFF, 300);
        item(193, SPECIAL, "寒冰符", "冰霜攻击周围的怪物|快捷键0", 300, FROST, 200);
        item(194, SPECIAL, "护体符", "一段时间内不受伤害|快捷键#", 300, GUARD, 150);
        for (int id = 0; id < ITEMS.length; id++) {
            if (ITEMS[id] == null) {
                item(id, LOOT, "碎石", "没什么用的碎石", 10);  // ids nothing names
            }
        }
        // /g.dat: count, then per item: type, (type 5: extra count), effect count, effects (stat, short),
        // (type 5: upgrade price/100, body set, weapon set + 1, 0, the skills; their count is the extra count)
        Bytes g = new Bytes();
        // /gs.dat: count, then per item: short price, icon, name, description (ends with character 6)
        Bytes gs = new Bytes();
        g.b(ITEMS.length);
        gs.b(ITEMS.length);
        for (int id = 0; id < ITEMS.length; id++) {
            Item it = ITEMS[id];
            g.b(it.type());
            if (it.type() == WEAPON) {
                g.b(it.weapon().length - 4);
            }
            g.b(it.effects().length / 2);
            for (int k = 0; k < it.effects().length; k += 2) {
                g.b(it.effects()[k]).s(it.effects()[k + 1]);
            }
            if (it.type() == WEAPON) {
                for (int v : it.weapon()) {
                    g.b(v);
                }
            }
            gs.s(it.price()).b(it.name().equals("碎石") ? 127 : id % 128);
            gs.text(it.name()).text(it.desc() + "\u0006");
        }
        g.save("/g.dat");
        gs.save("/gs.dat");
    }

    // ---------------------------------------------------------------- monsters

    /**
     * /p.dat: 64 sections of 28 header bytes, a count, and count drops (short a, short b, byte c):
     * an item drop (chance %, item id, count) or money (chance %, amount, -1). Header as
     * Monster.initStats reads it; stats at level L = base + perLevel * L.
     */
    static void sections() throws IOException {
        int[][] header = new int[64][], drops = new int[64][];
        //                      set half  hp +lv  atk +lv  def +lv  exp +lv  speed sight reach strike
        header[1] = new int[] {10, 6,    30, 8,   8, 2,    2, 1,    20, 5,   1,    80,   4,    30};  // wolf
        header[2] = new int[] {11, 6,    45, 10,  11, 3,   3, 1,    40, 10,  1,    100,  6,    40};  // tree spirit
        header[3] = new int[] {12, 8,    100, 15, 12, 2,   2, 1,    150, 50, 1,    160,  6,    45};  // demon king
        //                      chance item count
        drops[1] = new int[] {60, 10, 1,   40, 11, 1,   30, 0, 1,   100, 15, -1};  // 兽皮, 狼牙, 草药, 15 money
        drops[2] = new int[] {50, 12, 1,   30, 3, 1,   100, 30, -1};              // 妖丹, 清心散, 30 money
        drops[3] = new int[] {100, 16, 1,   100, 2, 1,   100, 300, -1};           // 妖王之角, 人参, 300 money
        Bytes b = new Bytes();
        for (int s = 0; s < 64; s++) {
            int[] h = header[s] == null ? new int[14] : header[s];
            b.b(h[0]).b(h[1]).s(h[2]).b(h[3]).s(h[4]).b(h[5]).s(h[6]).b(h[7]).s(h[8]).b(h[9]);
            b.b(h[10]).b(h[11]).b(h[12]).b(h[13]);
            for (int k = 18; k < 28; k++) {
                b.b(0);
            }
            int[] d = drops[s] == null ? new int[0] : drops[s];
            b.b(d.length / 3);
            for (int k = 0; k < d.length; k += 3) {
                b.s(d[k]).s(d[k + 1]).b(d[k + 2]);
            }
        }
        b.save("/p.dat");
    }

    // ---------------------------------------------------------------- scripts

    /** Main script ops (GameMain.runScript). */
    static final int HERO = 0, MONSTER = 1, FOCUS = 2, STATE = 3, PLACE = 4, PROP = 5, ALLOC = 6,
            CHAPTER = 7, PAGES = 8, ZONE = 9, QUEST = 10, SET_POS = 12, SET_STATE = 13, PLAYER = 15,
            CENTRE_MSG = 16, FLAG = 17, GIVE = 18, TAKE = 19, SCENE_PAGES = 20, SHOP = 21, BOSS = 22,
            NOTICE = 23, SHAKE = 24, EXP = 27, COMPANION = 28, TRIGGERS = 29, IF_YES = 31, JUMP = 32,
            PAUSE = 34, IF_QUEST = 35, IF_FLAG = 36, PROP_MODE = 37, EFFECT = 38, SET_CURRENT = 39,
            CHEST = 41, IF_PASS = 43, PAN = 45, PROGRESS = 47, IF_HAS = 48, FIREWORKS = 50, EFFECTS_OFF = 51;
    // PAGES: dialogue, then play; SCENE_PAGES: dialogue, then the script goes on; NOTICE: a page
    // (kind 0 "提示" -> play, 5 yes/no -> script (IF_YES), 6 "提示" -> script); IF_PASS: holds item 15
    // (takes it); GIVE/TAKE: (count, page index) of an item, or (0, money)

    /** Trigger script ops (GameMain.runTriggerScript). A condition jumps to the main script. */
    static final int T_NEAR = 0, T_TALK = 4, T_WAIT_IDLE = 5, T_WALK_TO = 7, T_START = 8, T_TIMER = 9,
            T_FOLLOW = 10, T_SPAWN_AT = 11, T_SPAWN_FLY = 12, T_BEHAVIOUR = 13, T_TARGET = 15,
            T_WAIT_TIMER = 16, T_UNLESS_STATE_11 = 17, T_RANDOM = 19, T_GOTO = 21, T_SPEED = 22,
            T_SPAWN_FLY_FROM = 26, T_REMOVE = 27, T_ADD = 28, T_UNLESS_OPENED = 29, T_ZONE = 31, T_END = 255;
    // T_UNLESS_STATE_11, T_UNLESS_OPENED, T_RANDOM skip the next n bytes (skip(n)) when the test
    // fails. State 11 is a dead monster; the chest and the fox are placed in state 11 as a
    // "not yet handled" mark that their handlers clear.

    /** Game states for STATE. */
    static final int PLAY = 1, CUTSCENE = 2, SHOP_MENU = 42, END_OF_GAME = 66, COMPANIONS = 104;
    static final int LEFT = 0, DOWN = 1, RIGHT = 2, UP = 3;
    /**
     * Dialogue portraits (speaker byte of PAGES, SCENE_PAGES: (set - 93) * 16 + animation, 255 none),
     * followed by the side byte: 0 left, 1 right.
     */
    static final int ELDER = 0x00, HERO_FACE = 0x10, KING = 0x20, FOX_FACE = 0x30, MERCHANT = 0x40, NONE = 0xff;

    /** Event flags (script ops 17, 36). */
    static final int F_GATE_OPEN = 0, F_FROM_WILDS = 1;

    /** Foot point of an actor standing on tile (tx, ty). */
    static int x(int tx) {
        return tx * 16 + 8;
    }

    static int y(int ty) {
        return ty * 16 + 12;
    }

    /**
     * Chapter 0, the town (peaceful: talk, no fighting). The hero starts at tile (4, 11), or at
     * (25, 12) by the east gate when he comes back from the wilds. The elder stands at (14, 11),
     * the merchant at (20, 13). The gate zone (27..28, 11..13) leads to chapter 20 once the
     * pass is handed over.
     */
    static Stage town() {
        Stage s = new Stage(0, "青石镇");
        s.world = 0;
        s.music = 1;
        s.ambient = 1;                  // dusk
        s.peaceful = true;
        s.resources = new int[] {30, 31};
        s.pages = new int[] {15, 16, 41, 50, 189};
        final int hero = 0, elder = 1, merchant = 2, gate = 0;
        Code m = s.main, t = s.trig;
        m.op(ALLOC, 3, 1);
        m.op(HERO, hero);
        m.op(IF_FLAG, F_FROM_WILDS, 1, "atGate");
        m.op(PLACE, w(x(4)), w(y(11)), 0, RIGHT);
        m.op(JUMP, "placed");
        m.label("atGate");
        m.op(PLACE, w(x(25)), w(y(12)), 0, LEFT);
        m.label("placed");
        m.op(PROP, elder, 0, 30);
        m.op(PLACE, w(x(14)), w(y(11)), 0, LEFT);
        m.op(PROP_MODE, elder, 1);
        m.op(PROP, merchant, 0, 31);
        m.op(PLACE, w(x(20)), w(y(13)), 0, LEFT);
        m.op(PROP_MODE, merchant, 1);
        m.op(ZONE, w(432), w(176), w(32), w(48), w(0), 0, 0, 0);
        m.op(TRIGGERS, "watch");
        m.op(FOCUS, hero);
        m.op(IF_QUEST, Q_VISIT, 0, "firstVisit");
        m.op(STATE, PLAY);

        m.label("firstVisit");
        m.op(QUEST, Q_VISIT, 1);
        m.op(SCENE_PAGES, s.text("青石镇，一个宁静的小镇。|近来镇外荒原上妖气冲天，|村长正在四处寻找勇士。"), NONE, 0);
        m.op(NOTICE, s.text("方向键行走，5键与人交谈。|右软键：游戏菜单|左软键：系统菜单（保存、设置）|镇东的城门通往荒原。"), 6);
        m.op(CENTRE_MSG, s.text("去见村长"));
        m.op(STATE, PLAY);

        m.label("elder");
        m.op(IF_QUEST, Q_BOSS, 1, "remind");
        m.op(IF_QUEST, Q_BOSS, 2, "report");
        m.op(IF_QUEST, Q_BOSS, 3, "thanks");
        m.op(SCENE_PAGES, s.text("村长：年轻人，你来得正好。|镇东荒原上出了一只妖王，|手下的妖兽常来骚扰小镇。"), ELDER, 0);
        m.op(NOTICE, s.text("你愿意替小镇讨伐妖王吗？"), 5);
        m.op(IF_YES, "accept");
        m.op(PAGES, s.text("村长：唉，等你想好了再来找我吧。"), ELDER, 0);
        m.label("accept");
        m.op(QUEST, Q_VISIT, 3);
        m.op(QUEST, Q_BOSS, 1);
        m.op(GIVE, 1, w(s.page(15)));
        m.op(GIVE, 1, w(s.page(41)));
        m.op(GIVE, 3, w(s.page(189)));
        m.op(GIVE, 0, w(200));
        m.op(CENTRE_MSG, s.text("获得通行令"));
        m.op(PAGES, s.text("村长：好！这是出镇的通行令，|还有木剑、小还丹和二百金钱。|妖王就在镇东荒原深处，|千万小心！"), ELDER, 0);
        m.label("remind");
        m.op(PAGES, s.text("村长：妖王就在镇东荒原深处。|出了城门一直往东走。"), ELDER, 0);
        m.label("report");
        m.op(IF_HAS, 16, "horn");       // he takes the demon king's horn, if the hero still has it
        m.op(JUMP, "reward");
        m.label("horn");
        m.op(TAKE, 1, s.page(16));
        m.label("reward");
        m.op(QUEST, Q_BOSS, 3);
        m.op(EXP, 2);
        m.op(GIVE, 0, w(1000));
        m.op(GIVE, 1, w(s.page(50)));
        m.op(PROGRESS, 1);
        m.op(SCENE_PAGES, s.text("村长：你果真除掉了妖王！|这是全镇的一点心意，请收下。"), ELDER, 0);
        m.op(NOTICE, s.text("任务完成：讨伐妖王|获得经验200|获得金钱1000|获得银戒"), 6);
        m.label("ending");
        m.op(NOTICE, s.text("小镇恢复了平静。|是否观看结局？"), 5);
        m.op(IF_YES, "theEnd");
        m.op(STATE, PLAY);
        m.label("theEnd");
        m.op(STATE, END_OF_GAME);
        m.op(STATE, PLAY);
        m.label("thanks");
        m.op(SCENE_PAGES, s.text("村长：多亏了你，小镇又恢复了平静。"), ELDER, 0);
        m.op(JUMP, "ending");

        m.label("merchant");
        m.op(SCENE_PAGES, s.text("商人：客官，看看需要些什么？"), MERCHANT, 0);
        m.op(SHOP, 12, 0, 1, 3, 41, 58, 89, 189, 190, 191, 192, 193, 194);  // ids ascending
        m.op(STATE, SHOP_MENU);

        m.label("gate");
        m.op(IF_FLAG, F_GATE_OPEN, 1, "out");
        m.op(IF_PASS, "open");
        m.op(SET_POS, hero, w(x(25)), w(y(12)));
        m.op(SCENE_PAGES, s.text("城门紧闭。没有通行令，|守卫不让出镇。"), NONE, 0);  // stops the walk into the gate
        m.op(STATE, PLAY);
        m.label("open");
        m.op(FLAG, F_GATE_OPEN, 1);
        m.op(SCENE_PAGES, s.text("你交出了通行令，城门缓缓打开。"), NONE, 0);
        m.label("out");
        m.op(CHAPTER, 20);

        t.label("watch");
        t.op(T_TALK, elder, "elder");
        t.op(T_TALK, merchant, "merchant");
        t.op(T_ZONE, gate, "gate");
        t.op(T_END);
        return s;
    }

    /**
     * Chapter 20, the wilds (fighting; TileMap rains here). The hero comes in at tile (4, 15) by
     * the west gate, whose zone (1..2, 14..16) leads back to the town. Wolves at (16, 12) and
     * (19, 15), a big wolf at (21, 13), a tree spirit at (33, 25) guarding the chest at (35, 25);
     * the fox, trapped at (8, 12), joins as a companion when the hero comes near. Entering the
     * zone (27..38, 9..17) wakes the demon king at (32, 13): a cutscene, then the fight, in which
     * the trigger script walks him to the hero, makes him follow and chase, and throws fire
     * from him at the hero. His death: fireworks, rewards, and the quest goes back to the elder.
     */
    static Stage wilds() {
        Stage s = new Stage(20, "东荒原");
        s.world = 20;
        s.music = 2;
        s.effects = 70;                 // CharacterList set: the fire and auras below
        s.background = 1;               // mist
        s.resources = new int[] {40, 58, 70, 119};
        s.pages = new int[] {0, 2, 3, 10, 11, 12, 16, 42, 189};
        // monster types = entries: (level, p.dat section, behaviour 0 normal / 1 stand)
        s.sections = new int[][] {{0, 1, 0}, {1, 2, 0}, {3, 3, 1}, {2, 1, 0}};
        final int WOLF = 0, SPIRIT = 1, KING_TYPE = 2, BIG_WOLF = 3;
        final int hero = 0, chest = 5, fox = 6, king = 7, companion = 8, gate = 0, lair = 1;
        final int FIRE = 2, AURA = 1, FLAME_ID = 1;
        Code m = s.main, t = s.trig;
        m.op(ALLOC, 9, 2);
        m.op(PLAYER, hero);
        m.op(PLACE, w(x(4)), w(y(15)), 0, RIGHT);
        int[][] monsters = {{16, 12, WOLF}, {19, 15, WOLF}, {21, 13, BIG_WOLF}, {33, 25, SPIRIT}};
        for (int i = 0; i < monsters.length; i++) {
            m.op(MONSTER, 1 + i);
            m.op(PLACE, w(x(monsters[i][0])), w(y(monsters[i][1])), 0, monsters[i][2] * 8 + LEFT);
        }
        // chest stats: money, three (page, count) pairs, unused, hidden, sprite set
        m.op(IF_QUEST, Q_CHEST, 3, "looted");
        m.op(CHEST, chest, 0, w(300), w(s.page(189)), w(3), w(s.page(0)), w(3), w(s.page(42)), w(1),
                w(0), w(0), w(40));
        m.op(PLACE, w(x(35)), w(y(25)), 11, DOWN);
        m.op(JUMP, "fox");
        m.label("looted");
        m.op(CHEST, chest, 0, w(0), w(0), w(0), w(0), w(0), w(0), w(0), w(0), w(1), w(40));
        m.op(PLACE, w(x(35)), w(y(25)), 50, DOWN);
        m.label("fox");
        m.op(PROP, fox, 0, 119);
        m.op(IF_QUEST, Q_FOX, 3, "foxGone");
        m.op(PLACE, w(x(8)), w(y(12)), 11, DOWN);
        m.op(JUMP, "zones");
        m.label("foxGone");
        m.op(PLACE, w(x(8)), w(y(12)), 51, DOWN);
        m.label("zones");
        m.op(ZONE, w(16), w(224), w(32), w(48), w(0), 0, 0, 0);
        m.op(ZONE, w(432), w(144), w(192), w(144), w(13 << 8 | 32), 0, 0, 0);  // pans to tile (32, 13)
        m.op(FOCUS, hero);
        m.op(IF_QUEST, Q_BOSS, 2, "kingGone");
        m.op(IF_QUEST, Q_BOSS, 3, "kingGone");
        m.op(BOSS, king, KING_TYPE, w(3), w(x(32)), w(y(13)));
        m.op(TRIGGERS, "watch");
        m.op(IF_QUEST, Q_CHEST, 0, "firstVisit");
        m.op(STATE, PLAY);
        m.label("firstVisit");
        m.op(QUEST, Q_CHEST, 1);
        m.op(SCENE_PAGES, s.text("好重的妖气……|听说荒原里还藏着一个宝箱。"), HERO_FACE, 1);
        m.op(STATE, PLAY);
        m.label("kingGone");
        m.op(TRIGGERS, "calm");
        m.op(STATE, PLAY);

        m.label("foxMet");
        m.op(SET_STATE, fox, 0);
        m.op(SCENE_PAGES, s.text("灵狐：救命……|我被妖气困住了，动弹不得。"), FOX_FACE, 0);
        m.op(EFFECT, fox, 0);
        m.op(SCENE_PAGES, s.text("灵狐：多谢相救！|从今以后，我就跟着你吧。"), FOX_FACE, 0);
        m.op(SET_STATE, fox, 51);
        m.op(COMPANION, companion, 119);
        m.op(QUEST, Q_FOX, 3);
        m.op(STATE, COMPANIONS);
        m.op(STATE, PLAY);

        m.label("chestOpened");
        m.op(SET_STATE, chest, 0);
        m.op(QUEST, Q_CHEST, 3);
        m.op(CENTRE_MSG, s.text("任务完成"));
        m.op(STATE, PLAY);

        m.label("kingWakes");
        m.op(TRIGGERS, "fight");
        m.op(SHAKE, -20);
        m.op(SET_STATE, king, 0);
        m.op(PAN, lair);
        m.op(PAUSE, w(40));
        m.op(STATE, CUTSCENE);
        m.op(SCENE_PAGES, s.text("妖王：何人擅闯本王的领地！"), KING, 0);
        m.op(SCENE_PAGES, s.text("妖孽，今天就是你的死期！"), HERO_FACE, 1);
        m.op(SET_CURRENT, hero);
        m.op(FOCUS, hero);
        m.op(STATE, PLAY);

        m.label("kingDead");
        m.op(FIREWORKS);
        m.op(EXP, 3);
        m.op(GIVE, 0, w(500));
        m.op(GIVE, 2, w(s.page(2)));
        m.op(QUEST, Q_BOSS, 2);
        m.op(TRIGGERS, "after");
        m.op(NOTICE, s.text("妖王被消灭了！|获得经验300|获得金钱500|获得人参×2"), 6);
        m.op(SCENE_PAGES, s.text("妖王已除，快回镇上|向村长复命吧。"), HERO_FACE, 1);
        m.op(STATE, PLAY);
        m.label("skyClears");
        m.op(EFFECTS_OFF);
        m.op(TRIGGERS, "calm");
        m.op(STATE, PLAY);

        m.label("goBack");
        m.op(FLAG, F_FROM_WILDS, 1);
        m.op(CHAPTER, 0);

        // checks of every phase: the gate back, the fox, the chest just opened
        Runnable common = () -> {
            t.op(T_ZONE, gate, "goBack");
            t.op(T_UNLESS_STATE_11, fox, skip(4));
            t.op(T_NEAR, fox, "foxMet");
            t.op(T_UNLESS_OPENED, chest, skip(6));
            t.op(T_UNLESS_STATE_11, chest, skip(3));
            t.op(T_GOTO, "chestOpened");
        };
        t.label("watch");                // before the king wakes
        common.run();
        t.op(T_ZONE, lair, "kingWakes");
        t.op(T_END);

        t.label("fight");                // once: the king walks at the hero, an aura, a fire on his seat
        t.op(T_BEHAVIOUR, king, 1);
        t.op(T_SPEED, king, 2);
        t.op(T_WALK_TO, king, 2, hero);
        t.op(T_SPAWN_AT, AURA, 10, w(0), king);
        t.op(T_ADD, FLAME_ID, FIRE, 32, 12);
        t.op(T_START, "closing");
        t.label("closing");              // until the walk ends; then he follows the hero a while
        common.run();
        t.op(T_UNLESS_STATE_11, king, skip(3));
        t.op(T_GOTO, "kingDead");
        t.op(T_WAIT_IDLE, king);
        t.op(T_FOLLOW, king, hero, 28, 90);
        t.op(T_BEHAVIOUR, king, 2);
        t.op(T_TARGET, king, hero);
        t.op(T_START, "battle");
        t.label("battle");               // chases; every 90 frames fire flies at the hero
        common.run();
        t.op(T_UNLESS_STATE_11, king, skip(3));
        t.op(T_GOTO, "kingDead");
        t.op(T_WAIT_TIMER);
        t.op(T_SPAWN_FLY, FIRE, 0, w(8), king, hero, 4);
        t.op(T_RANDOM, 3, 1, skip(10));  // half the time a second one from above his head
        t.op(T_SPAWN_FLY_FROM, FIRE, 0, w(5), king, -16, -24, hero, 3);
        t.op(T_TIMER, 90);
        t.op(T_END);

        t.label("after");                // once: the seat's fire goes out; fireworks for 200 frames
        t.op(T_REMOVE, FLAME_ID);
        t.op(T_TIMER, 200);
        t.op(T_START, "fireworks");
        t.label("fireworks");
        common.run();
        t.op(T_WAIT_TIMER);
        t.op(T_GOTO, "skyClears");
        t.label("calm");                 // the king is gone
        common.run();
        t.op(T_END);
        return s;
    }

    static Object w(int v) {
        return new Word(v);
    }

    /** Offset byte of ops 17, 19, 29: counts from itself, so skipping n bytes is n + 1. */
    static int skip(int n) {
        return n + 1;
    }

    record Word(int v) {}

    /** A script: bytes, labels, and label references (2-byte addresses) fixed up at the end. */
    static class Code {
        final Bytes b = new Bytes();
        final Map<String, Integer> labels = new HashMap<>();
        final List<Object[]> refs = new ArrayList<>();

        /** The op and its operands: Integer = a byte, w(v) = a short, String = a label's address. */
        void op(int op, Object... args) {
            b.b(op);
            for (Object a : args) {
                if (a instanceof Word v) {
                    b.s(v.v());
                } else if (a instanceof String label) {
                    refs.add(new Object[] {b.size(), label});
                    b.s(0);
                } else {
                    b.b((Integer) a);
                }
            }
        }

        void label(String name) {
            labels.put(name, b.size());
        }
    }

    /** A stage file /sc/s<chapter>.dat as GameMain.loadStageData reads it. */
    static class Stage {
        final int chapter;
        int world, music, effects, background, ambient;
        boolean peaceful;
        int[] resources = {}, pages = {};
        int[][] sections = {};
        final Code main = new Code(), trig = new Code();
        final List<String> texts = new ArrayList<>();

        /** texts[0] is the stage's name (the save slot shows it). */
        Stage(int chapter, String name) {
            this.chapter = chapter;
            texts.add(name);
        }

        int text(String s) {
            texts.add(s);
            return texts.size() - 1;
        }

        /** Index of an item among the stage's page ids (ascending item ids). */
        int page(int itemId) {
            for (int i = 0; i < pages.length; i++) {
                if (pages[i] == itemId) {
                    return i;
                }
            }
            throw new IllegalArgumentException("item " + itemId + " not a page of stage " + chapter);
        }

        void write() throws IOException {
            Bytes b = new Bytes();
            b.b(resources.length);
            for (int r : resources) {
                b.b(r);
            }
            b.b(sections.length);
            for (int[] e : sections) {
                b.b(e[0]).b(e[1]).b(e[2]);
            }
            b.b(pages.length);
            for (int p : pages) {
                b.b(p);
            }
            b.b(world).b(music).b(effects).b(background).b(ambient).b(peaceful ? 1 : 0);
            for (Code c : new Code[] {main, trig}) {
                byte[] code = c.b.bytes();
                for (Object[] r : c.refs) {       // labels of either script
                    Integer at = main.labels.containsKey(r[1]) ? main.labels.get(r[1]) : trig.labels.get(r[1]);
                    if (at == null) {
                        throw new IllegalArgumentException("no label " + r[1]);
                    }
                    code[(Integer) r[0]] = (byte) (at >> 8);
                    code[(Integer) r[0] + 1] = (byte) (int) at;
                }
                b.i(code.length).raw(code);
            }
            b.b(texts.size());
            for (String s : texts) {
                b.text(s);
            }
            b.save("/sc/s" + chapter + ".dat");
        }
    }

    // ---------------------------------------------------------------- bytes

    /** Big-endian output with the game's text form (short length in characters, UTF-16BE). */
    static class Bytes {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream d = new DataOutputStream(buf);

        Bytes b(int v) {
            return put(() -> d.writeByte(v));
        }

        Bytes s(int v) {
            return put(() -> d.writeShort(v));
        }

        Bytes i(int v) {
            return put(() -> d.writeInt(v));
        }

        Bytes raw(byte[] v) {
            return put(() -> d.write(v));
        }

        Bytes text(String s) {
            String t = s.replace('|', '\u0004');
            return put(() -> {
                d.writeShort(t.length());
                d.writeChars(t);
            });
        }

        int size() {
            return buf.size();
        }

        byte[] bytes() {
            return buf.toByteArray();
        }

        void save(String name) throws IOException {
            File f = new File(out + name);
            f.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(bytes());
            }
        }

        interface Io {
            void run() throws IOException;
        }

        private Bytes put(Io w) {
            try {
                w.run();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }
    }

    static int[] concat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
