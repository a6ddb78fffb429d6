/*
 * On-screen text keyboard built from a layout. Control buttons carry a KeyType tag, character
 * buttons _b1 to _b41 carry the Character they type, and onClick dispatches on the tag's type. The
 * standard, shifted and special layouts come from a CharMap, and refreshCharset relabels every
 * character button for the current one. A tap on shift works for one character and then reverts,
 * while a long press locks shifted mode until shift is tapped again. Other control keys and typed
 * characters are passed to KeyboardClickListener, and _sync guards the mode state.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import sk.beltaro.pipboy.R;

public class TextKeyboard extends LinearLayout implements View.OnClickListener {
	private static enum Keyboard { standard, shifted, special }
	private KeyboardClickListener _listener = null;
	/**
	 * Java monitors are reentrant, so onClick can hold this lock while calling refreshCharset,
	 * which takes it again.
	 */
	private final Object _sync = new Object();
	private Keyboard _keyboard = Keyboard.standard;
    /**
     * true means shifted mode was locked by a long press; any tap on shift clears it.
     */
    private boolean _stale;

	/**
	 * Shared default map; setCharMap replaces it and relabels the keys.
	 */
	protected CharMap _charMap = DefaultCharMap.singleton();
	
	public TextKeyboard(Context context) {
		super(context);
		
		init(context);
	}

	public TextKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public TextKeyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	private void init(Context ctx)
	{
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the keyboard layout directly as its children.
		inflater.inflate(R.layout.text_keyboard, this);
		
		Button bBackSpace = (Button) findViewById(R.id._bBackSpace);
		// The KeyType tags let onClick tell control keys from character keys, whose tags are
		// Characters.
		bBackSpace.setTag(KeyType.backSpace);
		bBackSpace.setOnClickListener(this);
		
		Button bEnter = (Button) findViewById(R.id._bEnter);
		bEnter.setTag(KeyType.enter);
		bEnter.setOnClickListener(this);
		
		Button bShift = (Button) findViewById(R.id._bShift);
		bShift.setTag(KeyType.shift);
		bShift.setOnClickListener(this);
        // Returning true consumes the long press, so the ordinary click handler does not also run
        // and undo the lock.
        bShift.setOnLongClickListener(v -> {
            synchronized(_sync) {
                _stale = true;
                refreshCharset(Keyboard.shifted);
            }

            return true;
        });
		
		Button bSpace = (Button) findViewById(R.id._bSpace);
		bSpace.setTag(KeyType.space);
		bSpace.setOnClickListener(this);
		
		Button bSpecialChars = (Button) findViewById(R.id._bSpecialChars);
		bSpecialChars.setTag(KeyType.specialChar);
		bSpecialChars.setOnClickListener(this);
		
		Button bClear = (Button) findViewById(R.id._bClear);
		bClear.setTag(KeyType.clear);
		bClear.setOnClickListener(this);
		
		// The keyboard always starts in the standard layout.
		refreshCharset(Keyboard.standard);
	}

	public Keyboard getKeyboard()
	{
		synchronized(_sync) {
			return _keyboard;
		}
	}
	
	private void refreshCharset(Keyboard type)
	{
		synchronized(_sync) {
	    	_keyboard = type;
			
		        Button shiftButton = ((Button) findViewById(R.id._bShift));
			if (shiftButton != null) {
				// The label shows the mode: "shift" when not shifted, "Shift" for one-shot shifted
				// mode and "SHIFT" when locked.
				shiftButton.setText(type != Keyboard.shifted ? "shift" : _stale ? "SHIFT" : "Shift");
				shiftButton.setTextColor(getResources().getColor(type == Keyboard.shifted && _stale ? R.color.znacka : R.color.BUTTON_text_keyboard));
			}

	    	// Buttons are found by name, "_b1" to "_b41", through getIdentifier on every refresh,
	    	// and these names are also the CharMap keys.
	    	for(int i = 1; i < 42; ++i)
	    	{
				String id = "_b" + i;
	    		Button b = ((Button) findViewById(getResources().getIdentifier(id, "id", getContext().getPackageName())));
	    		// Ids with no matching button in the layout are skipped.
	    		if (b != null)
	    		{
		    		b.setOnClickListener(this);
		    		
		    		Character c = null;
		    		
		    		if (_keyboard == Keyboard.special) c = _charMap.getSpecialChar(id);
		    		else if (_keyboard == Keyboard.shifted) c = _charMap.getShiftChar(id);
		    		else c = _charMap.getStandardChar(id);
		    		
		    		// A map that returns null for an id leaves that button blank and disabled; the
		    		// disabled button keeps its old tag but cannot be clicked.
		    		if (c != null)
		    		{
			    		b.setText(c.toString());
			    		
			    		// Setting the Character as the tag is what makes onClick treat the button
			    		// as a character key.
			    		b.setTag(c);
			    		b.setEnabled(true);
		    		}
		    		else
		    		{
		    			b.setText("");		    	
		    			b.setEnabled(false);
		    		}
	    		}
	    	}
		}
	}
	
	public CharMap getCharMap()
	{
		return _charMap;
	}
	
	public void setCharMap(CharMap map)
	{
		_charMap = map;
		// Swapping maps always returns to the standard layout and relabels the buttons at once.
		refreshCharset(Keyboard.standard);
	}
	
	public static interface KeyboardClickListener
	{
		void onClick(KeyType type, Character characters);
	}
	
	public static enum KeyType
	{
		enter,
		backSpace,
		space,
		shift,
		specialChar,
		clear,
		key
	}

	@Override
	public void onClick(View view) {
		// A view has one tag, so at most one of the two branches below runs.
		if (KeyType.class.isInstance(view.getTag()))
		{
			KeyType type = (KeyType)view.getTag();
			
			switch(type) {
				case specialChar:
					synchronized(_sync) {
						// Toggles between special and standard; pressing it in shifted mode also
						// switches to special.
						if (_keyboard == Keyboard.special) refreshCharset(Keyboard.standard);
						else refreshCharset(Keyboard.special);
					}
					break;
				case shift:
                    synchronized(_sync) {
                        // Any tap on shift clears the lock. Example: a long press sets shifted
                        // mode with _stale true, and a following tap clears _stale and goes back
                        // to standard.
                        _stale = false;

						if (_keyboard == Keyboard.special) refreshCharset(Keyboard.standard);
						else if (_keyboard == Keyboard.standard) refreshCharset(Keyboard.shifted);
						else if (_keyboard == Keyboard.shifted) refreshCharset(Keyboard.standard);
					}
					break;
				default:
                    // enter, backSpace, space and clear go to the listener with a null character;
                    // with no listener they do nothing.
                    if(_listener != null)
					    _listener.onClick(type, null);
			}
		}
		
		if (Character.class.isInstance(view.getTag()))
		{
			Character c = (Character)view.getTag();
			
			if(_listener != null)
				_listener.onClick(KeyType.key, c);

            // One-shot shift ends after one character. Example: tap shift, then _b21 sends 'A' and
            // the keyboard returns to standard; in locked mode it stays shifted.
            synchronized(_sync) {
			    if (_keyboard == Keyboard.shifted)
			        if(!_stale)
                        refreshCharset(Keyboard.standard);
            }
		}
	}
	
	/**
	 * Overloads View.setOnClickListener with a different parameter type and replaces any earlier
	 * listener.
	 */
	public void setOnClickListener(KeyboardClickListener listener)
	{
		_listener = listener;
	}
	
	public interface CharMap
	{
		Character getStandardChar(String id);
		Character getShiftChar(String id);
		Character getSpecialChar(String id);
	}
	
	public static class DefaultCharMap implements CharMap
	{
		private final Map<String, Character> _standard = new HashMap<String, Character>();
		private final Map<String, Character> _shift = new HashMap<String, Character>();
		private final Map<String, Character> _special = new HashMap<String, Character>();
		private static DefaultCharMap _singleton = null;
		private static final Object _sync = new Object();
		
		public static DefaultCharMap singleton()
		{
			// After the first call the instance is returned without locking; creation happens at
			// most once, under the lock.
			if (_singleton != null) return _singleton;
			
			synchronized(_sync)
			// Double-checked locking pattern
			{
				if (_singleton == null) _singleton = new DefaultCharMap();
				
				return _singleton;
			}
		}
		
		private DefaultCharMap()
		{
			// The standard layout has digits on _b1 to _b10, then letters with z on _b16 and y on
			// _b30, then punctuation on _b37 to _b41.
			_standard.put("_b1", '1');
			_standard.put("_b2", '2');
			_standard.put("_b3", '3');
			_standard.put("_b4", '4');
			_standard.put("_b5", '5');
			_standard.put("_b6", '6');
			_standard.put("_b7", '7');
			// This special entry is set among the standard ones; with it, the special map covers
			// all 41 ids.
			_special.put("_b7", '7');
			_standard.put("_b8", '8');
			_standard.put("_b9", '9');
			_standard.put("_b10", '0');
			_standard.put("_b11", 'q');
			_standard.put("_b12", 'w');
			_standard.put("_b13", 'e');
			_standard.put("_b14", 'r');
			_standard.put("_b15", 't');
			_standard.put("_b16", 'z');
			_standard.put("_b17", 'u');
			_standard.put("_b18", 'i');
			_standard.put("_b19", 'o');
			_standard.put("_b20", 'p');
			_standard.put("_b21", 'a');
			_standard.put("_b22", 's');
			_standard.put("_b23", 'd');
			_standard.put("_b24", 'f');
			_standard.put("_b25", 'g');
			_standard.put("_b26", 'h');
			_standard.put("_b27", 'j');
			_standard.put("_b28", 'k');
			_standard.put("_b29", 'l');
			_standard.put("_b30", 'y');
			_standard.put("_b31", 'x');
			_standard.put("_b32", 'c');
			_standard.put("_b33", 'v');
			_standard.put("_b34", 'b');
			_standard.put("_b35", 'n');
			_standard.put("_b36", 'm');
			_standard.put("_b37", ':');
			_standard.put("_b38", '_');
			_standard.put("_b39", '.');
			_standard.put("_b40", ',');
			_standard.put("_b41", '?');
			
			// Same as the standard layout except that the letters are upper case.
			_shift.put("_b1", '1');
			_shift.put("_b2", '2');
			_shift.put("_b3", '3');
			_shift.put("_b4", '4');
			_shift.put("_b5", '5');
			_shift.put("_b6", '6');
			_shift.put("_b7", '7');
			_shift.put("_b8", '8');
			_shift.put("_b9", '9');
			_shift.put("_b10", '0');
			_shift.put("_b11", 'Q');
			_shift.put("_b12", 'W');
			_shift.put("_b13", 'E');
			_shift.put("_b14", 'R');
			_shift.put("_b15", 'T');
			_shift.put("_b16", 'Z');
			_shift.put("_b17", 'U');
			_shift.put("_b18", 'I');
			_shift.put("_b19", 'O');
			_shift.put("_b20", 'P');
			_shift.put("_b21", 'A');
			_shift.put("_b22", 'S');
			_shift.put("_b23", 'D');
			_shift.put("_b24", 'F');
			_shift.put("_b25", 'G');
			_shift.put("_b26", 'H');
			_shift.put("_b27", 'J');
			_shift.put("_b28", 'K');
			_shift.put("_b29", 'L');
			_shift.put("_b30", 'Y');
			_shift.put("_b31", 'X');
			_shift.put("_b32", 'C');
			_shift.put("_b33", 'V');
			_shift.put("_b34", 'B');
			_shift.put("_b35", 'N');
			_shift.put("_b36", 'M');
			_shift.put("_b37", ':');
			_shift.put("_b38", '_');
			_shift.put("_b39", '.');
			_shift.put("_b40", ',');
			_shift.put("_b41", '?');
			
			// Digits stay on _b1 to _b10, so numbers can be typed in every layout.
			_special.put("_b1", '1');
			_special.put("_b2", '2');
			_special.put("_b3", '3');
			_special.put("_b4", '4');
			_special.put("_b5", '5');
			_special.put("_b6", '6');
			_special.put("_b8", '8');
			_special.put("_b9", '9');
			_special.put("_b10", '0');
			_special.put("_b11", '\\');
			_special.put("_b12", '|');
			_special.put("_b13", (char) 0x20AC);
			_special.put("_b14", '$');
			_special.put("_b15", '%');
			_special.put("_b16", '^');
			_special.put("_b17", '&');
			_special.put("_b18", '*');
			_special.put("_b19", '#');
			_special.put("_b20", '@');
			_special.put("_b21", '(');
			_special.put("_b22", ')');
			_special.put("_b23", '[');
			_special.put("_b24", ']');
			_special.put("_b25", '{');
			_special.put("_b26", '}');
			_special.put("_b27", ',');
			_special.put("_b28", '.');
			_special.put("_b29", ':');
			_special.put("_b30", '!');
			_special.put("_b31", '?');
			_special.put("_b32", '+');
			_special.put("_b33", '-');
			_special.put("_b34", '/');
			_special.put("_b35", '=');
			_special.put("_b36", '\'');
			_special.put("_b37", '"');
			_special.put("_b38", '^');
			_special.put("_b39", '~');
			_special.put("_b40", '<');
			_special.put("_b41", '>');
		}
		
		@Override
		public Character getStandardChar(String id) {
			// Returns null for ids missing from the map, which refreshCharset shows as a disabled
			// key.
			return _standard.get(id);
		}

		@Override
		public Character getShiftChar(String id) {
			return _shift.get(id);
		}

		@Override
		public Character getSpecialChar(String id) {
			return _special.get(id);
		}		
	}
}
