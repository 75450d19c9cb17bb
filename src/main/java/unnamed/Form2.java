package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameHelper;

public final class Form2 extends Widget implements Node
{
    public String kind;
    /**
     * Outer box of the form. They hide FormItem's left, top, width and height, which hold the
     * content box the items lay themselves out in (set by layout).
     */
    public short left;
    public short top;
    public short width = -32768;
    public short height = -32768;
    BaseScreen display;
    private ResultListener listener;
    FormHandler handler;
    private static boolean inputEnabled;
    private Vector children;
    private String layoutName;
    private String background;
    public String title;
    private FormItem focused;
    private FormItem lastFocused;
    private Bounds bounds;
    /**
     * Screen y of the top of the content. It equals innerTop when unscrolled and drops below
     * innerTop as the content scrolls up. Valid values lie between innerTop and innerTop -
     * (contentHeight - innerHeight).
     */
    private int scrollY;
    /**
     * Holds the form opened over this one, not a parent. accept stores the new form here, tick
     * paints it after this form, and key and pointer input is forwarded to it. Null means this
     * form is the one on top.
     */
    private Form2 stackedForm;
    /**
     * The node that opened this form. accept sets it on the form being opened, and dismiss,
     * closeForm and the timeout hand control back through it.
     */
    private Node caller;
    private int refreshTime;
    public boolean running;
    String hint;
    private String timeout;
    private long startTime;
    private ActionSender commandBox;
    private String backAction;
    public String runAction;
    private String timeoutAction;
    private short upX;
    private short upY;
    private short upWidth;
    private short upHeight;
    /**
     * First character of the up element's t attribute. The default 110 is 'n', for which layout
     * reserves no space.
     */
    private byte upType;
    private int defaultColor;
    private byte upAlign;
    private byte upStyle;
    private boolean autoSize;
    private short[] textOffsets;
    private short textScroll;
    private short scrollLimit;
    private int[] colors;
    private int currentColor;
    private String upText;
    private String[] upLines;
    private boolean hasUp;
    /**
     * -1 until a scroll bar is painted, and touch scrolling is skipped while it is -1.
     */
    private int scrollThumbY;
    private int scrollThumbH;
    private int contentHeight;
    /**
     * dragY and dragEnd hold the last pointer y of a thumb drag and a content drag, -1 when none;
     * release clears both.
     */
    private int dragY;
    private int dragEnd;
    public boolean opening;
    private String openAction;
    private String closeAction;
    private long lastInputTime;
    public static int headerHeight;
    private static int borderWidth;
    private static int innerPadding;
    private static int padding;
    public static int buttonHeight;
    private static int itemHeight;
    private static int bottomPad;
    public String leftKeyText;
    public String rightKeyText;
    public String leftAction;
    private byte refreshInterval;
    private String frameMode;
    public int itemCount;
    private String labelText;
    private char labelKey;
    public int selectedIndex;
    /**
     * firstVisible and lastVisible bound the tabs that fit in the row. Paint sets lastVisible;
     * selectItem and the tab keys slide both.
     */
    private int firstVisible;
    private int lastVisible;
    private Vector itemRects;
    private int moreArrowX;
    private Vector subForms;
    /**
     * One flag per tab, sized by lab; a set flag makes that tab's label blink.
     */
    public boolean[] blink;
    public boolean activated;
    private String funcName;
    private String message;
    private short msgScroll;
    private int msgScrollStart;
    private String hotkeys;
    private boolean hasKeyFilter;
    private byte[] keyFilter;
    private boolean topLevel;
    private int animation;
    private int animX;
    private int animY;
    private short blinkTick;
    
    public Form2(final BaseScreen display, final ResultListener listener) {
        this.kind = "";
        this.children = new Vector(0);
        this.background = null;
        this.bounds = new Bounds();
        // -32768 until layout sets the real scroll position.
        this.scrollY = -32768;
        this.refreshTime = 0;
        this.timeout = null;
        this.startTime = 0L;
        this.upX = 0;
        this.upY = 0;
        this.upWidth = 0;
        this.upHeight = 0;
        this.upType = 110;
        this.defaultColor = 4235721;
        this.autoSize = true;
        this.colors = new int[] { 65280 };
        this.currentColor = 4235721;
        this.upText = " ";
        this.scrollThumbY = -1;
        this.scrollThumbH = -1;
        this.dragY = -1;
        this.dragEnd = -1;
        this.lastInputTime = 0L;
        this.frameMode = "";
        this.labelKey = '\0';
        this.animation = -1;
        this.blinkTick = 0;
        this.display = display;
        this.listener = listener;
    }
    
    public Form2() {
        this.kind = "";
        this.children = new Vector(0);
        this.background = null;
        this.bounds = new Bounds();
        this.scrollY = -32768;
        this.refreshTime = 0;
        this.timeout = null;
        this.startTime = 0L;
        this.upX = 0;
        this.upY = 0;
        this.upWidth = 0;
        this.upHeight = 0;
        this.upType = 110;
        this.defaultColor = 4235721;
        this.autoSize = true;
        this.colors = new int[] { 65280 };
        this.currentColor = 4235721;
        this.upText = " ";
        this.scrollThumbY = -1;
        this.scrollThumbH = -1;
        this.dragY = -1;
        this.dragEnd = -1;
        this.lastInputTime = 0L;
        this.frameMode = "";
        this.labelKey = '\0';
        this.animation = -1;
        this.blinkTick = 0;
    }
    
    /**
     * Per-frame driver, called on the bottom form of a stack. It runs the pending open action and
     * paints this form unless a full-screen form covers it. It then ticks the form stacked over
     * it, so that one is drawn on top, and finally handles the run and timeout actions.
     */
    public final void tick(final Graphics graphics, final Painter painter) {
        // opening is set by load and by accept, so the open action runs once per opening, on the
        // first tick.
        if (this.opening && this.openAction != null) {
            this.opening = false;
            this.getCommandBox().run(this.openAction);
        }
        // A full-screen form stacked over this one hides it completely, so painting is skipped.
        // bounds is rebuilt each frame from the inner rectangle and the scroll position before the
        // children lay themselves out from it.
        if (this.stackedForm == null || !this.stackedForm.isFullScreen()) {
            this.bounds.cursorX = this.innerLeft;
            this.bounds.cursorY = (short)this.scrollY;
            this.bounds.height = this.innerHeight;
            this.bounds.top = this.innerTop;
            this.bounds.gameData = painter;
            this.paint(graphics, this.bounds);
        }
        if (this.stackedForm != null) {
            this.stackedForm.tick(graphics, painter);
        }
        if (this.runAction != null && this.running) {
            // With refreshInterval 0, the run action runs only when focus has moved since its last
            // run. Otherwise it runs on every tick whose counter is a multiple of refreshInterval,
            // e.g. every 5th tick for rt=5.
            if (this.refreshInterval == 0) {
                if (this.focused != this.lastFocused) {
                    this.getCommandBox().run(this.runAction);
                    this.lastFocused = this.focused;
                }
            }
            else {
                ++this.blinkTick;
                if (this.blinkTick > 65534) {
                    this.blinkTick = 0;
                }
                if (this.blinkTick % this.refreshInterval == 0) {
                    this.getCommandBox().run(this.runAction);
                }
            }
        }
        // The timeout clock starts on the first tick after a timeout is set, not at load. reset
        // and the timeout itself set startTime back to 0 to restart it.
        if (this.timeout != null && this.startTime == 0L) {
            this.startTime = BaseScreen.currentTime;
        }
        long currentTime;
        // The timeout is given in seconds (milliseconds shifted by 10 bits)
        if (this.timeout != null && (currentTime = BaseScreen.currentTime) - this.startTime >> 10 > Integer.parseInt(this.timeout)) {
            // Example: lc=5 fires once at least 6144 ms have passed, because elapsed >> 10 must
            // exceed 5. Without a caller, startTime stays set, so the timeout action runs again on
            // every later tick.
            if (this.timeoutAction != null) {
                this.getCommandBox().run(this.timeoutAction);
            }
            if (this.caller != null) {
                this.startTime = 0L;
                // Replaces this form in its caller with the form stacked over it, which may be
                // null, and so closes this one.
                this.caller.accept(this.stackedForm);
            }
        }
    }
    
