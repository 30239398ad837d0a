package com.raltefen.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.raltefen.R;
import com.torbenia.core.util.Maps;
import com.torbenia.core.util.UIUtils;

import java.util.Map;

/**
 * Simple and non-intrusive interface for tracking user interaction events with Flurry.
 * Call getInstance(Context), which creates and initializes a Singleton class that holds an internal reference to
 * the Context.
 * DO NOT store instances of this class since it holds an internal reference to the Context.
 */
public class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";


    /**
     * True if we shall really do analytics, this can be set to false to disable sending of
     * analytics data
     */
    private static final boolean ANALYTICS_ENABLED = true;

    /* Singleton Instance */
    private static AnalyticsUtils sInstance;


    private Context mApplicationContext;
    private boolean isTablet = false;

    private static AnalyticsUtils sEmptyAnalyticsUtils = new AnalyticsUtils(null, null) {

        @Override
        public void trackEvent(String category, String action, String label, String value) {
        }

        @Override
        public void trackPageView() {
        }

        @Override
        public void stopPageTracking() {
        }
    };

    /****
     * Creates a new instance of the tracking service
     *
     * @param code the Flurry API key
     */
    private AnalyticsUtils(Context context, String code) {
        if (context != null) {
            this.mApplicationContext = context;
            this.isTablet = UIUtils.isHoneycombTablet(context);
            FlurryAgent.onStartSession(context, code);
            Log.d(TAG, "Initializing Analytics");
        }
    }

    /****
     * Gets the singleton instance of the tracking service
     *
     * @param context the context used to start the session
     */
    public static AnalyticsUtils getInstance(Context context) {

        /* If we do not have an instance, then create a new one */
        if (sInstance == null) {
            if (context == null) {
                return sEmptyAnalyticsUtils; //avoid crashing for tests
            }
            Log.d(TAG, "new phone context");
            final String code = context.getResources().getString(R.string.flurry_api_key);
            sInstance = new AnalyticsUtils(context, code);
        }


        return sInstance;
    }

    /****
     * Track a page view.
     */
    public void trackPageView() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    FlurryAgent.onPageView();

                    Log.d(TAG, "Analytics trackPageView");
                } catch (Exception ignore) {
                }
                return null;
            }
        }.execute();
    }

    /****
     * Stop the analytics tracking
     */
    public void stopPageTracking() {


        FlurryAgent.onEndSession(mApplicationContext);

        /*
         * Clean up data
		 */

        mApplicationContext = null;

        sInstance = null;
    }

    /****
     * Logs an event to Flurry on a background thread; the category parameter is
     * prefixed with the device type.
     */
    public void trackEvent(final String category, final String action,
                           final String label, final String value) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, String> parameters = Maps.newHashMap();
                parameters.put("category", (isTablet ? "(tablet)" : "(phone)") + category);
                parameters.put("action", action);
                parameters.put("label", label);
                parameters.put("value", String.valueOf(value));
                try {
                    FlurryAgent.logEvent(category, parameters);
                    Log.d(TAG, "Analytics trackEvent: " + category + " / " + action + " / " + label + " / " + value);

                } catch (Exception e) {
                    Log.w(TAG, "Analytics trackEvent error: " + category + " / " + action + " / " + label + " / " + value, e);
                }
                return null;
            }
        }.execute();
    }


}
