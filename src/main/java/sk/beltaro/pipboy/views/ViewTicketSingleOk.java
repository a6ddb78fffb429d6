/*
 * Builds the ticket-check panel, which shows the scanner's connection state, the current show's
 * name and hall/date/time, and discount and additional-goods text, with buttons wired to a click
 * listener supplied by the caller. CreateInstance formats entrance and show data into display
 * strings and passes them to setTicketParameters. The XML constructors read the same values from
 * styled attributes instead. Init must run first, because it inflates the layout and looks up the
 * child views that setTicketParameters and onScannerStateChanged write to.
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
import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.R;
import sk.beltaro.pipboy.Ticket;
import sk.beltaro.pipboy.component.ViewType;

public class ViewTicketSingleOk extends ABaseView {

	private TextView _twScanner, _twInfo, _twThisShowName, _twThisShowTimeAndPlace, _twAdditionalGoods;
	private ImageButton _bInfo;
	private Button _bAllowed, _bDenied, _bEnterTicketNumber;

	/**
	 * Builds the view, then wires the buttons, then formats the text, so every child view already
	 * exists before setTicketParameters is called. A null entranceInfo or showDetails leaves the
	 * matching strings null, which clears those text fields.
	 */
	public static ViewTicketSingleOk CreateInstance(Context context, View.OnClickListener listener, boolean scannerConnected, EntranceInfo entranceInfo, ShowDetails showDetails)
	{
		// Discounts pick the discount layout; every other ticket gets the plain one.
		ViewTicketSingleOk viewTicket = new ViewTicketSingleOk(context, entranceInfo != null
				&& entranceInfo.discounts != null && entranceInfo.discounts.length > 0 ? ViewType.discount : ViewType.initial);

		String additionalGoods = null;
		String discounts = null;
		if (entranceInfo != null) {
			String text;
			// The getter is called only when the array is non-empty, and its result is used only
			// if it is non-empty. The result is prefixed with a localized label and a space.
			if (entranceInfo.additionalGoods != null && entranceInfo.additionalGoods.length > 0) {
				text = entranceInfo.getAdditionalGoods();
				if(text != null && text.length() > 0) {
					additionalGoods = context.getResources().getString(R.string.TICKET_txtSubmit) + " " + text;
				}
			}
			if (entranceInfo.discounts != null && entranceInfo.discounts.length > 0) {
				text = entranceInfo.getDiscounts();
				if(text != null && text.length() > 0) {
					discounts = context.getResources().getString(R.string.TICKET_txtDiscount) + " " + text;
				}
			}
		}
		
		// the tag tells the click listener which action was requested
		viewTicket._bInfo.setTag(Ticket.BID_INFO);
		viewTicket._bInfo.setOnClickListener(listener);
		
		// findViewById returns null when the inflated layout has no view with that id, so each
		// button is wired only if it is present.
		if(viewTicket._bAllowed != null) {
			viewTicket._bAllowed.setTag(Ticket.BID_CHECK_ACCESS_ALLOWED);
			viewTicket._bAllowed.setOnClickListener(listener);
		}
		if(viewTicket._bDenied != null) {
			viewTicket._bDenied.setTag(Ticket.BID_CHECK_ACCESS_DENIED);
			viewTicket._bDenied.setOnClickListener(listener);
		}
		if(viewTicket._bEnterTicketNumber != null) {
			viewTicket._bEnterTicketNumber.setTag(Ticket.BID_ENTER_TICKET_NUMBER);
			viewTicket._bEnterTicketNumber.setOnClickListener(listener);
		}

		String showName = null;
		String showDateTime = null;
		if(showDetails != null) {
			showName = showDetails.name;
			// For hall H, date D and start T, this produces "H, D, T".
			showDateTime = showDetails.hall + ", " + showDetails.date + ", " +showDetails.timeStart; 
		}
		
		viewTicket.setTicketParameters(scannerConnected, showName, showDateTime, discounts, additionalGoods);
		
		return viewTicket;
	}
	
	/**
	 * Used only by the factory. It passes null attributes, so Init skips reading attributes, and
	 * CreateInstance supplies the values afterwards.
	 */
	private ViewTicketSingleOk(Context context, ViewType viewType) {
		
		super(context);

		Init(context, null, viewType);
	}

	public ViewTicketSingleOk(Context context, AttributeSet attrs) {
		
		super(context, attrs);

		// Init recycles this TypedArray after reading it.
		Init(context, context.obtainStyledAttributes(attrs, R.styleable.ViewTicket), ViewType.initial);
	}
	
	public ViewTicketSingleOk(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);

		Init(context, context.obtainStyledAttributes(attrs, R.styleable.ViewTicket, defStyle, 0), ViewType.initial);
	}

	private void Init(Context context, TypedArray styledAttributes, ViewType viewType) 
	{
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The view type picks which layout is inflated into this view. Both layouts are looked up
		// with the same ids below.
		if (viewType == ViewType.discount) {
			factory.inflate(R.layout.view_ticket_single_ok_discount, this);
		}
		else {
			factory.inflate(R.layout.view_ticket_single_ok, this);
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
		
		if (styledAttributes != null) {
			
			// Values are read by position within the ViewTicket styleable. Discounts and goods are
			// not read from attributes, so both are passed as null.
			boolean scannerConnected = styledAttributes.getBoolean(R.styleable.ViewTicket_scannerConnected, false);

			String showName = styledAttributes.getString(R.styleable.ViewTicket_thisShowName);
			String showTimeAndPlace = styledAttributes.getString(R.styleable.ViewTicket_thisShowTimeAndPlace);
			
			setTicketParameters(scannerConnected, showName, showTimeAndPlace, null, null);

			// Returns the TypedArray for reuse. It must not be read after this call.
			styledAttributes.recycle();
		}
	}
	
	/**
	 * A null show name, time, or goods string clears that field to empty. A null discounts string
	 * leaves the info text unchanged.
	 */
	public void setTicketParameters(boolean scannerConnected, String showName, String showTimeAndPlace, String discounts, String additionalGoods)
	{
		onScannerStateChanged(scannerConnected);

		if(showName != null) {
			_twThisShowName.setText(showName);
		}
		else {
			_twThisShowName.setText("");
		}
		
		if(showTimeAndPlace != null) {
			_twThisShowTimeAndPlace.setText(showTimeAndPlace);
		}
		else {
			_twThisShowTimeAndPlace.setText("");
		}

		if(discounts != null) {
			_twInfo.setText(discounts);
		}
		
		if(additionalGoods != null) {
			_twAdditionalGoods.setText(additionalGoods);
		}
		else {
			_twAdditionalGoods.setText("");
		}
	}

	@Override
	public void onScannerStateChanged(boolean connected) {

		// Some layouts may lack the scanner label. Returning early avoids dereferencing null.
		if (_twScanner == null) return;
		
		if(connected) {
			_twScanner.setText(R.string.TICKET_twScannerConnected);
			_twScanner.setTextColor(getResources().getColor(R.color.TICKET_twScannerConnected));
		}
		else {
			_twScanner.setText(R.string.TICKET_twScannerNotConnected);
			_twScanner.setTextColor(getResources().getColor(R.color.TICKET_twScannerNotConnected));
		}
	}
}
