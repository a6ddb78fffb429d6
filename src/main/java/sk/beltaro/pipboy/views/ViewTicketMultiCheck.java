/*
 * Shows the check screen for a multi-use ticket: how many times it was used, discount and
 * additional-goods notes, the show's name and time, and a row of action buttons. CreateInstance
 * derives these texts from an EntranceInfo and passes them to setTicketCheckParameters. It then
 * tags each button, attaches one shared listener, and sizes the button row by whether exit
 * checking is on. Init inflates the layout and must run first, since the other methods dereference
 * the looked-up children. setOnClickListener and removeAllListeners later re-tag or detach only
 * the allow, deny and exit buttons.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import sk.beltaro.data.EntranceInfo;
import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;

public class ViewTicketMultiCheck extends ABaseView {

    private TextView _twShowName, _twShowTime, _twInfo, _twDiscount, _twAdditionalGoods;
    private Button _bEntrance, _bAllowed, _bDenied, _bExit;
    private ImageButton _bInfo;



    public static ViewTicketMultiCheck CreateInstance(Context context, View.OnClickListener clickListener,
            EntranceInfo entranceInfo) {
        ViewTicketMultiCheck v = new ViewTicketMultiCheck(context);
        String showName = null, showTimeAndPlace = null;
        int nrUsed = 0;
        // The use count is the number of history entries, and no history counts as zero, which
        // later blanks the info text. entranceInfo itself is dereferenced without a check, so it
        // must not be null.
        if(entranceInfo.history != null) {
            nrUsed = entranceInfo.history.length;
        }
        if(entranceInfo.show != null) {
            showName = entranceInfo.show.name;
            showTimeAndPlace = entranceInfo.show.place+", "+entranceInfo.show.date+", "+entranceInfo.show.time;
        }

        // A non-empty discount text gets the localized discount label and a space put in front of
        // it. Null or empty values pass through unchanged and are blanked later.
        String discount = entranceInfo.getDiscounts();
        if(discount != null  && discount.length() >0) {
            discount = context.getResources().getString(R.string.TICKET_txtDiscount)+" "+discount;
        }

        String adGoods = entranceInfo.getAdditionalGoods();
        if(adGoods != null && adGoods.length() >0) {
            adGoods = context.getResources().getString(R.string.TICKET_txtSubmit)+" "+adGoods;
        }

        v.setTicketCheckParameters(nrUsed, discount, adGoods,
                showName, showTimeAndPlace);

        // Tags 2, 3, 6, 8 and 9 let the one listener tell the buttons apart. The info button is
        // optional in the layout, hence its null check.
        v._bAllowed.setTag(Ticket.BID_CHECK_ACCESS_ALLOWED);
        v._bAllowed.setOnClickListener(clickListener);
        v._bDenied.setTag(Ticket.BID_CHECK_ACCESS_DENIED);
        v._bDenied.setOnClickListener(clickListener);
        if(v._bInfo != null) {
            v._bInfo.setTag(Ticket.BID_INFO);
            v._bInfo.setOnClickListener(clickListener);
        }

        v._bEntrance.setTag(Ticket.BID_ENTRANCE);
        v._bEntrance.setOnClickListener(clickListener);
        v._bExit.setTag(Ticket.BID_CHECK_EXIT_ALLOWED);
        v._bExit.setOnClickListener(clickListener);

        // checkExit is a string, and Boolean.valueOf yields true only for "true" in any letter
        // case, so every other value hides the exit button. Each button gets width 0 and a weight,
        // so the row is split by weight. Here 0.2, 0.3, 0.25 and 0.25 sum to 1, giving the exit
        // button a quarter of the row.
        if(entranceInfo.checkExit != null && Boolean.valueOf(entranceInfo.checkExit)){
            v._bEntrance.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.2f));
            v._bDenied.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.3f));
            v._bAllowed.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.25f));
            v._bExit.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.25f));

            v._bExit.setVisibility(View.VISIBLE);
        }else{
            // Without exit checking, the weights 0.24, 0.39 and 0.37 again sum to 1. The exit
            // button gets weight 0 and GONE, so it takes no space at all.
            v._bEntrance.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.24f));
            v._bDenied.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.39f));
            v._bAllowed.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.37f));
            v._bExit.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.0f));

            v._bExit.setVisibility(View.GONE);
        }
        return v;
    }


    private  ViewTicketMultiCheck(Context context) {
        super(context);
        Init(context, null);
    }

    public ViewTicketMultiCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket);
        Init(context, typedArray);
    }

    public ViewTicketMultiCheck(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket, defStyle, 0);
        Init(context, typedArray);
    }

    private void Init(Context context, TypedArray typedArray) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ticket_multi_check, this);

        //note that pointers to view components are dereferenced without further null checks
        _bExit = (Button) findViewById(R.id.TICKET_CHECK_bAllowExit);
        _bAllowed = (Button) findViewById(R.id.TICKET_CHECK_bAllowEntrance);
        _bDenied = (Button) findViewById(R.id.TICKET_CHECK_bDenieEntrance);
        _bEntrance = (Button) findViewById(R.id.TICKET_CHECK_bEntrance);

        _bInfo = (ImageButton) findViewById(R.id.TICKET_bInfo);
        _twInfo = (TextView)findViewById(R.id.TICKET_twInfo);
        _twDiscount = (TextView)findViewById(R.id.TICKET_twDiscount);
        _twAdditionalGoods = (TextView)findViewById(R.id.TICKET_twAdditionalGoods);

        _twShowName = (TextView) findViewById(R.id.TICKET_twShowName);
        _twShowTime = (TextView) findViewById(R.id.TICKET_twShowTime);
        // Attribute indices 5, 2, 4, 11 and 12 give the use count (0 when absent), discounts,
        // additional goods, show name and show time.
        if(typedArray != null) {
            int nrUsed = typedArray.getInt(R.styleable.ViewTicket_infoCount, 0);
            String discounts = typedArray.getString(R.styleable.ViewTicket_discount);
            String addGoods = typedArray.getString(R.styleable.ViewTicket_goods);
            String showName = typedArray.getString(R.styleable.ViewTicket_ticketShowName);
            String showTime = typedArray.getString(R.styleable.ViewTicket_ticketShowTimeAndPlace);
            setTicketCheckParameters(nrUsed, discounts, addGoods, showName, showTime);
            typedArray.recycle();
        }
    }

    /**
     * sets string parameters of the view
     * @param nrUsed
     * @param discounts
     * @param additionalGoods
     */
    public void setTicketCheckParameters(int nrUsed, String discounts, String additionalGoods,
                                  String showName, String showTime) {
        // A count of 0 or below blanks the info line. A count of 3, for example, formats the
        // TICKET_twInfoTicketUsed string with 3.
        if(nrUsed <= 0) {
            _twInfo.setText("");
        }else {
            _twInfo.setText(getResources().getString(R.string.TICKET_twInfoTicketUsed, nrUsed));
        }

        if(discounts == null || discounts.length() == 0) {
            _twDiscount.setText("");
        }else {
            _twDiscount.setText(discounts);
        }

        if(additionalGoods == null || additionalGoods.length() == 0) {
            _twAdditionalGoods.setText("");
        }else {
            _twAdditionalGoods.setText(additionalGoods);
        }

        // The entrance button label is formatted with the count even when the count is 0 or below.
        _bEntrance.setText(getResources().getString(R.string.TICKET_bEntrance, nrUsed));

        if(showName != null && showName.length() >0) {
            _twShowName.setText(showName);
        }else {
            _twShowName.setText("");
        }

        if(showTime != null && showTime.length() >0) {
            _twShowTime.setText(showTime);
        }else {
            _twShowTime.setText("");
        }
    }

    /**
     * substitutes click action of buttons
     * @param allowedId, bAllow identifier
     * @param deniedId, bDeny identifier
     * @param exitId, bExit identifier
     * @param l listener
     */
    public void setOnClickListener(final int allowedId, final int deniedId, final int exitId, View.OnClickListener l){
        // Overwrites the tags set by CreateInstance on these three buttons; the entrance and info
        // buttons keep their tags and listener.
        _bAllowed.setTag(allowedId);
        _bAllowed.setOnClickListener(l);

        _bDenied.setTag(deniedId);
        _bDenied.setOnClickListener(l);

        _bExit.setTag(exitId);
        _bExit.setOnClickListener(l);
    }

    public void removeAllListeners(){
        // Detaches only the same three buttons, so the entrance and info buttons stay clickable.
        _bAllowed.setOnClickListener(null);
        _bDenied.setOnClickListener(null);
        _bExit.setOnClickListener(null);
    }

    /**
     * This view shows no scanner state, so connection changes are ignored.
     */
    @Override public void onScannerStateChanged(boolean scannerConnected) {/*nothing*/}
}
