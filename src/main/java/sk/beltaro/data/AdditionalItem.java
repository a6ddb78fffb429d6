/*
 * Gson data holder for one additional-goods entry; each field, amount included, is a string bound
 * by SerializedName to its server JSON key.
 */
package sk.beltaro.data;

import com.google.gson.annotations.SerializedName;

public class AdditionalItem {
    @SerializedName("kod")
    public String code;
    @SerializedName("nazov")
    public String name;
    @SerializedName("merna_jednotka")
    public String unit;
    @SerializedName("mnozstvo")
    public String amount;
    @SerializedName("popis")
    public String description;
}
