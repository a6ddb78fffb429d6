/*
 * Stand-in for the cinema's ticket server, which can't be had here: the data it holds. Gson reads
 * stubs/server/data.json into these classes (users, venues, halls, screenings with times relative
 * to the server's start, tickets, gift cards, activation amounts, registration codes and the newest
 * app version); the fields below the data ones are the state the server changes while it runs.
 */
package sk.beltaro.stub.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class Udaje {

    int vstup_pred_min, platnost_zoznamu_min, hlasenia_od;
    List<Pouzivatel> pouzivatelia;
    List<Kino> kina;
    List<Sala> saly;
    List<Projekcia> projekcie;
    List<Vstupenka> vstupenky;
    List<Karta> karty;
    Aktivacia aktivacia;
    List<KodRegistracie> registracne_kody;
    Verzia verzia;

    static class Pouzivatel {
        String login, heslo, meno;
        boolean uvadza;
        List<Integer> kina;
    }

    static class Kino {
        int id;
        String nazov;
    }

    static class Sala {
        int id, kino;
        String nazov;
        int[] rady;
        List<String> blokovane;
    }

    static class Projekcia {
        String id, nazov, jazyk, vek;
        int sala, zaciatok_min, dlzka_min;
        boolean kontrola_vystupu;
        // vypočítané pri štarte servera
        transient long zaciatok, koniec;
        transient Sala salaUdaje;
    }

    static class Vstupenka {
        String id, kod, projekcia, rad, sedadlo;
        String stav = "zaplatena"; // zaplatena | vratena | nezaplatena
        Integer pouzita_min;
        String pouzil;
        Zlava zlava;
        List<Tovar> tovar;
        Faktura faktura;
        // stav počas behu
        transient boolean pouzita, vSale;
        transient long prvyCas;
        transient String prvyZariadenie;
        transient List<Kontrola> historia = new ArrayList<>();
    }

    static class Zlava {
        String nazov, informacia;
    }

    static class Tovar {
        String kod, nazov, merna_jednotka, mnozstvo, popis;
    }

    static class Faktura {
        String cislo;
        int osob;
    }

    /** Záznam histórie kontroly vstupenky. */
    static class Kontrola {
        long cas;
        String uvadzac, stav, zariadenie;

        Kontrola(long cas, String uvadzac, String stav, String zariadenie) {
            this.cas = cas;
            this.uvadzac = uvadzac;
            this.stav = stav;
            this.zariadenie = zariadenie;
        }
    }

    static class Karta {
        String cislo, druh, stav, jednotka, zostatok, peniaze, kredit, cerpanie;
        String platnost_do, aktivacia, prevadzka, klient;
        boolean pin, testovacia, ukazkova;
    }

    static class Aktivacia {
        double min, max;
        List<String> sumy;
        List<Bonus> bonus;
    }

    static class Bonus {
        double od, percent;
    }

    static class KodRegistracie {
        String kod;
        boolean opakovane;
        transient boolean pouzity;
    }

    static class Verzia {
        int kod;
        String nazov, adresa;
    }

    static Udaje nacitaj(Path subor) throws IOException {
        return new Gson().fromJson(Files.readString(subor, StandardCharsets.UTF_8), Udaje.class);
    }
}
