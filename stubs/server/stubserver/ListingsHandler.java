package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stand-in for the listings server: pearls and categories in an in-memory H2 database seeded
 * from stubs/listings/listings.sql, photos from stubs/listings/photos. POST .../pearls with cmd
 * "select" (the app's condition string as the WHERE clause), "categories" or "inc_views"; rows
 * go back one a line as "column=value#" fields, names in the language posted as lang.
 */
public class ListingsHandler implements HttpHandler {
	private final Connection db;

	public ListingsHandler() throws IOException {
		try {
			db = DriverManager.getConnection("jdbc:h2:mem:");
			db.createStatement().execute("RUNSCRIPT FROM 'stubs/listings/listings.sql' CHARSET 'UTF-8'");
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.contains("/photos/")) {
			Path file = Paths.get("stubs/listings/photos", new File(path).getName());
			if (!Files.exists(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			StubServer.reply(exchange, Files.readAllBytes(file));
			return;
		}

		Form form = Form.parse(exchange);
		String cmd = form.get("cmd");
		String lang = Arrays.asList("en", "de", "zh").contains(form.get("lang")) ? form.get("lang") : "en";
		try {
			PreparedStatement statement;
			if ("inc_views".equals(cmd)) {
				statement = db.prepareStatement("UPDATE pearl SET views = views + 1 WHERE id = ?");
				statement.setInt(1, Integer.parseInt(form.get("id")));
				statement.executeUpdate();
				statement = db.prepareStatement("SELECT views FROM pearl WHERE id = ?");
				statement.setInt(1, Integer.parseInt(form.get("id")));
			} else if ("categories".equals(cmd)) {
				statement = db.prepareStatement("SELECT id, parent, name_" + lang + " AS name FROM category ORDER BY id");
			} else {
				String condition = form.get("condition");
				statement = db.prepareStatement("SELECT id, type, category, COALESCE((SELECT name_" + lang
						+ " FROM category c WHERE c.id = pearl.category), '') AS category_name, title, details,"
						+ " country, city, phone, email, views, photos FROM pearl"
						+ (condition == null || condition.equals("") ? "" : " WHERE " + condition) + " ORDER BY id");
			}
			StubServer.reply(exchange, rows(statement.executeQuery()));
		} catch (SQLException e) {
			byte[] message = e.getMessage().getBytes("UTF-8");
			exchange.sendResponseHeaders(500, message.length);
			exchange.getResponseBody().write(message);
			exchange.close();
		}
	}

	private static String rows(ResultSet rs) throws SQLException {
		StringBuilder answer = new StringBuilder();
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= columns; i++) {
				answer.append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=')
						.append(rs.getString(i)).append('#');
			}
			answer.append('\n');
		}
		return answer.toString();
	}
}
