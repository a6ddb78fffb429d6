/*
 * Stand-in for the cinema's ticket server, which can't be had here. A small working replacement on
 * 127.0.0.1 (JDK HttpServer, gson), answering every path the app calls as the app's own code parses
 * it (see stubs/server/README-DATA.md; the endpoints that the app's own code added are called by
 * Mapa, Hladat and Aktualizacia). Its state lives in memory, loaded from stubs/server/data.json
 * (or the path in the system property "ticketserver.data", or main's second argument); screening
 * times there are minutes relative to the server's start. This class holds the plumbing (routing,
 * forms, cookie sessions, bearer tokens and app keys) and the account side: login, device
 * registration and tokens, app key, reports, error-log batches and the newest version. Tickets
 * and shows are in Vstupenky, gift cards in Karty.
 * Tests: TicketServer s = TicketServer.start(0); "http://127.0.0.1:" + s.port(); s.stop().
 */
package sk.beltaro.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TicketServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String DATA = "stubs/server/data.json";
    static final long MINUTA = 60_000L, HODINA = 60 * MINUTA, DEN = 24 * HODINA;

    /** Prihlásenie cez cookie PHPSESSID; kto je null, kým sa používateľ neprihlási. */
    static final class Relacia {
        Udaje.Pouzivatel kto;
        String projekcia; // zvolené predstavenie pre samostatný vstup
    }

    /** Prístupový či obnovovací token, alebo kľúč aplikácie. */
    private static final class Token {
        final Udaje.Pouzivatel kto;
        final int zariadenie;
        final long platiDo;
        String par; // k prístupovému tokenu jeho obnovovací a naopak

        Token(Udaje.Pouzivatel kto, int zariadenie, long platiDo) {
            this.kto = kto;
            this.zariadenie = zariadenie;
            this.platiDo = platiDo;
        }
    }

    /** Požiadavka: polia z adresy aj formulára a kto ju poslal (null = neprihlásený). */
    static final class Poziadavka {
        final Map<String, String> polia;
        final Relacia r;
        final String cookie, token;

        Poziadavka(Map<String, String> polia, Relacia r, String cookie, String token) {
            this.polia = polia;
            this.r = r;
            this.cookie = cookie;
            this.token = token;
        }

        String p(String kluc) {
            return polia.get(kluc);
        }

        boolean uvadzac() {
            return r != null && r.kto.uvadza;
        }
    }

    static final class Odpoved {
        final int kod;
        final String typ, telo;
        String cookie;

        Odpoved(int kod, String typ, String telo) {
            this.kod = kod;
            this.typ = typ;
            this.telo = telo;
        }
    }

    interface Akcia {
        Odpoved vybav(Poziadavka q) throws Exception;
    }

    final Udaje d;
    /** Čas štartu zaokrúhlený na minúty; od neho sa rátajú začiatky predstavení. */
    final long start;
    private final HttpServer http;
    private final ExecutorService vlakna = Executors.newCachedThreadPool();
    private final SecureRandom nahoda = new SecureRandom();
    private final Map<String, Akcia> cesty = new HashMap<>();
    private final Map<String, Relacia> relacie = new HashMap<>();
    private final Map<String, Token> pristupy = new HashMap<>(), obnovy = new HashMap<>(), kluce = new HashMap<>();
    private final Map<Integer, String> zariadenia = new HashMap<>(); // id -> tajomstvo
    private final List<Map<String, String>> hlasenia = new ArrayList<>();
    private final List<Object> logy = new ArrayList<>();
    private final Vstupenky vstupenky;
    private final Karty karty;

    private TicketServer(int port, Path data) throws IOException {
        d = Udaje.nacitaj(data);
        start = System.currentTimeMillis() / MINUTA * MINUTA;
        vstupenky = new Vstupenky(this);
        karty = new Karty(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(vlakna);
        http.createContext("/", this::vybav);

        cesty.put("/login.php", this::stranka);
        cesty.put("/ajax_login.php", this::prihlas);
        cesty.put("/ajax_over_vstup.php", vstupenky::over);
        cesty.put("/ajax_povolit_vstup.php", q -> vstupenky.rozhodnutie(q, "povolit"));
        cesty.put("/ajax_odopriet_vstup.php", q -> vstupenky.rozhodnutie(q, "odopriet"));
        cesty.put("/ajax_povolit_vystup.php", q -> vstupenky.rozhodnutie(q, "vystup"));
        cesty.put("/ajax_vstup_projekcie.php", vstupenky::projekcie);
        cesty.put("/ajax_vstup_zoznam.php", vstupenky::zoznam);
        cesty.put("/ajax_vstup_dohnat.php", vstupenky::dohnat);
        cesty.put("/ajax_uvadzac_prevadzky.php", vstupenky::prevadzky);
        cesty.put("/ajax_mapa_sal.php", vstupenky::mapa);
        cesty.put("/ajax_hladat_vstupenku.php", vstupenky::hladat);
        cesty.put("/ajax_karta_info.php", karty::info);
        cesty.put("/ajax_karta_aktivuj.php", karty::aktivuj);
        cesty.put("/ajax_nahlasenie.php", this::nahlasenie);
        cesty.put("/ajax_kluc_aplikacie.php", this::kluc);
        cesty.put("/ajax_log_klient.php", this::log);
        cesty.put("/aplikacia/registruj.php", this::registruj);
        cesty.put("/aplikacia/prihlasenie.php", this::prihlasenieTokenom);
        cesty.put("/aplikacia/obnov.php", this::obnov);
        cesty.put("/aplikacia/odhlas.php", this::odhlas);
        cesty.put("/aplikacia/verzia.php", q -> json(200, m("stav", "ok", "verzia_kod", d.verzia.kod,
                "verzia", d.verzia.nazov, "adresa", d.verzia.adresa)));
        http.start();
    }

    /** Spustí server s dátami zo súboru (predvolene stubs/server/data.json); port 0 = voľný port. */
    public static TicketServer start(int port) throws IOException {
        return new TicketServer(port, Paths.get(System.getProperty("ticketserver.data", DATA)));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        vlakna.shutdownNow();
    }

    /** Najnovšia verzia aplikácie, ktorú hlási /aplikacia/verzia.php. */
    public synchronized void setNewestVersion(int kod, String nazov) {
        d.verzia.kod = kod;
        d.verzia.nazov = nazov;
    }

    /** Samostatný štart: port [súbor s dátami]. */
    public static void main(String[] args) throws IOException {
        if (args.length > 1) System.setProperty("ticketserver.data", args[1]);
        TicketServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Ticket server stand-in on http://127.0.0.1:" + s.port());
    }

    // ------------------------------------------------------------------ HTTP

    private void vybav(HttpExchange ex) throws IOException {
        Odpoved o;
        try {
            Map<String, String> polia = new HashMap<>();
            citajPolia(ex.getRequestURI().getRawQuery(), polia);
            citajPolia(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), polia);
            synchronized (this) {
                String cookie = cookie(ex.getRequestHeaders().getFirst("Cookie"));
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                Poziadavka q = new Poziadavka(polia, kto(cookie, token,
                        ex.getRequestHeaders().getFirst("X-TW-Kluc")), cookie, token);
                Akcia a = cesty.get(ex.getRequestURI().getPath());
                o = a == null ? json(404, m("stav", "nenajdene")) : a.vybav(q);
            }
        } catch (Exception e) {
            o = json(500, m("stav", "chyba", "sprava", String.valueOf(e)));
        }
        byte[] telo = o.telo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", o.typ);
        if (o.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + o.cookie + "; path=/");
        ex.sendResponseHeaders(o.kod, telo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(telo);
        }
    }

    private static void citajPolia(String text, Map<String, String> polia) {
        if (text == null || text.isEmpty()) return;
        for (String pole : text.split("&")) {
            if (pole.isEmpty()) continue;
            String[] kv = pole.split("=", 2);
            polia.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String cookie(String hlavicka) {
        if (hlavicka == null) return null;
        for (String kus : hlavicka.split(";")) {
            String[] kv = kus.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
        }
        return null;
    }

    /** Kto posiela požiadavku: prihlásená relácia, inak platný Bearer token, inak kľúč aplikácie. */
    private Relacia kto(String cookie, String token, String kluc) {
        Relacia r = cookie == null ? null : relacie.get(cookie);
        if (r != null && r.kto != null) return r;
        Token t = token == null ? null : pristupy.get(token);
        if (t == null && kluc != null) t = kluce.get(kluc);
        if (t == null || t.platiDo <= System.currentTimeMillis()) return null;
        Relacia docasna = new Relacia();
        docasna.kto = t.kto;
        return docasna;
    }

    // ------------------------------------------------------------------ pomocníci

    static Odpoved json(int kod, Object o) {
        return new Odpoved(kod, "application/json; charset=utf-8", GSON.toJson(o));
    }

    static Odpoved ok(Object o) {
        return json(200, o);
    }

    /** Bez platnej relácie: klient to berie ako neprihláseného (chyba HTTP, nič sa nezapíše). */
    static Odpoved neprihlaseny() {
        return json(401, m("stav", "neprihlaseny", "sprava", "Používateľ nie je prihlásený."));
    }

    /** Usporiadaná mapa z dvojíc kľúč, hodnota. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String cas(long ms, String vzor) {
        return new SimpleDateFormat(vzor, Locale.ROOT).format(new Date(ms));
    }

    private String hex() {
        byte[] b = new byte[32];
        nahoda.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private Udaje.Pouzivatel pouzivatel(String login, String heslo) {
        for (Udaje.Pouzivatel u : d.pouzivatelia)
            if (login != null && u.login.equalsIgnoreCase(login.trim()) && u.heslo.equals(heslo)) return u;
        return null;
    }

    // ------------------------------------------------------------------ prihlásenie

    /** Prihlasovacia stránka: založí reláciu a pošle jej cookie. */
    private Odpoved stranka(Poziadavka q) {
        String id = hex().substring(0, 26);
        relacie.put(id, new Relacia());
        Odpoved o = new Odpoved(200, "text/html; charset=utf-8", "<html><body><form method=\"post\" "
                + "action=\"ajax_login.php\"><input name=\"fLogin\"/><input name=\"fPassword\" type=\"password\"/>"
                + "</form></body></html>");
        o.cookie = id;
        return o;
    }

    private Odpoved prihlas(Poziadavka q) {
        Relacia r = q.cookie == null ? null : relacie.get(q.cookie);
        if (r == null) return ok(m("stav", "chyba", "sprava", "Relácia vypršala, skúste to znova."));
        String login = q.p("fLogin"), heslo = q.p("fPassword");
        if (login == null || login.trim().isEmpty() || heslo == null || heslo.isEmpty())
            return ok(m("stav", "chyba", "sprava", "Zadajte meno aj heslo."));
        Udaje.Pouzivatel u = pouzivatel(login, heslo);
        if (u == null) return ok(m("stav", "chyba", "sprava", "Nesprávne meno alebo heslo."));
        r.kto = u;
        r.projekcia = null;
        return ok(m("stav", "ok", "stranka", "/uvadzac.php"));
    }

    // ------------------------------------------------------------------ zariadenie a tokeny

    private Odpoved registruj(Poziadavka q) {
        for (Udaje.KodRegistracie k : d.registracne_kody) {
            if (!k.kod.equals(q.p("kod")) || (k.pouzity && !k.opakovane)) continue;
            k.pouzity = true;
            int id = zariadenia.size() + 1;
            zariadenia.put(id, hex());
            return ok(m("stav", "ok", "zariadenie_id", id, "tajomstvo", zariadenia.get(id)));
        }
        return ok(m("stav", "zly_kod", "sprava", "Neplatný registračný kód."));
    }

    /** Id zariadenia, ak sedí jeho tajomstvo; inak 0. */
    private int zariadenie(Poziadavka q) {
        try {
            int id = Integer.parseInt(q.p("zariadenie_id"));
            return zariadenia.containsKey(id) && zariadenia.get(id).equals(q.p("tajomstvo")) ? id : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Odpoved prihlasenieTokenom(Poziadavka q) {
        int z = zariadenie(q);
        if (z == 0) return ok(m("stav", "zle_zariadenie"));
        Udaje.Pouzivatel u = pouzivatel(q.p("meno"), q.p("heslo"));
        if (u == null) return ok(m("stav", "zle_udaje"));
        return ok(tokeny(u, z));
    }

    private Odpoved obnov(Poziadavka q) {
        int z = zariadenie(q);
        Token t = obnovy.get(String.valueOf(q.p("obnovovaci_token")));
        if (z == 0 || t == null || t.zariadenie != z || t.platiDo <= System.currentTimeMillis())
            return ok(m("stav", "neplatny_token"));
        obnovy.remove(q.p("obnovovaci_token"));
        pristupy.remove(t.par);
        return ok(tokeny(t.kto, z));
    }

    private Map<String, Object> tokeny(Udaje.Pouzivatel u, int z) {
        long teraz = System.currentTimeMillis();
        String a = hex(), o = hex();
        Token ta = new Token(u, z, teraz + HODINA), to = new Token(u, z, teraz + 7 * DEN);
        ta.par = o;
        to.par = a;
        pristupy.put(a, ta);
        obnovy.put(o, to);
        return m("stav", "ok", "pristupovy_token", a, "obnovovaci_token", o, "profil", m("meno", u.meno,
                "moduly", u.uvadza ? Arrays.asList("vstupenky", "karty", "hlasenia") : Arrays.asList("karty")));
    }

    /** Odhlásenie zariadenia: zruší prístupový token z hlavičky aj jeho obnovovací token. */
    private Odpoved odhlas(Poziadavka q) {
        Token t = q.token == null ? null : pristupy.remove(q.token);
        if (t == null) return json(401, m("stav", "neplatny_token"));
        obnovy.remove(t.par);
        return ok(m("stav", "ok"));
    }

    private Odpoved kluc(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        if (q.p("zariadenie") == null || q.p("zariadenie").isEmpty()) return ok(m("stav", "chyba"));
        String k = hex();
        long platneDo = System.currentTimeMillis() + 12 * HODINA;
        kluce.put(k, new Token(q.r.kto, 0, platneDo));
        return ok(m("stav", "ok", "kluc", k, "platne_do", platneDo / 1000));
    }

    // ------------------------------------------------------------------ hlásenia a log

    private Odpoved nahlasenie(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        String text = q.p("text");
        if (text == null || text.trim().isEmpty()) return ok(m("ok", false, "chyba", "Prázdne hlásenie."));
        hlasenia.add(q.polia);
        return ok(m("ok", true, "cislo", String.valueOf(d.hlasenia_od + hlasenia.size() - 1)));
    }

    /** Dávka chybového logu: pole JSON, najviac 50 záznamov (400 zlé, 413 priveľa). */
    private Odpoved log(Poziadavka q) {
        JsonArray udalosti;
        try {
            udalosti = JsonParser.parseString(String.valueOf(q.p("events"))).getAsJsonArray();
        } catch (RuntimeException e) {
            return json(400, m("ok", false));
        }
        if (udalosti.size() > 50) return json(413, m("ok", false));
        udalosti.forEach(logy::add);
        return ok(m("ok", true));
    }
}
