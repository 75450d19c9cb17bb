/*
 * Runs the local player's unit: load reads its own stats from a server stream, loadTeam reads its
 * skill list with remaining cooldowns, update handles each frame's keys by state, onMoved handles
 * pointer taps, and drawBottomBar paints the ability bar. Every action becomes a message through
 * showMessage, which writes an id plus fields into a ByteStream and hands the bytes to
 * PacketDispatcher.receive. Skills flow from useSlot or attackOrMove through canUseSlot or tryUse
 * into either startAction or a wind-up in state 100 that ends in applySkill. The three-by-eight
 * abilityGrid of colon-separated entries and the parallel cooldownGrid of end times are shared by
 * drawing, readiness checks and the cooldown setters. loadTeam must run before a bar skill is
 * cast, because setCooldowns and applyCooldowns write into cooldownEnds, which it allocates.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.BagView;
import main.ByteStream;
import main.GameHelper;
import main.MainCanvas;

/**
 * 玩家角色
 */
public final class Player extends Unit
{
    /**
     * Written as the last two shorts of message 50331657, after posX and posY; nothing in this
     * class assigns them.
     */
    public short moveSpeed;
    public short stepSize;

    /**
     * Advanced by 2 on each update and wrapped from above 8 back to -8, so it cycles through the
     * nine even values from -8 to 8.
     */
    private byte swayPhase = -8;
    /**
     * Toggled between 0 and 1 on each update.
     */
    private byte swayStep = 0;
    /**
     * Built by loadTeam and set to null by clearState. While it is null, findSkill returns null
     * and indexOfSkill returns -1, and drawBottomBar erases every type-0 entry on the shown row
     * because its skill cannot be found.
     */
    public Skill[]   skillTable;  //技能序列
    /**
     * One end time per skill, parallel to skillTable and indexed with indexOfSkill. loadTeam
     * allocates it zeroed, setCooldowns and applyCooldowns write it, refreshCooldowns and
     * refreshAll copy it back into cooldownGrid, and clearState sets it to null.
     */
    public long[]    cooldownEnds; //技能冷却结束时间
    /**
     * Row i and column j match abilityGrid[i][j]. A slot is ready when its value is at or below
     * BaseScreen.currentTime; drawBottomBar turns the time left into a cooldown sector.
     */
    private long[][]         cooldownGrid   = new long[3][8]; //技能栏冷却结束时间，三行八列
    /**
     * End of the cooldown of the skill named by autoSkillName; set by applyCooldowns and checked
     * by isCooldownReady for that code.
     */
    private long             lookCooldownEnd;
    /**
     * Length in ms of the shared lockout that setCooldowns and applyCooldowns start after any
     * skill whose passive value is not 2. While the lockout runs, drawBottomBar scales the sectors
     * of the affected slots to this length.
     */
    private short            searchCooldown = 1000;
    /**
     * End of that shared lockout. While it lies in the future, skills whose passive is not 2 are
     * not ready and attackOrMove sends no plain attack.
     */
    private long             moveCooldownEnd;

    //技能栏，每项格式：类型:代码:图标:物品:分组:冷却
    //类型 0:技能 1:快捷使用 2:系统 3:物品
    public String[][] abilityGrid=
    { {"-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1"},
            {"-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1"},
            {"-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1"} };
    /**
     * Four party member slots, null when empty. addTeamMember fills the first null one,
     * removeMember clears one by stamp, and reset, which load calls, clears all four.
     */
    public  NameTag  []teamSlots;
    //进度值
    public  int     progressValue;
    //最大进度
    public  int    progressMax;

    //上次上报位置时的格子坐标
    private short          sentTileY, sentTileX;
    //本次移动的x偏移
    private int            stepDx;
    //本次移动的y偏移
    private int            stepDy;
    //上、下、左、右三个可尝试的移动方向
    private static byte[][][] directionOffsets =
    {
        {
            {
                0,  -1
            },
            {
                -1,  -1
            },
            {
                1,  -1
            }
        },
        {
            {
                0,    1
            },
            {
                -1,   1
            },
            {
                1,    1
            }
        },
        {
            {
                -1,  0
            },
            {
                -1, -1
            },
            {
                -1, 1
            }
        },
        {
            {
                1,   0
            },
            {
                1,  -1
            },
            {
                1,  1
            }
        }
    };

    /**
     * Earliest time of the next plain attack; attackOrMove sets it to now plus attackDelay each
     * time it sends message 83886080.
     */
    private long           attackBlockUntil;

    /**
     * Held keys in this order give the step direction. findReadyIndex returns the key value minus
     * 10, and step uses that result as a row of directionOffsets, so the four values must come out
     * as 0 up, 1 down, 2 left and 3 right.
     */
    private byte[]           directionKeys = {
                                      BaseScreen.upKey,
                                      BaseScreen.downKey,
                                      BaseScreen.leftKey,
                                      BaseScreen.rightKey
                                  };
    /**
     * findReadyIndex returns the pressed key's value minus 1 as the slot number; useSlot ignores
     * numbers of 8 or more.
     */
    private byte[]           slotKeys = {
                                      BaseScreen.slot1Key,
                                      BaseScreen.slot2Key,
                                      BaseScreen.slot3Key,
                                      BaseScreen.slot4Key,
                                      BaseScreen.slot5Key,
                                      BaseScreen.slot6Key,
                                      BaseScreen.slot7Key,
                                      BaseScreen.slot8Key
                                  };
    //当前行
    private byte             selectedRow;
    //当前技能的位置
    private byte             selectedSlot;

    /**
     * Result of this frame's direction-key scan, -1 when no direction key is held. update stores
     * it before it chooses between stepping and the other keys.
     */
    private byte             pendingDirection;

    public int[]           statValues = new int[6];

    /**
     * Stamp of the kind-3 object that interact last used; showMessage writes it as the payload of
     * message 100663320.
     */
    private long                     targetId;
    /**
     * Single-byte payload of message 100663321; -1 by default.
     */
    public byte              mode       = -1;

    /**
     * Comma-separated pair read when an item-use timer (actionType 4) completes. useSlot stores an
     * empty first part and the item name second, so the item name is both what gets sent and what
     * sets the cooldown.
     */
    public String            pendingItemArg;
    /**
     * Read in load; together with rangeLimit it derives attackDelay.
     */
    public short             rangeValue;
    public short             rangeLimit;
    /**
     * Minimum gap in ms between plain attacks. It stays 3000 unless load reads a positive
     * rangeValue.
     */
    public short             attackDelay = 3000;
    /**
     * Length in ms of the current timed action. States 11 and 12 compare currentTime - actionStart
     * against it, and drawCastBar uses it as the bar's full length.
     */
    public int               castTime;
    /**
     * Remaining repetitions of an actionType 2 timer. Each completion decrements it and restarts
     * the timer while it stays above zero, so a value of 3 sends the message three times.
     */
    public byte              repeatCount;
    /**
     * Text payload of message 134217731, sent on each actionType 2 completion.
     */
    public String            repeatArg;

    /**
     * Start time of the state 11 or 12 timer; reset on each repetition of actionType 2.
     */
    public long              actionStart;
    /**
     * lockedRow and lockedSkill hold skill.range and skill.tier of the skill being prepared. State
     * 100 reruns checkAction with them on every frame and ends the wind-up once that check fails.
     */
    private byte             lockedRow;
    private byte             lockedSkill;

    public long              lastTargetId = -1L;
    /**
     * While set, update calls attackOrMove on every frame of states 0, 2 and 4 that has a current
     * target other than the player. This repeats plain attacks and auto skills as far as their
     * timers allow.
     */
    public boolean           autoAttacking;
    /**
     * Set when the player walks toward the target to get within reach. Stepping, taps and choosing
     * an attack or skill within reach clear it.
     */
    public boolean           approaching;

    /**
     * skillBuffA and skillBuffB hold the row and slot of the bar skill being used; both at -1
     * means the action came from autoSkillName. Message 117440513 and a mode-2 auto attack reset
     * them to -1, and state 100 and the skill messages use the pair to choose which skill to name.
     */
    private byte             skillBuffA   = -1;
    private byte             skillBuffB   = -1;
    /**
     * Time of the last position report. load sets it to now, so the first report waits at least a
     * second.
     */
    private long             lastSendTime = 0L;

    /**
     * Reach passed to ObjectManager.isInRange for plain attacks; load replaces the default of 40
     * with the server's value.
     */
    public byte              attackRange     = 40;
    /**
     * isTargetNear compares the squared screen distance against 40 * 40 = 1600. A target 30 px
     * across and 20 px down gives 900 + 400 = 1300 and counts as near.
     */
    private static byte               viewRadius   = 40;

    /**
     * Chooses what state 12 does when its timer runs out: 0 sends 201326600, 1 sends 385875968, 2
     * sends 134217731 with repeatArg, 3 sends 201326601, and 4 sends an item message built from
     * pendingItemArg. -1 matches no branch.
     */
    public byte                actionType     = -1;
    public boolean           markFlag;
    /**
     * Set when showMessage sends 50331657; cleared by queuePath.
     */
    public boolean           positionSent;
    public boolean           pendingAttack;
    /**
     * While set, step logs a message and does not move.
     */
    public boolean           frozen;
    /**
     * While set, attackOrMove logs a message instead of sending a plain attack.
     */
    public boolean           attackLimited;
    /**
     * Read through isSkillLocked, which logs a message each time it finds the flag set, so every
     * skill path is blocked.
     */
    public boolean           skillLimited;

    /**
     * Index into the three distribution-mode names in buildTeamXml; values outside 0 to 2 throw
     * there.
     */
    public byte              modeIndex;
    /**
     * Skill code that attackOrMove tries before a plain attack. It has its own cooldown in
     * lookCooldownEnd. It is also the fallback skill in state 100 and in the skill messages when
     * no bar slot is pending.
     */
    public String            autoSkillName;
    /**
     * Length in ms of the teamCommand window opened by each attack or skill request: autoTimer is
     * set to now plus this value.
     */
    public short             attackCooldown = 6000;
    /**
     * When currentTime passes this value, update clears teamCommand.
     */
    public long              autoTimer;
    /**
     * While set, walking does not call ObjectManager.chooseTarget, so the current target is kept
     * for a while after an attack.
     */
    public boolean           teamCommand;
    /**
     * Turns on the teamNames skill rotation in attackOrMove, the separate team cooldown timers,
     * and the hp and mp threshold use at the end of update.
     */
    public boolean           inTeam;
    /**
     * Up to three skill codes that attackOrMove tries in order while inTeam is set;
     * memberCooldowns holds one end time for each.
     */
    public String[]        teamNames  = new String[3];
    /**
     * Code of the team skill picked by attackOrMove. The skill messages and state 100 look it up
     * first while inTeam is set.
     */
    public String            selectedName;
    /**
     * Fields read: 0 upper hp percent, 2 skill code, 3 middle percent, 5 and 6 item name and delay
     * in seconds for the middle band, 7 lower percent, 9 and 10 item and delay for the low band.
     * update parses fields 0, 3 and 7 as integers on every frame while inTeam is set, so they must
     * hold numbers before it is set.
     */
    public String[]        teamConfigA = {"","","","","","","","","","",""}; //按阈值自动使用的配置1
    /**
     * Same layout, applied to mp. Only fields 3, 5, 6, 7, 9 and 10 are read, so there is no skill
     * tier.
     */
    public String[]        teamConfigB = {"","","","","","","","","","",""}; //按阈值自动使用的配置2
    /**
     * Entries 1, 3, 4 and 6 are written into message 738197504 when inTeam is not set.
     */
    private String[]        menuStrings       = {"","","","","","",""};
    /**
     * End of the cooldown of the skill in teamConfigA[2], which update casts in the upper hp band.
     * applyCooldowns sets it and isCooldownReady checks it.
     */
    private long             guardEnd;

    private long             guardEnd2;

    /**
     * One end time per configured item, in the order teamConfigA[5], teamConfigA[9],
     * teamConfigB[5], teamConfigB[9]. setCooldownFor sets every entry that shares the used item's
     * bag group, and isReady checks the entry of the named item.
     */
    private long[]         groupCooldowns = new long[4];

    /**
     * Retry timers for the hp band items: index 0 is the middle band and index 1 the low band.
     * doorCooldowns2 does the same for mp. Each timer is set to now plus the configured delay
     * before the item is tried.
     */
    private long[]         doorCooldowns  = new long[2];
    private long[]         doorCooldowns2 = new long[2];
    /**
     * Parallel to teamNames; applyCooldowns sets it and isCooldownReady checks it.
     */
    private long[]         memberCooldowns = new long[3];
    /**
     * Toggled by command 66. While set and no direction key is held, update keeps stepping in
     * lastDirection; clearPath turns it off.
     */
    private boolean          autoWalk;
    /**
     * Starting offset of the party member search in command 68.
     */
    private byte             cycleIndex;
    /**
     * Height in px of the ability bar, 28 when fully shown. The row-switch animation moves it 14
     * per frame: 28, 14, 0, then the row changes, then 14 and 28.
     */
    private int        barHeight = 28;

    private boolean            barOpening; //底部技能栏正在切换行
    /**
     * Second half of the row switch. It is set when barHeight reaches 0; barHeight then grows back
     * to 28 and both flags clear.
     */
    private boolean            barClosing;
    /**
     * Direction of the last key-driven step, reused while autoWalk moves without a key.
     */
    private byte             lastDirection = 0;

    // State set by the packets and screens (PacketDispatcher, MainCanvas, BagView) and read there.
    public boolean           arrived;
    public boolean           pathing;
    public boolean           atTarget;
    public boolean           attackLocked;
    public boolean           pathLocked;
    public boolean           holdPosition;
    public boolean           interrupted;
    public boolean           rideOn;
    public boolean           flagS;
    public byte              attackType;
    public byte              autoMode;
    public byte              autoCount;
    public int               autoDuration;
    public String            autoSkill;
    public long              autoStart;
    public short             baseRate;
    public short             rateBonus;
    public short             effectiveRate;
    /**
     * Reset to 0 by onRevive.
     */
    public long              deathTime;
    public short             blockedRow;
    public short             blockedCol;
    /**
     * posX and posY are the first two shorts of message 50331657.
     */
    public short             posX;
    public short             posY;
    /**
     * clearState replaces buffIcons, buffValues and buffLevels with fresh zeroed arrays.
     */
    public byte[]            buffIcons = new byte[6];
    public int[]             buffValues = new int[6];
    public byte[]            buffLevels = new byte[6];
    /**
     * clearState zeroes entries up to the length of effectValues, so this array must be at least
     * that long.
     */
    public byte[]            effectLevels = new byte[10];
    // No packet sizes these lists; they stay empty until one does.
    public boolean           extraEnabled;
    public String[]          extraNames = new String[0];
    public String[]          extraValues = new String[0];
    public String[]          extraNotes = new String[0];
    public int[]             statusDigits = new int[0];
    /**
     * Set by setTarget.
     */
    public String            roleName;
    public int               areaId;
    public int               serverId;
    public int               partyId;
    public byte              teamFlag;
    public byte              cellHeight;
    public byte              cellFlags;
    public String            tileName;
    public String            tileLabel;
    public String            userCache;
    public String            pendingData;
    public String            homeCityKey;
    public Vector            allyList;
    public Vector            npcList = new Vector();

    public Player()
    {
        // Kind 100 marks the player's own unit. Attack and skill code skip popups and effects when
        // the current target has kind 100.
        kind = 100;
        teamSlots = new NameTag[4];
        for (int i = 0; i < cooldownGrid.length; ++i)
        {
            for (int j = 0; j < 8; ++j)
            {
                // Every slot starts at 1000, so it is ready as soon as currentTime has passed that
                // value.
                cooldownGrid[i][j] = 1000L;
            }
        }
    }

