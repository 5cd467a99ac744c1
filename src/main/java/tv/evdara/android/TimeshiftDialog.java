/*
 * Shows a dialog for choosing a past moment to play back on the current channel: a 24-hour time
 * picker for hour and minute, a number picker over the last ten days, and buttons to start
 * playback from that moment, cancel, or return to live. Most of onCreate wires remote-control
 * D-pad navigation, reaching the pickers' inner text fields by reflection and giving each field
 * and button its own key listener that moves focus between hour, minute, day and the three
 * buttons. The shared init_fix counter, raised by text changes and set to 3 by the time picker's
 * focus listener, decides when hour and minute edits move focus onward. On confirm, startTimeshift
 * turns the chosen day, hour and minute into epoch seconds and hands them, with the channel's
 * catchup value, to the activity's tvMgr. The pickers, buttons and day arrays are assigned only in
 * onCreate, so the listeners and startTimeshift rely on it having run.
 */
package tv.evdara.android;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Acts as its own click listener for the three buttons; their key presses are handled separately
 * by the per-button key listeners set in onCreate.
 */
class TimeshiftDialog extends Dialog implements android.view.View.OnClickListener {
	public Dialog d;
	public Button yes, no, live;
	/**
	 * Owning activity; supplies the title string, tvMgr for channel and timeshift calls, the video
	 * view and mainMenu.
	 */
	public VideoPlayerActivity activity;
	DatePicker.OnDateChangedListener dateSetListener;
	public TimePicker tp;
	/**
	 * Inner text fields of the time and number pickers, found by reflection in onCreate; each
	 * stays null when the runtime picker class has no field of that exact name.
	 */
	EditText mMinuteSpinnerInput, mDateSpinnerInput, mHourSpinnerInput;
	Spinner mMsp;
	/**
	 * Counts text changes before the watchers may move focus: 0 at creation, raised by both text
	 * watchers, and set to 3 by any focus change of the time picker. The minute watcher moves on
	 * only above 2, the hour watcher only above 0.
	 */
	int init_fix = 0;

	boolean firstRightMinute = true;
	
	NumberPicker numberPicker;

	
	private static final String TAG = "Timeshift";
	
	/**
	 * Parallel arrays indexed by the number picker value: index 9 is today and index 0 is nine
	 * days earlier, holding year, zero-based month and day of month exactly as Calendar returns
	 * them, so they can go straight into componentTimeToTimestamp.
	 */
	int years[], months[], days[];
	
	Button btnUp, btnDown;
	TextView textViewMid, textViewBottom, textViewUp;
	
