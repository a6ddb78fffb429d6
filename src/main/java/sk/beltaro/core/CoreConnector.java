/*
 * Talks to the ticket server over HTTP: logging in, checking tickets, allowing or denying entrance
 * and exit, listing and selecting shows, fetching pages, posting forms and sending event logs.
 * SetServer must run first, since every request URL starts from _server and error texts come from
 * _resources. LoginToServer then fills _cookie with the session cookies, and every later request
 * built by CreateGetRequestWithCookie or CreatePostRequestWithCookie sends them back. All requests
 * go through ExecuteLogged, which adds the application bearer token, times the call and records it
 * to Dennik and ErrorLog. The public methods catch failures and report them as null, false or a
 * Disconnected result instead of throwing.
 */
package sk.beltaro.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.beltaro.pipboy.R;
import sk.beltaro.data.EntranceDetails;
import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.MovieDetails;
import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.Dennik;
import sk.beltaro.pipboy.KlucAplikacie;
import sk.beltaro.pipboy.Offline;
import sk.beltaro.pipboy.TokenAplikacie;

public class CoreConnector implements ICoreConnector, HttpRequestInitializer {

	private class HttpLoginContent extends AHttpContent {

		/**
		 * Builds "fLogin=...&fPassword=...&" with both values URL-encoded, so login "a b" is sent
		 * as "a+b". If encoding throws, the raw values are inserted unencoded.
		 */
		public HttpLoginContent(String login, String password) {
			String body;
			try {
				body = "fLogin=" + URLEncoder.encode(login, "UTF-8") + "&fPassword="
						+ URLEncoder.encode(password, "UTF-8") + "&";
			} catch (Exception e) {
				body = "fLogin=" + login + "&fPassword=" + password + "&";
			}
			_content = body.getBytes(Charset.forName("UTF-8"));
		}

		@Override
		public String getType() {
			return "application/x-www-form-urlencoded; charset=UTF-8";
		}
	}
	private class HttpEntranceAllowedContent extends AHttpContent {

		/**
		 * The ticket number is inserted exactly as given, without URL encoding, next to a fixed
		 * stav value that is already percent-encoded.
		 */
		public HttpEntranceAllowedContent(String ticketNumber) {
			_content = (
					"vstupenka=" + ticketNumber + "&stav=overen%C3%A1&").getBytes(Charset.forName("UTF-8"));
		}

		@Override
		public String getType() {
			return "application/x-www-form-urlencoded; charset=UTF-8";
		}
	}
	private class HttpExitAllowedContent extends AHttpContent {

		/**
		 * Exit carries only the ticket field, with no stav, and the number is likewise not
		 * URL-encoded.
		 */
		public HttpExitAllowedContent(String ticketNumber) {
			_content = (
					"vstupenka=" + ticketNumber + "&").getBytes(Charset.forName("UTF-8"));
		}

		@Override
		public String getType() {
			return "application/x-www-form-urlencoded; charset=UTF-8";
		}
	}	
	private class HttpEntranceDeniedContent extends AHttpContent {

		/**
		 * Same layout as the entrance-allowed body, but with a different fixed, pre-encoded stav
		 * value.
		 */
		public HttpEntranceDeniedContent(String ticketNumber) {
			_content = (
					"vstupenka=" + ticketNumber + "&stav=vstup+odopren%C3%BD&").getBytes(Charset.forName("UTF-8"));
		}

		@Override
		public String getType() {
			return "application/x-www-form-urlencoded; charset=UTF-8";
		}
	}

	private class HttpLogContent extends AHttpContent {

		/**
		 * The whole events string becomes one URL-encoded events field. An encoding failure leaves
		 * an empty body rather than throwing.
		 */
		public HttpLogContent(String events) {
			try {
				_content = ("events=" + URLEncoder.encode(events, "UTF-8"))
						.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				_content = new byte[0];
			}
		}

		@Override
		public String getType() {
			return "application/x-www-form-urlencoded; charset=UTF-8";
		}
	}

