package sk.beltaro.pipboy;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int allowedBy = 2130903081;
        public static final int dateTime = 2130903145;
        public static final int discount = 2130903150;
        public static final int errorText = 2130903173;
        public static final int goods = 2130903190;
        public static final int infoCount = 2130903204;
        public static final int infoType = 2130903205;
        public static final int scannerConnected = 2130903261;
        public static final int thisShowGlasses = 2130903306;
        public static final int thisShowName = 2130903307;
        public static final int thisShowTimeAndPlace = 2130903308;
        public static final int ticketShowName = 2130903315;
        public static final int ticketShowTimeAndPlace = 2130903316;

        private attr() {
        }
    }

    public static final class color {
        public static final int BUTTON_blue_bg = 2131034112;
        public static final int BUTTON_blue_bg_clicked = 2131034113;
        public static final int BUTTON_brown_bg = 2131034114;
        public static final int BUTTON_brown_bg_clicked = 2131034115;
        public static final int BUTTON_green_bg = 2131034116;
        public static final int BUTTON_green_bg_clicked = 2131034117;
        public static final int BUTTON_purple_bg = 2131034118;
        public static final int BUTTON_purple_bg_clicked = 2131034119;
        public static final int BUTTON_text_keyboard = 2131034120;
        public static final int TEXT_black = 2131034121;
        public static final int TICKET_twScannerConnected = 2131034122;
        public static final int TICKET_twScannerNotConnected = 2131034123;
        public static final int _buttonBlack = 2131034124;
        public static final int _loginTexts = 2131034125;
        public static final int znacka = 2131034224;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099729;
        public static final int activity_vertical_margin = 2131099730;
        public static final int keyboard_button_height = 2131099747;
        public static final int keyboard_land_button_height = 2131099748;
        public static final int text_keyboard_button_height = 2131099764;
        public static final int text_keyboard_text = 2131099765;
        public static final int top_bar_padding = 2131099774;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int animation_rotate = 2131165263;
        public static final int back = 2131165264;
        public static final int bg_btn_back = 2131165265;
        public static final int bg_btn_biele = 2131165266;
        public static final int bg_btn_blue = 2131165267;
        public static final int bg_btn_brown = 2131165268;
        public static final int bg_btn_close = 2131165269;
        public static final int bg_btn_green = 2131165270;
        public static final int bg_btn_info = 2131165271;
        public static final int bg_btn_logout = 2131165272;
        public static final int bg_btn_prihlasit = 2131165273;
        public static final int bg_btn_purple = 2131165274;
        public static final int bg_btn_settings = 2131165275;
        public static final int bg_btn_text_keyboard = 2131165276;
        public static final int bg_meno = 2131165277;
        public static final int ic_baterka = 2131165307;
        public static final int ic_dk = 2131165308;
        public static final int ic_domov = 2131165309;
        public static final int ic_historia = 2131165310;
        public static final int ic_hladat = 2131165311;
        public static final int ic_kontrola_vstupeniek = 2131165312;
        public static final int ic_mapa = 2131165313;
        public static final int ic_nahlasit = 2131165314;
        public static final int ic_nastavenia = 2131165315;
        public static final int ic_prehlad = 2131165316;
        public static final int ic_skenovat = 2131165317;
        public static final int ic_spat = 2131165318;
        public static final int icon_stat_multi = 2131165319;
        public static final int icon_stat_single = 2131165320;
        public static final int ikona_popredie = 2131165321;
        public static final int login_b_background = 2131165322;
        public static final int stav_ok = 2131165335;
        public static final int stav_pozor = 2131165336;
        public static final int stav_zla = 2131165337;
        public static final int top_bar_color = 2131165341;
        public static final int tw_pozadie = 2131165342;

        private drawable() {
        }
    }

    public static final class id {
        public static final int BUTTON_enterTicketNumber = 2131230721;
        public static final int BUTTON_kamera = 2131230722;
        public static final int ENTRANCE_twAllowedBy = 2131230724;
        public static final int ENTRANCE_twDateTime = 2131230725;
        public static final int INFOBOX_llItems = 2131230727;
        public static final int KEY_b0 = 2131230728;
        public static final int KEY_b1 = 2131230729;
        public static final int KEY_b2 = 2131230730;
        public static final int KEY_b3 = 2131230731;
        public static final int KEY_b4 = 2131230732;
        public static final int KEY_b5 = 2131230733;
        public static final int KEY_b6 = 2131230734;
        public static final int KEY_b7 = 2131230735;
        public static final int KEY_b8 = 2131230736;
        public static final int KEY_b9 = 2131230737;
        public static final int KEY_bClear = 2131230738;
        public static final int KEY_bOk = 2131230739;
        public static final int KEY_bRemove = 2131230740;
        public static final int KEY_etNumber = 2131230741;
        public static final int LIST_bSelectMulti = 2131230742;
        public static final int SHOW_LIST_twDateTime = 2131230745;
        public static final int SHOW_LIST_twPlace = 2131230746;
        public static final int SHOW_LIST_twShowName = 2131230747;
        public static final int TICKET_CHECK_bAllowEntrance = 2131230749;
        public static final int TICKET_CHECK_bAllowExit = 2131230750;
        public static final int TICKET_CHECK_bDenieEntrance = 2131230751;
        public static final int TICKET_CHECK_bEntrance = 2131230752;
        public static final int TICKET_ERR_RIGHT_twShowName = 2131230753;
        public static final int TICKET_ERR_RIGHT_twShowTimeAndPlace = 2131230754;
        public static final int TICKET_bCloseInfobox = 2131230755;
        public static final int TICKET_bDomov = 2131230756;
        public static final int TICKET_bInfo = 2131230757;
        public static final int TICKET_bLogout = 2131230758;
        public static final int TICKET_bMode = 2131230759;
        public static final int TICKET_bunkaBaterka = 2131230760;
        public static final int TICKET_bunkaDomov = 2131230761;
        public static final int TICKET_bunkaLogout = 2131230762;
        public static final int TICKET_bunkaMode = 2131230763;
        public static final int TICKET_bunkaPocet = 2131230764;
        public static final int TICKET_bunkaSpat = 2131230765;
        public static final int TICKET_iStatus = 2131230766;
        public static final int TICKET_ikony = 2131230767;
        public static final int TICKET_ivBaterka = 2131230768;
        public static final int TICKET_lista = 2131230769;
        public static final int TICKET_twAdditionalGoods = 2131230770;
        public static final int TICKET_twBaterka = 2131230771;
        public static final int TICKET_twDiscount = 2131230772;
        public static final int TICKET_twHeader = 2131230773;
        public static final int TICKET_twInfo = 2131230774;
        public static final int TICKET_twPocet = 2131230775;
        public static final int TICKET_twPocetPopis = 2131230776;
        public static final int TICKET_twScannerState = 2131230777;
        public static final int TICKET_twShowName = 2131230778;
        public static final int TICKET_twShowPlace = 2131230779;
        public static final int TICKET_twShowTime = 2131230780;
        public static final int TICKET_twTicketNumber = 2131230781;
        public static final int VIEW_iwScannerState = 2131230782;
        public static final int VIEW_twScannerState = 2131230783;
        public static final int _b1 = 2131230784;
        public static final int _b10 = 2131230785;
        public static final int _b11 = 2131230786;
        public static final int _b12 = 2131230787;
        public static final int _b13 = 2131230788;
        public static final int _b14 = 2131230789;
        public static final int _b15 = 2131230790;
        public static final int _b16 = 2131230791;
        public static final int _b17 = 2131230792;
        public static final int _b18 = 2131230793;
        public static final int _b19 = 2131230794;
        public static final int _b2 = 2131230795;
        public static final int _b20 = 2131230796;
        public static final int _b21 = 2131230797;
        public static final int _b22 = 2131230798;
        public static final int _b23 = 2131230799;
        public static final int _b24 = 2131230800;
        public static final int _b25 = 2131230801;
        public static final int _b26 = 2131230802;
        public static final int _b27 = 2131230803;
        public static final int _b28 = 2131230804;
        public static final int _b29 = 2131230805;
        public static final int _b3 = 2131230806;
        public static final int _b30 = 2131230807;
        public static final int _b31 = 2131230808;
        public static final int _b32 = 2131230809;
        public static final int _b33 = 2131230810;
        public static final int _b34 = 2131230811;
        public static final int _b35 = 2131230812;
        public static final int _b36 = 2131230813;
        public static final int _b37 = 2131230814;
        public static final int _b38 = 2131230815;
        public static final int _b39 = 2131230816;
        public static final int _b4 = 2131230817;
        public static final int _b40 = 2131230818;
        public static final int _b41 = 2131230819;
        public static final int _b5 = 2131230820;
        public static final int _b6 = 2131230821;
        public static final int _b7 = 2131230822;
        public static final int _b8 = 2131230823;
        public static final int _b9 = 2131230824;
        public static final int _bBackSpace = 2131230825;
        public static final int _bClear = 2131230826;
        public static final int _bEnter = 2131230827;
        public static final int _bShift = 2131230828;
        public static final int _bSpace = 2131230829;
        public static final int _bSpecialChars = 2131230830;
        public static final int _bTextEditBack = 2131230831;
        public static final int _bTextEditOk = 2131230832;
        public static final int _eText = 2131230833;
        public static final int _keyboard = 2131230834;
        public static final int action_settings = 2131230884;
        public static final int additional = 2131230889;
        public static final int discount = 2131230915;
        public static final int dk_bOverit = 2131230916;
        public static final int dk_bPrepnut = 2131230917;
        public static final int dk_bSkenovat = 2131230918;
        public static final int dk_cislo = 2131230919;
        public static final int dk_karta = 2131230920;
        public static final int dk_twStav = 2131230921;
        public static final int domov_dk = 2131230922;
        public static final int domov_kontrola = 2131230923;
        public static final int domov_mriezka = 2131230924;
        public static final int domov_nahlasit = 2131230925;
        public static final int domov_oAplikacii = 2131230926;
        public static final int domov_sukromie = 2131230927;
        public static final int domov_twMeno = 2131230928;
        public static final int domov_twZoznam = 2131230929;
        public static final int email_login_form = 2131230931;
        public static final int hist_bVymazat = 2131230944;
        public static final int hist_hladaj = 2131230945;
        public static final int hist_twPrazdna = 2131230946;
        public static final int hist_zoznam = 2131230947;
        public static final int hlad_bHladat = 2131230948;
        public static final int hlad_text = 2131230949;
        public static final int hlad_twStav = 2131230950;
        public static final int hlad_zoznam = 2131230951;
        public static final int imageView = 2131230959;
        public static final int initial = 2131230961;
        public static final int keyboardTable = 2131230963;
        public static final int kmenu_historia = 2131230964;
        public static final int kmenu_hladat = 2131230965;
        public static final int kmenu_mapa = 2131230966;
        public static final int kmenu_mriezka = 2131230967;
        public static final int kmenu_nahlasit = 2131230968;
        public static final int kmenu_nastavenia = 2131230969;
        public static final int kmenu_prehlad = 2131230970;
        public static final int kmenu_skenovat = 2131230971;
        public static final int kmenu_twZoznam = 2131230972;
        public static final int listView = 2131230977;
        public static final int lista = 2131230979;
        public static final int lista_bunkaDomov = 2131230980;
        public static final int lista_bunkaOdhlasit = 2131230981;
        public static final int lista_bunkaSpat = 2131230982;
        public static final int lista_nadpis = 2131230983;
        public static final int login_bEditEmail = 2131230984;
        public static final int login_bEditPassword = 2131230985;
        public static final int login_bOdtlacok = 2131230986;
        public static final int login_bSignIn = 2131230987;
        public static final int login_eEmail = 2131230988;
        public static final int login_ePassword = 2131230989;
        public static final int login_form = 2131230990;
        public static final int login_iwLogo = 2131230991;
        public static final int login_posledni = 2131230992;
        public static final int mainLayout = 2131230993;
        public static final int mapa_legenda = 2131230994;
        public static final int mapa_nazvyRadov = 2131230995;
        public static final int mapa_rady = 2131230996;
        public static final int mapa_twNazov = 2131230997;
        public static final int mapa_twStav = 2131230998;
        public static final int nahl_bOdoslat = 2131231002;
        public static final int nahl_dennik = 2131231003;
        public static final int nahl_text = 2131231004;
        public static final int nahl_twStav = 2131231005;
        public static final int nast_zoznam = 2131231006;
        public static final int oapl_bCoNove = 2131231013;
        public static final int oapl_bGdpr = 2131231014;
        public static final int oapl_bNapisat = 2131231015;
        public static final int oapl_bSukromie = 2131231016;
        public static final int oapl_bWeb = 2131231017;
        public static final int oapl_twVerzia = 2131231018;
        public static final int preh_bObnovit = 2131231023;
        public static final int preh_twStav = 2131231024;
        public static final int preh_zoznam = 2131231025;
        public static final int scrollView2 = 2131231036;
        public static final int textView2 = 2131231079;
        public static final int viewMain = 2131231090;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_dk = 2131427356;
        public static final int activity_domov = 2131427357;
        public static final int activity_historia = 2131427358;
        public static final int activity_hladat = 2131427359;
        public static final int activity_infobox = 2131427360;
        public static final int activity_keyboard_numerical = 2131427361;
        public static final int activity_kontrola = 2131427362;
        public static final int activity_list = 2131427363;
        public static final int activity_login = 2131427364;
        public static final int activity_mapa = 2131427365;
        public static final int activity_nahlasit = 2131427366;
        public static final int activity_nastavenia = 2131427367;
        public static final int activity_o_aplikacii = 2131427368;
        public static final int activity_prehlad = 2131427369;
        public static final int activity_text_editor = 2131427370;
        public static final int activity_vstupenka = 2131427371;
        public static final int button_enter_next_ticket_number = 2131427372;
        public static final int button_enter_ticket_number = 2131427373;
        public static final int lista = 2131427375;
        public static final int movie_list_view_item = 2131427376;
        public static final int text_keyboard = 2131427387;
        public static final int top_bar_multi = 2131427388;
        public static final int top_bar_single = 2131427389;
        public static final int view_infobox_item = 2131427390;
        public static final int view_scanner_state = 2131427391;
        public static final int view_show_list_item = 2131427392;
        public static final int view_ticket_exit_ok = 2131427393;
        public static final int view_ticket_multi_check = 2131427394;
        public static final int view_ticket_multi_err = 2131427395;
        public static final int view_ticket_multi_ok = 2131427396;
        public static final int view_ticket_multi_ok_discount = 2131427397;
        public static final int view_ticket_multi_ok_glasses = 2131427398;
        public static final int view_ticket_single_check = 2131427399;
        public static final int view_ticket_single_err = 2131427400;
        public static final int view_ticket_single_ok = 2131427401;
        public static final int view_ticket_single_ok_discount = 2131427402;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_list = 2131492864;
        public static final int menu_login = 2131492865;
        public static final int menu_vstupenka = 2131492866;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int back = 2131558400;
        public static final int back_ = 2131558401;
        public static final int close = 2131558402;
        public static final int close_ = 2131558403;
        public static final int code_err = 2131558404;
        public static final int code_ok = 2131558405;
        public static final int ic_launcher = 2131558406;
        public static final int icon_logout = 2131558407;
        public static final int icon_logout_ = 2131558408;
        public static final int icon_settings = 2131558409;
        public static final int icon_settings_ = 2131558410;
        public static final int icon_stat_multi = 2131558411;
        public static final int icon_stat_single = 2131558412;
        public static final int info = 2131558413;
        public static final int info_ = 2131558414;
        public static final int login_bg = 2131558415;
        public static final int logo = 2131558416;
        public static final int logo_login = 2131558417;
        public static final int person = 2131558418;
        public static final int scanner_err = 2131558419;
        public static final int scanner_ok = 2131558420;
        public static final int stat_add = 2131558421;
        public static final int stat_check = 2131558422;
        public static final int stat_err = 2131558423;
        public static final int stat_ok = 2131558424;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int beep13 = 2131623936;
        public static final int old_phone = 2131623937;
        public static final int tug_boat_horn = 2131623938;

        private raw() {
        }
    }

    public static final class string {
        public static final int AKT_aktualizovat = 2131689472;
        public static final int AKT_chyba = 2131689473;
        public static final int AKT_nadpis = 2131689474;
        public static final int AKT_neskor = 2131689475;
        public static final int AKT_otvorit = 2131689476;
        public static final int AKT_povolenie = 2131689477;
        public static final int AKT_stahujem = 2131689478;
        public static final int AKT_text = 2131689479;
        public static final int ANS_NO = 2131689480;
        public static final int ANS_YES = 2131689481;
        public static final int CITACKA_bluetooth = 2131689482;
        public static final int CITACKA_cakajte = 2131689483;
        public static final int CITACKA_dalej = 2131689484;
        public static final int CITACKA_hladam = 2131689485;
        public static final int CITACKA_hotovo = 2131689486;
        public static final int CITACKA_krok1 = 2131689487;
        public static final int CITACKA_krok2 = 2131689488;
        public static final int CITACKA_navod1 = 2131689489;
        public static final int CITACKA_nepripojena = 2131689490;
        public static final int CITACKA_parujem = 2131689491;
        public static final int CITACKA_povolenie = 2131689492;
        public static final int CITACKA_pripojit = 2131689493;
        public static final int CITACKA_skenujte = 2131689494;
        public static final int CITACKA_sparovana = 2131689495;
        public static final int CITACKA_zabudnut = 2131689496;
        public static final int CITACKA_zlyhalo = 2131689497;
        public static final int CITACKA_znova = 2131689498;
        public static final int CITACKA_zrusit = 2131689499;
        public static final int CONOVE_nadpis = 2131689500;
        public static final int CONOVE_odkaz = 2131689501;
        public static final int CONOVE_v201 = 2131689502;
        public static final int CONOVE_v202 = 2131689503;
        public static final int CONOVE_v204 = 2131689504;
        public static final int CONOVE_v205 = 2131689505;
        public static final int CONOVE_verzia = 2131689506;
        public static final int CORE_msg_ErrorCanNotConnectToServer = 2131689507;
        public static final int CORE_msg_ErrorNoCheckTaker = 2131689508;
        public static final int CORE_msg_ErrorUnknown = 2131689509;
        public static final int CORE_msg_MaxTicketNumberLength = 2131689510;
        public static final int DK_akt_ano = 2131689511;
        public static final int DK_akt_chyba = 2131689512;
        public static final int DK_akt_ma_pin = 2131689513;
        public static final int DK_akt_nadpis = 2131689514;
        public static final int DK_akt_nie = 2131689515;
        public static final int DK_akt_nie_neaktivna = 2131689516;
        public static final int DK_akt_nie_testovaci = 2131689517;
        public static final int DK_akt_ok = 2131689518;
        public static final int DK_akt_opravnenie = 2131689519;
        public static final int DK_akt_otazka = 2131689520;
        public static final int DK_akt_pin = 2131689521;
        public static final int DK_akt_pin2 = 2131689522;
        public static final int DK_akt_pin_nezhoda = 2131689523;
        public static final int DK_akt_potvrdit = 2131689524;
        public static final int DK_akt_tlacidlo = 2131689525;
        public static final int DK_akt_virtualne = 2131689526;
        public static final int DK_akt_vlastna = 2131689527;
        public static final int DK_akt_vyber_sumu = 2131689528;
        public static final int DK_akt_ziadne_sumy = 2131689529;
        public static final int DK_akt_zla_suma = 2131689530;
        public static final int DK_akt_zvolene = 2131689531;
        public static final int DK_aktivacia = 2131689532;
        public static final int DK_aktivovat = 2131689533;
        public static final int DK_bez_spojenia = 2131689534;
        public static final int DK_body = 2131689535;
        public static final int DK_cerpanie_kredit = 2131689536;
        public static final int DK_cerpanie_peniaze = 2131689537;
        public static final int DK_chyba = 2131689538;
        public static final int DK_cislo = 2131689539;
        public static final int DK_druh = 2131689540;
        public static final int DK_hint = 2131689541;
        public static final int DK_iny_klient = 2131689542;
        public static final int DK_kredit = 2131689543;
        public static final int DK_nadpis = 2131689544;
        public static final int DK_nenajdena = 2131689545;
        public static final int DK_neobmedzene = 2131689546;
        public static final int DK_overit = 2131689547;
        public static final int DK_peniaze = 2131689548;
        public static final int DK_pin = 2131689549;
        public static final int DK_pin_nastaveny = 2131689550;
        public static final int DK_pin_nenastaveny = 2131689551;
        public static final int DK_pin_tvar = 2131689552;
        public static final int DK_platnost = 2131689553;
        public static final int DK_po_platnosti = 2131689554;
        public static final int DK_prevadzka = 2131689555;
        public static final int DK_reset_ano = 2131689556;
        public static final int DK_reset_nie = 2131689557;
        public static final int DK_reset_ok = 2131689558;
        public static final int DK_reset_otazka = 2131689559;
        public static final int DK_skenovat = 2131689560;
        public static final int DK_ticket = 2131689561;
        public static final int DK_vysvetlenie = 2131689562;
        public static final int DK_zly_vstup = 2131689563;
        public static final int DK_zostatok = 2131689564;
        public static final int DOMOV_dk = 2131689565;
        public static final int DOMOV_kontrola = 2131689566;
        public static final int DOMOV_nadpis = 2131689567;
        public static final int DOMOV_prihlaseny = 2131689568;
        public static final int HESLO_skry = 2131689569;
        public static final int HESLO_ukaz = 2131689570;
        public static final int HIST_hladaj = 2131689571;
        public static final int HIST_nadpis = 2131689572;
        public static final int HIST_nic = 2131689573;
        public static final int HIST_povoleny = 2131689574;
        public static final int HIST_prazdna = 2131689575;
        public static final int HIST_vymazat = 2131689576;
        public static final int HIST_vymazat_otazka = 2131689577;
        public static final int HIST_vystup = 2131689578;
        public static final int HIST_zakazany = 2131689579;
        public static final int HLAD_bez_prav = 2131689580;
        public static final int HLAD_hint = 2131689581;
        public static final int HLAD_hladat = 2131689582;
        public static final int HLAD_miesto = 2131689583;
        public static final int HLAD_nadpis = 2131689584;
        public static final int HLAD_najdene = 2131689585;
        public static final int HLAD_nepreslo = 2131689586;
        public static final int HLAD_nic = 2131689587;
        public static final int HLAD_overit = 2131689588;
        public static final int HLAD_preslo = 2131689589;
        public static final int HLAD_vratena = 2131689590;
        public static final int HLAD_vysvetlenie = 2131689591;
        public static final int HLAD_zly_vstup = 2131689592;
        public static final int KAMERA_baterka_vyp = 2131689593;
        public static final int KAMERA_baterka_zap = 2131689594;
        public static final int KAMERA_bezCisla = 2131689595;
        public static final int KAMERA_celna = 2131689596;
        public static final int KAMERA_chyba = 2131689597;
        public static final int KAMERA_darcekova = 2131689598;
        public static final int KAMERA_navod = 2131689599;
        public static final int KAMERA_neuplny = 2131689600;
        public static final int KAMERA_prepnut = 2131689601;
        public static final int KAMERA_skenovat = 2131689602;
        public static final int KAMERA_spodna = 2131689603;
        public static final int KAMERA_tlacidlo = 2131689604;
        public static final int KAMERA_zavriet = 2131689605;
        public static final int KARTA_detail = 2131689606;
        public static final int KARTA_nadpis = 2131689607;
        public static final int KARTA_nie = 2131689608;
        public static final int KEY_NUMBERS_bDone = 2131689609;
        public static final int KEY_NUMBERS_bDoneLand = 2131689610;
        public static final int KMENU_historia = 2131689611;
        public static final int KMENU_hladat = 2131689612;
        public static final int KMENU_mapa = 2131689613;
        public static final int KMENU_nahlasit = 2131689614;
        public static final int KMENU_nastavenia = 2131689615;
        public static final int KMENU_prehlad = 2131689616;
        public static final int KMENU_skenovat = 2131689617;
        public static final int LISTA_baterka = 2131689618;
        public static final int LISTA_domov = 2131689619;
        public static final int LISTA_odhlasit = 2131689620;
        public static final int LISTA_predstavenia = 2131689621;
        public static final int LISTA_preslo = 2131689622;
        public static final int LISTA_spat = 2131689623;
        public static final int LOGIN_bSignIn = 2131689624;
        public static final int LOGIN_msg_enter_login = 2131689625;
        public static final int LOGIN_msg_enter_password = 2131689626;
        public static final int LOGIN_msg_error_invalid_email = 2131689627;
        public static final int LOGIN_msg_error_invalid_password = 2131689628;
        public static final int LOGIN_msg_password_short = 2131689629;
        public static final int MAPA_blok = 2131689630;
        public static final int MAPA_chyba = 2131689631;
        public static final int MAPA_nadpis = 2131689632;
        public static final int MAPA_preslo = 2131689633;
        public static final int MAPA_rezerv = 2131689634;
        public static final int MAPA_suhrn = 2131689635;
        public static final int MAPA_volne = 2131689636;
        public static final int MAPA_vyber = 2131689637;
        public static final int NAHL_caka = 2131689638;
        public static final int NAHL_chyba = 2131689639;
        public static final int NAHL_hint = 2131689640;
        public static final int NAHL_nadpis = 2131689641;
        public static final int NAHL_odoslane = 2131689642;
        public static final int NAHL_odoslat = 2131689643;
        public static final int NAHL_posielam = 2131689644;
        public static final int NAHL_prazdne = 2131689645;
        public static final int NAHL_pripojit = 2131689646;
        public static final int NAHL_ulozene = 2131689647;
        public static final int NAHL_vysvetlenie = 2131689648;
        public static final int NAST_auto_vyber = 2131689649;
        public static final int NAST_auto_vyber_popis = 2131689650;
        public static final int NAST_baterka = 2131689651;
        public static final int NAST_baterka_popis = 2131689652;
        public static final int NAST_kamera = 2131689653;
        public static final int NAST_kamera_popis = 2131689654;
        public static final int NAST_nadpis = 2131689655;
        public static final int NAST_nazov = 2131689656;
        public static final int NAST_nazov_hint = 2131689657;
        public static final int NAST_nazov_popis = 2131689658;
        public static final int NAST_odhlasenie = 2131689659;
        public static final int NAST_odhlasenie_popis = 2131689660;
        public static final int NAST_predna = 2131689661;
        public static final int NAST_predna_popis = 2131689662;
        public static final int NAST_tmavy = 2131689663;
        public static final int NAST_tmavy_popis = 2131689664;
        public static final int NAST_upozornenie = 2131689665;
        public static final int NAST_upozornenie_popis = 2131689666;
        public static final int NAST_vibracie = 2131689667;
        public static final int NAST_vibracie_popis = 2131689668;
        public static final int NAST_zvuk = 2131689669;
        public static final int NAST_zvuk_popis = 2131689670;
        public static final int NEC_odhlasene = 2131689671;
        public static final int OAPL_domov = 2131689672;
        public static final int OAPL_email = 2131689673;
        public static final int OAPL_firma = 2131689674;
        public static final int OAPL_gdpr = 2131689675;
        public static final int OAPL_gdpr_adresa = 2131689676;
        public static final int OAPL_kontakt = 2131689677;
        public static final int OAPL_nadpis = 2131689678;
        public static final int OAPL_napisat = 2131689679;
        public static final int OAPL_odkaz = 2131689680;
        public static final int OAPL_popis = 2131689681;
        public static final int OAPL_prevadzkovatel = 2131689682;
        public static final int OAPL_verzia = 2131689683;
        public static final int OAPL_web = 2131689684;
        public static final int OAPL_web_adresa = 2131689685;
        public static final int ODTLACOK_ano = 2131689686;
        public static final int ODTLACOK_chyba = 2131689687;
        public static final int ODTLACOK_heslom = 2131689688;
        public static final int ODTLACOK_neplatny = 2131689689;
        public static final int ODTLACOK_nie = 2131689690;
        public static final int ODTLACOK_ponuka = 2131689691;
        public static final int ODTLACOK_prihlasit = 2131689692;
        public static final int ODTLACOK_tlacidlo = 2131689693;
        public static final int ODTLACOK_ulozene = 2131689694;
        public static final int ODTLACOK_ulozit = 2131689695;
        public static final int ODTLACOK_zabudnut = 2131689696;
        public static final int OFFP_bez_zoznamu = 2131689697;
        public static final int OFFP_heslo = 2131689698;
        public static final int OFFP_nikdy = 2131689699;
        public static final int OFFP_ok = 2131689700;
        public static final int OFFP_stare = 2131689701;
        public static final int OFF_caka = 2131689702;
        public static final int OFF_duplicita = 2131689703;
        public static final int OFF_faktura = 2131689704;
        public static final int OFF_ine = 2131689705;
        public static final int OFF_iny_mobil = 2131689706;
        public static final int OFF_net_nie = 2131689707;
        public static final int OFF_nezaplatena = 2131689708;
        public static final int OFF_nie_v_zozname = 2131689709;
        public static final int OFF_platna = 2131689710;
        public static final int OFF_pouzita = 2131689711;
        public static final int OFF_pouzita_kde = 2131689712;
        public static final int OFF_pred = 2131689713;
        public static final int OFF_stav = 2131689714;
        public static final int OFF_stav_nie = 2131689715;
        public static final int OFF_stornovana = 2131689716;
        public static final int OFF_ulozene = 2131689717;
        public static final int OFF_zlava = 2131689718;
        public static final int OFF_zly_kod = 2131689719;
        public static final int POC_upozornenie = 2131689720;
        public static final int POC_vybrane = 2131689721;
        public static final int POSLEDNI_nadpis = 2131689722;
        public static final int POSLEDNI_odobrat = 2131689723;
        public static final int POSLEDNI_s_odtlackom = 2131689724;
        public static final int PRED_nadpis = 2131689725;
        public static final int PREH_bezi = 2131689726;
        public static final int PREH_chyba = 2131689727;
        public static final int PREH_chyba_divakov = 2131689728;
        public static final int PREH_nacitavam = 2131689729;
        public static final int PREH_nadpis = 2131689730;
        public static final int PREH_obnovene = 2131689731;
        public static final int PREH_obnovit = 2131689732;
        public static final int PREH_predane_preslo = 2131689733;
        public static final int PREH_skoncene = 2131689734;
        public static final int PREH_ziadne = 2131689735;
        public static final int PREV_chyba = 2131689736;
        public static final int PREV_nadpis = 2131689737;
        public static final int PREV_riadok = 2131689738;
        public static final int PREV_vsetky = 2131689739;
        public static final int Q_LOGOUT = 2131689740;
        public static final int SHOW_LIST_bMulti = 2131689741;
        public static final int SHOW_LIST_txtChoosePerformance = 2131689742;
        public static final int SUKROMIE_adresa = 2131689743;
        public static final int SUKROMIE_odkaz = 2131689744;
        public static final int TICKET_bEnterNextNumber = 2131689745;
        public static final int TICKET_bEnterNumber = 2131689746;
        public static final int TICKET_bEntrance = 2131689747;
        public static final int TICKET_bEntranceAllowed = 2131689748;
        public static final int TICKET_bEntranceDenied = 2131689749;
        public static final int TICKET_bExitAllowed = 2131689750;
        public static final int TICKET_msg_ConnectionLost = 2131689751;
        public static final int TICKET_twEntranceDenied = 2131689752;
        public static final int TICKET_twInfoTicketUsed = 2131689753;
        public static final int TICKET_twScannerConnected = 2131689754;
        public static final int TICKET_twScannerNotConnected = 2131689755;
        public static final int TICKET_twTicketIsValid = 2131689756;
        public static final int TICKET_twTicketNotFound = 2131689757;
        public static final int TICKET_twWrongShow = 2131689758;
        public static final int TICKET_twWrongTicketFormat = 2131689759;
        public static final int TICKET_txExitConfirmed = 2131689760;
        public static final int TICKET_txtDiscount = 2131689761;
        public static final int TICKET_txtEntranceDenied = 2131689762;
        public static final int TICKET_txtHall = 2131689763;
        public static final int TICKET_txtModeMultiple = 2131689764;
        public static final int TICKET_txtModeSingle = 2131689765;
        public static final int TICKET_txtSelectedShow = 2131689766;
        public static final int TICKET_txtStartTime = 2131689767;
        public static final int TICKET_txtSubmit = 2131689768;
        public static final int TOKEN_hint = 2131689769;
        public static final int TOKEN_nadpis = 2131689770;
        public static final int TOKEN_ok = 2131689771;
        public static final int TOKEN_popis_ano = 2131689772;
        public static final int TOKEN_popis_nie = 2131689773;
        public static final int TOKEN_registrovane = 2131689774;
        public static final int TOKEN_skenovat = 2131689775;
        public static final int TOKEN_zly_kod = 2131689776;
        public static final int action_settings = 2131689804;
        public static final int app_name = 2131689806;
        public static final int dialog_please_wait = 2131689825;
        public static final int nenajdena_vstupenka = 2131689827;
        public static final int nespravny_format_cisla_vstupenky = 2131689828;
        public static final int odohrane_predstavenie = 2131689829;
        public static final int predcasny_vstup = 2131689830;
        public static final int skontrolujte_zlavu = 2131689832;
        public static final int title_activity_list = 2131689834;
        public static final int title_activity_login = 2131689835;
        public static final int title_activity_text_editor = 2131689836;
        public static final int title_activity_ticket_info = 2131689837;
        public static final int title_activity_vstupenka = 2131689838;
        public static final int title_activity_vstupenka_ok = 2131689839;
        public static final int title_check_taker = 2131689840;
        public static final int vstupenka_je_urcena_na_ine_predstavenie = 2131689841;
        public static final int vstupenka_uz_bola_pouzita = 2131689842;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131755013;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ViewTicket = new int[]{2130903081, 2130903145, 2130903150, 2130903173, 2130903190, 2130903204, 2130903205, 2130903261, 2130903306, 2130903307, 2130903308, 2130903315, 2130903316};
        public static final int ViewTicket_allowedBy = 0;
        public static final int ViewTicket_dateTime = 1;
        public static final int ViewTicket_discount = 2;
        public static final int ViewTicket_errorText = 3;
        public static final int ViewTicket_goods = 4;
        public static final int ViewTicket_infoCount = 5;
        public static final int ViewTicket_infoType = 6;
        public static final int ViewTicket_scannerConnected = 7;
        public static final int ViewTicket_thisShowGlasses = 8;
        public static final int ViewTicket_thisShowName = 9;
        public static final int ViewTicket_thisShowTimeAndPlace = 10;
        public static final int ViewTicket_ticketShowName = 11;
        public static final int ViewTicket_ticketShowTimeAndPlace = 12;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int aktualizacia_cesty = 2131886080;

        private xml() {
        }
    }
}
