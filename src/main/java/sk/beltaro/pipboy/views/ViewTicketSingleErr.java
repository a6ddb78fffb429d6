/*
 * Builds an error view for a ticket. CreateInstance resolves the EntranceInfo status into a
 * localized message, falling back to a marked raw status when no string resource matches. It takes
 * the current show from ShowDetails and the ticket's own show from EntranceInfo, and hands both to
 * setTicketParameters through a TicketInfo holder, each filling its own block of text views. Init
 * inflates one layout and, when built from XML, reads the same values from styled attributes.
 * onScannerStateChanged updates the status line and runs on every setTicketParameters call.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.Show;
import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;

public class ViewTicketSingleErr extends ABaseView {

    private Button _bEnterTicketNumber;
    private ImageButton _bInfo;
    private TextView _twScanner;
    private TextView _twErrorText;
    private TextView _twThisShowName;
    private TextView _twThisShowTimeAndPlace;
    private TextView _twRightShowName;
    private TextView _twRightShowTimeAndPlace;

    /**
     * Listeners and tags are wired before any text is set. The info button is hidden when Ticket
     * has no last ticket info.
     */
    public static ViewTicketSingleErr CreateInstance(Context context, View.OnClickListener listener, boolean scannerConnected, EntranceInfo entranceInfo, ShowDetails showDetails) {
        
    	ViewTicketSingleErr tv = new ViewTicketSingleErr(context);

        // assign listener to enter ticket number button
        tv._bEnterTicketNumber.setTag(Ticket.BID_ENTER_TICKET_NUMBER);
        tv._bEnterTicketNumber.setOnClickListener(listener);
        
        // control if there is no previous ticket
        if(Ticket.GetLastTicketInfo()==null){
        	// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        	// The button is still tagged and wired below.
        	tv._bInfo.setVisibility(View.INVISIBLE);
        }else{
        	tv._bInfo.setVisibility(View.VISIBLE);
        }
        
        tv._bInfo.setTag(Ticket.BID_INFO);
        tv._bInfo.setOnClickListener(listener);
        
        String errorMessage = null;
        String ticketShowName = null;
        String ticketShowTap = null;
        
        if(entranceInfo!=null){
        	
        	// resolve error text
        	Resources res = context.getResources();
        	// The status string is looked up as a string resource name in this package;
        	// getIdentifier returns 0 when none matches.
        	int resolvedID = res.getIdentifier(entranceInfo.status, "string",context.getPackageName());
        	errorMessage = resolvedID != 0 ? res.getString(resolvedID) : null;
        	
        	if(errorMessage==null){
        		// An unresolved status falls back to a marked raw value, so status "X" with no
        		// matching resource shows "NOT_TR_X". errorMessage is therefore only null when
        		// entranceInfo is null, and the setter then shows the default denied text.
        		errorMessage = "NOT_TR_"+entranceInfo.status;
        	}
        	if(entranceInfo.show!=null){
	            Show show = entranceInfo.show;
	            ticketShowName = show.name;
	            // Place, date and time are joined by commas, as in "P, D, T".
	            ticketShowTap = show.place+", "+show.date+", "+show.time;
        	}
        }
        
        String thisShowName = null;
        String thisShowTaP = null;
        
        if(showDetails != null){  
        	thisShowName = showDetails.name;
        	// Built from the hall, date and start time of the show passed in, whereas the ticket's
        	// own show above uses place, date and time.
        	thisShowTaP = showDetails.hall+", "+showDetails.date+", "+showDetails.timeStart;
        }
        tv.setTicketParameters(scannerConnected, errorMessage, new TicketInfo(thisShowName, thisShowTaP, ticketShowName, ticketShowTap));
        
        return tv;
    }
    
    private ViewTicketSingleErr(Context context) {
        super(context);
        Init(context, null);
    }

    public ViewTicketSingleErr(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ViewTicket);
        Init(context, a);
    }

    public ViewTicketSingleErr(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ViewTicket, defStyle, 0);
        Init(context, a);
    }
    
    /**
     * Inflates the only layout. From XML, styled values at fixed indexes fill the same fields
     * through setTicketParameters before the array is recycled.
     */
    private void Init(Context context, TypedArray a){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_ticket_single_err, this);
        
        _twScanner = (TextView) findViewById(R.id.TICKET_twScannerState);
        _bEnterTicketNumber = (Button) findViewById(R.id.BUTTON_enterTicketNumber);
        _twErrorText = (TextView) findViewById(R.id.TICKET_twInfo);
        _twThisShowName = (TextView) findViewById(R.id.TICKET_twShowName);
        _twThisShowTimeAndPlace = (TextView) findViewById(R.id.TICKET_twShowTime);
        _twRightShowName = (TextView) findViewById(R.id.TICKET_ERR_RIGHT_twShowName);
        _twRightShowTimeAndPlace = (TextView) findViewById(R.id.TICKET_ERR_RIGHT_twShowTimeAndPlace);
       
        _bInfo = (ImageButton) findViewById(R.id.TICKET_bInfo);
        
        if(a != null){
        	boolean scannerConnected = a.getBoolean(R.styleable.ViewTicket_scannerConnected, false);
            setTicketParameters(scannerConnected, a.getString(R.styleable.ViewTicket_errorText), new TicketInfo(a.getString(R.styleable.ViewTicket_thisShowName),a.getString(R.styleable.ViewTicket_thisShowTimeAndPlace),a.getString(R.styleable.ViewTicket_ticketShowName),a.getString(R.styleable.ViewTicket_ticketShowTimeAndPlace)));
            a.recycle();
        }

    }

    /**
     * Each call rewrites every field. A null message falls back to the default denied text, and a
     * null TicketInfo or null field clears its view, so partial data never leaves older texts
     * behind.
     */
    public void setTicketParameters(boolean scannerConnected, String errorMessage,TicketInfo ticketInfo){
    	
    	//***** scanner info *****
    	onScannerStateChanged(scannerConnected);
    	
    	//***** update new info ****
    	if(errorMessage!=null){
    		_twErrorText.setText(errorMessage);
    	}else{
    		_twErrorText.setText(R.string.TICKET_twEntranceDenied);
    	}
    	
    	// first block - this show
    	if(ticketInfo!=null && ticketInfo.thisShowName != null){
    		_twThisShowName.setText(ticketInfo.thisShowName);
    	}else{
    		_twThisShowName.setText("");
    	}
    	
    	if(ticketInfo!=null && ticketInfo.thisShowTaP != null){
    		_twThisShowTimeAndPlace.setText(ticketInfo.thisShowTaP);
    	}else{
    		_twThisShowTimeAndPlace.setText("");
    	}
    	
    	// second block - ticket show
    	if(ticketInfo!=null && ticketInfo.ticketShowName != null){
    		_twRightShowName.setText(ticketInfo.ticketShowName);
    	}else{
    		_twRightShowName.setText("");
    	}
    	
    	if(ticketInfo!=null && ticketInfo.ticketShowTap != null){
    		_twRightShowTimeAndPlace.setText(ticketInfo.ticketShowTap);
    	}else{
    		_twRightShowTimeAndPlace.setText("");
    	}
    }
    
    /**
     * Immutable holder for the two show blocks. The ticketShow fields fill the _twRight views, and
     * the thisShow fields fill the other pair.
     */
    public static class TicketInfo{
    	public final String thisShowName,thisShowTaP;
    	public final String ticketShowName, ticketShowTap;
    	
    	public TicketInfo(String thisShowName, String thisShowTaP, String ticketShowName, String ticketShowTap){
    		this.thisShowName = thisShowName;
    		this.thisShowTaP = thisShowTaP;
    		this.ticketShowName = ticketShowName;
    		this.ticketShowTap = ticketShowTap;
    	}
    }

	/**
	 * _twScanner is used without a null check, so the inflated layout must contain the scanner
	 * text view.
	 */
	@Override
	public void onScannerStateChanged(boolean scannerConnected) {
		if(scannerConnected){
			_twScanner.setText(R.string.TICKET_twScannerConnected);
			_twScanner.setTextColor(getResources().getColor(R.color.TICKET_twScannerConnected));
		}else{
			_twScanner.setText(R.string.TICKET_twScannerNotConnected);
			_twScanner.setTextColor(getResources().getColor(R.color.TICKET_twScannerNotConnected));
		}
	}
   
}
