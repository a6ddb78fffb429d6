/*
 * Declares the server operations the app relies on: setting the server URL (which may be rejected
 * with MalformedURLException), logging in, checking a ticket by number and entry type, and
 * allowing or denying entry and allowing exit. It also covers two URL-based calls returning a
 * String, one of which takes a parameter map, and listing and selecting scheduled shows.
 */
package sk.beltaro.core;

import android.content.Context;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.ShowDetails;

public interface ICoreConnector {
    public void SetServer(Context context, String serverUrl) throws MalformedURLException;

    public CoreConnector.HttpLoginResult LoginToServer(String user, String password);

    public EntranceInfo CheckProjection(String ticketNumber, boolean individual);

    public boolean AllowEntrance(String ticketNumber);

    public boolean DeniEntrance(String ticketNumber);

    public boolean AllowExit(String ticketNumber);

    public String NacitajText(String url);

    public String PosliFormular(String url, Map<String, String> parameters);

    public List<ShowDetails> GetScheduledShows(boolean individual);

    public boolean SelectShow(String showId);
}
