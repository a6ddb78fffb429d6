/*
 * Shows why a multi-use ticket was refused: a localized status text, optionally the name and
 * time-and-place of the show carried by the entrance info, the scanner connection state, and
 * buttons for entering a ticket number and for info. CreateInstance resolves the status code to a
 * string resource and wraps the show data in a ViewTicketSingleErr.TicketInfo before calling
 * setTicketParameters. Init inflates the layout and looks up the children, which every other
 * method then uses without null checks, so it must run first.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.Show;
import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;

public class ViewTicketMultiErr extends ABaseView {

    private TextView _twScanner, _twErrorText,
            _twRightShowName, _twRightShowTimeAndPlace;

    private Button _bEnterTicketNumber;
    private ImageButton _bInfo;


    /**
     * constructs error / denied information view
     * @param context
     * @param clickListener
     * @param scannerConnected
     * @param entranceInfo
     * @param showRightShowInfo
     * @return
     */
    public static ViewTicketMultiErr CreateInstance(Context context, View.OnClickListener clickListener,
                                                    boolean scannerConnected,
                                                    EntranceInfo entranceInfo,
                                                    boolean showRightShowInfo
                                              )
    {
        ViewTicketMultiErr v = new ViewTicketMultiErr(context);
        v._bEnterTicketNumber.setTag(Ticket.BID_ENTER_TICKET_NUMBER);
        v._bEnterTicketNumber.setOnClickListener(clickListener);

        v._bInfo.setTag(Ticket.BID_INFO);
        v._bInfo.setOnClickListener(clickListener);
        // While Ticket.GetLastTicketInfo returns null the info button is INVISIBLE, which keeps
        // its space in the layout, rather than GONE.
        if(Ticket.GetLastTicketInfo() == null)
            v._bInfo.setVisibility(INVISIBLE);
        else
            v._bInfo.setVisibility(VISIBLE);

        ViewTicketSingleErr.TicketInfo ti = null;
        if (entranceInfo != null) {
            // The status code is used as the name of a string resource, and getIdentifier returns
            // 0 when no such resource exists, which leaves status null. Such codes are then shown
            // raw with a NOT_TR_ prefix, so code "X" with no resource gives "NOT_TR_X".
            int statusId = context.getResources().getIdentifier(entranceInfo.status, "string", context.getPackageName());
            String status = statusId != 0 ? context.getResources().getString(statusId) : null;
            if (status == null) {//unhandled error
                status = "NOT_TR_" + entranceInfo.status;
            }

            // Show data is passed only when the caller asks for it and the info carries a show;
            // otherwise ti stays null and both show texts are cleared. Only the show-name and
            // time-and-place fields of TicketInfo are filled, and the first two arguments are
            // null.
            if (showRightShowInfo && entranceInfo.show != null) {
                Show show = entranceInfo.show;
                String showName = show.name;
                String showTimeAndPlace = show.place + ", " + show.date + ", " + show.time;
                ti = new ViewTicketSingleErr.TicketInfo(null, null, showName, showTimeAndPlace);
            }
            v.setTicketParameters(scannerConnected, status, ti);
        }
        else {
            // Without entrance info, the null error text makes setTicketParameters show the
            // generic entrance-denied text.
            v.setTicketParameters(scannerConnected, null, null);

        }

        return v;
    }

    private ViewTicketMultiErr(Context context) {
        super(context);
        Init(context, null);
    }

    public ViewTicketMultiErr(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket);
        Init(context, typedArray);
    }

    public ViewTicketMultiErr(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket, defStyle, 0);
        Init(context, typedArray);
    }

    private void Init(Context context, TypedArray typedArray) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ticket_multi_err, this);

        //note that pointers to view components are dereferenced without further null checks
        _twScanner = (TextView) findViewById(R.id.TICKET_twScannerState);
        _bEnterTicketNumber = (Button) findViewById(R.id.BUTTON_enterTicketNumber);
        _bInfo = (ImageButton) findViewById(R.id.TICKET_bInfo);

        _twErrorText = (TextView)findViewById(R.id.TICKET_twInfo);
        _twRightShowName = (TextView) findViewById(R.id.TICKET_ERR_RIGHT_twShowName);
        _twRightShowTimeAndPlace = (TextView)findViewById(R.id.TICKET_ERR_RIGHT_twShowTimeAndPlace);

        // Attribute index 7 gives the connection flag and index 3 the error text; no show data is
        // read from XML.
        if(typedArray != null) {
            boolean connected = typedArray.getBoolean(R.styleable.ViewTicket_scannerConnected, false);
            String errorText = typedArray.getString(R.styleable.ViewTicket_errorText);
            setTicketParameters(connected, errorText, null);
            typedArray.recycle();
        }
    }

    /**
     * sets string parameters of the view
     * @param ti ticket information
     * @param eText error text
     */
    public void setTicketParameters(boolean scannerConnected, String eText, ViewTicketSingleErr.TicketInfo ti) {
        onScannerStateChanged(scannerConnected);

        // A null error text falls back to the TICKET_twEntranceDenied resource instead of leaving
        // the field empty.
        if(eText != null)
            _twErrorText.setText(eText);
        else
            _twErrorText.setText(R.string.TICKET_twEntranceDenied);

        // Each show field is cleared when missing, so text from an earlier call never remains.
        if(ti != null) {
            if(ti.ticketShowName != null)
                _twRightShowName.setText(ti.ticketShowName);
            else
                _twRightShowName.setText("");

            if(ti.ticketShowTap != null)
                _twRightShowTimeAndPlace.setText(ti.ticketShowTap);
            else
                _twRightShowTimeAndPlace.setText("");
        }
        else {
            _twRightShowName.setText("");
            _twRightShowTimeAndPlace.setText("");
        }
    }

    @Override
    public void onScannerStateChanged(boolean scannerConnected) {
        // Unlike the exit-ok view, _twScanner is used without a null check, so the layout must
        // contain the scanner-state text view.
        if(scannerConnected) {
            _twScanner.setText(R.string.TICKET_twScannerConnected);
            _twScanner.setTextColor(this.getResources().getColor(R.color.TICKET_twScannerConnected));
        }
        else {
            _twScanner.setText(R.string.TICKET_twScannerNotConnected);
            _twScanner.setTextColor(this.getResources().getColor(R.color.TICKET_twScannerNotConnected));
        }
    }

}
