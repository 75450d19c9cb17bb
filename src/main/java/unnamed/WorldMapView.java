/*
 * Draws a scrollable world map of cities from two tile layers read from resource data, lets the
 * player move a hand cursor between cities with direction keys or pointer taps, and opens a popup
 * form for the chosen city. The constructor loads the tile regions first, then the map grid and
 * city table, which paint reads on every frame. Each paint call eases the scroll offset toward the
 * selected city and draws the layers, teammate markers, cursor, scrolling hint and fading faction
 * label. It then polls keys to change the selection or the screen state. The selected index, its
 * name width, faction colors and label timer are shared state that paint, pointerPressed, loadMap
 * and updateSelection all rewrite with the same three-way faction branch.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMapView {
    /**
     * Source rectangles in mapImage, appended by loadCities in file order; a tile value n draws
     * element n-1.
     */
    private Vector tileRegions = new Vector();
    private Image mapImage = null;
    private Image handImage;
    /**
     * Used both as the clip width (minus 5) and as the clip height of the cursor.
     */
    private int handWidth;
    /**
     * Read from the map data as signed bytes, so a grid dimension above 127 arrives negative.
     */
    private int columns;
    private int rows;                   // Map grid
    private int tileWidth;
    private int tileHeight;                  // Tile dimensions
    /**
     * Indexed [layer][col][row]; 0 means no tile and any positive value selects a tileRegions
     * entry, while negative values are skipped like 0.
     */
    private byte[][][] tileLayers = new byte[2][][];                   // Base and top ground layers
    private byte[][] tileFlags = null;                  // Transform index per tile: low nibble for layer 0, high nibble for layer 1
    private static int[] rotations;            // Maps transform indices to drawRegion transforms
    /**
     * [i][0] is x and [i][1] is y in map pixels; index i is shared with cityNames, cityKeys and
     * cityTypes, so all four arrays must stay the same length.
     */
    private short[][] cityPositions = null;       // City coordinates
    private String[] cityNames = null;                     // City names
    public String[] cityKeys = null;        // City keys
    /**
     * Values 0, 1 and 2 pick a palette and faction name; any other value leaves the previous
     * city's colors and name in place.
     */
    private byte[] cityTypes = null;                    // City ownership / type
    private static final byte[] keyCodes = new byte[]{BaseScreen.KEY_UP, BaseScreen.KEY_DOWN, BaseScreen.KEY_LEFT, BaseScreen.KEY_RIGHT}; // Direction keys; key code minus 10 gives the direction index
    /**
     * Only meaningful once loadMap or updateSelection has run; it must stay a valid index into the
     * city arrays, because paint reads it unchecked.
     */
    public int selectedCity = 4;             // Index of the selected city
    /**
     * pointerPressed compares against this to treat a second tap on the same city as a confirm.
     */
    private int lastSelectedCity = 0;                 // Last selected city
    /**
     * Incremented every paint; every third frame blinkPhase advances, and after phase 1 both
     * reset, so each of the two phases lasts three frames.
     */
    private int frameCounter;                   // Frame counter
    private int blinkPhase;                    // Blink state
    private int offsetX;
    private int offsetY;                   // Scroll offset
    private int cursorX;
    private int cursorY;                   // Current cursor position
    /**
     * The last four scroll targets per axis (column 0 for x, column 1 for y); paint averages them
     * so the view lags behind sudden selection changes.
     */
    private int[][] scrollHistory = new int[4][2];           // Scrolling history
    /**
     * Pixel size of the whole grid, columns times tile width and rows times tile height, set at
     * the end of loadMap.
     */
    private int mapWidth;
    private int mapHeight;                 // Map size
    /**
     * The map viewport is the screen minus a 13-pixel border on each side horizontally and 65
     * pixels vertically for the title and hint bands.
     */
    private int viewWidth;
    private int viewHeight;                // Visible map size
    private String hintText = "按确定键或左软键，可以传送到你要去的地图。";
    /**
     * Set by the constructor when the hint is wider than the band between the two margins;
     * otherwise the hint is centered and stays still.
     */
    private boolean hintScrolling = false;
    private int hintX;
    /**
     * Grows by 4 per frame only after hintX has moved left of the margin; once it exceeds the text
     * width, the hint restarts at the right edge.
     */
    private int hintScrollOffset;
    private int hintMargin = 52;
    private int nameWidth;                 // Selected city name width
    /**
     * Cleared while horizontal scrolling is still settling and set again when the averaged target
     * matches the newest target, so the label waits for the view to stop.
     */
    private boolean showLabel = true;
    /**
     * Cleared once labelTimer passes 20, so the label fades in once per selection and then stays
     * hidden until a new selection resets it.
     */
    private boolean labelVisible = true;
    private int labelTimer = 0;
    /**
     * The primary pair is blended into blendedColorA and the secondary pair into blendedColorB as
     * labelTimer runs from 0 to 20.
     */
    private int primaryLight;
    private int primaryDark; // Primary faction colors
    private int secondaryLight;
    private int secondaryDark; // Secondary text colors
    /**
     * Each palette is a pair of start and end colors for the label fade.
     */
    private int[] neutralColors = new int[]{16115083, 12559210}; // Neutral colors
    private int[] neutralShades = new int[]{1455316, 8022899};
    private int[] tianjiColors = new int[]{10413035, 8483165}; // Tianji colors
    private int[] tianjiShades = new int[]{8991674, 8606036};
    private int[] empireColors = new int[]{16643575, 8223598}; // Imperial colors
    private int[] empireShades = new int[]{15866395, 8015940};
    /**
     * Recomputed on every painted label frame from labelTimer; blendedColorA is the text fill and
     * blendedColorB the outline color passed to Painter.drawText.
     */
    private int blendedColorA;
    private int blendedColorB;
    private String factionName = "中立";

    static {
        // Only indices 0 to 3 exist, so every flag nibble read by getLayerValue must be in that
        // range for paint to index this table.
        rotations = new int[]{0, Painter.TRANS_MIRROR, Painter.TRANS_MIRROR_ROT180, Painter.TRANS_ROT180};
    }

    /**
     * View sizes are set before loadMap because it uses them to center a map smaller than the
     * viewport, and updateSelection runs last because it needs the loaded city arrays.
     */
    public WorldMapView() {
        this.viewWidth = BaseScreen.screenWidth - 26;
        this.viewHeight = BaseScreen.screenHeight - 65;
        this.handImage = main.GameHelper.loadImage("/worldRes/hand.png"); // Hand cursor image
        this.mapImage = main.GameHelper.loadImage("/worldRes/worldMap.png"); // World map tileset
        this.handWidth = this.handImage.getWidth();
        this.loadCities((byte[])null, "/worldRes/worldMapPic.dat"); // Load tile regions
        this.loadMap((byte[])null, "/worldRes/worldMap.dat"); // Load map data
        // Centering example: with a screen width of 240 the band is 240 - 104 = 136 wide; a
        // 100-pixel hint gets hintX = 52 + (136 - 100) / 2 = 70.
        if (BaseScreen.font.stringWidth(this.hintText) > BaseScreen.screenWidth - (this.hintMargin << 1)) {
            this.hintScrolling = true; // Start hint scrolling
            this.hintX = BaseScreen.screenWidth >> 1;
        } else {
            this.hintX = this.hintMargin + ((BaseScreen.screenWidth - (this.hintMargin << 1) - BaseScreen.font.stringWidth(this.hintText)) >> 1); // Center hint text
        }

        this.updateSelection();
    }

    /**
     * Interpolates each RGB channel linearly on a fixed scale of 20 steps, with step 0 returning
     * from and step 20 returning to exactly. Example for red 200 to 100 at step 5: (100 - 200) * 5
     * / 20 + 200 = 175. Integer division truncates toward zero.
     */
    private static int blendColor(int from, int to, int step, int steps) {
        if (step == 0) {
            return from; // Return first color
        } else {
            if (step == 20) {
                return to; // Second color
            } else {
                int fromRed = from >> 16 & 255; // Red component of from
                int fromGreen = from >> 8 & 255; // Green component of from
                int fromBlue = from & 255; // Blue component of from
                int toRed = to >> 16 & 255; // Red component of to
                int toGreen = to >> 8 & 255; // Green component of to
                int toBlue = to & 255; // Blue component of to
                int red;
                if ((red = (toRed - fromRed) * step / 20 + fromRed) > 255) {
                    red = 255; // Clamp red
                } else if (red < 0) {
                    red = 0;
                }

                int green;
                if ((green = (toGreen - fromGreen) * step / 20 + fromGreen) > 255) {
                    green = 255; // Clamp green
                } else if (green < 0) {
                    green = 0;
                }

                int blue;
                if ((blue = (toBlue - fromBlue) * step / 20 + fromBlue) > 255) {
                    blue = 255; // Clamp blue
                } else if (red < 0) {
                    blue = 0;
                }

                return red << 16 | green << 8 | blue; // Combine RGB into a single integer
            }
        }
    }

    /**
     * Order matters: the offsets are updated before anything is drawn, so tiles, markers and
     * cursor share one offset per frame. The cursor position is computed before the label that is
     * placed relative to it, and keys are read last, so a new selection shows on the next frame.
     */
    public final void paint(Graphics graphics) {
        int target;
        // The frame covers the whole screen and is drawn first; the map is then clipped inside it.
        main.MainCanvas.drawLabeledBox(graphics, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight, "世界地图", "操作", "返回");
        int city = this.selectedCity;
        // Horizontal easing only runs for maps wider than the viewport; otherwise offsetX keeps
        // the centering set by loadMap.
        if (mapWidth > viewWidth) {
            showLabel = false;

            // The target is the scroll position that centers the city, clamped at both map edges.
            // With a 240 screen (viewWidth 214, half 107), a city at x 50 gives target -(26 >> 1)
            // = -13, which puts the map's left edge at the clip's left edge at 13. A city at x 300
            // on a 600-wide map gives 300 - 107 = 193.
            if (this.cityPositions[city][0] > viewWidth >> 1)
                if (this.cityPositions[city][0] > mapWidth - (viewWidth >> 1)) {
                    target = mapWidth - viewWidth - (BaseScreen.screenWidth - viewWidth >> 1);
                } else {
                    target = this.cityPositions[city][0] - (viewWidth >> 1);
                }
            else
                target = -(BaseScreen.screenWidth - viewWidth >> 1);


            // Shifts the history left to drop the oldest target, appends the new one and averages
            // all four. The average equals the target, for example, once the last four targets
            // agree, which turns the label back on.
            int last = this.scrollHistory.length - 1;

            for (int i = 0; i < last; ++i) {
                this.scrollHistory[i][0] = this.scrollHistory[i + 1][0];
            }

            this.scrollHistory[last][0] = target;
            int sum = 0;

            for (int i = 0; i <= last; ++i) {
                sum += this.scrollHistory[i][0];
            }

            int average;
            if ((average = sum / (last + 1)) == target) {
                showLabel = true;
            }

            // Moves offsetX halfway toward -average each frame; >> floors negative values, so from
            // 0 toward 193 it goes to -97, -145, -169 and settles at -193.
            this.offsetX = -average + this.offsetX >> 1;
        }

        // Vertical easing runs when the map is at least as tall as the viewport; unlike the
        // horizontal branch, it can set showLabel but never clears it.
        if (this.mapHeight >= viewHeight) {


            if (this.cityPositions[city][1] > viewHeight >> 1)
                if (this.cityPositions[city][1] > mapHeight - (viewHeight >> 1)) {
                    target = mapHeight - viewHeight - (BaseScreen.screenHeight - viewHeight >> 1);
                } else {
                    target = this.cityPositions[city][1] - (viewHeight >> 1);
                }
            else
                target = -(BaseScreen.screenHeight - viewHeight >> 1);


            int last = this.scrollHistory.length - 1;

            for (int i = 0; i < last; ++i) {
                this.scrollHistory[i][1] = this.scrollHistory[i + 1][1];
            }

            this.scrollHistory[last][1] = target;
            int sum = 0;

            for (int i = 0; i <= last; ++i) {
                sum += this.scrollHistory[i][1];
            }

            int average;
            if ((average = sum / (last + 1)) == target) {
                showLabel = true;
            }

            this.offsetY = -average + this.offsetY >> 1;
        }

        // Restricts drawing to the map viewport, so tiles scrolled off the sides are cut at the
        // border.
        graphics.setClip(13, 30, viewWidth, viewHeight);
        int originX = this.offsetX;
        int originY = this.offsetY;

        int col;
        int row;
        TileRegion region;
        // All of layer 0 is drawn before any of layer 1, so top-layer tiles overlay base tiles.
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        for (col = 0; col < this.columns; ++col) {
            for (row = 0; row < this.rows; ++row) {
                if (this.tileLayers[0][col][row] > 0) {
                    region = (TileRegion) this.tileRegions.elementAt(this.tileLayers[0][col][row] - 1);
                    graphics.drawRegion(this.mapImage, region.srcX, region.srcY, region.srcW, region.srcH, rotations[this.getLayerValue(0, col, row)], this.tileWidth * col + originX, this.tileHeight * row + originY, 20);
                }
            }
        }

        for (col = 0; col < this.columns; ++col) {
            for (row = 0; row < this.rows; ++row) {
                if (this.tileLayers[1][col][row] > 0) {
                    region = (TileRegion) this.tileRegions.elementAt(this.tileLayers[1][col][row] - 1);
                    graphics.drawRegion(this.mapImage, region.srcX, region.srcY, region.srcW, region.srcH, rotations[this.getLayerValue(1, col, row)], this.tileWidth * col + originX, this.tileHeight * row + originY, 20);
                }
            }
        }

        // Marks each non-empty team slot except the player at the city whose name, up to "(",
        // equals that teammate's name.
        int playerCount = PacketDispatcher.getPlayer().teamSlots.length;

        for (int p = 0; p < playerCount; ++p) {
            NameTag other;
            if ((other = PacketDispatcher.getPlayer().teamSlots[p]) != null && !PacketDispatcher.getPlayer().name.equals(other.name)) {
                int markerX = 0;
                short markerY = 0;

                // Find the city whose name, up to "(", matches the player's account
                int cityCount = cityKeys.length;
                for (int i = 0; i < cityCount; ++i) {
                    // A name without "(" yields an empty owner, which matches only a teammate with
                    // an empty name.
                    int bracket = cityNames[i].indexOf("(");
                    String owner = "";
                    if (bracket != -1) {
                        owner = cityNames[i].substring(0, cityNames[i].indexOf("("));
                    }

                    if (owner.equals(other.name)) {
                        // If no city matches, the marker stays at map origin 0,0 plus the current
                        // offsets.
                        markerX = this.cityPositions[i][0] + 10;
                        markerY = this.cityPositions[i][1];
                        break;
                    }
                }

                // Anchor 33 is BOTTOM|HCENTER, so the icon stands on the point and the name is
                // drawn 20 pixels above its base.
                graphics.drawRegion(PacketDispatcher.getView().npcIcon, 8, 0, 8, 23, 0, markerX + this.offsetX, markerY + this.offsetY, 33);
                graphics.setColor(65280);
                graphics.drawString(other.name, markerX + this.offsetX, markerY + this.offsetY - 20, 33);
            }
        }

        // Blink cycle example: counter 3 gives phase 1, and counter 6 would give phase 2, so the
        // phase wraps to 0 and the counter resets.
        ++this.frameCounter;
        if (this.frameCounter % 3 == 0) {
            ++this.blinkPhase;
            if (this.blinkPhase > 1) {
                this.blinkPhase = 0;
                this.frameCounter = 0;
            }
        }

        // The first draw clips the hand to a (handWidth - 5) by handWidth box at the city point,
        // with the image shifted 5 pixels left so its first five columns are cut. The blink then
        // redraws the image's top-left 5x5 corner at one of two diagonal spots.
        this.cursorX = this.cityPositions[this.selectedCity][0] + this.offsetX;
        this.cursorY = this.cityPositions[this.selectedCity][1] + this.offsetY;
        graphics.setClip(this.cursorX, this.cursorY, this.handWidth - 5, this.handWidth);
        graphics.drawImage(this.handImage, this.cursorX - 5, this.cursorY, 20);
        if (this.blinkPhase == 0) {
            graphics.setClip(this.cursorX - 4, this.cursorY + 1, 5, 5);
            graphics.drawImage(this.handImage, this.cursorX - 4, this.cursorY + 1, 20);
        } else if (this.blinkPhase == 1) {
            graphics.setClip(this.cursorX - 3, this.cursorY + 2, 5, 5);
            graphics.drawImage(this.handImage, this.cursorX - 3, this.cursorY + 2, 20);
        }

        // Example on a 240 screen: hintX starts at 120 and drops 4 per frame; it first goes below
        // 52 at 48 on the eighteenth frame, and only from then does hintScrollOffset grow.
        if (hintScrolling) {
            this.hintX -= 4;
            if (this.hintX < this.hintMargin) {
                this.hintScrollOffset += 4;
            }

            if (this.hintScrollOffset > BaseScreen.font.stringWidth(this.hintText)) {
                this.hintX = BaseScreen.screenWidth - this.hintMargin;
                this.hintScrollOffset = 0;
            }
        }

        // The 19-pixel band between the margins hides the hint outside its area; the full-screen
        // clip is restored afterward so the label can be drawn anywhere.
        graphics.setClip(this.hintMargin, BaseScreen.screenHeight - 31, BaseScreen.screenWidth - (this.hintMargin << 1), 19);
        Painter.drawText(graphics, this.hintText, this.hintX, BaseScreen.screenHeight - 31, 0, 16776960, 20);
        graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        // labelTimer advances only while showLabel is true. Blending uses the value before the
        // increment, so the label is drawn at timer values 0 to 19; at 20 it becomes hidden and
        // the timer resets.
        if (showLabel) {
            this.blendedColorA = blendColor(primaryLight, primaryDark, labelTimer, 20);
            this.blendedColorB = blendColor(secondaryLight, secondaryDark, labelTimer, 20);
            ++this.labelTimer;
            if (this.labelTimer > 20) {
                labelVisible = false;
                this.labelTimer = 0;
            }

            if (labelVisible) {
                // The faction name sits 50 pixels above the cursor, and the city name 30 pixels
                // above it, centered on the cursor using nameWidth.
                Painter.drawText(graphics, this.factionName, this.cursorX - 10, this.cursorY - 50, this.blendedColorB, this.blendedColorA, 20);
                Painter.drawText(graphics, this.cityNames[this.selectedCity], this.cursorX - (this.nameWidth >> 1), this.cursorY - 30, this.blendedColorB, this.blendedColorA, 20);
            }
        }

        // Keys are ignored while a popup form is open, so the form gets the input.
        if (PacketDispatcher.getGame().getCurrentForm() == null) {
            byte direction = -1;

            // Keys are tested in up, down, left, right order, and the first one held wins.
            for (int i = 0; i < keyCodes.length; ++i) {
                if (PacketDispatcher.getGame().isKeyPressed(keyCodes[i])) {
                    direction = (byte) (keyCodes[i] - 10);
                    break;
                }
            }

            if (direction != -1) {
                int newCity;
                if ((direction < 0) || (direction >= 4)) {
                    newCity = this.selectedCity;
                } else {
                    // Pick the nearest city in the pressed direction, weighting the cross axis
                    short currentX = this.cityPositions[this.selectedCity][0];
                    short currentY = this.cityPositions[this.selectedCity][1];
                    // The score weights the cross axis three times. Moving up from (100,200), a
                    // city at (100,150) scores 50 and one at (130,190) scores 30*3 + 10 = 100, so
                    // the first wins. Only cities strictly in the pressed direction count, scores
                    // of 1000 or more are never picked, and with no candidate the selection stays.
                    int bestDistance = 1000;
                    int bestCity = this.selectedCity;
                    switch (direction) {
                        case 0:
                            for (int i = 0; i < this.cityPositions.length; ++i) {
                                if (i != this.selectedCity) {
                                    int distance = Math.abs(currentX - this.cityPositions[i][0]) * 3 + Math.abs(currentY - this.cityPositions[i][1]);
                                    if (bestDistance > distance && currentY > this.cityPositions[i][1]) {
                                        bestDistance = distance;
                                        bestCity = i;
                                    }
                                }
                            }
                            break;
                        case 1:
                            for (int i = 0; i < this.cityPositions.length; ++i) {
                                if (i != this.selectedCity) {
                                    int distance = Math.abs(currentX - this.cityPositions[i][0]) * 3 + Math.abs(this.cityPositions[i][1] - currentY);
                                    if (bestDistance > distance && currentY < this.cityPositions[i][1]) {
                                        bestDistance = distance;
                                        bestCity = i;
                                    }
                                }
                            }
                            break;
                        case 2:
                            for (int i = 0; i < this.cityPositions.length; ++i) {
                                if (i != this.selectedCity) {
                                    int distance = Math.abs(currentX - this.cityPositions[i][0]) + Math.abs(currentY - this.cityPositions[i][1]) * 3;
                                    if (bestDistance > distance && currentX > this.cityPositions[i][0]) {
                                        bestDistance = distance;
                                        bestCity = i;
                                    }
                                }
                            }
                            break;
                        case 3:
                            for (int i = 0; i < this.cityPositions.length; ++i) {
                                if (i != this.selectedCity) {
                                    int distance = Math.abs(currentX - this.cityPositions[i][0]) + Math.abs(currentY - this.cityPositions[i][1]) * 3;
                                    if (bestDistance > distance && currentX < this.cityPositions[i][0]) {
                                        bestDistance = distance;
                                        bestCity = i;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (bestCity != -1) {
                        newCity = bestCity;
                    } else {
                        newCity = this.selectedCity;
                    }
                }
                // Refreshes the name width and palette for the new city and restarts the label
                // fade. The return skips the soft-key checks for this frame.
                this.selectedCity = newCity;
                this.nameWidth = BaseScreen.font.stringWidth(this.cityNames[this.selectedCity]);
                if (this.cityTypes[this.selectedCity] == 1) { // Empire colors
                    primaryLight = empireColors[0];
                    primaryDark = empireColors[1];
                    secondaryLight = empireShades[0];
                    secondaryDark = empireShades[1];
                    factionName = "帝国";
                } else if (this.cityTypes[this.selectedCity] == 0) { // Tianji colors
                    primaryLight = tianjiColors[0];
                    primaryDark = tianjiColors[1];
                    secondaryLight = tianjiShades[0];
                    secondaryDark = tianjiShades[1];
                    factionName = "天极";
                } else if (this.cityTypes[this.selectedCity] == 2) {  // Neutral colors
                    primaryLight = neutralColors[0];
                    primaryDark = neutralColors[1];
                    secondaryLight = neutralShades[0];
                    secondaryDark = neutralShades[1];
                    factionName = "中立";
                }

                this.labelTimer = 0;
                labelVisible = true;
                PacketDispatcher.getGame().repaint();
                return;
            }
            // The right soft key (返回) goes back, as a tap on its label does.
            if (PacketDispatcher.getGame().isKeyPressed(BaseScreen.KEY_SOFT_RIGHT)) {
                PacketDispatcher.getGame().setState((byte) 4); // Go back to the main map
                PacketDispatcher.getGame().clearKeys();
                PacketDispatcher.getGame().repaint();
                return;
            }
            // Any frame without OK or the left soft key held ends here, with no change.
            if (!PacketDispatcher.getGame().isKeyPressed(BaseScreen.KEY_SOFT_LEFT) && !PacketDispatcher.getGame().isKeyPressed(BaseScreen.KEY_OK)) {
                return;
            }
            // OK and the left soft key open worldPop.xml, whose 传送 transfers, as the hint says.
            PacketDispatcher.getGame().loadFormFile("/xml/worldPop.xml");
            PacketDispatcher.getGame().repaint();
            return;
        }
    }

    /**
     * The bottom-right soft-key area spans x from W-52 to W-12 and y from H-30 to H-12, exclusive,
     * where W and H are the screen size. A tap there closes an open popup or leaves the map.
     * Elsewhere it selects the first city, in table order, whose 41x41 box around its point holds
     * the tap; no hit keeps the selection. Tapping the already selected city again opens the
     * popup.
     */
    public final void pointerPressed(int x, int y) {
        if (x > BaseScreen.screenWidth - 52 && y > BaseScreen.screenHeight - 30 && x < BaseScreen.screenWidth - 12 && y < BaseScreen.screenHeight - 12) { // Check if pointer is within the bottom-right soft key area
            if (PacketDispatcher.getGame().getCurrentForm() == null) {
                PacketDispatcher.getGame().setState((byte) 4); // Set screen state to main map
                PacketDispatcher.getGame().repaint();
                PacketDispatcher.getGame().setMenuEnabled(true); // Show menu
            } else {
                PacketDispatcher.getGame().accept((Form2) null); // Close popup form
            }
        } else {
            this.lastSelectedCity = this.selectedCity; // Save last selected city
            int city = this.selectedCity;
            int cursorScreenX = this.cityPositions[this.selectedCity][0] + this.offsetX;
            int cursorScreenY = this.cityPositions[this.selectedCity][1] + this.offsetY;
            int deltaX = x - cursorScreenX;
            int deltaY = y - cursorScreenY;
            // Pointer position in map coordinates
            int mapX = this.cityPositions[this.selectedCity][0] + deltaX;
            int mapY = this.cityPositions[this.selectedCity][1] + deltaY;
            int cityCount = this.cityPositions.length; // Number of city positions

            for (int i = 0; i < cityCount; ++i) {
                int left = this.cityPositions[i][0] - 20;
                int right = this.cityPositions[i][0] + 20;
                int top = this.cityPositions[i][1] - 20;
                int bottom = this.cityPositions[i][1] + 20;
                if (mapX >= left && mapX <= right && mapY >= top && mapY <= bottom) {
                    city = i; // Set selected city
                    break;
                }
            }

            this.selectedCity = city;
            this.nameWidth = BaseScreen.font.stringWidth(this.cityNames[this.selectedCity]);
            if (this.cityTypes[this.selectedCity] == 1) { // Empire colors
                primaryLight = empireColors[0];
                primaryDark = empireColors[1];
                secondaryLight = empireShades[0];
                secondaryDark = empireShades[1];
                factionName = "帝国";
            } else if (this.cityTypes[this.selectedCity] == 0) { // Tianji colors
                primaryLight = tianjiColors[0];
                primaryDark = tianjiColors[1];
                secondaryLight = tianjiShades[0];
                secondaryDark = tianjiShades[1];
                factionName = "天极";
            } else if (this.cityTypes[this.selectedCity] == 2) {  // Neutral colors
                primaryLight = neutralColors[0];
                primaryDark = neutralColors[1];
                secondaryLight = neutralShades[0];
                secondaryDark = neutralShades[1];
                factionName = "中立";
            }

            this.labelTimer = 0;
            labelVisible = true;
            if (lastSelectedCity == this.selectedCity) {
                PacketDispatcher.getGame().loadFormFile("/xml/worldPop.xml");
            }

            PacketDispatcher.getGame().repaint();
        }
    }

    /**
     * The stream holds an int count, then for each region a byte width, byte height, short x and
     * short y. Any read error is printed and swallowed, leaving the regions read so far in
     * tileRegions.
     */
    private void loadCities(byte[] data, String path) {
        try {
            DataInputStream stream;
            if (path == null) {
                stream = new DataInputStream(new ByteArrayInputStream(null));
            } else {
                stream = new DataInputStream(Painter.openResource(path));
            }


            int count = stream.readInt();

            for (int i = 0; i < count; i++) {
                byte width = stream.readByte();
                byte height = stream.readByte();
                short x = stream.readShort();
                short y = stream.readShort();
                TileRegion region = new TileRegion(this, x, y, width, height);
                this.tileRegions.addElement(region);
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Format: signed bytes for columns, rows, tile width and tile height. Then, column by column,
     * each tile's layer 0, layer 1 and flags. Then a byte city count and, per city, UTF name, UTF
     * key, short x, short y, byte type. With path null the bytes come from data. PacketDispatcher.getPlayer()
     * must already exist, since each key is compared with the home city key.
     */
    public final void loadMap(byte[] data, String path) {
        try {
            DataInputStream stream;
            if (path == null) {
                stream = new DataInputStream(new ByteArrayInputStream(data));
            } else {
                stream = new DataInputStream(Painter.openResource(path));
            }

            // Grid data is read column by column, three bytes per cell, matching the [col][row]
            // indexing used in paint.
            this.columns = stream.readByte();
            this.rows = stream.readByte();
            this.tileWidth = stream.readByte();
            this.tileHeight = stream.readByte();
            this.tileLayers[0] = new byte[this.columns][this.rows];
            this.tileLayers[1] = new byte[this.columns][this.rows];
            this.tileFlags = new byte[this.columns][this.rows];

            for (int col = 0; col < this.columns; ++col) {
                for (int row = 0; row < this.rows; ++row) {
                    this.tileLayers[0][col][row] = stream.readByte();
                    this.tileLayers[1][col][row] = stream.readByte();
                    this.tileFlags[col][row] = stream.readByte();
                }
            }

            // The count is a signed byte, so at most 127 cities fit.
            byte cityCount = stream.readByte();
            this.cityPositions = new short[cityCount][2];
            this.cityNames = new String[cityCount];

            this.cityKeys = new String[cityCount];
            this.cityTypes = new byte[cityCount];

            for (int i = 0; i < cityCount; ++i) {
                String name = stream.readUTF();
                String key = stream.readUTF();
                short x = stream.readShort();
                short y = stream.readShort();
                byte type = stream.readByte();
                this.cityPositions[i][0] = x;
                this.cityPositions[i][1] = y;
                this.cityNames[i] = name;
                this.cityKeys[i] = key;
                this.cityTypes[i] = type;
                // There is no break, so if several keys equal the home key, the last one becomes
                // the selection.
                if (this.cityKeys[i].equals(PacketDispatcher.getPlayer().homeCityKey)) {
                    this.selectedCity = i;
                    this.nameWidth = BaseScreen.font.stringWidth(this.cityNames[this.selectedCity]);
                    if (this.cityTypes[this.selectedCity] == 1) { // Empire colors
                        primaryLight = empireColors[0];
                        primaryDark = empireColors[1];
                        secondaryLight = empireShades[0];
                        secondaryDark = empireShades[1];
                        factionName = "帝国";
                    } else if (this.cityTypes[this.selectedCity] == 0) { // Tianji colors
                        primaryLight = tianjiColors[0];
                        primaryDark = tianjiColors[1];
                        secondaryLight = tianjiShades[0];
                        secondaryDark = tianjiShades[1];
                        factionName = "天极";
                    } else if (this.cityTypes[this.selectedCity] == 2) {  // Neutral colors
                        primaryLight = neutralColors[0];
                        primaryDark = neutralColors[1];
                        secondaryLight = neutralShades[0];
                        secondaryDark = neutralShades[1];
                        factionName = "中立";
                    }
                }
            }

            stream.close();
            // Centering example: viewWidth 214 and mapWidth 150 give offsetX = 26 + (188 - 150) /
            // 2 = 45. These offsets persist, because paint only rewrites an axis when the map is
            // large enough to scroll.
            this.mapWidth = this.columns * this.tileWidth;
            this.mapHeight = this.rows * this.tileHeight;
            if (this.mapWidth < this.viewWidth - 26) {
                this.offsetX = 26 + (this.viewWidth - 26 - this.mapWidth >> 1);
            }

            if (this.mapHeight < this.viewHeight) {
                this.offsetY = 28 + (this.viewHeight - this.mapHeight >> 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layer 0 takes the low nibble and layer 1 the high nibble; masking with 240 before the shift
     * drops sign extension, so a byte of -112 gives 144 >> 4 = 9. Any other layer, or a cell
     * outside the grid, gives 0.
     */
    private int getLayerValue(int layer, int col, int row) {
        if (col >= 0 && col < this.columns && row >= 0 && row < this.rows) {
            int value = 0;
            if (layer == 0) {
                value = this.tileFlags[col][row] & 15; // Mask lower 4 bits
            } else if (layer == 1) {
                value = (this.tileFlags[col][row] & 240) >> 4; // Mask upper 4 bits and shift
            }

            return value;
        } else {
            return 0; // Out of bounds
        }
    }

    /**
     * First applies the palette and label reset for the current index. It then searches for the
     * player's home city key, and on a match reapplies them for that city and stops at the first
     * match. With no match the current index is kept. Returns the final index, and needs the city
     * arrays to be loaded.
     */
    public final int updateSelection() {
        labelTimer = 0;
        labelVisible = true;
        this.nameWidth = BaseScreen.font.stringWidth(this.cityNames[this.selectedCity]);
        if (this.cityTypes[this.selectedCity] == 1) { // Empire colors
            primaryLight = empireColors[0];
            primaryDark = empireColors[1];
            secondaryLight = empireShades[0];
            secondaryDark = empireShades[1];
            factionName = "帝国";
        } else if (this.cityTypes[this.selectedCity] == 0) { // Tianji colors
            primaryLight = tianjiColors[0];
            primaryDark = tianjiColors[1];
            secondaryLight = tianjiShades[0];
            secondaryDark = tianjiShades[1];
            factionName = "天极";
        } else if (this.cityTypes[this.selectedCity] == 2) {  // Neutral colors
            primaryLight = neutralColors[0];
            primaryDark = neutralColors[1];
            secondaryLight = neutralShades[0];
            secondaryDark = neutralShades[1];
            factionName = "中立";
        }

        int i = 0;

        for (int count = this.cityKeys.length; i < count; ++i) {
            if (this.cityKeys[i].equals(PacketDispatcher.getPlayer().homeCityKey)) {
                this.selectedCity = i;
                this.nameWidth = BaseScreen.font.stringWidth(this.cityNames[this.selectedCity]);
                if (this.cityTypes[this.selectedCity] == 1) { // Empire colors
                    primaryLight = empireColors[0];
                    primaryDark = empireColors[1];
                    secondaryLight = empireShades[0];
                    secondaryDark = empireShades[1];
                    factionName = "帝国";
                } else if (this.cityTypes[this.selectedCity] == 0) { // Tianji colors
                    primaryLight = tianjiColors[0];
                    primaryDark = tianjiColors[1];
                    secondaryLight = tianjiShades[0];
                    secondaryDark = tianjiShades[1];
                    factionName = "天极";
                } else if (this.cityTypes[this.selectedCity] == 2) {  // Neutral colors
                    primaryLight = neutralColors[0];
                    primaryDark = neutralColors[1];
                    secondaryLight = neutralShades[0];
                    secondaryDark = neutralShades[1];
                    factionName = "中立";
                }
                break;
            }
        }

        return this.selectedCity;
    }
}
