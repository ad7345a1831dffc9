package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the service-order server: keeps the jobs and their files, checks the tokens
 * against a small user table (seeded from stubs/service.txt), computes the quotes, the advance
 * and the invoices, and delivers once the advance is settled or when none is due. The
 * transcription or translation work itself is not rebuilt: the deliverable is a plain text that
 * only describes the job. Every answer starts with a code line: 0 ok, 1 token invalid, 2 job not
 * there or not at that step, 3 bad request, 6 no file.
 */
public class ServiceHandler implements HttpHandler {
	public static final String CURRENCY = "EUR";
	public static final double TAX_RATE = 0.19;
	// price of each started 100 KB of the file, by type: transcription, voice, translation
	public static final double[] UNIT_PRICE = { 1.20, 1.50, 1.80 };
	// a standard quote from this amount on asks for an advance of ADVANCE_RATIO percent
	public static final double ADVANCE_FROM = 10.0;
	public static final int ADVANCE_RATIO = 30;
	public static final long HOUR = 3600000L;

	public static final Map<Integer, Job> jobs = new HashMap<Integer, Job>();
	private static Map<String, String> users;

	public static class Job {
		public int id, type, fromLang, toLang, advance, chosen = -1;
		public String token, instruction, fileName, lastPayment;
		public byte[] file;
		public long deadline, created, delivered;
		public double[] amounts;
		public boolean denied, advancePaid, finalPaid, secure;

		boolean isReady() {
			return chosen >= 0 && (advance == 0 || advancePaid);
		}
	}

	private static synchronized boolean isUser(String token) throws IOException {
		if (users == null) {
			users = new HashMap<String, String>();
			for (String line : Files.readAllLines(Paths.get("stubs/service.txt"))) {
				String[] f = line.split(" ");
				if (f[0].equals("user")) {
					users.put(f[2], f[1]);
				}
			}
		}
		return token != null && users.containsKey(token);
	}

	/**
	 * Standard and express quotes: the started 100 KB of the file times the type's unit price,
	 * doubled for a deadline within a day, half again within three days; express adds half.
	 */
	public static double[] quote(int type, int size, long deadline, long now) {
		long hours = (deadline - now) / HOUR;
		double urgency = hours < 24 ? 2.0 : hours < 72 ? 1.5 : 1.0;
		double standard = round(Math.max(1, (size + 102399) / 102400) * UNIT_PRICE[type - 1] * urgency);
		return new double[] { standard, round(standard * 1.5) };
	}

	public static double round(double amount) {
		return Math.round(amount * 100) / 100.0;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Form form = Form.parse(exchange);
		String cmd = form.get("cmd");
		String token = form.get("token");
		if (!isUser(token)) {
			StubServer.reply(exchange, "1");
			return;
		}
		if ("request".equals(cmd)) {
			StubServer.reply(exchange, request(form, token));
			return;
		}
		Job job = jobs.get(Integer.valueOf(form.get("job")));
		if (job == null || !job.token.equals(token) || job.denied) {
			StubServer.reply(exchange, "2");
			return;
		}
		String answer = "2";
		if ("quote".equals(cmd)) {
			answer = "0\nadvance=" + job.advance + "#tax=" + TAX_RATE + "#ack=" + (job.created + 24 * HOUR) + "#\n"
					+ "title=Standard#currency=" + CURRENCY + "#amount=" + job.amounts[0] + "#info=delivery before "
					+ format(job.deadline) + "#\n"
					+ "title=Express#currency=" + CURRENCY + "#amount=" + job.amounts[1] + "#info=delivery before "
					+ format(job.created + (job.deadline - job.created) / 2) + "#\n";
		} else if ("confirm".equals(cmd) && job.chosen < 0) {
			int index = Integer.parseInt(form.get("quote"));
			if (index >= 0 && index < job.amounts.length) {
				job.chosen = index;
				answer = "0";
			}
		} else if ("deny".equals(cmd) && job.chosen < 0) {
			job.denied = true;
			answer = "0";
		} else if ("check_delivery".equals(cmd) && job.isReady()) {
			if (job.delivered == 0) {
				job.delivered = System.currentTimeMillis();
			}
			// the payment after delivery is due a week later
			answer = "0\n" + (job.delivered + 7 * 24 * HOUR);
		} else if ("delivery".equals(cmd) && job.isReady()) {
			answer = "0\njob_" + job.id + ".txt\n" + "Job " + job.id + ": " + new String[] { "transcription",
					"natural voice", "translation" }[job.type - 1] + " of " + job.fileName + " (" + job.file.length
					+ " bytes), language " + job.fromLang + (job.type == 3 ? " to " + job.toLang : "")
					+ ".\nInstruction: " + job.instruction
					+ "\n(Stand-in deliverable: the work itself is not done by this server.)";
		} else if ("invoice".equals(cmd) && job.chosen >= 0) {
			boolean advance = "1".equals(form.get("advance"));
			int ratio = advance ? job.advance : 100 - job.advance;
			double net = round(job.amounts[job.chosen] * ratio / 100);
			double tax = round(net * TAX_RATE);
			answer = "0\nInvoice " + job.id + (advance ? "-A" : "-F") + "\n" + ratio + "% of " + CURRENCY + " "
					+ job.amounts[job.chosen] + "\nNet: " + CURRENCY + " " + net + "\nVAT " + Math.round(TAX_RATE * 100)
					+ "%: " + CURRENCY + " " + tax + "\nTotal: " + CURRENCY + " " + round(net + tax);
		} else if ("paid".equals(cmd) && job.chosen >= 0) {
			job.lastPayment = form.get("result") + " " + form.get("message");
			if ("0".equals(form.get("result"))) {
				if (job.delivered == 0) {
					job.advancePaid = true;
				} else {
					job.finalPaid = true;
				}
			}
			answer = "0";
		}
		StubServer.reply(exchange, answer);
	}

	private String request(Form form, String token) {
		byte[] file = form.files.get("file");
		if (file == null || file.length == 0) {
			return "6";
		}
		Job job = new Job();
		try {
			job.type = Integer.parseInt(form.get("type"));
			job.fromLang = Integer.parseInt(form.get("from_lang"));
			job.toLang = Integer.parseInt(form.get("to_lang"));
			job.deadline = Long.parseLong(form.get("deadline"));
		} catch (NumberFormatException e) {
			return "3";
		}
		job.created = System.currentTimeMillis();
		if (job.type < 1 || job.type > 3 || job.deadline <= job.created) {
			return "3";
		}
		job.id = jobs.size() + 1;
		job.token = token;
		job.secure = form.secure;
		job.instruction = form.get("instruction");
		job.file = file;
		job.fileName = form.fileNames.get("file");
		job.amounts = quote(job.type, file.length, job.deadline, job.created);
		job.advance = job.amounts[0] >= ADVANCE_FROM ? ADVANCE_RATIO : 0;
		jobs.put(job.id, job);
		return "0\n" + job.id;
	}

	private static String format(long time) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(time);
	}
}