	/**
	 * Base for the fixed form bodies. Subclasses must fill _content in their constructor, because
	 * getLength and writeTo both read it when the request runs. retrySupported returns false,
	 * telling the HTTP library the body cannot be resent on a retry.
	 */
	private abstract class AHttpContent implements HttpContent {

		protected byte[] _content;

		@Override
		public long getLength() throws IOException {
			return (long) _content.length;
		}

		@Override
		public boolean retrySupported() {
			return false;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			out.write(_content);
		}
	}

	/**
	 * Gson target for the ajax_login.php reply. stav decides success, and sprava supplies the
	 * error message shown on failure.
	 */
	private class LoginResponse {
		public String sprava;
		public String stav;
		public String stranka;
	}

	private class AjaxOverVstupResponse {
		public String film_detail;
		public String historia;
		public String html;
		public String pocet_divakov_v_sale;
		public String prehrat_vystrahu;
		public String projekcia_id;
	}

	/**
	 * Gson target for ajax_vstup_projekcie.php. GetScheduledShowsPovodne parses html into shows,
	 * and SelectShow compares projekcia_id with the requested show.
	 */
	private class AjaxVstupProjekcieResponse {
		public String html;
		public String pocet_projekcii;
		public String projekcia_id;
	}

	public class CheckResponse {
		public final MovieDetails movieDetails;
		public final EntranceDetails entranceDetails;
		public final String ticketNumber;
		public CheckResponse(String number, MovieDetails movieDetails, EntranceDetails entranceDetails) {
			this.movieDetails = movieDetails;
			this.entranceDetails = entranceDetails;
			this.ticketNumber = number;
		}
	}
	
	/**
	 * Immutable login outcome. message is null on Success and otherwise holds a localized or
	 * server-supplied error text.
	 */
	public class HttpLoginResult {

		public final ConnectorResult result;
		public final String message;

		public HttpLoginResult(ConnectorResult result, String message) {
			this.result = result;
			this.message = message;
		}
	}
	private static final String URL_AJAX_VSTUP_PROJEKCIE = "/ajax_vstup_projekcie.php";
	private static final String URL_AJAX_POVOLIT_VSTUP = "/ajax_povolit_vstup.php";
	private static final String URL_AJAX_POVOLIT_VYSTUP = "/ajax_povolit_vystup.php";
	private static final String URL_AJAX_ODOPRIET_VSTUP = "/ajax_odopriet_vstup.php";

	private static final String URL_LOGIN = "/login.php";

	private static final String URL_LOGIN_AJAX = "/ajax_login.php";

	private static final String URL_AJAX_OVER_VSTUP = "/ajax_over_vstup.php";

	/** Čas čakania na nadviazanie spojenia so serverom (ms). */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	/** Čas čakania na dáta od servera (ms). */
	private static final int READ_TIMEOUT_MS = 12000;

	/**
	 * Created once in the constructor and shared by every request this instance makes.
	 */
	NetHttpTransport _transport;
	HttpRequestFactory _reqFactory;

	private URL _server;
	private Resources _resources;
	
	/**
	 * Session cookies captured from the login page. Only LoginToServer clears and refills them,
	 * and every later request joins them into its Cookie header.
	 */
	ArrayList<String> _cookie = new ArrayList<String>();

	/**
	 * Relaxes the StrictMode thread policy of the constructing thread, so the blocking network
	 * calls made later on that thread are not rejected by StrictMode.
	 */
	public CoreConnector() throws GeneralSecurityException {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		_transport = new NetHttpTransport.Builder().build();

		_reqFactory = _transport.createRequestFactory();
	}

	@Override
	public void initialize(HttpRequest request) throws IOException {
	}

	@Override
	public void SetServer(Context ctx, String server)
			throws MalformedURLException {

		// A trailing slash or backslash is stripped, since every path starts with a slash. A
		// malformed URL throws from the URL constructor before _server or _resources change.
		String tmpServer = server;
		if (server.endsWith("\\") || server.endsWith("/"))
			tmpServer = server.substring(0, server.length() - 1);

			_server = new URL(tmpServer);
			_resources = ctx.getResources();
	}

