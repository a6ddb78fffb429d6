/*
 * Gson data holder for the show inside an entrance check. Name, date, time, hall, row and seat are
 * kept as strings under the server's JSON keys, and the class is Serializable.
 */
package sk.beltaro.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Show implements Serializable {
    @SerializedName("nazov")
    public String name;
    @SerializedName("datum")
    public String date;
    @SerializedName("cas")
    public String time;
    @SerializedName("sala")
    public String place;
    @SerializedName("rad")
    public String row;
    @SerializedName("sedadlo")
    public String seat;
}
