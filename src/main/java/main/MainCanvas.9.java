package main;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import unnamed.BaseScreen;
import unnamed.FormHandler;
import unnamed.FormItem;
import unnamed.Form2;
import unnamed.GameCore;
import unnamed.InputField;
import unnamed.PagedList;
import unnamed.Painter;
import unnamed.ResultListener;
import unnamed.Table;
import unnamed.TextWidget;
import unnamed.Widget;

public final class MainCanvas extends BaseScreen implements ResultListener, FormHandler, CommandListener {
	private static int maxTurns = 100;

    public static String clientVersion = "1.0";
    public static String buildSuffix = ".10";
    public static String appTag = "";
    private static String pendingText = "";
    public String[] menuItems;
    public String[][] itemTable;

    public byte state;
    private byte chatMode = -1;

    public static byte state2;

    public static String account = null;
    public static String password = "";

    public String appId = "";
    public String chargeInfo = "";
    
    public static String chatText = "";
    public String chatMessage;
    
    private byte[] chatSettings = new byte[5];
	public byte[] gameSettings = new byte[8];

	public static Form2 currentPanel;
	public static String phoneNumber;
	public static String currentCity = "0";
	public static byte channel;
	private int idleTicks = 0;
	public static String hint;
	
	public String[] buttonLabels = null;
    public byte menuIndex = 0;
    public Vector reminders = new Vector(10);
    
    public static String accountSuffixLabel = "";
    public static final String[] domainSuffixes = new String[]{"@portal.example", "", "@partner.example"};
    public static String defaultDomain = domainSuffixes[0];
    
    private static String zeroString = Integer.toString(0);
    
    public int pageIndex = 0;
    
    //键盘指令
    private Command okCommand = new Command("", 4, 0);
    private Command backCommand = new Command("", 2, 5);
    private Command insertCommand = new Command("", 2, 5);

    //标准聊天界面
    private Form chatForm = new Form("");
    private TextField chatInput = new TextField("输入要说的话：", "", 30, 0);
    private TextField nickField = new TextField("输入聊天对象的昵称：", "", 6, 0);
    
    private Alert alert = new Alert("");
    
    private String bubbleTemplate = "";
    private String emptyBubble = "";
    
    public short activeSlot = 0;
    public boolean active;
    
    public final void buildPacket(int commandName, String params) {
        ByteStream bytestream1;
        (bytestream1 = new ByteStream()).writeInt(commandName);
        if(params != null) {
	        bytestream1.writeUTF(params);
        }
        else {
	        switch(commandName) {
	            case 16777216: {
	            	bytestream1.writeUTF(clientVersion);
	                
	                if (channel == 6) {
	                	bytestream1.writeUTF(GameMidlet.getUid());
	                	bytestream1.writeUTF("");
					}
					else {
	                    bytestream1.writeUTF(account);
	                    bytestream1.writeUTF(password);
					}
	               
	                bytestream1.writeUTF(transformText());
	                bytestream1.writeUTF(hint);
	                bytestream1.writeUTF(zeroString);
	                bytestream1.writeUTF(chatText);
	                bytestream1.writeUTF(appId);
	                bytestream1.writeUTF(chargeInfo);
	                bytestream1.writeUTF(pendingText);
	                bytestream1.writeUTF(phoneNumber == null ? "" : phoneNumber);
	                bytestream1.writeUTF(buildSuffix);
	                bytestream1.writeByte(chatMode);
                break;
                }
	            
	            case 0x01000003:
	            	bytestream1.writeByte(state);
                break;
                
	            case 33554433:
            	bytestream1.writeByte(GameCore.getInstance().currentPanel);
                    break;
	
	            case 301989890:
            	int i = chatSettings.length;
	            for (int j = 0; j < i; j++) {
	            	bytestream1.writeByte(chatSettings[j]);
				}
	    		break;

	            case 603979795:
	            	bytestream1.writeUTF(appId);
	            	bytestream1.writeUTF(chargeInfo);
	            	bytestream1.writeUTF(ChargeConfig.code);
	            	break;
	
	            default:
	                break;
	        }
        }
        
        //数据包接收
        GameCore.receive(bytestream1.toByteArray());
        bytestream1.close();
    }
	
    public final void nextTalkLine() {
    	this.accept((Form2)null);
		if(this.menuIndex >= buttonLabels.length) {
			return;
		}
		this.loadFormFile("/xml/talk.xml");
		Form2 form;
		FormItem formItem;
		if((formItem = (form = ((BaseScreen)this).getForm()).findItem("tals")) != null) {
			((PagedList)formItem).setCaption(this.buttonLabels[this.menuIndex]);
		}
		
		++this.menuIndex;
	}
    
