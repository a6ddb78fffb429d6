/*
 * Shows one history entry as a row with a date-time text and an "allowed by" text. Instances come
 * either from CreateInstance, which fills the texts from a HistoryItem, or from XML inflation,
 * which reads them from the ViewTicket styleable attributes. Both paths inflate the same layout in
 * Init before any text is set.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sk.beltaro.data.HistoryItem;
import sk.beltaro.pipboy.R;

public class ViewInfoboxItem extends RelativeLayout {

    private TextView _twDateTime, _twAllowedBy;

    /**
     * The allowed-by text joins state and checkTaker with " - ", so state "OK" and taker "G1" give
     * "OK - G1". A null field is concatenated as the literal text "null".
     */
    public static ViewInfoboxItem CreateInstance(Context context, HistoryItem hi) {
        ViewInfoboxItem v = new ViewInfoboxItem(context);
        String allowedBy = hi.state + " - " + hi.checkTaker;
        v.setTicketParameters(hi.dateTime, allowedBy);
        return v;
    }

    private ViewInfoboxItem(Context context) {
        super(context);
        Init(context, null);
    }

    public ViewInfoboxItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket);
        Init(context, typedArray);
    }

    public ViewInfoboxItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewTicket, defStyle, 0);
        Init(context, typedArray);
    }

    /**
     * Must run before setTicketParameters, because the text views are looked up only after the
     * layout is inflated into this view. When attributes are given, index 1 supplies the date-time
     * and index 0 the allowed-by text, and the array is recycled once both are read.
     */
    private void Init(Context context, TypedArray typedArray) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_infobox_item, this);

        //note that pointers to view components are dereferenced without further null checks
        _twDateTime = (TextView) findViewById(R.id.ENTRANCE_twDateTime);
        _twAllowedBy = (TextView) findViewById(R.id.ENTRANCE_twAllowedBy);
        if(typedArray != null) {
            String dateTime = typedArray.getString(R.styleable.ViewTicket_dateTime);
            String allowedBy = typedArray.getString(R.styleable.ViewTicket_allowedBy);
            setTicketParameters(dateTime, allowedBy);
            typedArray.recycle();
        }
    }

    /**
     * sets string parameters of the view
     * @param dateTime
     * @param allowedBy
     */
    public void setTicketParameters(String dateTime, String allowedBy) {
        // Null inputs clear the field instead of leaving it untouched, so a reused view never
        // keeps an earlier value.
        if(dateTime != null)
            _twDateTime.setText(dateTime);
        else
            _twDateTime.setText("");

        if(allowedBy != null)
            _twAllowedBy.setText(allowedBy);
        else
            _twAllowedBy.setText("");
    }
}