	/**
	 * Login attempt
	 *
	 * Pokus o prihlásenie na server sa vykonáva prostredníctvom POST requestu s
	 * URL adresou /ajax_login.php.
	 *
	 * @param login
	 *            Login name
	 * @param password
	 *            Login password
	 * @return Pri úspešnom prihlásení je návratová hodnota
	 *         ConnectorResult.Success. Chybový výstup: Disconnected.
	 */
	@Override
	public HttpLoginResult LoginToServer(String login, String password) {
		// Default error text for any failure that does not pick a more specific message, including
		// exceptions caught at the end. It is read before the try, so SetServer must already have
		// run.
		String error = _resources.getString(R.string.CORE_msg_ErrorUnknown);

		try {

			// First step: a plain GET of the login page, made only to collect its session cookies.
			HttpRequest request = ApplyTimeouts(_reqFactory
					.buildGetRequest(new GenericUrl(_server + URL_LOGIN)));

			HttpResponse response = ExecuteLogged(request);

			if (response.isSuccessStatusCode() == false) {
				return new HttpLoginResult(ConnectorResult.Disconnected,
						_resources.getString(R.string.CORE_msg_ErrorCanNotConnectToServer));
			}

			// Načítam hlavičkové cookies
			_cookie.clear();
			// The set-cookie header comes back as a list of raw values. If the reply has no such
			// header, this is null, the loop throws, and the catch reports Disconnected.
			ArrayList<String> cookieList = (ArrayList<String>) response.getHeaders().get(
					"set-cookie");
			for (String cookie : cookieList) {
				_cookie.add(cookie);
			}

			// Prihlásenie na server
			request = CreatePostRequestWithCookie(URL_LOGIN_AJAX,
					new HttpLoginContent(login, password));
			// Second step: the credentials are posted with the cookies just captured, so the login
			// is bound to that session.
			response = ExecuteLogged(request);

			if (response.isSuccessStatusCode() == false) {
				return new HttpLoginResult(ConnectorResult.Disconnected,
						_resources.getString(R.string.CORE_msg_ErrorCanNotConnectToServer));
			}

			InputStream stream = response.getContent();
			InputStreamReader inputStreamReader = new InputStreamReader(stream,
					"UTF-8");

			LoginResponse loginResponse;
			try {
				Gson gson = new Gson();
				loginResponse = gson.fromJson(inputStreamReader,
						LoginResponse.class);
			} finally {
				inputStreamReader.close();
			}

			// A reply without stav is a failure. When sprava and stranka are also missing, the
			// message becomes "cannot connect" instead of the unknown-error default.
			if (loginResponse.stav == null) {
				if (loginResponse.stav == null
						&& loginResponse.sprava == null
						&& loginResponse.stranka == null) {
					error = _resources
							.getString(R.string.CORE_msg_ErrorCanNotConnectToServer);
				}

				return new HttpLoginResult(ConnectorResult.Disconnected, error);
			}

			// The comparison ignores case, so "OK" and "ok" both count as success.
			if (loginResponse.stav.toLowerCase().equals("ok")) {

				// Even after the credentials are accepted, a probe check with ticket number "0"
				// must return old_html. Otherwise the login is reported as Disconnected with the
				// no-check-taker message.
				EntranceInfo info = CheckProjectionRaw("0", true);
				if (info == null || info.old_html == null) {
					return new HttpLoginResult(ConnectorResult.Disconnected,
							_resources.getString(R.string.CORE_msg_ErrorNoCheckTaker));
				}

				return new HttpLoginResult(ConnectorResult.Success, null);

			} else {
				// A server-supplied sprava replaces the default error text when present.
				if (loginResponse.sprava != null)
					error = loginResponse.sprava;

				return new HttpLoginResult(ConnectorResult.Disconnected, error);
			}

		} catch (Exception e) {

			return new HttpLoginResult(ConnectorResult.Disconnected, error);

		}
	}