	//应用频道选择
	public final void applyChannelFlags() {
		Widget widget = ChatManager.chatForm.findChild("set");
		for(int i = 0; i < chatSettings.length; i++) {
			((InputField)widget.findItem(Integer.toString(i+4))).setText(chatSettings[i] == 1 ? "" : "");
			((InputField)widget.findItem(Integer.toString(i+4))).setValue(chatSettings[i] == 1 ? "1" : "0");
		}
		
		super.accept(ChatManager.chatForm);
		super.setVisible(true);
		super.show();
	}
	
	private void refreshChart() {
		Widget veiw;
		FormItem widget;
		if(((BaseScreen)this).getRootForm() == null || (veiw = ((BaseScreen)this).getRootForm().findByName("bar")) == null || (widget = veiw.findItem("prichart")) == null || !(widget instanceof Table)) {
			return;
		}
		
		Table table = (Table)widget;
		FormItem created = FormItem.create(Painter.toStream(ChatManager.lastWorldLine), this, (FormHandler)this);
		if(table.rowCount > 9) {
			table.setRowCount(9);
		}
		
		table.findAdjacent(created, 0);
	}

	private void showAlert(String text, Displayable another) {
		alert.setString(text);
		alert.setTimeout(2000);
		((GameMidlet)((BaseScreen)this).gameCore).display.setCurrent(alert, another);
	}

	private void showInput(byte target, boolean reserve) {
		String str = chatInput.getString();
		ChatManager.defaultChannel = target;
		
		chatForm.deleteAll();
		chatForm.append(chatInput);
		if(reserve) {
			chatInput.setString(str);
		}
		else {
			chatInput.setString("");
		}
		
		chatForm.addCommand(okCommand);
		chatForm.addCommand(backCommand);
		chatForm.addCommand(insertCommand);
		chatForm.setCommandListener(this);
		
		if(target == -1) {
			if(ChatManager.currentChannel == 1) {
				chatForm.append(nickField);
			}
			
			chatForm.setTitle(ChatManager.CHANNEL_NAMES[ChatManager.currentChannel]);
		}
		else {
			chatForm.setTitle(ChatManager.CHANNEL_NAMES[target]);
			if(target == 1 || target == 5) {
				chatForm.append(nickField);
				if(target == 5) {
					nickField.setString("");
				}
			}
		}
		
		chatForm.append("最多可输入30个字符");
		((GameMidlet)((BaseScreen)this).gameCore).display.setCurrent(chatForm);
	}
	
