package main;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.Form2;
import unnamed.FormItem;
import unnamed.PacketDispatcher;
import unnamed.Painter;
import unnamed.Table;

public final class ChatManager
{

	private static byte[] mutedChannels = new byte[6];
 // rows currently held by the visible chat table
 private static int msgMaxHeight = 0;
 // ticks since the ticker last scrolled
 private static int idleTicks;
 private static int mScrollY;
 private static int mScrollYoffset;
 // 0 idle, 1 drop the top line, 2 grow by one line, 3 shrink by one line
 private static int mScrollState;
 private static int mScrollHeight;
 private static int lastTime=0;
 private static int SpeedC=60;
  // tag and colour pairs, one pair per channel
  private static String[] sChannelName = new String[]{"【世】", "90d170", "【私】", "ca9034", "【队】", "90d170", "【团】", "ffa044", "【场】", "e1e1e1", "【系统】", "37FF00"};
 public static final String[] CHANNEL_NAMES = new String[]{"世界频道", "私人频道", "队伍频道", "军团频道",  "场景频道", "联系客服"};
 private static String[] FRONT_TAG = new String[]{"【GM】", "f43434"};
 private static String BOLT_CODE = "<tr><td><a nm='$v'>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c'>说：$text</a></td></tr>";
 private static String BOLT_IMG_CODE = "</a><a pic='$p'/><a c='$c'>";
 
 public static Form2 chatForm;
 private static Vector msgLines = new Vector();
 private static Vector colorLines = new Vector();
 private static byte bufferSize =1;
 public static int animTickA=100;
 public static int animTickB=30;
 // 20 entries per channel
 private static String[] messageCache;
 // the latest 20 entries of all channels
 private static String[] privatecach;
 public static byte currentChannel=(byte)CHANNEL_NAMES.length;
 public static byte defaultChannel=-1;
 public static boolean lastFromMe=false;
 public static String lastWorldLine=null;
 private static boolean[] haveMessage;
 public static int clipY;
	
	public static void init(){
		if(chatForm!=null){
			return;
		}
		chatForm=new Form2(PacketDispatcher.getGame(),(PacketDispatcher.getGame()));
		try {
			chatForm.load(MainCanvas.readEncryptedStream("/xml/chat.xml"), "form");
		} catch (Exception e) {
		}
		bufferSize=2;
		mScrollState = 0;
		messageCache=new String[120];
		privatecach=new String[20];
		haveMessage=new boolean[7];
	}
	
	public static void reset(){
		if(chatForm==null){
			return;
		}
		msgLines.removeAllElements();
		colorLines.removeAllElements();
		FormItem item = chatForm.findItem(new StringBuffer().append("ctb").append(currentChannel).toString());
		if ((item!=null)&&(item instanceof Table))
		{
			((Table)item).clear( );
		}
		messageCache=new String[120];
		privatecach=new String[20];
		haveMessage=new boolean[7];
	}

	static int toPictureId(byte offset)
	{
		return 258 + offset % 10;
	}