	/**
	 * Over vstupenku. Slúži na overenie vstupenky a jej údajov.
	 *
	 * @param ticketNumber
	 *            číslo vstupenky
	 * @param samostatny
	 *            typ vstupu: samostatný alebo hromadný
	 * @return nulová referencia pri chybe alebo neúspešnej odpovedi servera,
	 *         inak deserializovaná odpoveď servera.
	 */
	private EntranceInfo CheckProjectionRaw(String ticketNumber,
			boolean samostatny) {
		HttpRequest request = null;
		try {

			// The ticket number is appended to the query unencoded. For ("123", true) the path is
			// /ajax_over_vstup.php?cislo_vstupenky=123&typ=samostatny, and false selects
			// typ=hromadny.
			request = CreateGetRequestWithCookie(URL_AJAX_OVER_VSTUP
					+ "?cislo_vstupenky=" + ticketNumber + "&typ="
					+ (samostatny ? "samostatny" : "hromadny"));

			// V offline režime so zoznamom sa použijú kratšie timeouty.
			if (Offline.maZoznam()) {
				// When Offline.maZoznam() is true, both limits drop to 4000 ms, replacing the
				// 5000/12000 ms set by ApplyTimeouts.
				request.setConnectTimeout(Offline.CAKANIE_MS);
				request.setReadTimeout(Offline.CAKANIE_MS);
			}

			HttpResponse response = ExecuteLogged(request);

			if (response.isSuccessStatusCode() == false) {
				return null;
			}

			// A body that is not valid JSON makes Gson throw, which the catch turns into null, as
			// with any network failure.
			String jsonResponse = response.parseAsString();

			Gson gson = new Gson();
			return gson.fromJson(jsonResponse,
					EntranceInfo.class);

		} catch (Exception e) {
			Log.getStackTraceString(e);
			return null;
		}
	}

	@Override
	public EntranceInfo CheckProjection(String ticketNumber, boolean individual) {

		try {
			EntranceInfo response = CheckProjectionRaw(ticketNumber, individual);

			// The requested number is copied onto the response. If the server omitted ticketId, it
			// is recovered from the old_html fragment via EntranceDetails.parseFromHtml and stays
			// null when parsing finds none.
			if (response != null) {
				response.ticketNumber = ticketNumber;

				if (response.ticketId == null) {
					EntranceDetails details = null;

					if (response.old_html != null)
						details = EntranceDetails.parseFromHtml(response.old_html);
					if (details != null && details.ticketId != null)
						response.ticketId = details.ticketId;
				}
			}

			return response;

		} catch (Exception e) {
			Log.getStackTraceString(e);
			return null;
		}
	}

	/**
	 * Vpustenie do sály
	 *
	 * Odošle POST požiadavku na URL "ajax_povolit_vstup.php" s parametrami
	 * vstupenka a stav=overená.
	 *
	 * @return true, ak server požiadavku úspešne prijal
	 */
	@Override
	public boolean AllowEntrance(String ticketNumber) {
		try {

			// Success means the call completed with a 2xx status. The response body is never read.
			HttpRequest request = CreatePostRequestWithCookie(
					URL_AJAX_POVOLIT_VSTUP, new HttpEntranceAllowedContent(
							ticketNumber));

			HttpResponse response = ExecuteLogged(request);

			return response != null && response.isSuccessStatusCode();

		} catch (Exception e) {
			Log.e("sk.beltaro.pipboy", "Exception in AllowEntrance", e);
			return false;
		}
	}

	/**
	 * Oznámenie o odchode zo sály
	 * @param ticket číslo vstupenky
	 * @return true, ak server požiadavku úspešne prijal, inak false.
	 */
	@Override
	public boolean AllowExit(String ticket) {
		try {

			HttpRequest request = CreatePostRequestWithCookie(
					URL_AJAX_POVOLIT_VYSTUP, new HttpExitAllowedContent(
							ticket));
			HttpResponse response = ExecuteLogged(request);

			return response != null && response.isSuccessStatusCode();

		} catch (Exception e) {
			Log.e("sk.beltaro.pipboy", "Exception in AllowExit", e);
			return false;
		}
	}


