/*
 * Gson data holder for the result of checking a ticket, covering ids, the show, status texts,
 * check history, discounts and additional goods, plus string fields for older markup-based
 * replies. The two getters turn the arrays into display strings.
 */
package sk.beltaro.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EntranceInfo {
    @Expose(serialize = false, deserialize = false)
    public String ticketNumber;
    @SerializedName("vstupenka_id")
    public String ticketId;
    @SerializedName("projekcia_id")
    public String showId;
    @SerializedName("predstavenie")
    public Show show;
    @SerializedName("stav")
    public String status;
    @SerializedName("prehrat_vystrahu")
    public String old_playWaringSound;
    @SerializedName("dovod_text")
    public String dovodText;
    @SerializedName("faktura_info")
    public String fakturaInfo;
    @SerializedName("historia_kontroly")
    public HistoryItem[] history;
    @SerializedName("pocet_divakov_v_sale")
    public String presentCount;
    @SerializedName("kontrola_pri_vystupe_zo_saly")
    public String checkExit;
    @SerializedName("zlavy")
    public Discount[] discounts;
    @SerializedName("doplnkovy_tovar")
    public AdditionalItem[] additionalGoods;

    //old info stuff
    @SerializedName("html")
    public String old_html;
    @SerializedName("film_detail")
    public String old_MovieDetail;
    @SerializedName("historia")
    public String old_history;
    @SerializedName("sprava")
    public String old_message;

    /**
     * Returns null when there is no discounts array, and otherwise the names joined with ", ". The
     * separator depends on array position and null entries add nothing, so [A, null, C] gives "A,
     * C", and an empty array gives an empty string.
     */
    public String getDiscounts() {
        String disc = null;
        if(discounts != null) {
            int counter = 0;
            disc = "";
            for (Discount d : discounts) {
                ++counter;
                if (d != null) {
                    disc = disc + d.name;
                    if (counter < discounts.length)
                        disc = disc + ", ";
                }
            }
        }
        return disc;
    }

    /**
     * Only the first item's name is returned; the result is null when the array is missing or
     * empty.
     */
    public String getAdditionalGoods() {
        String goods = null;
        if(additionalGoods != null && additionalGoods.length >= 1)
            goods = additionalGoods[0].name;
        return goods;
    }
}
