/*
 * Shows the details of the ticket returned by Ticket.GetLastTicketInfo: its number, the show's
 * place and time, the first discount and first additional goods item with their resource labels,
 * and one ViewInfoboxItem row for each history entry. The close button ends it with
 * RESULT_CANCELED. Between onStart and onStop it holds the WakeLock kept in SingletonStore, so the
 * screen's visible span is covered by that lock.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.HistoryItem;
import sk.beltaro.pipboy.views.ViewInfoboxItem;

public class TicketInfo extends Activity implements View.OnClickListener {

    /**
     * Request code used by startForResult, which lets the caller's onActivityResult recognise this
     * screen.
     */
    public static final int ACT_REQ_SHOW_TICKET_INFO = 9;

    private TextView _twTicketNumber;
    private TextView _twShowPlace;
    private TextView _twShowTime;
    private TextView _twDiscount;
    private TextView _twAdditionalGoods;
    private ImageButton _bCloseInfobox;
    private LinearLayout _llItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because every view field is looked up there.
        InitComponents();
        EntranceInfo info = Ticket.GetLastTicketInfo();
        // With no ticket info, every view keeps the text from the layout.
        if (info != null) {
            if (info.ticketNumber != null) _twTicketNumber.setText(info.ticketNumber); else _twTicketNumber.setText("");
            // When show is null, place and time keep their layout text rather than being cleared.
            if (info.show != null) {
                if (info.show.place != null) _twShowPlace.setText(info.show.place); else _twShowPlace.setText("");
                if (info.show.time != null) _twShowTime.setText(info.show.time); else _twShowTime.setText("");
            }
            // Only the first discount is shown, after the label string and a space; an empty array
            // clears the field.
            if ((info.discounts != null) && (info.discounts.length > 0)) _twDiscount.setText(getResources().getString(R.string.TICKET_txtDiscount) + " " + info.discounts[0].name);
            else _twDiscount.setText("");
            if ((info.additionalGoods != null) && (info.additionalGoods.length > 0)) _twAdditionalGoods.setText(getResources().getString(R.string.TICKET_txtSubmit) + " " + info.additionalGoods[0].name);
            else _twAdditionalGoods.setText("");
            if (info.history != null) {
                // Rows are appended in array order below whatever _llItems already holds.
                for (HistoryItem item : info.history) {
                    ViewInfoboxItem v = ViewInfoboxItem.CreateInstance(this, item);
                    _llItems.addView(v);
                }
            }
        }
    }

    private void InitComponents() {
        setContentView(R.layout.activity_infobox);
        _bCloseInfobox = findViewById(R.id.TICKET_bCloseInfobox);
        _bCloseInfobox.setOnClickListener(this);
        _twTicketNumber = findViewById(R.id.TICKET_twTicketNumber);
        _twShowPlace = findViewById(R.id.TICKET_twShowPlace);
        _twShowTime = findViewById(R.id.TICKET_twShowTime);
        _twDiscount = findViewById(R.id.TICKET_twDiscount);
        _twAdditionalGoods = findViewById(R.id.TICKET_twAdditionalGoods);
        _llItems = findViewById(R.id.INFOBOX_llItems);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PowerManager.WakeLock wakeLock = SingletonStore.Singleton(PowerManager.WakeLock.class);
        // Acquired on each start and released by onStop on the same instance, so the calls stay
        // paired through the lifecycle.
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PowerManager.WakeLock wakeLock = SingletonStore.Singleton(PowerManager.WakeLock.class);
        wakeLock.release();
    }

    /**
     * The result arrives under ACT_REQ_SHOW_TICKET_INFO.
     */
    public static void startForResult(Activity parent) {
        Intent i = new Intent(parent, TicketInfo.class);
        parent.startActivityForResult(i, ACT_REQ_SHOW_TICKET_INFO);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered, so every click here closes the screen without data.
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }
}
