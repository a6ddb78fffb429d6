/*
 * Stand-in for the cinema's ticket server, which can't be had here: gift cards. ajax_karta_info
 * answers a card as DK and KartaVysledok read it; ajax_karta_aktivuj does what DK.aktivacia and
 * DK.reset ask (akcia moznosti | bonus | aktivuj | reset) with the error states DK.aktChyba knows.
 * An activated test card keeps its new state until a reset (demo cards only) or a restart.
 */
package sk.beltaro.stub.server;

import static sk.beltaro.stub.server.TicketServer.m;
import static sk.beltaro.stub.server.TicketServer.neprihlaseny;
import static sk.beltaro.stub.server.TicketServer.ok;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sk.beltaro.stub.server.TicketServer.Odpoved;
import sk.beltaro.stub.server.TicketServer.Poziadavka;
import sk.beltaro.stub.server.Udaje.Karta;

class Karty {

    private static final Map<String, String> TEXTY = Map.of(
            "aktivna", "Aktívna", "neaktivovana", "Neaktivovaná", "blokovana", "Blokovaná");

    private final TicketServer s;
    /** Pôvodný stav kariet zo súboru, na reset ukážkovej karty. */
    private final Map<String, String> povodne = new HashMap<>();

    Karty(TicketServer s) {
        this.s = s;
        for (Karta k : s.d.karty) povodne.put(k.cislo, TicketServer.GSON.toJson(k));
    }

    private Karta karta(String cislo) {
        for (Karta k : s.d.karty) if (k.cislo.equals(cislo)) return k;
        return null;
    }

    Odpoved info(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        String cislo = q.p("cislo") == null ? "" : q.p("cislo");
        if (!cislo.matches("\\d{8,16}")) return ok(m("stav", "zly_vstup"));
        Karta k = karta(cislo);
        if (k == null) return ok(m("stav", "nenajdena"));
        if ("iny".equals(k.klient)) return ok(m("stav", "iny_klient"));
        boolean plati = "aktivna".equals(k.stav)
                && (k.platnost_do == null || !LocalDate.parse(k.platnost_do).isBefore(LocalDate.now()));
        Map<String, Object> o = m("cislo", k.cislo, "druh", k.druh, "stav", k.stav, "stav_text", TEXTY.get(k.stav),
                "plati", plati, "jednotka", k.jednotka);
        if (k.peniaze != null) {
            o.put("zostatok", suma(Double.parseDouble(k.peniaze) + Double.parseDouble(k.kredit)));
            o.put("peniaze", k.peniaze);
            o.put("kredit", k.kredit);
            o.put("cerpanie", k.cerpanie);
        } else if (k.zostatok != null) {
            o.put("zostatok", k.zostatok);
        }
        o.put("pin", k.pin ? "nastaveny" : "nenastaveny");
        o.put("platnost_do", k.platnost_do);
        o.put("aktivacia", k.aktivacia);
        o.put("prevadzka", k.prevadzka);
        return ok(m("stav", "ok", "karta", o));
    }

    /** akcia=moznosti|bonus|aktivuj|reset, cislo (+ suma, pin, pin2). */
    Odpoved aktivuj(Poziadavka q) {
        if (q.r == null) return neprihlaseny();
        Karta k = karta(q.p("cislo"));
        String akcia = String.valueOf(q.p("akcia"));
        if (k == null || "iny".equals(k.klient)) return ok(m("stav", "nenajdena"));
        if (!q.r.kto.uvadza) return ok(m("stav", "opravnenie"));
        if (akcia.equals("reset")) {
            if (!k.ukazkova) return ok(m("stav", "nie_reset_karta"));
            s.d.karty.set(s.d.karty.indexOf(k), TicketServer.GSON.fromJson(povodne.get(k.cislo), Karta.class));
            return ok(m("stav", "ok"));
        }
        if (!"neaktivovana".equals(k.stav)) return ok(m("stav", "nie_neaktivna"));
        if (akcia.equals("moznosti")) {
            List<Object> sumy = new ArrayList<>();
            for (String suma : s.d.aktivacia.sumy) sumy.add(m("suma", suma, "bonus", suma(bonus(Double.parseDouble(suma)))));
            return ok(m("stav", "ok", "testovaci", k.testovacia, "ma_pin", k.pin, "druh", k.druh,
                    "cerpanie", k.cerpanie, "sumy", sumy));
        }
        double suma;
        try {
            suma = Double.parseDouble(q.p("suma"));
        } catch (RuntimeException e) {
            suma = -1;
        }
        if (suma < s.d.aktivacia.min || suma > s.d.aktivacia.max) return ok(m("stav", "zla_suma"));
        String bonus = suma(bonus(suma));
        if (akcia.equals("bonus")) return ok(m("stav", "ok", "suma", suma(suma), "bonus", bonus));
        if (!akcia.equals("aktivuj")) return ok(m("stav", "zla_akcia"));
        if (!k.testovacia) return ok(m("stav", "nie_testovaci"));
        if (k.pin) return ok(m("stav", "ma_pin"));
        String pin = String.valueOf(q.p("pin"));
        if (!pin.matches("\\d{4,6}")) return ok(m("stav", "pin_tvar"));
        if (!pin.equals(q.p("pin2"))) return ok(m("stav", "pin_nezhoda"));
        k.stav = "aktivna";
        k.pin = true;
        k.peniaze = suma(suma);
        k.kredit = bonus;
        k.aktivacia = LocalDate.now().toString();
        k.platnost_do = LocalDate.now().plusYears(1).toString();
        k.prevadzka = s.d.kina.stream().filter(x -> q.r.kto.kina.contains(x.id)).findFirst().map(x -> x.nazov).orElse(null);
        return ok(m("stav", "ok", "suma", k.peniaze, "bonus", bonus));
    }

    /** Bonus podľa najvyššieho pravidla, do ktorého suma patrí. */
    private double bonus(double suma) {
        double percent = 0;
        for (Udaje.Bonus b : s.d.aktivacia.bonus) if (suma >= b.od) percent = Math.max(percent, b.percent);
        return Math.round(suma * percent) / 100.0;
    }

    private static String suma(double x) {
        return String.format(Locale.ROOT, "%.2f", x);
    }
}
