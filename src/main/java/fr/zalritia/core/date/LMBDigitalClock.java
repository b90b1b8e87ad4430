/*
 * Shows the current date and time in a text view, refreshed every 250 ms. The constructor starts a
 * thread that runs the runnable once. Each run stores calendar fields in static strings, sets the
 * text, and reposts itself on the handler. That handler is tied to the looper of the thread that
 * built the view.
 */
package fr.zalritia.core.date;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

@Deprecated
public class LMBDigitalClock extends TextView {
	
	/**
	 * Static, so every instance writes, and getStandardDate reads, the same values; they stay null
	 * until the first run.
	 */
	private static String day,month,year,hour,min;
	final int REFRESH_DATE_MILLISEC = 250;
	final Handler handler = new Handler();
	final Runnable runnable = new Runnable() {
        @Override
        public void run() {
			day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
			month = Calendar.getInstance().getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.FRANCE);
			year = Calendar.getInstance().get(Calendar.YEAR) + "";
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "";
			min = Calendar.getInstance().get(Calendar.MINUTE) + "";
			// Pads to two digits, so hour 9 and minute 5 show as 09:05.
			if(hour.length() < 2){
				hour = "0"+hour;
			}
			if(min.length() < 2){
				min = "0"+min;
			}
			setText(getStandardDate());
            handler.postDelayed(this, REFRESH_DATE_MILLISEC);
        }
    };
	
	@Override
	protected void finalize() throws Throwable {
		handler.removeCallbacks(runnable);
		super.finalize();
	}
	
	public LMBDigitalClock(Context context) {
		super(context);
		new Thread() {
            @Override
            public void run() {
                super.run();
                runnable.run();
            }

        }.start();
	}
	
	public static String getStandardDate(){
		return day+"-"+month +"-"+year+" "+hour+":"+min;
	}

	public LMBDigitalClock(Context context, AttributeSet attrs) {
		this(context);
	}
}
