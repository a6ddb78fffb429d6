/*
 * Builds a ticket view from an EntranceInfo, showing show details, discount text and additional
 * goods next to allow, deny, info and enter-number buttons. CreateInstance turns the EntranceInfo
 * into display strings, wires one click listener to every button by tag, then pushes the strings
 * through setTicketParameters. Init picks one of three layouts from the ViewType and looks up the
 * child views. Several lookups may come back null depending on the layout, so those views are
 * null-checked where they are used. onScannerStateChanged recolours the scanner status line and
 * also runs on every setTicketParameters call.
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
import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;
import sk.beltaro.pipboy.component.ViewType;

public class ViewTicketMultiOk extends ABaseView {
	
	private Button _bAllowed;
    private Button _bDenied;
    private ImageButton _bInfo;
    
    private Button _bEnterTicketNumber;
    private TextView _twScanner;
    private TextView _twInfo;
    private TextView _twAdditionalGoods;
    private TextView _twThisShowName;
    private TextView _twThisShowTimeAndPlace;
    
    
    /**
     * Always builds the additional-goods layout variant, whatever the EntranceInfo holds. A null
     * entranceInfo leaves every string null, so the show fields are blanked and the discount line
     * keeps whatever the layout set.
     */
    public static ViewTicketMultiOk CreateInstance(Context context, View.OnClickListener listener, boolean scannerConnected, EntranceInfo entranceInfo){
    	
    	ViewTicketMultiOk tv = new ViewTicketMultiOk(context, ViewType.additional);
    	 
    	String showName = null;
    	String showTaP = null;
    	String discount = null;
    	String additionalGoods = null;
    	
    	if(entranceInfo != null){
    		 if(entranceInfo.show!=null){
	        	 showName = entranceInfo.show.name;
	        	 // Joins place, date and time with commas, so "P", "D" and "T" become "P, D, T"; a
	        	 // null part is appended as the text null.
	        	 showTaP = entranceInfo.show.place+", "+entranceInfo.show.date+", "+entranceInfo.show.time;
    		 }
    		 
    		 additionalGoods = entranceInfo.getAdditionalGoods();
    		 // Non-empty goods get the localized prefix and a space. Empty text is normalized to
    		 // null, which setTicketParameters clears like an absent value.
    		 if(additionalGoods!=null && additionalGoods.length()>0){
    			 additionalGoods = context.getResources().getString(R.string.TICKET_txtSubmit)+" "+additionalGoods;
    		 }else{
    			 additionalGoods = null;
    		 }

    		 
    		 // The discount text is only built when the discounts array has entries; otherwise it
    		 // stays null and the info line is left untouched.
    		 if(entranceInfo.discounts!=null && entranceInfo.discounts.length>0){
    			 discount = entranceInfo.getDiscounts();
    			 if(discount != null && discount.length()>0){
    				 discount = context.getResources().getString(R.string.TICKET_txtDiscount)+" "+discount;
    			 }else{
    				 discount = null; 
    			 }
    		 }
    	}
    	
        // assign listener to info button
    	tv._bInfo.setTag(Ticket.BID_INFO);
    	// One listener serves every button in this view, so the tag set just above is the only
    	// thing that distinguishes a click on this button from the others.
    	tv._bInfo.setOnClickListener(listener);
    	 
        // assign listener to allow button 
    	if(tv._bAllowed!=null){
    		tv._bAllowed.setTag(Ticket.BID_CHECK_ACCESS_ALLOWED);
    		tv._bAllowed.setOnClickListener(listener);
    	}
    	
    	// assign listener to deny button
    	if(tv._bDenied!=null){
	    	tv._bDenied.setTag(Ticket.BID_CHECK_ACCESS_DENIED);
	        tv._bDenied.setOnClickListener(listener);
    	}
        
    	// assign listener to enter ticket number button
    	if(tv._bEnterTicketNumber!=null){
	    	tv._bEnterTicketNumber.setTag(Ticket.BID_ENTER_TICKET_NUMBER);
	    	tv._bEnterTicketNumber.setOnClickListener(listener);
	    }
    	
    	// Runs after the buttons are wired; it only sets texts and the scanner state.
    	tv.setTicketParameters(scannerConnected, showName, showTaP, discount, additionalGoods);
    	
        return tv;
    }
    
    /**
     * Used by CreateInstance with a ViewType chosen in code; no styled attributes are read, since
     * Init gets a null TypedArray.
     */
    protected ViewTicketMultiOk(Context context, ViewType viewType) {
        super(context);
        Init(context, null, viewType);
    }

    /**
     * Inflation from XML always gets the plain layout, because ViewType.initial falls through to
     * the last branch of Init.
     */
    public ViewTicketMultiOk(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ViewTicket);
        Init(context, a, ViewType.initial);
    }

    public ViewTicketMultiOk(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ViewTicket, defStyle, 0);
        Init(context, a, ViewType.initial);
    }
    
    /**
     * Discount and additional each have their own layout, and every other ViewType gets the plain
     * one. The TypedArray is recycled here, so callers must not touch it afterwards.
     */
    private void Init(Context context, TypedArray a, ViewType viewType){
    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	if(viewType == ViewType.discount){
        	layoutInflater.inflate(R.layout.view_ticket_multi_ok_discount, this);
    	}else if(viewType == ViewType.additional){
    		layoutInflater.inflate(R.layout.view_ticket_multi_ok_glasses, this);  
        }else{
        	layoutInflater.inflate(R.layout.view_ticket_multi_ok, this);
        }
    	
        _twScanner = (TextView) findViewById(R.id.TICKET_twScannerState);
        _bEnterTicketNumber = (Button) findViewById(R.id.BUTTON_enterTicketNumber);
        
        _bInfo = (ImageButton) findViewById(R.id.TICKET_bInfo);      
        _bAllowed = (Button) findViewById(R.id.TICKET_CHECK_bAllowEntrance);
        _bDenied = (Button) findViewById(R.id.TICKET_CHECK_bDenieEntrance);
        _bInfo = (ImageButton) findViewById(R.id.TICKET_bInfo);
        _twInfo = (TextView) findViewById(R.id.TICKET_twInfo);
        _twAdditionalGoods = (TextView) findViewById(R.id.TICKET_twAdditionalGoods);
        
        _twThisShowName = (TextView) findViewById(R.id.TICKET_twShowName);
        _twThisShowTimeAndPlace = (TextView) findViewById(R.id.TICKET_twShowTime);

        if(a != null){
        	a.getBoolean(R.styleable.ViewTicket_scannerConnected, false);
        	a.recycle();
        }
    }
    
    
    /**
     * A null show name or time clears its field. A null discountInfo, however, leaves _twInfo as
     * it was, so a later call with null keeps the earlier discount text.
     */
    public void setTicketParameters(boolean scannerConnected, String showName, String showTimeAndPlace, String discountInfo, String additionalGoods){

    	//***** scanner info *****
    	onScannerStateChanged(scannerConnected);
    	
    	//***** show info *****    	
    	if(showName!=null){
	    	_twThisShowName.setText(showName);
    	}else{
    		_twThisShowName.setText("");
    	}
    	
    	if(showTimeAndPlace!=null){
    		_twThisShowTimeAndPlace.setText(showTimeAndPlace);
    	}else{
    		_twThisShowTimeAndPlace.setText("");
    	}
    	
    	// discount info
    	if(discountInfo!=null){
    		_twInfo.setText(discountInfo);
    	}
    	
    	// additional goods info
    	if(_twAdditionalGoods!=null){
    		if(additionalGoods!=null){
    			_twAdditionalGoods.setText(additionalGoods);
        	}else{
        		_twAdditionalGoods.setText("");
        	}
    	}
    }
    
    @Override
    public void onScannerStateChanged(boolean scannerConnected){
		// Without a scanner line in the layout the call does nothing; otherwise both the text and
		// its colour come from resources.
		if(_twScanner != null){
			if(scannerConnected){
				_twScanner.setText(R.string.TICKET_twScannerConnected);
				_twScanner.setTextColor(getResources().getColor(R.color.TICKET_twScannerConnected));
			}else{
				_twScanner.setText(R.string.TICKET_twScannerNotConnected);
				_twScanner.setTextColor(getResources().getColor(R.color.TICKET_twScannerNotConnected));
			}
		}
    }
}
