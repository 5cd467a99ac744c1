/*
 * Shows a dialog where the viewer picks a date and a 24-hour time, then seeks the current channel
 * to that moment, closes, or goes back to live. onCreate starts both pickers at the current local
 * date and time and finds the pickers' inner text inputs by reflection. It chains those inputs and
 * the three buttons with D-pad key listeners and text watchers, so focus loops hour, minute, day,
 * month, yes, live and back to hour; up from any button returns to the month input. Key presses on
 * the buttons are handled in their key listeners, touches go through onClick, and both routes lead
 * to the same actions. startTimeshift turns the picked values into epoch seconds with
 * componentTimeToTimestamp and passes them, with the channel's catchup value, to activity.tvMgr.
 */
package tv.evdara.android;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * Keeps the activity and the picker inputs in fields shared by all listeners made in onCreate;
 * each listener reads these fields when a key or text event fires, not when it is created.
 */
class TimeshiftOldDialog extends Dialog implements android.view.View.OnClickListener {

	    /**
	     * Assigned in onCreate and read by each other's key listeners to move focus left and right
	     * between the buttons.
	     */
	    public Button yes;
	    public Button no;
	    public Button live;
	    public Dialog d;
      /**
       * Source of tvMgr, the video view and mainMenu, used by startTimeshift and by the live
       * action.
       */
      public VideoPlayerActivity activity;
      DatePicker.OnDateChangedListener dateSetListener;

      /**
       * Inner text fields of the pickers, filled by reflection in onCreate; each stays null where
       * the picker's runtime class declares no field with that exact name.
       */
      EditText mDaySpinnerInput;
      EditText mMonthSpinnerInput;
      EditText mHourSpinnerInput;
      EditText mMinuteSpinnerInput;
      private static final String TAG = "Timeshift";
      boolean firstRightMinute = true;

	    /**
	     * Keeps vp as activity and hands it to Dialog as the context that the layout and the toast
	     * are built from.
	     */
	    public TimeshiftOldDialog(VideoPlayerActivity vp) {
	        super(vp);
              activity = vp;
	    }

	    /**
	     * Read again in startTimeshift, so the date shown when the viewer confirms is the one used
	     * for the seek.
	     */
	    public DatePicker dp;

