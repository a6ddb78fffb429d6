/*
 * Gson data holder for one discount; galery is read from a JSON array of strings, and the other
 * fields are plain strings.
 */
package sk.beltaro.data;

import com.google.gson.annotations.SerializedName;

public class Discount {
    @SerializedName("nazov")
    public String name;
    @SerializedName("fotogaleria")
    public String[] galery;
    @SerializedName("ikona")
    public String icon;
    @SerializedName("informacia_pre_uvadzaca")
    public String info;
}