	public static void addMessage(byte channelid1, long id, String name, String message, boolean isOwn)
	{
		boolean isGM = (channelid1 & 0x80) != 0;
		byte channelid=(byte)(channelid1 & 127);
		if(mutedChannels[channelid]==1){
			return;
		}
		haveMessage[channelid]=true;
	  String sss= message;
		// "#n" becomes a bar character, a colour attribute becomes " <rrggbb", its placeholder ">"
		StringBuffer tbuff = new StringBuffer();
		tbuff.append(message.charAt(0));
		for (int iii = 0; iii < message.length(); iii++)
		{
			if (iii == 0) {
				tbuff.deleteCharAt(0);
			}
	    char itemstr=message.charAt(iii);
	    char nextstr=(char)' ';
	    if (iii < message.length() - 1) {
	    	nextstr=(char)message.charAt(iii + 1);
	    }
	    if (((itemstr!='#')&&(itemstr!='＃'))||(!Character.isDigit(nextstr))||Character.digit(nextstr, 10) >= 10 ||Character.digit(nextstr, 10)<0) {
	    	if(itemstr=='<'){
	    		// a '<' that no '>' closes ends the text: the tag loop below would run past its end;
	    		// the line's markup takes it as text
	    		if(message.indexOf('>',iii)<0){
	    			sss=sss.substring(0,iii)+Painter.replace(sss.substring(iii),"<","&lt;");
	    			break;
	    		}
	    		itemstr=message.charAt(iii);
	    		for(;itemstr!='>';){	    			
	    			if(itemstr==' '&&message.charAt(iii)=='c'&&message.charAt(iii+1)=='='){
	    				if(message.charAt(iii+3)!='$'){
	    					tbuff.append(' ');
	    					tbuff.append('<');
	    					tbuff.append(message.substring(iii+3,iii+9));
	    				}else{
	    					tbuff.append('>');
	    				}
	    			}
	    			itemstr=message.charAt(iii++);	    			
	    		}
	    		iii--;
	    	}else{
	    		tbuff.append(itemstr);
		      if (iii == message.length() - 1) {
		      	tbuff.append(nextstr);
		      }	    		
	    	}
      } else {
        iii++;
        tbuff.append(BAR_CHARS[Character.digit(nextstr, 10)]);
      }
		}
		message = tbuff.toString();
		StringBuffer builder = new StringBuffer();
		if (channelid == 1)
		{
			if (isOwn)
			{
				builder.append(sChannelName[channelid << 1]);
				builder.append("我对");
				builder.append(name);
				builder.append("说：");
				builder.append(message);
			}
			else
			{
				builder.append(sChannelName[channelid << 1]);
				builder.append(name);
				builder.append("对我说：");
				builder.append(message);
			}
		}else{
			if (isGM)
			{
				builder.append(FRONT_TAG[0]);
			}
			else
			{
				builder.append(sChannelName[channelid << 1]);
			}
			if (id == PacketDispatcher.getPlayer().stamp)
			{
				name = "我";
			}
			builder.append(name);
			builder.append("说：");
			builder.append(message);
		}
		wrapText(BaseScreen.font, builder.append(' '), BaseScreen.screenWidth - 5, channelid);
		String bolt = Painter.replace(BOLT_CODE, "$name", name);
		bolt = Painter.replace(bolt, "$text", formatLinks(sss));
		bolt = Painter.replace(bolt, "$c", sChannelName[channelid * 2 + 1]);
		bolt = Painter.replace(bolt, "$pd", sChannelName[channelid << 1]);
		bolt = Painter.replace(bolt, "$v", Integer.toString(channelid));
		if(id != PacketDispatcher.getPlayer().stamp&&id!=-1){
			bolt = Painter.replace(bolt, "$id", Long.toString(id));
			bolt = Painter.replace(bolt, "$md", "m:m");
		}
		if (channelid == 1)
		{
			if (isOwn)
			{
				bolt = Painter.replace(bolt, "$d", "我对");
				bolt = Painter.replace(bolt, "$e", " ");
			}
			else
			{
				bolt = Painter.replace(bolt, "$d", " ");
				bolt = Painter.replace(bolt, "$e", "对我");
			}
		}
		else
		{
			bolt = Painter.replace(bolt, "$d", " ");
			bolt = Painter.replace(bolt, "$e", " ");
		}
		insertOCCList(bolt,channelid);
		if ((currentChannel==CHANNEL_NAMES.length || currentChannel == channelid))
		{
			msgMaxHeight+=1;
			FormItem item = chatForm.findItem(new StringBuffer().append("ctb").append(currentChannel).toString());
			InputStream bis = Painter.toStream(bolt);
			FormItem row = FormItem.parse(bis, PacketDispatcher.getGame(), PacketDispatcher.getGame());
			if ((item!=null)&&(item instanceof Table))
			{
				// the table's own rows: a tab switch refills it from the cache, so no count kept here holds
				msgMaxHeight = ((Table)item).childCount;
				if(msgMaxHeight>=20){
					((Table)item).removeRow(msgMaxHeight-1);
					msgMaxHeight -= 1;
				}
				((Table)item).insertRow(row,0);
			}
			
		}
		
		if(channelid==1){
			lastWorldLine=bolt;
			lastFromMe=!isOwn;
		}
	}

	// replaces each "#n" with the markup of emoticon picture n
	private static String formatLinks(String linkMsg)
	{
		String news = linkMsg;
		int i = 0;
		int j = -1;
		int k = 0;
		while (k < linkMsg.length()) {
			if (((linkMsg.charAt(k) == '#')||(linkMsg.charAt(k) == '＃'))&&(k + 1 < linkMsg.length()) &&  Character.isDigit(linkMsg.charAt(k + 1)) && Character.digit(linkMsg.charAt(k + 1), 10) < 10)
			{
				String f = Painter.replace(BOLT_IMG_CODE, "$p", new StringBuffer().append(toPictureId((byte)Character.digit(linkMsg.charAt(k + 1), 10))).toString());
				if (i == 0) {
					news = linkMsg.substring(0, k);
				}
				String u = "";
				if ((j >= 0) && (j + 2 < k)) {
					u = linkMsg.substring(j + 2, k);
				}
				news = new StringBuffer().append(news).append(u).append(f).toString();
				j=k;
				i++;
			}
			k++;
		}
		if ((j >= 0) && (j + 2 < linkMsg.length())) {
			news = new StringBuffer().append(news).append(linkMsg.substring(j + 2, linkMsg.length())).toString();
		}
		return news;
	}