    /***
     * 载入自身的属性
     */
    public final void load(ByteStream stream)
    {
        // Reads the player's record in a fixed order that the server stream must match: data text,
        // progress, stamp, side, phase, level, name, hp and mp with their maxima, state, move
        // delta, attack range, the two range values and the pvp flag. Any change in the order or
        // width of a field shifts every later field.
        try
        {
            // flagged and companion are cleared before parsing, so values from an earlier load do
            // not survive.
            this.flagged = false;
            this.companion = null;
            this.parseData(stream.readUTF2());
            this.lastSendTime = BaseScreen.currentTime;
            this.progressValue = stream.readInt();
            this.progressMax = stream.readInt();
            // This stamp identifies the unit; findActor, updateSelection, the user cache and
            // ObjectManager look it up by this value.
            this.stamp         = stream.readLong();
            this.ownerSide  = stream.readByte();
            // The two unnamed bytes are read and dropped to keep the stream aligned.
            stream.readByte();
            this.phase  = stream.readByte();
            stream.readByte();
            this.level     = stream.readShort();
            this.name       = stream.readUTF2();
            this.hp    = stream.readInt();
            this.mp    = stream.readInt();
            this.maxHp     = stream.readInt();
            this.maxMp    = stream.readInt();
            this.state      = stream.readByte();
            // State 1 skips setAnimState, so the animation stays as it was.
            if (this.state != 1)
            {
                this.setAnimState(this.state);
            }
            this.moveDelta[0]   = stream.readByte();
            // The shift halves the delta and rounds down: 6 gives 3 and 7 gives 3. step uses this
            // smaller value as its vertical fallback.
            this.moveDelta[1]   = (byte)(this.moveDelta[0] >> 1);
            this.attackRange    = stream.readByte();
            this.rangeValue     = stream.readShort();
            this.rangeLimit     = stream.readShort();
            if (this.rangeValue > 0)
            {
                // With rangeValue 3000 and rangeLimit 500, this gives 3000000 / 1500 = 2000 ms
                // between plain attacks. A zero or negative rangeValue leaves attackDelay
                // unchanged.
                this.attackDelay = (short)(this.rangeValue * 1000 / (this.rangeLimit + 1000));
            }
            this.pvpEnabled   = stream.readBoolean();
            // reset empties the party slots, clears attackReady and reactivates game input.
            this.reset();
            // hitSize places the title, name and badges above the sprite in paintLabels.
            this.hitSize    = (short)(MainCanvas.settings.getSpriteOffsetY((short) titleColor, -1) - 5);
            MainCanvas.loadUserCache(this.stamp);
            // If a unit with this stamp is already registered, the method returns here. The unit
            // keeps its current state and facing, and ObjectManager gets no second entry.
            if (ObjectManager.findById(this.stamp) != null)
            {
                return;
            }
            this.setState((byte) 0);
            this.setFacing((byte) 1);
            ObjectManager.add(this);
        }
        catch (IOException e)
        {
            // Fields read before a failed read keep their new values; the later fields keep their
            // old ones.
            e.printStackTrace();
        }
    }

