/*
 * Stand-in for the cinema's ticket server, which can't be had here: tickets and screenings. A check's
 * verdict comes from the ticket, the show chosen for single entry (SelectShow, proj_id) and the
 * clock; "ok" lets the ticket in. Allow, deny and exit go into the ticket's check history, and the
 * attendance counts come from those entries. Also the show lists (the html markup
 * ShowDetails.getListFromHtml walks, and the JSON Pocitadlo and Prehlad read), the offline list,
 * the offline catch-up with duplicates found, the venue choice, the hall map and the ticket search.
 */
package sk.beltaro.stub.server;

import static sk.beltaro.stub.server.TicketServer.MINUTA;
import static sk.beltaro.stub.server.TicketServer.cas;
import static sk.beltaro.stub.server.TicketServer.m;
import static sk.beltaro.stub.server.TicketServer.neprihlaseny;
import static sk.beltaro.stub.server.TicketServer.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import sk.beltaro.stub.server.TicketServer.Odpoved;
import sk.beltaro.stub.server.TicketServer.Poziadavka;
import sk.beltaro.stub.server.TicketServer.Relacia;
import sk.beltaro.stub.server.Udaje.Projekcia;
import sk.beltaro.stub.server.Udaje.Vstupenka;

/**
 * Builds an in-memory index of the loaded tickets and screenings and answers the usher requests
 * from it: the constructor sorts screenings by start offset (so the insertion-ordered map lists
 * them by time), turns offsets into absolute times from the server start, links each screening to
 * its hall and replays tickets the data marks as used. A check in over tests the code format,
 * payment state, the session's chosen screening for single entry, the end time, the early-entry
 * window, earlier use and any discount, and records the entry only when all pass. Allow, deny,
 * exit and offline catch-up entries go into the same per-ticket history, and the used and in-hall
 * flags feed the attendance counts. Each user's venue choice in volby filters the screenings they
 * see, and catch-up records repeated exactly are answered as already written.
 */
class Vstupenky {

    private final TicketServer s;
    private final Map<String, Vstupenka> podlaKodu = new HashMap<>(), podlaId = new HashMap<>();
    private final Map<String, Projekcia> projekcie = new LinkedHashMap<>();
    /** Voľba prevádzky podľa používateľa: "vsetky" alebo id kina. */
    private final Map<String, String> volby = new HashMap<>();
    /** Už dohnané záznamy bez spojenia (opakované poslanie = uz_zapisane). */
    private final Set<String> dohnane = new HashSet<>();

    Vstupenky(TicketServer s) {
        this.s = s;
        s.d.projekcie.sort(Comparator.comparingInt(p -> p.zaciatok_min));
        for (Projekcia p : s.d.projekcie) {
            p.zaciatok = s.start + p.zaciatok_min * MINUTA;
            p.koniec = p.zaciatok + p.dlzka_min * MINUTA;
            p.salaUdaje = s.d.saly.stream().filter(x -> x.id == p.sala).findFirst().orElseThrow();
            projekcie.put(p.id, p);
        }
        for (Vstupenka v : s.d.vstupenky) {
            podlaKodu.put(v.kod, v);
            podlaId.put(v.id, v);
            if (v.pouzita_min != null) pouzi(v, s.start + v.pouzita_min * MINUTA, v.pouzil, "overená", v.pouzil);
        }
    }

    // ------------------------------------------------------------------ kontrola vstupenky

