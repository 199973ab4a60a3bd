/*
 * Builds the options panel. The constructor inflates six views once. Open puts the menu into
 * SpeedRadarCam.mLayout03, marks options as open and wires five buttons. Each button highlights
 * its row, swaps one page into the menu's sub-layout and refills that page's widgets from
 * SpeedRadarCam static fields. It then attaches listeners that write user changes straight back to
 * those fields. Because the page views are reused, every visit re-reads the current values and
 * attaches fresh listeners, and the general page is shown whenever the menu is built.
 */
package landavik.com.android.SpeedRadarCam;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SRCOptions {

	Context							mContext;
	LayoutInflater					inflater;
	/**
	 * Menu root holding the five button rows and the sub-layout that pages are swapped into;
	 * reused on every Open.
	 */
	View							menu;					
	/**
	 * Each page below is created once, so its widgets keep their state and listeners between
	 * visits.
	 */
	View							general;				
	View							camera;		
	View							sounds;	
	View							units;
	View							screen;
	/**
	 * Watcher last attached to both camera speed fields, kept so inflateCamera can detach it
	 * before refilling them; null until the camera page is first shown.
	 */
	TextWatcher						cameraWatcher;
 /*	
  	FIRST THING IS THE MAIN MENU
	 	
		- button1		- general (sensitivity, pingpongtime etc.)
		- button2		- camera (supported resolutions, min/max speed for photo)
		- button3		- sounds (select which sounds at which occasion shall be heard)
		- button4		- units (select speed units & input image units)
		- button5		- screen (screen does not lock through wake lock)
 */
	public SRCOptions(Context aContext)
	{
		mContext = aContext;
		inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// Each view is inflated without a parent so it can later be added to, and removed from, a
		// container.
		menu = inflater.inflate(R.layout.options_menu, null);		
		general = inflater.inflate(R.layout.options_general, null);	
		camera = inflater.inflate(R.layout.options_camera, null);
		sounds = inflater.inflate(R.layout.options_sounds, null);
		units = inflater.inflate(R.layout.options_units, null);
		screen = inflater.inflate(R.layout.options_screen, null);
	}

	
	/**
	 * Shows the wake-lock flag and writes SpeedRadarCam.mAcquireScreenWakeLock whenever the box is
	 * toggled.
	 */
	private void inflateScreen()
	{
		CheckBox	c1=(CheckBox) screen.findViewById(R.id.checkBox1);
		// On a later visit the listener from the earlier visit is still attached, but it can only
		// write the same value back.
		c1.setChecked(SpeedRadarCam.mAcquireScreenWakeLock);
		CompoundButton.OnCheckedChangeListener listener=new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
					if (buttonView.getId()==R.id.checkBox1) SpeedRadarCam.mAcquireScreenWakeLock=isChecked;
			}	
		};		
		c1.setOnCheckedChangeListener(listener);		
	}
	/**
	 * Radio buttons r1 to r3 pick the output unit (0, 1, 2) and r4 to r5 the input unit (0, 1);
	 * exclusivity within each group is kept by hand in the listener.
	 */
	private void inflateUnits()
	{
		RadioButton	r1=(RadioButton) units.findViewById(R.id.radioButton1);
		RadioButton	r2=(RadioButton) units.findViewById(R.id.radioButton2);
		RadioButton	r3=(RadioButton) units.findViewById(R.id.radioButton3);
		RadioButton	r4=(RadioButton) units.findViewById(R.id.radioButton4);
		RadioButton	r5=(RadioButton) units.findViewById(R.id.radioButton5);
		
		// An mOutputUnits value outside 0 to 2, or an mInputUnits value outside 0 to 1, leaves
		// those buttons as they were.
		if 	(SpeedRadarCam.mOutputUnits==0) {r1.setChecked(true);r2.setChecked(false);r3.setChecked(false);}
		else if (SpeedRadarCam.mOutputUnits==1) {r1.setChecked(false);r2.setChecked(true);r3.setChecked(false);}
		else if (SpeedRadarCam.mOutputUnits==2) {r1.setChecked(false);r2.setChecked(false);r3.setChecked(true);}

		if 	(SpeedRadarCam.mInputUnits==0) {r4.setChecked(true);r5.setChecked(false);}
		else if (SpeedRadarCam.mInputUnits==1) {r4.setChecked(false);r5.setChecked(true);}
		
		CompoundButton.OnCheckedChangeListener listener=new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only checks act. The setChecked(false) calls below re-enter this listener with
				// isChecked false, which is ignored, so there is no loop. For example, tapping r2
				// while r1 is checked unchecks r1 (ignored callback), sets mOutputUnits to 1 and
				// calls initUnits once.
				if (isChecked)
				{
					if 	(buttonView.getId()==R.id.radioButton1) 
					{
						r2.setChecked(false);
						r3.setChecked(false);
						SpeedRadarCam.mOutputUnits=0;
					}
					else if (buttonView.getId()==R.id.radioButton2) 
					{
						r1.setChecked(false);
						r3.setChecked(false);
						SpeedRadarCam.mOutputUnits=1;
					}
					else if (buttonView.getId()==R.id.radioButton3) 
					{
						r1.setChecked(false);
						r2.setChecked(false);
						SpeedRadarCam.mOutputUnits=2;
					}
					else if (buttonView.getId()==R.id.radioButton4) 
					{
						r5.setChecked(false);
						SpeedRadarCam.mInputUnits=0;
					}
					else if (buttonView.getId()==R.id.radioButton5) 
					{
						r4.setChecked(false);
						SpeedRadarCam.mInputUnits=1;
					}
					
					// Runs after a change in either group, so both unit settings are reapplied
					// together.
					SpeedRadarCam.initUnits();
				}
			}	
		};
		
		r1.setOnCheckedChangeListener(listener);		
		r2.setOnCheckedChangeListener(listener);		
		r3.setOnCheckedChangeListener(listener);	
		r4.setOnCheckedChangeListener(listener);		
		r5.setOnCheckedChangeListener(listener);	
	}	
	/**
	 * Three check boxes map one-to-one onto the beep, picture and voice sound flags.
	 */
	private void inflateSounds()
	{
		CheckBox	c1=(CheckBox) sounds.findViewById(R.id.checkBox1);
		CheckBox	c2=(CheckBox) sounds.findViewById(R.id.checkBox2);
		CheckBox	c3=(CheckBox) sounds.findViewById(R.id.checkBox3);
		
		c1.setChecked(SpeedRadarCam.mBeepSound);
		c2.setChecked(SpeedRadarCam.mTakePictureSound);
		c3.setChecked(SpeedRadarCam.mVoiceSound);
		
		CompoundButton.OnCheckedChangeListener listener=new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
					if 	(buttonView.getId()==R.id.checkBox1) SpeedRadarCam.mBeepSound=isChecked;
					else if (buttonView.getId()==R.id.checkBox2) SpeedRadarCam.mTakePictureSound=isChecked;
					else if (buttonView.getId()==R.id.checkBox3) SpeedRadarCam.mVoiceSound=isChecked;
			}	
		};		
		c1.setOnCheckedChangeListener(listener);		
		c2.setOnCheckedChangeListener(listener);		
		c3.setOnCheckedChangeListener(listener);		
	}
	private void inflateCamera()
	{
		// immediately read the settings
		final EditText		textMin=(EditText) camera.findViewById(R.id.editText1);
		final EditText		textMax=(EditText) camera.findViewById(R.id.editText2);		
		// Filling the fields happens before the watcher is attached, so it does not trigger a
		// write-back; the watcher of an earlier visit is removed first.
		textMin.removeTextChangedListener(cameraWatcher);
		textMax.removeTextChangedListener(cameraWatcher);
		// Floats are shown in Java's default form, so a value of 50 appears as 50.0.
		textMin.setText(String.valueOf(SpeedRadarCam.mMinSpeedForPhoto));
		textMax.setText(String.valueOf(SpeedRadarCam.mMaxSpeedForPhoto));
		
		TextWatcher listener=new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
										// Both fields are reparsed on any edit of either. An empty
										// or non-numeric field, such as while the user clears it,
										// throws inside parseFloat and is ignored, leaving that
										// setting at its previous value.
										try	{SpeedRadarCam.mMinSpeedForPhoto=Float.parseFloat(textMin.getText().toString());} catch (Exception e) {} 
										try {SpeedRadarCam.mMaxSpeedForPhoto=Float.parseFloat(textMax.getText().toString());} catch (Exception e) {}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count){}
		};
		
		textMin.addTextChangedListener(listener);
		textMax.addTextChangedListener(listener);
		cameraWatcher=listener;
		
		final TextView		textresolut=(TextView) camera.findViewById(R.id.textView4);		
		final SeekBar		seekresolut=(SeekBar) camera.findViewById(R.id.seekBar1);

		textresolut.setText(String.valueOf(SpeedRadarCam.mPreviewSizeChoosenWidth)+"x"+String.valueOf(SpeedRadarCam.mPreviewSizeChoosenHeight));		
		
		// The slider is used only with at least two supported sizes. Its progress is an index into
		// mPreviewsSupported, so with four sizes the range is 0 to 3.
		if ((SpeedRadarCam.mPreviewsSupported!=null) && (SpeedRadarCam.mPreviewsSupported.size()>1))
		{
			seekresolut.setMax(SpeedRadarCam.mPreviewsSupported.size()-1);
			// The stored index is assumed to be within the list; setProgress keeps the thumb
			// inside 0 to max.
			seekresolut.setProgress(SpeedRadarCam.mPreviewsSupportedChoosenIndex);				
			SeekBar.OnSeekBarChangeListener onchangelistener=new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (seekBar.getId()==R.id.seekBar1)
					{
						SpeedRadarCam.mPreviewsSupportedChoosenIndex=progress;									
						// The chosen size's width and height are stored and shown as width x
						// height, for example 640x480.
						SpeedRadarCam.mPreviewSizeChoosenWidth	=SpeedRadarCam.mPreviewsSupported.get(SpeedRadarCam.mPreviewsSupportedChoosenIndex).width;
						SpeedRadarCam.mPreviewSizeChoosenHeight	=SpeedRadarCam.mPreviewsSupported.get(SpeedRadarCam.mPreviewsSupportedChoosenIndex).height;
						textresolut.setText(String.valueOf(SpeedRadarCam.mPreviewSizeChoosenWidth)+"x"+String.valueOf(SpeedRadarCam.mPreviewSizeChoosenHeight));	
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar){}
			};
			seekresolut.setOnSeekBarChangeListener(onchangelistener);
		}
		else
		{
			// With a null list or a single size the slider collapses to 0, and no listener is
			// attached here.
			seekresolut.setMax(0);
			seekresolut.setProgress(0);
		}
	}
	/**
	 * Each slider shows its value offset by the minimum. For example, a range of 5 to 50 with a
	 * value of 20 gives max 45 and progress 15.
	 */
	private void inflateGeneral()
	{
		final TextView		textsensi=(TextView) general.findViewById(R.id.textView2);		
		final SeekBar		seeksensi=(SeekBar) general.findViewById(R.id.seekBar1);
		final TextView		texttime=(TextView) general.findViewById(R.id.textView5);		
		final SeekBar		seektime=(SeekBar) general.findViewById(R.id.seekBar2);
		final TextView		textsize=(TextView) general.findViewById(R.id.textView8);		
		final SeekBar		seeksize=(SeekBar) general.findViewById(R.id.seekBar3);
		
		textsensi.setText(String.valueOf(SpeedRadarCam.mSchwelle));
		seeksensi.setMax(SpeedRadarCam.mSchwelleMax-SpeedRadarCam.mSchwelleMin);
		// Set before this visit's listener is attached; a listener left from an earlier visit maps
		// the progress back to the same value.
		seeksensi.setProgress(SpeedRadarCam.mSchwelle-SpeedRadarCam.mSchwelleMin);		
		
		texttime.setText(String.valueOf(SpeedRadarCam.mPingPongDelay));
		seektime.setMax(SpeedRadarCam.mPingPongDelayMax-SpeedRadarCam.mPingPongDelayMin);
		seektime.setProgress(SpeedRadarCam.mPingPongDelay-SpeedRadarCam.mPingPongDelayMin);		

		textsize.setText(String.valueOf(SpeedRadarCam.mCircleSize));
		seeksize.setMax(SpeedRadarCam.mCircleSizeMax-SpeedRadarCam.mCircleSizeMin);
		seeksize.setProgress(SpeedRadarCam.mCircleSize-SpeedRadarCam.mCircleSizeMin);		

		SeekBar.OnSeekBarChangeListener onchangelistener=new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// One listener serves all three sliders and dispatches on the slider id.
				if (seekBar.getId()==R.id.seekBar1)
				{
				// Inverse of the offset mapping, so progress 0 gives mSchwelleMin and full
				// progress gives mSchwelleMax.
				SpeedRadarCam.mSchwelle=SpeedRadarCam.mSchwelleMin+progress;
				textsensi.setText(String.valueOf(SpeedRadarCam.mSchwelle));
				}
				else if (seekBar.getId()==R.id.seekBar2)
				{
				SpeedRadarCam.mPingPongDelay=SpeedRadarCam.mPingPongDelayMin+progress;
				texttime.setText(String.valueOf(SpeedRadarCam.mPingPongDelay));
				}
				else if (seekBar.getId()==R.id.seekBar3)
				{
				SpeedRadarCam.mCircleSize=SpeedRadarCam.mCircleSizeMin+progress;
				textsize.setText(String.valueOf(SpeedRadarCam.mCircleSize));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){}
		};
		
		seeksensi.setOnSeekBarChangeListener(onchangelistener);
		seektime.setOnSeekBarChangeListener(onchangelistener);
		seeksize.setOnSeekBarChangeListener(onchangelistener);
	}
	private void inflateMain()
	{
		// add the full menu to layout, start with option1_general
		final LinearLayout	layoutsub=(LinearLayout) menu.findViewById(R.id.linearLayoutSub);
		final LinearLayout	layoutb1=(LinearLayout) menu.findViewById(R.id.linearLayout1);
		final LinearLayout	layoutb2=(LinearLayout) menu.findViewById(R.id.linearLayout2);
		final LinearLayout	layoutb3=(LinearLayout) menu.findViewById(R.id.linearLayout3);
		final LinearLayout	layoutb4=(LinearLayout) menu.findViewById(R.id.linearLayout4);
		final LinearLayout	layoutb5=(LinearLayout) menu.findViewById(R.id.linearLayout5);
		
		// Row 1 is highlighted and the general page shown each time the menu is built, whatever
		// page was open before.
		layoutb1.setBackgroundResource(R.color.blue_verylight);
		layoutb2.setBackgroundResource(0);
		layoutb3.setBackgroundResource(0);
		layoutb4.setBackgroundResource(0);
		layoutb5.setBackgroundResource(0);
		
		// Detaches the page currently shown. A view can have only one parent, so adding a page
		// that is still attached would throw.
		layoutsub.removeAllViews();
		layoutsub.addView(general);
		inflateGeneral();
		
		// Shared by all five buttons. Each branch highlights its own row, clears the other four,
		// swaps its page into the sub-layout and runs that page's fill method.
		View.OnClickListener onclicklistener=new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.getId()==R.id.button1)
				{
					layoutb1.setBackgroundResource(R.color.blue_verylight);
					layoutb2.setBackgroundResource(0);
					layoutb3.setBackgroundResource(0);
					layoutb4.setBackgroundResource(0);
					layoutb5.setBackgroundResource(0);

					layoutsub.removeAllViews();
					layoutsub.addView(general);
					// Refilling on every tap reloads the page from the current static values and
					// replaces its listeners.
					inflateGeneral();
				}
				else if (v.getId()==R.id.button2)
				{
					layoutb2.setBackgroundResource(R.color.blue_verylight);
					layoutb1.setBackgroundResource(0);
					layoutb3.setBackgroundResource(0);
					layoutb4.setBackgroundResource(0);
					layoutb5.setBackgroundResource(0);
					
					layoutsub.removeAllViews();
					layoutsub.addView(camera);
					inflateCamera();
				}
				else if (v.getId()==R.id.button3)
				{
					layoutb3.setBackgroundResource(R.color.blue_verylight);
					layoutb1.setBackgroundResource(0);
					layoutb2.setBackgroundResource(0);
					layoutb4.setBackgroundResource(0);
					layoutb5.setBackgroundResource(0);
					
					layoutsub.removeAllViews();
					layoutsub.addView(sounds);
					inflateSounds();
				}
				else if (v.getId()==R.id.button4)
				{
					layoutb4.setBackgroundResource(R.color.blue_verylight);
					layoutb1.setBackgroundResource(0);
					layoutb2.setBackgroundResource(0);
					layoutb3.setBackgroundResource(0);
					layoutb5.setBackgroundResource(0);
					
					layoutsub.removeAllViews();
					layoutsub.addView(units);
					inflateUnits();
				}
				else if (v.getId()==R.id.button5)
				{
					layoutb5.setBackgroundResource(R.color.blue_verylight);
					layoutb1.setBackgroundResource(0);
					layoutb2.setBackgroundResource(0);
					layoutb3.setBackgroundResource(0);
					layoutb4.setBackgroundResource(0);
					
					layoutsub.removeAllViews();
					layoutsub.addView(screen);
					inflateScreen();
				}
			}	
		};
		
		// Buttons are looked up only after the listener exists; each Open rebinds them to a new
		// listener instance.
		Button	button1=(Button)		menu.findViewById(R.id.button1);
		Button	button2=(Button)		menu.findViewById(R.id.button2);
		Button	button3=(Button)		menu.findViewById(R.id.button3);
		Button	button4=(Button)		menu.findViewById(R.id.button4);
		Button	button5=(Button)		menu.findViewById(R.id.button5);
		
		button1.setOnClickListener(onclicklistener);
		button2.setOnClickListener(onclicklistener);
		button3.setOnClickListener(onclicklistener);
		button4.setOnClickListener(onclicklistener);
		button5.setOnClickListener(onclicklistener);

	}
	/**
	 * Shows the options menu; it can be called repeatedly because the same menu view is reused.
	 */
	public void Open()
	{
		// If the menu is still a child of mLayout03 from an earlier Open, this detaches it so
		// addView does not fail.
		SpeedRadarCam.mLayout03.removeAllViews();
		SpeedRadarCam.mLayout03.addView(menu);
		
		// open the option window
		SpeedRadarCam.mOptionsIsOpen=true;
		SpeedRadarCam.mLayoutButton3.setBackgroundResource(R.color.blue_verylight);
		
		// inflate the main menu
		inflateMain();

	}
}
