/*
 * Keeps one run's player state. The portal fills a channel list and a category list through
 * urlPush and typePush. Screens then read channels by list index or by channel id, and getVideoUrl
 * also records the chosen channel in currentId, currentTitle and currentImage. The portal base
 * address lives in the static epg, so every instance and VodActivity see the value from the last
 * getContext call. Library calls pass straight to gcustom and gplayer, and sendServerCmd carries
 * every HTTP command, including those for the local p2p client. Device identifiers come from
 * network interfaces and /proc/cpuinfo.
 */
package com.velnero.iptv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The player core: channel and category lists pushed by the portal, the settings the portal
 * shares with the screens, the native custom and player libraries, HTTP commands and device
 * facts.
 */
public class MGplayer {
	// portal base address, set by getContext
	static String epg = null;
	Context _this = null;

	int live_panal = 0;
	String scrollText = null;
	String adPic = null;
	String hotlink = null;
	String exit_url = null;
	String urlpassword = null;
	String proxyName = "";

	// the channel last found by getVideoUrl
	int currentId = -1;
	String currentTitle = null;
	String currentImage = null;

	private gcustom custom = new gcustom();
	private gplayer player = new gplayer();
	private ArrayList<UrlStatus> urls = new ArrayList<UrlStatus>();
	private ArrayList<TypeStatus> types = new ArrayList<TypeStatus>();

	// p2p client's local command port
	private static final String P2P_CMD = "http://127.0.0.1:9906/cmd.xml?cmd=";

	/**
	 * epg is static, so this call also changes what MGplayer.epg returns to every other reader.
	 */
	public void getContext(Context context, String epg) {
		_this = context;
		MGplayer.epg = epg;
	}

	/**
	 * While getContext has not run, this returns ValidateActivity.home_url instead, whereas gete
	 * returns the raw value, which can be null.
	 */
	public String epg() {
		return epg != null ? epg : ValidateActivity.home_url;
	}

	public String gete() {
		return epg;
	}

	public String custom() {
		return custom.custom();
	}

	public String u() {
		return custom.u();
	}

	public String j2(String value) {
		return custom.j2(value);
	}

	public String s0(String host, String name, String extra, int mode) {
		return custom.s0(host, name, extra, mode);
	}

	public String s1(String host, String name, String extra, String extra2, int mode) {
		return custom.s1(host, name, extra, extra2, mode);
	}

	public String string3() {
		return custom.string3();
	}

	public void mediaplayerinit() {
		player.mediaplayerinit();
	}

	public void mediaplayerexit() {
		player.mediaplayerexit();
	}

	public int mediaplayerload(String url, int suggsiz) {
		return player.mediaplayerload(url, suggsiz);
	}

	public void mediaplayerunload() {
		player.mediaplayerunload();
	}

	public int mediaplayerreopen() {
		return player.mediaplayerreopen();
	}

	/* channels: the 4-argument form numbers a channel by its index, the others by chno */
	public void urlPush(int type, String url, String name, String data) {
		// The id is the list size before adding, which is the new channel's index: the third
		// channel pushed this way gets id 2.
		push(urls.size(), type, url, null, name, data, null, null, null);
	}

	public void urlPush(int type, String url, String logo, String name, String data, String chno,
			String id) {
		// chno "5" gives id 5 and " 7 " is trimmed to 7; a missing or non-numeric chno falls back
		// to the list index.
		push(number(chno), type, url, logo, name, data, id, null, null);
	}

	public void urlPush(int type, String url, String logo, String name, String data, String chno,
			String id, String source) {
		push(number(chno), type, url, logo, name, data, id, source, null);
	}

	public void urlPush(int type, String url, String logo, String name, String data, String chno,
			String id, String source, String identity) {
		push(number(chno), type, url, logo, name, data, id, source, identity);
	}

	private int number(String chno) {
		try {
			// A null chno throws NullPointerException and text such as "abc" throws
			// NumberFormatException. Both are RuntimeExceptions, so both reach the fallback.
			return Integer.parseInt(chno.trim());
		} catch (RuntimeException e) {
			return urls.size();
		}
	}

