/*
 * Lets the operator pick the one show to check in single mode, or go back to checking all shows.
 * startForResult hands over the scheduled shows as a serializable list under request code 8,
 * which Ticket.onActivityResult handles. A tapped row returns RESULT_OK with KEY_MODE_IS_MULTI
 * false and the chosen ShowDetails under KEY_SHOW_MOVIE; the LIST_bSelectMulti button returns
 * RESULT_OK with KEY_MODE_IS_MULTI true. Back returns RESULT_CANCELED and the mode stays. Like the
 * other screens opened from Ticket, it holds the shared wake lock while visible.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.component.ShowAdapter;

public class ShowList extends Activity {

    public static final int ACT_REQ_SHOW_LIST = 8;
    public static final String KEY_MODE_IS_MULTI = "KEY_MODE_IS_MULTI";
    public static final String KEY_SHOW_MOVIE = "KEY_SHOW_MOVIE";
    private static final String KEY_SHOWS = "SHOWS";

    static void startForResult(Activity a, List<ShowDetails> shows) {
        Intent intent = new Intent(a, ShowList.class);
        intent.putExtra(KEY_SHOWS, new ArrayList<>(shows));
        a.startActivityForResult(intent, ACT_REQ_SHOW_LIST);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        final ShowDetails[] shows = ((List<ShowDetails>) getIntent().getSerializableExtra(KEY_SHOWS))
            .toArray(new ShowDetails[0]);
        ListView list = findViewById(R.id.listView);
        list.setAdapter(new ShowAdapter(this, shows));
        // ťuk na predstavenie = režim jedného predstavenia
        list.setOnItemClickListener((rodic, v, poradie, id) -> vrat(false, shows[poradie]));
        findViewById(R.id.LIST_bSelectMulti).setOnClickListener(v -> vrat(true, null));
    }

    private void vrat(boolean multi, ShowDetails show) {
        Intent data = new Intent();
        data.putExtra(KEY_MODE_IS_MULTI, multi);
        if (show != null) data.putExtra(KEY_SHOW_MOVIE, show);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SingletonStore.Singleton(PowerManager.WakeLock.class).acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SingletonStore.Singleton(PowerManager.WakeLock.class).release();
    }
}