    /** Formát kódu ako Offline.platnyKod: CRC-16 čísla, číslo a kontrolná číslica. */
    static boolean platnyKod(String kod) {
        if (kod == null || kod.length() < 7 || !kod.matches("\\d+")) return false;
        String cislo = kod.substring(5, kod.length() - 1).replaceFirst("^0+", "");
        if (cislo.isEmpty()) return false;
        int crc = 0xffff;
        for (int i = 0; i < cislo.length(); i++) {
            crc ^= cislo.charAt(i);
            for (int j = 0; j < 8; j++) crc = (crc & 1) == 1 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        String r = String.format(Locale.ROOT, "%05d", crc) + (cislo.length() % 2 > 0 ? "0" + cislo : cislo);
        int sucet = 0;
        for (int i = r.length() - 1, vaha = 3; i >= 0; i--, vaha = 4 - vaha) sucet += (r.charAt(i) - '0') * vaha;
        return (r + (10 - sucet % 10) % 10).equals(kod);
    }

    Odpoved over(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        if (!q.r.kto.uvadza) return ok(m("stav", "bez_prav", "sprava", "Používateľ nie je uvádzač."));
        String kod = q.p("cislo_vstupenky");
        long teraz = System.currentTimeMillis();
        Vstupenka v = podlaKodu.get(kod);
        if (!platnyKod(kod)) return ok(verdikt(null, "nespravny_format_cisla_vstupenky", "Nesprávny formát čísla vstupenky", null));
        if (v == null) return ok(verdikt(null, "nenajdena_vstupenka", "Vstupenka nebola nájdená", null));
        if (!"zaplatena".equals(v.stav)) return ok(verdikt(null, "nenajdena_vstupenka", "Vstupenka nebola nájdená",
                "vratena".equals(v.stav) ? "Vstupenka bola vrátená." : "Rezervácia nie je zaplatená."));
        Projekcia p = projekcie.get(v.projekcia);
        if ("samostatny".equals(q.p("typ")) && q.r.projekcia != null && !q.r.projekcia.equals(p.id))
            return ok(verdikt(v, "vstupenka_je_urcena_na_ine_predstavenie", "Vstupenka je na iné predstavenie",
                    "Vstupenka je na " + p.nazov + " " + cas(p.zaciatok, "dd.MM. HH:mm") + ", " + p.salaUdaje.nazov + "."));
        if (teraz >= p.koniec) return ok(verdikt(v, "odohrane_predstavenie", "Predstavenie sa už skončilo",
                "Predstavenie skončilo o " + cas(p.koniec, "HH:mm") + "."));
        long od = p.zaciatok - s.d.vstup_pred_min * MINUTA;
        if (teraz < od) return ok(verdikt(v, "predcasny_vstup", "Predčasný vstup", "Vstup od " + cas(od, "dd.MM. HH:mm") + "."));
        if (v.pouzita) return ok(verdikt(v, "vstupenka_uz_bola_pouzita", "Vstupenka už bola použitá",
                "Prvý vstup " + cas(v.prvyCas, "HH:mm:ss") + ", " + v.prvyZariadenie + "."));
        if (v.zlava != null) return ok(verdikt(v, "skontrolujte_zlavu", "Skontrolujte zľavu: " + v.zlava.nazov, null));
        pouzi(v, teraz, q.r.kto.meno, "overená", q.r.kto.meno);
        return ok(verdikt(v, "ok", "Vstupenka je platná", null));
    }

    /** Vstup do sály: prvý vstup sa pamätá (čas, zariadenie), každý ide do histórie. */
    private static void pouzi(Vstupenka v, long cas, String kto, String stav, String zariadenie) {
        if (!v.pouzita) {
            v.pouzita = true;
            v.prvyCas = cas;
            v.prvyZariadenie = zariadenie;
        }
        v.vSale = true;
        v.historia.add(new Udaje.Kontrola(cas, kto, stav, zariadenie));
    }

    /** Odpoveď v tvare EntranceInfo, s html, ktoré číta EntranceDetails.parseFromHtml. */
    private Map<String, Object> verdikt(Vstupenka v, String stav, String sprava, String dovod) {
        Map<String, Object> o = m("stav", stav);
        String html;
        if (v == null) {
            html = "<div><div class=\"siError\"><p>" + xml(sprava) + "</p></div></div>";
        } else {
            Projekcia p = projekcie.get(v.projekcia);
            o.put("vstupenka_id", v.id);
            o.put("projekcia_id", p.id);
            o.put("predstavenie", m("nazov", p.nazov, "datum", cas(p.zaciatok, "dd.MM."), "cas", cas(p.zaciatok, "HH:mm"),
                    "sala", p.salaUdaje.nazov, "rad", v.rad, "sedadlo", v.sedadlo));
            List<Object> historia = new ArrayList<>();
            for (Udaje.Kontrola k : v.historia)
                historia.add(m("datum_kontroly", cas(k.cas, "dd.MM.yyyy HH:mm:ss"), "uvadzac", k.uvadzac, "stav", k.stav));
            o.put("historia_kontroly", historia);
            o.put("zlavy", v.zlava == null ? List.of()
                    : List.of(m("nazov", v.zlava.nazov, "informacia_pre_uvadzaca", v.zlava.informacia)));
            o.put("doplnkovy_tovar", v.tovar == null ? List.of() : v.tovar);
            if (v.faktura != null) o.put("faktura_info", "Faktúra " + v.faktura.cislo + ", osôb: " + v.faktura.osob);
            o.put("kontrola_pri_vystupe_zo_saly", String.valueOf(p.kontrola_vystupu));
            o.put("pocet_divakov_v_sale", String.valueOf(pocet(p, true, true)));
            String farba = "ok".equals(stav) ? "green" : stav.startsWith("vstupenka_uz") || stav.startsWith("skontroluj") ? "purple" : "red";
            html = "<input type=\"hidden\" value=\"" + v.id + "\"/><div class=\"" + farba + "\"><div id=\"smileyInfo\"><p>"
                    + xml(sprava) + "</p></div></div>";
        }
        if (dovod != null) o.put("dovod_text", dovod);
        o.put("html", html);
        return o;
    }

    /** Povolenie, odopretie vstupu a výstup zo sály (vstupenka = id vstupenky). */
    Odpoved rozhodnutie(Poziadavka q, String akcia) {
        if (q.r == null) return neprihlaseny();
        if (!q.r.kto.uvadza) return TicketServer.json(403, m("stav", "bez_prav"));
        Vstupenka v = podlaId.get(q.p("vstupenka"));
        if (v == null) return TicketServer.json(404, m("stav", "nenajdena"));
        long teraz = System.currentTimeMillis();
        String meno = q.r.kto.meno, stav = q.p("stav");
        if (akcia.equals("povolit")) {
            pouzi(v, teraz, meno, stav == null ? "overená" : stav, meno);
        } else {
            if (akcia.equals("vystup")) v.vSale = false;
            v.historia.add(new Udaje.Kontrola(teraz, meno, stav != null ? stav
                    : akcia.equals("vystup") ? "výstup zo sály" : "vstup odoprený", meno));
        }
        return ok(m("stav", "ok"));
    }

    // ------------------------------------------------------------------ predstavenia

    /** Zaplatené vstupenky predstavenia: všetky, len prešlé, alebo len tie, čo sú teraz v sále. */
    private int pocet(Projekcia p, boolean preslo, boolean vSale) {
        int n = 0;
        for (Vstupenka v : s.d.vstupenky)
            if (v.projekcia.equals(p.id) && "zaplatena".equals(v.stav) && (!preslo || v.pouzita) && (!vSale || v.vSale)) n++;
        return n;
    }

    private String volba(Relacia r) {
        return volby.getOrDefault(r.kto.login, "vsetky");
    }

    /** Predstavenia v kinách, ktoré používateľ smie uvádzať a ktoré si zvolil. */
    private List<Projekcia> viditelne(Relacia r) {
        String volba = volba(r);
        List<Projekcia> l = new ArrayList<>();
        for (Projekcia p : projekcie.values())
            if (r.kto.kina.contains(p.salaUdaje.kino) && ("vsetky".equals(volba) || volba.equals(String.valueOf(p.salaUdaje.kino))))
                l.add(p);
        return l;
    }

    /**
     * ?typ=hromadny|samostatny: html zoznam predstavení (hromadny zruší zvolené predstavenie);
     * ?proj_id=X&typ=samostatny: zvolí predstavenie; bez parametrov: počty pre Pocitadlo a Prehlad.
     */
    Odpoved projekcie(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        Relacia r = q.r;
        if (q.p("proj_id") != null) {
            Projekcia p = projekcie.get(q.p("proj_id"));
            if (r.kto.uvadza && p != null && viditelne(r).contains(p)) r.projekcia = p.id;
            return ok(m("projekcia_id", r.projekcia == null ? "" : r.projekcia));
        }
        long teraz = System.currentTimeMillis();
        if (q.p("typ") != null) {
            if (!r.kto.uvadza) return ok(m("html", "Uzivatel nie je uvadzac.", "pocet_projekcii", "0", "projekcia_id", ""));
            if ("hromadny".equals(q.p("typ"))) r.projekcia = null;
            StringBuilder html = new StringBuilder();
            int n = 0;
            for (Projekcia p : viditelne(r)) {
                if (p.koniec <= teraz) continue;
                n++;
                html.append("<div class=\"riadok\"><div class=\"vline0\"></div><div class=\"datum\">").append(cas(p.zaciatok, "dd.MM."))
                        .append("</div><div class=\"hodina\">").append(cas(p.zaciatok, "HH:mm"))
                        .append("</div><div class=\"sala\">").append(xml(p.salaUdaje.nazov))
                        .append("</div><a class=\"snimka\" p=\"").append(p.id).append("\">").append(xml(p.nazov))
                        .append("</a><ul class=\"tvlastnosti\"><li>2D</li><li>").append(xml(p.jazyk)).append("</li><li>")
                        .append(xml(p.vek)).append("</li><li>").append(p.dlzka_min).append(" min</li><li>do</li><li>")
                        .append(cas(p.koniec, "HH:mm")).append("</li></ul><div class=\"vstupPocetDivakov\">")
                        .append(pocet(p, true, false)).append("</div></div>");
            }
            if (n == 0) html.append("<h2 style=\"padding:20px\">Na dnes nie sú ďalšie predstavenia</h2>");
            return ok(m("html", html.toString(), "pocet_projekcii", String.valueOf(n),
                    "projekcia_id", r.projekcia == null ? "" : r.projekcia));
        }
        if (!r.kto.uvadza) return ok(m("stav", "bez_prav", "sprava", "Používateľ nie je uvádzač."));
        List<Object> l = new ArrayList<>();
        for (Projekcia p : viditelne(r)) {
            int predane = pocet(p, false, false), preslo = pocet(p, true, false);
            l.add(m("id", p.id, "nazov_snimky", p.nazov, "sala_nazov", p.salaUdaje.nazov,
                    "zaciatok_projekcied2", cas(p.zaciatok, "dd.MM."), "zaciatok_projekcieh", cas(p.zaciatok, "HH:mm"),
                    "koniec_projekcieh2", cas(p.koniec, "HH:mm"), "pocet_chybajucich_divakov", predane - preslo,
                    "pocet_predanych", predane, "pocet_preslych", preslo,
                    "odohrane_predstavenie", p.koniec <= teraz ? 1 : 0,
                    "dopredaj", p.zaciatok <= teraz && teraz < p.koniec ? 1 : 0));
        }
        return ok(m("stav", "ok", "predstavenia", l));
    }

    // ------------------------------------------------------------------ režim bez spojenia

    /** Zoznam vstupeniek na kontrolu bez spojenia, pre zvolené kiná. */
    Odpoved zoznam(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        if (!q.r.kto.uvadza) return ok(m("stav", "bez_prav"));
        long teraz = System.currentTimeMillis();
        String volba = volba(q.r);
        List<Object> kina = new ArrayList<>();
        for (Integer k : q.r.kto.kina) if ("vsetky".equals(volba) || volba.equals(String.valueOf(k))) kina.add(k);
        List<Object> pr = new ArrayList<>(), v = new ArrayList<>(), n = new ArrayList<>();
        for (Projekcia p : viditelne(q.r)) {
            pr.add(m("id", p.id, "nazov", p.nazov, "datum", cas(p.zaciatok, "dd.MM."), "cas", cas(p.zaciatok, "HH:mm"),
                    "sala", p.salaUdaje.nazov));
            for (Vstupenka x : s.d.vstupenky) {
                if (!x.projekcia.equals(p.id)) continue;
                if (!"zaplatena".equals(x.stav)) {
                    n.add(m("k", x.kod, "x", "vratena".equals(x.stav) ? "s" : "n"));
                    continue;
                }
                Map<String, Object> z = m("k", x.kod, "i", x.id, "p", x.projekcia, "r", x.rad, "s", x.sedadlo,
                        "u", x.pouzita ? 1 : 0, "zk", x.zlava != null ? 1 : 0, "zn", x.zlava != null ? x.zlava.nazov : "");
                if (x.faktura != null) {
                    z.put("fc", x.faktura.cislo);
                    z.put("fp", x.faktura.osob);
                }
                v.add(z);
            }
        }
        return ok(m("stav", "ok", "platnost_do", (teraz + s.d.platnost_zoznamu_min * MINUTA) / 1000, "cas", teraz / 1000,
                "kina", kina, "projekcie", pr, "v", v, "n", n));
    }

    /** Dohnanie vstupov bez spojenia: zaznamy [{i,k,c,a}], a = vstup|povoleny|odoprety|vystup. */
    Odpoved dohnat(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        if (!q.r.kto.uvadza) return ok(m("stav", "bez_prav"));
        String zar = q.p("zariadenie") == null ? "?" : q.p("zariadenie"), meno = q.r.kto.meno;
        List<Object> vysledky = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(String.valueOf(q.p("zaznamy"))).getAsJsonArray()) {
            JsonObject z = e.getAsJsonObject();
            String i = text(z, "i"), k = text(z, "k"), a = text(z, "a");
            long cas = z.has("c") ? z.get("c").getAsLong() * 1000 : System.currentTimeMillis();
            Vstupenka v = !i.isEmpty() ? podlaId.get(i) : podlaKodu.get(k);
            Map<String, Object> r = m("v", "ok", "k", k.isEmpty() && v != null ? v.kod : k);
            if (!dohnane.add(i + "|" + k + "|" + cas + "|" + a + "|" + zar)) {
                r.put("v", "uz_zapisane");
            } else if (v == null) {
                r.put("v", "nenajdena");
            } else if (a.equals("vstup") || a.equals("povoleny")) {
                if (v.pouzita) {
                    r.put("v", "duplicita");
                    r.put("prvy_cas", v.prvyCas / 1000);
                    r.put("prvy_zariadenie", v.prvyZariadenie);
                    v.historia.add(new Udaje.Kontrola(cas, meno, "duplicitný vstup (bez spojenia)", zar));
                } else {
                    pouzi(v, cas, meno, "overená (bez spojenia)", zar);
                }
            } else if (a.equals("odoprety") || a.equals("vystup")) {
                if (a.equals("vystup")) v.vSale = false;
                v.historia.add(new Udaje.Kontrola(cas, meno, a.equals("vystup") ? "výstup zo sály" : "vstup odoprený", zar));
            } else {
                r.put("v", "zla_akcia");
            }
            vysledky.add(r);
        }
        return ok(m("stav", "ok", "vysledky", vysledky));
    }

