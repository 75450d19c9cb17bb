/*
 * Loads a form from XML and lays it out. Each frame it draws the form and its stacked forms, and
 * it turns key and touch input into focus moves, scrolling and script actions. load reads the
 * attributes and child elements, then arrange sizes the form and layout derives the content box
 * (innerLeft, innerTop, innerWidth, innerHeight) that paint and input handling read. tick paints
 * this form and then the form stacked over it, and paint ends by calling activate, so key handling
 * happens during drawing. Focus, scroll position and the bounds left by the last paint are shared
 * by paint, activate and the touch handlers. load has to run before the first tick.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameHelper;

/**
 * As a Widget, the form inherits the item array, childCount and the inner content fields that its
 * rows are laid out in. As a Node, it can receive a form through accept and be returned to through
 * next.
 */
public final class Form2 extends Widget implements Node
{
    /**
     * Set from the type attribute. "menu" and "list" are sized to their labels by arrange and
     * drawn with a thin rim and a single corner arrow. "msg" is sized to its text, and any other
     * value gets the general frame.
     */
    public String kind;
    /**
     * Outer box of the form. They hide FormItem's left, top, width and height, which hold the
     * content box the items lay themselves out in (set by layout).
     */
    public short left;
    public short top;
    /**
     * -32768 marks a width that no w attribute gave, and arrange then replaces it with the display
     * width. The same holds for height.
     */
    public short width = -32768;
    public short height = -32768;
    /**
     * Read by arrange, by percent sizes in load and by activate for key state, so it must be set
     * before any of them run.
     */
    BaseScreen display;
    private ResultListener listener;
    FormHandler handler;
    /**
     * Shared by all forms. When false, paint skips activate and onTouch returns at once, so no
     * form takes input.
     */
    private static boolean inputEnabled;
    /**
     * Nested forms read from form elements. For a tabbed form, arrange moves the children whose
     * names are all digits into subForms, so they stop being found here.
     */
    private Vector children;
    private String layoutName;
    private String background;
    public String title;
    /**
     * focused is the item that receives keys and touches. lastFocused is the previous one, which
     * tick compares against to run the run action once per focus change.
     */
    private FormItem focused;
    private FormItem lastFocused;
    /**
     * A cursor object that is reused on every paint and threaded through each child's paint. Its
     * final cursorY and rowHeight are read again by activate to find the content height.
     */
    private Bounds bounds;
    /**
     * The y at which the first row is drawn. It equals innerTop when scrolled to the top and goes
     * down to innerTop - (contentHeight - innerHeight) at the bottom.
     */
    private int scrollY;
    /**
     * The form drawn over this one. Key, touch and drag input are passed on to it while it is set.
     */
    private Form2 stackedForm;
    private Node caller;
    /**
     * Set from ub. When above zero, dismiss returns before telling the caller, so the form stays
     * open.
     */
    private int refreshTime;
    public boolean running;
    String hint;
    /**
     * Timeout in seconds from lc, kept as text and parsed on each tick. null means no timeout.
     */
    private String timeout;
    /**
     * 0 means the timeout clock has not started. tick sets it on the first frame and resets it
     * when the timeout hands control back.
     */
    private long startTime;
    /**
     * Script runner for actions. It is built from an s element in load, or lazily by getCommandBox
     * with an empty script.
     */
    private ActionSender commandBox;
    private String backAction;
    public String runAction;
    private String timeoutAction;
    /**
     * Rectangle of the up text box. layout places it from upType, and paint may move and resize a
     * bottom box.
     */
    private short upX;
    private short upY;
    private short upWidth;
    private short upHeight;
    /**
     * First character of the up element's t attribute. 110 means no box, and layout handles 98,
     * 116, 108 and 114.
     */
    private byte upType;
    private int defaultColor;
    private byte upAlign;
    private byte upStyle;
    /**
     * True while a bottom box has no fixed height. paint then sizes the box to the space left
     * under the content and clears this once it collapses to one line.
     */
    private boolean autoSize;
    /**
     * Horizontal marquee offset per line. Only index 0 is used, by style 1.
     */
    private short[] textOffsets;
    /**
     * Vertical offset of style 2 text, moved up by 2 pixels per paint.
     */
    private short textScroll;
    /**
     * Full text height when style 2 text is taller than its box, otherwise 0. A non-zero value
     * turns on vertical scrolling.
     */
    private short scrollLimit;
    /**
     * Highlight colours taken in turn by each '[' in the box text. setColors and the colors
     * attribute replace the list.
     */
    private int[] colors;
    private int currentColor;
    private String upText;
    private String[] upLines;
    private boolean hasUp;
    /**
     * Thumb offset and height from the last paint that drew a scroll bar. -1 means no bar, and
     * onTouch then skips the scroll hit tests.
     */
    private int scrollThumbY;
    private int scrollThumbH;
    /**
     * Height of all rows as measured by the last paint. The scroll limits in the touch handlers
     * use it.
     */
    private int contentHeight;
    /**
     * Drag anchors, where -1 means no drag. dragY follows a drag of the thumb and dragEnd a drag
     * of the content. They move scrollY in opposite directions.
     */
    private int dragY;
    private int dragEnd;
    public boolean opening;
    private String openAction;
    private String closeAction;
    /**
     * Time of the last focus change. A tip without showTip appears from 1 s to 11 s after it.
     */
    private long lastInputTime;
    /**
     * Pixel metrics shared by all forms and set in the static block. tabHeight follows lineHeight.
     */
    public static int headerHeight;
    private static int borderWidth;
    private static int innerPadding;
    private static int padding;
    public static int buttonHeight;
    private static int tabHeight;
    private static int bottomPad;
    public String leftKeyText;
    public String rightKeyText;
    public String leftAction;
    /**
     * From rt. 0 runs the run action only when focus changes; n runs it every n-th tick.
     */
    private byte refreshInterval;
    /**
     * From cr. "n" selects the tighter frame, with smaller insets and the up box drawn without a
     * margin.
     */
    private String frameMode;
    /**
     * Number of tab pages from lab. 0 means the form has no tab bar.
     */
    public int tabCount;
    private String labelText;
    /**
     * Shortcut key character of this form as a tab page. '\0' means none.
     */
    private char labelKey;
    /**
     * selectedIndex is the shown tab. firstVisible and lastVisible bound the window of tabs that
     * fit in the bar, and paint recomputes lastVisible.
     */
    public int selectedIndex;
    private int firstVisible;
    private int lastVisible;
    /**
     * Hit rectangles of the drawn tabs as {left, top, right, bottom}. They are rebuilt on each
     * paint and indexed from firstVisible.
     */
    private Vector tabRects;
    /**
     * X of the more-tabs arrow from the last paint, which hitTestArrows reuses.
     */
    private int moreArrowX;
    /**
     * Tab pages, named "0", "1" and so on. findSubForm looks them up by index text.
     */
    private Vector subForms;
    /**
     * One flag per tab. A set flag makes that tab's label flash.
     */
    public boolean[] blink;
    /**
     * Set once a tab page has been shown. selectItem copies an activated page in directly instead
     * of running the fun script.
     */
    public boolean activated;
    private String funcName;
    private String message;
    /**
     * msgScroll is the marquee offset of the soft-bar message. msgScrollStart is the tick count
     * when scrolling began, or 0 before it starts.
     */
    private short msgScroll;
    private int msgScrollStart;
    /**
     * Colon-separated entries from hk. The first character of each entry picks the key, and the
     * whole entry names the script run for it.
     */
    private String hotkeys;
    /**
     * When hasKeyFilter is set, activate handles input only while one of the key codes in
     * keyFilter is pressed.
     */
    private boolean hasKeyFilter;
    private byte[] keyFilter;
    /**
     * From the top attribute, and passed down to direct children after load. accept uses it to
     * keep such forms uppermost in the stack.
     */
    private boolean topLevel;
    /**
     * Icon drawn over everything at (animX, animY) when above zero. -1 means none.
     */
    private int animation;
    private int animX;
    private int animY;
    /**
     * Tick counter behind refreshInterval.
     */
    private short runTick;
    
    /**
     * Sets the same defaults as the no-argument constructor, and also stores the display and the
     * listener that nested forms inherit in load.
     */
    public Form2(final BaseScreen display, final ResultListener listener) {
        this.kind = "";
        this.children = new Vector(0);
        this.background = null;
        this.bounds = new Bounds();
        // -32768 marks scrollY as unset until layout sets it to innerTop.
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
        this.runTick = 0;
        this.display = display;
        this.listener = listener;
    }
    