	/**
	 * Odopretie vstupu diváka do sály
	 *
	 * Odošle POST požiadavku na URL "ajax_odopriet_vstup.php" so stavom
	 * "vstup odoprený".
	 *
	 * @return true, ak server požiadavku úspešne prijal
	 */
	@Override
	public boolean DeniEntrance(String ticketNumber) {
		try {

			HttpRequest request = CreatePostRequestWithCookie(
					URL_AJAX_ODOPRIET_VSTUP, new HttpEntranceDeniedContent(
							ticketNumber));
			HttpResponse response = ExecuteLogged(request);

			return response != null && response.isSuccessStatusCode();

		} catch (Exception e) {
			Log.e("sk.beltaro.pipboy", "Exception in DeniEntrance", e);
			return false;
		}
	}

	@Override
	public List<ShowDetails> GetScheduledShows(boolean giveSamostatne) {

		// The flag selects the samostatny list when true and the hromadny list when false.
		return GetScheduledShowsPovodne(giveSamostatne);
	}
	
	@Override
	public String NacitajText(String cesta) {
		try {
			// cesta is a path appended to the base URL. Any exception or non-2xx status yields
			// null.
			HttpResponse response = ExecuteLogged(CreateGetRequestWithCookie(cesta));
			if (response.isSuccessStatusCode()) return response.parseAsString();
		} catch (Exception e) { }
		return null;
	}

