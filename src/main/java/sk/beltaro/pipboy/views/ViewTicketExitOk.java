/*
 * Shows the exit-ok screen: the scanner connection text, the show's name, a combined
 * time-and-place line, and a button wired to a caller's listener. Two CreateInstance overloads
 * accept the show data either as ShowDetails or as an EntranceInfo; they differ only in which
 * fields form the combined line, and both end in setTicketParameters. Init inflates the layout and
 * looks up the children, and the XML constructors then read the same values from ViewTicket
 * attributes. Scanner updates arrive through onScannerStateChanged, which setTicketParameters also
 * calls last.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;
import sk.beltaro.pipboy.component.ViewType;

public class ViewTicketExitOk extends ABaseView {

    private TextView _twScanner, _twThisShowName, _twThisShowTimeAndPlace;
    private Button _bEnterTicketNumber;

    public static ViewTicketExitOk CreateInstance(Context context, View.OnClickListener clickListener,
                                                     boolean scannerConnected,
                                                     ShowDetails showDetails)
    {
        // The button is null-checked because findViewById returns null when the inflated layout
        // has no view with that id. Tag 1 identifies the button to the shared listener.
        ViewTicketExitOk v = new ViewTicketExitOk(context, ViewType.initial);
        if(v._bEnterTicketNumber != null) {
            v._bEnterTicketNumber.setTag(Ticket.BID_ENTER_TICKET_NUMBER);
            v._bEnterTicketNumber.setOnClickListener(clickListener);
        }
        String showName = null, showTimeAndPlace = null;
        // The line is hall, date and start time separated by ", ". With a null showDetails both
        // texts stay null and are shown as empty.
        if (showDetails != null) {
            showName = showDetails.name;
            showTimeAndPlace = showDetails.hall+", "+showDetails.date+", "+showDetails.timeStart;
        }

        v.setTicketParameters(scannerConnected, showName, showTimeAndPlace);
        return v;
    }

    public static ViewTicketExitOk CreateInstance(Context context, View.OnClickListener clickListener,
                                                  boolean scannerConnected,
                                                  EntranceInfo ei)
    {
        ViewTicketExitOk v = new ViewTicketExitOk(context, ViewType.initial);
        if(v._bEnterTicketNumber != null) {
            v._bEnterTicketNumber.setTag(Ticket.BID_ENTER_TICKET_NUMBER);
            v._bEnterTicketNumber.setOnClickListener(clickListener);
        }
        String showName = null, showTimeAndPlace = null;
        // Both ei and ei.show must be non-null; otherwise name and line stay null and show as
        // empty. In this overload the line is built from place, date and time.
        if (ei != null && ei.show != null) {
            showName = ei.show.name;
            showTimeAndPlace = ei.show.place+", "+ei.show.date+", "+ei.show.time;
        }

        v.setTicketParameters(scannerConnected, showName, showTimeAndPlace);
        return v;
    }


    private ViewTicketExitOk(Context context, ViewType vt) {
        super(context);
        Init(context, null);
    }

    public ViewTicketExitOk(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket);
        Init(context, typedArray);
    }

    public ViewTicketExitOk(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket, defStyle, 0);
        Init(context, typedArray);
    }

    private void Init(Context context, TypedArray typedArray) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ticket_exit_ok, this);

        //note that pointers to view components are dereferenced without further null checks
        _twScanner = (TextView) findViewById(R.id.TICKET_twScannerState);
        _bEnterTicketNumber = (Button) findViewById(R.id.BUTTON_enterTicketNumber);

        _twThisShowName = (TextView) findViewById(R.id.TICKET_twShowName);
        _twThisShowTimeAndPlace = (TextView) findViewById(R.id.TICKET_twShowTime);
        // Attribute indices 7, 9 and 10 give the connection flag, the show name and the
        // time-and-place line, the same indices ViewScannerState reads.
        if(typedArray != null) {
            boolean connected = typedArray.getBoolean(R.styleable.ViewTicket_scannerConnected, false);
            String showName = typedArray.getString(R.styleable.ViewTicket_thisShowName);
            String showTimeAndPlace = typedArray.getString(R.styleable.ViewTicket_thisShowTimeAndPlace);
            setTicketParameters(connected, showName, showTimeAndPlace);
            typedArray.recycle();
        }
    }

    /**
     * sets string parameters of the view
     * @param scannerConnected
     * @param showName
     * @param showTimeAndPlace
     */
    public void setTicketParameters(boolean scannerConnected,
                                    String showName, String showTimeAndPlace)
    {
        if(showName != null)
            _twThisShowName.setText(showName);
        else
            _twThisShowName.setText("");

        if(showTimeAndPlace != null)
            _twThisShowTimeAndPlace.setText(showTimeAndPlace);
        else
            _twThisShowTimeAndPlace.setText("");
        // The scanner state is applied after the show texts and only touches _twScanner.
        onScannerStateChanged(scannerConnected);
    }

    @Override
    public void onScannerStateChanged(boolean scannerConnected) {
        // When the layout holds no scanner-state text view, the state is ignored and no exception
        // is raised.
        if (_twScanner != null) {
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
}
