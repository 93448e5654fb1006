package com.zensara.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN SERVER: a small working replacement for the app's server, which can't be had here. It
 * serves the app's sync4/* requests and the static files under books/, on loopback, from its own
 * data set (stubs/data/dataset.json): at start it builds the book database, the packs and the md5
 * list from that set. Accounts that register are kept while it runs, with their daily plan (the
 * set's count of new words a day, for their current book), and log in by their password;
 * what a user uploads (mems, notes, favourites, history) comes back on the next sync, and the
 * comments a user sends on records are kept with the account. It never
 * activates an account and never extends a licence.
 *
 * Usage: java com.zensara.standin.StandInServer PORT DATASET WORKDIR (PORT 0 picks a free one; the
 * port is printed as "STANDIN PORT n").
 */
public class StandInServer
{
	private static final ObjectMapper JSON = new ObjectMapper();

	private final JsonNode mData;
	private final File mRoot;
	private final String mAppKey;
	private final String mVersion;
	private String mMd5sMd5;
	private final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, Account> mSessions = new ConcurrentHashMap<String, Account>();

	static class Account
	{
		String email, username, password, mongoId;
		long created;
		final Map<String, Map<String, String>> mems = new LinkedHashMap<String, Map<String, String>>();
		final Map<String, Map<String, String>> notes = new LinkedHashMap<String, Map<String, String>>();
		final Map<String, JsonNode> favbooks = new LinkedHashMap<String, JsonNode>();
		final Map<String, JsonNode> usedbooks = new LinkedHashMap<String, JsonNode>();
		final Map<String, JsonNode> exams = new LinkedHashMap<String, JsonNode>();
		final Map<String, JsonNode> estvocabs = new LinkedHashMap<String, JsonNode>();
		final java.util.List<JsonNode> comments = new java.util.ArrayList<JsonNode>();
		JsonNode currentBook;
		int planCount;
	}

	public static void main(String[] args) throws Exception
	{
		StandInServer server = new StandInServer(new File(args[1]), new File(args[2]));
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("STANDIN PORT " + port);
		System.out.flush();
	}

	public StandInServer(File dataset, File workDir) throws Exception
	{
		mData = JSON.readTree(dataset);
		mRoot = workDir;
		mAppKey = mData.get("appKey").asText();
		mVersion = mData.get("dataVersion").asText();
		buildFiles(dataset.getParentFile());
	}

	public int start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
		return server.getAddress().getPort();
	}

	// The files: book database, packs, md5 list, icons

	private void buildFiles(File dataDir) throws Exception
	{
		File packs = new File(mRoot, "books/packs");
		packs.mkdirs();
		new File(mRoot, "books/bookapps").mkdirs();
		Files.copy(new File(dataDir, "captcha.png").toPath(), new File(mRoot, "books/captcha.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Map<String, String> md5s = new LinkedHashMap<String, String>();

		File books = new File(mRoot, "books.rdb");
		books.delete();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + books.getPath()); Statement s = db.createStatement())
		{
			s.execute("create table books(id integer, _id text, name text, full_name text, author text, kbiid integer, kbids text, "
					+ "pkid integer, pkids text, type integer, item_count integer, count integer, qtype integer, parent_ids text, "
					+ "child_ids text, text text, directions text, intro text, on_server integer, modified integer)");
			s.execute("create table packs(iid integer, has_voice_pack integer, dep_voice_pkiid integer, name text, desc text, "
					+ "books text, books0_count integer, books_count integer, size integer, dbsize integer, voicesize integer)");
			s.execute("create table bookapps(id integer, _id text, name text, type integer, session_items text, shortcut integer, "
					+ "children text, books text)");
			int id = 0;
			for (JsonNode book : mData.get("books"))
			{
				int count = book.has("records") ? book.get("records").size() : 0;
				insert(db, "insert into books values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,?)", ++id, text(book, "_id"),
						text(book, "name"), text(book, "full_name"), text(book, "author"), book.get("kbiid").asInt(),
						text(book, "kbiid"), book.path("pkid").asInt(), pkids(book), book.path("type").asInt(), count, count,
						book.path("qtype").asInt(), text(book, "parent_ids"), text(book, "child_ids"), text(book, "text"), "",
						text(book, "intro"), book.path("modified").asInt());
			}
			for (JsonNode app : mData.get("bookapps"))
			{
				insert(db, "insert into bookapps values(?,?,?,?,?,?,?,?)", app.get("id").asInt(), text(app, "_id"), text(app, "name"),
						app.path("type").asInt(), "", 0, text(app, "children"), text(app, "books"));
				File icon = new File(mRoot, "books/bookapps/bookapp_" + text(app, "_id") + ".png");
				Files.copy(new File(dataDir, "bookapp.png").toPath(), icon.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				md5s.put("bookapp_" + text(app, "_id") + ".md5", md5(icon));
			}
			for (JsonNode pack : mData.get("packs"))
			{
				int pkid = pack.get("iid").asInt();
				File rdb = buildPack(pkid);
				md5s.put("pack_" + pkid + ".md5", md5(rdb));
				File zip = zip(new File(packs, "pack_" + pkid + ".zip"), rdb);
				ArrayNode names = JsonNodeFactory.instance.arrayNode();
				int inPack = 0;
				for (JsonNode book : mData.get("books"))
					if (inPack(book, pkid))
					{
						names.addObject().put("name", text(book, "name"));
						inPack++;
					}
				insert(db, "insert into packs values(?,0,?,?,?,?,?,?,?,?,0)", pkid, pack.path("dep_voice_pkiid").asInt(), text(pack, "name"), text(pack, "desc"),
						names.toString(), inPack, inPack, (int) zip.length(), (int) rdb.length());
				rdb.delete();
			}
		}
		zip(new File(packs, "pack_" + mAppKey + "_books_v" + mVersion + ".zip"), books);
		Files.write(new File(packs, "pack_" + mAppKey + "_books_v" + mVersion + ".md5").toPath(),
				md5(books).getBytes(StandardCharsets.UTF_8));
		books.delete();

		buildMedia();
		for (JsonNode voices : mData.path("voicePacks"))
		{
			File zip = buildVoicePack(voices.get("kbiid").asInt());
			md5s.put("pack_kbase_" + voices.get("kbiid").asInt() + "_voices.md5", md5(zip));
		}
		File apk = new File(mRoot, "download/" + mAppKey + ".apk");
		apk.getParentFile().mkdirs();
		zip(apk, new File(dataDir, "captcha.png"));

		File md5Zip = new File(packs, "md5_" + mAppKey + "_v" + mVersion + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(md5Zip)))
		{
			for (Map.Entry<String, String> entry : md5s.entrySet())
			{
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		mMd5sMd5 = md5(md5Zip);
	}

	/**
	 * pack_<pkid>.rdb: the records of the pack's books (krecords) and the books' local ids.
	 */
	private File buildPack(int pkid) throws Exception
	{
		File rdb = new File(mRoot, "pack_" + pkid + ".rdb");
		rdb.delete();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + rdb.getPath()); Statement s = db.createStatement())
		{
			s.execute("create table books(id integer, _id text)");
			s.execute("create table krecords(id integer, _id text, ref_id text, link_id text, link_bkid text, bkiid integer, "
					+ "kbiid integer, qtype integer, ord integer, question text, answer text, notes text, notes1 text, decoration integer)");
			int bkiid = 0, id = 0;
			for (JsonNode book : mData.get("books"))
			{
				if (!inPack(book, pkid))
					continue;
				insert(db, "insert into books values(?,?)", ++bkiid, text(book, "_id"));
				int ord = 0;
				for (JsonNode record : book.path("records"))
				{
					String krid = text(record, "_id");
					insert(db, "insert into krecords values(?,?,?,'','',?,?,?,?,?,?,?,?,0)", ++id, krid,
							record.has("ref_id") ? text(record, "ref_id") : krid, bkiid, book.get("kbiid").asInt(),
							record.path("qtype").asInt(), ++ord, text(record, "question"), text(record, "answer"),
							text(record, "notes"), text(record, "notes1"));
				}
			}
		}
		return rdb;
	}

	/**
	 * The packs a book is in: its "pkids" (the dictionary is in several), else its "pkid".
	 */
	private static String pkids(JsonNode book)
	{
		return book.has("pkids") ? text(book, "pkids") : text(book, "pkid");
	}

	private static boolean inPack(JsonNode book, int pkid)
	{
		return ("," + pkids(book) + ",").contains("," + pkid + ",");
	}

	/**
	 * A placeholder sound: a quarter second of silent MP3 frames.
	 */
	private static byte[] silence()
	{
		byte[] mp3 = new byte[417 * 10];
		for (int frame = 0; frame < 10; frame++)
		{
			mp3[frame * 417] = (byte) 0xFF;
			mp3[frame * 417 + 1] = (byte) 0xFB;
			mp3[frame * 417 + 2] = (byte) 0x90;
			mp3[frame * 417 + 3] = (byte) 0x64;
		}
		return mp3;
	}

	/**
	 * A placeholder picture: a solid disc of the given colour on white.
	 */
	private static void picture(File file, int width, int height, java.awt.Color color) throws IOException
	{
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(color);
		g.fillOval(width / 8, height / 8, width * 3 / 4, height * 3 / 4);
		g.dispose();
		file.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(image, "jpg", file);
	}

	/**
	 * The word voices and word pictures (a colour a word) of the vocabulary records, and the
	 * pictures of the picture records (notes1 "(id)WxH,...", under books/krs/<yyMMdd of the id>/).
	 */
	private void buildMedia() throws Exception
	{
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyMMdd", java.util.Locale.US);
		for (JsonNode book : mData.get("books"))
			for (JsonNode record : book.path("records"))
			{
				String word = text(record, "question").replaceAll("[ \\-,.?!:;'\"!`()\\[\\]{}*/]+", "_").trim().toLowerCase();
				if (book.get("kbiid").asInt() == 1 && word.matches("[a-z_]+"))
				{
					File voice = new File(mRoot, "books/voices/1/voice/" + word.charAt(0) + "/" + word + ".mp3");
					voice.getParentFile().mkdirs();
					Files.write(voice.toPath(), silence());
					// each word's disc in a hue of its own, so that picture choices differ
					picture(new File(mRoot, "books/bks/wordpicture/1/images/" + word + ".jpg"), 160, 120,
							java.awt.Color.getHSBColor((word.hashCode() & 0xffff) / 65536f, 0.8f, 0.85f));
				}
				String krid = text(record, "_id");
				for (String picture : text(record, "notes1").split(","))
				{
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((\\d+)\\)(\\d+)x(\\d+)").matcher(picture.trim());
					if (m.matches())
						picture(new File(mRoot, String.format("books/krs/%s/%s_%s.jpg",
								day.format(new java.util.Date(Long.parseLong(krid.substring(0, 8), 16) * 1000)), krid, m.group(1))),
								Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), java.awt.Color.BLUE);
				}
			}
	}

	/**
	 * pack_kbase_<kbiid>_voices.zip: the voices of the kbase's words in one blob (.dat), and
	 * where each word's sound lies in it (.rdb, table voices).
	 */
	private File buildVoicePack(int kbiid) throws Exception
	{
		String name = "pack_kbase_" + kbiid + "_voices";
		File rdb = new File(mRoot, name + ".rdb"), dat = new File(mRoot, name + ".dat");
		rdb.delete();
		byte[] sound = silence();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + rdb.getPath()); Statement s = db.createStatement();
				OutputStream blob = new FileOutputStream(dat))
		{
			s.execute("create table voices(key text, pos integer, len integer)");
			int pos = 0;
			for (JsonNode book : mData.get("books"))
				for (JsonNode record : book.path("records"))
					if (book.get("kbiid").asInt() == kbiid && book.path("type").asInt() != 4)
					{
						String key = text(record, "question").replaceAll("[ \\-,.?!:;'\"!`()\\[\\]{}*/]+", "_");
						insert(db, "insert into voices values(?,?,?)", key, pos, sound.length);
						blob.write(sound);
						pos += sound.length;
					}
		}
		File zip = new File(mRoot, "books/packs/" + name + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File file : new File[] { rdb, dat })
			{
				out.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		rdb.delete();
		dat.delete();
		return zip;
	}

	private static void insert(Connection db, String sql, Object... values) throws Exception
	{
		try (PreparedStatement statement = db.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			statement.execute();
		}
	}

	private static JsonNode copy(JsonNode node)
	{
		try
		{
			return JSON.readTree(node.toString());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String text(JsonNode node, String field)
	{
		return node.has(field) ? node.get(field).asText() : "";
	}

	private static File zip(File zip, File file) throws IOException
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry(file.getName()));
			Files.copy(file.toPath(), out);
		}
		return zip;
	}

	static String md5(File file) throws Exception
	{
		return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	// Requests

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> form = form(exchange);
			if (path.equals("/download/" + mAppKey + "-android_update.txt"))
				sendText(exchange, String.format("version=%d\nurl=http://%s/download/%s.apk\ndesc=%s\n", mData.get("update").get("version").asInt(),
						exchange.getRequestHeaders().getFirst("Host"), mAppKey, text(mData.get("update"), "desc")));
			else if (path.startsWith("/books/") || path.startsWith("/download/"))
				sendFile(exchange, new File(mRoot, path.substring(1)));
			else if (path.startsWith("/sync4/") || path.equals("/site/logout"))
				sendText(exchange, api(exchange, path, form));
			else
				sendText(exchange, 404, "not found");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sendText(exchange, 500, "error: " + e);
		}
	}

	private Map<String, String> form(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String all = (query == null ? "" : query) + "&"
				+ (type != null && type.startsWith("application/x-www-form-urlencoded") ? new String(body, StandardCharsets.UTF_8) : "");
		for (String pair : all.split("&"))
			if (pair.length() > 0)
			{
				int eq = pair.indexOf('=');
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		if (type != null && !type.startsWith("application/x-www-form-urlencoded"))
			form.put("", new String(java.util.Base64.getEncoder().encode(body), StandardCharsets.US_ASCII));
		return form;
	}

	private Account session(HttpExchange exchange)
	{
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String cookie : cookies.split(";"))
			{
				String[] pair = cookie.trim().split("=", 2);
				if (pair[0].equals("SID") && pair.length == 2 && mSessions.containsKey(pair[1]))
					return mSessions.get(pair[1]);
			}
		return null;
	}

	private static String error(int code, String field, String message)
	{
		ObjectNode reply = JsonNodeFactory.instance.objectNode();
		reply.put("error", code);
		reply.put("errmsg", message);
		reply.putObject("errors").putArray(field).add(message);
		return reply.toString();
	}

	private static final String OK = "{\"error\":0}";

	private String api(HttpExchange exchange, String path, Map<String, String> form) throws Exception
	{
		if (path.equals("/sync4/baseData"))
			return baseData(form.get("md5"));
		if (path.equals("/sync4/login"))
		{
			Account account = mAccounts.get(form.getOrDefault("LoginForm[email]", "").toLowerCase());
			if (account == null)
				return error(1, "email", "No account has this e-mail.");
			if (!account.password.equals(form.get("LoginForm[password]")))
				return error(2, "password", "The password is wrong.");
			String sid = UUID.randomUUID().toString();
			mSessions.put(sid, account);
			exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
			return OK;
		}
		if (path.equals("/sync4/reg"))
			return register(form);
		if (path.equals("/sync4/captcha/refresh/1"))
			return "{\"url\":\"books/captcha.png\"}";
		Account account = session(exchange);
		if (account == null)
			return error(10, "session", "Please log in.");
		switch (path)
		{
		case "/site/logout":
			mSessions.values().remove(account);
			return OK;
		case "/sync4/userInfo":
			return userInfo(account);
		case "/sync4/userExtendInfo":
			return userExtendInfo(account, form);
		case "/sync4/dynamicData":
			return dynamicData(account, form);
		case "/sync4/linkData":
			return linkData(form);
		case "/sync4/activate":
			return error(1, "code", "The activation code is not valid.");
		case "/sync4/resendActivationCode":
			return OK;
		case "/sync4/comments":
		{
			// kept with the account, as its uploads are
			ObjectNode comment = JsonNodeFactory.instance.objectNode();
			comment.put("bkid", form.get("PostForm[params][bookId][$id]"));
			comment.put("krid", form.get("PostForm[params][krecordId][$id]"));
			comment.put("text", form.get("PostForm[text]"));
			comment.put("ts", System.currentTimeMillis() / 1000);
			synchronized (account)
			{
				account.comments.add(comment);
			}
			return OK;
		}
		case "/sync4/changePassword":
			if (!account.password.equals(form.get("ChangePasswordForm[currentPassword]")))
				return error(1, "currentPassword", "The current password is wrong.");
			if (form.getOrDefault("ChangePasswordForm[password]", "").length() < 6)
				return error(1, "password", "The new password is too short.");
			account.password = form.get("ChangePasswordForm[password]");
			return OK;
		default:
			if (path.startsWith("/sync4/changeAvatar/uid/" + account.mongoId))
			{
				File avatar = new File(mRoot, "books/user/avatar/" + account.mongoId + ".jpg");
				avatar.getParentFile().mkdirs();
				Files.write(avatar.toPath(), java.util.Base64.getDecoder().decode(form.getOrDefault("", "")));
				return OK;
			}
			return error(404, "path", "Unknown request.");
		}
	}

	private String register(Map<String, String> form)
	{
		String email = form.getOrDefault("RegForm[email]", "").toLowerCase();
		String password = form.getOrDefault("RegForm[password]", "");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return error(1, "email", "The e-mail is not valid.");
		if (mAccounts.containsKey(email))
			return error(1, "email", "This e-mail is taken.");
		if (form.getOrDefault("RegForm[username]", "").trim().length() == 0)
			return error(1, "username", "A name is needed.");
		if (password.length() < 6 || !password.equals(form.get("RegForm[password_confirm]")))
			return error(1, "password", "The password needs six characters, twice the same.");
		Account account = new Account();
		account.email = email;
		account.username = form.get("RegForm[username]").trim();
		account.password = password;
		account.created = System.currentTimeMillis() / 1000;
		account.mongoId = String.format("%08x", account.created) + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		account.planCount = mData.path("plan").path("count").asInt();
		mAccounts.put(email, account);
		return OK;
	}

	private String baseData(String md5) throws Exception
	{
		ObjectNode reply = JsonNodeFactory.instance.objectNode();
		reply.put("error", 0);
		reply.put("kbases", kbases());
		reply.put("easyrotes", mData.get("easyrote"));
		reply.put("hardranks", mData.get("hardranks"));
		reply.put("estvocabbooks", mData.get("estvocabbooks"));
		String text = reply.toString();
		// the client sends the md5 of the reply it last imported: nothing changed since
		if (md5 != null && md5.equals(hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))))
			return "{}";
		return text;
	}

	/**
	 * The kbases, their settings as JSON text.
	 */
	private ArrayNode kbases()
	{
		ArrayNode kbases = JsonNodeFactory.instance.arrayNode();
		for (JsonNode kbase : mData.get("kbases"))
		{
			ObjectNode row = (ObjectNode) copy(kbase);
			row.put("settings", kbase.get("settings").toString());
			kbases.add(row);
		}
		return kbases;
	}

	private String userInfo(Account account)
	{
		long now = System.currentTimeMillis() / 1000;
		ObjectNode reply = JsonNodeFactory.instance.objectNode();
		reply.put("error", 0);
		ObjectNode user = reply.putObject("user");
		user.putObject("_id").put("$id", account.mongoId);
		user.put("email", account.email);
		user.put("username", account.username);
		// never activated here: the unactivated group
		user.put("grpid", 4);
		user.put("vip", 0);
		user.put("role", "");
		user.putObject("infos").put("gender", 0);
		user.putObject("prefs").put("review_pattern", 0);
		user.put("schedules", schedules(account));
		reply.put("serverTime", now);
		reply.put("easyrote", mData.get("easyrote"));
		reply.put("md5smd5", mMd5sMd5);
		// no extension: the free period ended when the account was made
		ObjectNode explimit = reply.putObject("explimit");
		explimit.put("free_date", account.created);
		explimit.put("learn_limit", 0);
		return reply.toString();
	}

	/**
	 * The account's daily plan: its count of new words a day, for the kbase and book of its
	 * current book (the data set's default book until it has chosen one).
	 */
	private ArrayNode schedules(Account account)
	{
		String bkid = account.currentBook != null ? text(account.currentBook, "bkid") : text(mData.get("easyrote"), "bkid");
		ArrayNode schedules = JsonNodeFactory.instance.arrayNode();
		for (JsonNode book : mData.get("books"))
			if (text(book, "_id").equals(bkid))
			{
				ObjectNode plan = schedules.addObject();
				plan.put("kbiid", book.get("kbiid").asInt());
				plan.put("bkid", bkid);
				plan.put("count", account.planCount);
				plan.put("time", 0);
			}
		return schedules;
	}

	private static void store(Map<String, JsonNode> rows, String uploaded, String... keys) throws IOException
	{
		if (uploaded == null || uploaded.length() == 0)
			return;
		for (JsonNode row : JSON.readTree(uploaded))
		{
			StringBuilder key = new StringBuilder();
			for (String k : keys)
				key.append(row.path(k).asText()).append('|');
			ObjectNode copy = (ObjectNode) copy(row);
			copy.remove("id");
			copy.remove("sync");
			rows.put(key.toString(), copy);
		}
	}

	private static ArrayNode array(Map<String, JsonNode> rows)
	{
		ArrayNode array = JsonNodeFactory.instance.arrayNode();
		array.addAll(rows.values());
		return array;
	}

	private String userExtendInfo(Account account, Map<String, String> form) throws IOException
	{
		synchronized (account)
		{
			store(account.favbooks, form.get("favbooks"), "bkid");
			store(account.usedbooks, form.get("usedbooks"), "bkid");
			store(account.exams, form.get("exams"), "bkid", "ts");
			store(account.estvocabs, form.get("estvocabs"), "kbiid", "ts");
			if (form.get("currentbook") != null && form.get("currentbook").length() > 0)
			{
				ObjectNode current = (ObjectNode) JSON.readTree(form.get("currentbook")).get(0);
				current.remove("id");
				current.remove("sync");
				account.currentBook = current;
			}
			ObjectNode reply = JsonNodeFactory.instance.objectNode();
			reply.put("error", 0);
			reply.put("favbooks", array(account.favbooks));
			reply.put("usedbooks", array(account.usedbooks));
			reply.put("exams", array(account.exams));
			reply.put("estvocabs", array(account.estvocabs));
			if (account.currentBook != null)
				reply.put("currentBook", account.currentBook);
			reply.put("sync_ts", System.currentTimeMillis() / 1000);
			return reply.toString();
		}
	}

	/**
	 * Stores the uploaded mems and notes, and sends back all the user's: a table list, then a
	 * block of CSV (URL-encoded fields) a table, then the sync time.
	 */
	private String dynamicData(Account account, Map<String, String> form) throws IOException
	{
		synchronized (account)
		{
			storeRows(account.mems, form.get("mems"));
			storeRows(account.notes, form.get("notes"));
			long now = System.currentTimeMillis() / 1000;
			StringBuilder reply = new StringBuilder("mem,notes,end&|");
			csv(reply, account.mems, "_id", "uid", "krid", "kbiid", "level", "bkid", "df", "memo", "krid1", "bkid1", "nrt", "failed", "ts");
			csv(reply, account.notes, "_id", "ref_id", "link_id", "link_bkid", "kbiid", "ts", "del");
			return reply.append(now).append("{error:0}").toString();
		}
	}

	private static void storeRows(Map<String, Map<String, String>> rows, String uploaded) throws IOException
	{
		if (uploaded == null || uploaded.length() == 0)
			return;
		for (JsonNode row : JSON.readTree(uploaded))
		{
			Map<String, String> values = new LinkedHashMap<String, String>();
			Iterator<String> names = row.getFieldNames();
			while (names.hasNext())
			{
				String name = names.next();
				values.put(name, row.get(name).asText());
			}
			rows.put(values.get("_id"), values);
		}
	}

	private static void csv(StringBuilder out, Map<String, Map<String, String>> rows, String... fields) throws IOException
	{
		out.append(String.join(",", fields));
		for (Map<String, String> row : rows.values())
		{
			out.append('\n');
			for (int i = 0; i < fields.length; i++)
				out.append(i > 0 ? "," : "").append(URLEncoder.encode(row.getOrDefault(fields[i], ""), "UTF-8").replace("+", "%20"));
		}
		out.append("&|");
	}

	/**
	 * The records asked for, as CSV with URL-encoded fields.
	 */
	private String linkData(Map<String, String> form) throws IOException
	{
		StringBuilder reply = new StringBuilder("_id,bkid,ref_id,kbiid,qtype,ord,question,answer,notes,notes1");
		for (JsonNode book : mData.get("books"))
		{
			int ord = 0;
			for (JsonNode record : book.path("records"))
			{
				ord++;
				if (!form.containsValue(text(record, "_id")))
					continue;
				String[] values = { text(record, "_id"), text(book, "_id"),
						record.has("ref_id") ? text(record, "ref_id") : text(record, "_id"), text(book, "kbiid"),
						String.valueOf(record.path("qtype").asInt()), String.valueOf(ord), text(record, "question"),
						text(record, "answer"), text(record, "notes"), text(record, "notes1") };
				reply.append('\n');
				for (int i = 0; i < values.length; i++)
					reply.append(i > 0 ? "," : "").append(URLEncoder.encode(values[i], "UTF-8").replace("+", "%20"));
			}
		}
		return reply.append("{error:0}").toString();
	}

	// Replies: always 200 with a body; a Range request gets 206 from its offset

	private static void sendText(HttpExchange exchange, String text) throws IOException
	{
		sendText(exchange, 200, text);
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException
	{
		if (!file.isFile())
		{
			sendText(exchange, 404, "not found");
			return;
		}
		long length = file.length(), from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-"))
		{
			from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= length)
			{
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(range != null ? 206 : 200, length - from);
		try (OutputStream out = exchange.getResponseBody(); RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			in.seek(from);
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}
}