    public final Bounds paint(final Graphics clip, Bounds bounds) {
        if (!this.visible) {
            return bounds;
        }
        clip.setClip(this.left, this.top, this.width, this.height);
        int n;
        int n2;
        int n3;
        int n4;
        // isCompact gives a small full-screen form the windowed style.
        if (this.isFullScreen() && !this.isCompact()) {
            n = this.left + 12;
            n2 = this.top + 10;
            if (this.title != null) {
                n2 = this.top + 3 + Form2.headerHeight + 2;
            }
            n3 = this.width - 24;
            if (this.background == null) {
                clip.setColor(0);
                clip.fillRect(0, 0, this.width, this.height);
            }
            else if (this.background.equals("half")) {
                GameHelper.fillRectRgb(clip, 0, 0, this.width, this.height, -1157627904);
            }
        }
        else {
            n = this.left + 2;
            n2 = this.top;
            n3 = this.width - 4;
            n4 = this.height;
            if (this.title != null) {
                n2 = this.top + Form2.headerHeight;
                n4 = this.height - Form2.headerHeight;
            }
            if (this.itemCount > 0) {
                n = this.left + 5;
                n3 = this.width - 10;
            }
            if (this.background == null) {
                clip.setColor(1972759);
                clip.fillRoundRect(this.left + 2, n2, this.width - 4, n4, 10, 10);
            }
            else if (this.background.equals("half")) {
                GameHelper.fillRectRgb(clip, this.left + 2, n2, this.width - 4, n4, -1157627904);
            }
        }
        // Tab bar for the numbered sub-forms
        if (this.itemCount > 0) {
            int n5 = n;
            if (this.firstVisible > 0) {
                bounds.gameData.drawIcon(clip, 188, n5, n2 + 2 + (Form2.itemHeight - 16) / 2, 0);
                n5 += 18;
            }
            // Rebuilt on every paint with the hit boxes that onTouch uses, starting at
            // firstVisible.
            this.itemRects = new Vector();
            for (int i = this.firstVisible; i < this.itemCount; ++i) {
                final Form2 subForm;
                if ((subForm = this.findSubForm(new StringBuffer().append(i).toString())) != null) {
                    int n6;
                    if (subForm.labelText != null) {
                        n6 = BaseScreen.font.stringWidth(subForm.labelText) + 4;
                    }
                    else {
                        n6 = BaseScreen.font.stringWidth("\u6ca1\u6709") + 4;
                    }
                    if (this.selectedIndex != i) {
                        clip.setColor(4342338);
                        clip.fillRoundRect(n5 + 2, n2 + 2 + 2, n6 + 1 - 4, Form2.itemHeight + 6 - 4, 6, 6);
                    }
                    Painter.drawRim(clip, n5, n2 + 2, n6 + 1, Form2.itemHeight + 6, 1);
                    clip.setColor(0);
                    clip.fillRect(n, n2 + 2 + Form2.itemHeight - 1, n3, 8);
                    if (this.selectedIndex == i) {
                        clip.setColor(16777215);
                        clip.setColor(16777215);
                    }
                    else {
                        clip.setColor(16755200);
                        clip.setColor(12170147);
                    }
                    // A blinking label is visible for two ticks and hidden for two.
                    if (subForm.labelText != null && (!this.blink[i] || BaseScreen.tickCount / 2 % 2 > 0)) {
                        clip.drawString(subForm.labelText, n5 + 2, n2 + 2 + 2, 20);
                    }
                    n5 += n6 + 1;
                    if (this.itemRects != null) {
                        this.itemRects.addElement(new short[] { (short)(n5 - n6 - 3), (short)(n2 + 2), (short)(n5 - 3), (short)(n2 + 2 + Form2.itemHeight) });
                    }
                    final Form2 nextForm;
                    if (i < this.itemCount - 1 && (nextForm = this.findSubForm(new StringBuffer().append(i + 1).toString())) != null) {
                        int n7;
                        if (nextForm.labelText != null) {
                            n7 = BaseScreen.font.stringWidth(nextForm.labelText) + 4;
                        }
                        else {
                            n7 = BaseScreen.font.stringWidth("\u6ca1\u6709") + 4;
                        }
                        // When the next tab does not fit, the row ends here. When more than one
                        // tab follows, 10 pixels are kept free for the more-tabs arrow. If the
                        // selected tab lies past the end, the window slides right so the selected
                        // tab becomes the last visible one.
                        if (n5 + n7 > this.width - 5 - 3) {
                            this.lastVisible = i;
                            if (this.lastVisible < this.selectedIndex) {
                                this.firstVisible += this.selectedIndex - this.lastVisible;
                                this.lastVisible += this.selectedIndex - this.lastVisible;
                            }
                            break;
                        }
                        if (i < this.itemCount - 2 && n5 + n7 + 10 > this.width - 5 - 3) {
                            this.lastVisible = i;
                            if (this.lastVisible < this.selectedIndex) {
                                this.firstVisible += this.selectedIndex - this.lastVisible;
                                this.lastVisible += this.selectedIndex - this.lastVisible;
                            }
                            break;
                        }
                    }
                    this.lastVisible = i;
                }
                else {
                    this.lastVisible = i;
                }
            }
            if (this.lastVisible < this.itemCount - 1) {
                // The arrow follows the last tab but never comes closer than 26 pixels to the
                // right edge.
                this.moreArrowX = ((n5 >= this.width - 10 - 16) ? (this.width - 10 - 16) : n5);
                bounds.gameData.drawIcon(clip, 189, this.moreArrowX, n2 + 2 + (Form2.itemHeight - 16) / 2, 0);
            }
            final int n8 = n2 + 2 + Form2.itemHeight - 1;
            int n9 = this.height - n8 - (Form2.buttonHeight + 10 + 2);
            if (!this.isFullScreen()) {
                n9 = this.height - Form2.itemHeight - 4;
                if (this.title != null) {
                    n9 -= Form2.headerHeight;
                }
            }
            Painter.drawRim(clip, n - 2, n8, n3 + 4, n9, 1);
            int n10 = n;
            if (this.firstVisible > 0) {
                n10 += 18;
            }
            for (int j = this.firstVisible; j < this.itemCount; ++j) {
                final Form2 subForm2;
                if ((subForm2 = this.findSubForm(new StringBuffer().append(j).toString())) != null) {
                    int n11;
                    if (subForm2.labelText != null) {
                        n11 = BaseScreen.font.stringWidth(subForm2.labelText) + 4;
                    }
                    else {
                        n11 = BaseScreen.font.stringWidth("\u6ca1\u6709") + 4;
                    }
                    if (this.selectedIndex == j) {
                        clip.setColor(0);
                        clip.fillRect(n10 + 2, n2 + 2 + Form2.itemHeight - 1, n11 - 3, 3);
                    }
                    n10 += n11 + 1;
                }
            }
        }
        clip.clipRect(this.innerLeft, this.innerTop, this.innerWidth + 1, this.innerHeight + 1);
        // A tabbed form with no items of its own takes tab 0's items on its first paint. Marking
        // that tab activated lets selectItem show it again without running the fun script.
        if (this.itemCount > 0 && this.childCount == 0) {
            final Form2 subForm3;
            if ((subForm3 = this.findSubForm("0")) != null) {
                subForm3.activated = true;
                this.copyFrom(subForm3);
                this.focused = null;
                this.lastFocused = null;
                bounds.rowHeight = 0;
                this.scrollY = this.innerTop;
            }
        }
        bounds.rowHeight = 0;
        for (int k = 0; k < this.childCount; ++k) {
            bounds = this.getChild(k).paint(clip, bounds);
        }
        clip.setClip(this.left, this.top, this.width, this.height);
        // contentHeight is known only after the children are painted. The scroll bar and the touch
        // and drag handlers read the value from the latest paint.
        this.contentHeight = bounds.cursorY + bounds.rowHeight - this.scrollY;
        if (this.focused != null) {
            final String tip;
            // A tip shows from 1 to 11 seconds after the last input, or always when the item sets
            // showTip.
            if ((tip = this.focused.tip) != null && ((!this.focused.showTip && BaseScreen.currentTime - this.lastInputTime > 1000L && BaseScreen.currentTime - this.lastInputTime < 11000L) || this.focused.showTip)) {
                int n12;
                // The tip box is at most 6 characters wide, e.g. a 10-character tip with charWidth
                // 12 wraps at 72 pixels. It sits above the item, or below it when above would
                // cross innerTop, and keeps 14 pixels from the right screen edge.
                if (tip.length() > 6) {
                    n12 = BaseScreen.charWidth * 6;
                }
                else {
                    n12 = tip.length() * BaseScreen.charWidth;
                }
                final String[] wrapText = FormItem.wrapText(tip, n12, BaseScreen.font);
                int n13 = this.focused.left + BaseScreen.charWidth;
                final int n14 = wrapText.length * BaseScreen.lineHeight + 2;
                int n15 = this.focused.top - n14;
                if (n13 + n12 > BaseScreen.screenWidth - 14) {
                    n13 = BaseScreen.screenWidth - 14 - n12 - 2;
                }
                if (wrapText.length == 1) {
                    n12 = wrapText[0].length() * BaseScreen.charWidth + 2;
                }
                if (n15 < this.innerTop) {
                    n15 = this.focused.top + BaseScreen.lineHeight;
                }
                clip.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                bounds.gameData.drawPanel(clip, n13 - 2, n15 - 2, n12 + 4, n14 + 4, (byte)1, false);
                clip.setColor(12632256);
                for (int l = 0; l < wrapText.length; ++l) {
                    clip.drawString(wrapText[l], n13 + 1, n15 + 1 + l * BaseScreen.lineHeight, 20);
                }
            }
        }
        if (this.hasUp) {
            clip.setColor(4078132);
            if (this.frameMode.equals("n")) {
                clip.fillRoundRect(this.upX, this.upY, this.upWidth, this.upHeight, 3, 3);
                Painter.drawRim(clip, this.upX, this.upY, this.upWidth, this.upHeight, 1);
                clip.setClip(this.upX + 2, this.upY + 2, this.upWidth - 4, this.upHeight - 4);
            }
            else {
                clip.fillRoundRect(this.upX - 2, this.upY - 1, this.upWidth + 4, this.upHeight + 3, 3, 3);
                Painter.drawRim(clip, this.upX - 2, this.upY - 1, this.upWidth + 4, this.upHeight + 3, 1);
                clip.setClip(this.upX, this.upY + 1, this.upWidth, this.upHeight + 2);
            }
            if (this.upLines != null) {
                byte b = 0;
                // A bottom box without a fixed height takes the space left below the content
                if (this.upType == 98 && this.autoSize) {
                    // Example: innerHeight 200 with 170 pixels of content leaves a 30-pixel box.
                    // Under two lines it turns into a one-line ticker, and the content area
                    // shrinks only once because autoSize is then off.
                    this.upHeight = (short)(this.innerHeight - this.contentHeight);
                    this.upY = (short)(this.innerTop + this.innerHeight - this.upHeight + 2);
                    if (this.upHeight < 2 * BaseScreen.lineHeight) {
                        this.upStyle = 1;
                        this.upLines = new String[] { this.upText };
                        this.upHeight = BaseScreen.lineHeight;
                        this.autoSize = false;
                        this.innerHeight -= this.upHeight;
                        this.upY = (short)(this.innerTop + this.innerHeight + 2);
                    }
                }
                if (this.upStyle != 1) {
                    // Vertical scrolling moves 2 pixels per paint and restarts from the box bottom
                    // once all scrollLimit pixels have passed.
                    if (this.upStyle == 2 && this.scrollLimit > 0) {
                        textScroll -= 2;
                        if (textScroll < -this.scrollLimit) {
                            textScroll = (short)(this.upHeight - 4);
                        }
                    }
                    for (int n16 = 0; n16 < this.upLines.length; ++n16) {
                        if (this.upAlign == 0) {
                            b = this.drawText(clip, this.upLines[n16], this.upX + 2, this.upY + this.textScroll + n16 * BaseScreen.lineHeight + 2, b);
                        }
                        else if (this.upAlign == 1) {
                            b = this.drawText(clip, this.upLines[n16], this.display.getWidth() - BaseScreen.font.stringWidth(this.upLines[n16]) >> 1, this.upY + this.textScroll + n16 * BaseScreen.lineHeight + 2, b);
                        }
                    }
                }
                else {
                    // A one-line ticker scrolls only when it is wider than the box, 2 pixels per
                    // paint, and restarts near the right edge of the display.
                    if (BaseScreen.font.stringWidth(this.upLines[0]) > this.upWidth - 4) {
                        final short[] textOffsets = this.textOffsets;
                        final int n17 = 0;
                        textOffsets[n17] -= 2;
                        if (this.textOffsets[0] < -BaseScreen.font.stringWidth(this.upLines[0])) {
                            this.textOffsets[0] = (short)(this.display.getWidth() - 8);
                        }
                    }
                    this.drawText(clip, this.upLines[0], this.upX + 2 + this.textOffsets[0], this.upY + 2, (byte)0);
                }
            }
        }
        clip.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (!this.isFullScreen() || this.isCompact()) {
            if (this.title != null && !this.kind.equals("menu") && !this.kind.equals("list")) {
                Painter.drawRim(clip, this.left, this.top + 22, this.width, this.height - 22, 1);
                Painter.drawTitleBar(clip, this.left - 3, this.top, this.width + 3 + 3);
                Painter.drawText(clip, this.title, this.left + (this.width >> 1), this.top + 3, 0, 16777215, 17);
            }
            else if (this.kind.equals("menu") || this.kind.equals("list")) {
                Painter.drawRim(clip, this.left, this.top, this.width, this.height, 0);
            }
            else {
                Painter.drawRim(clip, this.left, this.top, this.width, this.height, 1);
            }
            if (this.kind.equals("menu") || this.kind.equals("list")) {
                Painter.arrowSprites[1].drawFrame(clip, BaseScreen.screenWidth - 14, BaseScreen.screenHeight - 28 - 5 - 10, 0, 0);
            }
            else {
                Painter.arrowSprites[0].drawFrame(clip, this.left + Form2.padding + 4, this.top + this.height - Form2.padding - 10, 0, 0);
                Painter.arrowSprites[1].drawFrame(clip, this.left + this.width - Form2.padding - 4 - 14, this.top + this.height - Form2.padding - 10, 0, 0);
            }
        }
        else {
            final int n18 = BaseScreen.screenHeight - (10 + Form2.buttonHeight);
            String s;
            if (this.rightKeyText != null) {
                s = this.rightKeyText;
            }
            else {
                s = "\u8fd4\u56de";
            }
            Painter.tabSprite.drawFrame(clip, BaseScreen.screenWidth - 12 - 40, n18, 0, 0);
            Painter.drawText(clip, s, BaseScreen.screenWidth - 12 - 20, n18 + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 0, 16777215, 17);
            String s2 = "";
            if (this.leftAction != null) {
                if (this.leftKeyText != null) {
                    s2 = this.leftKeyText;
                }
                else {
                    s2 = "\u64cd\u4f5c";
                }
            }
            else if (this.focused != null) {
                if (this.focused instanceof InputField) {
                    if (((InputField)this.focused).mode == 104) {
                        s2 = "\u5207\u6362";
                    }
                    else {
                        s2 = "\u8f93\u5165";
                    }
                }
                else if (this.leftKeyText != null) {
                    s2 = this.leftKeyText;
                }
                else {
                    s2 = "\u786e\u5b9a";
                }
            }
            if (!s2.equals("")) {
                Painter.tabSprite.drawFrame(clip, 12, n18, 0, 0);
                Painter.drawText(clip, s2, 32, n18 + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 0, 16777215, 17);
            }
            if (this.message != null) {
                final int stringWidth = BaseScreen.font.stringWidth(this.message);
                final int n19 = BaseScreen.screenWidth - 96;
                clip.setColor(16777215);
                clip.setClip(48, n18, n19, Form2.buttonHeight);
                // Messages wider than the bar scroll after a short delay
                if (stringWidth > n19) {
                    if (this.msgScrollStart == 0) {
                        this.msgScrollStart = BaseScreen.tickCount;
                    }
                    // After 16 ticks the message moves 2 pixels per tick and re-enters from the
                    // right once it has left on the left.
                    if (BaseScreen.tickCount - this.msgScrollStart > 16) {
                        this.msgScroll -= 2;
                        if (this.msgScroll <= -stringWidth + 5) {
                            this.msgScroll = (short)(n19 - 5);
                        }
                    }
                    clip.drawString(this.message, 48 + this.msgScroll, n18 + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 20);
                }
                else {
                    clip.drawString(this.message, 48 + (n19 >> 1), n18 + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 17);
                }
                clip.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
            final int n20 = this.left + 3;
            final int n21 = this.top + 3;
            final int n22 = this.width - 6;
            if (this.title != null) {
                Painter.drawTitleBar(clip, n20, n21, n22);
                Painter.drawText(clip, this.title, this.left + (this.width >> 1), n21 + 3, 0, 16777215, 17);
            }
            else {
                Painter.buttonSprites[2].drawFrame(clip, n20, n21, 0, 0);
                Painter.buttonSprites[2].drawFrame(clip, n20 + n22 - 27, n21, 0, Painter.FLIP_H);
            }
            Painter.buttonSprites[2].drawFrame(clip, n20, this.top + this.height - 3 - 27, 0, Painter.FLIP_V);
            Painter.buttonSprites[2].drawFrame(clip, n20 + n22 - 27, this.top + this.height - 3 - 27, 0, Painter.ROTATE_180);
            final int n23 = this.left + 3 + 5;
            final int n24 = this.width - 6 - 10;
            clip.setColor(5592661);
            int n25;
            int n26;
            if (this.title != null) {
                n25 = this.top + 3 + 24 + 40;
                n26 = this.height - 6 - 24 - 40 - 27;
            }
            else {
                n25 = this.top + 3 + 27;
                n26 = this.height - 6 - 54;
                clip.setColor(5592661);
                clip.drawLine(this.left + 3 + 27, this.top + 3 + 5, this.left + this.width - 3 - 27, this.top + 3 + 5);
            }
            clip.drawLine(n23, n25, n23, n25 + n26);
            clip.drawLine(n23 + n24 - 1, n25, n23 + n24 - 1, n25 + n26);
            clip.drawLine(this.left + 3 + 27, this.top + this.height - 3 - 5 - 1, this.left + this.width - 3 - 27, this.top + this.height - 3 - 5 - 1);
            final int clipX = clip.getClipX();
            final int clipY = clip.getClipY();
            final int clipWidth = clip.getClipWidth();
            final int clipHeight = clip.getClipHeight();
            clip.setClip(n23, n25, this.width, n26);
            Painter.barSprite.drawFrame(clip, n23, n25 - (280 - n26) / 2, 0, 0);
            Painter.barSprite.drawFrame(clip, n23 + n24 - 1, n25 - (280 - n26) / 2, 0, 0);
            clip.setClip(this.left + 3 + 27, this.top + this.height - 3 - 5 - 1, this.width - 6 - 54, 1);
            Painter.barSprite.drawFrame(clip, this.left + 3 + 27 - (280 - (this.width - 6 - 54)) / 2, this.top + this.height - 3 - 5 - 1, 0, Painter.ROTATE_90);
            if (this.title == null) {
                clip.setClip(this.left + 3 + 27, this.top + 3 + 5, this.width - 6 - 54, 2);
                Painter.barSprite.drawFrame(clip, this.left + 3 + 27 - (280 - (this.width - 6 - 54)) / 2, this.top + 3 + 5, 0, Painter.ROTATE_90);
            }
            clip.setClip(clipX, clipY, clipWidth, clipHeight);
            if (!this.frameMode.equals("n") && this.itemCount == 0) {
                final int n27 = this.left + 10;
                final int n28 = this.width - 20;
                int n29 = this.top + 10;
                if (this.title != null) {
                    n29 = this.top + 28;
                }
                int n30 = this.height - 10 - (Form2.buttonHeight + 10 + 2);
                if (this.title != null) {
                    n30 = this.height - 28 - (Form2.buttonHeight + 10 + 2);
                }
                Painter.drawRim(clip, n27, n29, n28, n30, 1);
            }
        }
        // Scroll bar when the content is taller than the visible area
        if (this.contentHeight > this.innerHeight) {
            int n31 = this.innerTop + 5;
            int n32 = this.innerHeight - 10;
            if (this.title != null) {
                n31 = this.innerTop + 30;
                n32 = this.innerHeight - 30;
            }
            clip.setColor(10657187);
            int n33 = 0;
            if (this.kind.equals("menu") || this.kind.equals("list")) {
                n31 = this.innerTop;
                n32 = this.innerHeight;
                n33 = 7;
            }
            clip.drawRect(this.left + this.width + n33 - 7 - 1, n31, 6, n32);
            // Example: innerTop 40, scrollY -60, a 200-pixel track and contentHeight 400 put the
            // thumb 100 * 200 / 400 = 50 pixels down. With innerHeight 200 the thumb is 200 * 200
            // / 400 = 100 pixels tall.
            this.scrollThumbY = (this.innerTop - this.scrollY) * n32 / this.contentHeight;
            this.scrollThumbH = n32 * this.innerHeight / this.contentHeight;
            clip.setColor(5198159);
            clip.fillRoundRect(this.left + this.width + n33 - 7, n31 + this.scrollThumbY + 7, 5, this.scrollThumbH - 12, 2, 2);
            clip.setColor(8947848);
            clip.fillRect(this.left + this.width + n33 - 7 + 1, n31 + this.scrollThumbY + 7, 3, this.scrollThumbH - 12);
            clip.setColor(12566465);
            clip.fillRect(this.left + this.width + n33 - 7 + 2, n31 + this.scrollThumbY + 7, 1, this.scrollThumbH - 12);
            Painter.scrollArrowSprite.drawFrame(clip, this.left + this.width + n33 - 7 - 1, n31 + 1, 0, 0);
            Painter.scrollArrowSprite.drawFrame(clip, this.left + this.width + n33 - 7 - 1, n31 + n32 - 5, 0, Painter.FLIP_V);
            clip.setColor(10657187);
            clip.drawLine(this.left + this.width + n33 - 7 - 1, n31 + 7, this.left + this.width + n33 - 2, n31 + 7);
            clip.drawLine(this.left + this.width + n33 - 7 - 1, n31 + n32 - 7, this.left + this.width + n33 - 2, n31 + n32 - 7);
        }
        // Only the bottom form of a stack polls keys, once per paint, and activate forwards them
        // up the stack.
        if (this.stackedForm == null && Form2.inputEnabled) {
            this.activate();
        }
        if (this.animation > 0) {
            clip.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            bounds.gameData.drawIcon(clip, this.animation, this.animX, this.animY, 0);
        }
        return bounds;
    }
    
    // '[' switches to the next highlight color, ']' back to the default color
    private byte drawText(final Graphics graphics, final String s, int x, final int y, byte b) {
        // Brackets are drawn as spaces, so the text keeps its width. b is returned so the colour
        // index carries over to the next line, and once past the list the last colour repeats.
        // Example: colors ff0000:00ff00 with "[a] [b] [c]" draws a in red and both b and c in
        // green.
        for (int i = 0; i < s.length(); ++i) {
            char char1;
            if ((char1 = s.charAt(i)) == '[') {
                if (this.colors != null) {
                    if (b < this.colors.length) {
                        this.currentColor = this.colors[b++];
                    }
                    else {
                        this.currentColor = this.colors[this.colors.length - 1];
                    }
                }
                else {
                    this.currentColor = this.defaultColor;
                }
                char1 = ' ';
            }
            else if (char1 == ']') {
                this.currentColor = this.defaultColor;
                char1 = ' ';
            }
            graphics.setColor(this.currentColor);
            graphics.drawChar(char1, x, y, 20);
            x += BaseScreen.font.charWidth(char1);
        }
        return b;
    }
    
    public final boolean hasUpBox() {
        return this.hasUp;
    }
    
    public final void setHandler(final FormHandler handler) {
        this.handler = handler;
    }
    
    public final Form2 findChild(final String anotherString) {
        for (int i = 0; i < this.children.size(); ++i) {
            final Form2 form2;
            if ((form2 = (Form2)this.children.elementAt(i)).name != null && form2.name.equals(anotherString)) {
                return form2;
            }
        }
        return null;
    }
    
    public final Form2 findSubForm(final String anotherString) {
        if (this.subForms != null) {
            for (int i = 0; i < this.subForms.size(); ++i) {
                final Form2 form2;
                if ((form2 = (Form2)this.subForms.elementAt(i)).name != null && form2.name.equals(anotherString)) {
                    return form2;
                }
            }
            return null;
        }
        return null;
    }
    
    public final void activate() {
        // With a key filter on, input is handled only while one of the listed keys is down. A null
        // filter matches no key, so setKeyFilter must follow setHasKeyFilter(true), or every key
        // is ignored. The check runs before forwarding, so it also holds back input for forms
        // stacked over this one.
        if (this.hasKeyFilter) {
            boolean b = false;
            for (int n = 0; this.keyFilter != null && n < this.keyFilter.length; ++n) {
                if (this.display.isKeyPressed(this.keyFilter[n])) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                return;
            }
        }
        // Keys go to the form on top of the stack.
        if (this.stackedForm != null) {
            this.stackedForm.activate();
            return;
        }
        Vector collectItems;
        if (this.focused == null && (collectItems = Widget.collectItems(this, null)).size() > 0) {
            this.lastFocused = this.focused;
            this.focused = (FormItem)collectItems.firstElement();
            this.lastInputTime = BaseScreen.currentTime;
        }
        if (this.display.anyKeyPressed()) {
            final Vector collectItems2 = Widget.collectItems(this, null);
            // Content height from the last paint. The bottom scroll position below is innerTop -
            // (n2 - innerHeight).
            final int n2 = this.bounds.cursorY + this.bounds.rowHeight - this.scrollY;
            // Keys bound on the focused text widget are checked first. A matching key without a
            // label falls through to the handling below.
            if (this.focused != null && this.focused instanceof TextWidget && (((TextWidget)this.focused).key1 > 0 || ((TextWidget)this.focused).key2 > 0)) {
                final int keyCode;
                if ((keyCode = this.display.pollKey()) == ((TextWidget)this.focused).key1) {
                    if (((TextWidget)this.focused).key1Label != null) {
                        this.getCommandBox().run(((TextWidget)this.focused).key1Label);
                        this.display.clearKeys();
                        return;
                    }
                }
                else if (keyCode == ((TextWidget)this.focused).key2 && ((TextWidget)this.focused).key2Label != null) {
                    this.getCommandBox().run(((TextWidget)this.focused).key2Label);
                    this.display.clearKeys();
                    return;
                }
            }
            if (this.itemCount > 0) {
                // The star key steps to the next tab and wraps to tab 0, resetting the window. The
                // touch arrows clamp instead of wrapping.
                if (this.display.isKeyPressed(BaseScreen.keyStar)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.itemCount - 1) {
                        this.selectedIndex = 0;
                        this.firstVisible = 0;
                    }
                    if (this.selectedIndex > this.lastVisible) {
                        ++this.firstVisible;
                    }
                    this.selectItem(new StringBuffer().append(this.selectedIndex).toString());
                    this.display.clearKeys();
                    return;
                }
                final int keyCode2;
                // Tab keys and hotkeys are skipped when focus is an input field whose mode is
                // neither 116 nor 104, so those keys reach the field.
                if ((keyCode2 = this.display.pollKey()) != -1 && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 116 || ((InputField)this.focused).mode == 104)) {
                    for (int l = 0; l < this.itemCount; ++l) {
                        final Form2 subForm;
                        // A tab is picked by its labelKey. A digit matches the key code equal to
                        // its value ('3' - 48 = 3), and '*' and '#' match the star and hash keys.
                        if ((subForm = this.findSubForm(new StringBuffer().append(l).toString())) != null && (subForm.labelKey - 48 == keyCode2 || (subForm.labelKey == '*' && keyCode2 == BaseScreen.keyStar) || (subForm.labelKey == '#' && keyCode2 == BaseScreen.keyHash))) {
                            if (l != this.selectedIndex) {
                                this.selectItem(new StringBuffer().append(l).toString());
                            }
                            this.display.clearKeys();
                            return;
                        }
                    }
                }
            }
            final int keyCode3;
            if ((keyCode3 = this.display.pollKey()) != -1 && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 116 || ((InputField)this.focused).mode == 104)) {
                if (this.hotkeys != null) {
                    // hk is a colon-separated list. Only the first character of each entry is
                    // matched, and the whole entry runs as a script call, e.g. entry "5" runs
                    // "s5()". 'l' and 'r' bind the left and right keys.
                    final String[] splitByChar = GameHelper.splitByChar(this.hotkeys, ':');
                    for (int n3 = 0; n3 < splitByChar.length; ++n3) {
                        if (splitByChar[n3].charAt(0) - 48 == keyCode3 || (splitByChar[n3].charAt(0) == '*' && keyCode3 == BaseScreen.keyStar) || (splitByChar[n3].charAt(0) == '#' && keyCode3 == BaseScreen.keyHash) || (splitByChar[n3].charAt(0) == 'l' && keyCode3 == BaseScreen.keyLeft) || (splitByChar[n3].charAt(0) == 'r' && keyCode3 == BaseScreen.keyRight)) {
                            this.getCommandBox().run(new StringBuffer("s").append(splitByChar[n3]).append("()").toString());
                            this.display.clearKeys();
                            return;
                        }
                    }
                }
                for (int n4 = 0; n4 < collectItems2.size(); ++n4) {
                    final FormItem formItem;
                    if ((formItem = (FormItem)collectItems2.elementAt(n4)) instanceof TextWidget) {
                        final TextWidget textWidget;
                        // A matching label key focuses and executes that item, then scrolls it
                        // into view, with one extra line when it lies below.
                        if ((textWidget = (TextWidget)formItem).hotkey - 48 == keyCode3 || (textWidget.hotkey == '*' && keyCode3 == BaseScreen.keyStar) || (textWidget.hotkey == '#' && keyCode3 == BaseScreen.keyHash)) {
                            this.lastFocused = this.focused;
                            this.focused = textWidget;
                            textWidget.execute();
                            if (textWidget.top < this.innerTop) {
                                this.scrollY += this.innerTop - textWidget.top;
                            }
                            if (textWidget.top > this.innerTop + this.innerHeight) {
                                this.scrollY -= textWidget.top - (this.innerTop + this.innerHeight) + BaseScreen.lineHeight;
                            }
                            this.display.clearKeys();
                            return;
                        }
                    }
                }
            }
            // 0: up, 1: down, 2: left, 3: right
            int displacement = -1;
            if (this.display.isKeyPressed(BaseScreen.keyUp) || (this.display.isKeyPressed(BaseScreen.keyUpAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                displacement = 0;
            }
            else if (this.display.isKeyPressed(BaseScreen.keyDown) || (this.display.isKeyPressed(BaseScreen.keyDownAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                displacement = 1;
            }
            else if (this.display.isKeyPressed(BaseScreen.keyLeft) || (this.display.isKeyPressed(BaseScreen.keyLeftAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                displacement = 2;
            }
            else if (this.display.isKeyPressed(BaseScreen.keyRight) || (this.display.isKeyPressed(BaseScreen.keyRightAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                displacement = 3;
            }
            // Down moves forward, and so does right unless the focused item uses left and right
            // itself. findNeighbor is asked first. For down, the next item on a different row is
            // preferred; failing both, the next item in order is used.
            if (displacement == 1 || (displacement == 3 && !(this.focused instanceof PagedList) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode != 104))) {
                final int index;
                if ((index = collectItems2.indexOf(this.focused) + 1) < collectItems2.size()) {
                    FormItem findNeighbor = null;
                    if (this.focused != null) {
                        findNeighbor = this.focused.findAdjacent(this.focused, (byte)displacement);
                    }
                    if (findNeighbor == null && displacement == 1) {
                        for (int n5 = index; n5 < collectItems2.size(); ++n5) {
                            final FormItem formItem2;
                            if ((formItem2 = (FormItem)collectItems2.elementAt(n5)).top != this.focused.top) {
                                findNeighbor = formItem2;
                                break;
                            }
                        }
                    }
                    if (findNeighbor == null) {
                        findNeighbor = (FormItem)collectItems2.elementAt(index);
                    }
                    // Focus moves only to an item that is already visible. Otherwise the view
                    // scrolls one line and snaps to the bottom position once that line would pass
                    // the end of the content.
                    if (findNeighbor.top + this.bounds.rowHeight <= this.innerTop + this.innerHeight) {
                        this.lastFocused = this.focused;
                        this.focused = findNeighbor;
                        this.lastInputTime = BaseScreen.currentTime;
                    }
                    else {
                        this.scrollY -= BaseScreen.lineHeight;
                        if (this.bounds.cursorY - BaseScreen.lineHeight + this.bounds.rowHeight <= this.innerTop + this.innerHeight) {
                            this.scrollY = this.innerTop - (n2 - this.innerHeight);
                        }
                    }
                }
                else if ((this.scrollY != this.innerTop - (n2 - this.innerHeight) && n2 >= this.innerHeight) || collectItems2.size() <= 0) {
                    this.scrollY -= BaseScreen.lineHeight;
                    if (this.bounds.cursorY - BaseScreen.lineHeight + this.bounds.rowHeight <= this.innerTop + this.innerHeight) {
                        this.scrollY = this.innerTop - (n2 - this.innerHeight);
                    }
                }
                else if (collectItems2.size() > 0) {
                    this.lastFocused = this.focused;
                    this.focused = (FormItem)collectItems2.firstElement();
                    this.lastInputTime = BaseScreen.currentTime;
                    this.scrollY = this.innerTop;
                }
                // Content shorter than the view is always pinned to the top.
                if (n2 < this.innerHeight) {
                    this.scrollY = this.innerTop;
                    return;
                }
            }
            else if (displacement == 0 || (displacement == 2 && !(this.focused instanceof PagedList) && !(this.focused instanceof InputField))) {
                final int n6;
                if ((n6 = collectItems2.indexOf(this.focused) - 1) >= 0) {
                    FormItem findNeighbor2 = null;
                    if (this.focused != null) {
                        findNeighbor2 = this.focused.findAdjacent(this.focused, (byte)displacement);
                    }
                    if (findNeighbor2 == null && displacement == 0) {
                        for (int n7 = n6; n7 >= 0; --n7) {
                            final FormItem formItem4;
                            if ((formItem4 = (FormItem)collectItems2.elementAt(n7)).top != this.focused.top) {
                                findNeighbor2 = formItem4;
                                break;
                            }
                        }
                    }
                    if (findNeighbor2 == null) {
                        findNeighbor2 = (FormItem)collectItems2.elementAt(n6);
                    }
                    if (findNeighbor2.top >= this.innerTop) {
                        this.lastFocused = this.focused;
                        this.focused = findNeighbor2;
                        this.lastInputTime = BaseScreen.currentTime;
                    }
                    else {
                        this.scrollY += BaseScreen.lineHeight;
                        if (this.scrollY > this.innerTop) {
                            this.scrollY = this.innerTop;
                        }
                    }
                }
                else if (this.scrollY != this.innerTop || collectItems2.size() <= 0) {
                    this.scrollY += BaseScreen.lineHeight;
                    if (this.scrollY > this.innerTop) {
                        this.scrollY = this.innerTop;
                    }
                }
                else {
                    // From the first item with the view at the top, focus wraps to the last item
                    // and the view jumps to the bottom.
                    this.lastFocused = this.focused;
                    this.focused = (FormItem)collectItems2.elementAt(collectItems2.size() - 1);
                    this.lastInputTime = BaseScreen.currentTime;
                    this.scrollY = this.innerTop - (n2 - this.innerHeight);
                }
                if (n2 < this.innerHeight) {
                    this.scrollY = this.innerTop;
                    return;
                }
            }
            else if (this.display.isKeyPressed(BaseScreen.keySoftRight)) {
                if (!(this.focused instanceof InputField)) {
                    this.dismiss();
                    this.display.clearKeys();
                    return;
                }
                if (((InputField)this.focused).mode == 116 || ((InputField)this.focused).mode == 97 || ((InputField)this.focused).mode == 104 || (((InputField)this.focused).mode == 110 && ((InputField)this.focused).text.equals("0"))) {
                    this.dismiss();
                    this.display.clearKeys();
                    return;
                }
                if (((InputField)this.focused).text.length() <= 0) {
                    this.dismiss();
                    this.display.clearKeys();
                    return;
                }
                if (this.focused != null && this.focused.top >= this.innerTop && this.focused.top <= this.innerTop + this.innerHeight) {
                    this.focused.activate();
                }
            }
            else {
                if (this.leftAction != null && (this.display.isKeyPressed(BaseScreen.keySoftLeft) || this.display.isKeyPressed(BaseScreen.keyStar))) {
                    this.getCommandBox().run(this.leftAction);
                    this.display.clearKeys();
                    return;
                }
                // Clear jumps back to the first item and to the top. There is no return, so that
                // item still gets activate below.
                if (this.display.isKeyPressed(BaseScreen.keyClear) && !(this.focused instanceof InputField)) {
                    if (this.focused != null) {
                        this.lastFocused = this.focused;
                        this.focused = (FormItem)collectItems2.firstElement();
                        this.lastInputTime = BaseScreen.currentTime;
                    }
                    this.scrollY = this.innerTop;
                    this.display.clearKeys();
                }
                if (this.focused != null && this.focused.top >= this.innerTop && this.focused.top <= this.innerTop + this.innerHeight) {
                    this.focused.activate();
                }
            }
        }
    }
    
    /**
     * Pointer press, forwarded to the form on top. It checks, in order, the tab arrows, the tab
     * labels, the soft buttons, the items and then the scroll bar. A hit on any of the first three
     * ends the handling.
     */
    public final void onTouch(final int n, final int n2) {
        if (!Form2.inputEnabled) {
            return;
        }
        if (this.stackedForm != null) {
            this.stackedForm.onTouch(n, n2);
            return;
        }
        final Vector collectItems = Widget.collectItems(this, null);
        if (this.focused == null && collectItems.size() > 0) {
            this.lastFocused = this.focused;
            this.focused = (FormItem)collectItems.firstElement();
            if (this.focused instanceof TextWidget) {
                this.lastInputTime = BaseScreen.currentTime;
            }
        }
        if (this.itemCount > 0) {
            if (this.hitTestArrows(n, n2) == 0) {
                // The tab arrows clamp at the first and last tab instead of wrapping.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                if (this.selectedIndex < this.firstVisible) {
                    --this.firstVisible;
                }
                this.selectItem(new StringBuffer().append(this.selectedIndex).toString());
                return;
            }
            if (this.hitTestArrows(n, n2) == 1) {
                ++this.selectedIndex;
                if (this.selectedIndex > this.itemCount - 1) {
                    this.selectedIndex = this.itemCount - 1;
                }
                if (this.selectedIndex > this.lastVisible) {
                    ++this.firstVisible;
                }
                this.selectItem(new StringBuffer().append(this.selectedIndex).toString());
                return;
            }
            if (this.itemRects != null && this.itemRects.size() > 0) {
                for (int i = 0; i < this.itemRects.size(); ++i) {
                    final short[] array;
                    // itemRects are indexed from the first visible tab, so a hit at i selects tab
                    // firstVisible + i.
                    if (n >= (array = (short[])this.itemRects.elementAt(i))[0] && n <= array[2] && n2 >= array[1] && n2 <= array[3]) {
                        this.selectedIndex = this.firstVisible + i;
                        this.selectItem(new StringBuffer().append(this.selectedIndex).toString());
                        return;
                    }
                }
            }
        }
        if (this.hitTestButtons(n, n2) == 0 || this.hitTestButtons(n, n2) == 2) {
            if (this.leftAction != null) {
                this.getCommandBox().run(this.leftAction);
                return;
            }
            if (this.focused != null) {
                this.focused.onTouch(n, n2);
            }
            return;
        }
        // The right soft button closes the form the same way the right soft key does.
        if (this.hitTestButtons(n, n2) == 1 || this.hitTestButtons(n, n2) == 3) {
            this.dismiss();
            return;
        }
        FormItem formItem = null;
        for (int j = 0; j < collectItems.size(); ++j) {
            final FormItem formItem2;
            // There is no break, so when items overlap the last one in collection order wins.
            if ((formItem2 = (FormItem)collectItems.elementAt(j)).contains(n, n2)) {
                formItem = formItem2;
                if (formItem2 instanceof TextWidget) {
                    this.lastInputTime = BaseScreen.currentTime;
                }
            }
        }
        // The first tap only focuses an item; a tap on the item that already has focus is passed
        // to it.
        if (formItem == this.focused && this.focused != null) {
            this.focused.onTouch(n, n2);
        }
        if (formItem != null) {
            this.lastFocused = this.focused;
            this.focused = formItem;
        }
        if (this.scrollThumbY != -1) {
            if (this.hitTestScroll(n, n2) == 0) {
                this.dragY = n2;
            }
            else if (this.hitTestScroll(n, n2) == 1) {
                // A tap on the track above the thumb scrolls up by the distance between the tap
                // and the thumb top, clamped at the top.
                this.scrollY += this.innerTop + 4 + this.scrollThumbY - n2;
                if (this.scrollY >= this.innerTop) {
                    this.scrollY = this.innerTop;
                }
            }
            else if (this.hitTestScroll(n, n2) == 2) {
                this.scrollY -= n2 - (this.innerTop + 4 + this.scrollThumbY + this.scrollThumbH);
                if (this.scrollY <= this.innerTop - (this.contentHeight - this.innerHeight)) {
                    this.scrollY = this.innerTop - (this.contentHeight - this.innerHeight);
                }
            }
            else if (this.hitTestScroll(n, n2) == 3) {
                this.dragEnd = n2;
            }
        }
    }
    
    public final void onPointerReleased(final int n, final int n2) {
        if (this.stackedForm != null) {
            this.stackedForm.onPointerReleased(n, n2);
            return;
        }
        this.dragY = -1;
        this.dragEnd = -1;
    }
    
    public final void onPointerDragged(final int n, final int n2) {
        if (this.stackedForm != null) {
            this.stackedForm.onPointerDragged(n, n2);
            return;
        }
        // Pointer movement over a track of innerHeight - 8 pixels is scaled to content pixels.
        // Example: contentHeight 400 and innerHeight 208 give a 200-pixel track, so a 10-pixel
        // drag scrolls 20 pixels.
        final int n3 = this.innerHeight - 8;
        // Thumb drag: moving the pointer down lowers scrollY, which moves the content up. Both
        // drags clamp scrollY to the valid range.
        if (this.dragY != -1) {
            this.scrollY += (this.dragY - n2) * this.contentHeight / n3;
            if (this.scrollY >= this.innerTop) {
                this.scrollY = this.innerTop;
            }
            else if (this.scrollY <= this.innerTop - (this.contentHeight - this.innerHeight)) {
                this.scrollY = this.innerTop - (this.contentHeight - this.innerHeight);
            }
            this.dragY = n2;
        }
        // A content drag moves the opposite way, so the content follows the pointer.
        if (this.dragEnd != -1) {
            this.scrollY -= (this.dragEnd - n2) * this.contentHeight / n3;
            if (this.scrollY >= this.innerTop) {
                this.scrollY = this.innerTop;
            }
            else if (this.scrollY <= this.innerTop - (this.contentHeight - this.innerHeight)) {
                this.scrollY = this.innerTop - (this.contentHeight - this.innerHeight);
            }
            this.dragEnd = n2;
        }
    }
    
    // 0: scroll thumb, 1: track above the thumb, 2: track below the thumb, 3: content area
    private int hitTestScroll(final int n, final int n2) {
        if (n > this.left + this.width - 7 - 5 && n2 > this.innerTop + 4 + this.scrollThumbY && n < this.left + this.width && n2 < this.innerTop + 4 + this.scrollThumbY + this.scrollThumbH) {
            return 0;
        }
        if (n > this.left + this.width - 7 - 5 && n < this.left + this.width && n2 > this.innerTop + 4 && n2 < this.innerTop + 4 + this.scrollThumbY) {
            return 1;
        }
        if (n > this.left + this.width - 7 - 5 && n < this.left + this.width && n2 > this.innerTop + 4 + this.scrollThumbY + this.scrollThumbH && n2 < this.innerTop + this.innerHeight) {
            return 2;
        }
        if (n > this.left && n2 > this.innerTop && n < this.left + this.width - 7 - 5 - 5 && n2 < this.innerTop + this.innerHeight) {
            return 3;
        }
        return -1;
    }
    
    // 0 and 2: left soft button, 1 and 3: right soft button
    private byte hitTestButtons(final int n, final int n2) {
        if (this.kind.equals("menu") || this.kind.equals("list")) {
            if (n >= BaseScreen.screenWidth - 14 && n <= BaseScreen.screenWidth && n2 >= BaseScreen.screenHeight - 28 - 5 - 10 && n2 <= BaseScreen.screenHeight - 28 - 5) {
                return 3;
            }
        }
        else {
            // The shift binds after the additions. With charWidth 12 and padding 3, the button hit
            // box is (12 + 3 + 3) * 2 = 36 pixels wide.
            if (this.isFullScreen() && n > 3 && n2 > BaseScreen.screenHeight - Form2.headerHeight - 3 && n < 3 + (BaseScreen.charWidth + Form2.padding + 3 << 1) && n2 < BaseScreen.screenHeight - 3) {
                return 0;
            }
            if (this.isFullScreen() && n > BaseScreen.screenWidth - 3 - (BaseScreen.charWidth + Form2.padding + 3 << 1) && n2 > BaseScreen.screenHeight - Form2.headerHeight - 3 && n < BaseScreen.screenWidth - 3 && n2 < BaseScreen.screenHeight - 3) {
                return 1;
            }
            if (!this.isFullScreen() && n >= this.left && n <= this.left + Form2.padding + 4 + 14 && n2 >= this.top + this.height - Form2.padding - 10 && n2 <= this.top + this.height) {
                return 2;
            }
            if (!this.isFullScreen() && n >= this.left + this.width - Form2.padding - 4 - 14 && n <= this.left + this.width && n2 >= this.top + this.height - Form2.padding - 10 && n2 <= this.top + this.height) {
                return 3;
            }
        }
        return -1;
    }
    
    // 0: previous-tabs arrow, 1: more-tabs arrow
    private byte hitTestArrows(final int n, final int n2) {
        // The tab row starts where paint draws it: below the header when there is a title,
        // otherwise 10 pixels down.
        if (this.firstVisible > 0 && n >= 12 && n <= 28 && n2 >= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) && n2 <= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) + Form2.itemHeight) {
            return 0;
        }
        if (this.lastVisible < this.itemCount - 1 && n >= this.moreArrowX && n <= this.moreArrowX + 16 && n2 >= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) && n2 <= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) + Form2.itemHeight) {
            return 1;
        }
        return -1;
    }
    
