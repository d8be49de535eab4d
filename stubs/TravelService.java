/*
 * STAND-IN for the travel web service that RC Reisen calls; not the real service.
 * It answers the four endpoints the app uses, from a small catalogue of its own kept in memory:
 *   http  /search?...                  search service (regions, offers, a hotel's dates, one offer)
 *   http  /booking/submit?...          booking service (checks and records a booking)
 *   https /booking.asmx/makeToken?...  token service (issues a token per phone id)
 *   http  /thumbs/<PICREF>.jpg         hotel thumbnails (a solid colour a hotel)
 * Run from the project's root: java stubs/TravelService.java
 * It listens on 127.0.0.1:80 and 127.0.0.1:443 (key pair stubs/travel.p12); stubs/hosts points the
 * app's host names at this machine.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TravelService {

	/** Country ref, name, then its regions as ref:name:destination airport. */
	static final String[][] COUNTRIES = {
		{ "ES", "Spain", "MAL:Mallorca:PMI", "TEN:Tenerife:TFS" },
		{ "GR", "Greece", "CRE:Crete:HER", "ROD:Rhodes:RHO" },
		{ "TR", "Turkey", "ANT:Antalya:AYT", "BOD:Bodrum:BJV" },
	};

	/** ref|region|name|city|stars|features (HA digits)|boards (VA)|room and extra codes (ZA, LSTG)|price a day|operator */
	static final String[] HOTELS = {
		"H11|MAL|Hotel Playa Azul|Cala Millor|4|1356|FHA|DZ/EZ/MB/BAL|40|Sunny Tours",
		"H12|MAL|Son Vida Resort|Palma|5|47|HVA|DZ/SU/KLI|60|Medi Reisen",
		"H13|MAL|Casa Pepe|Alcudia|0|2|F|EZ/DZ|22|Sunny Tours",
		"H21|TEN|Tenerife Sol|Puerto de la Cruz|3|23|FH|DZ/FZ/BAL|35|Medi Reisen",
		"H22|TEN|Club Teide|Playa de las Americas|4|1345|HA|DZ/FZ/SU/MB|48|Sunny Tours",
		"H31|CRE|Knossos Beach|Heraklion|4|136|HA|DZ/FZ/MB|42|Sunny Tours",
		"H32|CRE|Chania Palace|Chania|3|27|FH|EZ/DZ/KLI|32|Medi Reisen",
		"H41|ROD|Lindos Bay|Lindos|5|1567|HVA|DZ/SU/MB/BAL|65|Medi Reisen",
		"H42|ROD|Rhodos Town Inn|Rhodos|2|2|F|EZ/DZ|20|Sunny Tours",
		"H51|ANT|Side Star|Side|5|134567|A|DZ/FZ/SU/KLI|45|Sunny Tours",
		"H52|ANT|Belek Garden|Belek|4|356|HA|DZ/FZ/BAL|38|Medi Reisen",
		"H61|BOD|Bodrum Bay|Bodrum|4|157|HA|DZ/SU/MB|40|Sunny Tours",
		"H62|BOD|Gumbet Club|Gumbet|3|345|A|EZ/DZ/FZ|28|Medi Reisen",
	};

	static final String[] AIRPORTS = { "FRA", "MUC", "DUS", "HAM", "BER", "STR", "CGN" };
	static final int[] DAYS = { 7, 14, 5, 10 };
	static final String BOARDS = "FHVA";
	static final String[] BOARD_NAMES = { "Breakfast", "Half board", "Full board", "All inclusive" };
	static final int[] BOARD_PRICES = { 0, 8, 15, 25 };
	static final List<String> ROOMS = Arrays.asList("EZ", "DZ", "FZ", "SU");
	static final String[] ROOM_NAMES = { "Single room", "Double room", "Family room", "Suite" };
	static final int[] ROOM_PRICES = { 5, 0, 3, 20 };
	static final int FLIGHT = 150;
	static final Set<String> COUPONS = new HashSet<String>(Arrays.asList("WELCOME", "SUMMER"));
	static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("dd.MM.yy");

	static class Hotel {
		String ref, region, country, name, city, features, boards, lstg, operator, airport;
		int index, stars, dayPrice;
		List<Termin> termins = new ArrayList<Termin>();
	}

	static class Termin {
		Hotel hotel;
		String ref, airport;
		LocalDate start;
		int days;
	}

	static final Map<String, String[]> regions = new LinkedHashMap<String, String[]>();
	static final Map<String, Hotel> hotels = new LinkedHashMap<String, Hotel>();
	static final Map<String, Termin> termins = new HashMap<String, Termin>();
	static final Set<String> booked = new HashSet<String>();
	static final Map<String, String> tokens = new HashMap<String, String>();
	static final SecureRandom random = new SecureRandom();
	static int bookings = 1000;

	/** A query value that cannot be read; answered with PAGE "error". */
	static class BadQuery extends Exception {
		BadQuery(String what) {
			super(what);
		}
	}

	public static void main(String[] args) throws Exception {
		LocalDate today = LocalDate.now();
		for (String[] c : COUNTRIES)
			for (int i = 2; i < c.length; i++)
				regions.put(c[i].split(":")[0], new String[] { c[0], c[i].split(":")[1], c[i].split(":")[2] });
		for (String line : HOTELS) {
			String[] f = line.split("\\|");
			Hotel h = new Hotel();
			h.index = hotels.size();
			h.ref = f[0];
			h.region = f[1];
			h.country = regions.get(f[1])[0];
			h.airport = regions.get(f[1])[2];
			h.name = f[2];
			h.city = f[3];
			h.stars = Integer.parseInt(f[4]);
			h.features = f[5];
			h.boards = f[6];
			h.lstg = f[7];
			h.dayPrice = Integer.parseInt(f[8]);
			h.operator = f[9];
			hotels.put(h.ref, h);
			// Four dates a hotel, one to four weeks from today, from different airports.
			for (int d = 0; d < 4; d++) {
				Termin t = new Termin();
				t.hotel = h;
				t.ref = h.ref + "T" + d;
				t.airport = AIRPORTS[(2 * h.index + d) % AIRPORTS.length];
				t.start = today.plusDays(7 + 6 * d + h.index % 4);
				t.days = DAYS[(h.index + d) % DAYS.length];
				h.termins.add(t);
				termins.put(t.ref, t);
			}
		}

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/travel.p12")) {
			ks.load(in, "travel".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "travel".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", TravelService::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("Travel service stand-in on 127.0.0.1:80 and :443, " + hotels.size() + " hotels");
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
		byte[] body;
		int code = 200;
		String type = "text/xml; charset=utf-8";
		try {
			synchronized (TravelService.class) {
				if (path.equals("/search"))
					body = xml(search(q));
				else if (path.equals("/booking/submit"))
					body = xml(submit(q));
				else if (path.equals("/booking.asmx/makeToken"))
					body = token(get(q, "phoneid")).getBytes(StandardCharsets.UTF_8);
				else if (path.startsWith("/thumbs/") && path.endsWith(".jpg")
						&& hotels.containsKey(path.substring(8, path.length() - 4))) {
					body = thumbnail(hotels.get(path.substring(8, path.length() - 4)));
					type = "image/jpeg";
				} else {
					code = 404;
					body = "not found".getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				}
			}
		} catch (RuntimeException e) {
			code = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new HashMap<String, List<String>>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			q.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
		return q;
	}

	/** The first value of a parameter (the first one counts), or "". */
	static String get(Map<String, List<String>> q, String name) {
		List<String> v = q.get(name);
		return v == null ? "" : v.get(0).trim();
	}

	/** A number, or the default when empty. */
	static int number(Map<String, List<String>> q, String name, int empty) throws BadQuery {
		String v = get(q, name);
		if (v.length() == 0)
			return empty;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new BadQuery(name);
		}
	}

	static byte[] xml(String content) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content).getBytes(StandardCharsets.UTF_8);
	}

	static String el(String name, Object value) {
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return "<" + name + ">" + v + "</" + name + ">";
	}

	static String page(String root, String page) {
		return "<" + root + ">" + el("PAGE", page) + "</" + root + ">";
	}

	// ---- search ----

	static String search(Map<String, List<String>> q) {
		try {
			String ziel = get(q, "ZIEL");
			if (ziel.length() > 0 && !regions.containsKey(ziel) && !isCountry(ziel))
				throw new BadQuery("ZIEL");
			if (get(q, "BOOK").length() > 0)
				return offer(q, termins.get(get(q, "BOOK")));
			if (get(q, "REC").length() > 0) {
				Hotel h = hotels.get(get(q, "REC"));
				return h == null ? page("SUCHE", "nohit") : dates(q, h);
			}
			List<Hotel> found = new ArrayList<Hotel>();
			for (Hotel h : hotels.values())
				if (!matching(q, h).isEmpty())
					found.add(h);
			if (found.isEmpty())
				return page("SUCHE", "nohit");
			if (ziel.length() > 0 || get(q, "HOTEL").length() > 0)
				return found.size() == 1 ? dates(q, found.get(0)) : offers(q, found, ziel);
			return regionList(found);
		} catch (BadQuery e) {
			return page("SUCHE", "error");
		}
	}

	static boolean isCountry(String ref) {
		for (String[] c : COUNTRIES)
			if (c[0].equals(ref))
				return true;
		return false;
	}

	/** The hotel's dates that match every filter of the query. */
	static List<Termin> matching(Map<String, List<String>> q, Hotel h) throws BadQuery {
		List<Termin> r = new ArrayList<Termin>();
		String ziel = get(q, "ZIEL");
		if (ziel.length() > 0 && !ziel.equals(h.region) && !ziel.equals(h.country))
			return r;
		if (h.stars < number(q, "ST", 0))
			return r;
		String va = get(q, "VA"), za = get(q, "ZA");
		if (va.length() > 0 && (va.length() != 1 || h.boards.indexOf(va) < 0))
			return r;
		if (za.length() > 0 && !Arrays.asList(h.lstg.split("/")).contains(za))
			return r;
		if (!h.name.toLowerCase().contains(get(q, "HOTEL").toLowerCase()))
			return r;
		List<String> ha = q.get("HA");
		if (ha != null)
			for (String digits : ha)
				for (char c : digits.trim().toCharArray())
					if (h.features.indexOf(c) < 0)
						return r;
		String rw = get(q, "RW");
		int von = number(q, "VON", Integer.MIN_VALUE), bis = number(q, "BIS", Integer.MAX_VALUE);
		int lmin = number(q, "LMIN", 0), lmax = number(q, "LMAX", Integer.MAX_VALUE);
		int pmax = number(q, "PMAX", Integer.MAX_VALUE);
		for (Termin t : h.termins) {
			long offset = ChronoUnit.DAYS.between(LocalDate.now(), t.start);
			if ((rw.length() == 0 || Arrays.asList(rw.split("x")).contains(t.airport))
					&& offset >= von && offset <= bis && t.days >= lmin && t.days <= lmax
					&& adultPrice(q, t) <= pmax)
				r.add(t);
		}
		return r;
	}

	/** The board the query asks for, else the hotel's first. */
	static int board(Map<String, List<String>> q, Hotel h) {
		String va = get(q, "VA");
		int b = va.length() == 1 ? BOARDS.indexOf(va.charAt(0)) : -1;
		return b >= 0 ? b : BOARDS.indexOf(h.boards.charAt(0));
	}

	/** The room the query asks for, else the hotel's first. */
	static int room(Map<String, List<String>> q, Hotel h) {
		int r = ROOMS.indexOf(get(q, "ZA"));
		return r >= 0 ? r : ROOMS.indexOf(h.lstg.split("/")[0]);
	}

	static int adultPrice(Map<String, List<String>> q, Termin t) {
		int b = board(q, t.hotel), r = room(q, t.hotel);
		return FLIGHT + t.days * (t.hotel.dayPrice + BOARD_PRICES[b] + ROOM_PRICES[r]);
	}

	/** The party's total: every adult at the full price, children from 2 at half, younger ones free. */
	static int totalPrice(Map<String, List<String>> q, Termin t) throws BadQuery {
		int adult = adultPrice(q, t);
		int total = number(q, "RA", 1) * adult;
		for (int i = 1; i <= 3; i++) {
			int age = number(q, "KA" + i, 0);
			if (age >= 2)
				total += adult / 2;
		}
		return total;
	}

	static String regionList(List<Hotel> found) {
		StringBuilder s = new StringBuilder("<REGIONEN>" + el("PAGE", "regionen"));
		for (String[] c : COUNTRIES) {
			StringBuilder children = new StringBuilder();
			for (int i = 2; i < c.length; i++) {
				String[] r = c[i].split(":");
				for (Hotel h : found)
					if (h.region.equals(r[0])) {
						children.append("<ZIEL>" + el("NAME", r[1]) + el("TYP", "O") + el("REF", r[0]) + "</ZIEL>");
						break;
					}
			}
			if (children.length() > 0)
				s.append("<ZIEL>" + el("NAME", c[1]) + el("TYP", "R") + el("REF", c[0]) + "</ZIEL>").append(children);
		}
		return s.append("</REGIONEN>").toString();
	}

	static String offers(Map<String, List<String>> q, List<Hotel> found, String ziel) throws BadQuery {
		String region = get(q, "HOTEL");
		if (regions.containsKey(ziel))
			region = regions.get(ziel)[1];
		for (String[] c : COUNTRIES)
			if (c[0].equals(ziel))
				region = c[1];
		StringBuilder s = new StringBuilder("<ANGEBOTE>" + el("PAGE", "angebote") + el("REGION", region));
		for (Hotel h : found) {
			Termin cheapest = null;
			for (Termin t : matching(q, h))
				if (cheapest == null || adultPrice(q, t) < adultPrice(q, cheapest))
					cheapest = t;
			s.append("<ANGEBOT>" + el("HOTEL", h.name) + el("PICREF", h.ref) + el("ORT", h.city)
					+ el("PREIS", adultPrice(q, cheapest)) + el("KAT", h.stars == 0 ? "-" : "" + h.stars)
					+ el("TAGE", cheapest.days) + el("LSTG", h.lstg) + el("REF", h.ref) + "</ANGEBOT>");
		}
		return s.append("</ANGEBOTE>").toString();
	}

	static String dates(Map<String, List<String>> q, Hotel h) throws BadQuery {
		List<Termin> list = matching(q, h);
		if (list.isEmpty())
			return page("SUCHE", "nohit");
		StringBuilder s = new StringBuilder("<TERMINE>" + el("PAGE", "hotel") + el("REC", h.ref));
		for (Termin t : list)
			s.append("<TERMIN>" + el("ABFLUG", t.airport) + el("DATUM", DATUM.format(t.start)) + el("PREIS", adultPrice(q, t))
					+ el("TAGE", t.days) + el("REF", t.ref) + "</TERMIN>");
		return s.append("</TERMINE>").toString();
	}

	/** One date's offer; a date that is booked or unknown answers without hotel, city and price. */
	static String offer(Map<String, List<String>> q, Termin t) throws BadQuery {
		if (t == null || booked.contains(t.ref))
			return page("ANGEBOT", "booked");
		Hotel h = t.hotel;
		int adult = adultPrice(q, t), total = totalPrice(q, t), b = board(q, h), r = room(q, h);
		boolean sunny = h.operator.startsWith("Sunny");
		StringBuilder s = new StringBuilder("<ANGEBOT>");
		s.append(el("HOTEL", h.name) + el("ORT", h.city) + el("ZIEL", h.airport) + el("ABFLUG", t.airport)
				+ el("VANAME", h.operator) + el("LSTG", ROOM_NAMES[r]) + el("VT", BOARD_NAMES[b])
				+ el("TERMIN", DATUM.format(t.start)) + el("TAGE", t.days) + el("KAT", h.stars)
				+ el("VINFO", "Flight " + t.airport + " - " + h.airport + ", out 08:30, back 17:45")
				+ el("PINFO", "Per adult " + adult + " EUR, children from 2 years half price")
				// Insurance is offered for two hotels of three.
				+ el("VSR", h.index % 3 == 2 ? "" : (total * 4 / 100) + " EUR")
				+ el("VSP", h.index % 3 == 2 ? "" : (total * 6 / 100) + " EUR")
				+ el("VGNR", "V" + t.ref) + el("KBM", BOARDS.charAt(b) + ROOMS.get(r)) + el("BOF", sunny ? "1" : "0")
				+ el("GPREIS", total));
		if (sunny)
			s.append(car("Compact car", 15 * t.days, "A", t) + car("Family van", 28 * t.days, "C", t));
		s.append("<PAYMENT CC=\"1\" DI=\"" + (sunny ? 1 : 0) + "\" LS=\"1\" UW=\"" + (sunny ? 1 : 0)
				+ "\" CARDS=\"" + (sunny ? "VISA/MasterCard/AMEX" : "VISA/MasterCard") + "\"/>");
		return s.append("</ANGEBOT>").toString();
	}

	static String car(String name, int price, String group, Termin t) {
		return "<CAR NAME=\"" + name + "\" PRICE=\"" + price + " EUR\" GROUP=\"" + group + "\" ID1=\"" + t.hotel.airport
				+ "\" ID2=\"" + group + t.days + "\"/>";
	}

	// ---- booking and token ----

	static String submit(Map<String, List<String>> q) {
		String phoneId = get(q, "phoneID"), issued = tokens.get(phoneId);
		if (issued == null || !sign(phoneId, issued).equals(get(q, "token")))
			return message("The security token is not valid.");
		Termin t = termins.get(get(q, "BOOK"));
		if (t == null)
			return message("The offer " + get(q, "BOOK") + " does not exist.");
		if (booked.contains(t.ref))
			return message("The offer " + t.ref + " has been booked already.");
		if (!get(q, "AGB").equals("1"))
			return message("The general terms have not been accepted.");
		for (String field : new String[] { "R_NAME", "R_VNAME", "R_STRASSE", "R_PLZ", "R_ORT", "R_TEL1", "R_EMAIL" })
			if (get(q, field).length() == 0)
				return message("The applicant's " + field + " is missing.");
		try {
			int total = totalPrice(q, t);
			if (!get(q, "GP").equals(Integer.toString(total)))
				return message("The total price " + get(q, "GP") + " is not the offer's price " + total + ".");
		} catch (BadQuery e) {
			return message("The value of " + e.getMessage() + " cannot be read.");
		}
		String coupon = get(q, "couponCode");
		if (coupon.length() > 0 && !COUPONS.contains(coupon.toUpperCase()))
			return message("Der Coupon " + coupon + " ist ungueltig.");
		booked.add(t.ref);
		String nr = "RC" + (++bookings);
		System.out.println("Booking " + nr + ": " + t.ref + " for " + get(q, "R_VNAME") + " " + get(q, "R_NAME")
				+ ", " + get(q, "GP") + " EUR" + (coupon.length() > 0 ? ", coupon " + coupon : ""));
		return "<BOOKING>" + el("BOOKINGNR", nr) + "</BOOKING>";
	}

	static String message(String text) {
		return "<BOOKING>" + el("Message", text) + "</BOOKING>";
	}

	static String token(String phoneId) {
		String answer;
		if (phoneId.length() == 0)
			answer = "ERROR: no phone id";
		else {
			StringBuilder t = new StringBuilder();
			for (int i = 0; i < 12; i++)
				t.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
			tokens.put(phoneId, t.toString());
			answer = "OK: " + t;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">" + answer + "</string>";
	}

	/** The letters the app makes from its phone id and the token: both xor-ed, then the longer one's rest. */
	static String sign(String phoneId, String token) {
		byte[] p = phoneId.getBytes(StandardCharsets.US_ASCII), t = token.getBytes(StandardCharsets.US_ASCII);
		byte[] s = new byte[Math.max(p.length, t.length)];
		for (int i = 0; i < s.length; i++) {
			int v = i >= p.length ? t[i] : i >= t.length ? p[i] : p[i] ^ t[i];
			s[i] = (byte) (Math.abs(v) % 26 + 'A');
		}
		return new String(s, StandardCharsets.US_ASCII);
	}

	static byte[] thumbnail(Hotel h) throws IOException {
		BufferedImage img = new BufferedImage(100, 75, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor(h.index / (float) HOTELS.length, 0.6f, 0.8f);
		for (int y = 0; y < 75; y++)
			for (int x = 0; x < 100; x++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
