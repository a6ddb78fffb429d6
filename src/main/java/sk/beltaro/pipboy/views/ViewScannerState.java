/*
 * Shows whether the scanner is connected, as an icon plus a coloured status text, together with
 * the current show's name and time and a button whose clicks go to a caller-supplied listener.
 * CreateInstance and the XML constructors both inflate the layout in Init and then call InitState.
 * InitState fills the show texts and hands the scanner part to onScannerStateChanged. As an
 * IScannerStateListener the view can later be told about connection changes, and only the icon and
 * status text change then.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;

public class ViewScannerState extends RelativeLayout
        implements IScannerStateListener {

    private ImageView _iwScanner;
    private TextView _twScanner, _twShowName, _twShowTime;
    private Button _bEnterTicketNumber;


    /**
     * creates new instance of the scanner state view
     * @param context
     * @param clickListener
     * @param scannerConnected
     * @param showName
     * @param showTime
     * @return
     */
    public static ViewScannerState CreateInstance(Context context, View.OnClickListener clickListener,
            boolean scannerConnected, String showName, String showTime)
    {
        // The button exists only after the constructor has run Init, so tagging and wiring come
        // after construction. Tag 1 lets a listener shared by several views tell which button was
        // pressed.
        ViewScannerState v = new ViewScannerState(context);
        v.InitState(scannerConnected, showName, showTime);
        v._bEnterTicketNumber.setTag(Ticket.BID_ENTER_TICKET_NUMBER);
        v._bEnterTicketNumber.setOnClickListener(clickListener);
        return v;
    }

    private ViewScannerState(Context context) {
        super(context);
        Init(context, null);
    }

    public ViewScannerState(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket);
        Init(context, typedArray);
    }

    public ViewScannerState(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket, defStyle, 0);
        Init(context, typedArray);
    }

    private void Init(Context context, TypedArray typedArray) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_scanner_state, this);

        //note that pointers to view components are dereferenced without further null checks
        _iwScanner = (ImageView) findViewById(R.id.VIEW_iwScannerState);
        _twScanner = (TextView) findViewById(R.id.VIEW_twScannerState);
        _bEnterTicketNumber = (Button) findViewById(R.id.BUTTON_enterTicketNumber);

        _twShowName = (TextView) findViewById(R.id.TICKET_twShowName);
        _twShowTime = (TextView) findViewById(R.id.TICKET_twShowTime);

        // Indices 7, 9 and 10 of the ViewTicket styleable give the connection flag (false when
        // absent), the show name and the show time.
        if( typedArray != null) {
            boolean connected = typedArray.getBoolean(R.styleable.ViewTicket_scannerConnected, false);
            String showName = typedArray.getString(R.styleable.ViewTicket_thisShowName);
            String showTime = typedArray.getString(R.styleable.ViewTicket_thisShowTimeAndPlace);
            InitState(connected, showName, showTime);
            typedArray.recycle();
        }
    }

    /**
     * Public so the owner can refresh the whole view at once. The scanner part goes through the
     * same method used for later state changes, and null show texts become empty strings.
     */
    public void InitState(boolean scannerConnected, String showName, String showTime) {
        onScannerStateChanged(scannerConnected);
        if(showName != null)
            _twShowName.setText(showName);
        else
            _twShowName.setText("");

        if(showTime != null)
            _twShowTime.setText(showTime);
        else
            _twShowTime.setText("");
    }

    @Override
    public void onScannerStateChanged(boolean scannerConnected) {
        // Both branches set icon, text and colour together, so the three always agree after any
        // state change.
        if(scannerConnected) {
            _iwScanner.setImageResource(R.mipmap.scanner_ok);
            _twScanner.setText(R.string.TICKET_twScannerConnected);
            _twScanner.setTextColor(this.getResources().getColor(R.color.TICKET_twScannerConnected));
        }
        else {
            _iwScanner.setImageResource(R.mipmap.scanner_err);
            _twScanner.setText(R.string.TICKET_twScannerNotConnected);
            _twScanner.setTextColor(this.getResources().getColor(R.color.TICKET_twScannerNotConnected));
        }
    }

}