	public static void setChannel(int channelString)
	{
		currentChannel=(byte)channelString;
		FormItem item = chatForm.findItem(new StringBuffer().append("ctb").append(currentChannel).toString());
		if ((item!=null)&&(item instanceof Table))
		{
			((Table)item).clear( );
			for(int iiii=0;iiii<20;iiii++){
				String s;
				if(channelString==6){
						 s=privatecach[iiii];
				}else{
						 s=messageCache[channelString*20+iiii];
				}
				if(s!=null){
					InputStream bis = Painter.toStream(s);
					FormItem row = FormItem.parse(bis, PacketDispatcher.getGame(), PacketDispatcher.getGame());
					((Table)item).insertRow(row,iiii);
				}
			}
		}
	}
	
	private static void insertOCCList(String s,int channelString){
		for(int dsdcc=19;dsdcc>0;dsdcc--){
		if(messageCache[channelString*20+dsdcc-1]!=null){
			messageCache[channelString*20+dsdcc]=messageCache[channelString*20+dsdcc-1];
		}
		if(privatecach[dsdcc-1]!=null){
			privatecach[dsdcc]=privatecach[dsdcc-1];
		}
		}
	  messageCache[channelString*20]=s;
	  privatecach[0]=s;
	}

	public static void sendChat(int sendChat)
	{
		ByteStream packet = new ByteStream();
		packet.writeInt(sendChat);
		switch (sendChat)
		{
		case 301989888:
			// message to the selected channel
			if(currentChannel==CHANNEL_NAMES.length){
				packet.writeByte(defaultChannel);
			}else{
				packet.writeByte(currentChannel);
			}
			packet.writeUTF(PacketDispatcher.getGame().chatMessage);
			break;
		case 301989889:
			// message with a target id of 0
			packet.writeLong(0L);
			packet.writeUTF(PacketDispatcher.getGame().chatMessage);
			break;
		default:
			break;
		}
		PacketDispatcher.receive(packet.toByteArray());
		packet.close();
	}

	public static void paint(Graphics g)
	{	
		int by=bufferSize;
		if(by==0){
			return;
		}
		int w = BaseScreen.screenWidth;
		int h = BaseScreen.lineHeight * mScrollHeight + mScrollY;
		int imgY = BaseScreen.screenHeight - h - 28 - 5;
		clipY=imgY;
		lastTime++;
		int num = msgLines.size() > by ? by + 1 : msgLines.size();
		g.setClip(0, imgY, w, h);
		GameHelper.fillRectRgb(g,0, imgY, w, h, -2013265920);
		for (int i = 0; i < num; i++)
		{
			String pic = (String)msgLines.elementAt(i);
			int iX = 0;
			int iY = imgY - mScrollYoffset + i * BaseScreen.lineHeight;
			int iColor = Integer.parseInt((String)colorLines.elementAt(i), 16);
			int stringH=20;
			int offset=4;
			if (pic == null||pic.length() == 0) continue;
			g.setColor(iColor);
			for (int j = 0; j < pic.length(); j++)
			{
				char charTemp=pic.charAt(j);
				int barIndex=-1;
				for(int iii=0;iii<BAR_CHARS.length;iii++){
					if(charTemp==BAR_CHARS[iii]){
						barIndex=iii;
						break;
					}
				}
				if (barIndex>=0){
					// two-frame emoticon animation
					MainCanvas.settings.drawSprite(g, toPictureId((byte)barIndex) + lastTime / 3 % 2, iX + offset, iY, 0);
					iX += 13;
				}
				else if (pic.charAt(j) == '<'){
					g.setColor(Integer.parseInt(pic.substring(j+1, j+7), 16));
					j+=6;
				}
				else if (pic.charAt(j) == '>'){
					g.setColor(iColor);
				}
				else {
					g.drawChar(pic.charAt(j), iX + offset, iY, 20);
					iX += BaseScreen.font.charWidth(charTemp);
				}
			}
		}
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
	}