	    public TimePicker tp;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.timeshiftold_dialog);
          this.setTitle("Перемотка на время");

	        dp = (DatePicker)findViewById(R.id.datePicker1);
	        // Builds a Calendar from the new date and logs; nothing is stored here, since
	        // startTimeshift reads the date straight from dp.
	        dateSetListener= new DatePicker.OnDateChangedListener(){
	        @Override
	        public void onDateChanged(DatePicker view, int year,
	                int monthOfYear, int dayOfMonth) {
	                    Calendar c= Calendar.getInstance();
	                    c.set(year, monthOfYear, dayOfMonth);

	                    Log.v(TAG, "Change");
	        }};
          Log.v(TAG, "Init Listener");


	        tp = (TimePicker)findViewById(R.id.timePicker1);
          // Shows hours as 0 to 23, the same range HOUR_OF_DAY takes in componentTimeToTimestamp.
          tp.setIs24HourView(true);

	        // Both pickers start at the current local time, so confirming at once at 14:37 seeks
	        // to 14:37:00 today.
	        Calendar cal = Calendar.getInstance();
	        int hour = cal.get(Calendar.HOUR_OF_DAY);
	        int minute = cal.get(Calendar.MINUTE);

	        int day = cal.get(Calendar.DAY_OF_MONTH);
	        // Calendar.MONTH is zero-based (January is 0), the same convention dp.init and
	        // dp.getMonth use, so no adjustment is needed.
	        int month = cal.get(Calendar.MONTH);
	        int year = cal.get(Calendar.YEAR);

	        dp.init(year, month, day, dateSetListener);
	        tp.setCurrentHour(hour);
	        tp.setCurrentMinute(minute);
          // Makes the picker focusable and briefly focuses it; the hour input takes the initial
          // focus once reflection finds it below.
          tp.setFocusableInTouchMode(true);
          tp.setFocusable(true);
          tp.requestFocus();
          tp.clearFocus();

          // Look up the TimePicker's hour and minute inputs by reflection
          try {
            // These are private fields of the platform TimePicker, read by reflection.
            // getDeclaredFields sees only the runtime class itself, not its superclasses. If a
            // name is not found, the matching EditText stays null, and the buttons' key listeners
            // focus the picker itself instead.
            Field[] f = tp.getClass().getDeclaredFields();
            for (Field field : f) {
                Log.v(TAG,"!tpfieldName="+field.getName());
                if(field.getName().equals("mMinuteSpinnerInput")){

                    field.setAccessible(true);
                    Object value = field.get(tp);
                    mMinuteSpinnerInput = (EditText) value;


                    // Right moves to the day input and left to the hour input, on key down only;
                    // every other key, and the key-up halves, return false and get default
                    // handling.
                    mMinuteSpinnerInput.setOnKeyListener(new View.OnKeyListener(){
                      @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Log.v(TAG,"keyPressed = "+keyCode);
                        Log.v(TAG,"keyEvent = "+event.getAction());
                            if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event
                          .getAction() == KeyEvent.ACTION_DOWN)) {
                              mDaySpinnerInput.setFocusableInTouchMode(true);
                              mDaySpinnerInput.setFocusable(true);
                              mDaySpinnerInput.requestFocus();
                            }
                            else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event
                          .getAction() == KeyEvent.ACTION_DOWN)) {
                              mHourSpinnerInput.setFocusableInTouchMode(true);
                              mHourSpinnerInput.setFocusable(true);
                              mHourSpinnerInput.requestFocus();
                            } else {
                            return false;
                            }

                        return true;
                    }
                    });


                    // Typing a single character that leaves two, e.g. 4 after 3 giving 34, sends
                    // focus on to the date's day input.
                    mMinuteSpinnerInput.addTextChangedListener(new TextWatcher()
                  {
                              @Override
                              public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                                      // Only a typed character (count 1) moves focus; a D-pad
                                      // step or a deletion does not.
                                      if(s.length() == 2 && count == 1){
                                              Log.v(TAG,"Perehod na datu");
                                              mDaySpinnerInput.setFocusableInTouchMode(true);
                                              mDaySpinnerInput.setFocusable(true);
                                              mDaySpinnerInput.requestFocus();
                                      }
                              }
                              @Override
                              public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                              }
                              @Override
                              public void afterTextChanged(Editable s) {
                              }
                      });
                }
                if(field.getName().equals("mHourSpinnerInput")){

                    field.setAccessible(true);
                    Object value = field.get(tp);
                    mHourSpinnerInput = (EditText) value;
                    // Only right is handled, moving to the minute input; left and the rest fall
                    // through to default handling.
                    mHourSpinnerInput.setOnKeyListener(new View.OnKeyListener(){
                      @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                            if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event
                          .getAction() == KeyEvent.ACTION_DOWN)) {
                              mMinuteSpinnerInput.setFocusableInTouchMode(true);
                              mMinuteSpinnerInput.setFocusable(true);
                              mMinuteSpinnerInput.requestFocus();
                            } else {
                            return false;
                            }

                        return true;
                    }
                    });
                    // Initial focus goes to the hour input
                    mHourSpinnerInput.setFocusableInTouchMode(true);
                    mHourSpinnerInput.setFocusable(true);
                    mHourSpinnerInput.requestFocus();


                    // Same rule as the minute watcher: typing 8 after 1 gives 18, two characters
                    // from a one-character insert, and focus moves to the minute input.
                    mHourSpinnerInput.addTextChangedListener(new TextWatcher()
                  {
                              @Override
                              public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                                  Log.v(TAG,"onTextChanged");
                                  Log.v(TAG,"String:"+s);
                                      if(s.length() == 2 && count == 1){
                                              mMinuteSpinnerInput.setFocusableInTouchMode(true);
                                              mMinuteSpinnerInput.setFocusable(true);
                                              mMinuteSpinnerInput.requestFocus();


                                      }
                              }
                              @Override
                              public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                              }
                              @Override
                              public void afterTextChanged(Editable s) {
                              }
                      });

                  }
              }
          } catch (SecurityException e) {
            // Any of these failures leaves the loop early, so fields later in the array stay
            // unwired; the dialog still opens with default focus behaviour for them.
            Log.d("ERROR", e.getMessage());
          } catch (IllegalArgumentException e) {
            Log.d("ERROR", e.getMessage());
          } catch (IllegalAccessException e) {
            Log.d("ERROR", e.getMessage());
          }


	        yes = (Button) findViewById(R.id.btn_yes);
	        // Returns true for the keys it handles; any other key, BACK included, reaches the dialog.
	        yes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && (event
                        .getAction() == KeyEvent.ACTION_DOWN))
                {
                      live.setFocusableInTouchMode(true);
                      live.setFocusable(true);
                      live.requestFocus();
                }
                else if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode) && (event
                        .getAction() == KeyEvent.ACTION_DOWN))
                {
                    no.setFocusableInTouchMode(true);
                    no.setFocusable(true);
                    no.requestFocus();

                }
                else if ((KeyEvent.KEYCODE_DPAD_UP == keyCode) && (event
                        .getAction() == KeyEvent.ACTION_DOWN))
                {
                      // Up leaves the buttons for the month input, or for the date picker as a
                      // whole when that input was not found.
                      focusInput(mMonthSpinnerInput, dp);
                }
                else if (((KeyEvent.KEYCODE_ENTER == keyCode) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
                        && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                      startTimeshift();
                }
                else
                    return false;

                // Because the key's press is consumed here, keyboard activation never reaches
                // onClick; onClick serves touch input.
                return true;
            }
        });

 	      // Right goes to yes and up to the month input; enter or center closes the dialog without
 	      // seeking.
 	      no = (Button) findViewById(R.id.btn_no);
 	      no.setOnKeyListener(new View.OnKeyListener() {
           @Override
           public boolean onKey(View v, int keyCode, KeyEvent event) {

               if ((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && (event
                       .getAction() == KeyEvent.ACTION_DOWN))
               {
                      Log.v(TAG,"---> Right from No");
                      yes.setFocusableInTouchMode(true);
                      yes.setFocusable(true);
                      yes.requestFocus();
               }
               else if ((KeyEvent.KEYCODE_DPAD_UP == keyCode) && (event
                       .getAction() == KeyEvent.ACTION_DOWN))
               {
                     focusInput(mMonthSpinnerInput, dp);

               }
               else if (((KeyEvent.KEYCODE_ENTER == keyCode) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
                       && (event.getAction() == KeyEvent.ACTION_DOWN))
               {  dismiss(); }
               else
                   return false;
              // Consumes the keys handled above; any other key, left from no included, goes on.
              return true;
              }
          });

          // Right wraps round to the hour input, or the time picker, closing the loop hour,
          // minute, day, month, yes, live.
          live = (Button) findViewById(R.id.btn_live);
	        live.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && (event
                        .getAction() == KeyEvent.ACTION_DOWN))
                {
                  focusInput(mHourSpinnerInput, tp);
                }
                else if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode) && (event
                        .getAction() == KeyEvent.ACTION_DOWN))
                {
                    yes.setFocusableInTouchMode(true);
                    yes.setFocusable(true);
                    yes.requestFocus();
                }

                else if ((KeyEvent.KEYCODE_DPAD_UP == keyCode) && (event
                        .getAction() == KeyEvent.ACTION_DOWN))
                {
                  focusInput(mMonthSpinnerInput, dp);
                }

                else if (((KeyEvent.KEYCODE_ENTER == keyCode) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
                        && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    // Calls removeTimeshift before switchChannelDelayed and only then closes, the
                    // same sequence onClick runs for this button.
                    activity.tvMgr.removeTimeshift();
                    activity.tvMgr.switchChannelDelayed();
                    dismiss();

                 }
                else
                    return false;

                return true;
            }
        });



	        // One listener serves all three buttons; onClick tells them apart by view id.
	        yes.setOnClickListener(this);
	        no.setOnClickListener(this);
	        live.setOnClickListener(this);

	        // Hides the calendar next to the spinners, but only on platforms at or above the named
	        // version; older ones skip the call.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	            dp.setCalendarViewShown(false);
	        }
	        // Look up the DatePicker's day and month inputs by reflection and hide the year spinner
	        try {
	            // Same reflection pattern as for the time picker, searching only fields declared
	            // on the date picker's own runtime class.
	            Field[] f = dp.getClass().getDeclaredFields();
	            for (Field field : f) {
                Log.v(TAG,"dpfieldName="+field.getName());
                if(field.getName().equals("mDaySpinnerInput")){

	                    field.setAccessible(true);
	                    Object value = field.get(dp);
	                    mDaySpinnerInput = (EditText) value;
                      // Left goes back to the minute input and right on to the month input, on key
                      // down only.
                      mDaySpinnerInput.setOnKeyListener(new View.OnKeyListener(){
                        @Override
                          public boolean onKey(View v, int keyCode, KeyEvent event) {
                          Log.v(TAG,"keyPressed = "+keyCode);
                          Log.v(TAG,"keyEvent = "+event.getAction());
                              if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event
                            .getAction() == KeyEvent.ACTION_DOWN)) {
                                mMinuteSpinnerInput.setFocusableInTouchMode(true);
                                mMinuteSpinnerInput.setFocusable(true);
                                mMinuteSpinnerInput.requestFocus();
                              }
                              else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event
                            .getAction() == KeyEvent.ACTION_DOWN)) {
                                mMonthSpinnerInput.setFocusableInTouchMode(true);
                                mMonthSpinnerInput.setFocusable(true);
                                mMonthSpinnerInput.requestFocus();
                              } else {
                              return false;
                              }

                          return true;
                      }
                      });

                      // Unlike the time watchers this one ignores count, so any change that leaves
                      // two characters, such as the day going from 9 to 10, moves focus to the
                      // month input.
                      mDaySpinnerInput.addTextChangedListener(new TextWatcher(){
	                                @Override
	                                public void onTextChanged(CharSequence s,
	                                                int start, int before, int count) {
	                                        if(s.length() == 2){
	                                                mMonthSpinnerInput.setFocusableInTouchMode(true);
	                                                mMonthSpinnerInput.setFocusable(true);
	                                                mMonthSpinnerInput.requestFocus();
	                                        }
	                                }
	                                @Override
	                                public void beforeTextChanged(CharSequence s,
	                                                int start, int count, int after) {
	                                }
	                                @Override
	                                public void afterTextChanged(Editable s) {
	                                }
	                        });


	                } //Day input
	                if(field.getName().equals("mMonthSpinnerInput")){
	                    field.setAccessible(true);
	                    Object value = field.get(dp);
	                    mMonthSpinnerInput = (EditText) value;
                      // Right leaves the date for the yes button and left returns to the day
                      // input; the month has no text watcher, so focus stays while typing.
                      mMonthSpinnerInput.setOnKeyListener(new View.OnKeyListener(){
                        @Override
                          public boolean onKey(View v, int keyCode, KeyEvent event) {

                              if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event
                            .getAction() == KeyEvent.ACTION_DOWN)) {
                                yes.setFocusableInTouchMode(true);
                                yes.setFocusable(true);
                                yes.requestFocus();
                              }
                              else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event
                            .getAction() == KeyEvent.ACTION_DOWN)) {
                                mDaySpinnerInput.setFocusableInTouchMode(true);
                                mDaySpinnerInput.setFocusable(true);
                                mDaySpinnerInput.requestFocus();
                              } else {
                              return false;
                              }

                          return true;
                      }
                      });


	                } // Month input
	                // Hides the year spinner, so the viewer cannot pick a year directly; the year
	                // starts at the current one given to dp.init.
	                if(field.getName().equals("mYearSpinner")){
	                    field.setAccessible(true);
	                    Object value = field.get(dp);
	                    ((View) value).setVisibility(View.GONE);
	                } // Year spinner
	            }

	        }
	        catch (SecurityException e) {
	          Log.d("ERROR", e.getMessage());
	        } catch (IllegalArgumentException e) {
	          Log.d("ERROR", e.getMessage());
	        } catch (IllegalAccessException e) {
	          Log.d("ERROR", e.getMessage());
	        }
	    }

	    @Override
		public void onClick(View v) {
       Log.v(TAG,"onClick");
      if(v.getId() == R.id.btn_yes) {
	    	 startTimeshift();
	       }
	    else if(v.getId() == R.id.btn_live) {
	       activity.tvMgr.removeTimeshift();
	    	 activity.tvMgr.switchChannelDelayed();
	       dismiss();
	    }
	    else if (v.getId() == R.id.btn_no) {
	      dismiss();
	     }
	    }

      /**
       * Seeks the current channel to the picked moment, at second :00 of the picked minute.
       */
      void startTimeshift()
      {
              Log.v(TAG,"Start Timeshift");
              // Call Timeshift
              int unixTime = componentTimeToTimestamp(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
              // With no current channel there is nothing to seek; a long toast asks the viewer to
              // wait and the dialog stays open so they can retry.
              if(activity.tvMgr.getCurrentChannel() == null)
              {
                Toast epgReady = Toast.makeText(getContext(), "Пожалуйста подождите, EPG еще не загрузилось", Toast.LENGTH_LONG);
                epgReady.show();
              }
              else
              {
                Log.v("Time", "Peredaem " + activity.tvMgr.getCurrentChannel().catchup);
                // Passes the channel's catchup value and the picked moment in epoch seconds; how
                // the two form the stream address is left to loadTimeshiftURL.
                activity.tvMgr.loadTimeshiftURL(activity.tvMgr.getCurrentChannel().catchup,  unixTime);
                Log.v(TAG,"switch!");
                // After loading, the video goes full screen and mainMenu.goFromGroup is cleared
                // before the dialog closes.
                activity.getVideoView().switchToFullScreen();
                activity.mainMenu.goFromGroup = false;
                dismiss();
                }
      }
    /**
     * Focuses a picker's inner field, or the picker itself where reflection did not find that
     * field (the runtime class keeps it elsewhere).
     */
    void focusInput(View input, View picker) {
      View v = (input != null) ? input : picker;
      v.setFocusableInTouchMode(true);
      v.setFocusable(true);
      v.requestFocus();
    }
    /**
     * Reads the fields in the default time zone of Calendar.getInstance, so the picked values are
     * local time; month is zero-based, as DatePicker gives it.
     */
    int componentTimeToTimestamp(int year, int month, int day,int hour, int minute)
    {
      Calendar date = Calendar.getInstance();
      // This set overload leaves SECOND and MILLISECOND at the values taken from getInstance, so
      // the second is set to :00 here.
      date.set(year, month, day, hour, minute);
      date.set(Calendar.SECOND, 0);
      long tmpCal = date.getTimeInMillis();
      // Integer division drops the milliseconds left from getInstance, e.g. 1,700,000,000,789 ms
      // gives 1,700,000,000 s; the int cast keeps the value exact only up to Integer.MAX_VALUE,
      // 2,147,483,647 seconds.
      return (int) (tmpCal/1000L);
    }
}