    /**
     * Leaves display and listener null. They must be set before load with percent sizes, arrange
     * or activate reads display.
     */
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
        this.runTick = 0;
    }
    
    /**
     * Per-frame entry point. It runs the open action once, paints this form and then the stacked
     * one, runs the run action and checks the timeout.
     */
    public final void tick(final Graphics graphics, final Painter painter) {
        if (this.opening && this.openAction != null) {
            // Cleared before the action runs, so the open action fires once even if the action
            // calls back into this form.
            this.opening = false;
            this.getCommandBox().run(this.openAction);
        }
        // A full-screen stacked form covers this one entirely, so this form is not painted. Its
        // paint, and with it its activate, does not run.
        if (this.stackedForm == null || !this.stackedForm.isFullScreen()) {
            // Resets the shared cursor to the top-left of the content box, shifted by the scroll
            // position, before the children paint.
            this.bounds.cursorX = this.innerLeft;
            this.bounds.cursorY = (short)this.scrollY;
            this.bounds.height = this.innerHeight;
            this.bounds.top = this.innerTop;
            this.bounds.painter = painter;
            this.paint(graphics, this.bounds);
        }
        // Painted after this form, so the stacked form appears on top.
        if (this.stackedForm != null) {
            this.stackedForm.tick(graphics, painter);
        }
        if (this.runAction != null && this.running) {
            if (this.refreshInterval == 0) {
                // With refreshInterval 0, the action fires only when focus moved since the last
                // run. lastFocused is updated here so each change fires once.
                if (this.focused != this.lastFocused) {
                    this.getCommandBox().run(this.runAction);
                    this.lastFocused = this.focused;
                }
            }
            else {
                ++this.runTick;
                if (this.runTick > 65534) {
                    this.runTick = 0;
                }
                // Example: with rt 5 the action runs on ticks 5, 10, 15 and so on.
                if (this.runTick % this.refreshInterval == 0) {
                    this.getCommandBox().run(this.runAction);
                }
            }
        }
        // The timer starts on the first tick after a timeout is set, or after reset or copyFrom
        // cleared startTime.
        if (this.timeout != null && this.startTime == 0L) {
            this.startTime = BaseScreen.currentTime;
        }
        long currentTime;
        // The timeout is given in seconds (milliseconds shifted by 10 bits)
        if (this.timeout != null && (currentTime = BaseScreen.currentTime) - this.startTime >> 10 > Integer.parseInt(this.timeout)) {
            if (this.timeoutAction != null) {
                this.getCommandBox().run(this.timeoutAction);
            }
            // With a caller, the clock restarts and the caller is given whatever is stacked over
            // this form, or null. This removes this form from the caller's stack.
            if (this.caller != null) {
                this.startTime = 0L;
                this.caller.accept(this.stackedForm);
            }
        }
    }
    
    /**
     * Draws the whole form and returns the cursor after its rows. Painting order is background,
     * tabs, rows, tip, up box, frame with soft keys, scroll bar and animation icon, and activate
     * runs in between.
     */
    public final Bounds paint(final Graphics g, Bounds bounds) {
        // A hidden form returns the cursor unchanged, so it takes no space and draws nothing.
        if (!this.visible) {
            return bounds;
        }
        g.setClip(this.left, this.top, this.width, this.height);
        int bodyX;
        int bodyY;
        int bodyWidth;
        int bodyHeight;
        // Full-screen forms inset the body 12 pixels on each side and start it below the header
        // when titled. A null background fills the whole screen, "half" uses a translucent fill,
        // and other values draw nothing.
        if (this.isFullScreen() && !this.isCompact()) {
            bodyX = this.left + 12;
            bodyY = this.top + 10;
            if (this.title != null) {
                bodyY = this.top + 3 + Form2.headerHeight + 2;
            }
            bodyWidth = this.width - 24;
            if (this.background == null) {
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
            }
            else if (this.background.equals("half")) {
                GameHelper.fillRectRgb(g, 0, 0, this.width, this.height, -1157627904);
            }
        }
        else {
            // Windowed or compact forms get a rounded body 2 pixels in from each side, below the
            // header when titled. Tabs widen the inset to 5.
            bodyX = this.left + 2;
            bodyY = this.top;
            bodyWidth = this.width - 4;
            bodyHeight = this.height;
            if (this.title != null) {
                bodyY = this.top + Form2.headerHeight;
                bodyHeight = this.height - Form2.headerHeight;
            }
            if (this.tabCount > 0) {
                bodyX = this.left + 5;
                bodyWidth = this.width - 10;
            }
            if (this.background == null) {
                g.setColor(1972759);
                g.fillRoundRect(this.left + 2, bodyY, this.width - 4, bodyHeight, 10, 10);
            }
            else if (this.background.equals("half")) {
                GameHelper.fillRectRgb(g, this.left + 2, bodyY, this.width - 4, bodyHeight, -1157627904);
            }
        }
        // Tab bar for the numbered sub-forms
        if (this.tabCount > 0) {
            // First pass. Tabs are drawn from firstVisible on, their hit rectangles are stored,
            // and the pass stops as soon as the next tab would not fit, which fixes lastVisible.
            int tabX = bodyX;
            // Tabs hidden to the left get a back arrow, and the first tab shifts right by 18
            // pixels to make room.
            if (this.firstVisible > 0) {
                bounds.painter.drawIcon(g, 188, tabX, bodyY + 2 + (Form2.tabHeight - 16) / 2, 0);
                tabX += 18;
            }
            this.tabRects = new Vector();
            for (int i = this.firstVisible; i < this.tabCount; ++i) {
                final Form2 subForm;
                if ((subForm = this.findSubForm(new StringBuffer().append(i).toString())) != null) {
                    int tabWidth;
                    // A tab is its label width plus 4. A page without a label is measured with a
                    // fixed placeholder instead, so the tab keeps a usable width.
                    if (subForm.labelText != null) {
                        tabWidth = BaseScreen.font.stringWidth(subForm.labelText) + 4;
                    }
                    else {
                        tabWidth = BaseScreen.font.stringWidth("\u6ca1\u6709") + 4;
                    }
                    // Only unselected tabs get a filled background, so the selected one reads as
                    // part of the panel below.
                    if (this.selectedIndex != i) {
                        g.setColor(4342338);
                        g.fillRoundRect(tabX + 2, bodyY + 2 + 2, tabWidth + 1 - 4, Form2.tabHeight + 6 - 4, 6, 6);
                    }
                    Painter.drawRim(g, tabX, bodyY + 2, tabWidth + 1, Form2.tabHeight + 6, 1);
                    g.setColor(0);
                    g.fillRect(bodyX, bodyY + 2 + Form2.tabHeight - 1, bodyWidth, 8);
                    if (this.selectedIndex == i) {
                        g.setColor(16777215);
                        g.setColor(16777215);
                    }
                    else {
                        g.setColor(16755200);
                        g.setColor(12170147);
                    }
                    // A blinking label is hidden on alternate pairs of ticks. tickCount / 2 % 2 is
                    // 0 for ticks 0, 1, 4, 5 and 1 for ticks 2, 3, 6, 7.
                    if (subForm.labelText != null && (!this.blink[i] || BaseScreen.tickCount / 2 % 2 > 0)) {
                        g.drawString(subForm.labelText, tabX + 2, bodyY + 2 + 2, 20);
                    }
                    tabX += tabWidth + 1;
                    if (this.tabRects != null) {
                        // Example: a tab starting at x 12 with width 30 leaves tabX at 43 and
                        // stores the horizontal range 10 to 40.
                        this.tabRects.addElement(new short[] { (short)(tabX - tabWidth - 3), (short)(bodyY + 2), (short)(tabX - 3), (short)(bodyY + 2 + Form2.tabHeight) });
                    }
                    final Form2 nextForm;
                    if (i < this.tabCount - 1 && (nextForm = this.findSubForm(new StringBuffer().append(i + 1).toString())) != null) {
                        int nextTabWidth;
                        if (nextForm.labelText != null) {
                            nextTabWidth = BaseScreen.font.stringWidth(nextForm.labelText) + 4;
                        }
                        else {
                            nextTabWidth = BaseScreen.font.stringWidth("\u6ca1\u6709") + 4;
                        }
                        // The bar ends at width - 8. If the next tab passes that, this is the last
                        // visible tab. If the selection lies beyond it, the window shifts so the
                        // next paint starts further right. Example: width 240, tabX 180 and a next
                        // tab 60 wide give 240 > 232, so the loop stops here.
                        if (tabX + nextTabWidth > this.width - 5 - 3) {
                            this.lastVisible = i;
                            if (this.lastVisible < this.selectedIndex) {
                                this.firstVisible += this.selectedIndex - this.lastVisible;
                                this.lastVisible += this.selectedIndex - this.lastVisible;
                            }
                            break;
                        }
                        // With at least two more tabs to come, a further 10 pixels are reserved
                        // for the more arrow. So a next tab that ends within 10 pixels of the
                        // limit also ends the row.
                        if (i < this.tabCount - 2 && tabX + nextTabWidth + 10 > this.width - 5 - 3) {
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
            // Tabs remain after lastVisible, so the more arrow is drawn after the last tab, held
            // at least 26 pixels from the right edge.
            if (this.lastVisible < this.tabCount - 1) {
                this.moreArrowX = ((tabX >= this.width - 10 - 16) ? (this.width - 10 - 16) : tabX);
                bounds.painter.drawIcon(g, 189, this.moreArrowX, bodyY + 2 + (Form2.tabHeight - 16) / 2, 0);
            }
            // Full-screen panels stop above the soft-key bar. Windowed panels fill the rest of the
            // form under the tabs and the header.
            final int panelY = bodyY + 2 + Form2.tabHeight - 1;
            int panelHeight = this.height - panelY - (Form2.buttonHeight + 10 + 2);
            if (!this.isFullScreen()) {
                panelHeight = this.height - Form2.tabHeight - 4;
                if (this.title != null) {
                    panelHeight -= Form2.headerHeight;
                }
            }
            Painter.drawRim(g, bodyX - 2, panelY, bodyWidth + 4, panelHeight, 1);
            int tabLeft = bodyX;
            if (this.firstVisible > 0) {
                tabLeft += 18;
            }
            // Second pass over the same widths. It paints a black strip over the panel rim under
            // the selected tab, so that tab opens into the panel.
            for (int j = this.firstVisible; j < this.tabCount; ++j) {
                final Form2 subForm;
                if ((subForm = this.findSubForm(new StringBuffer().append(j).toString())) != null) {
                    int tabWidth;
                    if (subForm.labelText != null) {
                        tabWidth = BaseScreen.font.stringWidth(subForm.labelText) + 4;
                    }
                    else {
                        tabWidth = BaseScreen.font.stringWidth("\u6ca1\u6709") + 4;
                    }
                    if (this.selectedIndex == j) {
                        g.setColor(0);
                        g.fillRect(tabLeft + 2, bodyY + 2 + Form2.tabHeight - 1, tabWidth - 3, 3);
                    }
                    tabLeft += tabWidth + 1;
                }
            }
        }
        g.clipRect(this.innerLeft, this.innerTop, this.innerWidth + 1, this.innerHeight + 1);
        // A tabbed form with no rows yet shows page "0" on its first paint. copyFrom shares that
        // page's items and focus starts over at the top.
        if (this.tabCount > 0 && this.childCount == 0) {
            final Form2 subForm;
            if ((subForm = this.findSubForm("0")) != null) {
                subForm.activated = true;
                this.copyFrom(subForm);
                this.focused = null;
                this.lastFocused = null;
                bounds.rowHeight = 0;
                this.scrollY = this.innerTop;
            }
        }
        // Starts the first row with no height carried over.
        bounds.rowHeight = 0;
        for (int k = 0; k < this.childCount; ++k) {
            bounds = this.getChild(k).paint(g, bounds);
        }
        g.setClip(this.left, this.top, this.width, this.height);
        // Example: scrollY 35 with the cursor ending at y 300 and a last row 20 high gives
        // contentHeight 285.
        this.contentHeight = bounds.cursorY + bounds.rowHeight - this.scrollY;
        if (this.focused != null) {
            final String tip;
            // A tip appears always when showTip is set. Otherwise it appears only between 1 s and
            // 11 s after the last focus change.
            if ((tip = this.focused.tip) != null && ((!this.focused.showTip && BaseScreen.currentTime - this.lastInputTime > 1000L && BaseScreen.currentTime - this.lastInputTime < 11000L) || this.focused.showTip)) {
                int tipWidth;
                // Tips wrap at 6 characters' width. Example: with charWidth 12, an 11-character
                // tip wraps at 72 pixels.
                if (tip.length() > 6) {
                    tipWidth = BaseScreen.charWidth * 6;
                }
                else {
                    tipWidth = tip.length() * BaseScreen.charWidth;
                }
                final String[] tipLines = FormItem.wrapText(tip, tipWidth, BaseScreen.font);
                int tipX = this.focused.left + BaseScreen.charWidth;
                final int tipHeight = tipLines.length * BaseScreen.lineHeight + 2;
                int tipY = this.focused.top - tipHeight;
                // The tip is kept 14 pixels inside the right screen edge, is narrowed to its text
                // when it fits one line, and drops below the item when it would rise above the
                // content box.
                if (tipX + tipWidth > BaseScreen.screenWidth - 14) {
                    tipX = BaseScreen.screenWidth - 14 - tipWidth - 2;
                }
                if (tipLines.length == 1) {
                    tipWidth = tipLines[0].length() * BaseScreen.charWidth + 2;
                }
                if (tipY < this.innerTop) {
                    tipY = this.focused.top + BaseScreen.lineHeight;
                }
                g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                bounds.painter.drawPanel(g, tipX - 2, tipY - 2, tipWidth + 4, tipHeight + 4, (byte)1, false);
                g.setColor(12632256);
                for (int l = 0; l < tipLines.length; ++l) {
                    g.drawString(tipLines[l], tipX + 1, tipY + 1 + l * BaseScreen.lineHeight, 20);
                }
            }
        }
        // The up box is drawn with a 3-pixel radius. Frame mode "n" draws it at its exact
        // rectangle, and other modes add a small margin. The clip limits text to the box.
        if (this.hasUp) {
            g.setColor(4078132);
            if (this.frameMode.equals("n")) {
                g.fillRoundRect(this.upX, this.upY, this.upWidth, this.upHeight, 3, 3);
                Painter.drawRim(g, this.upX, this.upY, this.upWidth, this.upHeight, 1);
                g.setClip(this.upX + 2, this.upY + 2, this.upWidth - 4, this.upHeight - 4);
            }
            else {
                g.fillRoundRect(this.upX - 2, this.upY - 1, this.upWidth + 4, this.upHeight + 3, 3, 3);
                Painter.drawRim(g, this.upX - 2, this.upY - 1, this.upWidth + 4, this.upHeight + 3, 1);
                g.setClip(this.upX, this.upY + 1, this.upWidth, this.upHeight + 2);
            }
            if (this.upLines != null) {
                byte colorIndex = 0;
                // A bottom box without a fixed height takes the space left below the content
                if (this.upType == 98 && this.autoSize) {
                    this.upHeight = (short)(this.innerHeight - this.contentHeight);
                    this.upY = (short)(this.innerTop + this.innerHeight - this.upHeight + 2);
                    // Less than two lines of space left makes the box collapse to a single marquee
                    // line of fixed height. That line is taken from innerHeight, and autoSize is
                    // cleared, so this happens once.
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
                    // Style 2 scrolls the text up 2 pixels per paint. After the whole text has
                    // passed above the box, it restarts from the bottom at upHeight - 4.
                    if (this.upStyle == 2 && this.scrollLimit > 0) {
                        textScroll -= 2;
                        if (textScroll < -this.scrollLimit) {
                            textScroll = (short)(this.upHeight - 4);
                        }
                    }
                    for (int line = 0; line < this.upLines.length; ++line) {
                        if (this.upAlign == 0) {
                            // The colour index returned for one line is passed to the next, so a
                            // '[' span can continue across wrapped lines.
                            colorIndex = this.drawText(g, this.upLines[line], this.upX + 2, this.upY + this.textScroll + line * BaseScreen.lineHeight + 2, colorIndex);
                        }
                        else if (this.upAlign == 1) {
                            // Centred text is placed against the display width, not the box's own
                            // x.
                            colorIndex = this.drawText(g, this.upLines[line], this.display.getWidth() - BaseScreen.font.stringWidth(this.upLines[line]) >> 1, this.upY + this.textScroll + line * BaseScreen.lineHeight + 2, colorIndex);
                        }
                    }
                }
                else {
                    // Style 1 draws only the first line. When it is wider than the box, it slides
                    // 2 pixels left per paint and re-enters from the right once fully gone.
                    if (BaseScreen.font.stringWidth(this.upLines[0]) > this.upWidth - 4) {
                        this.textOffsets[0] -= 2;
                        if (this.textOffsets[0] < -BaseScreen.font.stringWidth(this.upLines[0])) {
                            this.textOffsets[0] = (short)(this.display.getWidth() - 8);
                        }
                    }
                    this.drawText(g, this.upLines[0], this.upX + 2 + this.textOffsets[0], this.upY + 2, (byte)0);
                }
            }
        }
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        // Windowed and compact forms draw a titled frame or a plain rim. Menus and lists get one
        // arrow at the lower right, other forms get one at each lower corner. These are the
        // regions hitTestButtons checks.
        if (!this.isFullScreen() || this.isCompact()) {
            if (this.title != null && !this.kind.equals("menu") && !this.kind.equals("list")) {
                Painter.drawRim(g, this.left, this.top + 22, this.width, this.height - 22, 1);
                Painter.drawTitleBar(g, this.left - 3, this.top, this.width + 3 + 3);
                Painter.drawText(g, this.title, this.left + (this.width >> 1), this.top + 3, 0, 16777215, 17);
            }
            else if (this.kind.equals("menu") || this.kind.equals("list")) {
                Painter.drawRim(g, this.left, this.top, this.width, this.height, 0);
            }
            else {
                Painter.drawRim(g, this.left, this.top, this.width, this.height, 1);
            }
            if (this.kind.equals("menu") || this.kind.equals("list")) {
                Painter.arrowSprites[1].drawFrame(g, BaseScreen.screenWidth - 14, BaseScreen.screenHeight - 28 - 5 - 10, 0, 0);
            }
            else {
                Painter.arrowSprites[0].drawFrame(g, this.left + Form2.padding + 4, this.top + this.height - Form2.padding - 10, 0, 0);
                Painter.arrowSprites[1].drawFrame(g, this.left + this.width - Form2.padding - 4 - 14, this.top + this.height - Form2.padding - 10, 0, 0);
            }
        }
        else {
            // Full-screen forms draw a soft-key bar along the bottom of the screen. The right
            // button shows rightKeyText or a fixed default label.
            final int barY = BaseScreen.screenHeight - (10 + Form2.buttonHeight);
            String rightLabel;
            if (this.rightKeyText != null) {
                rightLabel = this.rightKeyText;
            }
            else {
                rightLabel = "\u8fd4\u56de";
            }
            Painter.tabSprite.drawFrame(g, BaseScreen.screenWidth - 12 - 40, barY, 0, 0);
            Painter.drawText(g, rightLabel, BaseScreen.screenWidth - 12 - 20, barY + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 0, 16777215, 17);
            // The left label is chosen in order: leftAction with leftKeyText or a default, then a
            // label picked by the type and mode of the focused item. With neither a leftAction nor
            // a focused item it stays empty, and no left button is drawn.
            String leftLabel = "";
            if (this.leftAction != null) {
                if (this.leftKeyText != null) {
                    leftLabel = this.leftKeyText;
                }
                else {
                    leftLabel = "\u64cd\u4f5c";
                }
            }
            else if (this.focused != null) {
                if (this.focused instanceof InputField) {
                    if (((InputField)this.focused).mode == 104) {
                        leftLabel = "\u5207\u6362";
                    }
                    else {
                        leftLabel = "\u8f93\u5165";
                    }
                }
                else if (this.leftKeyText != null) {
                    leftLabel = this.leftKeyText;
                }
                else {
                    leftLabel = "\u786e\u5b9a";
                }
            }
            if (!leftLabel.equals("")) {
                Painter.tabSprite.drawFrame(g, 12, barY, 0, 0);
                Painter.drawText(g, leftLabel, 32, barY + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 0, 16777215, 17);
            }
            // The message sits between the buttons, with 48 pixels left free on each side.
            if (this.message != null) {
                final int stringWidth = BaseScreen.font.stringWidth(this.message);
                final int messageWidth = BaseScreen.screenWidth - 96;
                g.setColor(16777215);
                g.setClip(48, barY, messageWidth, Form2.buttonHeight);
                // Messages wider than the bar scroll after a short delay
                if (stringWidth > messageWidth) {
                    // msgScrollStart is set on the first paint that needs scrolling. After 16 more
                    // ticks the text moves 2 pixels per paint and wraps back to the right edge.
                    if (this.msgScrollStart == 0) {
                        this.msgScrollStart = BaseScreen.tickCount;
                    }
                    if (BaseScreen.tickCount - this.msgScrollStart > 16) {
                        this.msgScroll -= 2;
                        if (this.msgScroll <= -stringWidth + 5) {
                            this.msgScroll = (short)(messageWidth - 5);
                        }
                    }
                    g.drawString(this.message, 48 + this.msgScroll, barY + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 20);
                }
                else {
                    g.drawString(this.message, 48 + (messageWidth >> 1), barY + (Form2.buttonHeight - BaseScreen.lineHeight) / 2, 17);
                }
                g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
            // Frame corners are drawn from one sprite by mirroring and rotating it. A titled form
            // uses the title bar in place of the top corners.
            final int frameX = this.left + 3;
            final int frameY = this.top + 3;
            final int frameWidth = this.width - 6;
            if (this.title != null) {
                Painter.drawTitleBar(g, frameX, frameY, frameWidth);
                Painter.drawText(g, this.title, this.left + (this.width >> 1), frameY + 3, 0, 16777215, 17);
            }
            else {
                Painter.buttonSprites[2].drawFrame(g, frameX, frameY, 0, 0);
                Painter.buttonSprites[2].drawFrame(g, frameX + frameWidth - 27, frameY, 0, Painter.TRANS_MIRROR);
            }
            Painter.buttonSprites[2].drawFrame(g, frameX, this.top + this.height - 3 - 27, 0, Painter.TRANS_MIRROR_ROT180);
            Painter.buttonSprites[2].drawFrame(g, frameX + frameWidth - 27, this.top + this.height - 3 - 27, 0, Painter.TRANS_ROT180);
            final int sideX = this.left + 3 + 5;
            final int sideWidth = this.width - 6 - 10;
            g.setColor(5592661);
            int sideY;
            int sideHeight;
            // Side lines begin below the title area when titled, or below the top corners
            // otherwise. Untitled forms also get a top line.
            if (this.title != null) {
                sideY = this.top + 3 + 24 + 40;
                sideHeight = this.height - 6 - 24 - 40 - 27;
            }
            else {
                sideY = this.top + 3 + 27;
                sideHeight = this.height - 6 - 54;
                g.setColor(5592661);
                g.drawLine(this.left + 3 + 27, this.top + 3 + 5, this.left + this.width - 3 - 27, this.top + 3 + 5);
            }
            g.drawLine(sideX, sideY, sideX, sideY + sideHeight);
            g.drawLine(sideX + sideWidth - 1, sideY, sideX + sideWidth - 1, sideY + sideHeight);
            g.drawLine(this.left + 3 + 27, this.top + this.height - 3 - 5 - 1, this.left + this.width - 3 - 27, this.top + this.height - 3 - 5 - 1);
            // The clip is saved so the bar sprite can be clipped to each one-pixel line and then
            // restored.
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            g.setClip(sideX, sideY, this.width, sideHeight);
            // The bar sprite is 280 pixels long and is centred on each line. Example: with
            // sideHeight 200 it starts 40 pixels above sideY.
            Painter.barSprite.drawFrame(g, sideX, sideY - (280 - sideHeight) / 2, 0, 0);
            Painter.barSprite.drawFrame(g, sideX + sideWidth - 1, sideY - (280 - sideHeight) / 2, 0, 0);
            g.setClip(this.left + 3 + 27, this.top + this.height - 3 - 5 - 1, this.width - 6 - 54, 1);
            Painter.barSprite.drawFrame(g, this.left + 3 + 27 - (280 - (this.width - 6 - 54)) / 2, this.top + this.height - 3 - 5 - 1, 0, Painter.TRANS_ROT90);
            if (this.title == null) {
                g.setClip(this.left + 3 + 27, this.top + 3 + 5, this.width - 6 - 54, 2);
                Painter.barSprite.drawFrame(g, this.left + 3 + 27 - (280 - (this.width - 6 - 54)) / 2, this.top + 3 + 5, 0, Painter.TRANS_ROT90);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // The inner rim is drawn only for the framed mode without tabs, because tabbed forms
            // draw their own panel rim.
            if (!this.frameMode.equals("n") && this.tabCount == 0) {
                final int rimX = this.left + 10;
                final int rimWidth = this.width - 20;
                int rimY = this.top + 10;
                if (this.title != null) {
                    rimY = this.top + 28;
                }
                int rimHeight = this.height - 10 - (Form2.buttonHeight + 10 + 2);
                if (this.title != null) {
                    rimHeight = this.height - 28 - (Form2.buttonHeight + 10 + 2);
                }
                Painter.drawRim(g, rimX, rimY, rimWidth, rimHeight, 1);
            }
        }
        // Scroll bar when the content is taller than the visible area
        if (this.contentHeight > this.innerHeight) {
            // For titled forms the track starts 30 pixels lower. Menus and lists use the whole
            // content height and move the track 7 pixels right to the form edge.
            int trackY = this.innerTop + 5;
            int trackHeight = this.innerHeight - 10;
            if (this.title != null) {
                trackY = this.innerTop + 30;
                trackHeight = this.innerHeight - 30;
            }
            g.setColor(10657187);
            int trackShift = 0;
            if (this.kind.equals("menu") || this.kind.equals("list")) {
                trackY = this.innerTop;
                trackHeight = this.innerHeight;
                trackShift = 7;
            }
            g.drawRect(this.left + this.width + trackShift - 7 - 1, trackY, 6, trackHeight);
            // Thumb offset and size are proportional to the scroll and to the visible share.
            // Example: innerTop 35, scrollY -65, trackHeight 217, contentHeight 500 and
            // innerHeight 247 give thumbY 43 and thumbH 107.
            this.scrollThumbY = (this.innerTop - this.scrollY) * trackHeight / this.contentHeight;
            this.scrollThumbH = trackHeight * this.innerHeight / this.contentHeight;
            g.setColor(5198159);
            g.fillRoundRect(this.left + this.width + trackShift - 7, trackY + this.scrollThumbY + 7, 5, this.scrollThumbH - 12, 2, 2);
            g.setColor(8947848);
            g.fillRect(this.left + this.width + trackShift - 7 + 1, trackY + this.scrollThumbY + 7, 3, this.scrollThumbH - 12);
            g.setColor(12566465);
            g.fillRect(this.left + this.width + trackShift - 7 + 2, trackY + this.scrollThumbY + 7, 1, this.scrollThumbH - 12);
            Painter.scrollArrowSprite.drawFrame(g, this.left + this.width + trackShift - 7 - 1, trackY + 1, 0, 0);
            Painter.scrollArrowSprite.drawFrame(g, this.left + this.width + trackShift - 7 - 1, trackY + trackHeight - 5, 0, Painter.TRANS_MIRROR_ROT180);
            g.setColor(10657187);
            g.drawLine(this.left + this.width + trackShift - 7 - 1, trackY + 7, this.left + this.width + trackShift - 2, trackY + 7);
            g.drawLine(this.left + this.width + trackShift - 7 - 1, trackY + trackHeight - 7, this.left + this.width + trackShift - 2, trackY + trackHeight - 7);
        }
        // Input is handled here, during paint, and only by the topmost form. Forms with something
        // stacked over them leave input to tick's call on that form.
        if (this.stackedForm == null && Form2.inputEnabled) {
            this.activate();
        }
        // The animation icon is drawn last, unclipped, so it stays above every other layer.
        if (this.animation > 0) {
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            bounds.painter.drawIcon(g, this.animation, this.animX, this.animY, 0);
        }
        return bounds;
    }
    
    // '[' switches to the next highlight color, ']' back to the default color
    private byte drawText(final Graphics graphics, final String line, int x, final int y, byte colorIndex) {
        // Brackets are drawn as spaces, so the text keeps its width. colorIndex is returned so the
        // colour index carries over to the next line, and once past the list the last colour repeats.
        // Example: colors ff0000:00ff00 with "[a] [b] [c]" draws a in red and both b and c in
        // green.
        for (int i = 0; i < line.length(); ++i) {
            char ch;
            if ((ch = line.charAt(i)) == '[') {
                if (this.colors != null) {
                    if (colorIndex < this.colors.length) {
                        this.currentColor = this.colors[colorIndex++];
                    }
                    else {
                        this.currentColor = this.colors[this.colors.length - 1];
                    }
                }
                else {
                    this.currentColor = this.defaultColor;
                }
                ch = ' ';
            }
            else if (ch == ']') {
                this.currentColor = this.defaultColor;
                ch = ' ';
            }
            graphics.setColor(this.currentColor);
            graphics.drawChar(ch, x, y, 20);
            // A bracket advances by the width of the space drawn in its place.
            x += BaseScreen.font.charWidth(ch);
        }
        return colorIndex;
    }
    
    /**
     * True once an up element was read by load.
     */
    public final boolean hasUpBox() {
        return this.hasUp;
    }
    
    public final void setHandler(final FormHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Searches direct children only, with an exact name match, and returns null when none matches.
     * Tab pages moved to subForms are not found here.
     */
    public final Form2 findChild(final String name) {
        for (int i = 0; i < this.children.size(); ++i) {
            final Form2 form;
            if ((form = (Form2)this.children.elementAt(i)).name != null && form.name.equals(name)) {
                return form;
            }
        }
        return null;
    }
    
    /**
     * Tab pages are named by their index, so findSubForm("2") returns the third page.
     */
    public final Form2 findSubForm(final String name) {
        if (this.subForms != null) {
            for (int i = 0; i < this.subForms.size(); ++i) {
                final Form2 form;
                if ((form = (Form2)this.subForms.elementAt(i)).name != null && form.name.equals(name)) {
                    return form;
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Handles keys for the topmost form, once per paint. In order it tries the focused item's own
     * keys, tab switching, hotkeys, item hotkeys, arrow navigation and the soft keys, and each
     * match clears the keys and returns.
     */
    public final void activate() {
        // With the filter flag on, input is ignored unless a listed key is down. A flag set with
        // no list yet leaves matched false, so every call returns here.
        if (this.hasKeyFilter) {
            boolean matched = false;
            for (int i = 0; this.keyFilter != null && i < this.keyFilter.length; ++i) {
                if (this.display.isKeyPressed(this.keyFilter[i])) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return;
            }
        }
        if (this.stackedForm != null) {
            this.stackedForm.activate();
            return;
        }
        Vector initialItems;
        // The first call with nothing focused focuses the first focusable item.
        if (this.focused == null && (initialItems = Widget.collectItems(this, null)).size() > 0) {
            this.lastFocused = this.focused;
            this.focused = (FormItem)initialItems.firstElement();
            this.lastInputTime = BaseScreen.currentTime;
        }
        if (this.display.anyKeyPressed()) {
            final Vector focusable = Widget.collectItems(this, null);
            // Content height from the last paint. The bottom scroll position below is innerTop -
            // (totalHeight - innerHeight).
            final int totalHeight = this.bounds.cursorY + this.bounds.rowHeight - this.scrollY;
            // A focused text widget can bind up to two keys of its own. A match runs the bound
            // script, and the rest of the handling is skipped.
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
            // Star cycles through the tabs. Past the last tab, selection and window go back to the
            // start.
            if (this.tabCount > 0) {
                if (this.display.isKeyPressed(BaseScreen.keyStar)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.tabCount - 1) {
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
                final int keyCode;
                // A key matching a page's labelKey shows that page. Digits compare labelKey - 48
                // with the key code. This is skipped while an InputField in another mode has
                // focus, so typed digits are not taken.
                if ((keyCode = this.display.pollKey()) != -1 && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 116 || ((InputField)this.focused).mode == 104)) {
                    for (int l = 0; l < this.tabCount; ++l) {
                        final Form2 subForm;
                        if ((subForm = this.findSubForm(new StringBuffer().append(l).toString())) != null && (subForm.labelKey - 48 == keyCode || (subForm.labelKey == '*' && keyCode == BaseScreen.keyStar) || (subForm.labelKey == '#' && keyCode == BaseScreen.keyHash))) {
                            if (l != this.selectedIndex) {
                                this.selectItem(new StringBuffer().append(l).toString());
                            }
                            this.display.clearKeys();
                            return;
                        }
                    }
                }
            }
            final int keyCode;
            if ((keyCode = this.display.pollKey()) != -1 && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 116 || ((InputField)this.focused).mode == 104)) {
                // Example: with hk "1go:2back", key 1 runs "s1go()" and key 2 runs "s2back()".
                if (this.hotkeys != null) {
                    final String[] entries = GameHelper.splitByChar(this.hotkeys, ':');
                    for (int i = 0; i < entries.length; ++i) {
                        if (entries[i].charAt(0) - 48 == keyCode || (entries[i].charAt(0) == '*' && keyCode == BaseScreen.keyStar) || (entries[i].charAt(0) == '#' && keyCode == BaseScreen.keyHash) || (entries[i].charAt(0) == 'l' && keyCode == BaseScreen.keyLeft) || (entries[i].charAt(0) == 'r' && keyCode == BaseScreen.keyRight)) {
                            this.getCommandBox().run(new StringBuffer("s").append(entries[i]).append("()").toString());
                            this.display.clearKeys();
                            return;
                        }
                    }
                }
                // A text widget whose hotkey matches takes focus, runs, and is scrolled into view
                // by the same rule as focusItem.
                for (int i = 0; i < focusable.size(); ++i) {
                    final FormItem item;
                    if ((item = (FormItem)focusable.elementAt(i)) instanceof TextWidget) {
                        final TextWidget textWidget;
                        if ((textWidget = (TextWidget)item).hotkey - 48 == keyCode || (textWidget.hotkey == '*' && keyCode == BaseScreen.keyStar) || (textWidget.hotkey == '#' && keyCode == BaseScreen.keyHash)) {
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
            int direction = -1;
            // The alternate direction keys count only when the focus is not an InputField or is
            // one in mode 104, so they stay free for typing.
            if (this.display.isKeyPressed(BaseScreen.keyUp) || (this.display.isKeyPressed(BaseScreen.keyUpAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                direction = 0;
            }
            else if (this.display.isKeyPressed(BaseScreen.keyDown) || (this.display.isKeyPressed(BaseScreen.keyDownAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                direction = 1;
            }
            else if (this.display.isKeyPressed(BaseScreen.keyLeft) || (this.display.isKeyPressed(BaseScreen.keyLeftAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                direction = 2;
            }
            else if (this.display.isKeyPressed(BaseScreen.keyRight) || (this.display.isKeyPressed(BaseScreen.keyRightAlt) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode == 104))) {
                direction = 3;
            }
            // Down moves forward, and so does right unless the focused item uses left and right
            // itself. findAdjacent is asked first. For down, the next item on a different row is
            // preferred; failing both, the next item in order is used.
            if (direction == 1 || (direction == 3 && !(this.focused instanceof PagedList) && (!(this.focused instanceof InputField) || ((InputField)this.focused).mode != 104))) {
                final int index;
                // indexOf gives -1 for a null focus, so index 0 then selects the first item.
                if ((index = focusable.indexOf(this.focused) + 1) < focusable.size()) {
                    FormItem next = null;
                    if (this.focused != null) {
                        next = this.focused.findAdjacent(this.focused, (byte)direction);
                    }
                    if (next == null && direction == 1) {
                        for (int i = index; i < focusable.size(); ++i) {
                            final FormItem item;
                            if ((item = (FormItem)focusable.elementAt(i)).top != this.focused.top) {
                                next = item;
                                break;
                            }
                        }
                    }
                    if (next == null) {
                        next = (FormItem)focusable.elementAt(index);
                    }
                    // The next item takes focus only if its row fits above the content bottom.
                    // Otherwise the view scrolls one line, and it snaps to the bottom limit when
                    // that line would pass the end.
                    if (next.top + this.bounds.rowHeight <= this.innerTop + this.innerHeight) {
                        this.lastFocused = this.focused;
                        this.focused = next;
                        this.lastInputTime = BaseScreen.currentTime;
                    }
                    else {
                        this.scrollY -= BaseScreen.lineHeight;
                        if (this.bounds.cursorY - BaseScreen.lineHeight + this.bounds.rowHeight <= this.innerTop + this.innerHeight) {
                            this.scrollY = this.innerTop - (totalHeight - this.innerHeight);
                        }
                    }
                }
                else if ((this.scrollY != this.innerTop - (totalHeight - this.innerHeight) && totalHeight >= this.innerHeight) || focusable.size() <= 0) {
                    this.scrollY -= BaseScreen.lineHeight;
                    if (this.bounds.cursorY - BaseScreen.lineHeight + this.bounds.rowHeight <= this.innerTop + this.innerHeight) {
                        this.scrollY = this.innerTop - (totalHeight - this.innerHeight);
                    }
                }
                else if (focusable.size() > 0) {
                    this.lastFocused = this.focused;
                    this.focused = (FormItem)focusable.firstElement();
                    this.lastInputTime = BaseScreen.currentTime;
                    this.scrollY = this.innerTop;
                }
                // Content shorter than the box stays pinned to the top, whatever moved above.
                if (totalHeight < this.innerHeight) {
                    this.scrollY = this.innerTop;
                    return;
                }
            }
            else if (direction == 0 || (direction == 2 && !(this.focused instanceof PagedList) && !(this.focused instanceof InputField))) {
                final int index;
                if ((index = focusable.indexOf(this.focused) - 1) >= 0) {
                    FormItem next = null;
                    if (this.focused != null) {
                        next = this.focused.findAdjacent(this.focused, (byte)direction);
                    }
                    if (next == null && direction == 0) {
                        for (int i = index; i >= 0; --i) {
                            final FormItem item;
                            if ((item = (FormItem)focusable.elementAt(i)).top != this.focused.top) {
                                next = item;
                                break;
                            }
                        }
                    }
                    if (next == null) {
                        next = (FormItem)focusable.elementAt(index);
                    }
                    if (next.top >= this.innerTop) {
                        this.lastFocused = this.focused;
                        this.focused = next;
                        this.lastInputTime = BaseScreen.currentTime;
                    }
                    else {
                        this.scrollY += BaseScreen.lineHeight;
                        if (this.scrollY > this.innerTop) {
                            this.scrollY = this.innerTop;
                        }
                    }
                }
                else if (this.scrollY != this.innerTop || focusable.size() <= 0) {
                    this.scrollY += BaseScreen.lineHeight;
                    if (this.scrollY > this.innerTop) {
                        this.scrollY = this.innerTop;
                    }
                }
                else {
                    this.lastFocused = this.focused;
                    this.focused = (FormItem)focusable.elementAt(focusable.size() - 1);
                    this.lastInputTime = BaseScreen.currentTime;
                    this.scrollY = this.innerTop - (totalHeight - this.innerHeight);
                }
                if (totalHeight < this.innerHeight) {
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
                // The left soft key or star runs leftAction when one is set.
                if (this.leftAction != null && (this.display.isKeyPressed(BaseScreen.keySoftLeft) || this.display.isKeyPressed(BaseScreen.keyStar))) {
                    this.getCommandBox().run(this.leftAction);
                    this.display.clearKeys();
                    return;
                }
                // The clear key, outside InputFields, moves focus to the first item and scrolls to
                // the top.
                if (this.display.isKeyPressed(BaseScreen.keyClear) && !(this.focused instanceof InputField)) {
                    if (this.focused != null) {
                        this.lastFocused = this.focused;
                        this.focused = (FormItem)focusable.firstElement();
                        this.lastInputTime = BaseScreen.currentTime;
                    }
                    this.scrollY = this.innerTop;
                    this.display.clearKeys();
                }
                // Any other key goes to the focused item, but only while its top lies within the
                // content box.
                if (this.focused != null && this.focused.top >= this.innerTop && this.focused.top <= this.innerTop + this.innerHeight) {
                    this.focused.activate();
                }
            }
        }
    }
    
    /**
     * Touch entry point. Stacked forms take the touch first. Otherwise it is tested against the
     * tab arrows, tabs, soft buttons, items and scroll bar in that order.
     */
    public final void onTouch(final int x, final int y) {
        if (!Form2.inputEnabled) {
            return;
        }
        if (this.stackedForm != null) {
            this.stackedForm.onTouch(x, y);
            return;
        }
        final Vector focusable = Widget.collectItems(this, null);
        if (this.focused == null && focusable.size() > 0) {
            this.lastFocused = this.focused;
            this.focused = (FormItem)focusable.firstElement();
            if (this.focused instanceof TextWidget) {
                this.lastInputTime = BaseScreen.currentTime;
            }
        }
        if (this.tabCount > 0) {
            // The tab arrows step one tab and stop at the first and last tab instead of wrapping.
            // The window shifts by one when the selection leaves it.
            if (this.hitTestArrows(x, y) == 0) {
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
            if (this.hitTestArrows(x, y) == 1) {
                ++this.selectedIndex;
                if (this.selectedIndex > this.tabCount - 1) {
                    this.selectedIndex = this.tabCount - 1;
                }
                if (this.selectedIndex > this.lastVisible) {
                    ++this.firstVisible;
                }
                this.selectItem(new StringBuffer().append(this.selectedIndex).toString());
                return;
            }
            if (this.tabRects != null && this.tabRects.size() > 0) {
                for (int i = 0; i < this.tabRects.size(); ++i) {
                    final short[] rect;
                    // tabRects are indexed from the first visible tab, so a hit at i selects tab
                    // firstVisible + i.
                    if (x >= (rect = (short[])this.tabRects.elementAt(i))[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
                        this.selectedIndex = this.firstVisible + i;
                        this.selectItem(new StringBuffer().append(this.selectedIndex).toString());
                        return;
                    }
                }
            }
        }
        // The left button runs leftAction, or else passes the touch to the focused item.
        if (this.hitTestButtons(x, y) == 0 || this.hitTestButtons(x, y) == 2) {
            if (this.leftAction != null) {
                this.getCommandBox().run(this.leftAction);
                return;
            }
            if (this.focused != null) {
                this.focused.onTouch(x, y);
            }
            return;
        }
        if (this.hitTestButtons(x, y) == 1 || this.hitTestButtons(x, y) == 3) {
            this.dismiss();
            return;
        }
        FormItem hit = null;
        // When items overlap, the last matching item in order wins.
        for (int j = 0; j < focusable.size(); ++j) {
            final FormItem item;
            if ((item = (FormItem)focusable.elementAt(j)).contains(x, y)) {
                hit = item;
                if (item instanceof TextWidget) {
                    this.lastInputTime = BaseScreen.currentTime;
                }
            }
        }
        // A touch on the already focused item is passed to it. A first touch on another item only
        // moves focus.
        if (hit == this.focused && this.focused != null) {
            this.focused.onTouch(x, y);
        }
        if (hit != null) {
            this.lastFocused = this.focused;
            this.focused = hit;
        }
        // Scroll bar zones: the thumb starts a thumb drag, the track above or below pages by the
        // distance to the thumb, and the content area starts a content drag.
        if (this.scrollThumbY != -1) {
            if (this.hitTestScroll(x, y) == 0) {
                this.dragY = y;
            }
            else if (this.hitTestScroll(x, y) == 1) {
                // Example: innerTop 35, thumbY 43 and a tap at y 52 add 30 to scrollY. The result
                // is capped at innerTop.
                this.scrollY += this.innerTop + 4 + this.scrollThumbY - y;
                if (this.scrollY >= this.innerTop) {
                    this.scrollY = this.innerTop;
                }
            }
            else if (this.hitTestScroll(x, y) == 2) {
                this.scrollY -= y - (this.innerTop + 4 + this.scrollThumbY + this.scrollThumbH);
                if (this.scrollY <= this.innerTop - (this.contentHeight - this.innerHeight)) {
                    this.scrollY = this.innerTop - (this.contentHeight - this.innerHeight);
                }
            }
            else if (this.hitTestScroll(x, y) == 3) {
                this.dragEnd = y;
            }
        }
    }
    
    /**
     * Ends both drag kinds, unless a stacked form takes the release.
     */
    public final void onPointerReleased(final int x, final int y) {
        if (this.stackedForm != null) {
            this.stackedForm.onPointerReleased(x, y);
            return;
        }
        this.dragY = -1;
        this.dragEnd = -1;
    }
    
    public final void onPointerDragged(final int x, final int y) {
        if (this.stackedForm != null) {
            this.stackedForm.onPointerDragged(x, y);
            return;
        }
        // A drag is scaled by content height over track height. Example: contentHeight 500, a
        // track of 239 and the thumb dragged 10 pixels down lower scrollY by 20. The same drag on
        // the content raises it by 20, so the content follows the finger.
        final int trackHeight = this.innerHeight - 8;
        if (this.dragY != -1) {
            this.scrollY += (this.dragY - y) * this.contentHeight / trackHeight;
            if (this.scrollY >= this.innerTop) {
                this.scrollY = this.innerTop;
            }
            else if (this.scrollY <= this.innerTop - (this.contentHeight - this.innerHeight)) {
                this.scrollY = this.innerTop - (this.contentHeight - this.innerHeight);
            }
            this.dragY = y;
        }
        if (this.dragEnd != -1) {
            this.scrollY -= (this.dragEnd - y) * this.contentHeight / trackHeight;
            if (this.scrollY >= this.innerTop) {
                this.scrollY = this.innerTop;
            }
            else if (this.scrollY <= this.innerTop - (this.contentHeight - this.innerHeight)) {
                this.scrollY = this.innerTop - (this.contentHeight - this.innerHeight);
            }
            this.dragEnd = y;
        }
    }
    
    // 0: scroll thumb, 1: track above the thumb, 2: track below the thumb, 3: content area
    private int hitTestScroll(final int x, final int y) {
        // The bar zones are a 12-pixel strip at the right edge, measured from innerTop + 4. The
        // content zone ends 17 pixels short of the right edge so it does not overlap them.
        if (x > this.left + this.width - 7 - 5 && y > this.innerTop + 4 + this.scrollThumbY && x < this.left + this.width && y < this.innerTop + 4 + this.scrollThumbY + this.scrollThumbH) {
            return 0;
        }
        if (x > this.left + this.width - 7 - 5 && x < this.left + this.width && y > this.innerTop + 4 && y < this.innerTop + 4 + this.scrollThumbY) {
            return 1;
        }
        if (x > this.left + this.width - 7 - 5 && x < this.left + this.width && y > this.innerTop + 4 + this.scrollThumbY + this.scrollThumbH && y < this.innerTop + this.innerHeight) {
            return 2;
        }
        if (x > this.left && y > this.innerTop && x < this.left + this.width - 7 - 5 - 5 && y < this.innerTop + this.innerHeight) {
            return 3;
        }
        return -1;
    }
    
    // 0 and 2: left soft button, 1 and 3: right soft button
    private byte hitTestButtons(final int x, final int y) {
        // For menus and lists only the single arrow counts, as the right button. Full-screen forms
        // test the bottom corners of the screen, and windowed forms test the corner arrows drawn
        // by paint.
        if (this.kind.equals("menu") || this.kind.equals("list")) {
            if (x >= BaseScreen.screenWidth - 14 && x <= BaseScreen.screenWidth && y >= BaseScreen.screenHeight - 28 - 5 - 10 && y <= BaseScreen.screenHeight - 28 - 5) {
                return 3;
            }
        }
        else {
            // Example: with charWidth 12 and padding 3, each full-screen button is (12 + 3 + 3) *
            // 2 = 36 pixels wide.
            if (this.isFullScreen() && x > 3 && y > BaseScreen.screenHeight - Form2.headerHeight - 3 && x < 3 + (BaseScreen.charWidth + Form2.padding + 3 << 1) && y < BaseScreen.screenHeight - 3) {
                return 0;
            }
            if (this.isFullScreen() && x > BaseScreen.screenWidth - 3 - (BaseScreen.charWidth + Form2.padding + 3 << 1) && y > BaseScreen.screenHeight - Form2.headerHeight - 3 && x < BaseScreen.screenWidth - 3 && y < BaseScreen.screenHeight - 3) {
                return 1;
            }
            if (!this.isFullScreen() && x >= this.left && x <= this.left + Form2.padding + 4 + 14 && y >= this.top + this.height - Form2.padding - 10 && y <= this.top + this.height) {
                return 2;
            }
            if (!this.isFullScreen() && x >= this.left + this.width - Form2.padding - 4 - 14 && x <= this.left + this.width && y >= this.top + this.height - Form2.padding - 10 && y <= this.top + this.height) {
                return 3;
            }
        }
        return -1;
    }
    
    // 0: previous-tabs arrow, 1: more-tabs arrow
    private byte hitTestArrows(final int x, final int y) {
        // Both arrows are tested at the tab row's y, below the header when titled. The back arrow
        // uses a fixed x of 12 to 28, and the more arrow uses the x stored by paint.
        if (this.firstVisible > 0 && x >= 12 && x <= 28 && y >= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) && y <= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) + Form2.tabHeight) {
            return 0;
        }
        if (this.lastVisible < this.tabCount - 1 && x >= this.moreArrowX && x <= this.moreArrowX + 16 && y >= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) && y <= ((this.title != null) ? (this.top + 3 + Form2.headerHeight + 2) : (this.top + 10)) + Form2.tabHeight) {
            return 1;
        }
        return -1;
    }
    
    /**
     * Clears focus, stops the run loop, runs the close action and restarts the timeout clock.
     * dismiss and closeForm both start with it.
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
    
    private boolean isCompact() {
        // Screens up to 128 by 160 pixels, on forms without tabs, count as compact. Such forms
        // fill the screen, lose their title and are drawn in the windowed style.
        return BaseScreen.screenWidth <= 128 && BaseScreen.screenHeight <= 160 && this.tabCount == 0;
    }
    
    /**
     * Reads this form's attributes from the current start tag, then its child elements up to its
     * own end tag, and finally sizes and lays it out through arrange.
     */
    public final void load(final XmlParser parser) {
        this.depth = parser.getDepth();
        // -32768 stands for no x or y given, which arrange turns into centring.
        short x = -32768;
        short y = -32768;
        for (int size = parser.getAttributeCount(), i = 0; i < size; ++i) {
            // Each attribute is parsed in its own try, so a bad number only skips that attribute.
            try {
                final String key = parser.getAttributeName(i);
                final String value = parser.getAttributeValue(i);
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
                    // A percent value is scaled to the display. Example: "50%" on a 240-pixel
                    // display gives 120.
                    if (value.indexOf(37) >= 0) {
                        final String trimmed;
                        this.left = (x = (short)(Short.parseShort((trimmed = value.trim()).substring(0, trimmed.length() - 1)) * this.display.getWidth() / 100));
                    }
                    else {
                        this.left = (x = Short.parseShort(value));
                    }
                }
                else if (key.equals("y")) {
                    if (value.indexOf(37) >= 0) {
                        final String trimmed;
                        this.top = (y = (short)(Short.parseShort((trimmed = value.trim()).substring(0, trimmed.length() - 1)) * this.display.getHeight() / 100));
                    }
                    else {
                        this.top = (y = Short.parseShort(value));
                    }
                }
                else if (key.equals("w")) {
                    if (value.indexOf(37) >= 0) {
                        final String trimmed;
                        this.width = (short)(Short.parseShort((trimmed = value.trim()).substring(0, trimmed.length() - 1)) * this.display.getWidth() / 100);
                    }
                    else {
                        this.width = Short.parseShort(value);
                    }
                    // isCompact reads tabCount, which is set only once the lab attribute has been
                    // read. The full-screen override therefore depends on the attribute order.
                    if (this.isCompact()) {
                        this.width = (short)BaseScreen.screenWidth;
                    }
                }
                else if (key.equals("h")) {
                    if (value.indexOf(37) >= 0) {
                        final String trimmed;
                        this.height = (short)(Short.parseShort((trimmed = value.trim()).substring(0, trimmed.length() - 1)) * this.display.getHeight() / 100);
                    }
                    else if (value.indexOf(35) >= 0) {
                        // "#n" sizes the form to n rows. Example: with lineHeight 16, "#5" gives 5
                        // * 20 + 15 = 115 pixels.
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
                        final String trimmed;
                        this.animX = Short.parseShort((trimmed = value.trim()).substring(0, trimmed.length() - 1)) * this.display.getWidth() / 100;
                    }
                    else {
                        this.animX = Short.parseShort(value);
                    }
                }
                else if (key.equals("py")) {
                    if (value.indexOf(37) >= 0) {
                        final String trimmed;
                        this.animY = Short.parseShort((trimmed = value.trim()).substring(0, trimmed.length() - 1)) * this.display.getHeight() / 100;
                    }
                    else {
                        this.animY = Short.parseShort(value);
                    }
                }
                else if (key.equals("pl")) {
                    this.layoutName = value;
                }
                else if (key.equals("run")) {
                    // Giving a run action also starts the run loop.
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
                        // lab turns on tabs and sets a default hint as the message. A msg read
                        // before this keeps its text, and one read later replaces the default.
                        if ((this.tabCount = Integer.parseInt(value)) > 0) {
                            this.blink = new boolean[this.tabCount];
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
                        // Any hide value other than "n" hides the form.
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
                        // top with any value marks the form as top level.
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
        // The key character is put before the label. Example: labelKey '1' and labtxt "Items" give
        // "1Items".
        if (this.labelKey != '\0' && this.labelText != null && this.labelText.length() > 0) {
            this.labelText = new StringBuffer(String.valueOf(this.labelKey)).append(this.labelText).toString();
        }
        if (this.isCompact()) {
            this.title = null;
        }
        // Read the child elements up to the closing tag of this form
        while (true) {
            parser.next();
            final String tag = parser.getName();
            // Every event is offered to readProperty, whatever kind it is.
            this.readProperty(parser);
            // Type 2 events are read as child elements. The loop stops at a type 3 "form" event
            // carrying this form's depth, so end tags of nested forms do not end it.
            if (parser.getEvent() == XmlParser.START_TAG) {
                if (tag.equals("form")) {
                    // A nested form shares this form's display and listener and reads its own
                    // subtree through a recursive load.
                    final Form2 child = new Form2(this.display, this.listener);
                    this.children.addElement(child);
                    child.load(parser);
                }
                else if (tag.equals("up")) {
                    this.hasUp = true;
                    String widthText;
                    if ((widthText = parser.getAttributeValue(null, "w")) != null) {
                        this.upWidth = Short.parseShort(widthText);
                    }
                    String heightText;
                    if ((heightText = parser.getAttributeValue(null, "h")) != null) {
                        if (heightText.indexOf(35) >= 0) {
                            // "#n" gives the box n text lines of height, without the padding the
                            // form's own "#n" adds.
                            this.upHeight = (short)(Byte.parseByte(heightText.substring(1)) * BaseScreen.lineHeight);
                        }
                        else {
                            this.upHeight = Short.parseShort(heightText);
                        }
                    }
                    String typeText;
                    if ((typeText = parser.getAttributeValue(null, "t")) != null) {
                        this.upType = (byte)typeText.charAt(0);
                    }
                    String text;
                    if ((text = parser.getAttributeValue(null, "c")) != null) {
                        this.upText = text;
                    }
                    String alignText;
                    if ((alignText = parser.getAttributeValue(null, "a")) != null) {
                        if (alignText.equals("mid")) {
                            this.upAlign = 1;
                        }
                        else {
                            this.upAlign = 0;
                        }
                    }
                    String styleText;
                    if ((styleText = parser.getAttributeValue(null, "s")) != null) {
                        if (styleText.equals("h")) {
                            this.upStyle = 1;
                        }
                        else if (styleText.equals("v")) {
                            this.upStyle = 2;
                        }
                        else {
                            this.upStyle = 0;
                        }
                    }
                    String colorText;
                    if ((colorText = parser.getAttributeValue(null, "color")) != null) {
                        // The colour is hex text and sets both the default and the current colour.
                        this.currentColor = (this.defaultColor = Integer.parseInt(colorText, 16));
                    }
                    String colorsText;
                    if ((colorsText = parser.getAttributeValue(null, "colors")) != null) {
                        final String[] parts = GameHelper.splitByChar(colorsText, ':');
                        this.colors = new int[parts.length];
                        for (int j = 0; j < this.colors.length; ++j) {
                            this.colors[j] = Integer.parseInt(parts[j], 16);
                        }
                    }
                    FormItem.skipToEnd(parser, tag);
                }
                else if (tag.equals("s")) {
                    // The element's text becomes the script of a fresh command box whose listener
                    // is this form. This replaces any earlier one.
                    parser.next();
                    final String script = parser.getText();
                    (this.commandBox = new ActionSender()).setScript(script);
                    this.commandBox.setListener(new ActionListener(this));
                    FormItem.skipToEnd(parser, tag);
                }
                else {
                    this.readChild(parser);
                }
                // Overwrites the current event with an end tag named after this child, before the
                // stop test below.
                parser.set(XmlParser.END_TAG, null, tag);
            }
            if (parser.getEvent() == XmlParser.END_TAG && parser.getName().equals("form") && this.depth == parser.getDepth()) {
                break;
            }
        }
        this.arrange(x, y);
        // The top-level flag reaches direct children only.
        if (this.topLevel) {
            for (int k = 0; k < this.children.size(); ++k) {
                ((Form2)this.children.elementAt(k)).topLevel = true;
            }
        }
    }
    
    /**
     * True only for text made wholly of digits. The empty string also passes, and null does not.
     */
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
     * Shows tab index (an index given as a string) and slides the visible window so it includes
     * that tab. The tab's page is copied in once it is activated, or at once when there is no fun
     * attribute. Otherwise a script call carrying funcName and the index runs, and the page is not
     * copied yet.
     */
    public final void selectItem(final String index) {
        final int tab;
        // Example: lastVisible 3 and tab 5 move both window ends forward by 2. With lastVisible 0
        // the forward shift is skipped.
        if ((tab = Integer.parseInt(index)) > this.lastVisible && this.lastVisible > 0) {
            this.firstVisible += tab - this.lastVisible;
            this.lastVisible += tab - this.lastVisible;
        }
        else if (tab < this.firstVisible) {
            this.lastVisible -= this.firstVisible - tab;
            this.firstVisible -= this.firstVisible - tab;
        }
        this.selectedIndex = tab;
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
                // Runs a script call that carries funcName and the tab index. selectedIndex still
                // changes, but the page is not copied in.
                this.getCommandBox().run(new StringBuffer("action(\"r:01000024:").append(this.funcName).append(":").append(this.selectedIndex).append("\")").toString());
            }
        }
    }
    
    /**
     * True when this form or a form stacked above it fills the whole screen. It walks up the stack
     * and returns false at the top.
     */
    public final boolean isDisplayed() {
        Form2 form;
        for (form = this; !form.isFullScreen(); form = form.stackedForm) {
            if (form.stackedForm == null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Follows stackedForm links to the form drawn uppermost, which is this form when nothing is
     * stacked.
     */
    public final Form2 getTopForm() {
        Form2 form;
        for (form = this; form.stackedForm != null; form = form.stackedForm) {}
        return form;
    }
    
    public final Node getCaller() {
        return this.caller;
    }
    
    /**
     * After reset and the back action, a form with refreshTime stays. Otherwise the caller drops
     * it, the caller's run loop restarts if it has a run action, and the scroll state of the
     * message and up box is cleared.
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
     * Shows a tab page in this form. The page's item array is shared, not copied, and its items
     * are re-parented here. Its nested forms are appended to children. Focus is not cleared here,
     * which callers do themselves.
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
        // A page without a title keeps the current title.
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
    
    /**
     * Only an exact match with the screen size counts.
     */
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
                if (list.elementAt(i) == item) {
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
     * Also locks or unlocks BaseScreen input to match.
     */
    public static void setInputEnabled(final boolean enabled) {
        Form2.inputEnabled = enabled;
        BaseScreen.setInputLocked(!enabled);
    }
    
    /**
     * Searches only the forms stacked above this one, not this form itself, and returns null when
     * none has the name.
     */
    public final Form2 findOpenForm(final String name) {
        Form2 form = this;
        while (true) {
            final Form2 next;
            if ((next = form.stackedForm) == null) {
                return null;
            }
            if (name.equals(next.getName())) {
                return next;
            }
            form = next;
        }
    }
    
    /**
     * Searches this form's tree first, then the display's current form.
     */
    public final Form2 findForm(final String name) {
        final Form2 found;
        if ((found = this.searchForm(name)) != null) {
            return found;
        }
        if (this.display.getCurrentForm() != null) {
            return this.display.getCurrentForm().searchForm(name);
        }
        return null;
    }
    
    // Case-insensitive search by name through the children, tabs and open forms
    private Form2 searchForm(final String name) {
        Form2 form;
        // Walks this form and those stacked above it. In each one it recurses into the children
        // and tab pages before moving up, and names match case-insensitively.
        for (form = this; form.name == null || !form.name.toLowerCase().equals(name.toLowerCase()); form = form.stackedForm) {
            final int size = form.children.size();
            for (int i = 0; i < size; ++i) {
                final Form2 found;
                if ((found = ((Form2)form.children.elementAt(i)).searchForm(name)) != null) {
                    return found;
                }
            }
            if (form.tabCount > 0 && form.subForms != null) {
                for (int i = 0; i < form.subForms.size(); ++i) {
                    final Form2 found;
                    if ((found = ((Form2)form.subForms.elementAt(i)).searchForm(name)) != null) {
                        return found;
                    }
                }
            }
            if (form.stackedForm == null) {
                return null;
            }
        }
        return form;
    }
    
    /**
     * Places the form at (x, y) and derives the inner content rectangle from the frame, title,
     * buttons, text box and tab row. Example: a 240 x 320 full-screen form with a title, a frame
     * and neither box nor tabs gets innerTop 0 + 27 + 5 + 3 = 35, innerHeight 320 - 27 - 30 - 10 -
     * 6 = 247, innerLeft 13 and innerWidth 214.
     */
    public final void layout(final int x, final int y) {
        this.left = (short)x;
        this.top = (short)y;
        this.innerLeft = this.left;
        this.innerWidth = this.width;
        this.innerTop = this.top;
        this.innerHeight = this.height;
        // Menus and lists only lose padding at the top and bottom. The remaining insets below
        // apply to other forms.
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
            // Full-screen forms keep room at the bottom for the border and the soft-key bar.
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
                switch (this.upType) {
                    // A bottom box spans width - 24. When given a height, text taller than the box
                    // either scrolls (style 2) or makes the box grow. Example: height 32 with
                    // three 16-pixel lines gives scrollLimit 48 or a box 48 high.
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
                                final short textHeight;
                                if (this.upHeight < (textHeight = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                                    if (this.upStyle == 2) {
                                        this.scrollLimit = textHeight;
                                    }
                                    else {
                                        this.upHeight = textHeight;
                                    }
                                }
                                else {
                                    this.scrollLimit = 0;
                                    this.textScroll = 0;
                                }
                            }
                        }
                        this.upX = (short)(this.left + 12);
                        // A bottom box without a height gets upY from paint, where autoSize fills
                        // the leftover space.
                        if (this.upHeight > 0) {
                            this.innerHeight -= this.upHeight;
                            this.upY = (short)(this.innerTop + this.innerHeight);
                            break;
                        }
                        break;
                    }
                    // A top box grows to its text unless style 2 scrolls it. The content box then
                    // starts under it.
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
                            final short textHeight;
                            if (this.upHeight < (textHeight = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                                if (this.upStyle == 2) {
                                    this.scrollLimit = textHeight;
                                }
                                else {
                                    this.upHeight = textHeight;
                                }
                            }
                            else {
                                this.scrollLimit = 0;
                                this.textScroll = 0;
                            }
                        }
                        this.innerHeight -= this.upHeight;
                        this.upY = (short)this.innerTop;
                        this.innerTop += this.upHeight;
                        this.upX = (short)(this.left + 12);
                        break;
                    }
                    // Side boxes take upWidth from the content width and span the full content
                    // height.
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
            // Horizontal insets: 10 or 13 pixels per side for full-screen forms, depending on
            // frame mode, and padding + 3 for the others.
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
            if (this.tabCount > 0) {
                this.innerTop += Form2.tabHeight;
                this.innerHeight -= Form2.tabHeight;
            }
        }
        // Starts at the top of the content.
        this.scrollY = this.innerTop;
        // The items read the content box through the FormItem fields.
        super.left = this.innerLeft;
        super.top = this.innerTop;
        super.width = this.innerWidth;
        this.heightLimit = this.innerHeight;
        this.originX = this.innerLeft;
    }
    
    // Sizes menus, lists and message boxes to their content, then positions and lays out the form
    private void arrange(int x, int y) {
        // A menu is as wide as its widest label plus 14 pixels. Each label adds its wrapped lines
        // times lineHeight, plus 5. Example: a widest label of 60 pixels and two one-line labels
        // with lineHeight 16 and padding 3 give 74 by 48. "`" items are skipped.
        if (this.kind.equals("menu") || this.kind.equals("list")) {
            this.width = 0;
            this.height = 0;
            for (int i = 0; i < this.childCount; ++i) {
                final FormItem child = this.getChild(i);
                if (child.visible && child instanceof TextWidget && !child.getText().equals("`")) {
                    ((TextWidget)child).kind = 6;
                    ((TextWidget)child).buttonStyle = "lr";
                    ((TextWidget)child).layout = 1;
                    final short textWidth = (short)BaseScreen.font.stringWidth(((TextWidget)child).getText());
                    if (this.width < textWidth) {
                        this.width = textWidth;
                    }
                    final String[] lines = FormItem.wrapText(((TextWidget)child).getText(), this.display.getWidth() - 4 - 6, BaseScreen.font);
                    if (i < this.childCount) {
                        this.height += lines.length * BaseScreen.lineHeight + 5;
                    }
                }
            }
            this.width += (short)((Form2.padding << 1) + 8);
            this.height += (short)(Form2.padding << 1);
        }
        else if (this.kind.equals("msg")) {
            this.width = (short)(80 * this.display.getWidth() / 100);
            this.height = 0;
            String paragraph = null;
            byte rowHeight = BaseScreen.lineHeight;
            for (int j = 0; j < this.childCount; ++j) {
                final FormItem child = this.getChild(j);
                if (child.visible && child instanceof TextWidget && (child.getText() == null || !child.getText().equals("`"))) {
                    paragraph = new StringBuffer(paragraph == null ? "" : paragraph).append(((TextWidget)child).getText()).toString();
                    if (((TextWidget)child).kind != 0) {
                        rowHeight = (byte)(BaseScreen.lineHeight + 4);
                    }
                }
                else if (child instanceof Spacer || (child instanceof TextWidget && child.getText() != null && child.getText().equals("`"))) {
                    final String[] lines = FormItem.wrapText(paragraph, this.width - (Form2.padding + 3 << 1), BaseScreen.font);
                    this.height += (short)(lines.length * rowHeight);
                    rowHeight = (byte)BaseScreen.lineHeight;
                    paragraph = null;
                }
                else if (child instanceof InputField) {
                    this.height += BaseScreen.lineHeight + 4;
                }
                else if (child instanceof PagedList) {
                    this.height += ((PagedList)child).heightLimit;
                }
            }
            // The last paragraph is added here only when the last item is a text item other than
            // "`". Otherwise it was already counted at that separator.
            if (!(this.items[this.childCount - 1] instanceof Spacer) && this.items[this.childCount - 1] instanceof TextWidget && !this.items[this.childCount - 1].getText().equals("`")) {
                final String[] lines = FormItem.wrapText(paragraph, this.width - (Form2.padding + 3 << 1), BaseScreen.font);
                this.height += (short)(lines.length * rowHeight);
            }
            this.height += (short)((Form2.padding + 3 << 1) + Form2.bottomPad);
            if (this.title != null) {
                this.height += (short)Form2.headerHeight;
            }
            // The height is limited to the display height - 20 and kept at least 90, plus the
            // header when titled. Example: three lines of 16 pixels plus 22 give 70, raised to 90.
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
        // Missing coordinates centre the form on the display.
        if (x == -32768) {
            x = (short)(this.display.getWidth() - this.width >> 1);
        }
        if (y == -32768) {
            y = (short)(this.display.getHeight() - this.height >> 1);
        }
        // Layout "ld" pins the form 9 pixels from the left, just above the soft-key bar.
        if (this.layoutName != null && this.layoutName.equals("ld")) {
            x = 9;
            y = (short)(BaseScreen.screenHeight - this.height - 10 - Form2.buttonHeight);
        }
        // A windowed form larger than the display is shrunk to 4 pixels less and moved to 2, 2.
        if (!this.isFullScreen()) {
            if (this.width > this.display.getWidth()) {
                this.width = (short)(this.display.getWidth() - 4);
                x = 2;
            }
            if (this.height > this.display.getHeight()) {
                this.height = (short)(this.display.getHeight() - 4);
                y = 2;
            }
        }
        // Children named with digits become the tab pages
        if (this.tabCount > 0) {
            int index = 0;
            // index only advances when a child stays, because removing one shifts the next into
            // its place.
            for (int size = this.children.size(), k = 0; k < size; ++k) {
                final Form2 child = (Form2)this.children.elementAt(index);
                if (this.subForms == null) {
                    this.subForms = new Vector(0);
                }
                if (isNumeric(child.name)) {
                    this.subForms.addElement(child);
                    this.children.removeElementAt(index);
                }
                else {
                    ++index;
                }
            }
        }
        this.layout(x, y);
    }
    
    /**
     * Runs the sizing again with centred placement.
     */
    public final void relayout() {
        this.arrange(-32768, -32768);
    }
    
    /**
     * Applies to this form's own items only, skipping empty slots.
     */
    public final void setAllEnabled(final boolean enabled) {
        for (int i = 0; i < this.childCount; ++i) {
            final FormItem child;
            if ((child = this.getChild(i)) != null) {
                child.setEnabled(enabled);
            }
        }
    }
    
    /**
     * Opens form over this form, or with null closes whatever is stacked over it. The new form
     * first gets this form as its caller and is marked opening, so its open action runs on its
     * next tick.
     */
    public final void accept(final Form2 form) {
        if (form != null) {
            form.caller = this;
            form.opening = true;
            // "fw" forms open next to the focused item
            if (form.layoutName != null && form.layoutName.equals("fw") && this.focused != null) {
                // Example of the vertical clamp: the form's bottom stays 23 pixels above the
                // screen bottom, and negative results become 0.
                final short left = this.focused.left;
                final short top = this.focused.top;
                int x = left + 10;
                int y = top + 10;
                final int flippedX = x - form.width;
                final int maxY = BaseScreen.screenHeight - 16 - 7 - form.height;
                // Example: a focused item at left 200, a form 60 wide and a 240-pixel screen give
                // x = 210. Since 210 + 60 passes 240, the form flips to 150, left of the item.
                if (x + form.width > BaseScreen.screenWidth) {
                    x = flippedX;
                }
                if (y >= maxY) {
                    y = maxY;
                }
                if ((short)x < 0) {
                    x = 0;
                }
                if ((short)y < 0) {
                    y = 0;
                }
                form.layout((short)x, (short)y);
            }
            // Clears any form still stacked over form before it is shown again.
            form.accept(null);
            // A top-level form is stacked here directly. If this form is top level and the new one
            // is not, the new form goes onto the caller and this form is put back over it. This
            // form's caller then becomes the new form, and its open action runs again.
            if (form.topLevel) {
                this.stackedForm = form;
            }
            else if (this.topLevel) {
                this.caller.accept(form);
                form.accept(this);
            }
            else {
                this.stackedForm = form;
            }
        }
        else {
            this.stackedForm = null;
        }
    }
    
    public final Form2 getStackedForm() {
        return this.stackedForm;
    }
    
    /**
     * Registers this form directly on a screen or form, without accept's opening and stacking
     * rules.
     */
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
    
    public final void focusItem(final FormItem focused) {
        this.lastFocused = this.focused;
        this.lastInputTime = BaseScreen.currentTime;
        this.focused = focused;
        if (focused != null) {
            // Items above the content box are scrolled down to it. Items below it are scrolled up,
            // one line past the bottom. A top of 0 or less is left as is.
            if (focused.top > 0 && focused.top < this.innerTop) {
                this.scrollY += this.innerTop - focused.top;
            }
            if (focused.top > this.innerTop + this.innerHeight) {
                this.scrollY -= focused.top - (this.innerTop + this.innerHeight) + BaseScreen.lineHeight;
            }
        }
    }
    
    /**
     * Created on first use with an empty script, so forms without an s element can still run
     * actions.
     */
    public final ActionSender getCommandBox() {
        if (this.commandBox == null) {
            (this.commandBox = new ActionSender()).setScript(" ");
            this.commandBox.setListener(new ActionListener(this));
        }
        return this.commandBox;
    }
    
    /**
     * The item is ignored. Only the command text reaches the listener.
     */
    public final void onCommand(final FormItem item, final String command) {
        if (this.listener != null) {
            this.listener.onResult(command);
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
        // Whatever was stacked has been passed to the caller, so it is cleared from this form.
        this.accept(null);
    }
    
    public final void setUpText(final String upText) {
        // The same text, including null to null, does nothing, so scroll positions are kept.
        if (this.upText == null ? upText == null : this.upText.equals(upText)) {
            return;
        }
        this.upText = upText;
        if (this.upText != null) {
            if (this.upStyle == 1) {
                this.upLines = new String[] { this.upText };
            }
            else {
                this.upLines = FormItem.wrapText(this.upText, '^', this.upWidth - 4, BaseScreen.font);
            }
            this.textOffsets = new short[this.upLines.length];
            // A box that was already scrolling restarts from its bottom with the new text.
            if (this.scrollLimit > 0) {
                this.textScroll = (short)(this.upHeight - 4);
            }
        }
        else {
            this.upLines = null;
            this.textOffsets = null;
            this.textScroll = 0;
        }
        // Bottom and top boxes recompute width, lines and height like layout does. upY, innerTop
        // and innerHeight are left as they are.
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
                            final short textHeight;
                            if (this.upHeight < (textHeight = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                                if (this.upStyle == 2) {
                                    this.scrollLimit = textHeight;
                                }
                                else {
                                    this.upHeight = textHeight;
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
                        final short textHeight;
                        if (this.upHeight < (textHeight = (short)(this.upLines.length * BaseScreen.lineHeight))) {
                            if (this.upStyle == 2) {
                                this.scrollLimit = textHeight;
                            }
                            else {
                                this.upHeight = textHeight;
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
    
    public final void setDefaultColor(final String color) {
        if (color != null) {
            // The colour is hex text, and a null argument leaves both colours unchanged.
            this.currentColor = (this.defaultColor = Integer.parseInt(color, 16));
        }
    }
    
    public final void setColors(final String colors) {
        if (colors != null) {
            // Example: "ff0000:00ff00" gives two highlight colours, used by successive '['
            // markers.
            final String[] parts = GameHelper.splitByChar(colors, ':');
            this.colors = new int[parts.length];
            for (int i = 0; i < this.colors.length; ++i) {
                this.colors[i] = Integer.parseInt(parts[i], 16);
            }
        }
    }
    
    public final void setHasKeyFilter(final boolean hasKeyFilter) {
        // The key list is cleared, so setKeyFilter must follow to let any key through.
        this.hasKeyFilter = hasKeyFilter;
        this.keyFilter = null;
    }
    
    public final void setKeyFilter(final String keys) {
        if (keys != null) {
            // Key codes are colon-separated decimal bytes. Example: "1:2" gives {1, 2}.
            final String[] parts = GameHelper.splitByChar(keys, ':');
            this.keyFilter = new byte[parts.length];
            for (int i = 0; i < parts.length; ++i) {
                this.keyFilter[i] = Byte.parseByte(parts[i]);
            }
        }
    }
    
    static {
        // tabHeight copies BaseScreen.lineHeight when this class is initialised. lineHeight must
        // be set before that, and later changes are not picked up.
        Form2.inputEnabled = true;
        Form2.headerHeight = 24;
        Form2.borderWidth = 3;
        Form2.innerPadding = 5;
        Form2.padding = 3;
        Form2.buttonHeight = 20;
        Form2.tabHeight = BaseScreen.lineHeight + 4;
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
    public final Form2 findByName(final String name) {
        final Form2 form;
        if ((form = this.findChild(name)) != null) {
            return form;
        }
        return this.findForm(name);
    }
    
    /**
     * Takes the item out of whichever container holds it.
     */
    public final void removeItem(final FormItem item) {
        // Items whose parent is not a Widget are left alone.
        if (item != null && item.parent instanceof Widget) {
            final Widget w = (Widget)item.parent;
            w.removeRow(w.indexOf(item));
        }
    }
    
    /**
     * Puts item in the place of the descendant called name.
     */
    public final void replaceItem(final String name, final FormItem item) {
        final FormItem old;
        if ((old = this.findItem(name)) != null && old.parent instanceof Widget) {
            final Widget w = (Widget)old.parent;
            final int i = w.indexOf(old);
            // Only the slot is replaced. The old item keeps its parent link, and nothing happens
            // when name is not found.
            w.items[i] = item;
            item.parent = w;
        }
    }
    
    /**
     * Reads the form from the XML in the stream, starting at the first element named tag.
     */
    public final void load(final InputStream in, final String tag) {
        final XmlParser parser = new XmlParser();
        try {
            parser.setInput(in, null);
        }
        catch (Exception ex) {
            // Setup errors surface as a RuntimeException carrying the original message.
            throw new RuntimeException(ex.toString());
        }
        // Skips events until the first start tag named tag, which load then reads.
        while (parser.next() != XmlParser.START_TAG || !parser.getName().equals(tag)) {}
        this.load(parser);
    }
    
}