    private static String text(JsonObject z, String kluc) {
        return z.has(kluc) && !z.get(kluc).isJsonNull() ? z.get(kluc).getAsString() : "";
    }

    /** Povolené prevádzky používateľa a jeho voľba; POST kino=vsetky|id ju zmení. */
    Odpoved prevadzky(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        String kino = q.p("kino");
        if (kino != null) {
            if (!kino.equals("vsetky") && !q.r.kto.kina.stream().anyMatch(id -> String.valueOf(id).equals(kino)))
                return ok(m("stav", "nepovolena", "sprava", "Túto prevádzku nemôžete uvádzať."));
            volby.put(q.r.kto.login, kino);
        }
        List<Object> povolene = new ArrayList<>();
        for (Udaje.Kino k : s.d.kina)
            if (q.r.kto.kina.contains(k.id)) povolene.add(m("id", k.id, "nazov", k.nazov));
        return ok(m("stav", "ok", "povolene", povolene, "volba", volba(q.r)));
    }

    // ------------------------------------------------------------------ mapa sály a hľadanie

    Odpoved mapa(Poziadavka q) {
        if (!q.uvadzac()) return ok(m("stav", "bez_prav"));
        Projekcia p = projekcie.get(q.p("projekcia"));
        if (p == null) return ok(m("stav", "nenajdena"));
        Map<String, String> miesta = new HashMap<>();
        for (String b : p.salaUdaje.blokovane) miesta.put(b, "blokovane");
        for (Vstupenka v : s.d.vstupenky) {
            if (!v.projekcia.equals(p.id) || "vratena".equals(v.stav)) continue;
            miesta.put(v.rad + "-" + v.sedadlo, "nezaplatena".equals(v.stav) ? "rezervovane" : v.pouzita ? "preslo" : "predane");
        }
        List<Object> rady = new ArrayList<>();
        for (int rad = 1; rad <= p.salaUdaje.rady.length; rad++) {
            List<Object> sedadla = new ArrayList<>();
            for (int sed = 1; sed <= p.salaUdaje.rady[rad - 1]; sed++)
                sedadla.add(m("s", String.valueOf(sed), "stav", miesta.getOrDefault(rad + "-" + sed, "volne")));
            rady.add(m("rad", String.valueOf(rad), "sedadla", sedadla));
        }
        return ok(m("stav", "ok", "projekcia", m("id", p.id, "nazov", p.nazov, "datum", cas(p.zaciatok, "dd.MM."),
                "cas", cas(p.zaciatok, "HH:mm"), "sala", p.salaUdaje.nazov), "rady", rady));
    }

