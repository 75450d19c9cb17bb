/*
 * Runs one passport or portal HTTP exchange as a small state machine that the caller advances by
 * calling process repeatedly. In the CREATED state, process either finishes local-only kinds at
 * once or builds the URL and body for its type and starts an HttpFetcher. In FETCHING it polls the
 * fetcher and passes a received reply to handleResponse, which parses it by type. Parsing updates
 * MainCanvas statics, fills or loads forms, and may enqueue follow-up requests on MessageQueue.
 * setUrl and prepareQuery must be called before the first process call for kinds that build no URL
 * of their own.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BaseScreen;
import unnamed.Form2;
import unnamed.HttpFetcher;
import unnamed.InputField;
import unnamed.PacketDispatcher;
import unnamed.Painter;
import unnamed.Widget;

public final class PassportRequest {

	/**
	 * Lifecycle states, normally passed in the order CREATED, FETCHING, FINISHED, DESTROYED;
	 * RESTART sends a request back to CREATED so it is rebuilt and sent again.
	 */
	private static final byte STATE_CREATED = 0;

	private static final byte STATE_FETCHING = 1;

	private static final byte STATE_FINISHED = 2;

	private static final byte STATE_RESTART = 3;

	private static final byte STATE_DESTROYED = 4;

	/**
	 * Request kinds; the value picks both the URL built in process and the reply parsing in
	 * handleResponse. Value 4 has no constant but is handled by number in handleResponse.
	 */
	public static final byte GET_CLIENT_PHONE = 0;
	public static final byte REQ_LOGIN = 1;
	private static final byte REQ_REGISTER = 2;
	private static final byte REQ_CHARGE = 3;
	private static final byte REQ_PASSWORD = 5;
	private static final byte REQ_GET_BALANCE = 6;
	public static final byte REQ_LISTSERVER = 7;
	public static final byte REQ_QUERY_RECORD = 8;
	public static final byte UPDATE_FREQUENCY = 9;
	private static final byte REQ_CHECK_USER = 10;
	private static final byte REQ_REFRESH_USER = 11;
	private static final byte REQ_VISITOR_NEW = 12;
	private static final byte REQ_LIST_EC_SERVER = 13;
	
	private static final byte REQ_SMS_CHARGE = 14;

	private static final byte REQ_DOWNLOAD_REPORT = 15;

	private static final byte REQ_INSTALL_REPORT = 16;

	private static final byte REQ_LOGIN_CLIENT_GAME = 17;

	private static final byte REQ_QUERY_RANDOM_PASSWORD = 18;

	private static final byte REQ_PAGE = 19;

	private static final byte REQ_MOBILE_ACCOUNT = 20;

	private static final byte REQ_QUICK_LOGIN = 21;

	public static final byte REQ_ACTIVE_FROM_MOBILE = 22;

	private static final byte REQ_PAGE_FETCH = 23;

	public static final byte GET_COM_TRUST_TOKEN = 24;
	
	private static final byte GET_YD_REDIRECT_URL = 25;
	
	public static final byte REQ_QQ_GAME = 26;

	private static final byte QQ_LOAD_RECORDS = 27;

	// marks that no follow-up request is queued after the user check
	private static final byte NO_NEXT_TYPE = -100;
	
	/**
	 * Public and written only by process, so callers can read progress and stop polling once it
	 * reaches DESTROYED.
	 */
	public byte state;

	private byte type;

	/**
	 * The fetcher in flight; it is created in CREATED, cleared once a reply arrives, a fetch fails
	 * or the timeout fires, and cleared again in FINISHED.
	 */
	private HttpFetcher request;

	/**
	 * Holds the request URL; kinds with no case in process (UPDATE_FREQUENCY, REQ_LISTSERVER,
	 * REQ_QUERY_RECORD, REQ_PAGE and others) send whatever setUrl or prepareQuery stored here.
	 */
	private String url = null;

	/**
	 * Set when the fetch starts, but only for the client-phone, user-check and trust-token kinds;
	 * the 30 second timeout reads it.
	 */
	private long startTime;

	/**
	 * When 0, a REQ_LISTSERVER reply also copies the user name into the bind form; it is reset to
	 * -1 afterwards so this happens once.
	 */
	public byte bindStatus = (byte)-1;

	public static boolean ready = false;

	/**
	 * Raw text of the last trust-token reply, shared across instances.
	 */
	public static String lastToken = null;
	
	public final byte getState() {
		return state;
	}
	
	private PageFetcher pendingTask;
	/**
	 * Kind to enqueue after a successful user check; NO_NEXT_TYPE means nothing follows.
	 */
	private byte nextType = NO_NEXT_TYPE;
	// body posted with UPDATE_FREQUENCY requests
	private String payload = "";
	
	public PassportRequest(byte type) {
		state = STATE_CREATED;
		request = null;
		this.type = type;
	}
	
	public PassportRequest(byte type, byte nextType) {
		// The first argument is not used: this constructor always makes a user-check request and
		// keeps nextType for handleResponse to enqueue.
		this(REQ_CHECK_USER);
		this.nextType = nextType;
	}

	/**
	 * Advances the request by one step per call; each call does the work of the current state
	 * only, so a full exchange takes several calls.
	 */
	public final void process() {
		switch (state) {
		case STATE_CREATED:
			if (type == REQ_VISITOR_NEW) {
				// Channels 1 and 3 load different menu forms; any other channel loads nothing, yet
				// the request still finishes.
				switch (MainCanvas.channel) {
				case 1:
					PacketDispatcher.getGame().loadFormFile("/xml/dianMenu.xml");
					break;
				case 3:
					PacketDispatcher.getGame().loadFormFile("/xml/dianMenu_dx.xml");
					break;
				}
				state = STATE_FINISHED;
				return;
			} else if (type == REQ_SMS_CHARGE) {
				// The SMS charge only starts sending here and finishes at once; its polling branch
				// under FETCHING runs only if state is set to FETCHING from outside.
				SmsSender.startSending(SmsSender.targetCount, null, SmsSender.defaultPhone);
				state = STATE_FINISHED;
				return;
			} else if (type == REQ_MOBILE_ACCOUNT) {
				System.out.println("userId=" + PacketDispatcher.getGame().userId);
				// Sends the user id and charge info joined by a colon, e.g. id "u1" and info "k"
				// give "u1:k".
				PacketDispatcher.getGame().buildPacket(0x1000023, PacketDispatcher.getGame().userId + ":" + PacketDispatcher.getGame().chargeInfo);
				state = STATE_FINISHED;
				return;
			}else if (this.type == QQ_LOAD_RECORDS) {
				// With two saved strings the user logs in with them; otherwise a name is taken
				// from getPhoneNumber(7), reused as the password, and a registration is queued
				// instead.
				String[] user = GameHelper.loadStrings("user", 2);
				if(user != null){
					MainCanvas.userName = user[0];
					MainCanvas.password = user[1];
					MainCanvas.account = MainCanvas.userName + MainCanvas.defaultDomain;
					MessageQueue.enqueue(new PassportRequest(REQ_LOGIN));
				}else{
					MainCanvas.userName = MainCanvas.getPhoneNumber(7);
					MainCanvas.password = MainCanvas.userName;
					MainCanvas.account = MainCanvas.userName + MainCanvas.defaultDomain;
					MessageQueue.enqueue(new PassportRequest(REQ_REGISTER));
				}
				state = STATE_FINISHED;
				return;
			}
			// This local buffer shadows the url field, so the field is always written through
			// this.url.
			StringBuffer url = new StringBuffer();
			switch (type) {
			case GET_CLIENT_PHONE:
				// followRedirects is a static setting, so the value chosen here stays in force for
				// later fetches until the user check sets it again.
				HttpFetcher.followRedirects = false;
				this.url = "http://log.example/log/sl.php";
				break;

			case REQ_LOGIN:
				this.url = "http://passport.example:8080/passport/login?" + "user="
						+ MainCanvas.account + "&password=" + MainCanvas.password + "&game="
						+ MainCanvas.appTag + "&subgame=" + MainCanvas.currentCity + "&chanId="
						+ MainCanvas.channelId + "&userId=" + PacketDispatcher.getGame().userId + "&key="
						+ PacketDispatcher.getGame().chargeInfo + "&mobile="
						+ (MainCanvas.phoneNumber != null ? MainCanvas.phoneNumber: "")
						+ "&detail=1" + "&userua=" + MainCanvas.hint + "&version="
						+ MainCanvas.clientVersion + MainCanvas.buildSuffix;
				break;

			case REQ_REGISTER:
				// The account is rebuilt from the first domain suffix before the URL is built, so
				// the registration always uses that suffix.
				MainCanvas.defaultDomain = MainCanvas.domainSuffixes[0];
				MainCanvas.account = MainCanvas.userName
						+ MainCanvas.domainSuffixes[0];

				url.append("http://passport.example:8080/passport/register");
				url.append("?user=").append(MainCanvas.account);
				url.append("&password=").append(MainCanvas.password);
				url.append("&game=").append(MainCanvas.appTag);
				url.append("&subgame=").append(MainCanvas.currentCity);
				url.append("&chanId=").append(MainCanvas.channelId);
				url.append("&userId=").append(PacketDispatcher.getGame().userId);
				url.append("&mobile=").append(
						MainCanvas.phoneNumber != null ? MainCanvas.phoneNumber : "");
				url.append("&detail=1");
				url.append("&userua=" + MainCanvas.hint);
				this.url = url.toString();
				break;

			case REQ_QUERY_RANDOM_PASSWORD:
				url.append("http://passport.example:8080/passport/registerPrompt");
				url.append("?game=").append(MainCanvas.appTag);
				url.append("&userId=").append(PacketDispatcher.getGame().userId);
				url.append("&subgame=").append(MainCanvas.currentCity);
				url.append("&chanId=").append(MainCanvas.channelId);
				url.append("&userua=").append(MainCanvas.hint);
				url.append("&mobile=").append(
						MainCanvas.phoneNumber != null ? MainCanvas.phoneNumber : "");
				url.append("&detail=1");
				this.url = url.toString();
				break;

			case REQ_CHARGE:
			case REQ_REFRESH_USER:
				url.append("http://passport.example:8080/passport/clientCharge");
				url.append("?user=").append(MainCanvas.account);
				url.append("&password=").append(MainCanvas.password);
				url.append("&userId=").append(PacketDispatcher.getGame().userId);
				url.append("&key=").append(PacketDispatcher.getGame().chargeInfo);
				// The point value depends on the channel: a targetCount of 5 gives "5" on channel
				// 1 and "dx5" on channel 3; other channels send no point at all.
				if (MainCanvas.channel == 1) {
					url.append("&point=").append(SmsSender.targetCount);
				} else if (MainCanvas.channel == 3) {
					url.append("&point=").append("dx" + SmsSender.targetCount);
				}
				url.append("&game=").append(MainCanvas.appTag);
				url.append("&subgame=").append(MainCanvas.currentCity);
				url.append("&chanId=").append(MainCanvas.channelId);
				url.append("&balance=1&detail=1");
				this.url = url.toString();
				break;

			case REQ_PASSWORD:
				MainCanvas.defaultDomain = MainCanvas.domainSuffixes[0];
				MainCanvas.account = MainCanvas.userName
						+ MainCanvas.domainSuffixes[0];
				url.append("http://passport.example:8080/passport/password");
				url.append("?user=").append(MainCanvas.account);
				// loadingText carries the new password and password the old one; on success
				// handleResponse copies loadingText into MainCanvas.password.
				url.append("&password=").append(MainCanvas.loadingText);
				url.append("&oldpassword=").append(MainCanvas.password);
				url.append("&detail=1");
				this.url = url.toString();
				break;

			case REQ_GET_BALANCE:
				url.append("http://passport.example:8080/passport/clientQueryBalance");
				url.append("?user=").append(MainCanvas.account);
				url.append("&password=").append(MainCanvas.password);
				url.append("&userId=").append(PacketDispatcher.getGame().userId);
				url.append("&game=").append(MainCanvas.appTag);
				url.append("&subgame=").append(MainCanvas.currentCity);
				url.append("&chanId=").append(MainCanvas.channelId);
				url.append("&detail=1");
				this.url = url.toString();
				break;

			case REQ_CHECK_USER:
				HttpFetcher.followRedirects = true;
				this.url = "http://gmpbeta.i139.cn/bizcontrol/LoginOnlineGame?sender=202&cpId=CP_ID_1&cpServiceId=CP_SERVICE_ID_1&fid=1000";
				break;
			case REQ_LIST_EC_SERVER:
				url.append("http://passport.example:8080/passport/listServer");
				url.append("?&game=").append(MainCanvas.appTag);
				url.append("&subgame=").append(MainCanvas.currentCity);
				this.url = url.toString();
				break;
			case REQ_DOWNLOAD_REPORT:
				this.url = "http://gmota.i139.cn/DownloadGame?CPID=CP_ID_2&PackageID=null&CPServiceID=CP_SERVICE_ID_2&ChannelID=CHANNEL_ID_2&Fee=0&sender=704&uaStr=NokiaN72";
				break;
			case REQ_INSTALL_REPORT:
				this.url = "http://gmota.i139.cn/InstallSuccessServlet?CPID=CP_ID_2&CPServiceID=CP_SERVICE_ID_2&sender=704&ChannelID=CHANNEL_ID_2&UaID=371&GameEntityID=GAME_ENTITY_ID&Fee=0&PackageID=null";
				break;
			case REQ_LOGIN_CLIENT_GAME:
				this.url = null;
				this.url = "http://203.0.113.12:9088/gameinterface/LoginClientGame?netElementId=888999&cpId=CP_ID_3&cpProductId=CP_PRODUCT_ID_3&channelId=CHANNEL_ID_3";
				break;
			case GET_COM_TRUST_TOKEN:
				this.url = "http://203.0.113.10:8080/passport/getYDLoginUrlService";
				break;
			case REQ_ACTIVE_FROM_MOBILE:
				url.append("http://passport.example:8080/passport/activatePassport");
				url.append("?passport=").append(MainCanvas.account);
				url.append("&invite_code=").append(MainCanvas.chatTarget);
				url.append(this.url = "&user=" + MainCanvas.account + "&password="
						+ MainCanvas.password + "&game=" + MainCanvas.appTag + "&subgame="
						+ MainCanvas.currentCity + "&chanId=" + MainCanvas.channelId + "&userId="
						+ PacketDispatcher.getGame().userId + "&key=" + PacketDispatcher.getGame().chargeInfo
						+ "&mobile="
						+ (MainCanvas.phoneNumber != null ? MainCanvas.phoneNumber: "")
						+ "&detail=" + 1 + "&userua=" + MainCanvas.hint);
				this.url = url.toString();
				break;

			case GET_YD_REDIRECT_URL:
				url.append("http://passport.example:8080/passport/game/logout/redirectUrl");
				url.append("?game=").append(MainCanvas.appTag);
				url.append("&subgame=").append(MainCanvas.currentCity);
				url.append("&chanId=").append(MainCanvas.channelId);
				this.url = url.toString();
				break;
			case REQ_QQ_GAME:
				this.url = "http://203.0.113.11:8080/passport/qqlogin?game="
					+ MainCanvas.appTag + "&subgame="
					+ MainCanvas.currentCity + "&chanId=" + MainCanvas.channelId
					+ "&uid=" + GameMidlet.getUid() + "&sid="
					+ GameMidlet.getSid() + "&detail=" + 1;
				break;
			}
			// Spaces are stripped after the switch, so values joined in from user input or server
			// fields cannot break the query string.
			this.url = GameHelper.removeSpaces(this.url);
			// UPDATE_FREQUENCY posts payload through writeUTF, which adds a two-byte length
			// prefix; the default empty payload posts just the two bytes 0x00 0x00.
			if (type == UPDATE_FREQUENCY) {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

				try {
					dataoutputstream.writeUTF(payload);
					request = new HttpFetcher(this.url,
							bytearrayoutputstream.toByteArray(),
							PacketDispatcher.getGame().avatarIndex);

					bytearrayoutputstream.close();
					dataoutputstream.close();
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
				}
			}  else if (type == REQ_INSTALL_REPORT) {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

				try {
					// Unlike writeUTF, write copies the raw bytes with no length prefix, so the
					// body is the 11 bytes of the text in the platform charset.
					dataoutputstream.write("900 success".getBytes());
					request = new HttpFetcher(this.url,
							bytearrayoutputstream.toByteArray(),
							PacketDispatcher.getGame().avatarIndex);

					bytearrayoutputstream.close();
					dataoutputstream.close();
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
				}
			} else if (type == GET_COM_TRUST_TOKEN) {
				request = new HttpFetcher(this.url, null, PacketDispatcher.getGame().avatarIndex);
			}else {
				request = new HttpFetcher(this.url, null, PacketDispatcher.getGame().avatarIndex);
			}

			// Only the client-phone lookup sends an Authorization header.
			if (type == GET_CLIENT_PHONE) {
				request
						.setHeader("Authorization",
								"Basic BASIC_AUTH_CREDENTIALS");
			}
			request.startFetch();

			// Only these three kinds record a start time; the timeout check below covers just the
			// first two.
			if (type == GET_CLIENT_PHONE || type == REQ_CHECK_USER
					|| type == GET_COM_TRUST_TOKEN) {
				startTime = System.currentTimeMillis();
			}
			state = STATE_FETCHING;
			break;
		// While fetching, SMS charges and page fetches are polled by their own helpers; every
		// other kind polls the HttpFetcher status.
		case STATE_FETCHING:
			if (type == REQ_SMS_CHARGE) {
				if (SmsSender.isFinished()) {
					String msg;
					SmsSender.reset();
					// A sentCount of 0 after sending ends shows the failure text; any other count
					// shows the success text.
					if (SmsSender.sentCount == 0) {
						msg = "发送失败";
					} else {
						msg = "发送成功，稍候您将收到回复短信。";
					}
					PacketDispatcher.getGame().showMessage(msg);
					state = STATE_FINISHED;
				}
				return;
			} else if (type == REQ_PAGE_FETCH) {
				// No page task is ever set (charge stand-in): a request without one is finished.
				PageFetcher pageFetcher = pendingTask;
				if (pageFetcher != null) {
					pageFetcher.step();
				}
				if(pageFetcher == null || pageFetcher.finished){
					state = STATE_FINISHED;
				}
				((BaseScreen) PacketDispatcher.getGame()).setBusy(false);
				return;
			}
			switch (this.request.getStatus()) {
			case 0: // still fetching
				// The client-phone lookup runs in the background, so it is the one kind that never
				// calls setBusy.
				if (type != GET_CLIENT_PHONE) {
					PacketDispatcher.getGame().setBusy(false);
				}
				break;

			case 1: // response received
				byte[] result = this.request.getResult();
				this.request.cancel();
				this.request = null;
				// handleResponse may enqueue follow-up requests and may change type, so it runs
				// before the state moves on.
				handleResponse(result);
				state = STATE_FINISHED;
				break;

			case 2: // fetch failed
				this.request.cancel();
				this.request = null;
				// The generic network error is shown only when no other request is waiting in
				// MessageQueue.
				if (MessageQueue.size() == 0) {
					PacketDispatcher.getGame().showMessage(GameHelper.getUiString(23));
				}
				state = STATE_FINISHED;
				break;
			}

			if (type == GET_CLIENT_PHONE || type == REQ_CHECK_USER) {
				// 30 * 1000 is 30000 ms; this check also runs on the call that handled a reply,
				// where it only sets FINISHED again.
				if (System.currentTimeMillis() - startTime >= 30 * 1000)
				{
					if (request != null)
						request.cancel();
					request = null;
					state = STATE_FINISHED;
					if (type == REQ_CHECK_USER) {
						// A user check that times out sets cmnetDisabled in MainCanvas.
						MainCanvas.cmnetDisabled = true;
					}
				}
			}
			break;

		case STATE_FINISHED:
				// The finishing pass runs on the next call after a reply, failure or timeout, and
				// calls setBusy(true) for every kind but the client-phone lookup.
				request = null;
				if (type != GET_CLIENT_PHONE) {
					PacketDispatcher.getGame().setBusy(true);
				}
				state = STATE_DESTROYED;
				pendingTask = null;
			break;

		case STATE_RESTART:
			// A restarted request goes back to CREATED, so the next call rebuilds its URL and
			// starts a new fetch.
			state = STATE_CREATED;
			return;
		}
	}

	public final void setUrl(String url) {
		this.url = url;
		if (!this.url.startsWith("http")) {
			this.url = "http://" + this.url;
		}
	}

	/**
	 * Chooses which record form receives a REQ_QUERY_RECORD reply: true for the plain query, false
	 * for the one with queryType.
	 */
	private boolean basicQuery = true;
	/**
	 * Stores the record-query URL with message type A, start sequence 1 and at most 100 records;
	 * the caller must pair it with a REQ_QUERY_RECORD request before its first process call.
	 */
	public final void prepareQuery(String searchType, String year, String month) {
		StringBuffer url = new StringBuffer(
				"http://passport.example:8080/passport/clientQueryRecord");

		url.append("?userId=").append(PacketDispatcher.getGame().userId);
		url.append("&game=").append(MainCanvas.appTag);
		url.append("&subgame=").append(MainCanvas.currentCity);
		url.append("&chanId=").append(MainCanvas.channelId);
		url.append("&msgType=").append("A");
		url.append("&sseq=").append("1");
		url.append("&count=").append("100");
		url.append("&detail=1");
		url.append("&searchType=").append(searchType);
		url.append("&year=").append(year);
		url.append("&month=").append(month);

		this.url = url.toString();

		basicQuery = true;
	}

	/**
	 * Same query with message type C plus queryConsumeType; clearing basicQuery sends the reply to
	 * the other record form.
	 */
	public final void prepareQuery(String searchType, String year,
			String month, String queryType) {
		StringBuffer url = new StringBuffer(
				"http://passport.example:8080/passport/clientQueryRecord");

		url.append("?userId=").append(PacketDispatcher.getGame().userId);
		url.append("&game=").append(MainCanvas.appTag);
		url.append("&subgame=").append(MainCanvas.currentCity);
		url.append("&chanId=").append(MainCanvas.channelId);
		url.append("&msgType=").append("C");
		url.append("&sseq=").append("1");
		url.append("&count=").append("100");
		url.append("&detail=1");
		url.append("&searchType=").append(searchType);
		url.append("&year=").append(year);
		url.append("&month=").append(month);
		url.append("&queryConsumeType=").append(queryType);

		this.url = url.toString();

		basicQuery = false;
	}

	/**
	 * Parses one reply by type: most kinds read a status byte, then Java UTF strings and
	 * big-endian ints in a fixed order, so any change to a server reply must keep the read order
	 * here.
	 */
	private void handleResponse(byte[] data) {
		ByteArrayInputStream bytearrayinputstream = null;
		DataInputStream datainputstream = null;

		// Page replies are shown as plain text decoded in the platform charset, with no status
		// byte.
		if (this.type == REQ_PAGE) {
			PacketDispatcher.getGame().showMessage(new String(data));
			return;
		}

		bytearrayinputstream = new ByteArrayInputStream(data);
		datainputstream = new DataInputStream(bytearrayinputstream);

		try {
			switch (this.type) {
			case GET_CLIENT_PHONE:
				boolean isPhoneNumber = true;
				String phone = new String(data);
				// A reply counts as a phone number only when it has at most 11 characters and
				// every one is a digit, e.g. "12345" passes and "12a" does not.
				if (phone.length() > 11)
					isPhoneNumber = false;
	
				if (isPhoneNumber) {
					int cnt = phone.length();
					for (int j = 0; j < cnt; j++)
						if (!Character.isDigit(phone.charAt(j))) {
							isPhoneNumber = false;
							break;
						}
				}
	
				// An empty reply passes both checks and is stored as an empty phone number.
				if (isPhoneNumber)
					MainCanvas.phoneNumber = phone;
				else
					MainCanvas.phoneNumber = "unknow";
				
				// The phone number is saved together with lastDailyTime under the PHONE key.
				GameHelper.saveStrings(new String[] {
						Long.toString(MainCanvas.lastDailyTime),
						MainCanvas.phoneNumber }, MainCanvas.PHONE);
				break;
	
			case REQ_SMS_CHARGE:
				break;
	
			case REQ_ACTIVE_FROM_MOBILE:
			case REQ_LOGIN:// login
			case REQ_QQ_GAME: // qq login
				// Status 0 means success; 12 opens the activation form; any other value is
				// followed by a message string.
				int status = datainputstream.readByte();
				if (status == 0) {
					GameHelper.saveStrings(new String[] { MainCanvas.userName,
							MainCanvas.password }, "user");
					GameHelper.saveStrings(new String[] { MainCanvas.accountSuffixLabel },
							MainCanvas.accountType);
					// For one domain suffix the reply carries no account string, so the read order
					// here must match what the server sends for that suffix.
					if (!MainCanvas.defaultDomain.equals("@partner.example")) {
						MainCanvas.account = datainputstream.readUTF();
					}
					MainCanvas.chatText = datainputstream.readUTF();
	
					String[] serverInfo;
					String serverStr = datainputstream.readUTF();
					serverInfo = GameHelper.splitByChar(serverStr, ',');
					// Server fields come in groups of four, the name first; integer division drops
					// a partial group, so 9 fields give 2 rows.
					String servers[][] = new String[serverInfo.length / 4][4];
					StringBuffer dom = new StringBuffer();
					String serverString;
					String selectServers = "<tr><td></td><td w='85%'><a pic='0' type='menu' cmd='$c'>$t</a></td><td></td></tr>";
					for (int i = 0; i < servers.length; i++) {
						servers[i][0] = serverInfo[i << 2];
						servers[i][1] = serverInfo[(i << 2) + 1];
						servers[i][2] = serverInfo[(i << 2) + 2];
						servers[i][3] = serverInfo[(i << 2) + 3];
	
						// Row command "n:f1:f2:f3:name", e.g. fields "A,h,p,x" give the command
						// "n:h:p:x:A" and the label "A".
						serverString = Painter
								.replace(
										selectServers,
										"$c",
										"n:" + servers[i][1] + ":" + servers[i][2]
												+ ":" + servers[i][3] + ":"
												+ servers[i][0]);
						serverString = Painter.replace(serverString, "$t", servers[i][0]);
						dom.append(serverString);
					}
					String content = GameHelper
								.readTextResource("/xml/selectServer.xml");
					content = Painter.replace(content, "$list", dom.toString());
					PacketDispatcher.getGame().loadFormStream(Painter.openResource(content));
				} else {
					if(status == 12){
						PacketDispatcher.getGame().loadFormFile("/xml/activate.xml");
					}else
					PacketDispatcher.getGame().showMessage(datainputstream.readUTF());
				}
				PacketDispatcher.getGame().setBusy(true);
				break;
	
			case REQ_REGISTER:
				// After a registration succeeds, the logon form (when open) is filled and a login
				// request is queued automatically.
				int code = datainputstream.readByte();
				if (code == 0) {
					Widget loginForm = PacketDispatcher
							.getGame().findForm("logon");
					if (loginForm != null) {
						((InputField) loginForm.findItem("name")).setText(MainCanvas.userName);
						((InputField) loginForm.findItem("password")).setText(InputField
										.encode((MainCanvas.password)));
						((InputField) loginForm.findItem("password"))
								.setDefault(MainCanvas.password);
					}
					MessageQueue.enqueue(new PassportRequest(REQ_LOGIN));
				} else {
					PacketDispatcher.getGame().showMessage(datainputstream.readUTF());
				}
				PacketDispatcher.getGame().setBusy(true);
				break;
	
			case REQ_PASSWORD:
				code = datainputstream.readByte();
				if (code == 0) {
					// The new password becomes current only after the server accepts it; the "mps"
					// form is then dismissed.
					MainCanvas.password = MainCanvas.loadingText;
					PacketDispatcher.getGame()
							.findForm("mps").dismiss();
					//change password successfully.
					PacketDispatcher.getGame().showMessage(GameHelper.getUiString(22));
					Widget loginForm = PacketDispatcher
							.getGame().findForm("logon");
					if (loginForm != null) {
						((InputField) loginForm.findItem("name")).setText(MainCanvas.userName);
						((InputField) loginForm.findItem("password")).setText(InputField.encode(MainCanvas.password));
						((InputField) loginForm.findItem("password"))
								.setDefault(MainCanvas.password);
					}
				} else {
					PacketDispatcher.getGame().showMessage(datainputstream.readUTF());
				}
	
				PacketDispatcher.getGame().setBusy(true);
				break;
	
			case REQ_GET_BALANCE:
				// The balance int is read only where it is shown; on channel 1 the queryType picks
				// the "cxye" or "cxmx" form that receives it.
				code = (byte) datainputstream.readByte();
				Form2 basicChargeForm = null;
				if (code == 0) {
					if (MainCanvas.channel == 1) {
						if (PacketDispatcher.getGame().queryType == 0) {
							basicChargeForm = ((BaseScreen) PacketDispatcher
									.getGame()).getCurrentForm().findByName("cxye");
						} else {
							basicChargeForm = ((BaseScreen) PacketDispatcher
									.getGame()).getCurrentForm().findByName("cxmx");
						}
						if (basicChargeForm != null) {
							basicChargeForm.findItem("dsye").setText(Integer
									.toString(datainputstream.readInt()));
							((BaseScreen) PacketDispatcher.getGame()).getCurrentForm()
									.accept(basicChargeForm);
						}
						
					} else if (MainCanvas.channel == 3) {
						// Channel 3 shows the balance as a message rather than in a form.
						String text = "您的余额是"
								+ Integer.toString(datainputstream.readInt()) + "点";
						PacketDispatcher.getGame().showMessage(text);
					}
				} else {
					PacketDispatcher.getGame().showMessage(datainputstream.readUTF());
				}
				((BaseScreen) PacketDispatcher.getGame()).setBusy(true);
				break;
	
			case REQ_LISTSERVER:
				// The server-list reply is itself a form stream and is loaded without a status
				// byte.
				PacketDispatcher.getGame().loadFormStream(datainputstream);
				if (bindStatus == 0) {
					Form2 bindForm = PacketDispatcher.getGame().findForm(
							"bind");
					if (bindForm != null && MainCanvas.userName != null) {
						((InputField) bindForm.findItem("account")).setText(MainCanvas.userName);
						((InputField) bindForm.findByName("bi1f3i").findItem("account"))
								.setText(MainCanvas.userName);
						((InputField) bindForm.findByName("bi1f4i").findItem("account"))
								.setText(MainCanvas.userName);
					}
					bindStatus = (byte)-1;
				}
	
				break;
	
			case REQ_QUERY_RECORD:
				// Each record line keeps up to and including its first '|', skips the next two
				// characters and then drops up to the following '|': "a|bcd|e" becomes "a|e".
				if (datainputstream.readByte() == 0) {
					int recordCount = datainputstream.readInt();
					StringBuffer records = new StringBuffer();
					if (recordCount != 0) {
						for (int i = 0; i < recordCount; i++) {
							String line = datainputstream.readUTF();
							StringBuffer row = new StringBuffer();
							int separator = line.indexOf("|");
							row.append(line.substring(0, separator + 1));
							String rest = line.substring(separator + 3, line.length());
							int start = rest.indexOf("|") + 1;
							row.append(rest.substring(start, rest.length()));
							records.append(row.toString());
							// Records are joined with a backquote, including one after the last
							// record.
							records.append("`");
						}
					} else {
						// With zero records a fixed no-records text is shown instead.
						records.append("无记录");
					}
					Form2 pointForm = ((BaseScreen) PacketDispatcher.getGame()).findForm("point");
					if (pointForm != null) {
						Form2 recordForm;
						if (basicQuery) {
							recordForm = pointForm.findByName("dsczlsjl");
						} else {
							recordForm = pointForm.findByName("dsxflsjl");
						}
						recordForm.findItem("content").setText(records.toString());
						((BaseScreen) PacketDispatcher.getGame()).getCurrentForm().accept(recordForm);
					}
				} else {
					PacketDispatcher.getGame().showMessage(datainputstream.readUTF());
				}
				((BaseScreen) PacketDispatcher.getGame()).setBusy(true);
				break;
	
			case REQ_CHECK_USER:
				PacketDispatcher.getGame().parseLoginResponse(new String(data));
				// When the parsed user id is one fixed literal or the text "null" and a new
				// visitor was to follow, an error is shown and nothing is queued.
				if (("b10451295".equals(PacketDispatcher.getGame().userId) || PacketDispatcher
						.getGame().userId.equals("null"))
						&& nextType == REQ_VISITOR_NEW) {
					PacketDispatcher.getGame().showMessage("取得用户码失败，请使用wap进行连接!");
					break;
				}
				if (nextType != NO_NEXT_TYPE) {
					MessageQueue.enqueue(new PassportRequest(nextType));
				}
	
				break;
	
			case REQ_REFRESH_USER:
				code = (byte) datainputstream.readByte();
				Form2 chargeForm = null;
				if (code == 0) {
					// The remaining-points int is read before the channel check, so the stream
					// stays in step on every channel.
					int restPoint = datainputstream.readInt();
	
					if (MainCanvas.channel == 1) {
						Form2 retForm = null;
						chargeForm = (Form2) ((BaseScreen) PacketDispatcher
								.getGame()).findForm("point");
						if (chargeForm != null) {
							retForm = chargeForm.findByName("ret");
							if (retForm != null) {
								// One string in the reply is read and skipped before the result
								// text is set.
								datainputstream.readUTF();
								retForm.findItem("ccjg").setText("您本次成功充值"
										+ PacketDispatcher.getGame().pendingCharge + "点,"
										+ "您的剩余点数为" + restPoint);
								// pendingCharge is cleared after being reported, e.g. 10 points
								// charged with 90 left reports 10 and 90 once.
								PacketDispatcher.getGame().pendingCharge = 0;
								((BaseScreen) PacketDispatcher.getGame()).getCurrentForm()
										.next().accept(retForm);
							}
						}
					}
				} else {
					String msg = datainputstream.readUTF();
					PacketDispatcher.getGame().showMessage(msg);
				}
				((BaseScreen) PacketDispatcher.getGame()).setBusy(true);
				break;
	
			case REQ_CHARGE:
			// These kinds carry only a message string; REQ_CHARGE shares its URL with
			// REQ_REFRESH_USER but parses its reply here.
			case 4:
			case REQ_QUICK_LOGIN:
				String msg = datainputstream.readUTF();
				PacketDispatcher.getGame().showMessage(msg);
				break;
	
			case REQ_LIST_EC_SERVER:
				if (datainputstream.readByte() == 0) {
					String[] serverInfo = GameHelper.splitByChar(
							datainputstream.readUTF(), ',');
					String servers[][] = new String[serverInfo.length / 4][4];
					String serverString;
					StringBuffer dom = new StringBuffer();
					// Visitor server rows use the same groups of four, but store "f1:f2:f3" as the
					// value and the fourth field as the item name.
					String selectServers = "<tr><td></td><td w='80%'><a nm='$id' pic='0' type='menu' cmd='m:vsc' val='$c'>$t</a></td><td></td></tr>";
					for (int i = 0; i < servers.length; i++) {
						servers[i][0] = serverInfo[i << 2];
						servers[i][1] = serverInfo[(i << 2) + 1];
						servers[i][2] = serverInfo[(i << 2) + 2];
						servers[i][3] = serverInfo[(i << 2) + 3];
	
						serverString = Painter
								.replace(
										selectServers,
										"$c",
										servers[i][1]
												+ ":" + servers[i][2] + ":"
												+ servers[i][3]);
						serverString = Painter.replace(serverString, "$t", servers[i][0]);
						serverString = Painter.replace(serverString, "$id",
								servers[i][3]);
						dom.append(serverString);
					}
					String content = GameHelper
								.readTextResource("/xml/visitorSelectC.xml");
					content = Painter.replace(content, "$list", dom.toString());
					PacketDispatcher.getGame().loadFormStream(Painter.openResource(content));
				} else {
					request = null;
					PacketDispatcher.getGame().showMessage(GameHelper.getUiString(23));
				}
				break;
	
			case REQ_INSTALL_REPORT:
				PacketDispatcher.getGame().setBusy(true);
				break;
	
			case REQ_QUERY_RANDOM_PASSWORD:
				if (datainputstream.readByte() == 0) {
					MainCanvas.userName = datainputstream.readUTF();
					MainCanvas.password = datainputstream.readUTF();
					GameHelper.saveStrings(new String[] { MainCanvas.userName,
							MainCanvas.password }, "user");
					GameHelper.saveStrings(new String[] { MainCanvas.accountSuffixLabel },
							MainCanvas.accountType);
					MainCanvas.chatText = datainputstream.readUTF();
					String[] areas = GameHelper.splitByChar(datainputstream.readUTF(), ',');
					StringBuffer areaCmd = new StringBuffer();
					int areaCount = areas.length;
					// Areas after the first come first and the first goes last: "x,y,z" gives
					// "y:z:x", and a single area "x" gives "x".
					for (int i = 1; i < areaCount; i++) {
						areaCmd.append(areas[i]);
						areaCmd.append(":");
					}
					areaCmd.append(areas[0]);
					String content = GameHelper.readTextResource("/xml/quick.xml");
					content = Painter.replace(content, "$act", MainCanvas.userName);
					content = Painter.replace(content, "$psd", MainCanvas.password);
					content = Painter.replace(content, "$area", areas[0]);
					content = Painter.replace(content, "$cmd", "n:" + areaCmd.toString());
					PacketDispatcher.getGame().loadFormStream(Painter.openResource(content));
				} else {
					PacketDispatcher.getGame().showMessage(datainputstream.readUTF());
				}
				PacketDispatcher.getGame().setBusy(true);
				break;
	
			case GET_COM_TRUST_TOKEN:
				// The reply text becomes the shared token and a user check is queued.
				lastToken = new String(data);
				new String(data);
				if (lastToken != null) {
					// Changing type here makes the timeout check after this call treat the
					// finished request as a user check.
					type = REQ_CHECK_USER;
					MessageQueue.enqueue(new PassportRequest(REQ_CHECK_USER));
				}
				break;
	
			case GET_YD_REDIRECT_URL:
				String redirectUrl = new String(data);
				// An empty redirect reply exits the game instead of opening a URL.
				if (!"".equals(redirectUrl)) {
					PacketDispatcher.getGame().launchUrl(redirectUrl, true);
					break;
				}
				PacketDispatcher.getGame().exitGame();
				PacketDispatcher.getGame().exitPending = true;
				break;
	
			case UPDATE_FREQUENCY:
				break;
			}

			datainputstream.close();
			bytearrayinputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			// a reply cut short or malformed fails as a lost connection does
			PacketDispatcher.getGame().showMessage(GameHelper.getUiString(23));
		}
	}
}
