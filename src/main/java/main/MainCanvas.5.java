package main;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import unnamed.BaseScreen;
import unnamed.FormHandler;
import unnamed.FormItem;
import unnamed.Form2;
import unnamed.InputField;
import unnamed.MapView;
import unnamed.Node;
import unnamed.ObjectManager;
import unnamed.Painter;
import unnamed.ResultListener;
import unnamed.TextWidget;
import unnamed.Widget;

/**
 * Main game canvas/screen.
 */
public final class MainCanvas extends BaseScreen implements ResultListener, FormHandler, CommandListener{

    /**
     * 客户端版本
     */
    public static String clientVersion = "1.0";
    /**
     * 客户端build版本
     */
    public static String buildSuffix = ".10";
    /**
     * 游戏标识
     */
    public static String appTag = "cjsh";
    /**
     * 菜单列表
     */
    public String[] menuItems;
    /**
     * 各菜单项功能常量
     */
    public String[][] itemTable;
    /**
     * 游戏状态
     */
    public byte state;
    /**
     * 过去的游戏状态
     */
    private static byte prevState;
    /**
     * 最后一次登录的用户名
     */
    public static String userName = "";
    /**
     * 	下次登录的游戏帐号
     */
    public static String account = null;
    /**
     * 登录密码
     */
    public static String password = "";
    /**
     * 画面提示信息
     */
    public static String loadingText;
    /**
     * 资源文件读取器
     */
    public static GameHelper settings = new GameHelper();
    public String chargeInfo = "";   
    /**
     * 当前用户使用的网络状态:CMNET,CMWAP
     */
    public byte avatarIndex;
    public String chatMessage;
    //渠道类型
    public static String channelId = "ob";
    /**
     * 用户网络环境标识
     */
    public static String accountType = "acctp";
    /**
     * 区域id
     */
    public static String zoneId = "";
    private static String subGameKey = "subgame";
    private static String OLD_GAME_KEY = "old";
    /**
     * 手机号码
     */
    public static String MOBILE = "mobile";
    /**
     * 游戏设置
     */
    public byte[] gameSettings = new byte[8];
    /**
     * form显示对象
     */
    public static Form2 currentPanel;
    private static Form2 mapCache;
    /**
     * 副本id
     */
    public static String currentCity = "0";
    /**
     *渠道id
     */
    public static byte channel;
    private int idleTicks = 0;
    public static boolean cmnetDisabled;
    //缓存上次连接的服务器信息
    private static String[] oldUser = new String[2];
    //已连接过服务器
    private static boolean cmnetFail;
    //是否第一次连接服务器
    private static boolean firstEnter = true;
    public static boolean autoLogin;
    /**
     * 提醒信息列表
     */
    public Vector reminders = new Vector(10);
    /**
     * 记录上个账号的账号后缀
     */
    public static String accountSuffixLabel = "云帆号";
    String[] codes = new String[]{"7::00000000", "7::01010100", "7::01020200"};
    private int lineIndex = 0;
    private int timecount = 0;
    public int pageIndex = 0;
    public int scrollOffset = 0;
    public boolean paused = false;
    public short activeSlot = 0;
    public boolean active;