    /** Hľadanie vstupenky podľa kódu alebo jeho časti (aspoň 4 číslice). */
    Odpoved hladat(Poziadavka q) {
        if (!q.uvadzac()) return ok(m("stav", "bez_prav"));
        String text = q.p("hladat") == null ? "" : q.p("hladat").trim();
        if (!text.matches("\\d{4,16}")) return ok(m("stav", "zly_vstup"));
        List<Object> vysledky = new ArrayList<>();
        for (Projekcia p : projekcie.values())
            for (Vstupenka v : s.d.vstupenky) {
                if (!v.projekcia.equals(p.id) || !v.kod.contains(text) || "nezaplatena".equals(v.stav)) continue;
                vysledky.add(m("kod", v.kod, "nazov", p.nazov, "datum", cas(p.zaciatok, "dd.MM."),
                        "cas", cas(p.zaciatok, "HH:mm"), "sala", p.salaUdaje.nazov, "rad", v.rad, "sedadlo", v.sedadlo,
                        "stav", "vratena".equals(v.stav) ? "vratena" : v.pouzita ? "preslo" : "nepreslo"));
            }
        return ok(m("stav", "ok", "vysledky", vysledky));
    }

    /** Text do XML: znaky mimo ASCII ako číselné odkazy, nech nezáleží na kódovaní klienta. */
    static String xml(String t) {
        StringBuilder o = new StringBuilder();
        for (char c : String.valueOf(t).toCharArray()) {
            if (c == '<') o.append("&lt;");
            else if (c == '>') o.append("&gt;");
            else if (c == '&') o.append("&amp;");
            else if (c == '"') o.append("&quot;");
            else if (c > 126) o.append("&#").append((int) c).append(';');
            else o.append(c);
        }
        return o.toString();
    }
}