	@Override
	public String PosliFormular(String cesta, Map<String, String> polia) {
		try {
			// Fields are joined in the map's iteration order, with keys and values URL-encoded and
			// null values sent as empty. For example {"a":"x y","b":null} becomes "a=x+y&b=".
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> p : polia.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(p.getKey(), "UTF-8"));
				sb.append('=');
				String hodnota = p.getValue();
				sb.append(URLEncoder.encode(hodnota == null ? "" : hodnota, "UTF-8"));
			}
			HttpRequest request = CreatePostRequestWithCookie(cesta,
					new ByteArrayContent("application/x-www-form-urlencoded; charset=UTF-8",
							sb.toString().getBytes("UTF-8")));
			// Unlike the other POST bodies, this request is marked as an ajax call. It also
			// carries X-TW-Kluc when KlucAplikacie.hodnota() returns a value.
			request.getHeaders().set("X-Requested-With", "XMLHttpRequest");
			String token = KlucAplikacie.hodnota();
			if (token != null) request.getHeaders().set("X-TW-Kluc", token);
			// The read limit is raised to 30000 ms from the 12000 ms default applied when the
			// request was built.
			request.setReadTimeout(30000);
			HttpResponse response = ExecuteLogged(request);
			if (response.isSuccessStatusCode()) return response.parseAsString();
		} catch (Exception e) { }
		return null;
	}

	/// <summary>Zoznam plánovaných projekcií. Server vracia JSON, ktorého pole html
	/// sa spracuje na zoznam projekcií.</summary>
	private List<ShowDetails> GetScheduledShowsPovodne(boolean samostatny) {

		try {

			HttpResponse response = ExecuteLogged(CreateGetRequestWithCookie(URL_AJAX_VSTUP_PROJEKCIE
					+ "?typ=" + (samostatny ? "samostatny" : "hromadny")));

			if (response.isSuccessStatusCode() == false) {
				return null;
			}

			Gson gson = new Gson();
			AjaxVstupProjekcieResponse showsResponse = gson.fromJson(
					response.parseAsString(), AjaxVstupProjekcieResponse.class);

			// A missing or empty html returns null, the same as any failure, so callers cannot
			// tell an empty schedule from an error.
			if (showsResponse == null || showsResponse.html == null
					|| showsResponse.html.length() == 0) {
				return null;
			}

			// An html value starting with "Uzivatel" is rejected with null instead of being parsed
			// as a list.
			if (showsResponse.html.startsWith("Uzivatel")) {
				return null;
			}

			return ShowDetails.getListFromHtml(showsResponse.html);

		} catch (Exception e) {

			Log.getStackTraceString(e);
			return null;
		}
	}

	/// <summary>Voľba projekcie pre čítačku samostatných vstupov.</summary>
	@Override
	public boolean SelectShow(String showId) {

		try {

			// Uses the same endpoint with proj_id and always typ=samostatny. Success requires the
			// server to echo back a projekcia_id that is exactly equal as a string to showId.
			HttpResponse response = ExecuteLogged(CreateGetRequestWithCookie(URL_AJAX_VSTUP_PROJEKCIE
					+ "?proj_id=" + showId + "&typ=samostatny"));

			if (response.isSuccessStatusCode() == false) {
				return false;
			}

			Gson gson = new Gson();
			AjaxVstupProjekcieResponse showsResponse = gson.fromJson(
					response.parseAsString(), AjaxVstupProjekcieResponse.class);

			if (showsResponse == null || showsResponse.projekcia_id == null
					|| showsResponse.projekcia_id.length() == 0) {
				return false;
			}

			return showId.equals(showsResponse.projekcia_id);

		} catch (Exception e) {

			Log.getStackTraceString(e);
			return false;
		}

	}

	/**
	 * Vykoná požiadavku na server a zaznamená jej výsledok a trvanie do denníka
	 * a chybového logu. Výnimky z vykonania sa posúvajú volajúcemu.
	 */
	private HttpResponse ExecuteLogged(HttpRequest req) throws IOException {
		// Bearer token aplikácie, ak požiadavka ešte nemá hlavičku Authorization
		String token = TokenAplikacie.hlavicka();
		// An Authorization header already set on the request is kept. Otherwise the TokenAplikacie
		// value is sent as a Bearer token.
		if (token != null && req.getHeaders().getAuthorization() == null)
			req.getHeaders().setAuthorization("Bearer " + token);

		String urlHovoru = String.valueOf(req.getUrl());

		// Requests to the log endpoint skip all recording below, so SendLog adds nothing to Dennik
		// or ErrorLog and never triggers another maybeFlush.
		boolean aEventsLog = urlHovoru.contains("ajax_log_klient"); // vlastné volanie odoslania logu — nelogujeme
		String eventName = "";
		String ticket = "";
		try {

			// Derives the names used in the logs. For
			// .../ajax_over_vstup.php?cislo_vstupenky=123&typ=samostatny, eventName is
			// ajax_over_vstup and ticket is 123. A ticket with no digits or a parse error leaves
			// the value empty.
			String path = urlHovoru.split("\\?")[0];
			String last = path.substring(path.lastIndexOf('/') + 1); // napr. ajax_over_vstup.php
			eventName = last.replace(".php", "");
			Matcher m = Pattern
					.compile("[?&]cislo_vstupenky=(\\d{1,24})").matcher(urlHovoru);
			if (m.find())
				ticket = m.group(1);
		} catch (Exception e) {
		}
		// elapsedRealtime is monotonic, so measured durations are not affected by wall-clock
		// changes.
		long started = SystemClock.elapsedRealtime();
		try {

			HttpResponse res = req.execute();

			if (!aEventsLog) {
				long duration = SystemClock.elapsedRealtime() - started;
				// Every completed call goes to Dennik with its status. Calls taking more than 4000
				// ms are also logged to ErrorLog as slow.
				Dennik.server(eventName, res.getStatusCode(), duration, null); // aj úspešné
				if (duration > ErrorLog.SLOW_MS)
					ErrorLog.log("slow", eventName, res.getStatusCode(), duration, ticket,
							null);
				// chybový log sa neodosiela počas prihlasovania
				if (!urlHovoru.contains("login"))
					ErrorLog.maybeFlush(this);
			}
			return res;

		} catch (IOException e) {
			if (!aEventsLog) {
				long duration = SystemClock.elapsedRealtime() - started;
				String kind;
				int httpCode = 0;
				// Failures are classified as follows: HttpResponseException gives http_401,
				// http_5xx for 500 and above (503 gives http_5xx), or http_error for other codes.
				// SocketTimeoutException gives timeout, and any other IOException counts as
				// offline with code 0.
				if (e instanceof HttpResponseException) {
					httpCode = ((HttpResponseException) e).getStatusCode();
					kind = httpCode == 401 ? "http_401" : (httpCode >= 500 ? "http_5xx" : "http_error");
				} else if (e instanceof SocketTimeoutException) {
					kind = "timeout";
				} else {
					kind = "offline";
				}
				ErrorLog.log(kind, eventName, httpCode, duration, ticket, e.getClass().getSimpleName());
				Dennik.server(eventName, httpCode, duration, e.getClass().getSimpleName());
			}
			throw e; // nemeníme správanie volajúcich
		}
	}

	/**
	 * Odoslanie dávky udalostí zariadenia na server.
	 * Vráti true, ak server dávku potvrdil ({"ok":true}) alebo ju odmietol
	 * kódom 400 či 413. Ostatné chyby (sieť, timeout, iné HTTP kódy) vracajú false.
	 */
	public boolean SendLog(String udalosti) {
		try {
			// The batch goes out with the session cookies and the ajax marker. Success requires
			// the body to contain the exact text "ok":true, with no spaces around the colon.
			HttpRequest req = CreatePostRequestWithCookie(URL_AJAX_LOG_KLIENT,
					new HttpLogContent(udalosti));
			req.getHeaders().set("X-Requested-With", "XMLHttpRequest");
			HttpResponse res = ExecuteLogged(req);
			String telo = res == null ? null : res.parseAsString();
			return telo != null && telo.contains("\"ok\":true");
		} catch (HttpResponseException hre) {
			// Dávku odmietnutú ako chybnú (400) alebo príliš veľkú (413) nemá zmysel
			// odosielať znova, považuje sa za spracovanú.
			int kod = hre.getStatusCode();
			// By the HTTP library's default, a non-2xx status is thrown as HttpResponseException,
			// which is how 400 and 413 reach this branch. Every other code returns false.
			return kod == 400 || kod == 413;
		} catch (Exception e) {
			return false;
		}
	}

	private static final String URL_AJAX_LOG_KLIENT = "/ajax_log_klient.php";

	/**
	 * Sets a 5000 ms connect limit and a 12000 ms read limit. Callers may raise or lower them
	 * afterwards, as CheckProjectionRaw and PosliFormular do.
	 */
	private HttpRequest ApplyTimeouts(HttpRequest request) {
		request.setConnectTimeout(CONNECT_TIMEOUT_MS);
		request.setReadTimeout(READ_TIMEOUT_MS);
		return request;
	}

	private HttpRequest CreateGetRequestWithCookie(String url) throws IOException {
		HttpRequest request = ApplyTimeouts(_reqFactory
				.buildGetRequest(new GenericUrl(_server + url)));

		StringBuilder cookie = new StringBuilder();

		// Cookies are joined with "; ", so ["a=1", "b=2"] gives "a=1; b=2". With an empty list no
		// Cookie header is set.
		for (int i = 0; i < _cookie.size(); i++) {
			if (i > 0) {
				cookie.append("; ");
				cookie.append(_cookie.get(i));
			} else
				cookie.append(_cookie.get(i));
		}

		String cook = cookie.toString();

		if (cook.length() > 0)
			request.getHeaders().setCookie(cook);
		// GET požiadavky sa označia ako ajax volanie
		request.getHeaders().set("X-Requested-With", "XMLHttpRequest");

		return request;

	}

	/**
	 * Handles cookies the same way as the GET builder but does not add X-Requested-With. SendLog
	 * and PosliFormular set that header themselves.
	 */
	private HttpRequest CreatePostRequestWithCookie(String url,
			HttpContent content) throws IOException {
		HttpRequest httpReq = ApplyTimeouts(_reqFactory.buildPostRequest(
				new GenericUrl(_server + url), content));
		StringBuilder cookie = new StringBuilder();

		for (int i = 0; i < _cookie.size(); i++) {
			if (i > 0) {
				cookie.append("; ");
				cookie.append(_cookie.get(i));
			} else
				cookie.append(_cookie.get(i));
		}

		String cook = cookie.toString();

		if (cook.length() > 0)
			httpReq.getHeaders().setCookie(cook);

		return httpReq;
	}
}