    /**
     * Clearing running stops the run action until dismiss or closeForm sets it on the caller
     * again.
     */
    public final void reset() {
        this.focused = null;
        this.lastFocused = null;
        this.running = false;
        if (this.closeAction != null) {
            this.getCommandBox().run(this.closeAction);
        }
        this.startTime = 0L;
    }
    
    /**
     * Screens of at most 128 x 160 pixels use the compact style unless the form has tabs; load
     * then stretches the form over the whole screen and drops its title.
     */
    private boolean isCompact() {
        return BaseScreen.screenWidth <= 128 && BaseScreen.screenHeight <= 160 && this.itemCount == 0;
    }
    
    /**
     * Reads the form's attributes, then its child elements up to the matching end tag, then sizes
     * and lays it out. Each attribute is parsed inside its own try, so a bad value is printed and
     * skipped and the rest still load.
     */
    public final void load(final Attributes attributes) {
        this.formId = attributes.getDepth();
        // -32768 marks a coordinate the attributes did not give, and arrange then centres the form
        // on that axis.
        short x = -32768;
        short y = -32768;
        for (int size = attributes.getAttributeCount(), i = 0; i < size; ++i) {
            try {
                final String key = attributes.getAttributeName(i);
                final String value = attributes.getAttributeValue(i);
                if (key.equals("tp")) {
                    this.background = value;
                }
                else if (key.equals("nm")) {
                    this.name = value;
                }
                else if (key.equals("tl")) {
                    this.title = value;
                }
                else if (key.equals("pic")) {
                    this.setPicId(Integer.parseInt(value));
                }
                else if (key.equals("x")) {
                    // A trailing '%' (char 37) makes the value a share of the display, e.g. "25%"
                    // on a 240-pixel-wide display gives 60.
                    if (value.indexOf(37) >= 0) {
                        final String trim;
                        this.left = (x = (short)(Short.parseShort((trim = value.trim()).substring(0, trim.length() - 1)) * this.display.getWidth() / 100));
                    }
                    else {
                        this.left = (x = Short.parseShort(value));
                    }
                }
                else if (key.equals("y")) {
                    if (value.indexOf(37) >= 0) {
                        final String trim2;
                        this.top = (y = (short)(Short.parseShort((trim2 = value.trim()).substring(0, trim2.length() - 1)) * this.display.getHeight() / 100));
                    }
                    else {
                        this.top = (y = Short.parseShort(value));
                    }
                }
                else if (key.equals("w")) {
                    if (value.indexOf(37) >= 0) {
                        final String trim3;
                        this.width = (short)(Short.parseShort((trim3 = value.trim()).substring(0, trim3.length() - 1)) * this.display.getWidth() / 100);
                    }
                    else {
                        this.width = Short.parseShort(value);
                    }
                    // isCompact reads itemCount, which is set only once the lab attribute has been
                    // read. The full-screen override therefore depends on the attribute order.
                    if (this.isCompact()) {
                        this.width = (short)BaseScreen.screenWidth;
                    }
                }
                else if (key.equals("h")) {
                    if (value.indexOf(37) >= 0) {
                        final String trim4;
                        this.height = (short)(Short.parseShort((trim4 = value.trim()).substring(0, trim4.length() - 1)) * this.display.getHeight() / 100);
                    }
                    else if (value.indexOf(35) >= 0) {
                        this.height = (short)(Short.parseShort(value.substring(1)) * (BaseScreen.lineHeight + 4) + 15);
                    }
                    else {
                        this.height = Short.parseShort(value);
                    }
                    if (this.isCompact()) {
                        this.height = (short)BaseScreen.screenHeight;
                    }
                }
                else if (key.equals("ap")) {
                    if (value != null) {
                        this.animation = Integer.parseInt(value);
                    }
                }
                else if (key.equals("px")) {
                    if (value.indexOf(37) >= 0) {
                        final String trim5;
                        this.animX = Short.parseShort((trim5 = value.trim()).substring(0, trim5.length() - 1)) * this.display.getWidth() / 100;
                    }
                    else {
                        this.animX = Short.parseShort(value);
                    }
                }
                else if (key.equals("py")) {
                    if (value.indexOf(37) >= 0) {
                        final String trim6;
                        this.animY = Short.parseShort((trim6 = value.trim()).substring(0, trim6.length() - 1)) * this.display.getHeight() / 100;
                    }
                    else {
                        this.animY = Short.parseShort(value);
                    }
                }
                else if (key.equals("pl")) {
                    this.layoutName = value;
                }
                else if (key.equals("run")) {
                    this.runAction = value;
                    this.running = true;
                }
                else if (key.equals("ob")) {
                    this.backAction = value;
                }
                else if (key.equals("lc")) {
                    this.timeout = value;
                }
                else if (key.equals("lcs")) {
                    this.timeoutAction = value;
                }
                else if (key.equals("ub")) {
                    this.refreshTime = Integer.parseInt(value);
                }
                else if (key.equals("type")) {
                    this.kind = value;
                }
                else if (key.equals("open")) {
                    this.openAction = value;
                    this.opening = true;
                }
                else if (key.equals("close")) {
                    this.closeAction = value;
                }
                else if (key.equals("lkt")) {
                    this.leftKeyText = value;
                }
                else if (key.equals("rkt")) {
                    this.rightKeyText = value;
                }
                else if (key.equals("ol")) {
                    this.leftAction = value;
                }
                else if (key.equals("rt")) {
                    this.refreshInterval = Byte.parseByte(value);
                }
                else if (key.equals("cr")) {
                    this.frameMode = value;
                }
                else if (!key.equals("cc")) {
                    if (key.equals("lab")) {
                        if (value == null || value.equals("")) {
                            continue;
                        }
                        // lab gives the tab count. blink gets one flag per tab, and a default
                        // message is set unless msg came earlier; a msg after lab replaces it.
                        if ((this.itemCount = Integer.parseInt(value)) > 0) {
                            this.blink = new boolean[this.itemCount];
                            if (this.message != null) {
                                continue;
                            }
                            this.message = "\u6309*\u53f7\u952e\u5207\u6362\u6807\u7b7e";
                        }
                    }
                    else if (key.equals("labtxt")) {
                        this.labelText = value;
                    }
                    else if (key.equals("labkey")) {
                        if (value == null || value.length() <= 0) {
                            continue;
                        }
                        this.labelKey = value.charAt(0);
                    }
                    else if (key.equals("msg")) {
                        this.message = value;
                    }
                    else if (key.equals("hide")) {
                        if (value == null || value.equals("n")) {
                            continue;
                        }
                        this.visible = false;
                    }
                    else if (key.equals("fun")) {
                        if (value == null || value.equals("")) {
                            continue;
                        }
                        this.funcName = value;
                    }
                    else if (key.equals("hk")) {
                        if (value == null || value.equals("")) {
                            continue;
                        }
                        this.hotkeys = value;
                    }
                    else {
                        if (!key.equals("top") || value == null) {
                            continue;
                        }
                        this.topLevel = true;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The tab key is shown in front of the label, e.g. labkey '2' with labtxt "Bag" gives
        // "2Bag".
        if (this.labelKey != '\0' && this.labelText != null && this.labelText.length() > 0) {
            this.labelText = new StringBuffer(String.valueOf(this.labelKey)).append(this.labelText).toString();
        }
        if (this.isCompact()) {
            this.title = null;
        }
        // Read the child elements up to the closing tag of this form
        while (true) {
            attributes.next();
            final String tag = attributes.getName();
            this.readProperty(attributes);
            // Type 2 events are read as child elements. The loop stops at a type 3 "form" event
            // carrying this form's id, so end tags of nested forms do not end it.
            if (attributes.getEvent() == 2) {
                if (tag.equals("form")) {
                    final Form2 child = new Form2(this.display, this.listener);
                    this.children.addElement(child);
                    child.load(attributes);
                }
                else if (tag.equals("up")) {
                    this.hasUp = true;
                    String s;
                    if ((s = attributes.getAttributeValue(null, "w")) != null) {
                        this.upWidth = Short.parseShort(s);
                    }
                    String s2;
                    if ((s2 = attributes.getAttributeValue(null, "h")) != null) {
                        // "#2" gives two text lines; unlike the form height, no padding is added.
                        if (s2.indexOf(35) >= 0) {
                            this.upHeight = (short)(Byte.parseByte(s2.substring(1)) * BaseScreen.lineHeight);
                        }
                        else {
                            this.upHeight = Short.parseShort(s2);
                        }
                    }
                    String s3;
                    if ((s3 = attributes.getAttributeValue(null, "t")) != null) {
                        this.upType = (byte)s3.charAt(0);
                    }
                    String text;
                    if ((text = attributes.getAttributeValue(null, "c")) != null) {
                        this.upText = text;
                    }
                    String s4;
                    if ((s4 = attributes.getAttributeValue(null, "a")) != null) {
                        if (s4.equals("mid")) {
                            this.upAlign = 1;
                        }
                        else {
                            this.upAlign = 0;
                        }
                    }
                    String s5;
                    if ((s5 = attributes.getAttributeValue(null, "s")) != null) {
                        if (s5.equals("h")) {
                            this.upStyle = 1;
                        }
                        else if (s5.equals("v")) {
                            this.upStyle = 2;
                        }
                        else {
                            this.upStyle = 0;
                        }
                    }
                    String attribute;
                    if ((attribute = attributes.getAttributeValue(null, "color")) != null) {
                        // Colours are hex, e.g. "ff0000". colors takes a colon-separated list of
                        // them for the '[' markers.
                        this.currentColor = (this.defaultColor = Integer.parseInt(attribute, 16));
                    }
                    String attribute2;
                    if ((attribute2 = attributes.getAttributeValue(null, "colors")) != null) {
                        final String[] splitByChar = GameHelper.splitByChar(attribute2, ':');
                        this.colors = new int[splitByChar.length];
                        for (int j = 0; j < this.colors.length; ++j) {
                            this.colors[j] = Integer.parseInt(splitByChar[j], 16);
                        }
                    }
                    FormItem.skipToEnd(attributes, tag);
                }
                else if (tag.equals("s")) {
                    // The script is the element's text. It becomes this form's command box, so
                    // getCommandBox does not create an empty one.
                    attributes.next();
                    final String text2 = attributes.getText();
                    (this.commandBox = new ActionSender()).setScript(text2);
                    this.commandBox.setListener(new ActionListener(this));
                    FormItem.skipToEnd(attributes, tag);
                }
                else {
                    this.readChild(attributes);
                }
                attributes.set(3, null, tag);
            }
            if (attributes.getEvent() == 3 && attributes.getName().equals("form") && this.formId == attributes.getDepth()) {
                break;
            }
        }
        this.arrange(x, y);
        // top is passed only to direct children, after they are loaded.
        if (this.topLevel) {
            for (int k = 0; k < this.children.size(); ++k) {
                ((Form2)this.children.elementAt(k)).topLevel = true;
            }
        }
    }
    
    private static boolean isNumeric(final String s) {
        if (s == null) {
            return false;
        }
        for (int length = s.length(), i = 0; i < length; ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Shows tab s (an index given as a string) and slides the visible window so it includes that
     * tab. The tab's page is copied in once it is activated, or at once when there is no fun
     * attribute. Otherwise a script call carrying funcName and the index runs, and the page is not
     * copied yet.
     */
    public final void selectItem(final String s) {
        final int int1;
        if ((int1 = Integer.parseInt(s)) > this.lastVisible && this.lastVisible > 0) {
            this.firstVisible += int1 - this.lastVisible;
            this.lastVisible += int1 - this.lastVisible;
        }
        else if (int1 < this.firstVisible) {
            this.lastVisible -= this.firstVisible - int1;
            this.firstVisible -= this.firstVisible - int1;
        }
        this.selectedIndex = int1;
        final Form2 subForm;
        if ((subForm = this.findSubForm(new StringBuffer().append(this.selectedIndex).toString())) != null) {
            if (subForm.activated || this.funcName == null) {
                this.copyFrom(subForm);
                this.focused = null;
                this.lastFocused = null;
                this.bounds.rowHeight = 0;
                this.scrollY = this.innerTop;
            }
            else {
                this.getCommandBox().run(new StringBuffer("action(\"r:01000024:").append(this.funcName).append(":").append(this.selectedIndex).append("\")").toString());
            }
        }
    }
    
    /**
     * True as soon as this form or one stacked over it is full screen.
     */
    public final boolean isDisplayed() {
        Form2 form2;
        for (form2 = this; !form2.isFullScreen(); form2 = form2.stackedForm) {
            if (form2.stackedForm == null) {
                return false;
            }
        }
        return true;
    }
    
    public final Form2 getTopForm() {
        Form2 form2;
        for (form2 = this; form2.stackedForm != null; form2 = form2.stackedForm) {}
        return form2;
    }
    
    public final Node getCaller() {
        return this.caller;
    }
    
    /**
     * Back handling: reset runs the close action, then the back action runs. A form with ub above
     * 0 stays open here. Otherwise its caller drops it and resumes its own run action, and the
     * scrolling text state is cleared.
     */
    public final void dismiss() {
        this.reset();
        if (this.backAction != null && this.backAction.length() > 0) {
            this.getCommandBox().run(this.backAction);
        }
        if (this.refreshTime > 0) {
            return;
        }
        if (this.caller != null) {
            this.caller.accept(null);
            if (this.caller instanceof Form2 && ((Form2)this.caller).runAction != null) {
                ((Form2)this.caller).running = true;
            }
        }
        this.msgScrollStart = (this.msgScroll = 0);
        this.textScroll = 0;
        this.textOffsets = this.upLines == null ? null : new short[this.upLines.length];
    }
    
    /**
     * Takes over a tab page. The items array is shared with form2, not copied, and its items are
     * reparented to this form. Children are appended, and the title is replaced only when form2
     * has one. Scroll, drag and input-time state is reset.
     */
    public final void copyFrom(final Form2 form2) {
        this.items = form2.items;
        this.childCount = form2.childCount;
        for (int i = 0; i < this.childCount; ++i) {
            if (this.items[i] != null) {
                this.items[i].parent = this;
            }
        }
        this.listener = form2.listener;
        this.handler = form2.handler;
        for (int j = form2.children.size(), k = 0; k < j; ++k) {
            this.children.addElement(form2.children.elementAt(k));
        }
        if (form2.title != null) {
            this.title = form2.title;
        }
        this.refreshTime = form2.refreshTime;
        this.running = form2.running;
        this.hint = form2.hint;
        this.timeout = form2.timeout;
        this.startTime = form2.startTime;
        this.backAction = form2.backAction;
        this.runAction = form2.runAction;
        this.upType = form2.upType;
        this.scrollThumbY = -1;
        this.dragY = -1;
        this.dragEnd = -1;
        this.opening = form2.opening;
        this.openAction = form2.openAction;
        this.closeAction = form2.closeAction;
        this.lastInputTime = 0L;
        this.leftKeyText = form2.leftKeyText;
        this.rightKeyText = form2.rightKeyText;
        this.leftAction = form2.leftAction;
        this.refreshInterval = form2.refreshInterval;
        this.activated = form2.activated;
        this.hotkeys = form2.hotkeys;
    }
    
    public final boolean isFullScreen() {
        return this.width == BaseScreen.screenWidth && this.height == BaseScreen.screenHeight;
    }
    
    public final FormItem getFocused() {
        return this.focused;
    }
    
    // Returns the item before the given one, or the second item when the given one is first
    public final FormItem getAdjacentItem(final FormItem item) {
        final Vector list;
        if ((list = Widget.collectItems(this, null)).size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                if ((FormItem)list.elementAt(i) == item) {
                    if (i == 0) {
                        if (list.size() > 1) {
                            return (FormItem)list.elementAt(i + 1);
                        }
                        return null;
                    }
                    return (FormItem)list.elementAt(i - 1);
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Static: enables or disables input for every form and mirrors the state in BaseScreen's input
     * lock.
     */
    public static void setInputEnabled(final boolean enabled) {
        Form2.inputEnabled = enabled;
        BaseScreen.setInputLocked(!enabled);
    }
    
    /**
     * Looks only at forms stacked over this one, not at this form itself.
     */
    public final Form2 findOpenForm(final String s) {
        Form2 form2 = this;
        while (true) {
            final Form2 next;
            if ((next = form2.stackedForm) == null) {
                return null;
            }
            if (s.equals(next.getName())) {
                return next;
            }
            form2 = next;
        }
    }
    
    /**
     * Falls back to the display's current form when nothing in this stack matches.
     */
    public final Form2 findForm(final String s) {
        final Form2 form2;
        if ((form2 = this.searchForm(s)) != null) {
            return form2;
        }
        if (this.display.getCurrentForm() != null) {
            return this.display.getCurrentForm().searchForm(s);
        }
        return null;
    }
    
    // Case-insensitive search by name through the children, tabs and open forms
    private Form2 searchForm(final String s) {
        // Walks this form and the forms stacked over it, searching the children and tabs of each
        // depth-first. Names compare case-insensitively.
        Form2 form2;
        for (form2 = this; form2.name == null || !form2.name.toLowerCase().equals(s.toLowerCase()); form2 = form2.stackedForm) {
            final int size = form2.children.size();
            for (int i = 0; i < size; ++i) {
                final Form2 found;
                if ((found = ((Form2)form2.children.elementAt(i)).searchForm(s)) != null) {
                    return found;
                }
            }
            if (form2.itemCount > 0 && form2.subForms != null) {
                for (int i = 0; i < form2.subForms.size(); ++i) {
                    final Form2 found;
                    if ((found = ((Form2)form2.subForms.elementAt(i)).searchForm(s)) != null) {
                        return found;
                    }
                }
            }
            if (form2.stackedForm == null) {
                return null;
            }
        }
        return form2;
    }
    
    /**
     * Places the form at (n, n2) and derives the inner content rectangle from the frame, title,
     * buttons, text box and tab row. Example: a 240 x 320 full-screen form with a title, a frame
     * and neither box nor tabs gets innerTop 0 + 27 + 5 + 3 = 35, innerHeight 320 - 27 - 30 - 10 -
     * 6 = 247, innerLeft 13 and innerWidth 214.
     */
    public final void layout(final int n, final int n2) {
        this.left = (short)n;
        this.top = (short)n2;
        this.innerLeft = this.left;
        this.innerWidth = this.width;
        this.innerTop = this.top;
        this.innerHeight = this.height;
        if (this.kind.equals("menu") || this.kind.equals("list")) {
            this.innerTop += Form2.padding;
            this.innerHeight -= Form2.padding << 1;
        }
        else {
            if (this.title != null) {
                if (this.isFullScreen() && !this.isCompact()) {
                    this.innerTop += Form2.borderWidth + Form2.headerHeight;
                    this.innerHeight -= Form2.borderWidth + Form2.headerHeight;
                }
                else {
                    this.innerTop += Form2.padding + Form2.headerHeight;
                    this.innerHeight -= Form2.padding + Form2.headerHeight;
                }
            }
            else if (this.isFullScreen() && !this.isCompact()) {
                this.innerTop += Form2.borderWidth + Form2.innerPadding;
                this.innerHeight -= Form2.borderWidth + Form2.innerPadding;
            }
            else {
                this.innerTop += Form2.padding;
                this.innerHeight -= Form2.padding;
            }
            if (this.isFullScreen() && !this.isCompact()) {
                this.innerHeight -= Form2.borderWidth + Form2.innerPadding + Form2.buttonHeight + 2;
            }
            if (this.isFullScreen() && !this.isCompact()) {
                if (!this.frameMode.equals("n")) {
                    this.innerTop += Form2.innerPadding;
                    this.innerHeight -= Form2.innerPadding << 1;
                }
            }
            else {
                this.innerHeight -= Form2.bottomPad;
            }
            // Place the text box: b(ottom), t(op), l(eft) or r(ight)
            if (this.upType != 110) {
                // Case labels are the characters 'b' (98), 't' (116), 'l' (108) and 'r' (114).
                switch (this.upType) {
                    case 98: {
                        this.upWidth = (short)(this.width - 24);
                        if (this.upText != null) {
                            if (this.upStyle == 1) {
                                this.upLines = new String[] { this.upText };
                            }
                            else {
                                this.upLines = FormItem.wrapText(this.upText, '^', this.upWidth - 4, BaseScreen.font);
                            }
                            this.textOffsets = new short[this.upLines.length];
                            // Without a fixed height, the bottom box stays autoSize, and paint
                            // fits it to the space under the content.
                            if (this.upHeight > 0) {
                                this.autoSize = false;
                                final short n3;
                                // For text taller than a fixed box, style 2 keeps the height and
                                // scrolls through scrollLimit pixels, while other styles grow the
                                // box to fit, e.g. 3 lines of 12 pixels give 36.
                                if (this.upHeight < (n3 = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                                    if (this.upStyle == 2) {
                                        this.scrollLimit = n3;
                                    }
                                    else {
                                        this.upHeight = n3;
                                    }
                                }
                                else {
                                    this.scrollLimit = 0;
                                    this.textScroll = 0;
                                }
                            }
                        }
                        this.upX = (short)(this.left + 12);
                        if (this.upHeight > 0) {
                            this.innerHeight -= this.upHeight;
                            this.upY = (short)(this.innerTop + this.innerHeight);
                            break;
                        }
                        break;
                    }
                    case 116: {
                        this.upWidth = (short)(this.width - 24);
                        if (this.upText != null) {
                            if (this.upStyle == 1) {
                                this.upLines = FormItem.wrapText(this.upText, '^', 1000, BaseScreen.font);
                            }
                            else {
                                this.upLines = FormItem.wrapText(this.upText, '^', this.upWidth - 4, BaseScreen.font);
                            }
                            this.textOffsets = new short[this.upLines.length];
                            final short n4;
                            if (this.upHeight < (n4 = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                                if (this.upStyle == 2) {
                                    this.scrollLimit = n4;
                                }
                                else {
                                    this.upHeight = n4;
                                }
                            }
                            else {
                                this.scrollLimit = 0;
                                this.textScroll = 0;
                            }
                        }
                        this.innerHeight -= this.upHeight;
                        this.upY = (short)this.innerTop;
                        // A top box pushes the content down by its height.
                        this.innerTop += this.upHeight;
                        this.upX = (short)(this.left + 12);
                        break;
                    }
                    case 108: {
                        this.upX = (short)this.innerLeft;
                        this.innerLeft += this.upWidth;
                        this.innerWidth -= this.upWidth;
                        this.upY = (short)this.innerTop;
                        this.upHeight = (short)this.innerHeight;
                        break;
                    }
                    case 114: {
                        this.innerWidth -= this.upWidth;
                        this.upX = (short)(this.innerLeft + this.innerWidth);
                        this.upY = (short)this.innerTop;
                        this.upHeight = (short)this.innerHeight;
                        break;
                    }
                }
            }
            if (this.isFullScreen() && !this.isCompact()) {
                if (this.frameMode.equals("n")) {
                    this.innerLeft += 10;
                    this.innerWidth -= 20;
                }
                else {
                    this.innerLeft += 13;
                    this.innerWidth -= 26;
                }
            }
            else {
                this.innerLeft += Form2.padding + 3;
                this.innerWidth -= Form2.padding + 3 << 1;
            }
            this.innerTop += 3;
            this.innerHeight -= 6;
            if (this.itemCount > 0) {
                this.innerTop += Form2.itemHeight;
                this.innerHeight -= Form2.itemHeight;
            }
        }
        // Layout always returns the view to the top.
        this.scrollY = this.innerTop;
        // The items read the content box through the FormItem fields.
        super.left = this.innerLeft;
        super.top = this.innerTop;
        super.width = this.innerWidth;
        this.heightLimit = this.innerHeight;
        this.originX = this.innerLeft;
    }
    
    // Sizes menus, lists and message boxes to their content, then positions and lays out the form
    private void arrange(int n, int n2) {
        // Entries whose text is a single backquote are left out. The others get button styling and
        // set the size.
        if (this.kind.equals("menu") || this.kind.equals("list")) {
            this.width = 0;
            this.height = 0;
            for (int i = 0; i < this.childCount; ++i) {
                final FormItem child = this.getChild(i);
                if (child.visible && child instanceof TextWidget && !child.getText().equals("`")) {
                    ((TextWidget)child).kind = 6;
                    ((TextWidget)child).buttonStyle = "lr";
                    ((TextWidget)child).layout = 1;
                    final short n3 = (short)BaseScreen.font.stringWidth(((TextWidget)child).getText());
                    if (this.width < n3) {
                        this.width = n3;
                    }
                    final String[] wrapText = FormItem.wrapText(((TextWidget)child).getText(), this.display.getWidth() - 4 - 6, BaseScreen.font);
                    if (i < this.childCount) {
                        this.height += wrapText.length * BaseScreen.lineHeight + 5;
                    }
                }
            }
            // Example: a widest entry of 100 pixels gives a width of 100 + 2 * 3 + 8 = 114.
            this.width += (short)((Form2.padding << 1) + 8);
            this.height += (short)(Form2.padding << 1);
        }
        else if (this.kind.equals("msg")) {
            this.width = (short)(80 * this.display.getWidth() / 100);
            this.height = 0;
            String s = null;
            byte b2 = BaseScreen.lineHeight;
            // Text widgets gather into one paragraph until a Spacer or a backquote entry ends it.
            // Each paragraph adds its wrapped line count times the row height, which is lineHeight
            // + 4 when any widget in it has a nonzero kind.
            for (int j = 0; j < this.childCount; ++j) {
                final FormItem child2 = this.getChild(j);
                if (child2.visible && child2 instanceof TextWidget && (child2.getText() == null || !child2.getText().equals("`"))) {
                    s = new StringBuffer(s == null ? "" : s).append(((TextWidget)child2).getText()).toString();
                    if (((TextWidget)child2).kind != 0) {
                        b2 = (byte)(BaseScreen.lineHeight + 4);
                    }
                }
                else if (child2 instanceof Spacer || (child2 instanceof TextWidget && child2.getText() != null && child2.getText().equals("`"))) {
                    final String[] wrapText2 = FormItem.wrapText(s, this.width - (Form2.padding + 3 << 1), BaseScreen.font);
                    this.height += (short)(wrapText2.length * b2);
                    b2 = (byte)BaseScreen.lineHeight;
                    s = null;
                }
                else if (child2 instanceof InputField) {
                    this.height += BaseScreen.lineHeight + 4;
                }
                else if (child2 instanceof PagedList) {
                    this.height += ((PagedList)child2).heightLimit;
                }
            }
            // The last paragraph has no closing separator, so it is measured here.
            if (!(this.items[this.childCount - 1] instanceof Spacer) && this.items[this.childCount - 1] instanceof TextWidget && !this.items[this.childCount - 1].getText().equals("`")) {
                final String[] wrapText3 = FormItem.wrapText(s, this.width - (Form2.padding + 3 << 1), BaseScreen.font);
                this.height += (short)(wrapText3.length * b2);
            }
            this.height += (short)((Form2.padding + 3 << 1) + Form2.bottomPad);
            if (this.title != null) {
                this.height += (short)Form2.headerHeight;
            }
            // The maximum is applied before the minimum, so without a title the 90-pixel minimum
            // wins on a display under 110 pixels high.
            if (this.height > this.display.getHeight() - 20) {
                this.height = (short)(this.display.getHeight() - 20);
            }
            if (this.title == null) {
                if (this.height < 90) {
                    this.height = 90;
                }
            }
            else if (this.height < 90 + Form2.headerHeight) {
                this.height = (short)(90 + Form2.headerHeight);
            }
        }
        if (this.width == -32768) {
            this.width = (short)this.display.getWidth();
        }
        if (this.height == -32768) {
            this.height = (short)this.display.getHeight();
        }
        // Example: a 192-pixel form on a 240-pixel display is centred at x = 24.
        if (n == -32768) {
            n = (short)(this.display.getWidth() - this.width >> 1);
        }
        if (n2 == -32768) {
            n2 = (short)(this.display.getHeight() - this.height >> 1);
        }
        // "ld" pins the form to the bottom left, above the soft-key bar.
        if (this.layoutName != null && this.layoutName.equals("ld")) {
            n = 9;
            n2 = (short)(BaseScreen.screenHeight - this.height - 10 - Form2.buttonHeight);
        }
        // On each axis, a window bigger than the display shrinks to 4 pixels less and is placed at
        // 2.
        if (!this.isFullScreen()) {
            if (this.width > this.display.getWidth()) {
                this.width = (short)(this.display.getWidth() - 4);
                n = 2;
            }
            if (this.height > this.display.getHeight()) {
                this.height = (short)(this.display.getHeight() - 4);
                n2 = 2;
            }
        }
        // Children named with digits become the tab pages
        if (this.itemCount > 0) {
            // Children whose names are all digits move to subForms and become tabs. The read index
            // advances only past kept children, because removing one shifts the rest down.
            int n12 = 0;
            for (int size = this.children.size(), k = 0; k < size; ++k) {
                final Form2 form2 = (Form2)this.children.elementAt(n12);
                if (this.subForms == null) {
                    this.subForms = new Vector(0);
                }
                if (isNumeric(form2.name)) {
                    this.subForms.addElement(form2);
                    this.children.removeElementAt(n12);
                }
                else {
                    ++n12;
                }
            }
        }
        this.layout(n, n2);
    }
    
    public final void relayout() {
        this.arrange(-32768, -32768);
    }
    
    public final void setAllEnabled(final boolean enabled) {
        for (int i = 0; i < this.childCount; ++i) {
            final FormItem child;
            if ((child = this.getChild(i)) != null) {
                child.setEnabled(enabled);
            }
        }
    }
    
    /**
     * Opens form2 over this form, or with null closes whatever is stacked over it. The new form
     * first gets this form as its caller and is marked opening, so its open action runs on its
     * next tick.
     */
    public final void accept(final Form2 form2) {
        if (form2 != null) {
            form2.caller = this;
            form2.opening = true;
            // "fw" forms open next to the focused item
            if (form2.layoutName != null && form2.layoutName.equals("fw") && this.focused != null) {
                final short left = this.focused.left;
                final short top = this.focused.top;
                int n = left + 10;
                int n2 = top + 10;
                final int n3 = n - form2.width;
                final int n4 = BaseScreen.screenHeight - 16 - 7 - form2.height;
                // Example: a focused item at left 200, a form 60 wide and a 240-pixel screen give
                // n = 210. Since 210 + 60 passes 240, the form flips to 150, left of the item.
                if (n + form2.width > BaseScreen.screenWidth) {
                    n = n3;
                }
                // The lower limit keeps the form 23 pixels above the screen bottom. A form taller
                // than the screen gives a negative limit, which the clamp to 0 below catches.
                if (n2 >= n4) {
                    n2 = n4;
                }
                if ((short)n < 0) {
                    n = 0;
                }
                if ((short)n2 < 0) {
                    n2 = 0;
                }
                form2.layout((short)n, (short)n2);
            }
            // Clears any form still stacked over form2 before it is shown again.
            form2.accept(null);
            if (form2.topLevel) {
                this.stackedForm = form2;
            }
            else if (this.topLevel) {
                this.caller.accept(form2);
                form2.accept(this);
            }
            else {
                this.stackedForm = form2;
            }
        }
        else {
            this.stackedForm = null;
        }
    }
    
    public final Form2 getStackedForm() {
        return this.stackedForm;
    }
    
    public final void setCaller(final Node caller) {
        if (caller != null) {
            if (caller instanceof BaseScreen) {
                ((BaseScreen)caller).currentForm = this;
            }
            else if (caller instanceof Form2) {
                ((Form2)caller).stackedForm = this;
            }
        }
        this.caller = caller;
    }
    
    public static boolean isInputEnabled() {
        return Form2.inputEnabled;
    }
    
    /**
     * Scrolls the item into view, with one extra line when it lies below the view. An item with
     * top 0 or less is not scrolled to from above.
     */
    public final void focusItem(final FormItem focused) {
        this.lastFocused = this.focused;
        this.lastInputTime = BaseScreen.currentTime;
        this.focused = focused;
        if (focused != null) {
            if (focused.top > 0 && focused.top < this.innerTop) {
                this.scrollY += this.innerTop - focused.top;
            }
            if (focused.top > this.innerTop + this.innerHeight) {
                this.scrollY -= focused.top - (this.innerTop + this.innerHeight) + BaseScreen.lineHeight;
            }
        }
    }
    
    /**
     * A form without an s element gets an empty command box on first use, so scripted actions
     * always have a sender.
     */
    public final ActionSender getCommandBox() {
        if (this.commandBox == null) {
            (this.commandBox = new ActionSender()).setScript(" ");
            this.commandBox.setListener(new ActionListener(this));
        }
        return this.commandBox;
    }
    
    public final void onCommand(final FormItem formItem, final String s) {
        if (this.listener != null) {
            this.listener.onResult(s);
        }
    }
    
    /**
     * Unlike dismiss, any form stacked over this one is handed to the caller, so it stays open.
     * The caller's run loop resumes only when nothing was stacked. caller and stackedForm are read
     * before reset, which runs the close action.
     */
    public final void closeForm() {
        final Node caller = this.caller;
        final Form2 stackedForm = this.stackedForm;
        this.reset();
        if (caller != null) {
            caller.accept(stackedForm);
            if (caller instanceof Form2 && stackedForm == null && ((Form2)caller).runAction != null) {
                ((Form2)caller).running = true;
            }
        }
        this.accept(null);
    }
    
    /**
     * Replaces and rewraps the box text. upY and the inner rectangle are not recomputed, and a
     * scrolling box restarts from its bottom edge.
     */
    public final void setUpText(final String s) {
        if (this.upText == null ? s == null : this.upText.equals(s)) {
            return;
        }
        this.upText = s;
        if (this.upText != null) {
            if (this.upStyle == 1) {
                this.upLines = new String[] { this.upText };
            }
            else {
                this.upLines = FormItem.wrapText(this.upText, '^', this.upWidth - 4, BaseScreen.font);
            }
            this.textOffsets = new short[this.upLines.length];
            if (this.scrollLimit > 0) {
                this.textScroll = (short)(this.upHeight - 4);
            }
        }
        else {
            this.upLines = null;
            this.textOffsets = null;
            this.textScroll = 0;
        }
        if (this.upType != 110) {
            switch (this.upType) {
                case 98: {
                    this.upWidth = (short)(this.width - 24);
                    if (this.upText != null) {
                        if (this.upStyle == 1) {
                            this.upLines = new String[] { this.upText };
                        }
                        else {
                            this.upLines = FormItem.wrapText(this.upText, '^', this.upWidth - 4, BaseScreen.font);
                        }
                        this.textOffsets = new short[this.upLines.length];
                        if (this.upHeight > 0) {
                            this.autoSize = false;
                            final short n;
                            if (this.upHeight < (n = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                                if (this.upStyle == 2) {
                                    this.scrollLimit = n;
                                }
                                else {
                                    this.upHeight = n;
                                }
                            }
                            else {
                                this.scrollLimit = 0;
                                this.textScroll = 0;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 116: {
                    this.upWidth = (short)(this.width - 24);
                    if (this.upText != null) {
                        if (this.upStyle == 1) {
                            this.upLines = FormItem.wrapText(this.upText, '^', 1000, BaseScreen.font);
                        }
                        else {
                            this.upLines = FormItem.wrapText(this.upText, '^', this.upWidth - 4, BaseScreen.font);
                        }
                        this.textOffsets = new short[this.upLines.length];
                        final short n2;
                        if (this.upHeight < (n2 = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                            if (this.upStyle == 2) {
                                this.scrollLimit = n2;
                            }
                            else {
                                this.upHeight = n2;
                            }
                        }
                        else {
                            this.scrollLimit = 0;
                            this.textScroll = 0;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    public final void setDefaultColor(final String s) {
        if (s != null) {
            this.currentColor = (this.defaultColor = Integer.parseInt(s, 16));
        }
    }
    
    public final void setColors(final String s) {
        if (s != null) {
            final String[] splitByChar = GameHelper.splitByChar(s, ':');
            this.colors = new int[splitByChar.length];
            for (int i = 0; i < this.colors.length; ++i) {
                this.colors[i] = Integer.parseInt(splitByChar[i], 16);
            }
        }
    }
    
    public final void setHasKeyFilter(final boolean hasKeyFilter) {
        this.hasKeyFilter = hasKeyFilter;
        this.keyFilter = null;
    }
    
    /**
     * Colon-separated key codes, e.g. "4:6"; each must fit in a byte.
     */
    public final void setKeyFilter(final String s) {
        if (s != null) {
            final String[] splitByChar = GameHelper.splitByChar(s, ':');
            this.keyFilter = new byte[splitByChar.length];
            for (int i = 0; i < splitByChar.length; ++i) {
                this.keyFilter[i] = Byte.parseByte(splitByChar[i]);
            }
        }
    }
    
    static {
        // itemHeight copies BaseScreen.lineHeight when this class is initialised. lineHeight must
        // be set before that, and later changes are not picked up.
        Form2.inputEnabled = true;
        Form2.headerHeight = 24;
        Form2.borderWidth = 3;
        Form2.innerPadding = 5;
        Form2.padding = 3;
        Form2.buttonHeight = 20;
        Form2.itemHeight = BaseScreen.lineHeight + 4;
        Form2.bottomPad = 10;
    }

    /**
     * Node: the node that opened this form, which comes back when it is dismissed.
     */
    public final Node next() {
        return this.getCaller();
    }
    
    /**
     * A nested form by name: a direct child first, then anywhere in the stack.
     */
    public final Form2 findByName(final String s) {
        final Form2 form2;
        if ((form2 = this.findChild(s)) != null) {
            return form2;
        }
        return this.findForm(s);
    }
    
    /**
     * Takes the item out of whichever container holds it.
     */
    public final void removeItem(final FormItem item) {
        if (item != null && item.parent instanceof Widget) {
            final Widget w = (Widget)item.parent;
            w.removeRow(w.indexOf(item));
        }
    }
    
    /**
     * Puts item in the place of the descendant named s.
     */
    public final void replaceItem(final String s, final FormItem item) {
        final FormItem old;
        if ((old = this.findItem(s)) != null && old.parent instanceof Widget) {
            final Widget w = (Widget)old.parent;
            final int i = w.indexOf(old);
            w.items[i] = item;
            item.parent = w;
        }
    }
    
    /**
     * Reads the form from the XML in the stream, starting at the first element named tag.
     */
    public final void load(final InputStream in, final String tag) {
        final Attributes attributes = new Attributes();
        try {
            attributes.setInput(in, null);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        while (attributes.next() != 2 || !attributes.getName().equals(tag)) {}
        this.load(attributes);
    }
    
}
