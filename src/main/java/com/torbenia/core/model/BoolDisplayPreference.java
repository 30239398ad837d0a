/*
 * Shows a stored boolean as a non-selectable preference row whose title, message and icon level
 * switch between a positive and a negative set. The state comes from the persisted or default
 * value at setup, then follows the default shared preferences through a listener that init
 * registers and onPrepareForRemoval unregisters. Each change to the matching key updates
 * currentState and asks the hierarchy to rebind, which runs onBindView again.
 */
package com.torbenia.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbenia.core.R;

public class BoolDisplayPreference extends Preference  {
    private static final String TAG = BoolDisplayPreference.class.getSimpleName();

    /**
     * Chooses which title and message pair onBindView shows; true picks the positive set.
     */
    protected boolean currentState;

    protected String postiveMessage;
    protected String negativeMessage;
    protected String postiveTitle;
    protected String negativeTitle;
	

    public BoolDisplayPreference(Context context) {
        super(context);
        
        // This constructor neither sets the custom layout nor reads the styled attributes, so
        // titles and messages stay null.
        init();
    }

    public BoolDisplayPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoolDisplayPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        setLayoutResource(R.layout.preference_bool_display);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoolDisplayPreference, defStyle, 0);
        postiveMessage = a.getString(R.styleable.BoolDisplayPreference_positiveMessage);
        negativeMessage = a.getString(R.styleable.BoolDisplayPreference_negativeMessage);
        postiveTitle = a.getString(R.styleable.BoolDisplayPreference_positiveTitle);
        negativeTitle = a.getString(R.styleable.BoolDisplayPreference_negativeTitle);
        a.recycle();
        

    	init();
    	
    }
    
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);

    	final String title = currentState ? postiveTitle : negativeTitle;
    	// The icon below gets background level 1 for true and 0 for false, so its background
    	// drawable can switch image by level.
    	final String message = currentState ? postiveMessage : negativeMessage;
		((TextView)view.findViewById(android.R.id.title)).setText(title);        		
		((TextView)view.findViewById(R.id.message)).setText(message);
		((ImageView)view.findViewById(R.id.icon)).getBackground().setLevel( currentState ? 1:0);
		// The widget frame is forced visible whatever the base class set.
		view.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);
    	}
    
    @Override
    protected View onCreateView(ViewGroup parent) {
    	return  super.onCreateView(parent);
    
    	
    }

    protected void init(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	prefs.registerOnSharedPreferenceChangeListener(mChange);
    	setSelectable(false);
    }
    
    SharedPreferences.OnSharedPreferenceChangeListener mChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Matching ignores case, so a change to "Alarm" also updates a preference keyed
			// "alarm"; a missing boolean reads as false.
			if (key.compareToIgnoreCase(getKey()) == 0){
				Log.d(TAG,"got change in bool");
				currentState = sharedPreferences.getBoolean(key, false);

				notifyHierarchyChanged();
			}
			
		}
	};

	@Override
	protected void onPrepareForRemoval() {
		super.onPrepareForRemoval();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.unregisterOnSharedPreferenceChangeListener(mChange);
		
	}


	 @Override
	    protected Object onGetDefaultValue(TypedArray ta, int index) {
	        return ta.getBoolean(index, false);
	    }

	    @Override
	    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	        // With restoreValue the persisted boolean is read, false if absent; otherwise
	        // defaultValue is the Boolean built by onGetDefaultValue.
	        currentState = restoreValue ? getPersistedBoolean(false) : (Boolean) defaultValue;
	    }
    
    
    
}
