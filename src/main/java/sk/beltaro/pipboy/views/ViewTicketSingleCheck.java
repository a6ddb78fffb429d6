/*
 * Builds the per-ticket check view, with allow, deny, entrance and exit buttons plus lines for
 * usage history, discount, additional goods and show details. CreateInstance derives those texts
 * from EntranceInfo and ShowDetails and feeds them to setTicketCheckParameters. It then tags the
 * buttons for one shared listener and sizes the button row by weight, depending on whether exit
 * checking is on. Init inflates a single fixed layout and, when built from XML, fills the same
 * fields from styled attributes. setOnClickListener and removeAllListeners later rewire or detach
 * only the allow, deny and exit buttons. Scanner state changes are ignored.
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
import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;

public class ViewTicketSingleCheck extends ABaseView {

    private Button _bAllowed;
    private Button _bDenied;
    private Button _bExit;
    private Button _bEntrance;
    private ImageButton _bInfo;
    private TextView _twInfo;
    private TextView _twDiscount;
    private TextView _twAdditionalGoods;
    private TextView _twShowName;
    private TextView _twShowTime;
    

    /**
     * entranceInfo is dereferenced without a check, so it must be non-null. showDetails may be
     * null, which blanks both show lines.
     */
    public static ViewTicketSingleCheck CreateInstance(Context context, View.OnClickListener listener, EntranceInfo entranceInfo, ShowDetails showDetails) {
        ViewTicketSingleCheck tv = new ViewTicketSingleCheck(context);
        
        // stats info
        int historySize = 0;
        // A null history counts as zero uses, which empties the info line.
        if(entranceInfo.history!=null){
        	historySize = entranceInfo.history.length;
        }
        
        // show info
        String showName = null;
        String showTime = null;
        if(showDetails!=null){
        	showName = showDetails.name;
        	// Joins hall, date and start time with commas, so "H", "D" and "S" give "H, D, S".
        	showTime = showDetails.hall+", "+showDetails.date+", "+showDetails.timeStart;
        }
        
        // discount info
        String discount = entranceInfo.getDiscounts();
        // Only non-empty discount text gets the localized prefix; null or empty is passed on
        // unchanged and cleared by the setter.
        if(discount!=null && discount.length()>0){
        	discount = context.getResources().getString(R.string.TICKET_txtDiscount)+" "+discount;
        }
        
        // additionalGoods info
        String additionalGoods = entranceInfo.getAdditionalGoods();
        if(additionalGoods!=null && additionalGoods.length()>0){
        	additionalGoods = context.getResources().getString(R.string.TICKET_txtSubmit)+" "+additionalGoods;
        }
        
        // set ticket parameters
        tv.setTicketCheckParameters(historySize, discount, additionalGoods, showName, showTime);
        
        // assign listener to allow button 
        tv._bAllowed.setTag(Ticket.BID_CHECK_ACCESS_ALLOWED);
        // All buttons share the listener, so the tag is what tells their clicks apart.
        tv._bAllowed.setOnClickListener(listener);
        
        // assign listener to deny button
        tv._bDenied.setTag(Ticket.BID_CHECK_ACCESS_DENIED);
        tv._bDenied.setOnClickListener(listener);
        
        // assign listener to info button
        if(tv._bInfo!=null){
        	tv._bInfo.setTag(Ticket.BID_INFO);
        	tv._bInfo.setOnClickListener(listener);
        }
        
        // assign listener to physical entrance button
        tv._bEntrance.setTag(Ticket.BID_ENTRANCE);
        tv._bEntrance.setOnClickListener(listener);
        
        // assign listener to physical exit button
        tv._bExit.setTag(Ticket.BID_CHECK_EXIT_ALLOWED);
        tv._bExit.setOnClickListener(listener);
        
        // A null checkExit counts as false, which hides the exit button below.
        boolean checkExit = entranceInfo.checkExit != null && Boolean.valueOf(entranceInfo.checkExit);
        
        // Width 0 with a weight makes TableRow split the row by weight. Here entrance gets 0.2,
        // deny 0.3, allow 0.25 and exit 0.25, summing to 1.0, so each takes that share of the row
        // width.
        if(checkExit){
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 0.2f);

	        tv._bEntrance.setLayoutParams(params);
	        
	        params = new TableRow.LayoutParams(
	                0, LayoutParams.MATCH_PARENT, 0.3f);
	        tv._bDenied.setLayoutParams(params);
	        
	        params = new TableRow.LayoutParams(
	                0, LayoutParams.MATCH_PARENT, 0.25f);
	        tv._bAllowed.setLayoutParams(params);
	        
	        params = new TableRow.LayoutParams(
	                0, LayoutParams.MATCH_PARENT, 0.25f);
	        tv._bExit.setLayoutParams(params);
	        tv._bExit.setVisibility(Button.VISIBLE);
        }else{
       		// Without exit checking the shares become 0.24, 0.39 and 0.37, again summing to 1.0.
       		// Exit gets weight 0 and GONE, so it takes no space at all.
       		TableRow.LayoutParams params = new TableRow.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 0.24f);

	        tv._bEntrance.setLayoutParams(params);
	        
	        params = new TableRow.LayoutParams(
	                0, LayoutParams.MATCH_PARENT, 0.39f);
	        tv._bDenied.setLayoutParams(params);
	        
	        params = new TableRow.LayoutParams(
	                0, LayoutParams.MATCH_PARENT, 0.37f);
	        tv._bAllowed.setLayoutParams(params);
	        
	        params = new TableRow.LayoutParams(
	                0, LayoutParams.MATCH_PARENT, 0);
	        tv._bExit.setLayoutParams(params);
	        tv._bExit.setVisibility(Button.GONE); 
        }
        return tv;
    }
    
    /**
     * Private, so views built in code come only through CreateInstance, which wires the listeners.
     */
    private ViewTicketSingleCheck(Context context) {
        super(context);
        Init(context, null);
    }

    public ViewTicketSingleCheck(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ViewTicket);
        Init(context, a);
    }

    public ViewTicketSingleCheck(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ViewTicket, defStyle, 0);
        Init(context, a);
    }
    
    /**
     * Always inflates the same layout. When a TypedArray is given, its values go through
     * setTicketCheckParameters and the array is recycled, so the caller must not reuse it.
     */
    private void Init(Context context, TypedArray a){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_ticket_single_check, this);
        
        _bExit = (Button) findViewById(R.id.TICKET_CHECK_bAllowExit);
        
        _bAllowed = (Button) findViewById(R.id.TICKET_CHECK_bAllowEntrance);
        _bDenied = (Button) findViewById(R.id.TICKET_CHECK_bDenieEntrance);
        _bEntrance = (Button) findViewById(R.id.TICKET_CHECK_bEntrance);
        _bInfo = (ImageButton) findViewById(R.id.TICKET_bInfo);
        _twInfo = (TextView) findViewById(R.id.TICKET_twInfo);
        _twDiscount = (TextView) findViewById(R.id.TICKET_twDiscount);
        _twAdditionalGoods = (TextView) findViewById(R.id.TICKET_twAdditionalGoods);
        _twShowName = (TextView) findViewById(R.id.TICKET_twShowName);
        _twShowTime = (TextView) findViewById(R.id.TICKET_twShowTime);
        
        if(a != null){
        	
        	// stats info
            int historySize = a.getInt(R.styleable.ViewTicket_infoCount, 0);
        	
        	// discount info
            String discount = a.getString(R.styleable.ViewTicket_discount);
            
            // show info
            String showName = a.getString(R.styleable.ViewTicket_ticketShowName);
            String showTime = a.getString(R.styleable.ViewTicket_ticketShowTimeAndPlace);
            String additionalGoods = a.getString(R.styleable.ViewTicket_goods);

            setTicketCheckParameters(historySize, discount, additionalGoods, showName, showTime);
            a.recycle();
        }

    }

    /**
     * Every field is rewritten on each call, so a null or empty value clears it rather than
     * keeping an older text. The history count is formatted into the info string only when
     * positive: 3 yields the used-ticket text formatted with 3, while 0 or less clears the line.
     */
    public void setTicketCheckParameters(int historySize, String discount, String additionalGoods, String showName, String showTime){
        //***** history ******
    	if(historySize <= 0){
        	_twInfo.setText("");
        }else{	
	        _twInfo.setText(getResources().getString(R.string.TICKET_twInfoTicketUsed, historySize));
        }
    	
    	// discount info
    	if(discount != null && discount.length()!=0){
    		_twDiscount.setText(discount);
    	}else{
    		_twDiscount.setText("");
    	}
    	
    	// additional goods
    	if(additionalGoods != null && additionalGoods.length()!=0){
    		_twAdditionalGoods.setText(additionalGoods);
    	}else{
    		_twAdditionalGoods.setText("");
    	}
    	
    	// physical entrance button
    	_bEntrance.setText(getResources().getString(R.string.TICKET_bEntrance, historySize));
    	
    	// show info
    	if(showName!= null && showName.length()>0){
    		_twShowName.setText(showName);
    	}else{
    		_twShowName.setText("");
    	}
    	
    	if(showTime!= null && showTime.length()>0){
    		_twShowTime.setText(showTime);
    	}else{
    		_twShowTime.setText("");
    	}
    }
    
    /**
     * Replaces tags and listener on the allow, deny and exit buttons only, in left, center, right
     * order. The entrance and info buttons keep what CreateInstance gave them.
     */
    public void setOnClickListener(int leftBtnTag, int centerBtnTag, int rightBtnTag, View.OnClickListener listener){
    	_bAllowed.setTag(leftBtnTag);
        _bAllowed.setOnClickListener(listener);
        
        // assign listener to deny button
        _bDenied.setTag(centerBtnTag);
        _bDenied.setOnClickListener(listener);
        
        // assign listener to exit button
        _bExit.setTag(rightBtnTag);
        _bExit.setOnClickListener(listener);
    }
    
    /**
     * Detaches the same three buttons; the entrance and info buttons still call their listener.
     */
    public void removeAllListeners(){
    	_bAllowed.setOnClickListener(null);
    	_bDenied.setOnClickListener(null);
    	_bExit.setOnClickListener(null);
    }

	/**
	 * Kept empty because Init looks up no scanner text view for it to update.
	 */
	@Override
	public void onScannerStateChanged(boolean scannerConnected) {
		// custom view has no information about scanner state change
		return;	
	}
   
}