	/**
	 * Set on the time picker near the end of onCreate; a focus change in either direction, gained
	 * or lost, sets init_fix to 3, after which both text watchers move focus on a two-character
	 * entry.
	 */
	View.OnFocusChangeListener focus=new View.OnFocusChangeListener(){ 
		 
	      @Override 
	      public void onFocusChange(View v, boolean hasFocus) { 
	         init_fix = 3; 
			Log.v(TAG, "FocusChange");
	         } 
	     };

			
	/**
	 * Only stores the activity; views are looked up in onCreate, which runs when the dialog is
	 * first shown.
	 */
	public TimeshiftDialog(VideoPlayerActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	// D-pad navigation for the minute field of the time picker
	View.OnKeyListener minuteKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returns true, consuming the event, for each key it handles; any other key returns
			// false so the field and dialog can process it.
			boolean flag = true;
			Log.v(TAG, "keyPressed = " + keyCode);
			Log.v(TAG, "keyEvent = " + event.getAction());
			
			// RIGHT moves focus toward the day picker, first asking it of the picker view and then
			// of the picker's inner text field.
			if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				Log.v(TAG, "Pereydem na spinner");
	            numberPicker.setFocusableInTouchMode(true);
	            numberPicker.setFocusable(true);
	            numberPicker.setSelected(true);
	            
	            numberPicker.requestFocus();
	            
	            mDateSpinnerInput.setFocusableInTouchMode(true);
	            mDateSpinnerInput.setFocusable(true);
	            mDateSpinnerInput.setSelected(true);
	            mDateSpinnerInput.requestFocus();
	            }
			else if((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event.getAction() == KeyEvent.ACTION_DOWN))
			{
		            mHourSpinnerInput.setFocusableInTouchMode(true);
		            mHourSpinnerInput.setFocusable(true);
		            mHourSpinnerInput.requestFocus();
			}
			else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (event.getAction() == KeyEvent.ACTION_DOWN))
			{
				Log.v(TAG, "Min Down");
				// DOWN raises the minute by one through the TimePicker and UP lowers it by one;
				// focus is then asked again for the minute field so it stays put after the text
				// update.
				tp.setCurrentMinute(tp.getCurrentMinute() + 1);
                mMinuteSpinnerInput.setFocusableInTouchMode(true);
                mMinuteSpinnerInput.setFocusable(true);
                mMinuteSpinnerInput.requestFocus();
			}
			else if((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (event.getAction() == KeyEvent.ACTION_DOWN))
			{
				Log.v(TAG, "Min Down");
				tp.setCurrentMinute(tp.getCurrentMinute() - 1);
                mMinuteSpinnerInput.setFocusableInTouchMode(true);
                mMinuteSpinnerInput.setFocusable(true);
                mMinuteSpinnerInput.requestFocus();
			}
			else if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
			{
				Log.v(TAG, "!!!!To OK");
		        // ENTER only moves focus to the yes button; starting timeshift takes a second
		        // ENTER or CENTER press there.
		        yes.setFocusableInTouchMode(true);
		        yes.setFocusable(true);
				yes.requestFocus();
	         }
			else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
	            // CENTER is matched on any action, not only ACTION_DOWN, so both its down and up
	            // events move focus to yes and are consumed.
	            Log.v(TAG, "Center");
	            yes.setFocusableInTouchMode(true);
		        yes.setFocusable(true);
		        yes.requestFocus();
	         }
			else
			{
				flag = false;
			}
			
	 		return flag;
	      } 
		
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those lookups find
		// nothing.
		setContentView(R.layout.timeshift_dialog);
		
		setTitle(activity.getResources().getString(R.string.timeshift_title));

		dateSetListener = new DatePicker.OnDateChangedListener() {
		       @Override
		       public void onDateChanged(DatePicker view, int year,  
		             int monthOfYear, int dayOfMonth) {
		          Calendar c = Calendar.getInstance();
		          c.set(year, monthOfYear, dayOfMonth);
		          Log.v(TAG, "Change");
		       }
		   };

		Log.v(TAG, "Init Listener");
		
		tp = (TimePicker) findViewById(R.id.timePicker1);
		// 24-hour mode makes getCurrentHour return 0 to 23, which componentTimeToTimestamp takes
		// directly as hourOfDay.
		tp.setIs24HourView(true);
		
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// The current local hour and minute are set before the text watchers below are attached.
		tp.setCurrentHour(hour);
		tp.setCurrentMinute(minute);


		tp.setFocusableInTouchMode(true);
		tp.setFocusable(true);
		tp.requestFocus();

		tp.clearFocus();

		// Reach the time picker's internal text fields via reflection to control D-pad focus
		try {
			// getDeclaredFields lists only fields declared by the runtime class itself, not
			// inherited ones, and names are compared exactly, so a class that keeps these fields
			// elsewhere leaves the inner fields null.
			Field[] f = tp.getClass().getDeclaredFields();
			for (Field field : f) {
				if (field.getName().equals("mMinuteSpinner")) {
				}
				if (field.getName().equals("mMinuteSpinnerInput")) {
					field.setAccessible(true);
					mMinuteSpinnerInput = (EditText) field
							.get(tp);
					mMinuteSpinnerInput
							.setOnKeyListener(minuteKeyListener);
					
					mMinuteSpinnerInput.addTextChangedListener(new TextWatcher() {
					
					@Override
			          public void afterTextChanged(Editable s){ 
					}

					@Override
			          public void beforeTextChanged(CharSequence s, int start, 
											  int count, int after){          
					}

					@Override
			          public void onTextChanged(CharSequence s, int start,
											  int before, int count){
						// Until init_fix is above 2, a change here only raises the counter and
						// sends focus back to hour; the counter is shared with the hour watcher,
						// so its increments count too. From 0, three such changes bring it to 3.
						// After that, or after a time-picker focus change, a two-character minute
						// such as "07" moves focus to the day field, while a one-character text
						// keeps focus here.
						if (init_fix>2) {
							if (s.length()==2) {
								  Log.v(TAG, "Perehod na datu");
						          mDateSpinnerInput.setFocusableInTouchMode(true);
						          mDateSpinnerInput.setFocusable(true);
						          mDateSpinnerInput.requestFocus();
							}
							
						}
						else {
							init_fix++;
							Log.v(TAG, "Seychas init_fix="+init_fix);
				            mHourSpinnerInput.setFocusableInTouchMode(true);
				            mHourSpinnerInput.setFocusable(true);
				            
				            mHourSpinnerInput.requestFocus();

							
						}
					} 
			       });
				}
				if (field.getName().equals("mHourSpinnerInput")) {
					field.setAccessible(true);
					mHourSpinnerInput = (EditText) field
							.get(tp);
					// Same scheme as minuteKeyListener without a LEFT case: RIGHT goes to minute,
					// DOWN and UP step the hour by +1 and -1, and ENTER and CENTER send focus to
					// yes.
					mHourSpinnerInput
							.setOnKeyListener(new View.OnKeyListener() {
								@Override
								public boolean onKey(View v, int keyCode, KeyEvent event) {
									boolean flag = true;
									if((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN))
									{
										mMinuteSpinnerInput.setFocusableInTouchMode(true);
										mMinuteSpinnerInput.setFocusable(true);
										mMinuteSpinnerInput.requestFocus();
									}
									else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (event.getAction() == KeyEvent.ACTION_DOWN))
									{
										Log.v(TAG, "Min Down");
										tp.setCurrentHour(tp.getCurrentHour() + 1);
										mHourSpinnerInput.setFocusableInTouchMode(true);
										mHourSpinnerInput.setFocusable(true);
										mHourSpinnerInput.requestFocus();
									}
									else if((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (event.getAction() == KeyEvent.ACTION_DOWN))
									{
										Log.v(TAG, "Min Down");
										tp.setCurrentHour(tp.getCurrentHour() - 1);
										mHourSpinnerInput.setFocusableInTouchMode(true);
										mHourSpinnerInput.setFocusable(true);
										mHourSpinnerInput.requestFocus();
									}
									else if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
									{
										Log.v(TAG, "!!!!To OK");
										yes.setFocusableInTouchMode(true);
										yes.setFocusable(true);
										yes.requestFocus();
									}
									else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
									{
										Log.v(TAG, "Center");
										yes.setFocusableInTouchMode(true);
										yes.setFocusable(true);
										yes.requestFocus();
									}
									else
									{
										flag = false;
									}
									return flag;
								}
							});
					// The picker and then its hour field are focused, so the dialog opens with the
					// hour ready for D-pad input.
					tp.setFocusableInTouchMode(true);
					tp.setFocusable(true);
					tp.requestFocus();
					
					mHourSpinnerInput.setFocusableInTouchMode(true);
					mHourSpinnerInput.setFocusable(true);
					mHourSpinnerInput.requestFocus();
					
					mHourSpinnerInput.addTextChangedListener(new TextWatcher() {
					
					@Override
			          public void afterTextChanged(Editable s){ 
					}

					@Override
			          public void beforeTextChanged(CharSequence s, int start, 
											  int count, int after){          
					}

					@Override
			          public void onTextChanged(CharSequence s, int start,
											  int before, int count){
						Log.v(TAG, "V3");
						Log.v(TAG, "! init_fix="+init_fix);
						Log.v(TAG, "s.length()="+s.length());
							// Focus moves on to minute once the text has two characters and
							// init_fix is above 0; otherwise the change only raises the counter,
							// so the first change seen at 0 never moves focus, even with two
							// characters.
							if ((s.length()==2) && (init_fix>0)) {
								  Log.v(TAG, "Perehod#1");
						          mMinuteSpinnerInput.setFocusableInTouchMode(true);
						          mMinuteSpinnerInput.setFocusable(true);
						          mMinuteSpinnerInput.requestFocus();
							}
							else {
								init_fix++;
								Log.v(TAG, "Seychas init_fix="+init_fix);
								
							}
							Log.v(TAG, "End V3");
					} 
			       });
				}

			}
		} catch (SecurityException e) {
			// Reflection errors are only logged; fields not reached stay null and the rest of
			// onCreate still runs.
			Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d("ERROR", e.getMessage());
		}
		
		// Under LEFT and RIGHT, focus moves among the buttons in the order no, yes, live, and UP
		// from any button leads back into the day picker.
		yes = (Button) findViewById(R.id.btn_yes);
        // This listener returns true for the keys it handles; any other key, BACK included, goes
        // on to the dialog. ENTER and DPAD_CENTER call startTimeshift on ACTION_DOWN.
        yes.setOnKeyListener(new View.OnKeyListener() {
             @Override
             public boolean onKey(View v, int keyCode, KeyEvent event) {
             	if((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
             		{
	                 live.setFocusableInTouchMode(true);
	                 live.setFocusable(true);
	                 live.requestFocus();
             		}
             	else if((KeyEvent.KEYCODE_DPAD_LEFT == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
         		{
	                 no.setFocusableInTouchMode(true);
	                 no.setFocusable(true);
	                 no.requestFocus();
         		}
             	else if((KeyEvent.KEYCODE_DPAD_UP == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
        		{
            		mDateSpinnerInput.setFocusableInTouchMode(true); 
            		mDateSpinnerInput.setFocusable(true); 
            		mDateSpinnerInput.requestFocus();
        		}
             	else if(((KeyEvent.KEYCODE_ENTER == keyCode) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) && (event.getAction() == KeyEvent.ACTION_DOWN))
         			{
             		TimeshiftDialog.this.startTimeshift();
         			}
             	else
             		return false;
             	return true;
	         }
        }); 
        no = (Button) findViewById(R.id.btn_no);
        // This listener consumes the keys it handles, as the "yes" listener does. ENTER and
        // DPAD_CENTER close the dialog without starting timeshift.
        no.setOnKeyListener(new View.OnKeyListener() {
             @Override
             public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
            		{
            		Log.v(TAG, "---> Right from No");
            		yes.setFocusableInTouchMode(true); 
            		yes.setFocusable(true); 
            		yes.requestFocus();
            		}
            	else if((KeyEvent.KEYCODE_DPAD_UP == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
        		{
            		numberPicker.setFocusableInTouchMode(true); 
            		numberPicker.setFocusable(true); 
            		numberPicker.requestFocus();
        		}
            	else if(((KeyEvent.KEYCODE_ENTER == keyCode) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) && (event.getAction() == KeyEvent.ACTION_DOWN))
         			{
            		TimeshiftDialog.this.dismiss();
         			}
            	else
            		return false;
            	
             return true;
	         }
       }); 
		live = (Button) findViewById(R.id.btn_live);
        // This listener consumes the keys it handles. ENTER and DPAD_CENTER drop timeshift,
        // schedule a channel switch and then close the dialog.
        live.setOnKeyListener(new View.OnKeyListener() {
             @Override
             public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
             		{
	                 // RIGHT from the last button wraps round to the hour field, or to the time
	                 // picker when that field was not found.
	                 focusInput(mHourSpinnerInput, tp);
             		}
             	else if((KeyEvent.KEYCODE_DPAD_LEFT == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
         		{
	                 yes.setFocusableInTouchMode(true);
	                 yes.setFocusable(true);
	                 yes.requestFocus();
         		}
             	else if((KeyEvent.KEYCODE_DPAD_UP == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
        		{
            		numberPicker.setFocusableInTouchMode(true); 
            		numberPicker.setFocusable(true); 
            		numberPicker.requestFocus();
        		}
             	else if(((KeyEvent.KEYCODE_ENTER == keyCode) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) && (event.getAction() == KeyEvent.ACTION_DOWN))
         			{
             		// Live drops the timeshift and schedules a channel switch through tvMgr, then
             		// closes the dialog after both calls.
             		activity.tvMgr.removeTimeshift();
             		activity.tvMgr.switchChannelDelayed();
	                TimeshiftDialog.this.dismiss();
         			}
             	else
             		return false;
             	return true;
	         }
       }); 
        // Clicks go to onClick, which performs the same actions as ENTER in the key listeners, for
        // touch or pointer input.
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        live.setOnClickListener(this);
        
		tp.setFocusableInTouchMode(true);
		tp.setFocusable(true);
		tp.requestFocus();
		
		// Attached only after the earlier focus requests on tp, so those requests do not set
		// init_fix to 3.
		tp.setOnFocusChangeListener(focus);
		
		
       // Where reflection found no inner field, the key listeners below focus the picker itself.
       if (mHourSpinnerInput != null)
       {
            mHourSpinnerInput.setFocusableInTouchMode(true);
            mHourSpinnerInput.setFocusable(true);
            mHourSpinnerInput.requestFocus();
       }
       
       
        // Ten day labels in the "dd MMMM" pattern of the default locale: a two-digit day and the
        // full month name.
        String dayLabels[] = new String[10];
        
        Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("dd MMMM");
        years = new int[10];
        months = new int[10];
        days = new int[10];
        // Fill the last ten days, oldest first, today last
        for (int i = 0; i < dayLabels.length; i++) {
            String label = format.format(calendar.getTime());
            // Pass i=0 writes index 9 with today's date; each pass then steps the calendar back
            // one day, so i=9 writes index 0 with the date nine days ago. Calendar.add carries
            // across month and year ends, so a span crossing the first of a month still yields
            // consecutive days.
            dayLabels[dayLabels.length-i-1] = label;
            years[dayLabels.length-i-1] = calendar.get(Calendar.YEAR);
            months[dayLabels.length-i-1] = calendar.get(Calendar.MONTH);
            days[dayLabels.length-i-1] = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.DATE, -1);
        }

        numberPicker = (NumberPicker) findViewById(R.id.np);
        // setDisplayedValues needs at least max - min + 1 labels, here 10, so these bounds must
        // follow dayLabels.length.
        numberPicker.setMaxValue(dayLabels.length-1);
        numberPicker.setMinValue(0);
        numberPicker.setWrapSelectorWheel(false);
        
        numberPicker.setDisplayedValues(dayLabels);
        // Starts on index 9, which is today.
        numberPicker.setValue(dayLabels.length-1);
        
        numberPicker.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = true;
    			Log.v(TAG, "!keyPressed = " + keyCode);
    			Log.v(TAG, "!keyEvent = " + event.getAction());
                
    			// ENTER moves focus to yes; unlike the inner field's listener, this one has no
    			// CENTER case, so CENTER returns false here.
    			if((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
    				{
                	Log.v(TAG, "!!!!To OK");
			        yes.setFocusableInTouchMode(true);
			        yes.setFocusable(true);
					yes.requestFocus();
    				}
    			else if((KeyEvent.KEYCODE_DPAD_LEFT == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
        		{
		            focusInput(mMinuteSpinnerInput, tp);
			
        		}
    			else if((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN))
    			{
		            yes.setFocusableInTouchMode(true);
		            yes.setFocusable(true);
		            
		            yes.requestFocus();

			
    			}
    			else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (event.getAction() == KeyEvent.ACTION_DOWN))
    			{
    				Log.v(TAG, "Min Down");
    				// DOWN steps to the next later day and UP to an earlier one; with wrapping
    				// off, setValue keeps the value within 0 to 9, so DOWN on today stays on
    				// today.
    				numberPicker.setValue(numberPicker.getValue()+1);
    			}
    			else if((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (event.getAction() == KeyEvent.ACTION_DOWN))
    			{
    				Log.v(TAG, "Min Up");
    				numberPicker.setValue(numberPicker.getValue()-1);
    			}
    			else
    			{
    				flag=false;
    			}
    			return flag;

                
            }
        });
        
		// Reach the number picker's internal text field via reflection to control D-pad focus
		try {
			Field[] f = numberPicker.getClass().getDeclaredFields();
			for (Field field : f) {
				// mInputText is the picker's editable text; its listener repeats the picker's
				// LEFT, RIGHT, DOWN and UP moves, sends CENTER on any action to yes, and has no
				// ENTER case.
				if (field.getName().equals("mInputText")) {
					field.setAccessible(true);
					mDateSpinnerInput = (EditText) field
							.get(numberPicker);
					mDateSpinnerInput
							.setOnKeyListener(new View.OnKeyListener() {
					            @Override
					            public boolean onKey(View v, int keyCode, KeyEvent event) {
					                boolean flag = true;
					                
								if((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event.getAction() == KeyEvent.ACTION_DOWN))
			             		{
						            focusInput(mMinuteSpinnerInput, tp);
							
			             		}
								else if((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN))
					        		{
							                 yes.setFocusableInTouchMode(true);
							                 yes.setFocusable(true);
							                 yes.requestFocus();
						        		}
								else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (event.getAction() == KeyEvent.ACTION_DOWN))
			             		{
			             			Log.v(TAG, "Min Down");
			             			numberPicker.setValue(numberPicker.getValue()+1);
			             		}
			             		else if((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (event.getAction() == KeyEvent.ACTION_DOWN))
			             		{
			             			Log.v(TAG, "Min Up");
			             			numberPicker.setValue(numberPicker.getValue()-1);
			             		}
			             		else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			             		{
				                		 Log.v(TAG, "Center");
				                		 yes.setFocusableInTouchMode(true);
				                		 yes.setFocusable(true);
				                		 yes.requestFocus();
				                		 }
								else
												 {
													flag=false;
												 }
												 return flag;
					                
					            }
					        });
				}

			}
		} catch (SecurityException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d("ERROR", e.getMessage());
		}
	}
	
	/**
	 * Buttons are told apart by view id; a click on any other view does nothing.
	 */
	@Override
	public void onClick(View v) {

		Log.v(TAG, "onClick");
		if (v.getId() == R.id.btn_yes) {
			startTimeshift();
			
		} else if (v.getId() == R.id.btn_live) {
			activity.tvMgr.removeTimeshift();
			activity.tvMgr.switchChannelDelayed();
			dismiss();
		} else if (v.getId() == R.id.btn_no) {
			dismiss();
		}
	}
	
	void startTimeshift()
	{
		
		
		
		Log.v(TAG, "Start Timeshift");

		
		// The day index, hour and minute become epoch seconds before the channel check. Example:
		// index 9 with hour 14 and minute 30 gives today at 14:30:00 local time.
		int UT = (componentTimeToTimestamp(years[numberPicker.getValue()], months[numberPicker.getValue()], days[numberPicker.getValue()], tp.getCurrentHour(), tp.getCurrentMinute()));
		
		
		// With no current channel a toast is shown and the dialog stays open, so the user can
		// confirm again once the channel is known.
		if (activity.tvMgr.getCurrentChannel() == null)
		{
			Toast toast = Toast.makeText(getContext(),
					"Пожалуйста подождите, EPG еще не загрузилось",
					Toast.LENGTH_LONG);
			toast.show();
		} else {
			Log.v("Time", "Peredaem " + activity.tvMgr.getCurrentChannel().catchup);
			Log.v("UT", "corUT="+UT);
			// The current channel's catchup value and the computed seconds are passed together;
			// the video view then goes full screen, mainMenu.goFromGroup is cleared and the dialog
			// closes.
			activity.tvMgr.loadTimeshiftURL(activity.tvMgr.getCurrentChannel().catchup, UT);
			Log.v(TAG, "switch!");
			activity.getVideoView().switchToFullScreen();
			activity.mainMenu.goFromGroup = false;
			dismiss();
		}
	}
	
	/**
	 * Focuses a picker's inner field, or the picker itself where reflection did not find that field
	 * (the runtime class keeps it elsewhere).
	 */
	void focusInput(View input, View picker) {
		View v = (input != null) ? input : picker;
		v.setFocusableInTouchMode(true);
		v.setFocusable(true);
		v.requestFocus();
	}

	/**
	 * Turns a picked local date and time into whole seconds since the epoch, in the device's
	 * default time zone, at second :00 of the picked minute. Calendar.set with these five fields
	 * leaves the seconds and milliseconds of the current moment in place, so the seconds are set
	 * to 0 and dividing by 1000 drops the milliseconds, e.g. 90,060,500 ms gives 90,060 s. The
	 * month is zero-based, as Calendar.MONTH stores it.
	 */
	int componentTimeToTimestamp(int year, int month, int day, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hourOfDay, minute);
        c.set(Calendar.SECOND, 0);
        return (int) (c.getTimeInMillis() / 1000L);
	}
}
