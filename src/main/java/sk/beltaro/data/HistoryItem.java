/*
 * Gson data holder for one past check of a ticket, with date, checker and state kept as strings;
 * it is Serializable so Java serialization can carry it.
 */
package sk.beltaro.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HistoryItem implements Serializable {
    @SerializedName("datum_kontroly")
    public String dateTime;
    @SerializedName("uvadzac")
    public String checkTaker;
    @SerializedName("stav")
    public String state;
}
