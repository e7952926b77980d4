/*
 * A stand-in for the dispatch and processing servers that PaymentController talks to, run on
 * 127.0.0.1 for the tests and the example. It keeps its state in memory and computes every answer
 * from the request and that state.
 *
 * Conventions it picks where the client leaves them open: Report.History pages are 0-based;
 * DayOfWeek is 0 (Monday) to 6 (Sunday); Day is 1 to 31 (past the month's end it falls on the
 * last day); Month is 1 to 12 and MonthNumber 1 to 3 (the month within each quarter). A Day,
 * Month or MonthNumber out of its range or none, and no DayOfWeek, take the value from Start.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ProcessingServer {

	private static final int ERROR_AUTH = 1;
	private static final int ERROR_NOT_FOUND = 2;
	private static final int ERROR_INVALID = 3;
	private static final int ERROR_REQUEST = 4;

	private static final int INPUT_SWIPE = 2;
	private static final int INPUT_CHIP = 3;

	private static final int STATE_PENDING = 0;
	private static final int STATE_APPROVED = 1;
	private static final int STATE_DECLINED = 2;
	private static final int SUBSTATE_OK = 411;

	private static final String CODE_APPROVED = "3030";
	private static final String CODE_DECLINED = "3035";

	private static final int PAGE_SIZE = 10;

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?;\\s*name=\"([^\"]*)\"");

	private final String login;
	private final String password;
	private final String terminalName;

	private final Map<String, JSONObject> transactions = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> signatures = new HashMap<String, byte[]>();
	private final Map<Integer, JSONObject> schedules = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, byte[]> scheduleSignatures = new HashMap<Integer, byte[]>();
	private int lastScheduleId;

	private HttpServer server;
	private volatile CountDownLatch hold;
	private String url;

	public ProcessingServer(String login, String password, String terminalName) {
		this.login = login;
		this.password = password;
		this.terminalName = terminalName;
	}

	public synchronized String start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return url;
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public synchronized JSONObject getTransaction(String id) {
		return copy(transactions.get(id));
	}

	public synchronized JSONObject getSchedule(int id) {
		return copy(schedules.get(id));
	}

	public synchronized byte[] getSignature(String transactionId) {
		return signatures.get(transactionId);
	}

	public synchronized byte[] getScheduleSignature(int id) {
		return scheduleSignatures.get(id);
	}

	// A swiped transaction stored as Payment.Submit stores it; its ID.
	public synchronized String addTransaction(double amount, String description) {
		try {
			String id = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
			paymentSubmit(new JSONObject().put("TransactionID", id).put("Amount", amount)
					.put("Description", description).put("InputType", INPUT_SWIPE));
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// A one-off schedule starting today stored as Schedule.Submit stores it; its ID.
	public synchronized int addSchedule(double amount, String description) {
		try {
			return scheduleSubmit(new JSONObject().put("Type", "delayedOnce").put("Amount", amount)
					.put("Description", description).put("Start", LocalDate.now().toString()))
					.getJSONObject("Schedule").getInt("ID");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// While held, requests wait for releaseAnswers() before they are answered.
	public void holdAnswers() {
		hold = new CountDownLatch(1);
	}

	public void releaseAnswers() {
		hold.countDown();
		hold = null;
	}

	// The amount in minor units of a BER-TLV hex string's 9F02 (BCD), or -1 without one.
	private static long amountOf(String tlv) {
		int i = 0;
		while (i + 4 <= tlv.length()) {
			int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			String tag = tlv.substring(i, i + tagLength);
			int length = Integer.parseInt(tlv.substring(i + tagLength, i + tagLength + 2), 16);
			String value = tlv.substring(i + tagLength + 2, Math.min(tlv.length(), i + tagLength + 2 + 2 * length));
			if (tag.equals("9F02"))
				return Long.parseLong(value);
			i += tagLength + 2 + 2 * length;
		}
		return -1;
	}

	private void serve(HttpExchange exchange) throws IOException {
		CountDownLatch latch = hold;
		try {
			if (latch != null)
				latch.await();
			Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestBody().readAllBytes());
			byte[] out = answer(parts).toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
		} catch (JSONException | InterruptedException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(Map<String, byte[]> parts) throws JSONException {
		String request = text(parts.get("Request"));
		boolean signed = login.equals(text(parts.get("Login")))
				&& md5(request + password).equals(text(parts.get("Signature")));
		JSONArray answers = new JSONArray();
		JSONArray methods = new JSONObject(request).getJSONArray("Method");
		synchronized (this) {
			for (int i = 0; i < methods.length(); i++)
				answers.put(call(methods.getJSONObject(i), signed, parts));
		}
		return new JSONObject().put("Method", answers);
	}

	private JSONObject call(JSONObject method, boolean signed, Map<String, byte[]> parts) throws JSONException {
		String name = method.optString("Name");
		JSONObject args = method.optJSONObject("Args");
		if (args == null)
			args = new JSONObject();
		JSONObject result;
		try {
			result = dispatch(name, args, signed, parts);
		} catch (RuntimeException e) {
			result = error(ERROR_REQUEST, "The server failed on " + name + ": " + e);
		}
		return named(name, result);
	}

	private JSONObject dispatch(String name, JSONObject args, boolean signed, Map<String, byte[]> parts)
			throws JSONException {
		JSONObject result;
		if ("Dispatch.GetServer".equals(name))
			result = ok().put("Hosts", new JSONArray().put(new JSONObject().put("URL", url)));
		else if (!signed)
			result = error(ERROR_AUTH, "The login or the signature is wrong");
		else if ("Payment.Submit".equals(name))
			result = paymentSubmit(args);
		else if ("Payment.EMVConfirm".equals(name))
			result = paymentConfirm(args);
		else if ("Payment.Adjust".equals(name))
			result = paymentAdjust(args, parts.get("Sign"));
		else if ("ScheduleStep.Get".equals(name))
			result = scheduleSteps(args);
		else if ("Schedule.Submit".equals(name))
			result = scheduleSubmit(args);
		else if ("Schedule.Adjust".equals(name))
			result = scheduleAdjust(args, parts.get("Sign"));
		else if ("Report.History".equals(name))
			result = history(args);
		else
			result = error(ERROR_REQUEST, "Unknown method: " + name);
		return result;
	}

	private JSONObject paymentSubmit(JSONObject args) throws JSONException {
		String id = args.optString("TransactionID");
		int inputType = args.optInt("InputType");
		JSONObject record = new JSONObject();
		record.put("ID", id);
		record.put("Amount", args.optDouble("Amount", 0));
		record.put("Description", args.optString("Description"));
		record.put("ReaderType", args.opt("ReaderType"));
		record.put("ReaderData", args.opt("ReaderData"));
		record.put("InputType", inputType);
		record.put("CurrencyID", args.optString("CurrencyID"));
		record.put("Date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date()));
		JSONObject result = ok();
		if (inputType == INPUT_CHIP) {
			setState(record, STATE_PENDING);
			// The issuer approves when the amount the card signed (tag 9F02) is the amount asked.
			String code = amountOf(args.optString("ReaderData")) == Math.round(args.optDouble("Amount") * 100)
					? CODE_APPROVED : CODE_DECLINED;
			record.put("ResponseCode", code);
			result.put("EMVOnlineProcessingResult", "8A02" + code);
			result.put("EMVData", new JSONObject().put("8A", code));
		} else {
			setState(record, STATE_APPROVED);
		}
		transactions.put(id, record);
		result.put("Transaction", transaction(record));
		result.put("TerminalName", terminalName);
		result.put("RequireSignature", inputType == INPUT_SWIPE);
		return result;
	}

	private JSONObject paymentConfirm(JSONObject args) throws JSONException {
		String id = args.optString("TransactionID");
		JSONObject record = transactions.get(id);
		if (record == null)
			return error(ERROR_NOT_FOUND, "Unknown transaction: " + id);
		int code = args.optInt("EMVResultCode", -1);
		record.put("EMVResultCode", code);
		record.put("BatchData", args.opt("batchData"));
		setState(record, code == 1 ? STATE_APPROVED : STATE_DECLINED);
		return ok();
	}

	private JSONObject paymentAdjust(JSONObject args, byte[] sign) throws JSONException {
		String id = args.optString("TransactionID");
		JSONObject record = transactions.get(id);
		if (record == null)
			return error(ERROR_NOT_FOUND, "Unknown transaction: " + id);
		record.put("ReceiptEmail", args.optString("ReceiptEmail"));
		record.put("ReceiptPhone", args.optString("ReceiptPhone"));
		if (sign != null)
			signatures.put(id, sign);
		return ok();
	}

	private JSONObject scheduleSteps(JSONObject args) throws JSONException {
		List<String> problems = new ArrayList<String>();
		List<LocalDate> dates = stepDates(args, problems);
		if (!problems.isEmpty())
			return invalid(problems);
		long minor = minorUnits(args.optDouble("Amount", 0));
		return ok().put("Steps", steps(minor, dates)).put("Amount", minor * dates.size() / 100.0);
	}

	private JSONObject scheduleSubmit(JSONObject args) throws JSONException {
		List<String> problems = new ArrayList<String>();
		List<LocalDate> dates = stepDates(args, problems);
		if (!problems.isEmpty())
			return invalid(problems);
		JSONArray steps = steps(minorUnits(args.optDouble("Amount", 0)), dates);
		int id = ++lastScheduleId;
		JSONObject record = new JSONObject(args.toString());
		record.put("ID", id);
		record.put("Steps", steps);
		schedules.put(id, record);
		JSONObject schedule = new JSONObject();
		schedule.put("ID", id);
		schedule.put("Amount", args.optDouble("Amount", 0));
		schedule.put("Description", args.optString("Description"));
		schedule.put("Type", args.optString("Type"));
		schedule.put("Steps", steps);
		return ok().put("Schedule", schedule);
	}

	private JSONObject scheduleAdjust(JSONObject args, byte[] sign) throws JSONException {
		int id = args.optInt("ID", -1);
		if (!schedules.containsKey(id))
			return error(ERROR_NOT_FOUND, "Unknown schedule: " + args.opt("ID"));
		if (sign != null)
			scheduleSignatures.put(id, sign);
		return ok();
	}

	private JSONObject history(JSONObject args) throws JSONException {
		int page = args.optInt("Page", 0);
		List<JSONObject> all = new ArrayList<JSONObject>(transactions.values());
		Collections.reverse(all);
		JSONArray items = new JSONArray();
		for (long i = (long) page * PAGE_SIZE; page >= 0 && i < all.size() && i < (long) (page + 1) * PAGE_SIZE; i++)
			items.put(transaction(all.get((int) i)));
		return ok().put("Transactions", items);
	}

	// The transaction as answered: the keys TransactionItem reads.
	private JSONObject transaction(JSONObject record) throws JSONException {
		JSONObject item = new JSONObject();
		String[] keys = { "ID", "Date", "Description", "Amount", "CurrencyID", "InputType", "State", "Substate", "Status" };
		for (String key : keys)
			item.put(key, record.opt(key));
		item.put("HasSignature", signatures.containsKey(record.getString("ID")));
		return item;
	}

	private static void setState(JSONObject record, int state) throws JSONException {
		record.put("State", state);
		record.put("Substate", state == STATE_APPROVED ? SUBSTATE_OK : 0);
		record.put("Status", state == STATE_APPROVED ? "Approved" : state == STATE_DECLINED ? "Declined" : "Pending");
	}

	// The schedule's dates from its args; what is wrong goes to problems.
	private static List<LocalDate> stepDates(JSONObject args, List<String> problems) {
		List<LocalDate> dates = new ArrayList<LocalDate>();
		String type = args.optString("Type");
		if (!(args.optDouble("Amount", 0) > 0))
			problems.add("Amount must be greater than zero");
		if ("arbitraryDates".equals(type)) {
			JSONArray runs = args.optJSONArray("Runs");
			for (int i = 0; runs != null && i < runs.length(); i++) {
				LocalDate run = parseDate("Runs", runs.optString(i), problems);
				if (run != null)
					dates.add(run);
			}
			Collections.sort(dates);
			return dates;
		}
		int months = "monthly".equals(type) ? 1 : "quarterly".equals(type) ? 3 : "annual".equals(type) ? 12 : 0;
		if (months == 0 && !"weekly".equals(type) && !"delayedOnce".equals(type)) {
			problems.add("Unknown Type: " + type);
			return dates;
		}
		boolean once = "delayedOnce".equals(type);
		int endType = args.optInt("EndType", 0);
		int count = args.optInt("Count", 0);
		LocalDate start = parseDate("Start", args.optString("Start"), problems);
		LocalDate end = once ? null : date(args, "End", problems);
		if (once) {
			LocalDate run = date(args, "Run", problems);
			if (problems.isEmpty())
				dates.add(run != null ? run : start);
			return dates;
		}
		if (!problems.isEmpty())
			return dates;
		if (months == 0) {
			int dayOfWeek = args.optInt("DayOfWeek", start.getDayOfWeek().getValue() - 1);
			LocalDate first = start.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(dayOfWeek + 1)));
			for (int n = 0; endType == 0 ? n < count : !first.plusWeeks(n).isAfter(end); n++)
				dates.add(first.plusWeeks(n));
			return dates;
		}
		int day = inRange(args, "Day", 31, start.getDayOfMonth());
		YearMonth first = YearMonth.from(start);
		int quarter = (first.getMonthValue() - 1) / 3 * 3;
		if (months == 3)
			first = first.withMonth(quarter + inRange(args, "MonthNumber", 3, first.getMonthValue() - quarter));
		else if (months == 12)
			first = first.withMonth(inRange(args, "Month", 12, first.getMonthValue()));
		if (dayIn(first, day).isBefore(start))
			first = first.plusMonths(months);
		for (int n = 0; endType == 0 ? n < count : !dayIn(first.plusMonths((long) n * months), day).isAfter(end); n++)
			dates.add(dayIn(first.plusMonths((long) n * months), day));
		return dates;
	}

	private static LocalDate dayIn(YearMonth month, int day) {
		return month.atDay(Math.min(day, month.lengthOfMonth()));
	}

	// The arg's value when it is 1 to max; the fallback when it is 0, missing or out of range.
	private static int inRange(JSONObject args, String key, int max, int fallback) {
		int value = args.optInt(key, 0);
		return value < 1 || value > max ? fallback : value;
	}

	private static LocalDate date(JSONObject args, String key, List<String> problems) {
		return args.has(key) ? parseDate(key, args.optString(key), problems) : null;
	}

	private static LocalDate parseDate(String key, String value, List<String> problems) {
		try {
			return LocalDate.parse(value);
		} catch (DateTimeParseException e) {
			problems.add(key + " is not a date (yyyy-MM-dd): " + value);
			return null;
		}
	}

	private static JSONArray steps(long minorAmount, List<LocalDate> dates) throws JSONException {
		JSONArray steps = new JSONArray();
		for (LocalDate date : dates)
			steps.put(new JSONObject().put("Amount", minorAmount / 100.0).put("DateTry", date.toString()));
		return steps;
	}

	private static JSONObject invalid(List<String> problems) throws JSONException {
		JSONArray validation = new JSONArray();
		for (String problem : problems)
			validation.put(new JSONObject().put("Message", problem));
		return error(ERROR_INVALID, "The schedule is not valid").put("Validation", validation);
	}

	private static String toHex(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(String.format("%02X", data[i] & 0xFF));
		return sb.toString();
	}

	private static long minorUnits(double amount) {
		return Math.round(amount * 100);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return toHex(digest, 0, digest.length);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// The parts of a multipart/form-data body by name.
	private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!boundary.find())
			return parts;
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String chunk : all.split(Pattern.quote("--" + boundary.group(1)))) {
			int headersEnd = chunk.indexOf("\r\n\r\n");
			if (headersEnd < 0)
				continue;
			Matcher name = PART_NAME.matcher(chunk.substring(0, headersEnd));
			if (!name.find())
				continue;
			String content = chunk.substring(headersEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static String text(byte[] part) {
		return part == null ? "" : new String(part, StandardCharsets.UTF_8);
	}

	private static JSONObject ok() throws JSONException {
		return error(0, "");
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
	}

	private static JSONObject named(String name, JSONObject result) throws JSONException {
		return new JSONObject().put("Name", name).put("Result", result);
	}

	private static JSONObject copy(JSONObject json) {
		try {
			return json == null ? null : new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