    /***
     * 载入技能列表及剩余冷却
     */
    public final void loadTeam(byte count, byte[] data)
    {
        // The payload is count skill records followed by count longs of remaining cooldown in ms.
        // A negative count throws NegativeArraySizeException, which this handler does not catch.
        try
        {
            ByteStream stream = new ByteStream(data);
            this.skillTable = new Skill[count];
            int length = this.skillTable.length;
            for (int i = 0; i < length; ++i)
            {
                this.skillTable[i] = new Skill();
                this.skillTable[i].readFrom(stream);
            }

            long[] remaining = new long[this.skillTable.length];
            int skillCount = this.skillTable.length;
            for (int i = 0; i < skillCount; ++i)
            {
                remaining[i] = stream.readLong();
            }

            // Each bar slot whose code names a loaded skill gets that skill's remaining time added
            // to the wall clock. Slots with no time left keep their previous end.
            for (int i = 0; i < 3; ++i)
            {
                int rowLength = this.cooldownGrid[i].length;
                for (int j = 0; j < rowLength; ++j)
                {
                    Skill skill;
                    if ((skill = this.findSkill(Painter.getField(this.abilityGrid[i][j], 1))) != null)
                    {
                        // The index is always found, because findSkill just matched the same
                        // table.
                        int index = this.indexOfSkill(skill.code);
                        if (remaining[index] > 0L)
                        {
                            this.cooldownGrid[i][j] = System.currentTimeMillis() + remaining[index];
                        }
                    }
                }
            }
            stream.close();
            // cooldownEnds is replaced with a zeroed array sized to the new table. Every per-skill
            // end starts at 0 until setCooldowns or applyCooldowns writes it.
            this.cooldownEnds = null;
            this.cooldownEnds = new long[this.skillTable.length];
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /***
     * 寻找对应代码的技能
     */
    public final Skill findSkill(String code)
    {
        // Linear search by code; the first skill whose code equals the argument wins. A null code,
        // or a table not yet loaded, gives null.
        if (code == null)
        {
            return null;
        }
        else
        {
            if (this.skillTable != null)
            {
                for (int i = 0; i < this.skillTable.length; ++i)
                {
                    if (this.skillTable[i].code.equals(code))
                    {
                        return this.skillTable[i];
                    }
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Position of the first skill with this code in skillTable, or -1 when none matches or the
     * table is null. refreshCooldowns and refreshAll skip slots where it returns -1.
     */
    public final int indexOfSkill(String code)
    {
        if (this.skillTable != null)
        {
            for (int i = 0; i < this.skillTable.length; ++i)
            {
                if (this.skillTable[i].code.equals(code))
                {
                    return i;
                }
            }
            return -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Drawing is left to the base class; the bar, status and labels are drawn by separate calls.
     */
    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
    }

    /***
     * 绘制技能进度条
     */
    public final void drawCastBar(Graphics graphics)
    {
        // Only the timed states 11 and 12 show the bar.
        if (this.state != 11 && this.state != 12)
        {
            return;
        }
        // Addition binds before the shift, so this is (fontHeight + 4) * 2; a 12 px font gives 32.
        int barOffset = BaseScreen.fontHeight + 4 << 1;
        // The bar sits above the 28 px bottom bar, the 5 px progress strip and a further 26 px.
        // Its fill is the time since actionStart out of castTime.
        MainCanvas.drawProgressBar(graphics, BaseScreen.screenHeight - barOffset - 28 - 5 - 26, (int) (BaseScreen.currentTime - this.actionStart), this.castTime, "");
    }

    /***
     * 绘制底部进度条
     */
    private void drawProgressBar(Graphics graphics, int left, int right)
    {
        // Draws the 5 px strip just above the 28 px bar: frame lines across the span between the
        // left and right margins, end caps from barLeft, a two-line fill for progressValue and
        // five tick marks.
        graphics.setColor(0);
        graphics.fillRect(0,  BaseScreen.screenHeight - 28 - 5,  BaseScreen.screenWidth, 5);
        graphics.setColor(5329230);
        graphics.fillRect(left + 3,  BaseScreen.screenHeight - 28 - 5,  BaseScreen.screenWidth - left - right - 7, 1);
        graphics.setColor(7369069);
        graphics.fillRect(left + Painter.barLeft.image.getWidth(),  BaseScreen.screenHeight - 28 - 4,  BaseScreen.screenWidth - (Painter.barLeft.image.getWidth() + left) - right - Painter.barLeft.image.getWidth(), 1);
        graphics.setColor(4602164);
        graphics.fillRect(left,  BaseScreen.screenHeight - 28 - 3,  BaseScreen.screenWidth - left - right - 5, 1);
        graphics.fillRect(left,  BaseScreen.screenHeight - 28,  BaseScreen.screenWidth - left - right, 1);
        Painter.barLeft.drawFrame(graphics, left,  BaseScreen.screenHeight - 28 - 5, 0, 0);
        Painter.barLeft.drawFrame(graphics,  BaseScreen.screenWidth - Painter.barLeft.image.getWidth() - right,  BaseScreen.screenHeight - 28 - 5, 0, Painter.flagColor);
        // A zero maximum is replaced by 1 and the value by 0, so the division below never divides
        // by zero. This changes the fields themselves, not a local copy.
        if (this.progressMax == 0)
        {
            this.progressMax = 1;
            this.progressValue = 0;
        }
        // The fill takes the full inner width once the value reaches the maximum; otherwise it
        // takes the proportional share, rounded down. On a 240 px screen with margins of 20 and 20
        // the inner width is 193, and a value of 30 out of 120 gives 30 * 193 / 120 = 48.
        long width = BaseScreen.screenWidth - left - right - 7;
        if (this.progressValue < this.progressMax)
        {
            width = this.progressValue * width / this.progressMax;
        }
        graphics.setColor(14041952);
        graphics.fillRect(left + 5,  BaseScreen.screenHeight - 28 - 2, (int)width, 1);
        graphics.setColor(11867197);
        graphics.fillRect(left + 5,  BaseScreen.screenHeight - 28 - 1, (int)width, 1);
        graphics.setColor(13290186);

        // Ticks sit at fifths of the span between the margins; a 200 px span puts them at left +
        // 0, 40, 80, 120 and 160.
        for (int i = 0; i < 5; ++i)
        {
            int tickX = left + (BaseScreen.screenWidth - left - right) / 5 * i;
            graphics.fillRect(tickX,  BaseScreen.screenHeight - 28 - 2, 1, 2);
            graphics.fillRect(tickX - 1,  BaseScreen.screenHeight - 28 - 3, 3, 1);
            graphics.fillRect(tickX - 1,  BaseScreen.screenHeight - 28, 3, 1);
        }
    }

    /***
     * 绘制底部面板
     */
    public final void drawBottomBar(Graphics graphics)
    {
        // Paints the ability bar from the back forward: the tile strip and clock, the three
        // right-hand frames, the black band, the slot outlines, each slot's icon, item count and
        // cooldown sector, then the progress strip and the corners. It also advances the
        // row-switch animation and removes type-0 entries whose skill is gone, so it changes state
        // as well as drawing. The clip starts as the full screen.
        graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

        //切换技能栏行时的收起、展开动画
        if (this.barOpening)
        {
            // The opening half shrinks barHeight by 14 a frame and the closing half grows it back;
            // both flags clear once it reaches 28 again.
            if (this.barClosing)
            {
                this.barHeight += 14;
                if (this.barHeight >= 28)
                {
                    this.barOpening = false;
                    this.barClosing = false;
                }
            }
            else
            {
                this.barHeight -= 14;
            }

            // At height 0 the bar is hidden, so the row changes here, cycling 0, 1, 2, 0, and the
            // closing half begins.
            if (this.barHeight == 0)
            {
                this.barClosing = true;
                ++this.selectedRow;
                if (this.selectedRow > 2)
                {
                    this.selectedRow = 0;
                }
            }
        }
        // Segment strip to the left of the three frames: the first segment image, then repeats of
        // the second.
        Painter.barSegments[0].drawFrame(graphics,  BaseScreen.screenWidth - 1 - 3 * Painter.slotFrame.image.getWidth() - 6 - Painter.slotCap.image.getWidth() - 20,  BaseScreen.screenHeight - 28 - 2 - Painter.barSegments[0].image.getHeight(), 0, 0);
        int segmentCount =  BaseScreen.screenWidth - 1 - 3 * Painter.slotFrame.image.getWidth() - 6 - Painter.slotCap.image.getWidth() - 10 - Painter.barSegments[0].image.getWidth() / Painter.barSegments[1].image.getWidth() + 1;

        for (int i = 0; i < segmentCount; ++i)
        {
            Painter.barSegments[1].drawFrame(graphics,  BaseScreen.screenWidth - 1 - 3 * Painter.slotFrame.image.getWidth() - 6 - Painter.slotCap.image.getWidth() - 20 + Painter.barSegments[0].image.getWidth() + i * Painter.barSegments[1].image.getWidth(),  BaseScreen.screenHeight - 28 - 2 - Painter.barSegments[0].image.getHeight(), 0, 0);
        }

        graphics.setColor(0);
        // Black backing 100 px wide inside the strip, on which paintClock draws.
        graphics.fillRoundRect( BaseScreen.screenWidth - 1 - 3 * Painter.slotFrame.image.getWidth() - 6 - Painter.slotCap.image.getWidth() - 20 + 2,  BaseScreen.screenHeight - 28 - 2 - Painter.barSegments[0].image.getHeight() + 2, 100, Painter.barSegments[0].image.getHeight() - 4, 0, 0);
        PacketDispatcher.getGame().paintClock(graphics, false);

        // Three frames from the right edge, each one frame width further left plus a 3 px gap.
        for (int i = 0; i < 3; ++i)
        {
            Painter.slotFrame.drawFrame(graphics,  BaseScreen.screenWidth - 1 - (i + 1) * Painter.slotFrame.image.getWidth() - i * 3,  BaseScreen.screenHeight - 28 - 5 - Painter.slotFrame.image.getHeight(), 0, 0);
        }

        Painter.slotCap.drawFrame(graphics,  BaseScreen.screenWidth - 1 - Painter.slotFrame.image.getWidth(),  BaseScreen.screenHeight - 28 - 5 - Painter.slotCap.image.getHeight(), 0, 0);
        Painter.slotMiddle.drawFrame(graphics,  BaseScreen.screenWidth - 1 - 2 * Painter.slotFrame.image.getWidth() - 3,  BaseScreen.screenHeight - 28 - 5 - Painter.slotCap.image.getHeight(), 0, 0);
        Painter.slotSeparator.drawFrame(graphics,  BaseScreen.screenWidth - 1 - 3 * Painter.slotFrame.image.getWidth() - 6,  BaseScreen.screenHeight - 28 - 5 - Painter.slotCap.image.getHeight(), 0, 0);

        graphics.setColor(0);
        // The bottom 28 px band is cleared to black before the slots are drawn on it.
        graphics.fillRect(0,  BaseScreen.screenHeight - 28,  BaseScreen.screenWidth, 28);
        // Eight equal slots share the screen width minus 40 px; a 240 px screen gives 25 px per
        // slot.
        int slotSpacing = (BaseScreen.screenWidth - 40) / 8;
        int barLeftX = Painter.cornerLeft.image.getWidth() + 2;
        byte iconOffsetX = 0;
        byte iconOffsetY = 0;
        // barTop moves down as barHeight shrinks during the row switch, which slides the slots out
        // of the band: 28 gives screenHeight - 24, and 0 gives screenHeight + 4.
        int barTop =  BaseScreen.screenHeight - this.barHeight + 4;
        graphics.setColor(2434341);
        graphics.drawRoundRect(barLeftX - 5, barTop - 4, slotSpacing * 8 + 6, this.barHeight - 1, 8, 8);
        graphics.setColor(7237230);
        graphics.drawRoundRect(barLeftX - 4, barTop - 3, slotSpacing * 8 + 6 - 2, this.barHeight - 3, 6, 6);
        graphics.setColor(1184019);
        graphics.drawRoundRect(barLeftX - 3, barTop - 2, slotSpacing * 8 + 6 - 4, this.barHeight - 5, 4, 4);
        graphics.drawRoundRect(barLeftX - 2, barTop - 1, slotSpacing * 8 + 6 - 6, this.barHeight - 7, 4, 4);
        // The column count is taken from row 0; every row has eight entries.
        int slotCount = this.abilityGrid[0].length; //技能数量
        for (int slot = 0; slot < slotCount; ++slot)
        {
            int slotX = barLeftX + slot * slotSpacing;
            graphics.setColor(0);
            graphics.fillRect(slotX + 1, barTop + 1, 18, 18);
            graphics.setColor(5987157);
            graphics.drawRect(slotX, barTop, 19, 19);
            graphics.setColor(4144953);
            graphics.drawRect(slotX + 2, barTop + 2, 15, 15);
            // Only the selected row is drawn; the other two rows keep their entries and cooldowns.
            String entry = this.abilityGrid[this.selectedRow][slot];
            //类型:代码:图标:物品:标记:冷却时间
            String type = Painter.getField(entry, 0);
            String code = Painter.getField(entry, 1);
            String icon = Painter.getField(entry, 2);
            String itemKey = Painter.getField(entry, 3);
            String mark = Painter.getField(entry, 4);
            String cooldownText = Painter.getField(entry, 5);
            // Type -1 marks an empty slot. No icon is drawn, but the cooldown code below still
            // runs.
            if (!type.equals("-1"))
            {
                if (type.equals("0"))
                {
                    Skill skill;
                    if ((skill = this.findSkill(code)) != null)
                    {
                        // The icon id is the skill's duration field, centered in the 20 px cell.
                        // An icon 16 px wide is offset by (20 - 16) >> 1 = 2 on both axes.
                        iconOffsetX = iconOffsetY = (byte) (20 - Painter.iconWidth(skill.duration) >> 1);
                        MainCanvas.settings.drawIcon(graphics, (int)skill.duration, slotX + iconOffsetX, barTop + iconOffsetY, 0);
                    }
                    else
                    {
                        // A skill entry whose skill is no longer in skillTable is cleared to an
                        // empty slot, and a repaint is requested.
                        this.abilityGrid[this.selectedRow][slot] = "-1:-1:-1:-1";
                        PacketDispatcher.getGame().repaint();
                    }
                }
                else if (type.equals("1"))
                {
                    // Quick-use slots draw their own icon from field 2, but only while their skill
                    // exists. The offset is still computed from the skill's icon.
                    short iconId = Short.parseShort(icon);
                    Skill skill;
                    if ((skill = this.findSkill(code)) == null)
                    {
                        // A missing skill marks the entry by appending :x once; the endsWith test
                        // keeps the entry from growing on every frame.
                        if (!this.abilityGrid[this.selectedRow][slot].endsWith(":x"))
                        {
                            String[] row = this.abilityGrid[this.selectedRow];
                            String old = row[slot];
                            row[slot] = (new StringBuffer(String.valueOf(old))).append(":x").toString();
                        }
                    }
                    else
                    {
                        iconOffsetX = iconOffsetY = (byte)(20 - Painter.iconWidth(skill.duration) >> 1);
                        MainCanvas.settings.drawIcon(graphics, (int)iconId, slotX + iconOffsetX, barTop + iconOffsetY, 0);
                    }
                }
                else if (type.equals("2"))
                {
                    // System command codes start at 50, so code 50 reads row 0 of
                    // GameHelper.keyBindings, whose column 1 holds the icon id.
                    int iconId = Integer.parseInt(GameHelper.keyBindings[Short.parseShort(code) - 50][1]);
                    iconOffsetX = iconOffsetY = (byte)(20 - Painter.iconWidth(iconId) >> 1);
                    MainCanvas.settings.drawIcon(graphics, iconId, slotX + iconOffsetX, barTop + iconOffsetY, 0);
                }
                else if (type.equals("3"))
                {
                    short iconId = Short.parseShort(icon);
                    iconOffsetX = iconOffsetY = (byte)(20 - Painter.iconWidth(iconId) >> 1);
                    MainCanvas.settings.drawIcon(graphics, (int)iconId, slotX + iconOffsetX, barTop + iconOffsetY, 0);
                }

                //失效的技能画红叉
                if (!type.equals("3") && mark.equals("x"))
                {
                    // The cross uses two lines per diagonal, one px apart, and the previous color
                    // is restored afterwards.
                    int color = graphics.getColor();
                    graphics.setColor(16711680);
                    graphics.drawLine(slotX, barTop, slotX + 20, barTop + 20);
                    graphics.drawLine(slotX + 1, barTop, slotX + 20, barTop + 20);
                    graphics.drawLine(slotX, barTop + 20, slotX + 20, barTop);
                    graphics.drawLine(slotX + 1, barTop + 20, slotX + 20, barTop);
                    graphics.setColor(color);
                }
            }
            // cooldownLength is the full length that scales the sector. globalCooldown means the
            // sector shows the shared lockout rather than the slot's own timer.
            long cooldownLength = 0L;
            boolean globalCooldown = false;
            if (type.equals("0"))
            {
                Skill skill;
                if ((skill = this.findSkill(code)) != null)
                {
                    // While the shared lockout runs, a skill whose passive is not 2 shows the
                    // lockout, with searchCooldown as the length and moveCooldownEnd as the end.
                    // Otherwise the skill's cooldown in seconds is converted to ms.
                    if (skill.passive != 2 && this.moveCooldownEnd > BaseScreen.currentTime)
                    {
                        cooldownLength = this.searchCooldown;
                        globalCooldown = true;
                    }
                    else
                    {
                        cooldownLength = skill.cooldown * 1000;
                    }
                }
            }
            else if (type.equals("1"))
            {
                Skill skill;
                if ((skill = this.findSkill(code)) != null)
                {
                    // Quick-use slots follow the same rule as skill slots.
                    if (skill.passive != 2 && this.moveCooldownEnd > BaseScreen.currentTime)
                    {
                        cooldownLength = this.searchCooldown;
                        globalCooldown = true;
                    }
                    else
                    {
                        cooldownLength = skill.cooldown * 1000;
                    }
                }
            }
            else if (type.equals("3"))
            {
                // The item cooldown comes from field 5, in seconds. An empty field gives 0, which
                // draws no sector.
                if (cooldownText.equals(""))
                {
                    cooldownLength = 0L;
                }
                else
                {
                    cooldownLength = Short.parseShort(cooldownText) * 1000;
                }
                // The stack count is found by item name in bag column 1 first; only if no slot
                // matches is it found by the item key in column 2. Column 0 holds the count.
                String countText = null;
                boolean found = false;
                for (int i = 0; i < BagView.bagSlots.length; ++i)
                {
                    if (BagView.bagSlots[i] != null)
                    {
                        String itemName = BagView.bagSlots[i][1].toString();
                        if (code.equals(itemName) && code.equals(itemName))
                        {
                            countText = BagView.bagSlots[i][0].toString();
                            found = true;
                            break;
                        }
                    }
                }

                if (!found)
                {
                    for (int i = 0; i < BagView.bagSlots.length; ++i)
                    {
                        if (BagView.bagSlots[i] != null && itemKey.equals(BagView.bagSlots[i][2].toString()))
                        {
                            countText = BagView.bagSlots[i][0].toString();
                            break;
                        }
                    }
                }

                // Missing items show 0. Digit icons start at 247, so a count of 23 draws icon 249
                // for the tens, 5 px left of icon 250 for the ones.
                int count;
                if (countText == null)
                {
                    count = 0;
                }
                else
                {
                    count = Integer.parseInt(countText);
                }
                //绘制数量
                if (count > 9)
                {
                    int tens = count / 10;
                    count %= 10;
                    MainCanvas.settings.drawIcon(graphics, tens + 247, slotX + iconOffsetX + 20 - 5 - 5, barTop + iconOffsetY + 20 - 10, 0);
                }
                MainCanvas.settings.drawIcon(graphics, count + 247, slotX + iconOffsetX + 20 - 5, barTop + iconOffsetY + 20 - 10, 0);
            }

            // Milliseconds per degree of the 360-degree sector; 6000 ms gives 16. Cooldowns
            // shorter than 360 ms give 0 and draw no sector.
            int unitPerDegree = (int)(cooldownLength / 360L);
            long remaining = 0L;
            // The attack command, type 2 code 56, never shows a sector of its own. Other slots
            // read their cooldownGrid entry in the shown row.
            if (globalCooldown)
            {
                remaining = this.moveCooldownEnd - BaseScreen.currentTime;
            }
            else if (!type.equals("2") || Short.parseShort(code) != 56)
            {
                remaining = this.cooldownGrid[this.selectedRow][slot] - BaseScreen.currentTime;
            }

            int arc;
            // Degrees of sector left, at least 12 while any time remains. With 16 ms per degree,
            // 3000 ms left gives 187, and 100 ms left gives 6, which is raised to 12.
            if (remaining > 0L && unitPerDegree != 0)
            {
                //计算冷却扇形的角度
                if ((arc = (int)(remaining / unitPerDegree)) <= 12 && remaining > 0L)
                {
                    arc = 12;
                }
            }
            else
            {
                arc = 0;
            }
            //绘制冷却扇形
            if (arc > 0)
            {
                // The clip is narrowed to the slot interior and the 24 px arc is drawn from 2 px
                // outside it, so the pie fills the square's corners. The old clip and color are
                // put back afterwards.
                int color = graphics.getColor();
                graphics.setColor(4692467);
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(slotX + 1, barTop + 1, 19, 19);
                graphics.fillArc(slotX - 2, barTop - 2, 24, 24, 0, arc);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.setColor(color);
            }
        }

        // Screen width to the right of the eighth slot, passed as the right margin of the progress
        // strip.
        int rightMargin =  BaseScreen.screenWidth - barLeftX - slotSpacing * 8;
        MainCanvas.settings.drawBar(graphics, barLeftX - 4, barTop, slotSpacing);
        drawProgressBar(graphics, barLeftX - 1, rightMargin);
        Painter.cornerLeft.drawFrame(graphics, 0, BaseScreen.screenHeight - Painter.cornerLeft.image.getHeight() - 1, 0, 0);
        Painter.cornerRight.drawFrame(graphics, BaseScreen.screenWidth - Painter.cornerRight.image.getWidth(), BaseScreen.screenHeight - Painter.cornerRight.image.getHeight() - 1, 0, 0);
    }

    /***
     * 绘制队伍名字
     */
    public final void drawTeamList(Graphics graphics)
    {
        // Members are drawn 40 px apart starting at y 78, anchored at Graphics.BOTTOM |
        // Graphics.LEFT (36). Names longer than two characters are cut to two characters plus two
        // dots.
        for (int i = 0; i < 4; ++i)
        {
            if (this.teamSlots[i] != null)
            {
                graphics.setColor(2045931);
                String label = this.teamSlots[i].name;
                if (this.teamSlots[i].name.length() > 2)
                {
                    label = (new StringBuffer(String.valueOf(this.teamSlots[i].name.substring(0, 2)))).append("..").toString();
                }

                graphics.drawString(label, 10, 58 + i * 40 + 20, 36);

                // The rest of the row is drawn at the same y with anchor Graphics.TOP |
                // Graphics.LEFT (20).
                PacketDispatcher.getGame().drawTroopEntry(graphics, this.teamSlots[i], 10, 58 + i * 40 + 20, 20);
            }
        }
    }

    /***
     * 添加队员
     */
    public final void addTeamMember(NameTag member)
    {
        // Takes the first empty slot and marks the member active. When all four slots are filled,
        // the member is not added.
        for (int i = 0; i < 4; ++i)
        {
            if (this.teamSlots[i] == null)
            {
                this.teamSlots[i] = member;
                this.teamSlots[i].active = true;
                return;
            }
        }
    }

    /***
     * 有队员
     */
    public final boolean containsActor(Unit unit)
    {
        // Compares by reference, not by stamp, so only the same object counts.
        for (int i = 0; i < 4; ++i)
        {
            if (this.teamSlots[i] == unit)
            {
                return true;
            }
        }

        return false;
    }

    /***
     * 是否有队员
     */
    public final boolean hasTeamMember()
    {
        for (int i = 0; i < 4; ++i)
        {
            if (this.teamSlots[i] != null)
            {
                return true;
            }
        }

        return false;
    }

    public final void removeMember(long memberId)
    {
        // Clears only the first slot with this stamp.
        for (int i = 0; i < 4; ++i)
        {
            if (this.teamSlots[i] != null && this.teamSlots[i].stamp == memberId)
            {
                this.teamSlots[i] = null;
                return;
            }
        }
    }

    public final void reset()
    {
        // load calls this. It reactivates game input, empties all four party slots and drops the
        // player's own selection mark.
        PacketDispatcher.getGame().setActive(true);

        for (int i = 0; i < 4; ++i)
        {
            this.teamSlots[i] = null;
        }

        if (this.attackReady)
        {
            this.attackReady = false;
        }
    }

    public final Unit findActor(long actorId)
    {
        // The player's own stamp is checked before the party slots; the result is null when
        // neither matches.
        if (actorId == this.stamp)
        {
            return this;
        }
        else
        {
            for (int i = 0; i < 4; ++i)
            {
                if (this.teamSlots[i] != null && this.teamSlots[i].stamp == actorId)
                {
                    return this.teamSlots[i];
                }
            }

            return null;
        }
    }

    /***
     * 更新所点击的角色
     */
    public final void updateSelection(long actorId)
    {
        // Marks attackReady on whichever of the player and the members has this stamp, and clears
        // it on all the others. buildTeamXml turns the player's mark into $type 0.
        if (actorId == this.stamp)
        {
            this.attackReady = true;
        }
        else
        {
            this.attackReady = false;
        }

        for (int i = 0; i < 4; ++i)
        {
            if (this.teamSlots[i] != null)
            {
                if (this.teamSlots[i].stamp == actorId)
                {
                    this.teamSlots[i].attackReady = true;
                }
                else
                {
                    this.teamSlots[i].attackReady = false;
                }
            }
        }
    }

    /***
     * 构建队伍列表菜单
     */
    public final String buildTeamXml()
    {
        // Fills one copy of the item template per member by replacing $id, $pic, $name, $career,
        // $level and $map. The copies are joined into $list of the list template, and then $type
        // and $mode are set. careers is indexed by the member's phase, so phases outside 0 to 4
        // throw.
        String itemTemplate = GameHelper.readTextResource("/xml/teamList_item.xml");
        String[] careers = {"狂", "神", "巫", "祭", "剑"};
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < 4; ++i)
        {
            if (this.teamSlots[i] != null)
            {
                String entry = itemTemplate;
                entry = Painter.replace(entry, "$id", String.valueOf(this.teamSlots[i].stamp));
                entry = Painter.replace(entry, "$pic", Integer.toString(GameData.getIconId(this.teamSlots[i], this.teamSlots[i].phase)));
                entry = Painter.replace(entry, "$name", this.teamSlots[i].name);
                entry = Painter.replace(entry, "$career", careers[this.teamSlots[i].phase]);
                entry = Painter.replace(entry, "$level", (new StringBuffer(String.valueOf(String.valueOf(this.teamSlots[i].level)))).append("级").toString());
                entry = Painter.replace(entry, "$map", this.teamSlots[i].caption);
                buffer.append(entry);
            }
        }

        String result = Painter.replace(GameHelper.readTextResource("/xml/teamList.xml"), "$list", buffer.toString());
        result = Painter.replace(result, "$type", String.valueOf(this.attackReady ? 0 : 1));
        String[] modes;
        (modes = new String[3])[0] = "按需分配";
        modes[1] = "队长分配";
        modes[2] = "自由分配";
        return Painter.replace(result, "$mode", modes[this.modeIndex]);
    }

    public final void updateMembers()
    {
        // Members whose stamp appears in ObjectManager.entities are skipped; the others get
        // update() here. When state2 is 7 the entity list is not searched, so every member is
        // updated here.
        for (int i = 0; i < this.teamSlots.length; ++i)
        {
            if (this.teamSlots[i] != null)
            {
                boolean offScreen = true;
                if (MainCanvas.state2 != 7)
                {
                    int size = ObjectManager.entities.size();
                    for (int j = 0; j < size; ++j)
                    {
                        Entity sprite = (Entity)ObjectManager.entities.elementAt(j);
                        if (this.teamSlots[i].stamp == sprite.stamp)
                        {
                            offScreen = false;
                            break;
                        }
                    }
                }

                if (offScreen)
                {
                    this.teamSlots[i].update();
                }
            }
        }
    }

    /**
     * Per-frame logic in a fixed order: expire teamCommand, advance the sway counters, run the
     * branch for the current state, call the base update in game mode 0, then apply the team
     * thresholds. States 0, 2 and 4 walk, attack and use slots; states 11 and 12 run timed actions
     * that input cancels; state 100 waits out a skill's wind-up.
     */
    public final void update()
    {
        // teamCommand lapses once the window opened by attackOrMove or useSlot has passed.
        if (this.autoTimer < BaseScreen.currentTime)
        {
            PacketDispatcher.getPlayer().teamCommand = false;
        }

        this.swayPhase += 2;
        if (this.swayPhase > 8)
        {
            this.swayPhase = -8;
        }

        ++this.swayStep;
        if (this.swayStep > 1)
        {
            this.swayStep = 0;
        }

        switch(this.state)
        {
            case 0:
            case 2:
            case 4:
                // A report goes out at most once a second, and only after a tile change. sentTile
                // is updated even when the view declines the report, so the same tile is not
                // offered again; lastSendTime changes only when message 50331648 is sent.
                if (BaseScreen.currentTime - this.lastSendTime >= 1000L && (this.sentTileY != this.tileY || this.sentTileX != this.tileX))
                {
                    this.sentTileY = this.tileY;
                    this.sentTileX = this.tileX;
                    if (PacketDispatcher.getView().shouldReportPosition(this.tileX, this.tileY))
                    {
                        this.showMessage(50331648, null);
                        this.lastSendTime = BaseScreen.currentTime;
                    }
                }

                // Key input is handled only when no form is open, input is enabled, the unit is
                // active and state2 is not 13.
                if (PacketDispatcher.getGame().getCurrentForm() == null && PacketDispatcher.getGame().isInputEnabled() && this.active && MainCanvas.state2 != 13)
                {
                    if (this.canAct())
                    {
                        // The skill key first drops any walking path, so path movement does not
                        // override the attack below.
                        if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.skillKey))
                        {
                            this.clearPath();
                        }
                        // With no direction key held and autoWalk off, the other keys are tried in
                        // priority order: skill, menu, slot, interact, then idle. Otherwise a
                        // running path asks to be stopped, or, when no path runs, the player
                        // steps.
                        if ((this.pendingDirection = findReadyIndex(this.directionKeys, (byte)10)) == -1 && !this.autoWalk)
                        {
                            if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.skillKey))
                            {
                                this.attackOrMove();
                            }
                            else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.menuKey))
                            {
                                // The menu key moves the selection to the next object and chases
                                // it, unless the selection landed on the player.
                                ObjectManager.selectNext();
                                if (this != ObjectManager.current)
                                {
                                    this.chaseUnit(ObjectManager.current);
                                }
                                PacketDispatcher.getGame().clearKeys();
                            }
                            else if ((this.selectedSlot = findReadyIndex(this.slotKeys, (byte)1)) != -1)
                            {
                                this.useSlot(this.selectedSlot);
                            }
                            else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.interactKey))
                            {
                                this.barOpening = true; //切换技能栏行
                                PacketDispatcher.getGame().clearKeys();
                            }
                            else if (!Unit.isOnTurn(this.animState) && this.lastTileX == this.tileX && this.lastTileY == this.tileY)
                            {
                                // Idle is set only when no turn animation is playing and the tile
                                // has not changed since the last step.
                                this.setState((byte) 0);
                            }
                        }
                        else if (this.pathNodes.size() > 0)
                        {
                            // Moving while following a path opens a confirmation form instead of
                            // stepping.
                            PacketDispatcher.getGame().loadFormFile("/xml/stopLookPath.xml");
                            PacketDispatcher.getGame().clearKeys();
                        }
                        else
                        {
                            if (!this.teamCommand && !this.inTeam)
                            {
                                // Walking reselects a target unless an attack window or team mode
                                // holds the current one.
                                ObjectManager.chooseTarget();
                            }

                            //按方向键移动，自动行走时沿用上次方向
                            if (this.pendingDirection != -1)
                            {
                                this.step(this.pendingDirection);
                                this.lastDirection = this.pendingDirection;
                            }
                            else
                            {
                                this.step(this.lastDirection);
                            }
                        }
                    }
                }

