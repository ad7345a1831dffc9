package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a posted form, url-encoded or multipart; file parts keep their bytes and name;
 * secure when it came over TLS.
 */
public class Form {
	public final Map<String, String> fields = new HashMap<String, String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Map<String, String> fileNames = new HashMap<String, String>();
	public boolean secure;

	public static Form parse(HttpExchange exchange) throws IOException {
		Form form = new Form();
		form.secure = exchange instanceof HttpsExchange;
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			form.parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
		} else {
			for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return form;
	}

	private void parseMultipart(byte[] body, String boundary) {
		// ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			int next = text.indexOf("\r\n" + delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = text.indexOf("\r\n\r\n", start);
			String headers = text.substring(start, headerEnd);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			byte[] content = text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null) {
				files.put(name, content);
				fileNames.put(name, fileName);
			} else {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}

	private static String attribute(String headers, String attribute) {
		int i = headers.indexOf(" " + attribute + "=\"");
		if (i < 0) {
			return null;
		}
		i += attribute.length() + 3;
		return headers.substring(i, headers.indexOf('"', i));
	}

	public String get(String name) {
		return fields.get(name);
	}
}