	public final void commandAction(Command command, Displayable input) {
		if(command == okCommand) {
			chatMessage = null;
			chatMessage = chatInput.getString().trim();
			String str = nickField.getString();
			
			if (!chatMessage.equals("")) {
				if (ChatManager.currentChannel == 6) {
					if (ChatManager.defaultChannel == 1 || ChatManager.defaultChannel == 5) {
						if (str.equals("")) {
							showAlert("私聊对象为空，请重新输入", input);
							return;
						}
						
						ChatManager.addMessage(ChatManager.defaultChannel, 0L, str, chatMessage, true);
						chatMessage = new StringBuffer(String.valueOf(str)).append(":").append(chatMessage).toString();
						ChatManager.sendChat(301989889);
					}
					else {
						if (ChatManager.defaultChannel == 0) {
							if(chatSettings[0] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							if (ChatManager.animTickA > 100) {
								ChatManager.animTickA = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
						else {
							if(chatSettings[ChatManager.defaultChannel] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							if (ChatManager.animTickB > 30) {
								ChatManager.animTickB = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
							
						ChatManager.sendChat(301989888);
					}
				}
				else {
					if (ChatManager.currentChannel == 1) {
						if (str.equals("")) {
							showAlert("私聊对象为空，请重新输入", input);
							return;
						}

						ChatManager.addMessage(ChatManager.currentChannel, 0L, str, chatMessage, true);
						chatMessage = String.valueOf(str) + ":" + chatMessage;
						ChatManager.sendChat(301989889);
					}
					else {
						if (ChatManager.currentChannel == 0) {
							if (chatSettings[0] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							if (ChatManager.animTickA > 100) {
								ChatManager.animTickA = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
						else {
							if(chatSettings[ChatManager.currentChannel] == 1) {
	        					showMessage("该频道已关闭");
						        return;
							}
							
							if (ChatManager.animTickB > 30) {
								ChatManager.animTickB = 0;
							}
							else {
								showAlert("您说话太快了，请稍候…^_^", input);
								return;
							}
						}
						
						ChatManager.sendChat(301989888);
					}
				}
				
				((GameMidlet)((BaseScreen)this).gameCore).display.setCurrent(this);
				return;
			}
			
			showAlert("聊天内容为空，请重新输入", input);
		}
		else if(command == backCommand) {
			((GameMidlet)((BaseScreen)this).gameCore).display.setCurrent(this);
		}
		else if(command == insertCommand) {
			insertTemplates();
		}
	}
	
	//XML模板方式
	private void insertTemplates() {
		String str = GameHelper.readTextResource("/xml/insert.xml");
		StringBuffer sb = new StringBuffer();
		//处理装备框
		String embedded = null;
		for(int i = 0, count = 12; i < count; i++) {
			if(i%6 == 0) {
				sb.append("");
			}
			sb.append("");
			if(BagView.equipSlots[i][5] != null) {
				embedded = bubbleTemplate;
				embedded = Painter.replace(embedded, "", BagView.equipSlots[i][5].toString());
				embedded = Painter.replace(embedded, "", new StringBuffer("1:").append(Integer.toString(i)).toString());
				embedded = Painter.replace(embedded, "{name}", BagView.equipSlots[i][2].toString()); //显示名称
				sb.append(embedded);
			}
			else {
				sb.append(emptyBubble);
			}
			sb.append("");
			if(((i+1)%6) == 0) sb.append("");
		}

		str = Painter.replace(str, "{equip}", sb.toString());
		sb.delete(0, sb.length());
		
		//处理包裹框
		int bagSlotsLength = BagView.bagSlots.length;
		for(int i = 0; i < bagSlotsLength; i++) {
			if(i%9 == 0) {
				sb.append("");
			}
			sb.append("");
			if(BagView.bagSlots[i] != null) {
				embedded = bubbleTemplate;
				embedded = Painter.replace(embedded, "", BagView.bagSlots[i][4].toString());
				embedded = Painter.replace(embedded, "", new StringBuffer("2:").append(Integer.toString(i)).toString());
				embedded = Painter.replace(embedded, "{name}", BagView.bagSlots[i][2].toString()); //显示名称
				sb.append(embedded);
			}
			else {
				sb.append(emptyBubble);
			}
			sb.append("");
			if(((i+1)%9) == 0) sb.append("");
		}
		
		//计算不足9的倍数的空格子数
		int tmp1 = BagView.bagSlots.length % 9;
		if(tmp1 != 0) {
			for(int i = 0, size = 9 - tmp1; i < size; i++) {
				sb.append("");
				sb.append(emptyBubble);
				sb.append("");
			}
			sb.append("");
		}
		
		str = Painter.replace(str, "", sb.toString());
		loadFormStream(Painter.toStream(str));
		((GameMidlet)((BaseScreen)this).gameCore).display.setCurrent(this);
	}
	
	private int[] slots;
	//随机选取4条连续的提示文字并居中绘制
	private void drawTips(Graphics g) {
		if(slots == null) {
			slots = new int[4];
			for(int i = 0, base = GameHelper.randomInt(GameHelper.hintTexts.length); i < 4; i++) {
				slots[i] = (base++) % GameHelper.hintTexts.length;
			}
		}
		
		int startY = (screenHeight * 5 / 6 - lineHeight - 2 - 4*(lineHeight + 4)) << 1;
		int oneThird = startY/5;
		for(int i = 0; i < slots.length; i++) {
			g.drawString(GameHelper.hintTexts[slots[i]], screenWidth >> 1, oneThird + i*(lineHeight + 4), Graphics.HCENTER | Graphics.TOP);
		}
	}
	
    public static boolean isSpecialScreen() {
		if(state2 == 13 || state2 == 12) {
			return true;
		}
		
		return false;
	}
    
    //逐字节位变换
	private static String transformText() {
		int tmp = 0xfff89f4a;
		StringBuffer sb = new StringBuffer();
		byte[] pass = "".getBytes();
		
		for (int i = 0; i < pass.length; i++) {
			sb.append((char)((byte)((pass[i] << 5 ^ tmp) >> 5 ^ -1)));
		}
		
		return sb.toString();
	}
	
	/**
	 * 显示提醒.
	 */
	public final void showReminder(byte target, byte arg) {
		if(gameSettings[7] != 0) {
			return;
		}
		
		Form2 form = new Form2(this, this);
    	try {
			form.loadFrom(readEncryptedStream("/xml/reminds.xml"), "form");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	switch(target) {
		    case 0://显示提醒
		    	if(reminders.size() > 0) {
		    		FormItem item;
		    		ArchiveEntry entry = (ArchiveEntry)reminders.elementAt(arg);
		    		if((item = (TextWidget)form.findItem("content")) != null) {
		    			String content = entry.path;
		    			if(entry.kind == 6) {
		    				int ct = (int) ((clock - entry.timestamp)/1000L);//过去秒数
			    			int tmp = (int) (entry.size - ct);//剩余秒数
			    			if(tmp < 0) {
			    				tmp = 0;
			    			}
			    			int sec = tmp%60;
			    			int min = tmp/60;
			    			String timeStr = min+""+sec;
		    				content = Painter.replace(content, "{sec}", timeStr+"");
		    			}
		    			
		    			((TextWidget)item).setText(content);
		    		}
		    		
		    		FormItem formItem;
		    		if((formItem = (TextWidget)form.findItem("")) != null) {
		    			((TextWidget)formItem).setText(entry.target);
		    			((TextWidget)formItem).value = arg+"";
		    			((TextWidget)formItem).setCommand(entry.owner);
		    		}
		    		
		    		if((formItem = (TextWidget)form.findItem("next")) != null) {
		    			if(arg > 0) {
		    				((TextWidget)formItem).setPicId(189);
		    			}
		    			else {
		    				((TextWidget)formItem).setPicId(-1);
		    			}
		    		}
		    		
		    		if((formItem = (TextWidget)form.findItem("last")) != null) {
		    			if(arg < reminders.size() - 1) {
		    				((TextWidget)formItem).setPicId(188);
		    			}
		    			else {
		    				((TextWidget)formItem).setPicId(-1);
		    			}
		    		}
		    		
		    		form.accept((Form2)null);
		    		super.accept(form);
        			Form2.setInputEnabled(true);
		    	}
		    	else {
					appendLog("暂时没有提醒", 5);
				}
		        break;
		        
		    case 1:
		    	if(reminders.size() > 0) {
		    		FormItem item;
		    		ArchiveEntry entry = (ArchiveEntry)reminders.elementAt(arg);
		    		if((item = (TextWidget)form.findItem("content")) != null) {
		    			item.setText(entry.path);
		    		}
		    		
		    		FormItem formItem;
		    		if((formItem = (TextWidget)form.findItem("")) != null) {
		    			((TextWidget)formItem).value = arg+"";
		    			((TextWidget)formItem).setCommand(entry.owner);
		    		}
		    		
		    		if((formItem = (TextWidget)form.findItem("next")) != null) {
		    			((TextWidget)formItem).setCommand("null");
		    			((TextWidget)formItem).setPicId(-1);
		    		}
		    		
		    		if((formItem = (TextWidget)form.findItem("last")) != null) {
		    			((TextWidget)formItem).setCommand("null");
		    			((TextWidget)formItem).setPicId(-1);
		    		}
		    	}
		    	
		    	form.accept((Form2)null);
		    	super.accept(form);
		    	Form2.setInputEnabled(true);
		        break;
    	}
    }
	
	//按通道解析账号后缀
    private static void parseDomain(StringBuffer strbuffer) {
	    if(MainCanvas.channel == 4) {
	        MainCanvas.accountSuffixLabel = TextWidget.readUntil(strbuffer, ':');
	        if("".equals(MainCanvas.accountSuffixLabel)) {
	        	MainCanvas.defaultDomain = domainSuffixes[0];
	    	} 
	    	else if("".equals(MainCanvas.accountSuffixLabel)) {
	    		MainCanvas.defaultDomain = domainSuffixes[1];
	    	} 
	    	else {
	    		MainCanvas.defaultDomain = domainSuffixes[2];
	    	}
	    }
    }
    
    //网络心跳处理
    static void countMessage(MainCanvas mainCanvas) {
    	mainCanvas.idleTicks++;
	    if(mainCanvas.idleTicks >= 250) {
			mainCanvas.buildPacket(16777224, Long.toString(BaseScreen.clock));
			new StringBuffer("发送在线消息:").append(mainCanvas.idleTicks).toString();
			mainCanvas.idleTicks = 0;
		}
    }
}