    private void paintNotice(Graphics g) {
        String[] line;
        // Even-numbered lines are prefixed with the player's name. Odd lines are shown as they
        // are.
        if (lineIndex % 2 == 0) {
            line = FormItem.wrapText((new StringBuffer(String.valueOf(unnamed.PacketDispatcher.getPlayer().name))).append(dialogLines[lineIndex]).toString(), BaseScreen.screenWidth - 5, font);
        } else {
            line = FormItem.wrapText(dialogLines[lineIndex], BaseScreen.screenWidth - 5, font);
        }
        g.fillRect(0, 0, BaseScreen.screenWidth, screenHeight);
        Painter.fillRoundBox(g, 0, 0, BaseScreen.screenWidth, screenHeight, 1);
        for (int i = 0; i < line.length; i++) {
            Painter.drawText(g, line[i], BaseScreen.screenWidth >> 1, 5 + i * (font.getHeight() + 1), 0xff, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        }
        timecount++;
        // A line advances every 10 paints, so three lines last 30 frames before the state changes
        // to 4 and the index returns to 0.
        if (timecount % 10 == 0) {
            lineIndex++;
        }
        if (lineIndex > dialogLines.length - 1) {
            setState((byte) 4);
            resetState();
            lineIndex = 0;
        }
    }

    private static void paintVersion(Graphics g) {
        g.setColor(0xffffff);
        // For example, this prints "version:1.0.10".
        g.drawString("version:" + clientVersion + buildSuffix, BaseScreen.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Charge.
     */
    private void openCharge() {
        PassportRequest message;
        String url = null;
        switch (channel) {
            case 0:
                message = new PassportRequest((byte) 7);
                if ("djfc".equals(channelId)) {
                    url = "dlcharge.xml";
                } else {
                    url = "charge.xml";
                }
                // The charge page URL carries the passport name, game tag, zone id and channel id
                // as query parameters. Channels other than 0 and 1 do nothing.
                url = "http://203.0.113.10/passport/ui?ui=" + url + "&passport=" + userName + "&game=" + appTag + "&subgame=" + currentCity + "&chanId=" + channelId;
                message.setUrl(url);
                MessageQueue.enqueue(message);
                return;
            case 1:
                // A value of 1 is answered with the CMNET message, so charging is refused before
                // any request is queued.
                if (avatarIndex == 1) {
                    showMessage("CMNET联网方式不能充值,请在主菜单切换CMWAP联网方式");
                    return;
                }
                // When cmnetDisabled is false, request 10 is queued together with 12. Menu action
                // 8 follows the same pattern with 27.
                if (cmnetDisabled) {
                    message = new PassportRequest((byte) 12);
                } else {
                    message = new PassportRequest((byte) 10, (byte) 12);
                }
                MessageQueue.enqueue(message);
                return;
            default:
        }
    }

    /**
     * 处理点击事件
     * 
     * @param action 事件标识
     */
    private void onMenuAction(byte action) {
        switch (action) {
            case 8:
                if (channel == 1) {
                    if (cmnetDisabled) {
                        MessageQueue.enqueue(new PassportRequest((byte) 27));
                        return;
                    }
                    MessageQueue.enqueue(new PassportRequest((byte) 10, (byte) 27));
                    return;
                }
                MessageQueue.enqueue(new PassportRequest((byte) 27));
                return;
            case 9:
                if (channel == 6) {
                    loadFormFile("/xml/setCm.xml");
                    return;
                }
                autoLogin = false;
                String loginFile = "logon";
        		if (channel == 4) {
        			loginFile = "logon_dl";
        		}else if(channel == 1){
        			loginFile = "logon_zw";
        		}
                String str = GameHelper.readTextResource("/xml/" + loginFile + ".xml");	
        		// On channel 4 the {accname} placeholder always gets a label. An empty
        		// accountSuffixLabel falls back to the default text.
        		if (channel == 4) {     			
                    if (accountSuffixLabel.length() > 0) {
                        str = Painter.replaceText(str, "{accname}", accountSuffixLabel);
                    }else {
                    	str = Painter.replaceText(str, "{accname}", "云帆号");
                    }                    
        		}
                // cmnetFail is set only by connectServer, so before the first connection the form
                // shows "无" for the old server.
                if (cmnetFail) {
                	str = Painter.replaceText(str, "$oc", "check1()");
                	str = Painter.replaceText(str, "$old", oldUser[1]);
                }else{
                	str = Painter.replaceText(str, "$oc", "check()");
                	str = Painter.replaceText(str, "$old", "无");
                }
                loadFormStream(Painter.openStream(str));
                if (userName != null) {
                    ((InputField) findWidget("logon").findItem("name")).setText(userName);
                    ((InputField) findWidget("logon").findItem("password")).setText(InputField.encode(password));
                    ((InputField) findWidget("logon").findItem("password")).setDefault(password);
                }
                setDirty(true);
                return;
            case 10:
                loadFormFile("/xml/reg.xml");
                fillRegForm();
                return;
            case 11:
            	loadFormFile("/xml/net_Set.xml");
            	return;
            case 12:
                openCharge();
                return;
            case 13:
            	setState((byte) 10);
                return;
            case 14:
                loadFormFile("/xml/help.xml");
                return;
            case 15:
            	if(channel == 1) {
            		loadFormFile("/xml/about_zw.xml");
            		return;
            	}
            	loadFormFile("/xml/about.xml");
                return;
            case 16:
                if (channel == 1) {
                    loadFormFile("/xml/isExit.xml");
                    return;
                }
                setState((byte) 9);
                break;
            default:
        }
    }

    private void paintHud(Graphics g) {
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        ObjectManager.drawAll(g);
        drawTroopEntry(g, unnamed.PacketDispatcher.getPlayer(), 22, 5, 38);       
        // The target's entry and mismatch text are drawn only when neither its hp nor its mp
        // percentage is 100.
        if (ObjectManager.current.hpPercent != 100 && ObjectManager.current.mpPercent != 100) {
            drawTroopEntry(g, ObjectManager.current, 116, 5, 20);
            String isOK;
            if ((isOK = BagView.findMismatch(ObjectManager.current.roleName)) != null) {
                Painter.drawText(g, isOK, 95, 40, 0, 0x1d4d3, Graphics.HCENTER | Graphics.TOP);
            }
        }
        String name = unnamed.PacketDispatcher.getView().state.title;
        String id = "(" + unnamed.PacketDispatcher.getPlayer().areaId + "," + unnamed.PacketDispatcher.getPlayer().serverId + ")";
        int start = (MapView.minimapWidth - font.stringWidth(name)) / 2;
        if (paused) {
            // While paused, the title moves 4 pixels left each frame. Once it passes the minimap's
            // left edge, scrollOffset counts the hidden width. When that exceeds the title width,
            // the title restarts from the right screen edge.
            pageIndex = pageIndex - 4;
            if (pageIndex < unnamed.PacketDispatcher.getView().minimapX) {
                scrollOffset += 4;
            }
            if (scrollOffset > font.stringWidth(name)) {
                pageIndex = BaseScreen.screenWidth;
                scrollOffset = 0;
            }
        } else {
            pageIndex = start + unnamed.PacketDispatcher.getView().minimapX;
        }
        // The title is clipped to the minimap's width and a 19-pixel band, so the scrolling text
        // never spills outside it. The full clip is restored before the coordinates are drawn.
        g.setClip(unnamed.PacketDispatcher.getView().minimapX, 0, MapView.minimapWidth, 19);
        Painter.drawText(g, name, pageIndex, 0, 0, 16776960, 0x14);
        start = (MapView.minimapWidth - font.stringWidth(id)) / 2;
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        Painter.drawText(g, id, start + unnamed.PacketDispatcher.getView().minimapX, 17, 0, 16777215, 0x14);
        unnamed.PacketDispatcher.getPlayer().drawInfo(g);
        unnamed.PacketDispatcher.getPlayer().drawStatus(g);

        if (gameSettings[7] == 0 && reminders.size() > 0) {
            // Each reminder stays on screen for 10 frames before the next one. With 3 reminders at
            // frame 47, 47 % 30 = 17 and 17 / 10 = 1, so the second entry is drawn.
            int msgIndex = BaseScreen.frameCounter % (reminders.size() * 10) / 10;
            ArchiveEntry msg = (ArchiveEntry) (reminders.elementAt(msgIndex));
            int msgX = BaseScreen.screenWidth - 3 * BaseScreen.cellSize;
            int msgY = 20 + 15 + MapView.minimapHeight;
            if (msg.kind == 6) {
                int iconX = msgX - Painter.textWidth(msg.flags);
                settings.drawSprite(g, (int) msg.flags, iconX, msgY, 0);
                g.setColor(0x55664);
                // The countdown is timestamp plus size seconds. With size 125 and 30 seconds
                // elapsed, 95 remain and "01:35" is shown. A negative remainder shows as 00:00.
                int time = (int) ((nowMillis - msg.timestamp) / 1000);
                int nowTime = (int) (msg.size - time);
                if (nowTime < 0) {
                    nowTime = 0;
                }
                int m = nowTime / 60;
                int ss = nowTime % 60;
                String minite = "00";
                String second = "00";
                if (m == 0) {
                    minite = "00";
                } else if (m < 10) {
                    minite = "0" + m;
                } else {
                    minite = "" + m;
                }
                if (ss == 0) {
                    second = "00";
                } else if (ss < 10) {
                    second = "0" + ss;
                } else {
                    second = "" + ss;
                }
                Painter.drawText(g, "" + minite + ":" + second, msgX, msgY, 0x55664, 0xffffff, 0x14);
                // A kind 6 reminder ends the HUD with the countdown, so it never gets the blinking
                // icon or the name text below.
                return;
            }
            int iconX = msgX - Painter.iconFrames[2].image.getWidth();
            // On every fifth frame the alternate icon frame is drawn, which makes the icon blink.
            if (BaseScreen.frameCounter % 5 == 0) {
                Painter.iconFrames[1].draw(g, iconX - Painter.iconFrames[0].image.getWidth(), msgY, 0, 0);
            } else {
                Painter.iconFrames[0].draw(g, iconX - Painter.iconFrames[0].image.getWidth(), msgY, 0, 0);
            }
            if (msg.kind == 5) {
            	if (BaseScreen.frameCounter % 5 == 0) {
                    Painter.iconFrames[3].draw(g, iconX, msgY, 0, 0);
                }else {
                    Painter.iconFrames[2].draw(g, iconX, msgY, 0, 0);
                }
            } else {
                settings.drawSprite(g, (int) msg.flags, iconX, msgY, 0);
            }
            if (channel != 1) {
                g.setColor(0x55664);
                Painter.drawText(g, msg.name, msgX, msgY, 0x55664, 0xffffff, 0x14);
            }
        }
    }

    /**
     * 处理命令按钮事件
     * 
     * @param action 按钮event标识
     */
    public final void onCommandKey(byte action) {
        // Keys are ignored while inactive or while a form is already open.
        if (!isActive()) {
            return;
        } else if (getCurrentForm() != null) {
            return;
        } else if (isKeyPressed(keyFirst) || action == 1) {
            currentPanel.accept(null);
            pushForm(currentPanel);
            setDirty(true);
            refresh();
            Widget page;
            FormItem btn;
            // The pvp label is refreshed each time the panel opens, so it matches the player's
            // current setting.
            if ((page = findWidget("set")) != null) {
                if ((btn = page.findItem("p")) != null) {
                    if (unnamed.PacketDispatcher.getPlayer().pvpEnabled) {
                        btn.setLabel("5关闭pvp");
                    } else {
                        btn.setLabel("5打开pvp");
                    }
                }
            }
            refresh();
            return;
        } else if (isKeyPressed(keySecond) || action == 0) {
            mapCache.accept(null);
            pushForm(mapCache);
            setDirty(true);
            refresh();
            Widget page;
            FormItem btn;
            if ((page = findWidget("ride")) != null) {
                if ((btn = page.findItem("horse")) != null) {
                    if (unnamed.PacketDispatcher.getPlayer().rideOn) {
                        btn.setLabel("2骑乘休息");
                    } else {
                        btn.setLabel("2骑乘出战");
                    }
                }
            }
            refresh();
            return;
        } else if (isKeyPressed(keyThird)) {
            if (ObjectManager.current != null && ObjectManager.current.cooldown != 0) {
                // The cooldown is in seconds and is stored in milliseconds, so 5 becomes 5000.
                unnamed.PacketDispatcher.getPlayer().cooldownMillis = ObjectManager.current.cooldown * 1000;
                unnamed.PacketDispatcher.getPlayer().sendCommand((byte) 0x0C);
                unnamed.PacketDispatcher.getPlayer().pendingAction = 3;
            } else {
                applyChannelFlags();
            }
        } else if (isKeyPressed(keyFourth)) {
            if (gameSettings[7] == 0) {
                showReminder((byte) 0, (byte) (reminders.size() - 1));
            }
        }
    }

    public final void loadFormStream(InputStream stream) {
        // A null stream is ignored here. loadFormFile has no such check.
        if (stream == null) {
            return;
        }
        showForm(stream);
    }

    public final void loadFormFile(String fileName) {
        InputStream stream;
        stream = readEncryptedStream(fileName);
        showForm(stream);
    }

    /**
     * Reads encrypted data from a stream.
     * 
     * @return decrypted data
     * @param fileName file name
     */
    public static InputStream readEncryptedStream(String fileName) {
        InputStream in = null;
        byte[] buf = null;
        try {
            in = Painter.openResourceStream(fileName);
            // The first four bytes are a big-endian length, so the header 00 00 01 2C gives a
            // 300-byte body.
            int lenght = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8 | in.read() & 0xff;
            buf = new byte[lenght];
            in.read(buf);
            for (int i = 0; i < lenght; i++) {
                // Each body byte is XORed with 0xFF, which inverts every bit (0x3C becomes 0xC3);
                // applying it twice restores the original byte.
                buf[i] = (byte) (buf[i] ^ 0xFF);
            }
            in.close();
            in = new ByteArrayInputStream(buf);
            return in;
        } catch (Exception error) {
        }
        return null;
    }

    /**
     * Parses a form from an XML stream and returns the parsed form.
     * 
     * @param stream stream object
     * @return parsed form
     */
    public final Form2 parseForm(InputStream stream) {
        InputStream in = stream;
        byte[] arr = null;
        try {
            arr = GameHelper.readAllBytes(in);
            // The decoded string is discarded; the bytes are rewrapped so the form parser reads
            // from memory.
            new String(arr, "UTF-8");
        } catch (Exception x) {
            x.printStackTrace();
        }
        in = new ByteArrayInputStream(arr);
        Form2 form = new Form2(this, this);
        try {
            form.loadFrom(in, "form");
        } catch (Exception x) {
            x.printStackTrace();
            // A parse failure yields null, which showForm treats as "show nothing".
            form = null;
        }
        return form;
    }

    /**
     * 显示表单
     * 
     * @param stream
     */
    private void showForm(InputStream stream) {
        Form2 form;
        if ((form = parseForm(stream)) == null) {
            return;
        }
        if (form.hasUpBox()) {
            form.setHandler(this);
        }
        // When an overlay is open, the new form is attached to it instead of pushed onto the
        // stack.
        if (getOverlay() != null) {
            getOverlay().accept(form);
        } else {
            pushForm(form);
        }
        setDirty(true);
    }

    /**
     * 动态添加组件
     * 
     * @param flags ：0为添加,1为删除,2为修改,3为添加更多画面,4为关闭form,5为重置form
     * @param container ：更新的目标对象,对象名:若对象名带点,表示内部组件
     * @param target :新组件的XML内容
     */
    public final void updateComponent(byte flags, String container, String target) {
        Widget screen;
        Form2 form;
        int widgetPos;
        // A container name with a dot addresses an item inside a form. "logon.name" selects form
        // "logon" and item "name"; without a dot, dest stays null.
        if ((widgetPos = container.indexOf('.')) >= 0) {
            form = (screen = findWidget(container.substring(0, widgetPos))) != null ? (Form2) screen : null;
        } else {
            form = (screen = findWidget(container)) != null ? (Form2) screen : null;
        }
        if (form == null) {
            return;
        }
        //获取目标组件
        FormItem origin = null;
        FormItem dest = null;
        int childPos;
        if ((childPos = container.indexOf('.')) >= 0 && (screen = findWidget(container.substring(0, childPos))) != null) {
            dest = screen.findItem(container.substring(childPos + 1));
        }
        // An empty target leaves origin null, so flag 0 adds nothing and flag 2 changes nothing.
        if (target.length() > 0) {
            origin = FormItem.loadItem(Painter.openStream(target), this, this);
        }
        if (form == null) {
            return;
        }
        //根据flags处理
        if (flags == 0) {//添加组件
            if (origin != null) {
                if (dest instanceof Widget) {
                    ((Widget) dest).addChild(origin);
                } else {
                    form.addItem(origin);
                }
            }
        } else if (flags == 1) {//删除组件
            FormItem next;
            // The sibling is taken before removal, while the focused item is still in the form, so
            // focus can move to it afterwards.
            next = form.getSiblingOf(form.getFocused());
            form.removeItem(dest);
            if (next != null) {
                form.focusItem(next);
            } else {
                form.focusItem(null);
            }
        } else if (flags == 2) {//修改组件
            if (dest != null && origin != null) {
                FormItem lastCurrent, newCurrent;
                lastCurrent = form.getFocused();
                form.replaceItem(dest.getName(), origin);
                // Replacing a whole widget can drop the focused child, so focus is looked up again
                // by the child's name and cleared if it no longer exists.
                if (!(dest instanceof Widget)) {
                    if (lastCurrent == dest) {
                        form.focusItem(origin);
                    }
                } else if (lastCurrent != null) {
                    //widget
                    if ((newCurrent = form.findItemByName(lastCurrent.getName())) != null) {
                        form.focusItem(newCurrent);
                    } else {
                        form.focusItem(null);
                    }
                }
            }
        } else if (flags == 3) {//add more content to the form
            if (origin != null && origin instanceof Form2) {
                form.next().accept((Form2) origin);
                ((Form2) origin).accept(form.getParentForm());
            }
        } else if (flags == 4) {//closeForm
            form.closeForm();
        } else if (flags == 5) {//reset support
            Node parent;
            // The following node is unlinked before the form resets and detaches itself.
            if ((parent = form.next()) != null) {
                parent.accept(null);
            }
            form.reset();
            form.accept(null);
        }
        // Input is re-enabled after every flag. A container that is not found returns early and
        // skips this.
        Form2.setInputEnabled(true);
    }

    /**
     * 处理弹出菜单返回的选项
     * option格式: 模式:内容
     * 	r：按编号处理内容,不刷新画面
     * 	u：按编号处理内容并刷新画面
     * 	n：连接服务器
     * 	g：由主画面处理
     * 	c：不处理
     * @param action the result as a string
     */
    public final void onResult(String action) {
        new StringBuffer("option : ").append(action).toString();
        StringBuffer option = new StringBuffer(action);
        String tag;
        // The first field is the mode. For "u:1A:abc", applyOption sends id 0x1A (26) with "abc"
        // and marks the screen dirty. An unknown mode is ignored.
        if ((tag = TextWidget.readUntil(option, ':')).startsWith("r")) {
            applyOption(option, false);
            return;
        }
        if (tag.startsWith("u")) {
            applyOption(option, true);
            return;
        }
        if (tag.startsWith("n")) {//连接服务器
            connectServer(option);
            return;
        }
        if (tag.startsWith("g")) {
            dispatchCommand(option);
            return;
        }
        if (tag.startsWith("c")) {
            return;
        }
    }

    private void applyOption(StringBuffer option, boolean flags) {
        String id = TextWidget.readUntil(option, ':');
        // The id is parsed as hexadecimal, so a non-hex id throws NumberFormatException.
        buildPacket(Integer.parseInt(id, 16), option.toString());
        setDirty(flags);
    }

    private void connectServer(StringBuffer option) {
        setDirty(false);
        // The fields are read in the fixed order ip:port:id:ip_v6.
        String ip = TextWidget.readUntil(option, ':');
        String port = TextWidget.readUntil(option, ':');
        String id = TextWidget.readUntil(option, ':');
        String ip_v6 = TextWidget.readUntil(option, ':');
        currentCity = id;
        // The zone and server details are stored only on the first connection of the run, after
        // which firstEnter stays false.
        if (firstEnter) {
            if (oldUser == null) {
                oldUser = new String[2];
            }
            oldUser[0] = ip + ":" + port + ":" + id + ":" + ip_v6;
            oldUser[1] = ip_v6;
            GameHelper.saveStrings(new String[]{currentCity}, subGameKey);
            GameHelper.saveStrings(new String[]{oldUser[0], oldUser[1]}, OLD_GAME_KEY);
            firstEnter = false;
        }
        // Channel 6 always connects through the proxy and ignores the ip and port from the option.
        if (channel == 6) {
            unnamed.PacketDispatcher.connect(GameMidlet.getProxyServer());
        } else {
            unnamed.PacketDispatcher.connect("socket://" + ip + ":" + port);
        }
        // 16777233 is 0x01000011 and 16777216 is 0x01000000. Both are sent right after the
        // connect, the first one carrying the zone id.
        buildPacket(16777233, currentCity);
        buildPacket(16777216, null);
        unnamed.PacketDispatcher.getView().saveState(33554480);
        idleTicks = 0;
        // From now on the login form shows the stored server and uses check1() instead of check().
        cmnetFail = true;
    }  
}
