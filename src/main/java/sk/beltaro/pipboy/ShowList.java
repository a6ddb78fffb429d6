package sk.beltaro.pipboy;

import android.app.Activity;

import java.util.List;

import sk.beltaro.data.ShowDetails;

public class ShowList extends Activity {

    static void startForResult(Activity a, List<ShowDetails> shows) {
    }
}