                if (ObjectManager.current != null && ObjectManager.current != this)
                {
                    // Auto attack runs again on every frame while a target other than the player
                    // is selected; losing the target clears both auto flags.
                    if (this.autoAttacking && this.state != 100)
                    {
                        this.attackOrMove();
                    }
                }
                else
                {
                    this.autoAttacking = false;
                    this.approaching = false;
                }

                // pendingAttack is a one-shot request. The player chases the current target, then,
                // outside team mode, interacts with it if its flags are 0, it lies within 2 tiles
                // on both axes and it is not a NameTag.
                if (this.pendingAttack)
                {
                    this.chaseUnit(ObjectManager.current);
                    if (!this.inTeam && ObjectManager.current != null && ObjectManager.current.flags == 0 && Math.abs(ObjectManager.current.tileX - this.tileX) <= 2
                            && Math.abs(ObjectManager.current.tileY - this.tileY) <= 2 && !(ObjectManager.current instanceof NameTag))
                    {
                        this.interact();
                    }

                    this.pendingAttack = false;
                }
                break;
            case 1:
                // The death form is loaded only once; findForm keeps it from stacking on later
                // frames.
                if (MainCanvas.state2 == 4)
                {
                    if (PacketDispatcher.getGame().findForm("death") == null)
                    {
                        PacketDispatcher.getGame().loadFormFile("/xml/deathatn.xml");
                    }

                    this.resetPath();
                }
                break;
            case 11:
                // A pause ends the timed action without a message.
                if (BaseScreen.paused)
                {
                    this.finishAction();
                    break;
                }
                // In state 11, any direction, skill, menu or slot input, or losing the target,
                // ends the action and sends 117440522 naming the skill. A slot press then uses the
                // new slot.
                if ((this.pendingDirection = findReadyIndex(this.directionKeys, (byte)10)) != -1)
                {
                    this.step(this.pendingDirection);
                    this.finishAction();
                    this.showMessage(117440522, null);
                }
                else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.skillKey))
                {
                    this.attackOrMove();
                    this.finishAction();
                    this.showMessage(117440522, null);
                }
                else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.menuKey))
                {
                    ObjectManager.selectNext();
                    this.finishAction();
                    this.showMessage(117440522, null);
                }
                else
                {
                    byte slot;
                    if ((slot = findReadyIndex(this.slotKeys, (byte)1)) != -1)
                    {
                        this.finishAction();
                        this.showMessage(117440522, null);
                        this.selectedSlot = slot;
                        this.useSlot(this.selectedSlot);
                    }
                    else if (ObjectManager.current == null)
                    {
                        this.finishAction();
                        this.showMessage(117440522, null);
                    }
                }

                // resetPath runs on every frame of these action states, so no walking path
                // survives them.
                this.resetPath();
                break;
            case 12:
                if (BaseScreen.paused)
                {
                    this.finishAction();
                    break;
                }
                // actionType 0 and 2 set state 36 on every frame of the timer.
                if (this.actionType == 0 || this.actionType == 2)
                {
                    this.setState((byte)36);
                }

                // When castTime has passed, the action's message is sent once and the animation
                // returns to 0. The exception is actionType 2 with repetitions left, which
                // restarts the timer; with repeatCount 3 it sends 134217731 three times, castTime
                // apart.
                if (BaseScreen.currentTime - this.actionStart >= this.castTime)
                {
                    if (this.actionType == 0)
                    {
                        this.showMessage(201326600, null);
                        this.setAnimState((byte) 0);
                    }
                    else if (this.actionType == 1)
                    {
                        this.showMessage(385875968, null);
                        this.setAnimState((byte) 0);
                    }
                    else if (this.actionType == 2)
                    {
                        this.showMessage(134217731, this.repeatArg);
                        --this.repeatCount;
                        if (this.repeatCount > 0)
                        {
                            this.actionStart = BaseScreen.currentTime;
                            this.actionType = 2;
                        }
                        else
                        {
                            this.setAnimState((byte) 0);
                        }
                    }
                    else if (this.actionType == 3)
                    {
                        this.showMessage(201326601, null);
                        this.setAnimState((byte) 0);
                    }
                    else if (this.actionType == 4)
                    {
                        // pendingItemArg is "a,b". An empty a sends b as the item to use,
                        // otherwise a is sent. The cooldown is always keyed by b. Both branches
                        // send the current target's id, or the player's own without a target.
                        String[] parts = GameHelper.splitByChar(this.pendingItemArg, ',');
                        if ("".equals(parts[0]))
                        {
                            this.showMessage(100663342, (new StringBuffer(String.valueOf(parts[1]))).append(":").append(ObjectManager.currentOrPlayer().stamp).toString());
                        }
                        else
                        {
                            this.showMessage(100663297, (new StringBuffer(String.valueOf(parts[0]))).append(":").append(ObjectManager.currentOrPlayer().stamp).toString());
                        }

                        this.setCooldownFor(parts[1]);
                        this.setAnimState((byte) 0);
                    }
                }

                // Input cancels a state 12 action as in state 11, but no message is sent. Without
                // a target, an actionType 0 interaction also ends.
                if ((this.pendingDirection = findReadyIndex(this.directionKeys, (byte)10)) != -1)
                {
                    this.step(this.pendingDirection);
                    this.finishAction();
                }
                else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.skillKey))
                {
                    this.attackOrMove();
                    this.finishAction();
                }
                else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.menuKey))
                {
                    ObjectManager.selectNext();
                    this.finishAction();
                }
                else
                {
                    byte slot;
                    if ((slot = findReadyIndex(this.slotKeys, (byte)1)) != -1)
                    {
                        this.finishAction();
                        this.selectedSlot = slot;
                        this.useSlot(this.selectedSlot);
                    }
                    else if ((ObjectManager.current == null || ObjectManager.current == this) && this.actionType == 0)
                    {
                        this.finishAction();
                    }
                }

                this.resetPath();
                break;
            case 100:
                {
                    if (BaseScreen.paused)
                    {
                        this.finishAction();
                        break;
                    }
                    //组队时优先使用选中的技能
                    Skill skill = null;
                    // The skill being prepared is resolved in the same order as for message
                    // 117440516: the team skill, then the auto skill when no bar slot is pending,
                    // else the pending bar skill. If none is found, the state drops straight to 0.
                    if (this.inTeam)
                    {
                        skill = this.findSkill(this.selectedName);
                    }
                    if (skill == null)
                    {
                        if (this.skillBuffA == -1 && this.skillBuffB == -1)
                        {
                            skill = this.findSkill(this.autoSkillName);
                        }
                        else
                        {
                            skill = this.currentSkill();
                        }
                    }

                    if (skill == null)
                    {
                        this.state = 0;
                        break;
                    }
                    // reactTo runs on every frame of the wind-up with the skill's passive value.
                    this.reactTo(this, skill.passive);
                    // duration is the wind-up length and startTime when the wind-up began. The
                    // effect is applied once the wind-up has elapsed.
                    if (BaseScreen.currentTime - this.startTime >= this.duration)
                    {
                        // clearFlags runs before applySkill, which may move the state to 11 or 0.
                        this.clearFlags();
                        this.applySkill(skill);
                    }

                    if ((this.pendingDirection = findReadyIndex(this.directionKeys, (byte)10)) != -1)
                    {
                        this.step(this.pendingDirection);
                        this.finishAction();
                    }
                    else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.skillKey))
                    {
                        // During an auto-skill wind-up the skill key returns from update at once,
                        // which skips the base update and the threshold checks for this frame.
                        if (this.skillBuffA == -1 && this.skillBuffB == -1)
                        {
                            return;
                        }
                        this.attackOrMove();
                        this.finishAction();
                    }
                    else if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.menuKey))
                    {
                        ObjectManager.selectNext();
                        this.finishAction();
                    }
                    else
                    {
                        byte slot;
                        if ((slot = findReadyIndex(this.slotKeys, (byte)1)) != -1)
                        {
                            if (this.inTeam)
                            {
                                // In team mode a slot press ends the wind-up unless the slot holds
                                // an item; the slot is then used.
                                if (!"3".equals(Painter.getField(this.abilityGrid[this.selectedRow][slot], 0)))
                                {
                                    this.finishAction();
                                }
                                this.selectedSlot = slot;
                                this.useSlot(this.selectedSlot);
                            }
                            else
                            {
                                // Outside team mode, some presses are ignored and return from
                                // update: the attack command during an auto-skill wind-up, or a
                                // slot with the same code as the bar skill winding up.
                                if (this.skillBuffA == -1 && this.skillBuffB == -1)
                                {
                                    String slotType = Painter.getField(this.abilityGrid[this.selectedRow][slot], 0);
                                    String slotCode = Painter.getField(this.abilityGrid[this.selectedRow][slot], 1);
                                    if ("2".equals(slotType) && Integer.parseInt(slotCode) == 56)
                                    {
                                        return;
                                    }
                                }
                                else if (Painter.getField(this.abilityGrid[this.selectedRow][this.selectedSlot], 1).equals(Painter.getField(this.abilityGrid[this.selectedRow][slot], 1)))
                                {
                                    return;
                                }
                                this.finishAction();
                                this.selectedSlot = slot;
                                this.useSlot(this.selectedSlot);
                            }
                        }
                    }
                    // The wind-up also ends when the target is lost or checkAction fails for the
                    // saved range and tier.
                    if (ObjectManager.current == null || !checkAction(this.lockedRow, this.lockedSkill, false))
                    {
                        this.finishAction();
                    }
                    this.resetPath();
                    break;
                }
            default:
                this.resetPath();
                break;
        }

        if (MainCanvas.gameMode == 0)
        {
            // The base update runs only in game mode 0.
            super.update();
        }

        //组队时按阈值自动使用技能和物品
        if (this.inTeam && this.state != 1)
        {
            // The percent thresholds are parsed from teamConfigA on every frame.
            int upperA = Integer.parseInt(this.teamConfigA[0]);
            int middleA = Integer.parseInt(this.teamConfigA[3]);
            int lowerA = Integer.parseInt(this.teamConfigA[7]);
            int[] itemCounts = new int[4];

            // itemCounts holds the bag counts of A[5], A[9], B[5] and B[9] in that order. A bag
            // slot that matches two of the names fills only the first of them in this order.
            for (int i = 0; i < BagView.bagSlots.length; ++i)
            {
                if (BagView.bagSlots[i] != null)
                {
                    if (BagView.bagSlots[i][1].toString().equals(this.teamConfigA[5]))
                    {
                        itemCounts[0] = Integer.parseInt(BagView.bagSlots[i][0].toString());
                    }
                    else if (BagView.bagSlots[i][1].toString().equals(this.teamConfigA[9]))
                    {
                        itemCounts[1] = Integer.parseInt(BagView.bagSlots[i][0].toString());
                    }
                    else if (BagView.bagSlots[i][1].toString().equals(this.teamConfigB[5]))
                    {
                        itemCounts[2] = Integer.parseInt(BagView.bagSlots[i][0].toString());
                    }
                    else if (BagView.bagSlots[i][1].toString().equals(this.teamConfigB[9]))
                    {
                        itemCounts[3] = Integer.parseInt(BagView.bagSlots[i][0].toString());
                    }
                }
            }

            // Thresholds are percentages of maxHp. With maxHp 2000 and 80/50/20, a hp
            // of 1200 casts the skill in field 2 (only when phase is 3), 700 uses the item in
            // field 5, and 300 uses the item in field 9.
            if (this.hp > middleA * this.maxHp / 100 && this.hp <= upperA * this.maxHp / 100)
            {
                Skill skill;
                // The upper band casts only when phase is 3 and the skill exists; castSkill runs
                // the usual readiness checks.
                if (this.phase == 3 && (skill = this.findSkill(this.teamConfigA[2])) != null)
                {
                    this.castSkill(skill);
                }
            }
            else if (this.hp > lowerA * this.maxHp / 100 && this.hp <= middleA * this.maxHp / 100)
            {
                String itemName = this.teamConfigA[5];
                int delay = Integer.parseInt(this.teamConfigA[6]);
                // The retry timer is set before isReady, so an item blocked by its group cooldown
                // is not tried again until the delay passes; a delay of 5 waits 5000 ms. The item
                // is used only while the bag holds at least one.
                if (this.doorCooldowns[0] < BaseScreen.currentTime && itemCounts[0] > 0)
                {
                    this.doorCooldowns[0] = BaseScreen.currentTime + delay * 1000;
                    if (this.isReady(itemName, -1))
                    {
                        this.showMessage(100663342, (new StringBuffer(String.valueOf(itemName))).append(":").append(this.stamp).toString());
                        this.setCooldownFor(itemName);
                    }
                }
            }
            else if (this.hp <= lowerA * this.maxHp / 100)
            {
                String itemName = this.teamConfigA[9];
                int delay = Integer.parseInt(this.teamConfigA[10]);
                if (this.doorCooldowns[1] < BaseScreen.currentTime && itemCounts[1] > 0)
                {
                    this.doorCooldowns[1] = BaseScreen.currentTime + delay * 1000;
                    if (this.isReady(itemName, -1))
                    {
                        this.showMessage(100663342, (new StringBuffer(String.valueOf(itemName))).append(":").append(this.stamp).toString());
                        this.setCooldownFor(itemName);
                    }
                }
            }

            int middleB = Integer.parseInt(this.teamConfigB[3]);
            int lowerB = Integer.parseInt(this.teamConfigB[7]);
            // The same bands applied to mp against maxMp use teamConfigB, which has no
            // skill tier.
            if (this.mp > lowerB * this.maxMp / 100 && this.mp <= middleB * this.maxMp / 100)
            {
                String itemName = this.teamConfigB[5];
                int delay = Integer.parseInt(this.teamConfigB[6]);
                if (this.doorCooldowns2[0] < BaseScreen.currentTime && itemCounts[2] > 0)
                {
                    this.doorCooldowns2[0] = BaseScreen.currentTime + delay * 1000;
                    if (this.isReady(itemName, -1))
                    {
                        this.showMessage(100663342, (new StringBuffer(String.valueOf(itemName))).append(":").append(this.stamp).toString());
                        this.setCooldownFor(itemName);
                    }
                }
            }
            else if (this.mp <= lowerB * this.maxMp / 100)
            {
                String itemName = this.teamConfigB[9];
                int delay = Integer.parseInt(this.teamConfigB[10]);
                if (this.doorCooldowns2[1] < BaseScreen.currentTime && itemCounts[3] > 0)
                {
                    this.doorCooldowns2[1] = BaseScreen.currentTime + delay * 1000;
                    if (this.isReady(itemName, -1))
                    {
                        this.showMessage(100663342, (new StringBuffer(String.valueOf(itemName))).append(":").append(this.stamp).toString());
                        this.setCooldownFor(itemName);
                    }
                }
            }
        }
    }

    /**
     * Pointer handler. Taps in the world select, chase, walk or interact; taps in the bar pick
     * command keys, the row switch or a slot.
     */
    public final void onMoved(int pointerX, int pointerY)
    {
        // Any pointer move turns off drawEnabled in the view, whether or not the tap is handled.
        PacketDispatcher.getView().drawEnabled = false;
        if (PacketDispatcher.getGame().getCurrentForm() == null && PacketDispatcher.getGame().isInputEnabled() && this.active)
        {
            if (!this.canAct())
            {
                return;
            }

            // A 25 px band just below the minimap at the right edge opens the newest reminder.
            if (pointerY >= 35 + MapView.minimapHeight && pointerY <= 35 + MapView.minimapHeight + 25 && pointerX >= BaseScreen.screenWidth - MapView.minimapHeight)
            {
                PacketDispatcher.getGame().showReminder((byte)0, (byte)(PacketDispatcher.getGame().reminders.size() - 1));
                return;
            }

            // Taps above the bar area, which starts 38 px from the bottom of the view, act on the
            // world and cancel auto attack.
            if (pointerY <= PacketDispatcher.getView().screenHeight - 28 - 10)
            {
                this.autoAttacking = false;
                this.approaching = false;
                Entity sprite;
                //点击处没有对象则走过去
                if ((sprite = ObjectManager.findAt(pointerX, pointerY)) == null)
                {
                    int tile;
                    // pickTile packs the tile into one int. The low half is passed first and the
                    // high half second, the same order as tileY then tileX in the other moveTo
                    // calls.
                    int tileRow = (tile = PacketDispatcher.getView().pickTile(pointerX + PacketDispatcher.getView().cameraX, pointerY + PacketDispatcher.getView().cameraY)) >> 16;
                    this.moveTo((short)tile, (short)tileRow, true);
                    return;
                }

                // A newly tapped object is selected and chased when it is within engageRange;
                // otherwise the player walks to it. Tapping the selected object again interacts,
                // and if interact declines, the player attacks.
                if (sprite != ObjectManager.current)
                {
                    if (ObjectManager.isInRange((Unit) sprite, ObjectManager.engageRange))
                    {
                        ObjectManager.setCurrent((Unit) sprite);
                        this.chaseUnit((Unit) sprite);
                        return;
                    }

                    this.moveTo(sprite.tileY, sprite.tileX, true);
                    return;
                }

                if (!this.interact())
                {
                    this.attackOrMove();
                    return;
                }
            }
            //点击底部技能栏
            else if (pointerY > BaseScreen.screenHeight - 28 && pointerY < BaseScreen.screenHeight - 2)
            {
                // Taps inside the bar: the left 16 px and the right 15 px are command keys 0 and
                // 1, the 10 px before the right key switches rows, and the rest picks a slot.
                if (!this.canAct())
                {
                    return;
                }

                // No bar input is taken while a state 12 action runs.
                if (this.state == 12)
                {
                    return;
                }

                int slotWidth = (BaseScreen.screenWidth - 16 - 25) / 8;
                if (pointerX < 16)
                {
                    PacketDispatcher.getGame().onCommandKey((byte)0);
                    return;
                }
                if (pointerX > BaseScreen.screenWidth - 15)
                {
                    PacketDispatcher.getGame().onCommandKey((byte)1);
                    return;
                }
                if (pointerX > BaseScreen.screenWidth - 25 && pointerX < BaseScreen.screenWidth - 15)
                {
                    this.barOpening = true;
                    return;
                }
                // On a 240 px screen slotWidth is (240 - 41) / 8 = 24, so x 70 picks slot (70 -
                // 16) / 24 = 2. x 214 gives 8, which useSlot ignores.
                this.selectedSlot = (byte)((pointerX - 16) / slotWidth);
                this.useSlot(this.selectedSlot);
            }
            return;
        }
    }

    private boolean canAct()
    {
        // Inactive units and state 1 accept no input.
        if (!this.active)
        {
            return false;
        }
        else if (this.state == 1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public final boolean interact()
    {
        // Any path is dropped first; keys are cleared only when no form is open.
        this.resetPath();
        if (PacketDispatcher.getGame().getCurrentForm() == null)
        {
            PacketDispatcher.getGame().clearKeys();
        }

        if (ObjectManager.current != null && ObjectManager.current != this)
        {
            this.chaseUnit(ObjectManager.current);
            // For kind 1 targets, flags picks the reaction. 0 sends 201326599 and stops auto
            // attack; 1 declines, so the caller attacks; 2 does nothing; 3 and 4 start a timed
            // interaction when near, or walk up first; 5 logs a line; 100 sends 33554433 with the
            // name. Other flags fall through and decline.
            if (ObjectManager.current.kind == 1)
            {
                switch(ObjectManager.current.flags)
                {
                    case 0:
                        this.showMessage(201326599, null);
                        this.autoAttacking = false;
                        this.approaching = false;
                        return true;
                    case 1:
                        return false;
                    case 2:
                        return true;
                    case 3:
                    case 4:
                        if (this.state != 12)
                        {
                            if (!PacketDispatcher.getPlayer().isTargetNear())
                            {
                                this.approaching = true;
                                this.moveTo(ObjectManager.current.tileY, ObjectManager.current.tileX, true);
                            }
                            else
                            {
                                this.showMessage(201326599, null);
                                this.actionStart = BaseScreen.currentTime;
                                // The interaction lasts the target's variant in seconds;
                                // actionType 0 makes state 12 send 201326600 when it ends.
                                this.castTime = ((TitledUnit)ObjectManager.current).variant * 1000;
                                this.setAnimState((byte)12);
                                this.actionType = 0;
                            }
                        }

                        return true;
                    case 5:
                        MainCanvas.appendLog((new StringBuffer(String.valueOf(ObjectManager.current.name))).append("没理你").toString(), 3);
                        return true;
                    case 100:
                        this.showMessage(33554433, ObjectManager.current.name);
                        return true;
                    default:
                        break;
                }
            }
            else
            {
                if (ObjectManager.current.kind == 3)
                {
                    // Kind 3 objects are used only while active, but they are always reported as
                    // handled.
                    if (((PulseIcon)ObjectManager.current).isActive())
                    {
                        this.targetId = ObjectManager.current.stamp;
                        this.showMessage(100663320, null);
                        PacketDispatcher.getGame().clearKeys();
                        ((PulseIcon)ObjectManager.current).resetBlink();
                    }

                    return true;
                }

                // Other objects whose flags are not 1 open a menu. Kind 0 picks the menu by
                // whether it shares the player's side, and the $id placeholder is filled with the
                // object's stamp.
                if (ObjectManager.current.flags != 1)
                {
                    String menu = "";
                    if (ObjectManager.current.kind == 0)
                    {
                        if (ObjectManager.current.ownerSide == this.ownerSide)
                        {
                            menu = GameHelper.readTextResource("/xml/leftMenu1.xml");
                        }
                        else
                        {
                            menu = GameHelper.readTextResource("/xml/leftMenu2.xml");
                        }
                    }

                    InputStream stream = Painter.openResource(Painter.replace(menu, "$id", Long.toString(ObjectManager.current.stamp)));
                    PacketDispatcher.getGame().loadFormStream(stream);
                    this.autoAttacking = false;
                    this.approaching = false;
                    return true;
                }
            }
        }

        // False tells attackOrMove and onMoved to treat the target as attackable.
        return false;
    }

    /***
     * 向指定方向走一步
     */
    private void step(byte direction)
    {
        // A frozen unit only logs a message.
        if (this.frozen)
        {
            MainCanvas.appendLog("定身状态，不能移动", 5);
            return;
        }
        //状态4时方向反转
        if (this.state == 4)
        {
            switch(direction)
            {
                case 0:
                    direction = 1;
                    break;
                case 1:
                    direction = 0;
                    break;
                case 2:
                    direction = 3;
                    break;
                case 3:
                    direction = 2;
                    break;
                default:
                    break;
            }
        }

        // Stepping cancels auto attack and approach.
        this.autoAttacking = false;
        this.approaching = false;
        this.setFacing(direction);
        this.setState((byte)1);
        boolean moved = false;

        // The straight step is tried first, then the two diagonals, each axis scaled by the full
        // moveDelta[0]. With a delta of 6, up tries (0, -6), (-6, -6) and (6, -6).
        for (int i = 0; i < 3; ++i)
        {
            if (PacketDispatcher.getView().canMoveTo(this.screenX + directionOffsets[direction][i][0] * this.moveDelta[0], this.screenY + directionOffsets[direction][i][1] * this.moveDelta[0], this.tileX, this.tileY))
            {
                moved = true;
                this.stepDx = directionOffsets[direction][i][0] * this.moveDelta[0];
                this.stepDy = directionOffsets[direction][i][1] * this.moveDelta[0];
                break;
            }
        }

        if (!moved)
        {
            // The fallback scales the vertical part by the half delta moveDelta[1]; up then tries
            // (0, -3), (-6, -3) and (6, -3).
            for (int i = 0; i < 3; ++i)
            {
                if (PacketDispatcher.getView().canMoveTo(this.screenX + directionOffsets[direction][i][0] * this.moveDelta[0], this.screenY + directionOffsets[direction][i][1] * this.moveDelta[1], this.tileX, this.tileY))
                {
                    moved = true;
                    this.stepDx = directionOffsets[direction][i][0] * this.moveDelta[0];
                    this.stepDy = directionOffsets[direction][i][1] * this.moveDelta[1];
                    break;
                }
            }
        }

        // When no offset is free, the unit stays in place.
        if (!moved)
        {
            this.stepDy = 0;
            this.stepDx = 0;
        }
        this.screenX += this.stepDx;
        this.screenY += this.stepDy;
        this.baseX += this.stepDx;
        this.baseY += this.stepDy;
        // A step whose new tile lies outside the map is undone.
        if (PacketDispatcher.getView().toTileX(this.screenX, this.screenY) < 0 || PacketDispatcher.getView().toTileX(this.screenX, this.screenY) >= PacketDispatcher.getView().mapWidth || PacketDispatcher.getView().toTileY(this.screenX, this.screenY) < 0 || PacketDispatcher.getView().toTileY(this.screenX, this.screenY) >= PacketDispatcher.getView().mapHeight)
        {
            this.screenX -= this.stepDx;
            this.screenY -= this.stepDy;
            this.baseX -= this.stepDx;
            this.baseY -= this.stepDy;
        }
        // tile and lastTile are set together, so update's idle check sees no pending move. The
        // minimap and the door check then follow the new tile.
        this.lastTileY = this.tileY = PacketDispatcher.getView().toTileY(this.screenX, this.screenY);
        this.lastTileX = this.tileX = PacketDispatcher.getView().toTileX(this.screenX, this.screenY);
        PacketDispatcher.getView().updatePlayerMinimapPosition();
        this.enterDoor(this.tileX, this.tileY);
    }

    public final void enterDoor(short doorX, short doorY)
    {
        MapNode door;
        // Doors of kind 2 send 33554433, which carries the door name that findPortal just stored.
        // Other doors open a pass-door dialog with the name inserted, stop the path and clear the
        // keys.
        if ((door = findPortal(doorX, doorY)) != null)
        {
            (new StringBuffer("遇到了门！！！")).append(doorX).append("-").append(doorY).toString();
            if (door.kind  == 2)
            {
                (new StringBuffer("发送了剧场传送门消息门的名字：")).append(door.name).append("门的类型：").append(door.kind).toString();
                this.showMessage(33554433, null);
                return;
            }

            String form = Painter.replace(GameHelper.readTextResource("/xml/passDoor.xml"), "{text}", door.name);
            Form2 dialog = new Form2(PacketDispatcher.getGame(), PacketDispatcher.getGame());
            try
            {
                dialog.load(Painter.openResource(form), "form");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            this.clearPath();
            PacketDispatcher.getGame().accept(dialog);
            PacketDispatcher.getGame().setActive(true);
            PacketDispatcher.getGame().clearKeys();
        }
    }

    private void attackOrMove()
    {
        // Chooses one attack for the current target: a ready team skill, then the auto skill, then
        // a plain attack. When the chosen attack is ready but out of reach, the player walks
        // toward the target instead. interact runs first, and the call ends when interact handles
        // the target.
        this.clearPath();
        // When the player itself is selected, a new target is picked instead.
        if (ObjectManager.current == this)
        {
            ObjectManager.chooseTarget();
            return;
        }
        if (!this.interact())
        {
            // NameTag targets cannot be attacked on maps whose pkMode is 0 or 2.
            if (ObjectManager.current != null && ObjectManager.current instanceof NameTag && (ModeConfig.pkMode == 0 || ModeConfig.pkMode == 2))
            {
                MainCanvas.appendLog("当前地图不能进行PK", 5);
                return;
            }
            this.chaseUnit(ObjectManager.current);
            //0:未定 1:普通攻击 2:自动技能 3:组队技能
            int attackMode = 0;
            // attackMode stays 0, and nothing is sent, when there is no target or the target's
            // state is 1.
            if (ObjectManager.current != null && ObjectManager.current.state != 1)
            {
                if (this.inTeam)
                {
                    // The first team skill that passes every check wins. If it is out of reach,
                    // the player walks toward the target and the call stops here.
                    for (int i = 0; i < this.teamNames.length; ++i)
                    {
                        Skill skill;
                        if ((skill = this.findSkill(this.teamNames[i])) != null && this.isCooldownReady(skill) && !this.isSkillLocked() && this.state != 12 && this.isSkillAvailable(skill) && checkAction(skill.range, skill.tier, false)
                                && this.checkLevel(skill, false))
                        {
                            if (inRange(skill, false))
                            {
                                this.duration = skill.hits;
                                this.castTime = skill.interval * 1000;
                                this.lockedRow = skill.range;
                                this.lockedSkill = skill.tier;
                                this.approaching = false;
                                attackMode = 3;
                                this.selectedName = this.teamNames[i];
                                break;
                            }
                            this.selectedName = this.teamNames[i];
                            this.approaching = true;
                            this.moveTo(ObjectManager.current.tileY, ObjectManager.current.tileX, true);
                            return;
                        }
                    }
                }

                // Without a team pick, the auto skill is tried. If it is absent or cooling down,
                // or it fails a check within reach, a plain attack (mode 1) follows. If it is
                // ready but out of reach, the player walks closer.
                if (attackMode == 0)
                {
                    if (this.autoSkillName != null)
                    {
                        Skill skill;
                        if ((skill = this.findSkill(this.autoSkillName)) != null)
                        {
                            if (this.isCooldownReady(skill))
                            {
                                if (!inRange(skill, false))
                                {
                                    this.approaching = true;
                                    this.moveTo(ObjectManager.current.tileY, ObjectManager.current.tileX, true);
                                    return;
                                }
                                if (!this.isSkillLocked() && this.state != 12 && this.isSkillAvailable(skill) && checkAction(skill.range, skill.tier, false) && this.checkLevel(skill, false))
                                {
                                    this.duration = skill.hits;
                                    this.castTime = skill.interval * 1000;
                                    this.lockedRow = skill.range;
                                    this.lockedSkill = skill.tier;
                                    this.approaching = false;
                                    attackMode = 2;
                                }
                                else
                                {
                                    attackMode = 1;
                                }
                            }
                            else
                            {
                                attackMode = 1;
                            }
                        }
                        else
                        {
                            attackMode = 1;
                        }
                    }
                    else
                    {
                        attackMode = 1;
                    }
                }
            }

            // A plain attack needs both the shared skill lockout and attackBlockUntil to have
            // passed; otherwise nothing is sent.
            if (attackMode == 1 && this.moveCooldownEnd < BaseScreen.currentTime && this.attackBlockUntil < BaseScreen.currentTime)
            {
                if (this.attackLimited)
                {
                    MainCanvas.appendLog("攻击受限", 5);
                    return;
                }

                // In reach, 83886080 is sent, the next plain attack is blocked for attackDelay and
                // state 4 is set. attackType 1 shows popup 99 on targets other than the player;
                // other attack types queue effect 99. Out of reach, the player walks closer. Both
                // cases open the teamCommand window.
                if (this.isReadyToAttack())
                {
                    this.showMessage(83886080, null);
                    this.attackBlockUntil = BaseScreen.currentTime + this.attackDelay;
                    this.setState((byte)4);
                    if (this.attackType == 1)
                    {
                        if (ObjectManager.current.kind != 100)
                        {
                            this.startPopup((byte)0, (short)99, ObjectManager.current);
                        }
                    }
                    else
                    {
                        EffectQueue.addOnTarget(ObjectManager.current, 99, true);
                    }

                    this.autoAttacking = true;
                    this.approaching = false;
                }
                else
                {
                    this.approaching = true;
                    this.moveTo(ObjectManager.current.tileY, ObjectManager.current.tileX, true);
                }

                this.autoTimer = BaseScreen.currentTime + this.attackCooldown;
                PacketDispatcher.getPlayer().teamCommand = true;
                return;
            }

            // Clearing the bar selection makes the skill messages name the auto skill.
            if (attackMode == 2)
            {
                this.skillBuffB = -1;
                this.skillBuffA = -1;
                this.castSkill(this.findSkill(this.autoSkillName));
                this.autoAttacking = true;
                this.autoTimer = BaseScreen.currentTime + this.attackCooldown;
                PacketDispatcher.getPlayer().teamCommand = true;
                return;
            }

            if (attackMode == 3 && this.inTeam)
            {
                this.castSkill(this.findSkill(this.selectedName));
                this.autoAttacking = true;
                this.autoTimer = BaseScreen.currentTime + this.attackCooldown;
                PacketDispatcher.getPlayer().teamCommand = true;
            }
        }
    }

    /***
     * 查找被按下的键，返回键值减去偏移
     */
    private static byte findReadyIndex(byte[] keys, byte offset)
    {
        // Returns the first pressed key in array order minus offset, or -1 when none is pressed.
        // The direction keys (offset 10) count while held, so the player walks; a bar key acts once per press.
        BaseScreen game = PacketDispatcher.getGame();
        int length = keys.length;
        for (int i = 0; i < length; ++i)
        {
            if (offset == 10 ? game.isKeyHeld(keys[i]) : game.isKeyPressed(keys[i]))
            {
                return (byte)(keys[i] - offset);
            }
        }

        return -1;
    }

    private static boolean checkAction(byte range, byte tier, boolean notify)
    {
        // Only tier 1 skills with a range other than 0 or 2 are checked. They need a target with
        // flags 1, and a NameTag target fails on maps whose pkMode is 0 or 2. When notify is set,
        // the reason is logged.
        if (tier != 1)
        {
            return true;
        }
        if (range != 0 && range != 2)
        {
            switch(tier)
            {
                case 0:
                    if (ObjectManager.current != null && ObjectManager.current.flags != 1)
                    {
                        return true;
                    }

                    if (notify)
                    {
                        MainCanvas.appendLog(GameHelper.getUiString(62), 5);
                    }
                    break;
                case 1:
                    if (ModeConfig.pkMode != 0 && ModeConfig.pkMode != 2 || !(ObjectManager.current instanceof NameTag))
                    {
                        if (ObjectManager.current != null && ObjectManager.current.flags == 1)
                        {
                            return true;
                        }

                        if (notify)
                        {
                            MainCanvas.appendLog(GameHelper.getUiString(61), 5);
                        }
                        break;
                    }

                    if (notify)
                    {
                        MainCanvas.appendLog("当前地图不能进行PK", 5);
                    }
                    break;
                case 2:
                    return true;
                default:
                    break;
            }

            return false;
        }
        return true;
    }

    /***
     * 目标是否在技能距离内
     */
    public static boolean inRange(Skill skill, boolean notify)
    {
        if (skill == null)
        {
            return false;
        }
        // Only tier 1 skills need reach. The target must be on screen, and its squared screen
        // distance must be below priority squared. With priority 50, dx 30 and dy 30 give 1800 <
        // 2500 and pass; dx 40 and dy 35 give 2825 and fail.
        if (skill.tier != 1)
        {
            return true;
        }
        if (ObjectManager.current != null && ObjectManager.current.getViewX() >= 0 && ObjectManager.current.getViewX() <= BaseScreen.screenWidth && ObjectManager.current.getViewY() >= 0 && ObjectManager.current.getViewY() <= BaseScreen.screenHeight
                && Math.abs(ObjectManager.current.screenX - PacketDispatcher.getPlayer().screenX) * Math.abs(ObjectManager.current.screenX - PacketDispatcher.getPlayer().screenX)
                + Math.abs(ObjectManager.current.screenY - PacketDispatcher.getPlayer().screenY) * Math.abs(ObjectManager.current.screenY - PacketDispatcher.getPlayer().screenY) < skill.priority * skill.priority)
        {
            return true;
        }
        if (notify)
        {
            MainCanvas.appendLog("距离太远！", 5);
        }

        return false;
    }

    /***
     * 是否可以攻击
     */
    public final boolean isReadyToAttack()
    {
        // Plain attack reach uses attackRange through ObjectManager.isInRange.
        if (!ObjectManager.isInRange(ObjectManager.current, this.attackRange))
        {
            return false;
        }
        return true;
    }

    public final boolean isTargetNear()
    {
        // current.state is read before the null test, so callers need a selected target; interact
        // calls this only when it has one.
        if (ObjectManager.current.state == 1)
        {
            return false;
        }
        if (ObjectManager.current != null && ObjectManager.current.active && ObjectManager.isVisible(ObjectManager.current) && ObjectManager.current.getViewX() >= 0 && ObjectManager.current.getViewX() <= BaseScreen.screenWidth && ObjectManager.current.getViewY() >= 0
                && ObjectManager.current.getViewY() <= BaseScreen.screenHeight && Math.abs(ObjectManager.current.screenX - this.screenX) * Math.abs(ObjectManager.current.screenX - this.screenX)
                + Math.abs(ObjectManager.current.screenY - this.screenY) * Math.abs(ObjectManager.current.screenY - this.screenY) < viewRadius * viewRadius)
        {
            return true;
        }
        return false;
    }

    private boolean checkLevel(Skill skill, boolean notify)
    {
        // Fails when mp is below the skill's delay field. The message index is offset by
        // facingCode().
        if (this.mp < skill.delay)
        {
            if (notify)
            {
                MainCanvas.appendLog(GameHelper.getUiString(58 + this.facingCode()), 5);
            }

            return false;
        }
        return true;
    }

    private boolean isSkillLocked()
    {
        // Logs on every call while the flag is set, so each failed attempt shows the message.
        if (this.skillLimited)
        {
            MainCanvas.appendLog("技能受限", 5);
        }

        return this.skillLimited;
    }

    private boolean isSkillAvailable(Skill skill)
    {
        // Instant skills can be used during a state 12 action; other skills cannot.
        if (skill.instant)
        {
            return true;
        }
        if (this.state == 12)
        {
            return false;
        }
        return true;
    }

    private boolean isCooldownReady(Skill skill)
    {
        if (skill != null)
        {
            // Checks run in this order: the shared lockout for skills whose passive is not 2; in
            // team mode, the threshold skill and the team skills with their own timers; the auto
            // skill's timer; and finally the bar timers.
            if (skill.passive != 2 && this.moveCooldownEnd > BaseScreen.currentTime)
            {
                return false;
            }
            if (this.inTeam)
            {
                if (skill.code.equals(this.teamConfigA[2]))
                {
                    if (this.guardEnd <= BaseScreen.currentTime)
                    {
                        return true;
                    }
                    return false;
                }

                if (skill.code.equals(null))
                {
                    if (this.guardEnd2 <= BaseScreen.currentTime)
                    {
                        return true;
                    }
                    return false;
                }

                for (int i = 0; i < this.teamNames.length; ++i)
                {
                    if (skill.code.equals(this.teamNames[i]))
                    {
                        if (this.memberCooldowns[i] <= BaseScreen.currentTime)
                        {
                            return true;
                        }
                        return false;
                    }
                }
            }

            if (skill.code.equals(this.autoSkillName))
            {
                if (this.lookCooldownEnd <= BaseScreen.currentTime)
                {
                    return true;
                }
                return false;
            }
            int index = this.indexOfSkill(skill.code);
            if (this.cooldownGrid[this.selectedRow][index] <= BaseScreen.currentTime)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /***
     * 技能栏中的技能能否使用，能则记下施放参数
     */
    private boolean canUseSlot(byte slot)
    {
        String entry;
        // Entries whose type ends with 0 or equals 1 are treated as skills. Anything else, or a
        // code not in skillTable, is refused.
        String type = Painter.getField(entry = this.abilityGrid[this.selectedRow][slot], 0);
        String code = Painter.getField(entry, 1);
        if (!type.endsWith("0") && !type.equals("1"))
        {
            return false;
        }
        Skill skill = this.findSkill(code);
        if (skill == null)
        {
            return false;
        }

        if (!this.isSkillLocked() && this.state != 12 && this.isSkillAvailable(skill))
        {
            String slotEntry;
            String slotType = Painter.getField(slotEntry = this.abilityGrid[this.selectedRow][slot], 0);
            String slotCode = Painter.getField(slotEntry, 1);
            Skill slotSkill;
            // The slot is ready when its cooldownGrid time has passed and, for a skill whose
            // passive is not 2, the shared lockout has also passed.
            boolean ready = (!slotType.equals("0") && !slotType.equals("1") || (slotSkill = this.findSkill(slotCode)) == null || slotSkill.passive == 2 || this.moveCooldownEnd <= BaseScreen.currentTime)
                    && this.cooldownGrid[this.selectedRow][slot] <= BaseScreen.currentTime;
            // Passing true makes each failing check log its reason to the player.
            if (ready && checkAction(skill.range, skill.tier, true) && this.checkLevel(skill, true) && inRange(skill, true))
            {
                // castTime becomes the channel length, interval seconds times 1000; lockedRow and
                // lockedSkill keep the range and tier for the state 100 recheck.
                this.duration = skill.hits;
                this.castTime = skill.interval * 1000;
                this.lockedRow = skill.range;
                this.lockedSkill = skill.tier;
                return true;
            }
        }
        return false;
    }

    /***
     * 尝试使用技能
     */
    public final boolean tryUse(Skill skill)
    {
        if (skill == null)
        {
            return false;
        }
        // Same checks as canUseSlot, but without messages and with isCooldownReady in place of the
        // slot timer. castSkill uses it for team, auto and threshold skills.
        if (!this.isSkillLocked() && this.state != 12 && this.isSkillAvailable(skill) && this.isCooldownReady(skill) && checkAction(skill.range, skill.tier, false) && this.checkLevel(skill, false) && inRange(skill, false))
        {
            this.duration = skill.hits;
            this.castTime = skill.interval * 1000;
            this.lockedRow = skill.range;
            this.lockedSkill = skill.tier;
            return true;
        }
        return false;
    }

    /***
     * 使用技能槽
     */
    private void useSlot(byte slot)
    {
        // Slot numbers of 8 or more, whether from key codes or from taps past the last slot, are
        // ignored.
        if (slot >= 8)
        {
            return;
        }

        String entry;
        String type = Painter.getField(entry = this.abilityGrid[this.selectedRow][slot], 0);
        String code = Painter.getField(entry, 1);
        String itemKey = Painter.getField(entry, 3);
        if (type.equals("-1"))
        {
            return;
        }
        // An item slot acts only when its own timer has passed; otherwise the press does nothing.
        if (type.equals("3"))
        {
            if (this.isReady((String)null, (int)slot))
            {
                // The item is looked up by name, then by full key. Column 10 of the bag slot is
                // the use time in seconds.
                int byName = BagView.indexOfBagName(code);
                int byKey = BagView.indexOfFullName(itemKey);
                if (byName >= 0 && BagView.bagSlots[byName] != null || byKey >= 0 && BagView.bagSlots[byKey] != null)
                {
                    String itemName;
                    byte useTime;
                    if (byName >= 0 && BagView.bagSlots[byName] != null)
                    {
                        itemName = BagView.bagSlots[byName][1].toString();
                        useTime = Byte.parseByte(BagView.bagSlots[byName][10].toString());
                    }
                    else
                    {
                        itemName = BagView.bagSlots[byKey][1].toString();
                        useTime = Byte.parseByte(BagView.bagSlots[byKey][10].toString());
                    }

                    // A positive use time starts a state 12 timer of actionType 4, with
                    // pendingItemArg holding an empty part, a comma and the name. The item message
                    // is sent when the timer completes.
                    if (useTime > 0)
                    {
                        PacketDispatcher.getPlayer().pendingItemArg = (new StringBuffer(String.valueOf(""))).append(",").append(itemName).toString();
                        PacketDispatcher.getPlayer().actionStart = BaseScreen.currentTime;
                        PacketDispatcher.getPlayer().castTime = useTime * 1000;
                        PacketDispatcher.getPlayer().setAnimState((byte)12);
                        PacketDispatcher.getPlayer().actionType = 4;
                        return;
                    }

                    // Immediate use names the current target's id in the message, or the player's
                    // own id when no target is selected.
                    this.showMessage(100663342, (new StringBuffer(String.valueOf(itemName))).append(":").append(ObjectManager.currentOrPlayer().stamp).toString());
                    // With null, setCooldownFor reads the entry at selectedRow and selectedSlot,
                    // so callers set selectedSlot to this slot first, as update and onMoved do.
                    this.setCooldownFor((String)null);
                    return;
                }
                MainCanvas.appendLog("没有该物品。", 5);
                return;
            }
        }
        else
        {
            if (type.equals("2"))
            {
                short command;
                // System commands by code: 50 bag view, 52 team view, 54 task popup, 55 gather, 56
                // attack, 57 sets state2 to 6, 59 to 62 step up, down, left and right when no form
                // is open, 65 skill list, 66 toggles autoWalk, 68 next party member, 69 cycles
                // difficulty, 100 sends 536870913 or 536870912 depending on bubbleOwner. 51, 53,
                // 58, 63, 64 and 67 send a message and deactivate input.
                switch(command = Short.parseShort(code))
                {
                    case 50:
                        PacketDispatcher.getGame().dispatchCommand(new StringBuffer("bag"));
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 51:
                        PacketDispatcher.getGame().setActive(false);
                        this.showMessage(50331650, null);
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 52:
                        PacketDispatcher.getGame().showTeamView();
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 53:
                        PacketDispatcher.getGame().setActive(false);
                        this.showMessage(150994948, null);
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 54:
                        PacketDispatcher.getGame().dispatchCommand(new StringBuffer("pop:/xml/task.xml"));
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 55:
                        PacketDispatcher.getGame().setActive(false);
                        this.startGather();
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 56:
                        this.attackOrMove();
                        return;
                    case 57:
                        MainCanvas.state2 = 6;
                        return;
                    case 58:
                        PacketDispatcher.getGame().setActive(false);
                        this.showMessage(201326595, null);
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                        if (PacketDispatcher.getGame().getCurrentForm() == null)
                        {
                            this.step((byte)(command - 59));
                            return;
                        }
                        break;
                    case 63:
                        PacketDispatcher.getGame().setActive(false);
                        this.showMessage(218103808, null);
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 64:
                        PacketDispatcher.getGame().setActive(false);
                        this.showMessage(603979792, null);
                        PacketDispatcher.getGame().clearKeys();
                        return;
                    case 65:
                        PacketDispatcher.getGame().showSkillList("/xml/skills.xml");
                        return;
                    case 66:
                        this.autoWalk = !this.autoWalk;
                        return;
                    case 67:
                        this.showMessage(738197504, null);
                        PacketDispatcher.getGame().setActive(false);
                        return;
                    case 68:
                        {
                            //依次选中下一个可见的队友
                            ++this.cycleIndex;
                            if (this.cycleIndex >= 4)
                            {
                                this.cycleIndex = 0;
                            }

                            // Searches from cycleIndex for the first member found in ObjectManager
                            // within engageRange. cycleIndex is left at the last index examined:
                            // after the increment to 1, a hit on slot 2 stores 2, so the next
                            // press starts at 3.
                            int index = 0;
                            for (int i = 0; i < 4; ++i)
                            {
                                index = (i + this.cycleIndex) % 4;
                                Entity sprite;
                                if (this.teamSlots[index] != null && (sprite = ObjectManager.findById(this.teamSlots[index].stamp)) != null && ObjectManager.isInRange((Unit) sprite, ObjectManager.engageRange))
                                {
                                    ObjectManager.setCurrent((Unit) sprite);
                                    this.chaseUnit((Unit) sprite);
                                    break;
                                }
                            }

                            this.cycleIndex = (byte)index;
                            return;
                        }
                    case 69:
                        // Difficulty cycles 0, 1, 2, 3, 0, and autoplay restarts from page 0.
                        MainCanvas.difficulty = (byte)(++MainCanvas.difficulty % 4);
                        PacketDispatcher.getGame().autoPlay = true;
                        PacketDispatcher.getGame().pageCount = 0;
                        PacketDispatcher.getGame().clearKeys();
                        break;
                    case 100:
                        if (this.bubbleOwner != null)
                        {
                            this.showMessage(536870913, ":");
                        }
                        else
                        {
                            this.showMessage(536870912, ":");
                        }

                        PacketDispatcher.getGame().clearKeys();
                        return;
                    default:
                        break;
                }
                return;
            }
            // For skill slots, canUseSlot has already set duration, castTime and the locked range
            // and tier.
            if (this.canUseSlot(slot))
            {
                this.selectedSlot = slot;
                // skillBuffA and skillBuffB record the pending bar slot, so state 100 and the
                // skill messages name this skill.
                this.skillBuffA = this.selectedRow;
                this.skillBuffB = slot;
                // A skill with no wind-up fires now. Otherwise state 100 waits duration ms from
                // startTime.
                if (this.duration == 0L)
                {
                    this.showMessage(117440516, null);
                    this.startAction(this.selectedRow, slot);
                }
                else
                {
                    this.startTime = BaseScreen.currentTime;
                    this.setAnimState((byte) 100);
                    this.showMessage(117440516, null);
                }

                PacketDispatcher.getGame().clearKeys();
                Skill skill;
                Skill autoSkill;
                // Auto attack continues after a skill whose passive is 0 when the target is not
                // the player and either the auto skill or a plain attack can reach it.
                if ((skill = this.currentSkill()).passive == 0 && ObjectManager.current != this && ((autoSkill = this.findSkill(this.autoSkillName)) != null && inRange(autoSkill, false) || this.isReadyToAttack()))
                {
                    this.autoAttacking = true;
                }
                this.autoTimer = BaseScreen.currentTime + this.attackCooldown;
                PacketDispatcher.getPlayer().teamCommand = true;
            }
        }
    }

    //采集物品
    public final void startGather()
    {
        // While flagged, the method sends 385875968, which then carries false, and starts no
        // gather. Otherwise it starts a 3000 ms state 12 timer of actionType 1.
        if (this.flagged)
        {
            this.showMessage(385875968, null);
            return;
        }
        this.actionStart = BaseScreen.currentTime;
        this.castTime = 3000;
        this.setAnimState((byte)12);
        this.actionType = 1;
        this.showMessage(385875987, null);
    }

    /***
     * 施放指定技能
     */
    private void castSkill(Skill skill)
    {
        // Used for team, auto and threshold skills. A skill without a wind-up is applied and
        // finished at once; other skills enter state 100, whose wind-up ends in applySkill.
        if (this.tryUse(skill))
        {
            if (this.duration == 0L)
            {
                this.showMessage(117440516, null);
                this.applySkill(skill);
                this.finishAction();
            }
            else
            {
                this.startTime = BaseScreen.currentTime;
                this.setAnimState((byte) 100);
                this.showMessage(117440516, null);
            }

            PacketDispatcher.getGame().clearKeys();
        }
    }

    private void startAction(byte row, byte slot)
    {
        // Applies the bar skill at the given row and slot: places its effect, sends 117440513,
        // starts its cooldowns with setCooldowns, and either returns to idle or starts the state
        // 11 channel.
        this.selectedRow = row;
        this.selectedSlot = slot;
        Skill skill;
        // Effects are skipped only for tier 0 skills aimed at a target with flags 1. Range 0
        // targets the player, 1 and 4 the current target, 2 an area at the player's map position,
        // and 3 an area at the target's; view coordinates plus the camera give map coordinates.
        if ((skill = this.findSkill(Painter.getField(this.abilityGrid[row][slot], 1))).tier != 0 || ObjectManager.current == null || ObjectManager.current.flags != 1)
        {
            switch(skill.range)
            {
                case 0: //自身
                    EffectQueue.addOnTarget(this, skill.effectRange, true);
                    break;
                case 1: //单体
                    EffectQueue.addOnTarget(ObjectManager.current, skill.effectRange, true);
                    break;
                case 2: //区域
                    EffectQueue.addEffect(this.getViewX() + PacketDispatcher.getView().cameraX, this.getViewY() + PacketDispatcher.getView().cameraY, skill.effectRange, true);
                    break;
                case 3:
                    EffectQueue.addEffect(ObjectManager.current.getViewX() + PacketDispatcher.getView().cameraX, ObjectManager.current.getViewY() + PacketDispatcher.getView().cameraY, skill.effectRange, true);
                    break;
                case 4:
                    EffectQueue.addOnTarget(ObjectManager.current, skill.effectRange, true);
                    break;
                default:
                    break;
            }
        }

        this.showMessage(117440513, null);
        // An interval of 0 is instant and returns to animation 0; a positive interval starts the
        // channel timer in state 11.
        if (skill.interval == 0)
        {
            this.setCooldowns();
            this.setAnimState((byte) 0);
        }
        else if (skill.interval > 0)
        {
            this.setCooldowns();
            this.actionStart = BaseScreen.currentTime;
            this.setAnimState((byte) 11);
        }

        this.engage(this, skill.passive, skill.interval > 0);
        // A non-negative extraPower shows a popup on targets other than the player. Otherwise,
        // when sound and sprite are set, a nonzero sound spreads the sprite effect to every entity
        // with flags 1 within 60 px of the center (squared distance below 3600), and a sound of 0
        // puts it on the current target only.
        if (skill.extraPower >= 0)
        {
            if (ObjectManager.current.kind != 100)
            {
                this.startPopup(skill.extraPower, skill.sprite, ObjectManager.current);
            }
        }
        else if (skill.sound >= 0 && skill.sprite >= 0)
        {
            if (skill.sound != 0)
            {
                Entity center = null;
                if (skill.range == 2)
                {
                    center = this;
                }
                else if (skill.range == 3 && ObjectManager.current != this)
                {
                    center = ObjectManager.current;
                }

                for (int i = 0; i < ObjectManager.entities.size(); ++i)
                {
                    Entity other;
                    if ((other = (Unit)ObjectManager.entities.elementAt(i)).flags == 1
                            && GameHelper.square(center.getViewX() - other.getViewX()) + GameHelper.square(center.getViewY() - other.getViewY()) < 3600)
                    {
                        EffectQueue.addOnTarget(other, skill.sprite, true);
                    }
                }
                return;
            }

            if (ObjectManager.current.kind != 100)
            {
                EffectQueue.addOnTarget(ObjectManager.current, skill.sprite, true);
            }
        }
    }

    /***
     * 应用技能效果
     */
    private void applySkill(Skill skill)
    {
        // Same effect placement and follow-up as startAction, but for a Skill given directly. It
        // uses applyCooldowns, which matches bar slots by code and also sets the auto, threshold
        // and team skill timers.
        if (skill.tier != 0 || ObjectManager.current == null || ObjectManager.current.flags != 1)
        {
            switch(skill.range)
            {
                case 0:
                    EffectQueue.addOnTarget(this, skill.effectRange, true);
                    break;
                case 1:
                    EffectQueue.addOnTarget(ObjectManager.current, skill.effectRange, true);
                    break;
                case 2:
                    EffectQueue.addEffect(this.getViewX() + PacketDispatcher.getView().cameraX, this.getViewY() + PacketDispatcher.getView().cameraY, skill.effectRange, true);
                    break;
                case 3:
                    EffectQueue.addEffect(ObjectManager.current.getViewX() + PacketDispatcher.getView().cameraX, ObjectManager.current.getViewY() + PacketDispatcher.getView().cameraY, skill.effectRange, true);
                    break;
                case 4:
                    EffectQueue.addOnTarget(ObjectManager.current, skill.effectRange, true);
                    break;
                default:
                    break;
            }
        }

        this.showMessage(117440513, null);
        if (skill.interval == 0)
        {
            this.applyCooldowns(skill);
            this.setAnimState((byte) 0);
        }
        else if (skill.interval > 0)
        {
            this.applyCooldowns(skill);
            this.actionStart = BaseScreen.currentTime;
            this.setAnimState((byte) 11);
        }

        this.engage(this, skill.passive, skill.interval > 0);
        if (skill.extraPower >= 0)
        {
            if (ObjectManager.current.kind != 100)
            {
                this.startPopup(skill.extraPower, skill.sprite, ObjectManager.current);
            }
        }
        else if (skill.sound >= 0 && skill.sprite >= 0)
        {
            //范围效果，作用于中心附近的对象
            if (skill.sound != 0)
            {
                Entity center = null;
                if (skill.range == 2)
                {
                    center = this;
                }
                else if (skill.range == 3 && ObjectManager.current != this)
                {
                    center = ObjectManager.current;
                }

                for (int i = 0; i < ObjectManager.entities.size(); ++i)
                {
                    Entity other;
                    if ((other = (Unit)ObjectManager.entities.elementAt(i)).flags == 1
                            && GameHelper.square(center.getViewX() - other.getViewX()) + GameHelper.square(center.getViewY() - other.getViewY()) < 3600)
                    {
                        EffectQueue.addOnTarget(other, skill.sprite, true);
                    }
                }
                return;
            }

            if (ObjectManager.current.kind != 100)
            {
                EffectQueue.addOnTarget(ObjectManager.current, skill.sprite, true);
            }
        }
    }

    /***
     * 当前正在使用的技能
     */
    private Skill currentSkill()
    {
        String entry;
        // The skill of the selected slot, or null for item, command and empty entries.
        String type = Painter.getField(entry = this.abilityGrid[this.selectedRow][this.selectedSlot], 0);
        String code = Painter.getField(entry, 1);
        if (!type.equals("0") && !type.equals("1"))
        {
            return null;
        }
        return this.findSkill(code);
    }

    private void finishAction()
    {
        // Only the action states 100, 11 and 12 are ended; walking and idle are left alone.
        if (this.state == 100 || this.state == 11 || this.state == 12)
        {
            this.state = 0;
            this.setState((byte)0);
            this.clearFlags();
            this.autoAttacking = false;
        }
    }

    public final void clearState(byte unused)
    {
        // Resets combat, buffs, paths, the bag and the skill table, and leaves team mode.
        // cooldownEnds becomes null, so refreshCooldowns marks every slot ready until loadTeam
        // runs again.
        this.autoAttacking = false;
        this.approaching = false;
        this.buffIcons = new byte[6];
        this.buffValues = new int[6];
        this.buffLevels = new byte[6];
        this.pathNodes.removeAllElements();
        this.queuedPaths.removeAllElements();
        BagView.clearEntries();
        this.effectKinds = new byte[6];
        this.effectAmounts = new int[6];
        this.skillTable = null;
        this.cooldownEnds = null;
        // The loop runs over effectValues and also indexes hpLosses, effectLevels and effectTimes,
        // which must be at least as long.
        int length = this.effectValues.length;
        for (int i = 0; i < length; ++i)
        {
            this.effectValues[i] = 0;
            this.hpLosses[i] = 0;
            this.effectLevels[i] = 0;
            this.effectTimes[i] = 0L;
            this.releaseEffect(i);
        }
        this.inTeam = false;
    }

    public static MapNode findPortal(short targetX, short targetY)
    {
        // Each map node claims the 3 by 3 tiles around it, clamped to the map; a node at tile (0,
        // 5) covers x 0 to 1 and y 4 to 6. The first match wins, and its name is stored as the
        // view's doorName for message 33554433.
        byte count = (byte)PacketDispatcher.getView().npcs.size();
        for (byte i = 0; i < count; ++i)
        {
            MapNode door;
            int left = (door = (MapNode)PacketDispatcher.getView().npcs.elementAt(i)).tileX - 1 < 0 ? (int)door.tileX : door.tileX - 1;
            int right = door.tileX + 1 > PacketDispatcher.getView().mapWidth - 1 ? (int)door.tileX : door.tileX + 1;
            int top = door.tileY - 1 < 0 ? (int)door.tileY : door.tileY - 1;
            int bottom = door.tileY + 1 > PacketDispatcher.getView().mapHeight - 1 ? (int)door.tileY : door.tileY + 1;

            if (targetX >= left && targetX <= right && targetY >= top && targetY <= bottom)
            {
                PacketDispatcher.getView().doorName = door.name;
                return door;
            }
        }

        return null;
    }

    public final void setCooldownFor(String itemName)
    {
        String entry;
        // With an item name, an entry of the form 3:name:::group:delay is built from the bag, so
        // field 4 holds the group and field 5 the delay in seconds. Without a name, the selected
        // slot's entry is used.
        if (itemName != null)
        {
            if (this.inTeam)
            {
                // In team mode, the groups and delays of the four configured items come from bag
                // columns 8 and 9, and every configured item in the used item's group gets its own
                // delay. A name not among the four uses index 0.
                String[] names = new String[]{this.teamConfigA[5], this.teamConfigA[9], this.teamConfigB[5], this.teamConfigB[9]};
                short[] delays = new short[4];
                String[] groups = new String[]{"", "", "", ""};

                for (int i = 0; i < BagView.bagSlots.length; ++i)
                {
                    if (BagView.bagSlots[i] != null)
                    {
                        for (int j = 0; j < names.length; ++j)
                        {
                            if (BagView.bagSlots[i][1].toString().equals(names[j]))
                            {
                                groups[j] = BagView.bagSlots[i][8].toString();
                                delays[j] = Short.parseShort(BagView.bagSlots[i][9].toString());
                            }
                        }
                    }
                }

                int index = 0;
                for (int j = 0; j < names.length; ++j)
                {
                    if (names[j].equals(itemName))
                    {
                        index = j;
                        break;
                    }
                }

                for (int j = 0; j < groups.length; ++j)
                {
                    if (groups[j].equals(groups[index]))
                    {
                        this.groupCooldowns[j] = BaseScreen.currentTime + delays[j] * 1000;
                    }
                }
                entry = (new StringBuffer("3:")).append(itemName).append(":::").append(groups[index]).append(":").append(delays[index]).toString();
            }
            else
            {
                String group = "";
                String delay = "0";

                for (int i = 0; i < BagView.bagSlots.length; ++i)
                {
                    if (BagView.bagSlots[i] != null && BagView.bagSlots[i][1].toString().equals(itemName))
                    {
                        group = BagView.bagSlots[i][8].toString();
                        delay = BagView.bagSlots[i][9].toString();
                        break;
                    }
                }

                entry = (new StringBuffer("3:")).append(itemName).append(":::").append(group).append(":").append(delay).toString();
            }
        }
        else
        {
            entry = this.abilityGrid[this.selectedRow][this.selectedSlot];
        }

        String type = Painter.getField(entry, 0);
        String group = Painter.getField(entry, 4);
        String delayText = Painter.getField(entry, 5);

        //同一分组的物品一起进入冷却
        for (int i = 0; i < this.abilityGrid.length; ++i)
        {
            for (int j = 0; j < 8; ++j)
            {
                // Only item entries start timers. Every slot in any row whose field 4 equals a
                // nonempty group cools for the delay: group 7 with delay 10 sets 10000 ms on each
                // group-7 slot. An empty group sets nothing.
                if (type.equals("3"))
                {
                    String otherGroup = Painter.getField(this.abilityGrid[i][j], 4);
                    if (!group.equals("") && group.equals(otherGroup))
                    {
                        short delay = 0;
                        if (!delayText.equals(""))
                        {
                            delay = Short.parseShort(delayText);
                        }

                        this.cooldownGrid[i][j] = BaseScreen.currentTime + delay * 1000;
                    }
                }
            }
        }
    }

    private boolean isReady(String itemName, int slot)
    {
        // In team mode, a named item is ready when its group timer has passed; unknown names use
        // index 0. Outside team mode, a named item is always ready. Without a name, the slot's
        // timer in the selected row decides.
        if (itemName != null)
        {
            if (this.inTeam)
            {
                String[] names = new String[]{this.teamConfigA[5], this.teamConfigA[9], this.teamConfigB[5], this.teamConfigB[9]};
                int index = 0;

                for (int i = 0; i < names.length; ++i)
                {
                    if (names[i].equals(itemName))
                    {
                        index = i;
                        break;
                    }
                }

                if (this.groupCooldowns[index] <= BaseScreen.currentTime)
                {
                    return true;
                }
                return false;
            }
            return true;
        }
        String entry;
        Painter.getField(entry = this.abilityGrid[this.selectedRow][slot], 0);
        Painter.getField(entry, 1);
        if (this.cooldownGrid[this.selectedRow][slot] <= BaseScreen.currentTime)
        {
            return true;
        }
        return false;
    }

    /***
     * 按当前技能栏项设置冷却
     */
    private void setCooldowns()
    {
        // Starts the timers for the selected slot. A skill whose passive is not 2 also starts the
        // shared lockout. Skill entries set every slot whose entry string equals the selected one,
        // plus the skill's cooldownEnds entry; item entries set every slot of the same group.
        String entry;
        String type = Painter.getField(entry = this.abilityGrid[this.selectedRow][this.selectedSlot], 0);
        String code = Painter.getField(entry, 1);
        String group = Painter.getField(entry, 4);
        String delayText = Painter.getField(entry, 5);
        Skill skill;
        if ((type.equals("0") || type.equals("1")) && (skill = this.findSkill(code)) != null && skill.passive != 2)
        {
            this.moveCooldownEnd = BaseScreen.currentTime + this.searchCooldown;
        }

        for (int i = 0; i < this.abilityGrid.length; ++i)
        {
            for (int j = 0; j < 8; ++j)
            {
                if (!type.equals("0") && !type.equals("1"))
                {
                    if (type.equals("3"))
                    {
                        String otherGroup = Painter.getField(this.abilityGrid[i][j], 4);
                        if (!group.equals("") && group.equals(otherGroup))
                        {
                            short delay = 0;
                            if (!delayText.equals(""))
                            {
                                delay = Short.parseShort(delayText);
                            }

                            this.cooldownGrid[i][j] = BaseScreen.currentTime + delay * 1000;
                        }
                    }
                }
                else if (this.abilityGrid[this.selectedRow][this.selectedSlot].equals(this.abilityGrid[i][j]))
                {
                    // cooldownEnds must exist here, so loadTeam has to have run.
                    this.cooldownGrid[i][j] = this.cooldownEnds[this.indexOfSkill(code)] = BaseScreen.currentTime + this.findSkill(code).cooldown * 1000;
                }
            }
        }
    }

    private void applyCooldowns(Skill skill)
    {
        // Starts the timers for a skill applied directly: the shared lockout; its auto, threshold
        // or team timer when the code matches; and every skill or quick-use slot with the same
        // code in any row.
        if (skill.passive != 2)
        {
            this.moveCooldownEnd = BaseScreen.currentTime + this.searchCooldown;
        }

        if (skill.code.equals(this.autoSkillName))
        {
            this.lookCooldownEnd = BaseScreen.currentTime + skill.cooldown * 1000;
        }

        if (skill.code.equals(this.teamConfigA[2]))
        {
            this.guardEnd = BaseScreen.currentTime + skill.cooldown * 1000;
        }

        if (skill.code.equals(null))
        {
            this.guardEnd2 = BaseScreen.currentTime + skill.cooldown * 1000;
        }

        for (int i = 0; i < this.teamNames.length; ++i)
        {
            if (skill.code.equals(this.teamNames[i]))
            {
                this.memberCooldowns[i] = BaseScreen.currentTime + skill.cooldown * 1000;
            }
        }

        for (int i = 0; i < this.abilityGrid.length; ++i)
        {
            for (int j = 0; j < 8; ++j)
            {
                String entry;
                String type = Painter.getField(entry = this.abilityGrid[i][j], 0);
                String code;
                if ((code = Painter.getField(entry, 1)).equals(skill.code) && (type.equals("0") || type.equals("1")))
                {
                    this.cooldownGrid[i][j] = this.cooldownEnds[this.indexOfSkill(code)] = BaseScreen.currentTime + this.findSkill(code).cooldown * 1000;
                }
            }
        }
    }

    /***
     * 更新技能冷却
     */
    public final void refreshCooldowns()
    {
        // Without cooldownEnds, every row is reset.
        if (this.cooldownEnds == null)
        {
            for (int i = 0; i < this.cooldownGrid.length; ++i)
            {
                int length = this.cooldownGrid[i].length;
                for (int j = 0; j < length; ++j)
                {
                    this.cooldownGrid[i][j] = BaseScreen.currentTime;
                }
            }
            return;
        }

        // With cooldownEnds present, item, command and empty slots become ready now, skill slots
        // copy their skill's end, and slots with unknown codes keep their timer.
        int length = this.abilityGrid.length;
        for (int i = 0; i < length; ++i)
        {
            int rowLength = this.abilityGrid[i].length;
            for (int j = 0; j < rowLength; ++j)
            {
                String entry;
                String type = Painter.getField(entry = this.abilityGrid[i][j], 0);
                String code = Painter.getField(entry, 1);
                if (!type.equals("0") && !type.equals("1"))
                {
                    this.cooldownGrid[i][j] = BaseScreen.currentTime;
                }
                else if (this.cooldownEnds != null)
                {
                    int index;
                    if ((index = this.indexOfSkill(code)) >= 0)
                    {
                        this.cooldownGrid[i][j] = this.cooldownEnds[index];
                    }
                }
                else
                {
                    this.cooldownGrid[i][j] = BaseScreen.currentTime;
                }
            }
        }
    }

    public final void refreshAll(String code)
    {
        // Copies the end time of the given skill into every slot of every row. An unknown code
        // leaves all slots as they are, and without cooldownEnds every slot becomes ready now.
        int length = this.abilityGrid.length;
        for (int i = 0; i < length; ++i)
        {
            int rowLength = this.abilityGrid[i].length;
            for (int j = 0; j < rowLength; ++j)
            {
                if (this.cooldownEnds != null)
                {
                    int index;
                    if ((index = this.indexOfSkill(code)) >= 0)
                    {
                        this.cooldownGrid[i][j] = this.cooldownEnds[index];
                    }
                }
                else
                {
                    this.cooldownGrid[i][j] = BaseScreen.currentTime;
                }
            }
        }
    }

    public final void showMessage(int messageId, String text)
    {
        // Builds a payload that starts with the message id, followed either by the given text as
        // UTF or, when text is null, by the fields listed for that id. Ids not listed send only
        // the id.
        ByteStream byteStream;
        (byteStream = new ByteStream()).writeInt(messageId);
        if (text == null)
        {
            switch(messageId)
            {
                case 33554433:
                    byteStream.writeUTF(PacketDispatcher.getView().doorName);
                    break;
                case 50331648:
                    // baseX and baseY are sent, not the tile.
                    byteStream.writeInt(this.baseX);
                    byteStream.writeInt(this.baseY);
                    break;
                case 50331655:
                    {
                        int length = PacketDispatcher.getGame().gameSettings.length;
                        // Settings are sent from index 1; entry 0 is left out.
                        for (int i = 1; i < length; ++i)
                        {
                            byteStream.writeUTF(Integer.toString(PacketDispatcher.getGame().gameSettings[i]));
                        }
                        break;
                    }
                case 50331657:
                    byteStream.writeShort(PacketDispatcher.getPlayer().posX);
                    byteStream.writeShort(PacketDispatcher.getPlayer().posY);
                    byteStream.writeShort(PacketDispatcher.getPlayer().stepSize);
                    byteStream.writeShort(PacketDispatcher.getPlayer().moveSpeed);
                    // Sending this message sets positionSent; queuePath clears it.
                    PacketDispatcher.getPlayer().positionSent = true;
                    break;
                case 83886080:
                    if (ObjectManager.current != null)
                    {
                        byteStream.writeLong(ObjectManager.current.stamp);
                    }
                    break;
                case 83886081:
                    byteStream.writeBoolean(!this.pvpEnabled);
                    break;
                case 83886082:
                    if (ObjectManager.current != null)
                    {
                        byteStream.writeLong(ObjectManager.current.stamp);
                    }
                    break;
                case 100663320:
                    byteStream.writeLong(this.targetId);
                    break;
                case 100663321:
                    byteStream.writeByte(this.mode);
                    break;
                case 117440513:
                    if (ObjectManager.current != null)
                    {
                        Skill skill = null;
                        // Skill resolution: the team skill first, then the auto skill when no bar
                        // slot is pending, else the bar skill. The pending pair is cleared here,
                        // so the next message falls back to the auto skill.
                        if (this.inTeam)
                        {
                            skill = this.findSkill(this.selectedName);
                        }

                        if (skill == null)
                        {
                            if (this.skillBuffA == -1 && this.skillBuffB == -1)
                            {
                                skill = this.findSkill(this.autoSkillName);
                            }
                            else
                            {
                                skill = this.currentSkill();
                                this.skillBuffA = -1;
                                this.skillBuffB = -1;
                            }
                        }

                        if (skill != null)
                        {
                            byteStream.writeUTF(skill.code);
                            byteStream.writeLong(ObjectManager.current.stamp);
                        }
                    }
                    break;
                case 117440516:
                    if (ObjectManager.current != null)
                    {
                        Skill skill = null;
                        if (this.inTeam)
                        {
                            skill = this.findSkill(this.selectedName);
                        }

                        if (skill == null)
                        {
                            if (this.skillBuffA == -1 && this.skillBuffB == -1)
                            {
                                skill = this.findSkill(this.autoSkillName);
                            }
                            else
                            {
                                skill = this.currentSkill();
                            }
                        }

                        // With no skill to name, the action ends and only the id is sent.
                        if (skill == null)
                        {
                            this.finishAction();
                            break;
                        }

                        byteStream.writeUTF(skill.code);
                        byteStream.writeLong(ObjectManager.current.stamp);
                    }
                    break;
                case 117440522:
                    {
                        // The selected slot's skill. With an item or command there, state 11 came
                        // from the team or the auto skill, resolved in the order of 117440516.
                        Skill skill = PacketDispatcher.getPlayer().currentSkill();
                        if (skill == null && this.inTeam)
                        {
                            skill = this.findSkill(this.selectedName);
                        }
                        if (skill == null)
                        {
                            skill = this.findSkill(this.autoSkillName);
                        }
                        byteStream.writeUTF(skill.code);
                        break;
                    }
                case 201326599:
                    if (ObjectManager.current != null)
                    {
                        PacketDispatcher.getGame().setActive(false);
                        byteStream.writeLong(ObjectManager.current.stamp);
                    }
                    break;
                case 201326600:
                    if (ObjectManager.current != null)
                    {
                        byteStream.writeLong(ObjectManager.current.stamp);
                    }
                    break;
                case 201326601:
                    byteStream.writeLong(ObjectManager.current.stamp);
                    break;
                case 385875968:
                    // The flag is sent inverted: true only when the unit is not flagged.
                    if (this.flagged)
                    {
                        byteStream.writeBoolean(false);
                        break;
                    }
                    byteStream.writeBoolean(true);
                    break;
                case 536870926:
                    if (ObjectManager.current != null)
                    {
                        byteStream.writeLong(ObjectManager.current.stamp);
                    }
                    break;
                case 738197504:
                    // The inverse of inTeam is sent, followed by four menu strings only when
                    // inTeam is not set.
                    byteStream.writeBoolean(!this.inTeam);
                    if (!this.inTeam)
                    {
                        byteStream.writeUTF(this.menuStrings[1]);
                        byteStream.writeUTF(this.menuStrings[3]);
                        byteStream.writeUTF(this.menuStrings[4]);
                        byteStream.writeUTF(this.menuStrings[6]);
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            byteStream.writeUTF(text);
        }
        // The finished bytes are handed to PacketDispatcher.receive, and the stream is closed.
        PacketDispatcher.receive(byteStream.toByteArray());
        byteStream.close();
    }

    /***
     * 绘制头顶的称号、名字和徽章
     */
    public final void paintLabels(Graphics graphics)
    {
        int titleWidth;
        // Title, side icon, name and badges are stacked upward, starting hitSize + 15 px above the
        // view position; anchor 17 is Graphics.HCENTER | Graphics.TOP.
        if (this.titleText != null)
        {
            titleWidth = BaseScreen.font.stringWidth(this.titleText);
            Painter.drawText(graphics, this.titleText, this.getViewX() - 7, this.getViewY() - this.hitSize - 15 - (26 - BaseScreen.fontHeight) / 2, 0, this.titleColor, 17);
        }
        else
        {
            titleWidth = 0;
        }
        // Icon 326 is drawn for side 0 and icon 327 for any other side, at the title's right end.
        if (this.ownerSide == 0)
        {
            MainCanvas.settings.drawIcon(graphics, 326, this.getViewX() + titleWidth / 2 - 7, this.getViewY() - this.hitSize - 15, 0);
        }
        else
        {
            MainCanvas.settings.drawIcon(graphics, 327, this.getViewX() + titleWidth / 2 - 7, this.getViewY() - this.hitSize - 15, 0);
        }
        // The name color changes when pvpEnabled is set.
        int nameColor = 22781;
        if (this.pvpEnabled)
        {
            nameColor = 16742400;
        }
        Painter.drawText(graphics, this.name, this.getViewX(), this.getViewY() - this.hitSize - 15 - (26 - BaseScreen.fontHeight) / 2 - BaseScreen.fontHeight, 0, nameColor, 17);
        if (this.spriteOffsets != null)
        {
            // Positive badge ids are drawn in a row above the name, centered on the unit, each
            // placed at its index times its own width; zero or negative entries leave a gap.
            for (int i = 0; i < this.spriteOffsets.length; ++i)
            {
                if (this.spriteOffsets[i] > 0)
                {
                    int iconWidth = Painter.iconWidth(this.spriteOffsets[i]);
                    int iconHeight = Painter.iconHeight(this.spriteOffsets[i]);
                    MainCanvas.settings.drawIcon(graphics, (int)this.spriteOffsets[i], this.getViewX() - this.spriteOffsets.length * iconWidth / 2 + i * iconWidth,
                            this.getViewY() - this.hitSize - 15 - (26 - BaseScreen.fontHeight) / 2 - BaseScreen.fontHeight - iconHeight, 0);
                }
            }
        }
    }

    private void clearPath()
    {
        // Stops autoWalk, marks the current tile as reached, and empties both the path and the
        // queued points.
        this.autoWalk = false;
        this.lastTileX = this.tileX;
        this.lastTileY = this.tileY;
        this.pathNodes.removeAllElements();
        this.queuedPaths.removeAllElements();
    }

    public final void queuePath(String text)
    {
        // Text of the form x,y becomes a point appended to queuedPaths. positionSent is then
        // cleared and the game is asked to update the path.
        String[] parts = GameHelper.splitByChar(text, ',');
        short[] point = new short[] {Short.parseShort(parts[0]), Short.parseShort(parts[1])};
        this.queuedPaths.addElement(point);
        this.positionSent = false;
        PacketDispatcher.getGame().updatePath();
    }

    public final void moveTo(int targetX, int targetY, boolean force)
    {
        // After the base class plans the move, the map loader and the minimap are refreshed.
        super.moveTo(targetX, targetY, force);
        PacketDispatcher.getView().mapLoader.refresh();
        PacketDispatcher.getView().updatePlayerMinimapPosition();
    }

    public final void clearTarget()
    {
        this.autoAttacking = false;
        this.approaching = false;
    }

    public final void drawStatus(Graphics graphics)
    {
        // Draws the party list first, then the cast bar, which shows only in states 11 and 12.
        drawTeamList(graphics);
        drawCastBar(graphics);
    }

    public final void stopLookPath()
    {
        clearPath();
    }

    /** Back to life: full HP and MP, idle. */
    public final void onRevive()
    {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.deathTime = 0L;
        setState((byte) 0);
    }

    /** The role chosen on the role screen. */
    public final void setTarget(String roleName)
    {
        this.roleName = roleName;
    }

    public final void setLookState(byte lookState)
    {
    }

    /** Mounts or dismounts: flips rideOn. */
    public final void toggleRide()
    {
        this.rideOn = !this.rideOn;
    }
}