	/**
	 * The fields are renamed here: data becomes introduction, the caller's id string becomes
	 * introid, and the 9-argument form's identity becomes password.
	 */
	private void push(int id, int type, String url, String logo, String name, String data,
			String introid, String source, String password) {
		UrlStatus u = new UrlStatus();
		u.id = id;
		// The type is kept as decimal text, so typeGet on a channel pushed with type 12 returns
		// "12".
		u.type = String.valueOf(type);
		u.url = url;
		u.image = logo;
		u.name = name;
		u.introduction = data;
		u.introid = introid;
		u.source = source;
		u.password = password;
		urls.add(u);
	}

	public int urlSize() {
		return urls.size();
	}

	/**
	 * Out-of-range indexes give null, so the getters below return null, -1 or "" instead of
	 * throwing.
	 */
	private UrlStatus at(int i) {
		return i >= 0 && i < urls.size() ? urls.get(i) : null;
	}

	public String nameGet(int i) {
		return at(i) == null ? null : at(i).name;
	}

	public int idGet(int i) {
		return at(i) == null ? -1 : at(i).id;
	}

	public String imageGet(int i) {
		return at(i) == null ? null : at(i).image;
	}

	public String sourceGet(int i) {
		return at(i) == null || at(i).source == null ? "" : at(i).source;
	}

	public String typeGet(int i) {
		return at(i) == null || at(i).type == null ? "" : at(i).type;
	}

	/* by channel id */
	public int getVideoNum(int id) {
		// Linear scan by channel id. With duplicate ids the earliest entry wins, and -1 means the
		// id is absent.
		for (int i = 0; i < urls.size(); i++) {
			if (urls.get(i).id == id)
				return i;
		}
		return -1;
	}

	private UrlStatus find(int id) {
		return at(getVideoNum(id));
	}

	public boolean existVideoId(int id) {
		return find(id) != null;
	}

	public String getVideoUrl(int id) {
		UrlStatus u = find(id);
		if (u == null)
			return null;
		// The current-channel fields change only on a hit; an unknown id leaves the previous
		// channel recorded.
		currentId = u.id;
		currentTitle = u.name;
		currentImage = u.image;
		return u.url;
	}

	public String getVideoPassword(int id) {
		UrlStatus u = find(id);
		return u == null ? null : u.password;
	}

	public String getVideoName(int id) {
		UrlStatus u = find(id);
		return u == null ? null : u.name;
	}

	public String getVideoImage(int id) {
		UrlStatus u = find(id);
		return u == null ? null : u.image;
	}

	public String getVideoIntroduction(int id) {
		UrlStatus u = find(id);
		return u == null ? null : u.introduction;
	}

	public void setVideoIntroduction(int id, String value) {
		UrlStatus u = find(id);
		if (u != null)
			u.introduction = value;
	}

	public String getVideoIntroductions(int id, int index) {
		UrlStatus u = find(id);
		return u == null ? null : u.introductions[index];
	}

	public void setVideoIntroductions(int id, int index, String value) {
		UrlStatus u = find(id);
		if (u != null)
			u.introductions[index] = value;
	}

	public String getIntroductionID(int id) {
		UrlStatus u = find(id);
		return u == null ? null : u.introid;
	}

	/* names of the channels before and after id in the list, wrapping round */
	public String getVideoNameForward(int id) {
		int i = getVideoNum(id);
		// Adding size - 1 before the modulo keeps the index non-negative. At index 0 in a list of
		// 3 this gives (0 + 2) % 3 = 2, the last channel.
		return i < 0 ? null : urls.get((i + urls.size() - 1) % urls.size()).name;
	}

	public String getVideoNameNext(int id) {
		int i = getVideoNum(id);
		// Index 2 of 3 gives (2 + 1) % 3 = 0, wrapping to the first channel.
		return i < 0 ? null : urls.get((i + 1) % urls.size()).name;
	}

	/* categories */
	public void typePush(String type, String name) {
		TypeStatus t = new TypeStatus();
		// The first argument is stored as the category id and the second as its display name, in
		// the field named type: ("2", "卫视") gives id "2" and type "卫视".
		t.id = type;
		t.type = name;
		types.add(t);
	}

