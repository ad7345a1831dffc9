package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the content hub's service (/service/app/audio_content_hub.php), which can't be
 * had. Its tables: users (name -> token) and settings, seeded from stubs/contenthub.txt, and the
 * uploaded pearls. A pearl's tags are the words of its title and comment, counted.
 */
public class ContentHub implements HttpHandler {
	public static final String SETTING_UPLOAD_ENABLED = "audio_upload_enabled";

	public static final Map<String, String> users = new LinkedHashMap<String, String>();
	public static final Map<String, String> settings = new LinkedHashMap<String, String>();
	public static final Map<String, Pearl> pearls = new LinkedHashMap<String, Pearl>();

	public static class Pearl {
		public String user, lang, title, comment, fileName;
		public int channel, duration, likes, dislikes, listens;
		public boolean secure;
		public byte[] audio;
	}

	public ContentHub() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/contenthub.txt"))) {
			String[] f = line.split(" ", 3);
			if (f[0].equals("user")) {
				users.put(f[1], f[2]);
			} else if (f[0].equals("setting")) {
				settings.put(f[1], f[2]);
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Form form = Form.parse(exchange);
		StubServer.reply(exchange, answer(form.get("table") + "/" + form.get("cmd"), form));
	}

	private static synchronized String answer(String query, Form form) {
		if (query.equals("setting/select")) {
			String value = settings.get(form.get("key"));
			return value == null ? "" : value + "\n";
		} else if (query.equals("tag/select")) {
			Pearl pearl = pearls.get(form.get("audio"));
			StringBuilder lines = new StringBuilder();
			if (pearl != null) {
				for (Map.Entry<String, Integer> tag : tags(pearl).entrySet()) {
					lines.append("tag=" + tag.getKey() + "#count=" + tag.getValue() + "#\n");
				}
			}
			return lines.toString();
		} else if (query.equals("audio/update")) {
			Pearl pearl = pearls.get(form.get("audio_id"));
			String action = form.get("action");
			if (pearl == null) {
				return "3\n";
			} else if ("inc_likes".equals(action)) {
				pearl.likes++;
			} else if ("inc_dislikes".equals(action)) {
				pearl.dislikes++;
			} else if ("inc_listens".equals(action)) {
				pearl.listens++;
			} else {
				return "3\n";
			}
			return "0\n";
		} else if (query.equals("audio/insert")) {
			return insert(form) + "\n";
		}
		return "3\n";
	}

	/**
	 * @return 0 stored, 1 unknown token, 2 token held by several users, 3 query error, 9 uploads
	 *         disabled
	 */
	private static String insert(Form form) {
		if (!"1".equals(settings.get(SETTING_UPLOAD_ENABLED))) {
			return "9";
		}
		Pearl pearl = new Pearl();
		int holders = 0;
		for (Map.Entry<String, String> user : users.entrySet()) {
			if (user.getValue().equals(form.get("token"))) {
				pearl.user = user.getKey();
				holders++;
			}
		}
		if (holders != 1) {
			return holders == 0 ? "1" : "2";
		}
		try {
			pearl.channel = Integer.parseInt(form.get("channel"));
			pearl.duration = Integer.parseInt(form.get("duration"));
		} catch (NumberFormatException e) {
			return "3";
		}
		pearl.lang = form.get("lang");
		pearl.secure = form.secure;
		pearl.title = form.get("title");
		pearl.comment = form.fields.getOrDefault("comment", "");
		pearl.audio = form.files.get("audio");
		pearl.fileName = form.fileNames.get("audio");
		if (pearl.title == null || pearl.audio == null) {
			return "3";
		}
		pearls.put("" + (pearls.size() + 1), pearl);
		return "0";
	}

	private static TreeMap<String, Integer> tags(Pearl pearl) {
		TreeMap<String, Integer> tags = new TreeMap<String, Integer>();
		for (String word : (pearl.title + " " + pearl.comment).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				tags.merge(word, 1, Integer::sum);
			}
		}
		return tags;
	}
}
