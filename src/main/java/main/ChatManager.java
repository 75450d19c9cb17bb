/*
 * Turns incoming chat messages into two views: a scrolling ticker of wrapped plain-text lines
 * painted near the bottom of the screen, and markup rows in the per-channel tables of a chat form.
 * addMessage rewrites the text and passes it to wrapText, which appends lines to msgLines and
 * their colours to colorLines. It also builds a row that cacheLine stores and that goes straight
 * into the visible table when that channel is shown; setChannel later rebuilds a table from the
 * cache. tick advances the ticker's scroll state and tab blinking, paint draws from the same line
 * Vectors, and only removeOldest and reset take lines out of them. init has to run first, because
 * it creates the form and the caches the other methods index into.
 */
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

	/**
	 * A 1 at a channel's index makes addMessage drop that channel's messages before anything else
	 * happens.
	 */
	private static byte[] mutedChannels = new byte[6];
 // rows currently held by the visible chat table
 private static int msgMaxHeight = 0;
 // ticks since the ticker last scrolled
 private static int idleTicks;
 /**
  * Extra pixel height of the ticker box: it counts up while the box grows by a line and down,
  * negative, while it shrinks.
  */
 private static int mScrollY;
 /**
  * Upward pixel shift of the ticker lines while the top line slides out of the clip.
  */
 private static int mScrollYoffset;
 // 0 idle, 1 drop the top line, 2 grow by one line, 3 shrink by one line
 private static int mScrollState;
 /**
  * Height of the ticker box in whole lines; tick moves it toward the number of queued lines,
  * capped at bufferSize.
  */
 private static int mScrollHeight;
 /**
  * Counts paint calls; lastTime / 3 % 2 switches emoticon frames every three paints.
  */
 private static int lastTime=0;
 /**
  * Idle ticks the ticker waits before scrolling; updateScrollDelay recomputes it whenever the line
  * count changes.
  */
 private static int scrollDelay=60;
  // tag and colour pairs, one pair per channel
  private static String[] sChannelName = new String[]{"【世】", "90d170", "【私】", "ca9034", "【队】", "90d170", "【团】", "ffa044", "【场】", "e1e1e1", "【系统】", "37FF00"};
 /**
  * Its length, 6, also serves as the channel value for the all-channels view, which reads
  * recentLines instead of a channel block.
  */
 public static final String[] CHANNEL_NAMES = new String[]{"世界频道", "私人频道", "队伍频道", "军团频道",  "场景频道", "联系客服"};
 /**
  * Used instead of the channel tag when the GM bit is set on a non-private message.
  */
 private static String[] FRONT_TAG = new String[]{"【GM】", "f43434"};
 /**
  * addMessage fills these placeholders; "$pd" is replaced before "$d", and "$text" before "$c".
  */
 private static String ROW_MARKUP = "<tr><td><a nm='$v'>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c'>说：$text</a></td></tr>";
 private static String PICTURE_MARKUP = "</a><a pic='$p'/><a c='$c'>";
 
 /**
  * Created once by init; its tables are found by the name "ctb" followed by the channel number.
  */
 public static Form2 chatForm;
 /**
  * Wrapped ticker lines, oldest first; colorLines holds each line's hex colour at the same index,
  * so both must always change together.
  */
 private static Vector msgLines = new Vector();
 private static Vector colorLines = new Vector();
 /**
  * Most lines the ticker shows at once; at 0 paint draws nothing. init raises it to 2.
  */
 private static byte bufferSize =1;
 /**
  * Counters advanced on every tick and reset to their start values before they can overflow.
  */
 public static int animTickA=100;
 public static int animTickB=30;
 // 20 entries per channel
 private static String[] messageCache;
 // the latest 20 entries of all channels
 private static String[] recentLines;
 /**
  * Starts at 6, the all-channels view.
  */
 public static byte currentChannel=(byte)CHANNEL_NAMES.length;
 /**
  * Channel byte sent by sendChat while the all-channels view is selected.
  */
 public static byte defaultChannel=-1;
 /**
  * Set only for channel 1 messages, as the opposite of isOwn.
  */
 public static boolean lastFromMe=false;
 public static String lastWorldLine=null;
 /**
  * Unread flags indexed by channel, with index 6 for the all view; tick clears the current one and
  * uses the rest for tab blinking.
  */
 private static boolean[] haveMessage;
 /**
  * Top edge of the ticker box as last painted.
  */
 public static int clipY;
	
	/**
	 * Runs only once; later calls return at once. A failure to load the form is swallowed, leaving
	 * an empty form with no tables.
	 */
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
		recentLines=new String[20];
		haveMessage=new boolean[7];
	}
	
	/**
	 * Empties the ticker and the caches but keeps the scroll state, so tick then shrinks the box,
	 * because mScrollHeight exceeds the emptied line count.
	 */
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
		recentLines=new String[20];
		haveMessage=new boolean[7];
	}

	/**
	 * Sprite id of emoticon digit n; for example digit 3 gives 261. paint adds 0 or 1 to it for
	 * the animation frame.
	 */
	static int toPictureId(byte offset)
	{
		return 258 + offset % 10;
	}

	/**
	 * The high bit of rawChannel marks a GM and the low seven bits give the channel. An empty
	 * message throws at message.charAt(0), since the first character is read before the loop.
	 */
	public static void addMessage(byte rawChannel, long id, String name, String message, boolean isOwn)
	{
		boolean isGM = (rawChannel & 0x80) != 0;
		byte channelid=(byte)(rawChannel & 127);
		if(mutedChannels[channelid]==1){
			return;
		}
		haveMessage[channelid]=true;
	  String rawMessage= message;
		// "#n" becomes a bar character, a colour attribute becomes " <rrggbb", its placeholder ">"
		StringBuffer tbuff = new StringBuffer();
		tbuff.append(message.charAt(0));
		for (int i = 0; i < message.length(); i++)
		{
			if (i == 0) {
				tbuff.deleteCharAt(0);
			}
	    char ch=message.charAt(i);
	    char next=' ';
	    if (i < message.length() - 1) {
	    	next=message.charAt(i + 1);
	    }
	    // Anything but '#' or full-width '＃' followed by a digit. For example "hi#3" becomes "hi"
	    // plus BAR_CHARS[3], and paint later draws that character as emoticon 3.
	    if (((ch!='#')&&(ch!='＃'))||(!Character.isDigit(next))||Character.digit(next, 10) >= 10 ||Character.digit(next, 10)<0) {
	    	if(ch=='<'){
	    		// a '<' that no '>' closes ends the text: the tag loop below would run past its end;
	    		// the line's markup takes it as text
	    		if(message.indexOf('>',i)<0){
	    			rawMessage=rawMessage.substring(0,i)+Painter.replace(rawMessage.substring(i),"<","&lt;");
	    			break;
	    		}
	    		// Scans to the closing '>'. ch trails one character behind charAt(i), so the test
	    		// below matches " c=". A value such as "ff0000" is emitted as " <ff0000", while a
	    		// "$" value is emitted as ">", which returns paint to the line colour; the tag
	    		// itself is dropped.
	    		ch=message.charAt(i);
	    		for(;ch!='>';){	    			
	    			if(ch==' '&&message.charAt(i)=='c'&&message.charAt(i+1)=='='){
	    				if(message.charAt(i+3)!='$'){
	    					tbuff.append(' ');
	    					tbuff.append('<');
	    					tbuff.append(message.substring(i+3,i+9));
	    				}else{
	    					tbuff.append('>');
	    				}
	    			}
	    			ch=message.charAt(i++);	    			
	    		}
	    		// Steps back onto the '>' so the for loop's i++ resumes just after the tag.
	    		i--;
	    	}else{
	    		tbuff.append(ch);
		      // On the last character next is ' ', so plain text ends with an extra space.
		      if (i == message.length() - 1) {
		      	tbuff.append(next);
		      }	    		
	    	}
      } else {
        // Skips the digit, so "#3" turns into one character.
        i++;
        tbuff.append(BAR_CHARS[Character.digit(next, 10)]);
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
			// Renaming the sender to "我" here also changes the row markup below, which uses name
			// too.
			if (id == PacketDispatcher.getPlayer().stamp)
			{
				name = "我";
			}
			builder.append(name);
			builder.append("说：");
			builder.append(message);
		}
		// The appended space is the character wrapText leaves out when it flushes the last line,
		// so the message's real last character is kept.
		wrapText(BaseScreen.font, builder.append(' '), BaseScreen.screenWidth - 5, channelid);
		String markup = Painter.replace(ROW_MARKUP, "$name", name);
		markup = Painter.replace(markup, "$text", formatLinks(rawMessage));
		// The picture markup from formatLinks carries its own "$c", so this replacement has to
		// follow the "$text" one to colour text after each emoticon.
		markup = Painter.replace(markup, "$c", sChannelName[channelid * 2 + 1]);
		markup = Painter.replace(markup, "$pd", sChannelName[channelid << 1]);
		markup = Painter.replace(markup, "$v", Integer.toString(channelid));
		// Only another player's message with a real id makes the name carry an id and command.
		if(id != PacketDispatcher.getPlayer().stamp&&id!=-1){
			markup = Painter.replace(markup, "$id", Long.toString(id));
			markup = Painter.replace(markup, "$md", "m:m");
		}
		if (channelid == 1)
		{
			if (isOwn)
			{
				markup = Painter.replace(markup, "$d", "我对");
				markup = Painter.replace(markup, "$e", " ");
			}
			else
			{
				markup = Painter.replace(markup, "$d", " ");
				markup = Painter.replace(markup, "$e", "对我");
			}
		}
		else
		{
			markup = Painter.replace(markup, "$d", " ");
			markup = Painter.replace(markup, "$e", " ");
		}
		cacheLine(markup,channelid);
		// The row goes into the table only if the all view or this message's channel is the one
		// shown. The cache keeps it either way for setChannel.
		if ((currentChannel==CHANNEL_NAMES.length || currentChannel == channelid))
		{
			msgMaxHeight+=1;
			FormItem item = chatForm.findItem(new StringBuffer().append("ctb").append(currentChannel).toString());
			InputStream bis = Painter.toStream(markup);
			FormItem row = FormItem.parse(bis, PacketDispatcher.getGame(), PacketDispatcher.getGame());
			if ((item!=null)&&(item instanceof Table))
			{
				// the table's own rows: a tab switch refills it from the cache, so no count kept here holds
				msgMaxHeight = ((Table)item).childCount;
				// Newest rows are inserted at index 0, so removing the last row drops the oldest
				// and keeps 20 rows at most.
				if(msgMaxHeight>=20){
					((Table)item).removeRow(msgMaxHeight-1);
					msgMaxHeight -= 1;
				}
				((Table)item).insertRow(row,0);
			}
			
		}
		
		// Channel 1 is the private channel, the one built with "我对" and "对我说".
		if(channelid==1){
			lastWorldLine=markup;
			lastFromMe=!isOwn;
		}
	}

	// replaces each "#n" with the markup of emoticon picture n
	private static String formatLinks(String linkMsg)
	{
		// i counts codes found, j is the index of the previous code and k scans. Text between
		// codes is copied from j + 2, and the tail after the last code is appended at the end. For
		// example, "a#1b#2c" gives "a", picture 259, "b", picture 260, "c". With no code the input
		// comes back unchanged.
		String result = linkMsg;
		int i = 0;
		int j = -1;
		int k = 0;
		while (k < linkMsg.length()) {
			if (((linkMsg.charAt(k) == '#')||(linkMsg.charAt(k) == '＃'))&&(k + 1 < linkMsg.length()) &&  Character.isDigit(linkMsg.charAt(k + 1)) && Character.digit(linkMsg.charAt(k + 1), 10) < 10)
			{
				String picture = Painter.replace(PICTURE_MARKUP, "$p", new StringBuffer().append(toPictureId((byte)Character.digit(linkMsg.charAt(k + 1), 10))).toString());
				if (i == 0) {
					result = linkMsg.substring(0, k);
				}
				String gap = "";
				if ((j >= 0) && (j + 2 < k)) {
					gap = linkMsg.substring(j + 2, k);
				}
				result = new StringBuffer().append(result).append(gap).append(picture).toString();
				j=k;
				i++;
			}
			k++;
		}
		if ((j >= 0) && (j + 2 < linkMsg.length())) {
			result = new StringBuffer().append(result).append(linkMsg.substring(j + 2, linkMsg.length())).toString();
		}
		return result;
	}

	/**
	 * Rows are inserted at index i in cache order, so the newest stays on top, matching
	 * addMessage. Channel 6 reads recentLines. Needs init, since chatForm is dereferenced.
	 */
	public static void setChannel(int channel)
	{
		currentChannel=(byte)channel;
		FormItem item = chatForm.findItem(new StringBuffer().append("ctb").append(currentChannel).toString());
		if ((item!=null)&&(item instanceof Table))
		{
			((Table)item).clear( );
			for(int i=0;i<20;i++){
				String s;
				if(channel==6){
						 s=recentLines[i];
				}else{
						 s=messageCache[channel*20+i];
				}
				if(s!=null){
					InputStream bis = Painter.toStream(s);
					FormItem row = FormItem.parse(bis, PacketDispatcher.getGame(), PacketDispatcher.getGame());
					((Table)item).insertRow(row,i);
				}
			}
		}
	}
	
	/**
	 * Shifts the channel's 20-slot block and the shared recent list down by one, dropping the 20th
	 * entry, then writes the new line at slot 0. Slots fill from the front, so skipping null
	 * entries loses nothing.
	 */
	private static void cacheLine(String line,int channel){
		for(int i=19;i>0;i--){
		if(messageCache[channel*20+i-1]!=null){
			messageCache[channel*20+i]=messageCache[channel*20+i-1];
		}
		if(recentLines[i-1]!=null){
			recentLines[i]=recentLines[i-1];
		}
		}
	  messageCache[channel*20]=line;
	  recentLines[0]=line;
	}

	/**
	 * The packet always starts with the command int; an unknown command sends only that. The bytes
	 * go to PacketDispatcher.receive.
	 */
	public static void sendChat(int command)
	{
		ByteStream packet = new ByteStream();
		packet.writeInt(command);
		switch (command)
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

	/**
	 * The box bottom sits 33 px above the screen bottom. With lineHeight 16, mScrollHeight 2 and
	 * mScrollY 0, h is 32 and imgY is screenHeight - 65.
	 */
	public static void paint(Graphics g)
	{	
		int shown=bufferSize;
		if(shown==0){
			return;
		}
		int w = BaseScreen.screenWidth;
		int h = BaseScreen.lineHeight * mScrollHeight + mScrollY;
		int imgY = BaseScreen.screenHeight - h - 28 - 5;
		clipY=imgY;
		lastTime++;
		// One line beyond the visible count is drawn when more are queued, so it slides in under
		// the clip while the top line scrolls out.
		int num = msgLines.size() > shown ? shown + 1 : msgLines.size();
		g.setClip(0, imgY, w, h);
		GameHelper.fillRectRgb(g,0, imgY, w, h, -2013265920);
		for (int i = 0; i < num; i++)
		{
			String line = (String)msgLines.elementAt(i);
			int iX = 0;
			int iY = imgY - mScrollYoffset + i * BaseScreen.lineHeight;
			int iColor = Integer.parseInt((String)colorLines.elementAt(i), 16);
			int stringH=20;
			int offset=4;
			if (line == null||line.length() == 0) continue;
			g.setColor(iColor);
			for (int j = 0; j < line.length(); j++)
			{
				char ch=line.charAt(j);
				int barIndex=-1;
				for(int k=0;k<BAR_CHARS.length;k++){
					if(ch==BAR_CHARS[k]){
						barIndex=k;
						break;
					}
				}
				if (barIndex>=0){
					// two-frame emoticon animation
					MainCanvas.settings.drawSprite(g, toPictureId((byte)barIndex) + lastTime / 3 % 2, iX + offset, iY, 0);
					iX += 13;
				}
				else if (line.charAt(j) == '<'){
					// A '<' is always followed by six hex digits in ticker lines, as addMessage
					// and wrapText write them; j then skips them.
					g.setColor(Integer.parseInt(line.substring(j+1, j+7), 16));
					j+=6;
				}
				else if (line.charAt(j) == '>'){
					g.setColor(iColor);
				}
				else {
					// 20 is Graphics.TOP | Graphics.LEFT.
					g.drawChar(line.charAt(j), iX + offset, iY, 20);
					iX += BaseScreen.font.charWidth(ch);
				}
			}
		}
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
	}

  public final static void tick()
  {
    // State 1 advances 8 px per tick; with lineHeight 16 the offset runs 8, 16, 24, and the third
    // tick removes the top line.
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
      // The box shrinks while the lines move up, so the oldest line leaves at the top and
      // mScrollHeight drops by one.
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
    else if ((msgLines.size() > 0) && (idleTicks > scrollDelay))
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
    // Runs in the same tick that a scroll finished in, so a new grow or shrink can start at once.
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
		// blink entries 1 to 6 match channels 0 to 5; in the all view none blink.
		FormItem item = PacketDispatcher.getGame( ).getCurrentForm( );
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

  /**
   * Removes from both Vectors together so indexes stay paired.
   */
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
  private static void wrapText(Font txtFont, StringBuffer builder, int lineWidth, int channel)
  {
    // offset is the pixel budget; each colour tag's width is added to it because stringWidth
    // counts the tag characters, which paint does not draw.
    int offset = lineWidth;
    int low = 0;
    boolean colorOpen = false;
    String colorTag = null;
    for (int j = 0; j < builder.length(); j++)
    {
    	char ch = builder.charAt(j);
    	if(ch=='<'){
    		colorTag=builder.toString().substring(j,j+7);
    		offset += txtFont.stringWidth(colorTag);
    		j+=6;
    		colorOpen=true;
    	}
    	if(ch=='>'){
    		offset += txtFont.stringWidth(">");
    		j++;
    		colorOpen=false;
    	}
      // A line ends when the width from low through j reaches the budget, at the last character,
      // or at '`'. The line excludes j, so character j opens the next line unless it is '`'.
      if ((txtFont.stringWidth(builder.toString().substring(low, j + 1)) >= offset) || (j == builder.length() - 1)||(ch=='`'))
      {
      	String text = builder.toString().substring(low, j);
				if (!text.equals(" "))
				{
          msgLines.addElement(builder.toString().substring(low, j));
          colorLines.addElement(sChannelName[(channel << 1) + 1]);
          updateScrollDelay();
				}
				offset = lineWidth;
				// carry an open colour over to the next line
				if (colorOpen){
					// Inserting a space and the tag at j pushes character j back, and low = j + 1
					// starts the next line at the re-opened tag.
					builder.insert(j," "+colorTag);
				}
				if(ch!='`'&&colorOpen==false){
					low = j;
				}else{
					low = j+1;
				}
      }
    }
  }
  
  // the more lines are queued, the sooner the ticker scrolls
  private static void updateScrollDelay(){
  	// One line gives 60 ticks, two give 20, and three or more would be negative, so they are
  	// clamped to 5.
  	scrollDelay = 60 - (msgLines.size() - 1) * 40;
  	scrollDelay = scrollDelay < 5 ? 5 : scrollDelay;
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