	public int typeSize() {
		return types.size();
	}

	public String typeIdGet(int t) {
		return t >= 0 && t < types.size() ? types.get(t).id : null;
	}

	public String typeNameGet(int t) {
		return t >= 0 && t < types.size() ? types.get(t).type : null;
	}

	/* HTTP GET; the body as text, "" on any failure */
	public String sendServerCmd(String url) {
		try {
			// Connect and read each have a 5-second limit. A timeout, a refused connection or an
			// HTTP error status all raise IOException from here or from getInputStream, and all
			// end in "".
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream; it returns 0 only for an empty buffer, so
			// `> 0` ends the loop there.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			// The whole body is buffered before decoding, so a UTF-8 character split across two
			// 4096-byte reads is still decoded correctly.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/* commands to the p2p client */
	public String sendHttpRequest(String id, String server, String cmd) {
		return sendHttpRequest(id, server, cmd, null);
	}

	public String sendHttpRequest(String id, String server, String cmd, String password) {
		String url = P2P_CMD + enc(cmd) + "&id=" + enc(id) + "&server=" + enc(server);
		// The password parameter is appended last, and only when it is non-null.
		return sendServerCmd(password == null ? url : url + "&password=" + enc(password));
	}

	public String sendHttpRequestStop(String id) {
		// The command names here are fixed, so only the id needs encoding.
		return sendServerCmd(P2P_CMD + "stop_chan&id=" + enc(id));
	}

	public String sendHttpRequestpercent(String id) {
		return sendServerCmd(P2P_CMD + "query_chan_data&id=" + enc(id));
	}

	private static String enc(String s) {
		try {
			// A null input is encoded as an empty value. Java requires every runtime to support
			// UTF-8, so the catch below is not reached in practice.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/* device */
	public String GetMac() {
		try {
			// The first interface, in the order the system lists them, that has a non-empty
			// hardware address supplies the MAC.
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e
					.hasMoreElements();) {
				byte[] mac = e.nextElement().getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder s = new StringBuilder();
					for (int i = 0; i < mac.length; i++)
						s.append(i == 0 ? "" : ":").append(String.format("%02x", mac[i] & 0xff));
					return s.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "" is returned when no interface has an address or when enumeration throws.
		return "";
	}

	// the device number: the MAC's digits
	public String Number() {
		return GetMac().replace(":", "");
	}

	public String getCpuID() {
		String serial = cpuinfo("Serial");
		// Devices whose /proc/cpuinfo has no Serial line use the colon-free MAC instead.
		return serial.length() > 0 ? serial : Number();
	}

	public String getCpuName() {
		return cpuinfo("Hardware");
	}

	// a field of /proc/cpuinfo, "" when absent
	private String cpuinfo(String key) {
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// The line must start with the key and have a colon after its first character.
					// The value is whatever follows the first colon, trimmed: "Hardware\t: foo"
					// gives "foo".
					if (line.startsWith(key) && line.indexOf(':') > 0)
						return line.substring(line.indexOf(':') + 1).trim();
				}
			} finally {
				// The finally block closes the reader on the early return above as well as at end
				// of file.
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void sleep(int ms) {
		try {
			// An interruption is only printed, so the sleep ends early without the caller being
			// told.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean fileIsExists(String path) {
		return new File(path).exists();
	}

	public void deleteFolderFile(String path, boolean deleteThisPath) throws IOException {
		// Deletion is depth-first: every child, with its own contents, goes before this path. For
		// a plain file listFiles returns null, so only the final step applies, and false empties a
		// folder but keeps it.
		File file = new File(path);
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				deleteFolderFile(f.getAbsolutePath(), true);
		}
		if (deleteThisPath)
			file.delete();
	}

	public void downloadFile(String url, String save) throws IOException {
		// Delegates to the static MGtimerplayer.downloadFile, which throws IOException on failure.
		MGtimerplayer.downloadFile(url, save);
	}

	/**
	 * Licence check. No licence server or key exists for this build, so it always refuses.
	 */
	public String custom_init(String mac) {
		return "NO";
	}
}