  public final static void tick()
  {
    if (mScrollState == 1)
    {
      mScrollYoffset = (mScrollYoffset + 8);
      if (mScrollYoffset > BaseScreen.lineHeight)
      {
        mScrollYoffset = BaseScreen.lineHeight;
        removeOldest();
        mScrollState = 0;
        mScrollYoffset = 0;
        idleTicks = 0;
      }
    }
    else if (mScrollState == 2)
    {
      mScrollY = (mScrollY + 8);
      if (mScrollY > BaseScreen.lineHeight)
      {
        mScrollY = BaseScreen.lineHeight;
        mScrollState = 0;
        mScrollY = 0;
        mScrollHeight++;
        idleTicks = 0;
      }
    }
    else if (mScrollState == 3)
    {
      mScrollY = (mScrollY - 8);
      mScrollYoffset = (mScrollYoffset + 8); 
      	if (-mScrollY > BaseScreen.lineHeight)
      	{
      		mScrollY = mScrollYoffset = -BaseScreen.lineHeight;
      		removeOldest();
      		mScrollYoffset = 0;
      		mScrollY = 0;
      		mScrollState = 0;
      		mScrollHeight--;
      		idleTicks = 0;
      	}
    }
    else if ((msgLines.size() > 0) && (idleTicks > SpeedC))
    {
      if (msgLines.size() > bufferSize)
      {
				mScrollState = 1;
				mScrollYoffset=0;
      }
      else if (mScrollHeight > 0)
      {
      	mScrollState = 3;
      	mScrollY=0;
      	mScrollYoffset = 0;
      }
    }
    if ((mScrollState <= 0)&&(mScrollHeight != msgLines.size()))
    {
      if ((mScrollHeight < bufferSize) && (mScrollHeight < msgLines.size()))
      {
      	mScrollState = 2;
      	mScrollYoffset=0;
      	mScrollY=0;
      }
      else if (mScrollHeight > msgLines.size())
      {
      	mScrollState = 3;
      	mScrollY=0;
      }
    }
    if ((mScrollState <= 0)&&(msgLines.size() > 0))
    {
    	idleTicks += 1;
    }
		FormItem item = ((BaseScreen)PacketDispatcher.getGame( )).getCurrentForm( );
		if ((item!=null)&&("chat".equals(item.getName( ))))
		{
		  // flag the tabs of other channels that have unread messages
		  haveMessage[currentChannel]=false;
		  for(int i=0;i<6;i++){
		    if(currentChannel==CHANNEL_NAMES.length){
		      chatForm.blink[i+1]=false;
		    }else if(haveMessage[i]&&i!=currentChannel){
		      chatForm.blink[i+1]=true;
		    }else{
		      chatForm.blink[i+1]=false;
		    }
		  }
		}
		
		if(animTickA++>(Integer.MAX_VALUE-5)){
			animTickA=100;
		}
		if(animTickB++>(Integer.MAX_VALUE-5)){
			animTickB=30;
		}
  }

  private static void removeOldest()
  {
    if (msgLines.size() > 0)
    {
      msgLines.removeElementAt(0);
      colorLines.removeElementAt(0);
      updateScrollDelay();
    }
  }

  // splits the text into lines that fit the width; '`' forces a line break
  private static void wrapText(Font txtFont, StringBuffer builder, int frontOffset, int channelString)
  {
    int offset = frontOffset;
    int low = 0;
    boolean flag = false;
    String str1 = null;
    for (int j = 0; j < builder.length(); j++)
    {
    	char ch = builder.charAt(j);
    	if(ch==(char)'<'){
    		str1=builder.toString().substring(j,j+7);
    		offset += txtFont.stringWidth(str1);
    		j+=6;
    		flag=true;
    	}
    	if(ch==(char)'>'){
    		offset += txtFont.stringWidth(">");
    		j++;
    		flag=false;
    	}
      if ((txtFont.stringWidth(builder.toString().substring(low, j + 1)) >= offset) || (j == builder.length() - 1)||(ch=='`'))
      {
      	String text = builder.toString().substring(low, j);
				if (!text.equals(" "))
				{
          msgLines.addElement(builder.toString().substring(low, j));
          colorLines.addElement(sChannelName[(channelString << 1) + 1]);
          updateScrollDelay();
				}
				offset = frontOffset;
				// carry an open colour over to the next line
				if (flag){
					builder.insert(j," "+str1);
				}
				if(ch!='`'&&flag==false){
					low = j;
				}else{
					low = j+1;
				}
      }
    }
  }
  
  // the more lines are queued, the sooner the ticker scrolls
  private static void updateScrollDelay(){
  	SpeedC = 60 - (msgLines.size() - 1) * 40;
  	SpeedC = SpeedC < 5 ? 5 : SpeedC;
  }

  // stand-ins for the emoticons #0 to #9 in wrapped lines
  private static char[] BAR_CHARS = {
  	(char)9601, 
  	(char)9602, 
  	(char)9603, 
  	(char)9604, 
  	(char)9605, 
  	(char)9606, 
  	(char)9607, 
  	(char)9608, 
  	(char)9609, 
  	(char)9610
  	};
}
