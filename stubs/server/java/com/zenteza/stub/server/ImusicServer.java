// iMusic 服务器的替身（stand-in for the iMusic server）：真正的服务器拿不到，这里用 JDK 自带的 HttpServer 在 127.0.0.1
// 上回答客户端发出的命令（AutoParserCommand 发出 GET <httpUrl>?method=<cmdId>&<请求字段>…）。回答由请求参数、随带的
// 数据文件 imusic.json（类路径根）和先前请求存下的状态（会话、收藏、评论、意见反馈、彩铃设置……）算出。
// 订购/赠送是计费替身：只回服务器描述的对话框，除非测试调用 setPaid(true)，否则付款一律未完成。
package com.zenteza.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ImusicServer {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	private interface Cmd {
		void run(Map<String, String> q, Map<String, Object> r) throws Exception;
	}

	/** 业务失败：回 resCode=1 和 resInfo */
	private static class Fail extends RuntimeException {
		Fail(String info) {
			super(info);
		}
	}

	private final Map<String, Object> data;
	/** resId -> 资源（目录、歌曲、歌手、专辑、彩铃、铃音盒、振铃、电台），带 kind 与 resType */
	private final Map<Long, Map<String, Object>> res = new LinkedHashMap<Long, Map<String, Object>>();
	private final Map<String, Cmd> commands = new HashMap<String, Cmd>();
	private HttpServer server;
	private volatile boolean paid;

	// 先前请求存下的状态
	private final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
	private final LinkedHashSet<Long> favourites = new LinkedHashSet<Long>();
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> advises = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> adviseReplies = new ArrayList<Map<String, Object>>();
	private final List<Long> myCrbts = new ArrayList<Long>();
	private long defaultCrbt;
	private int playmode;
	private final Set<Long> readNotifies = new HashSet<Long>();
	private final Set<Long> purchased = new HashSet<Long>();
	private final Set<Long> evaluated = new HashSet<Long>();
	private final Map<Long, int[]> dingCai = new HashMap<Long, int[]>();
	private final List<Long> played = new ArrayList<Long>();
	/** 会话 sessionId + "/" + 电台 resId -> 已发给该会话的电台歌曲 */
	private final Map<String, Set<Long>> radioHanded = new HashMap<String, Set<Long>>();
	private final Map<String, Map<String, Object>> orders = new HashMap<String, Map<String, Object>>();
	private int nextId = 1;

	@SuppressWarnings("unchecked")
	public ImusicServer() {
		data = GSON.fromJson(new InputStreamReader(ImusicServer.class.getResourceAsStream("/imusic.json"),
				StandardCharsets.UTF_8), Map.class);
		String[][] kinds = { { "catalogs", "catalog", null }, { "songs", "song", "5" }, { "singers", "singer", "54" },
				{ "albums", "album", "44" }, { "crbts", "crbt", "4" }, { "ringboxes", "ringbox", "33" },
				{ "rings", "ring", "2" }, { "radios", "radio", "80" } };
		for (String[] k : kinds) {
			for (Map<String, Object> e : list(k[0])) {
				e.put("kind", k[1]);
				if (k[2] != null) {
					e.put("resType", Long.valueOf(k[2]));
				}
				res.put(lng(e.get("resId")), e);
			}
		}
		for (Map<String, Object> s : list("songs")) {
			dingCai.put(lng(s.get("resId")), new int[] { (int) lng(s.get("ding")), (int) lng(s.get("cai")) });
		}
		for (Map<String, Object> c : list("comments")) {
			c.put("id", nextId++);
			comments.add(0, c);
		}
		Map<String, Object> my = (Map<String, Object>) data.get("myCrbts");
		for (Object id : (List<Object>) my.get("list")) {
			myCrbts.add(lng(id));
		}
		defaultCrbt = lng(my.get("default"));
		playmode = (int) lng(my.get("playmode"));

		commands.put("user_authorize", this::userAuthorize);
		commands.put("get_mobile", this::getMobile);
		commands.put("push_user_authorize", this::pushUserAuthorize);
		commands.put("get_loading_data", this::getLoadingData);
		commands.put("get_update", this::getUpdate);
		commands.put("get_catalog", this::getCatalog);
		commands.put("search", this::search);
		commands.put("get_ring", this::getRing);
		commands.put("res_play_notify", this::resPlayNotify);
		commands.put("res_download_notify", this::resPlayNotify);
		commands.put("guess_user_like", this::guessUserLike);
		commands.put("get_radio_info", this::getRadioInfo);
		commands.put("evaluate_ring", this::evaluateRing);
		commands.put("lyric_search", this::lyricSearch);
		commands.put("get_res_comments", this::getResComments);
		commands.put("send_res_comment", this::sendResComment);
		commands.put("favorite", this::favorite);
		commands.put("del_favorite", this::delFavorite);
		commands.put("batch_del_favorite", this::batchDelFavorite);
		commands.put("get_favorite_list", this::getFavoriteList);
		commands.put("get_notifies", this::getNotifies);
		commands.put("read_notify", this::readNotify);
		commands.put("get_skin_list", this::getSkinList);
		commands.put("setup_skin_notify", this::setupSkinNotify);
		commands.put("get_ringbox", this::getRingbox);
		commands.put("cr_list", this::crList);
		commands.put("cr_set_default", this::crSetDefault);
		commands.put("cr_set_playmode", this::crSetPlaymode);
		commands.put("cr_delete", this::crDelete);
		commands.put("cr_purchase_local", this::crPurchaseLocal);
		commands.put("res_purchase_local", this::resPurchaseLocal);
		commands.put("cr_present_local", this::crPresentLocal);
		commands.put("res_present_local", this::resPresentLocal);
		commands.put("cr_commend", this::commend);
		commands.put("res_commend", this::commend);
		commands.put("send_advise", this::sendAdvise);
		commands.put("get_advise_list", this::getAdviseList);
		commands.put("get_advise_reply_list", this::getAdviseReplyList);
		commands.put("send_advise_feedback", this::sendAdviseFeedback);
		commands.put("get_plugin", this::getPlugin);
		commands.put("get_module", this::getModule);
		commands.put("join_member", this::joinMember);
		commands.put("get_singer", (q, r) -> r.put("result", element(byIdOrName(q, "singerName", "singer", "未找到歌手"))));
		commands.put("get_album", (q, r) -> r.put("result", element(byIdOrName(q, "albumName", "album", "未找到专辑"))));
	}

	// ---------------------------------------------------------------- 生命周期

	/** 在 127.0.0.1 的空闲端口上启动 */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 写入 NetConfig 的 httpUrl */
	public String getHttpUrl() {
		return base() + "/imusic";
	}

	public void stop() {
		server.stop(0);
	}

	/** 计费开关：默认未付款；测试置 true 后订购/赠送才完成 */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	// ---------------------------------------------------------------- HTTP

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
			if (i > 0 && !v.isEmpty() && !"null".equals(v)) {
				q.put(pair.substring(0, i), v);
			}
		}
		if (path.equals("/imusic") || path.startsWith("/dialog/")) {
			Map<String, Object> r = m("resCode", 0, "resInfo", "成功");
			try {
				Cmd cmd = path.equals("/imusic") ? commands.get(q.get("method")) : (qq, rr) -> payStep(path.substring(8), rr);
				if (cmd == null) {
					throw new Fail("不支持的命令：" + q.get("method"));
				}
				cmd.run(q, r);
			} catch (Fail f) {
				r.put("resCode", 1);
				r.put("resInfo", f.getMessage());
			}
			send(ex, 200, "application/json; charset=utf-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/info")) {
			send(ex, 200, "text/html; charset=utf-8", infoPage(path).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/page/") && page(path.substring(6)) != null) {
			send(ex, 200, "text/html; charset=utf-8", page(path.substring(6)).getBytes(StandardCharsets.UTF_8));
		} else {
			byte[] body = path.startsWith("/file/") ? file(path.substring(6)) : null;
			if (body == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				String ext = path.substring(path.lastIndexOf('.') + 1);
				send(ex, 200, ext.equals("wav") ? "audio/wav" : ext.equals("png") ? "image/png" : "application/zip", body);
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** /file/<id>.wav 音频，/file/pic-<x>.png 图片，/file/skin-<id>.zip 皮肤包，/file/imusic-<ver>.apk 升级包，/file/<插件包> */
	private byte[] file(String name) throws IOException {
		if (name.endsWith(".wav") && res.containsKey(num(name.replace(".wav", "")))) {
			Map<String, Object> e = res.get(num(name.replace(".wav", "")));
			Map<String, Object> song = songOf(e);
			return song == null ? null : wav((int) lng(e.get("playTime")), 220 + (int) (lng(song.get("resId")) % 12) * 40);
		}
		if (name.startsWith("pic-") && name.endsWith(".png")) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			int rgb = name.hashCode() & 0xFFFFFF;
			for (int i = 0; i < 256; i++) {
				img.setRGB(i % 16, i / 16, rgb);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}
		if (name.startsWith("skin-") && name.endsWith(".zip")) {
			Map<String, Object> skin = find(list("skins"), "id", num(name.substring(5, name.length() - 4)));
			return skin == null ? null : zip("skin.xml", (String) skin.get("skinXml"));
		}
		if (name.equals("imusic-" + update().get("moduleVer") + ".apk")) {
			return zip("update.txt", (String) update().get("describe"));
		}
		// 数据里列出的插件包：构建把它放在类路径的 plugins/ 下
		InputStream in = plugins(name).isEmpty() ? null : ImusicServer.class.getResourceAsStream("/plugins/" + name);
		if (in != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		return null;
	}

	/** 单声道 8 位 8kHz 正弦音 */
	private static byte[] wav(int seconds, int hz) {
		int n = 8000 * Math.max(seconds, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		int[] header = { 0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, n };
		for (int h : header) {
			out.write(h);
			out.write(h >> 8);
			out.write(h >> 16);
			out.write(h >> 24);
		}
		for (int i = 0; i < n; i++) {
			out.write(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000)));
		}
		return out.toByteArray();
	}

	private static byte[] zip(String entry, String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return out.toByteArray();
	}

	/** /info：资讯首页（infoUrl）；/info/<歌曲id>：歌曲信息页（get_ring 的 playInfoUrl） */
	private String infoPage(String path) {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		Map<String, Object> song = path.length() > 6 ? res.get(num(path.substring(6))) : null;
		if (song != null && "song".equals(song.get("kind"))) {
			sb.append("<h3>").append(song.get("resName")).append("</h3><p>歌手：").append(name(song.get("singer")))
					.append("</p><p>专辑：").append(name(song.get("album"))).append("</p><p>").append(song.get("describe"))
					.append("</p>");
		} else {
			sb.append("<h3>音乐资讯</h3>");
			for (Map<String, Object> s : list("songs")) {
				sb.append("<p><a href=\"").append(base()).append("/info/").append(lng(s.get("resId"))).append("\">")
						.append(s.get("resName")).append(" - ").append(name(s.get("singer"))).append("</a></p>");
			}
		}
		return sb.append("</body></html>").toString();
	}

	/**
	 * /page/help、/page/about、/page/ad（主页底部广告条 onlineDownUrl）：数据里的页；/page/order-<彩铃id>：未订购彩铃的说明页
	 * （cr_set_default 的 nextHtml）；/page/notify-<通知id>：文字通知（kind 7）的页，内容是通知本身
	 */
	@SuppressWarnings("unchecked")
	private String page(String name) {
		Map<String, Object> crbt = name.startsWith("order-") ? crbtOf(res.get(num(name.substring(6)))) : null;
		Map<String, Object> notify = name.startsWith("notify-") ? find(list("notifications"), "id", num(name.substring(7))) : null;
		String body = crbt != null ? "<h3>订购彩铃</h3><p>您尚未订购彩铃《" + crbt.get("resName") + "》（信息费" + crbt.get("price")
				+ "，有效期至" + crbt.get("validity") + "），订购后才能设为默认彩铃。</p>" : notify != null ? "<h3>消息</h3><p>"
				+ notify.get("message") + "</p><p>有效期至" + notify.get("expireDate") + "</p>" : (String) ((Map<String, Object>) data.get("pages")).get(name);
		// 关闭按钮经 DroidGap 的 MessageManage 通知客户端关闭页面（广告条有客户端自己的关闭按钮）
		return body == null ? null : "<html><head><meta charset=\"utf-8\"></head><body>" + body + (name.equals("ad") ? "" : "<p><a href=\"javascript:"
				+ "DroidGap.exec('MessageManage','post_msg','close','[&quot;finish&quot;,{}]')\">关闭</a></p>") + "</body></html>";
	}

	// ---------------------------------------------------------------- 认证与配置

	@SuppressWarnings("unchecked")
	private void userAuthorize(Map<String, String> q, Map<String, Object> r) {
		String sessionId = q.get("sessionId");
		Map<String, String> s = sessions.get(sessionId);
		if (s == null) {
			s = new HashMap<String, String>();
			s.put("sid", String.valueOf(sessions.size() + 1));
			sessionId = "S" + s.get("sid") + "-" + Long.toHexString(System.nanoTime());
			sessions.put(sessionId, s);
		}
		s.put("imei", q.get("imei"));
		s.put("imsi", q.get("imsi"));
		s.put("clientVer", q.get("clientVer"));
		Map<String, String> config = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> c : ((Map<String, Object>) data.get("config")).entrySet()) {
			config.put(c.getKey(), String.valueOf(c.getValue()).replace("{base}", base()));
		}
		List<Object> top = new ArrayList<Object>();
		for (Map<String, Object> c : list("catalogs")) {
			if (lng(c.get("parentCatalogId")) == 0 || lng(res.get(lng(c.get("parentCatalogId"))).get("parentCatalogId")) == 0) {
				top.add(element(c));
			}
		}
		r.put("resInfo", "认证成功");
		r.put("sid", Integer.valueOf(s.get("sid")));
		r.put("sessionId", sessionId);
		r.put("serviceCode", q.get("serviceCode"));
		r.put("protocolCode", "1.0");
		r.put("config", config);
		r.put("actionList", data.get("actions"));
		r.put("topCatalogs", top);
		r.put("pluginList", plugins(null));
	}

	@SuppressWarnings("unchecked")
	private void getMobile(Map<String, String> q, Map<String, Object> r) {
		Object mobile = ((Map<String, Object>) data.get("mobiles")).get(q.get("imsi"));
		if (mobile == null) {
			throw new Fail("无法识别本机号码");
		}
		if (session(q) != null) {
			session(q).put("mobile", (String) mobile);
		}
		r.put("mobile", mobile);
	}

	private void pushUserAuthorize(Map<String, String> q, Map<String, Object> r) {
		if (session(q) != null) {
			session(q).put("authorizeResult", q.get("authorizeResult"));
		}
	}

	@SuppressWarnings("unchecked")
	private void getLoadingData(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> l = (Map<String, Object>) data.get("loading");
		r.put("hasNew", lng(l.get("id")) != num(q.get("id")));
		r.put("id", l.get("id"));
		r.put("picUrl", pic("loading" + l.get("id")));
		r.put("content", l.get("content"));
		r.put("startDate", l.get("startDate"));
		r.put("endDate", l.get("endDate"));
	}

	/** 与 user_authorize 上报的 clientVer 比较，数据里的版本更新才给升级项 */
	private void getUpdate(Map<String, String> q, Map<String, Object> r) {
		if (session(q) == null) {
			throw new Fail("请先登录");
		}
		List<Object> modules = new ArrayList<Object>();
		String ver = (String) update().get("moduleVer");
		if (compareVersion(ver, session(q).get("clientVer")) > 0) {
			Map<String, Object> u = new LinkedHashMap<String, Object>(update());
			u.put("moduleUrl", base() + "/file/imusic-" + ver + ".apk");
			modules.add(u);
		}
		r.put("moduleList", modules);
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d > 0 ? 1 : -1;
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- 浏览、搜索、播放

	private void getCatalog(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> e = res.get(num(q.get("resId")));
		if (e == null) {
			throw new Fail("目录不存在");
		}
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> c : list("catalogs")) {
			if (lng(c.get("parentCatalogId")) == lng(e.get("resId"))) {
				items.add(element(c));
			}
		}
		String kind = (String) e.get("kind");
		if (kind.equals("singer") || kind.equals("album")) {
			for (Map<String, Object> s : list("songs")) {
				if (lng(s.get(kind)) == lng(e.get("resId"))) {
					items.add(element(s));
				}
			}
		}
		for (Object id : ids(e.get(kind.equals("radio") ? "songs" : kind.equals("ringbox") ? "crbts" : "res"))) {
			items.add(element(res.get(lng(id))));
		}
		r.put("resList", page(r, items, num(q.get("pageNum")), num(q.get("maxRows"))));
	}

	/** type：0 全部 1 歌名 2 歌手 3 专辑 4 歌词 */
	private void search(Map<String, String> q, Map<String, Object> r) {
		String key = q.get("key") == null ? "" : q.get("key").trim().toLowerCase();
		if (key.isEmpty()) {
			throw new Fail("请输入搜索关键字");
		}
		long type = num(q.get("type"));
		List<Object> hits = new ArrayList<Object>();
		for (Map<String, Object> e : res.values()) {
			String kind = (String) e.get("kind");
			boolean hit;
			if (kind.equals("song")) {
				hit = type == 1 && has(e.get("resName"), key) || type == 4 && has(e.get("lyric"), key)
						|| type == 0 && (has(e.get("resName"), key) || has(name(e.get("singer")), key) || has(name(e.get("album")), key));
			} else {
				hit = (type == 0 || type == 2 && kind.equals("singer") || type == 3 && kind.equals("album"))
						&& (kind.equals("singer") || kind.equals("album")) && has(e.get("resName"), key);
			}
			if (hit) {
				hits.add(element(e));
			}
		}
		r.put("resList", page(r, hits, num(q.get("pageNum")), num(q.get("maxRows"))));
	}

	private static boolean has(Object text, String key) {
		return text != null && text.toString().toLowerCase().contains(key);
	}

	/** 按 resId 查（歌曲、彩铃、振铃都指向其歌曲），resId 为 0 时按歌名+歌手查 */
	private void getRing(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> e = res.get(num(q.get("resId")));
		if (e == null && q.get("song") != null) {
			for (Map<String, Object> s : list("songs")) {
				if (s.get("resName").equals(q.get("song")) && (q.get("singer") == null || name(s.get("singer")).equals(q.get("singer")))) {
					e = s;
				}
			}
		}
		Map<String, Object> song = e == null ? null : songOf(e);
		if (song == null) {
			throw new Fail("资源不存在");
		}
		long songId = lng(song.get("resId"));
		Map<String, Object> crbt = "crbt".equals(e.get("kind")) ? e : res.get(lng(song.get("crbt")));
		boolean owned = lng(song.get("priceFlag")) == 0 || purchased.contains(songId);
		r.put("resId", e.get("resId"));
		r.put("resType", e.get("resType"));
		r.put("resName", e.get("resName"));
		r.put("songer", song.get("resName"));
		r.put("singger", name(song.get("singer")));
		r.put("album", name(song.get("album")));
		r.put("pics", Arrays.asList(m("picUrl", pic(song.get("album"))), m("picUrl", pic(song.get("singer")))));
		r.put("lyric", song.get("lyric"));
		r.put("describe", song.get("describe"));
		r.put("playInfoUrl", base() + "/info/" + songId);
		r.put("crUrl", crbt == null ? null : audio(crbt.get("resId")));
		r.put("crPrice", crbt == null ? null : crbt.get("price"));
		r.put("crPlayTime", crbt == null ? 0 : crbt.get("playTime"));
		r.put("dlPrice", song.get("dlPrice"));
		r.put("fullListUrl", audio(songId));
		r.put("fullDownloadUrl", owned ? audio(songId) : null);
		r.put("limitTime", owned ? 0 : song.get("limitTime"));
		r.put("finishTime", song.get("playTime"));
		r.put("fullListenPlayTime", song.get("playTime"));
		r.put("fullDownloadPlayTime", song.get("playTime"));
		r.put("dingNum", dingCai.get(songId)[0]);
		r.put("caiNum", dingCai.get(songId)[1]);
		r.put("flag", flag(song));
		List<Object> rings = new ArrayList<Object>();
		Map<String, Object> ring = res.get(lng(song.get("ring")));
		if (ring != null) {
			rings.add(m("ringId", ring.get("resId"), "name", ring.get("resName"), "ringUrl", audio(ring.get("resId")),
					"ringListenUrl", audio(ring.get("resId")), "playTime", ring.get("playTime")));
		}
		r.put("rings", rings);
		r.put("messages", new ArrayList<Object>());
	}

	/** res_play_notify / res_download_notify：记下播放、下载（“猜你喜欢”依据它们） */
	private void resPlayNotify(Map<String, String> q, Map<String, Object> r) {
		resource(q.get("resId"));
		played.add(num(q.get("resId")));
	}

	/** 没听过、没收藏的歌，收藏或听过的歌手的歌排前面 */
	private void guessUserLike(Map<String, String> q, Map<String, Object> r) {
		Set<Long> known = new HashSet<Long>();
		Set<Object> singers = new HashSet<Object>();
		List<Long> heard = new ArrayList<Long>(played);
		heard.addAll(favourites);
		for (Long id : heard) {
			Map<String, Object> s = songOf(res.get(id));
			if (s != null) {
				known.add(lng(s.get("resId")));
				singers.add(s.get("singer"));
			}
		}
		List<Object> liked = new ArrayList<Object>(), others = new ArrayList<Object>();
		for (Map<String, Object> s : list("songs")) {
			if (!known.contains(lng(s.get("resId")))) {
				(singers.contains(s.get("singer")) ? liked : others).add(element(s));
			}
		}
		liked.addAll(others);
		r.put("result", page(r, liked, num(q.get("page")), num(q.get("maxRows"))));
	}

	/** 电台接着发歌：只回该会话还没拿到的歌（都拿过了就没有），回出的记为已发 */
	private void getRadioInfo(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> radio = res.get(num(q.get("radioId")));
		if (radio == null || !"radio".equals(radio.get("kind"))) {
			throw new Fail("电台不存在");
		}
		Set<Long> handed = radioHanded.computeIfAbsent(q.get("sessionId") + "/" + radio.get("resId"), k -> new HashSet<Long>());
		List<Object> songs = new ArrayList<Object>();
		for (Object id : ids(radio.get("songs"))) {
			if (!handed.contains(lng(id))) {
				songs.add(element(res.get(lng(id))));
			}
		}
		List<Object> result = page(r, songs, num(q.get("page")), num(q.get("maxRows")));
		for (Object song : result) {
			handed.add(lng(((Map<?, ?>) song).get("resId")));
		}
		r.put("result", result);
	}

	/** evaType 1 顶 2 踩，每首歌只能评一次 */
	private void evaluateRing(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> song = songOf(resource(q.get("resId")));
		long evaType = num(q.get("evaType"));
		if (song == null || evaType < 1 || evaType > 2) {
			throw new Fail("无法评价该资源");
		}
		int[] counts = dingCai.get(lng(song.get("resId")));
		if (!evaluated.add(lng(song.get("resId")))) {
			throw new Fail("您已经评价过了");
		}
		counts[(int) evaType - 1]++;
		r.put("resInfo", evaType == 1 ? "顶成功" : "踩成功");
		r.put("dingNum", counts[0]);
		r.put("caiNum", counts[1]);
	}

	private void lyricSearch(Map<String, String> q, Map<String, Object> r) {
		if (q.get("song") == null) {
			throw new Fail("请输入歌名");
		}
		List<Object> result = new ArrayList<Object>();
		for (Map<String, Object> s : list("songs")) {
			if (has(s.get("resName"), q.get("song").toLowerCase())
					&& (q.get("singer") == null || has(name(s.get("singer")), q.get("singer").toLowerCase()))) {
				result.add(m("song", s.get("resName"), "singer", name(s.get("singer")), "lyric", s.get("lyric")));
			}
		}
		r.put("result", result);
	}

	// ---------------------------------------------------------------- 评论、收藏、通知、皮肤

	private void getResComments(Map<String, String> q, Map<String, Object> r) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> c : comments) {
			if (lng(c.get("resId")) == num(q.get("resId"))) {
				list.add(m("id", c.get("id"), "user", c.get("user"), "source", "爱音乐客户端", "content", c.get("content"),
						"createdDate", c.get("createdDate")));
			}
		}
		r.put("list", page(r, list, num(q.get("pageNum")), num(q.get("maxRows"))));
	}

	private void sendResComment(Map<String, String> q, Map<String, Object> r) {
		resource(q.get("resId"));
		if (q.get("content") == null || q.get("content").trim().isEmpty()) {
			throw new Fail("评论内容不能为空");
		}
		String mobile = session(q) == null ? null : session(q).get("mobile");
		comments.add(0, m("id", nextId++, "resId", num(q.get("resId")), "content", q.get("content").trim(), "createdDate",
				now("yyyy-MM-dd HH:mm:ss"), "user", mobile == null ? "手机用户" : mobile.substring(0, 3) + "****" + mobile.substring(7)));
		r.put("resInfo", "评论成功");
	}

	private void favorite(Map<String, String> q, Map<String, Object> r) {
		resource(q.get("resId"));
		if (favourites.contains(num(q.get("resId")))) {
			throw new Fail("已经收藏过了");
		}
		favourites.add(num(q.get("resId")));
		r.put("resInfo", "收藏成功");
	}

	private void delFavorite(Map<String, String> q, Map<String, Object> r) {
		if (!favourites.remove(num(q.get("resId")))) {
			throw new Fail("该资源未收藏");
		}
		r.put("resInfo", "已取消收藏");
	}

	private void batchDelFavorite(Map<String, String> q, Map<String, Object> r) {
		for (String id : (q.get("resId") == null ? "" : q.get("resId")).split(",")) {
			favourites.remove(num(id));
		}
		r.put("resInfo", "已取消收藏");
	}

	/** 最近收藏的在前；resType 为 0 时不限类型 */
	private void getFavoriteList(Map<String, String> q, Map<String, Object> r) {
		List<Object> list = new ArrayList<Object>();
		for (Long id : favourites) {
			Map<String, Object> e = res.get(id);
			if (num(q.get("resType")) == 0 || lng(e.get("resType")) == num(q.get("resType"))) {
				list.add(0, element(e));
			}
		}
		r.put("resList", page(r, list, num(q.get("pageNum")), num(q.get("maxRows"))));
	}

	/** 未读且未过期的通知 */
	private void getNotifies(Map<String, String> q, Map<String, Object> r) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> n : list("notifications")) {
			if (!readNotifies.contains(lng(n.get("id"))) && ((String) n.get("expireDate")).compareTo(now("yyyy-MM-dd")) >= 0) {
				Map<String, Object> e = res.get(lng(n.get("resId")));
				// 纯文字通知的 resId/resType 为 0，url 是它的消息页；过期时间按客户端的 "yyyy-MM-dd hh:mm:ss" 给到当天末
				list.add(m("id", n.get("id"), "kind", n.get("kind"), "message", n.get("message"), "expireDate", n.get("expireDate") + " 23:59:59",
						"resId", lng(n.get("resId")), "resType", lng(n.get("resType")), "resName", e == null ? null : e.get("resName"),
						"url", e == null ? base() + "/page/notify-" + n.get("id") : audio(e.get("resId"))));
			}
		}
		r.put("notifies", list);
	}

	private void readNotify(Map<String, String> q, Map<String, Object> r) {
		if (find(list("notifications"), "id", num(q.get("id"))) == null) {
			throw new Fail("通知不存在");
		}
		readNotifies.add(num(q.get("id")));
	}

	private void getSkinList(Map<String, String> q, Map<String, Object> r) throws IOException {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> s : list("skins")) {
			list.add(m("id", s.get("id"), "name", s.get("name"), "desc", s.get("desc"), "previewPic", pic("skin" + s.get("id")),
					"fileSize", file("skin-" + s.get("id") + ".zip").length, "fileUrl", base() + "/file/skin-" + s.get("id") + ".zip"));
		}
		r.put("result", page(r, list, num(q.get("pageNum")), num(q.get("maxRows"))));
	}

	private void setupSkinNotify(Map<String, String> q, Map<String, Object> r) {
		if (find(list("skins"), "id", num(q.get("id"))) == null) {
			throw new Fail("皮肤不存在");
		}
	}

	// ---------------------------------------------------------------- 彩铃

	private void getRingbox(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> box = resource(q.get("resId"));
		if (!"ringbox".equals(box.get("kind"))) {
			throw new Fail("铃音盒不存在");
		}
		r.put("result", element(box));
	}

	private void crList(Map<String, String> q, Map<String, Object> r) {
		List<Object> crbts = new ArrayList<Object>(), boxes = new ArrayList<Object>();
		for (Long id : myCrbts) {
			("crbt".equals(res.get(id).get("kind")) ? crbts : boxes).add(element(res.get(id)));
		}
		r.put("playmode", playmode);
		r.put("colorRingList", crbts);
		r.put("ringBoxList", boxes);
	}

	private void crSetDefault(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> e = res.get(num(q.get("resId")));
		if (e != null && crbtOf(e) == e && !myCrbts.contains(lng(e.get("resId")))) {
			// 未订购的彩铃：回说明页，客户端以网页对话框打开
			r.put("nextHtml", base() + "/page/order-" + e.get("resId"));
			return;
		}
		if (!myCrbts.contains(num(q.get("resId")))) {
			throw new Fail("您尚未订购该彩铃");
		}
		defaultCrbt = num(q.get("resId"));
		r.put("resInfo", "已设为默认彩铃");
	}

	private void crSetPlaymode(Map<String, String> q, Map<String, Object> r) {
		playmode = (int) num(q.get("playmode"));
		r.put("resInfo", "播放模式设置成功");
	}

	private void crDelete(Map<String, String> q, Map<String, Object> r) {
		if (!myCrbts.remove(Long.valueOf(num(q.get("resId"))))) {
			throw new Fail("您尚未订购该彩铃");
		}
		if (defaultCrbt == num(q.get("resId"))) {
			defaultCrbt = myCrbts.isEmpty() ? 0 : myCrbts.get(0);
		}
		r.put("resInfo", "彩铃已删除");
	}

	// ---------------------------------------------------------------- 计费替身：订购、赠送、推荐

	private void crPurchaseLocal(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> crbt = crbtOf(res.get(num(q.get("resId"))));
		if (crbt == null) {
			dialogFail(r, "订购彩铃", "该资源暂无彩铃。");
		} else if (myCrbts.contains(lng(crbt.get("resId")))) {
			r.put("result", dialog(0, "订购彩铃", "您已订购彩铃《" + crbt.get("resName") + "》。", button("确定", finishMsg())));
		} else {
			order(r, "cr_purchase", crbt, q, "订购彩铃", "彩铃《" + crbt.get("resName") + "》信息费" + crbt.get("price") + "，有效期至"
					+ crbt.get("validity") + "。确认订购？", "确认订购");
		}
	}

	private void resPurchaseLocal(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> e = res.get(num(q.get("resId")));
		Map<String, Object> song = e == null ? null : songOf(e);
		if (song == null) {
			dialogFail(r, "购买歌曲", "资源不存在。");
		} else if (lng(song.get("priceFlag")) == 0 || purchased.contains(lng(song.get("resId")))) {
			r.put("result", dialog(0, "下载歌曲", "《" + song.get("resName") + "》可以直接下载。", downloadButton(song)));
		} else {
			order(r, "res_purchase", song, q, "购买歌曲", (num(q.get("purchaseType")) == 2 ? "下载" : "收听") + "《"
					+ song.get("resName") + "》需支付信息费" + song.get("dlPrice") + "。确认购买？", "确认购买");
		}
	}

	private void crPresentLocal(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> crbt = crbtOf(res.get(num(q.get("resId"))));
		if (crbt == null || !validPhone(q)) {
			dialogFail(r, "赠送彩铃", crbt == null ? "该资源暂无彩铃。" : "手机号码有误。");
		} else {
			order(r, "cr_present", crbt, q, "赠送彩铃", "将彩铃《" + crbt.get("resName") + "》赠送给" + receiver(q) + "，信息费"
					+ crbt.get("price") + "由您支付。确认赠送？", "确认赠送");
		}
	}

	private void resPresentLocal(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> e = res.get(num(q.get("resId")));
		Map<String, Object> song = e == null ? null : songOf(e);
		if (song == null || !validPhone(q)) {
			dialogFail(r, "赠送歌曲", song == null ? "资源不存在。" : "手机号码有误。");
		} else if (lng(song.get("priceFlag")) == 0) {
			r.put("result", dialog(0, "赠送成功", "已将免费歌曲《" + e.get("resName") + "》赠送给" + receiver(q) + "。",
					button("确定", finishMsg())));
		} else {
			order(r, "res_present", e, q, "赠送歌曲", "将《" + e.get("resName") + "》赠送给" + receiver(q) + "，信息费"
					+ song.get("dlPrice") + "由您支付。确认赠送？", "确认赠送");
		}
	}

	/** 记下待付款的订单，回确认对话框；“确认”按钮指向本服务器的 /dialog/<订单号> */
	private void order(Map<String, Object> r, String kind, Map<String, Object> e, Map<String, String> q, String title,
			String message, String ok) {
		String id = kind + "-" + nextId++;
		orders.put(id, m("kind", kind, "res", e, "receiver", receiver(q)));
		r.put("result", dialog(1, title, message, button(ok, base() + "/dialog/" + id), button("取消", cancelMsg())));
	}

	/** 确认按钮（CmdGetDialog）：未付款时回“支付未完成”，付款后完成订单 */
	@SuppressWarnings("unchecked")
	private void payStep(String orderId, Map<String, Object> r) {
		Map<String, Object> o = orders.get(orderId);
		if (o == null) {
			dialogFail(r, "提示", "订单不存在或已完成。");
			return;
		}
		Map<String, Object> e = (Map<String, Object>) o.get("res");
		String kind = (String) o.get("kind");
		if (!paid) {
			r.put("resCode", 1);
			r.put("resInfo", "支付未完成");
			r.put("result", dialog(0, "支付未完成", "未收到《" + e.get("resName") + "》的付款，"
					+ (kind.endsWith("present") ? "赠送" : "订购") + "未生效。", button("确定", cancelMsg())));
			return;
		}
		orders.remove(orderId);
		long id = lng(e.get("resId"));
		if (kind.equals("cr_purchase")) {
			myCrbts.add(id);
			if (defaultCrbt == 0) {
				defaultCrbt = id;
			}
			r.put("result", dialog(0, "订购成功", "彩铃《" + e.get("resName") + "》订购成功。", button("确定", finishMsg())));
		} else if (kind.equals("res_purchase")) {
			purchased.add(id);
			r.put("result", dialog(0, "购买成功", "《" + e.get("resName") + "》购买成功。", downloadButton(e)));
		} else {
			r.put("result", dialog(0, "赠送成功", "已将《" + e.get("resName") + "》赠送给" + o.get("receiver") + "。",
					button("确定", finishMsg())));
		}
	}

	/** cr_commend / res_commend：免费推荐给好友 */
	private void commend(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> e = resource(q.get("resId"));
		if (!validPhone(q)) {
			throw new Fail("手机号码有误");
		}
		r.put("resInfo", "已将《" + e.get("resName") + "》推荐给" + receiver(q));
	}

	private static boolean validPhone(Map<String, String> q) {
		return q.get("phone") != null && q.get("phone").matches("\\d{6,16}");
	}

	private static String receiver(Map<String, String> q) {
		return q.get("nickName") == null ? q.get("phone") : q.get("nickName") + "(" + q.get("phone") + ")";
	}

	private static void dialogFail(Map<String, Object> r, String title, String message) {
		r.put("resCode", 1);
		r.put("resInfo", message);
		r.put("result", dialog(0, title, message, button("确定", cancelMsg())));
	}

	private static Map<String, Object> dialog(int type, String title, String message, Object... buttons) {
		return m("type", type, "title", title, "message", message, "buttons", Arrays.asList(buttons));
	}

	private static Map<String, Object> button(String text, String url) {
		return m("text", text, "url", url, "useable", true);
	}

	private Map<String, Object> downloadButton(Map<String, Object> song) {
		return button("下载", "msg://" + GSON.toJson(m("type", "download", "url", audio(song.get("resId")))));
	}

	private static String cancelMsg() {
		return "msg://" + GSON.toJson(m("type", "cancel"));
	}

	private static String finishMsg() {
		return "msg://" + GSON.toJson(m("type", "finish", "return", 0));
	}

	// ---------------------------------------------------------------- 意见反馈

	/** 新意见或在已有意见下追问；替身客服随即回复 */
	private void sendAdvise(Map<String, String> q, Map<String, Object> r) {
		String content = q.get("content") == null ? "" : q.get("content").trim();
		if (content.isEmpty()) {
			throw new Fail("意见内容不能为空");
		}
		Map<String, Object> advise = find(advises, "id", num(q.get("adviseId")));
		if (advise == null && q.get("adviseId") != null) {
			throw new Fail("意见不存在");
		}
		if (advise == null) {
			advise = m("id", nextId++, "time", now("yyyy-MM-dd HH:mm:ss"), "content", content, "flag", 0);
			advises.add(0, advise);
		}
		adviseReplies.add(m("id", nextId++, "adviseId", advise.get("id"), "type", 0, "time", now("yyyy-MM-dd HH:mm:ss"),
				"content", content, "feedback", 0));
		adviseReplies.add(m("id", nextId++, "adviseId", advise.get("id"), "type", 1, "time", now("yyyy-MM-dd HH:mm:ss"),
				"content", "您好，您反馈的“" + (content.length() > 20 ? content.substring(0, 20) + "…" : content)
						+ "”已收到，我们会尽快处理。", "feedback", 0));
		advise.put("flag", 1);
		r.put("resInfo", "提交成功");
	}

	private void getAdviseList(Map<String, String> q, Map<String, Object> r) {
		r.put("results", page(r, advises, num(q.get("pageNum")), num(q.get("maxRows"))));
	}

	private void getAdviseReplyList(Map<String, String> q, Map<String, Object> r) {
		if (find(advises, "id", num(q.get("adviseId"))) == null) {
			throw new Fail("意见不存在");
		}
		List<Object> thread = new ArrayList<Object>();
		for (int i = 0; i < adviseReplies.size(); i++) {
			Map<String, Object> a = adviseReplies.get(i);
			if (lng(a.get("adviseId")) == num(q.get("adviseId"))) {
				Map<String, Object> item = new LinkedHashMap<String, Object>(a);
				boolean answered = i + 1 < adviseReplies.size() && lng(adviseReplies.get(i + 1).get("type")) == 1;
				if (lng(a.get("type")) == 0) {
					item.put("flag", answered ? "已回复" : "待回复");
				}
				thread.add(item);
			}
		}
		r.put("results", page(r, thread, num(q.get("pageNum")), num(q.get("maxRows"))));
	}

	/** feedback 1..4，只能评价客服的回复 */
	private void sendAdviseFeedback(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> reply = find(adviseReplies, "id", num(q.get("replyId")));
		long feedback = num(q.get("feedback"));
		if (reply == null || lng(reply.get("type")) != 1 || feedback < 1 || feedback > 4) {
			throw new Fail("评价失败");
		}
		reply.put("feedback", feedback);
		r.put("resInfo", "感谢您的评价");
	}

	// ---------------------------------------------------------------- 插件与模块

	private void getPlugin(Map<String, String> q, Map<String, Object> r) {
		r.put("result", q.get("action") == null ? new ArrayList<Object>() : plugins(q.get("action")));
	}

	/** 数据里的插件（全部，或 action / 包文件名相符的），url 指向本服务器的 /file/<包> */
	private List<Object> plugins(String actionOrFile) {
		List<Object> result = new ArrayList<Object>();
		for (Map<String, Object> p : list("plugins")) {
			if (actionOrFile == null || actionOrFile.equals(p.get("action")) || actionOrFile.equals(p.get("file"))) {
				Map<String, Object> item = new LinkedHashMap<String, Object>(p);
				item.put("url", base() + "/file/" + p.get("file"));
				result.add(item);
			}
		}
		return result;
	}

	/** join_member（会员插件的“加入”）：计费替身未付款就不开通；开通的会员记在会话上 */
	private void joinMember(Map<String, String> q, Map<String, Object> r) {
		if (session(q) == null) {
			throw new Fail("请先登录");
		}
		if (paid) {
			session(q).put("member", "1");
		}
		if (session(q).get("member") == null) {
			throw new Fail("支付未完成，未开通会员");
		}
		r.put("resInfo", "已开通会员");
	}

	private void getModule(Map<String, String> q, Map<String, Object> r) {
		for (Map<String, Object> mod : list("modules")) {
			if (mod.get("moduleKey").equals(q.get("moduleKey"))
					&& (q.get("moduleVersion") == null || mod.get("moduleVersion").equals(q.get("moduleVersion")))) {
				r.put("module", mod);
			}
		}
	}

	// ---------------------------------------------------------------- 元素与工具

	/** 资源列表里的一项，字段与客户端 element/*.fromJSON 对应 */
	private Map<String, Object> element(Map<String, Object> e) {
		long id = lng(e.get("resId"));
		String kind = (String) e.get("kind");
		Map<String, Object> el = m("resId", id, "resType", e.get("resType"), "resName", e.get("resName"), "resDesc",
				e.get("resDesc"), "resPic", pic(id), "actionList", e.containsKey("actionList") ? e.get("actionList") : new ArrayList<Object>());
		if (kind.equals("catalog")) {
			int children = 0;
			for (Map<String, Object> c : list("catalogs")) {
				children += lng(c.get("parentCatalogId")) == id ? 1 : 0;
			}
			el.put("iconUrl", pic(id));
			el.put("childrenType", e.get("childrenType"));
			el.put("parentCatalogId", e.get("parentCatalogId"));
			el.put("childrenCount", children + ids(e.get("res")).size());
		} else if (kind.equals("song")) {
			el.put("singer", name(e.get("singer")));
			el.put("album", name(e.get("album")));
			el.put("playTime", e.get("playTime"));
			el.put("resScore", dingCai.get(id)[0]);
			el.put("flag", flag(e));
		} else if (kind.equals("singer") || kind.equals("album")) {
			int songs = 0;
			for (Map<String, Object> s : list("songs")) {
				songs += lng(s.get(kind)) == id ? 1 : 0;
			}
			el.put("songNum", songs);
			el.put("areaName", e.get("areaName"));
			el.put("gender", e.get("gender"));
			el.put("singer", e.get("singer") == null ? null : name(e.get("singer")));
			el.put("publishTime", e.get("publishTime"));
			el.put("language", e.get("language"));
		} else if (kind.equals("crbt") || kind.equals("ringbox")) {
			Map<String, Object> song = res.get(lng(e.get("song")));
			el.put("singer", song == null ? null : name(song.get("singer")));
			el.put("price", e.get("price"));
			el.put("validity", e.get("validity"));
			el.put("isDefault", defaultCrbt == id);
			el.put("canUse", true);
			el.put("colorRingId", String.valueOf(id));
			if (kind.equals("ringbox")) {
				List<Object> crbts = new ArrayList<Object>();
				for (Object c : ids(e.get("crbts"))) {
					crbts.add(element(res.get(lng(c))));
				}
				el.put("colorRingList", crbts);
			}
		}
		return el;
	}

	private Map<String, Object> flag(Map<String, Object> song) {
		long id = lng(song.get("resId"));
		int cr = song.get("crbt") != null ? 1 : 0;
		return m("crFlag", cr, "downFlag", 1, "crListenFlag", cr, "listenFlag", 1, "zlListenFlag", song.get("ring") != null ? 1 : 0,
				"priceFlag", purchased.contains(id) ? 0 : song.get("priceFlag"), "listenPriceFlag", 0, "favoriteFlag",
				favourites.contains(id) ? 1 : 0);
	}

	/** 歌曲本身，或彩铃/振铃所属的歌曲 */
	private Map<String, Object> songOf(Map<String, Object> e) {
		return e == null ? null : "song".equals(e.get("kind")) ? e : e.get("song") == null ? null : res.get(lng(e.get("song")));
	}

	/** 彩铃、铃音盒本身，或歌曲的彩铃 */
	private Map<String, Object> crbtOf(Map<String, Object> e) {
		if (e == null) {
			return null;
		}
		return "crbt".equals(e.get("kind")) || "ringbox".equals(e.get("kind")) ? e : res.get(lng(e.get("crbt")));
	}

	private Map<String, Object> resource(String resId) {
		Map<String, Object> e = res.get(num(resId));
		if (e == null) {
			throw new Fail("资源不存在");
		}
		return e;
	}

	private Map<String, Object> byIdOrName(Map<String, String> q, String nameKey, String kind, String notFound) {
		for (Map<String, Object> e : res.values()) {
			if (kind.equals(e.get("kind")) && (lng(e.get("resId")) == num(q.get("resId")) || e.get("resName").equals(q.get(nameKey)))) {
				return e;
			}
		}
		throw new Fail(notFound);
	}

	private Map<String, String> session(Map<String, String> q) {
		return sessions.get(q.get("sessionId"));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> update() {
		return (Map<String, Object>) data.get("update");
	}

	private String name(Object resId) {
		Map<String, Object> e = res.get(lng(resId));
		return e == null ? null : (String) e.get("resName");
	}

	private String pic(Object key) {
		return base() + "/file/pic-" + key + ".png";
	}

	private String audio(Object resId) {
		return base() + "/file/" + resId + ".wav";
	}

	private static List<Object> page(Map<String, Object> r, List<?> all, long pageNum, long maxRows) {
		int size = maxRows > 0 ? (int) maxRows : Math.max(all.size(), 1);
		int p = (int) Math.max(pageNum, 1);
		int from = Math.min((p - 1) * size, all.size());
		r.put("totalRows", all.size());
		r.put("pageNum", p);
		r.put("totalPage", (all.size() + size - 1) / size);
		return new ArrayList<Object>(all.subList(from, Math.min(from + size, all.size())));
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String key) {
		return data.get(key) == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) data.get(key);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> ids(Object list) {
		return list == null ? Collections.emptyList() : (List<Object>) list;
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, long value) {
		for (Map<String, Object> e : list) {
			if (lng(e.get(key)) == value) {
				return e;
			}
		}
		return null;
	}

	private static long lng(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : 0;
	}

	private static long num(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}
}
