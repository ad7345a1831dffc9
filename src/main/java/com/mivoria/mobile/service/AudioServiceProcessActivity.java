/*
 * Takes one service request through its stages on screen: editing and sending, choosing a quote,
 * paying, and downloading the delivered file. The activity loads a ServiceProcess by id or creates
 * a new one, and builds an expandable list of five groups. It then opens the groups that match the
 * state of the process. The integer state gates every control: editing works below 2, a quote is
 * chosen at 3, payments are made at 4 and 6, and download is offered from 5. The public init
 * methods fill a group's view from the process, and the public finish and callback methods turn
 * integer result codes into list updates or toasts. PayPal is set up on a background thread, which
 * reports to the UI through a Handler.
 */
package com.mivoria.mobile.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.graphics.AudioEventScheduleCalendarActivity;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.database.Setting;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;
import com.mivoria.mobile.service.async.ServiceCheckDeliveryTask;
import com.mivoria.mobile.service.async.ServiceConfirmQuoteTask;
import com.mivoria.mobile.service.async.ServiceDenyQuoteTask;
import com.mivoria.mobile.service.async.ServiceFetchDeliveryTask;
import com.mivoria.mobile.service.async.ServiceFetchInvoiceTask;
import com.mivoria.mobile.service.async.ServicePostPaidTask;
import com.mivoria.mobile.service.async.ServiceRemoteHub;
import com.mivoria.mobile.service.async.ServiceRequestTask;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class AudioServiceProcessActivity extends CommonActionBarActivity implements OnClickListener {

	/**
	 * Application ID handed to PayPal.initWithAppID in initLibrary.
	 */
	private static final String appID = "APP-XXXXXXXXXXXXXXXXX";
	/**
	 * Server selector passed as the third argument of PayPal.initWithAppID.
	 */
	private static final int server = 1;
	
	public static String resultInfo;
	public static String resultTitle;
	public static String resultExtra;
	
	/**
	 * Message codes that the library initialization thread sends to hRefresh.
	 */
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;
	
	/**
	 * Panel that currently holds the PayPal checkout button. It is kept so the button can be
	 * detached before it is added to another panel, since a View may have only one parent.
	 */
	private LinearLayout llParent;
	
	/**
	 * The request shown and edited here. Every init method and callback reads and changes this one
	 * instance, and its state number decides which controls are live.
	 */
	private ServiceProcess process;
	
	private ServiceProcessAdapter adapter;
    private ExpandableListView mExpandableList;
    
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell the date
     * picker, file chooser and PayPal checkout results apart.
     */
    private static final int PICK_DATE_RESULT 	= 1;
    private static final int FILE_SELECT_RESULT = 2;
    private static final int PAYPAL_RESULT 		= 3;
    
    private CinixApplication app;
    /**
     * Time picker dialog from requestPickTime, held in a field so its OK and Cancel listeners can
     * dismiss it.
     */
    private Dialog dialog;
    
	/**
	 * Created only after PayPal reports a successful initialization; initSucc tells
	 * addPaymentAction whether the button exists to be placed.
	 */
	private CheckoutButton buttonPaypal;
    private boolean initSucc = false;
    
    /**
     * The Handler is created with the activity on the main thread. The initialization thread can
     * post to it, and the button and list updates then run on the UI thread.
     */
    protected Handler hRefresh = new Handler() {        
        @Override
        public void handleMessage(Message msg) 
        {
            switch(msg.what)
            {

	            case INITIALIZE_SUCCESS:	    
	            	{
		            	// The flag is set and the button created before the adapter refresh,
		            	// because addPaymentAction only adds buttonPaypal when initSucc is true.
		            	initSucc = true; 
		            	initCheckoutButton();
		                adapter.notifyDataSetChanged();
	            	}
	            	break;
	            	
	            case INITIALIZE_FAILURE:
	            	{
	            		initSucc = false; 
		            	// On failure buttonPaypal stays unset and initSucc false, so no checkout
		            	// button is ever added to a payment panel.
		            	showInitFailure();	            		
	            	}
	            	break;
            }
        }
        
        
    };
    
    
    
    /**
     * Loads the process named by the "id" extra or starts a new one, builds the list, starts
     * PayPal setup and opens the group for the current state.
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_service_process);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		app = CinixApplication.getInstance();
		
		// A missing "id" extra gives -1, which skips the lookup. An unknown id also yields null,
		// and in either case a fresh ServiceProcess is used.
		int id = getIntent().getIntExtra("id", -1);
		
		process = null;
		
		if (id >= 0)
		{
			process = app.getServiceProcessById(id);
		}
		
		if (process == null)
		{
			process = new ServiceProcess();
		}
				
		
		mExpandableList = (ExpandableListView) findViewById(R.id.expandableListService);
		
		ArrayList<ServiceProcessParent> listParents = new ArrayList<ServiceProcessParent>();
		// Five group parents, indexed 0 to 4; the expandGroup calls below refer to these indices.
		for (int i = 0; i < 5; i ++)
		{
			ServiceProcessParent parent = new ServiceProcessParent(i);
			listParents.add(parent);
		}
		
		adapter = new ServiceProcessAdapter(this, listParents);
		// The adapter receives this same process reference, so changes made here show after
		// redrawGUI.
		adapter.setServiceProcess(process);
		
		mExpandableList.setAdapter(adapter);
		
		// PayPal initialization runs off the UI thread, and its outcome reaches the UI only
		// through hRefresh messages.
		Thread libraryInitializationThread = new Thread() {
	        public void run() {
	        	initLibrary();
	            
	        	if (PayPal.getInstance().isLibraryInitialized())
		        {
	        		hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
		        }
		        else
		        {
		        	hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
		        }
	        }
	    };
	    
	    libraryInitializationThread.start();
		
	    // States 0 and 1 open group 0, states 2 and 3 open group 1, and state 4 opens group 2.
	    // States 5 and 7 open group 3, and state 6 opens both groups 3 and 4. Any other state
	    // leaves every group collapsed.
	    switch (process.getState())
	    {
	    case 0:
	    case 1:
	    	mExpandableList.expandGroup(0);
	    	break;
	    	
	    case 2:
	    case 3:
	    	mExpandableList.expandGroup(1);
	    	break;
	    	
	    case 4:
	    	mExpandableList.expandGroup(2);
	    	break;
	    	
	    case 5:
	    	mExpandableList.expandGroup(3);
	    	break;
	    case 6:
	    	mExpandableList.expandGroup(3);
	    	mExpandableList.expandGroup(4);
	    	break;
	    	
	    case 7:
	    	mExpandableList.expandGroup(3);
	    	
	    default: break;
	    }
	}
	
    
    public void onResume() {
		super.onResume();
	}
	
    public void onPause() {
    	super.onPause();
    	
    }
    
    /**
     * Refreshes the list so the group views are drawn again from the changed process.
     */
    private void redrawGUI() {
		adapter.notifyDataSetChanged();
    }
    
	/**
	 * Back saves a request only while it is being edited.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only state 1 is saved here. A draft that was never touched (state 0) and a request
			// already sent are not written.
			if (process.getState() == 1)
			{
				// Read before saving, so a process that had no id on entry counts as new and gets
				// the list refresh and the toast.
				boolean isNew = process.getId() < 0;
								
				app.getDataSource().insertOrUpdateServiceAfterEditing(process);
				
				if (isNew)
				{
					app.updateServiceProcesses();
					Toast.makeText(this, "Service request saved", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		// The key is always passed on, so back still closes the activity after saving.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fills the request group (type, languages, source file, deadline, instruction and send
	 * button), then locks every input once the request has left the editing states.
	 */
	public void initServiceRequest(View view) 
	{
		Spinner spinner = (Spinner) view.findViewById(R.id.spinnerServiceType);
		
        ArrayList<String> list = new ArrayList<String>();
        list.add("Speech2Text (Transcription)");
        list.add("Text2Speech (Natural Voice)");
        list.add("Text2Text (Translation)");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.audio_service_process_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        // Types are stored from 1 while spinner positions start at 0, so type 2 selects position
        // 1.
        spinner.setSelection(process.getType() - 1);
        
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// Spinner calls onItemSelected for its initial selection too. Comparing with the
				// stored type keeps that first call from marking the process as edited.
				if (process.getType() != pos + 1)
				{
					enterEditingState();
					process.setType(pos + 1);
				}
				
				// Runs on every selection, the initial one included, so the language labels follow
				// the type.
				switchLangGUI(view);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        	
        });
        
        
        Spinner spinnerFromLang = (Spinner) view.findViewById(R.id.spinnerFromLang);
        
        fillSpinnerLang(spinnerFromLang, true);
        
        Spinner spinnerToLang = (Spinner) view.findViewById(R.id.spinnerToLang);
        
        fillSpinnerLang(spinnerToLang, false);
        
        
        EditText etFile = (EditText) view.findViewById(R.id.editTextFromFile);
        
        etFile.setText(process.getFromPath());
        
        
        ImageButton ibChooseFromFile = (ImageButton) view.findViewById(R.id.buttonChooseFromFile);
        
        ibChooseFromFile.setOnClickListener(new OnClickListener()
        {

			public void onClick(View v) {
				
				
				Intent intent = new Intent();
				// The chosen file comes back in onActivityResult under FILE_SELECT_RESULT, where
				// it replaces the from path.
				intent.putExtra("choose_file", true);
				intent.setClass(AudioServiceProcessActivity.this, ServiceFileChooserActivity.class);
								
				startActivityForResult(intent, FILE_SELECT_RESULT);
				

			}
        	
        	
        });
        
        
        EditText etDeadlineDate = (EditText) view.findViewById(R.id.editTextDeadlineDate);
        EditText etDeadlineTime = (EditText) view.findViewById(R.id.editTextDeadlineTime);
        
        // With no deadline stored (0) the fields show the current time. d is captured once and
        // also seeds the date picker.
        final long d = (process.getDeadline() == 0) ? System.currentTimeMillis() : process.getDeadline();
        etDeadlineDate.setText(DateFormat.format("yyyy/MM/dd", d));
        etDeadlineTime.setText(DateFormat.format("kk:mm", d));
        
        etDeadlineDate.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				requestPickDate(d);
			}
        	
        });
        
        etDeadlineTime.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				requestPickTime();
			}
        	
        });
        
        EditText etInstruction = (EditText) view.findViewById(R.id.editTextInstruction);
        etInstruction.setText(process.getInstruction());
        
        etInstruction.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Only a real change of the text updates the process and moves it into editing
				// state.
				if (!process.getInstruction().equals(s.toString()))
        		{
					process.setInstruction(s.toString());
        			enterEditingState();
        		}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
								
			}

			public void afterTextChanged(Editable s) {
				
			}
        	
        });
        
        TextView info = (TextView) view.findViewById(R.id.textViewInfo);
        
        info.setText("Data will be sent to Sonavera server using the most secure encryption standard to guarantee highest confidentiality. Sending a request is not binding. Only after you have confirmed the quote and paid the required advance, if any, it becomes binding for both parties.");
        
        Button bSendRequest = (Button) view.findViewById(R.id.buttonSendRequest);
        bSendRequest.setOnClickListener(new OnClickListener()
        {

			public void onClick(View arg0) {
				
				// A stored user token is required. Without one a dialog is shown and nothing is
				// checked or sent.
				Setting setting = app.getDataSource().selectSettingByKey(CinixDataSource.SETTING_KEY_TOOL_RECORD_USER_TOKEN);
				if (setting == null)
				{
					showNoTokenDialog();
					return;
				}
				
				process.setToken(setting.getValue());
				
				// Checks run in order, and the first failure shows its toast; the upload task
				// starts only if all of them pass. The target language is checked only for type 3,
				// the only type that shows the target row.
				if (process.getFromLang() > ServiceProcess.NUM_LANG_SUPPORTED)
				{
					Toast.makeText(AudioServiceProcessActivity.this, "Language not supported.", Toast.LENGTH_SHORT).show();
				}
				else if (process.getType() == 3 && process.getToLang() > ServiceProcess.NUM_LANG_SUPPORTED)
				{
					Toast.makeText(AudioServiceProcessActivity.this, "Target Language not supported.", Toast.LENGTH_SHORT).show();
				}
				else if(process.getFromPath().equals(""))
				{
					Toast.makeText(AudioServiceProcessActivity.this, "File not selected", Toast.LENGTH_SHORT).show();
				}
				else if (process.getDeadline() == 0.0)
				{
					Toast.makeText(AudioServiceProcessActivity.this, "Deadline not set", Toast.LENGTH_SHORT).show();
				}
				else if (process.getDeadline() <= System.currentTimeMillis())
				{
					Toast.makeText(AudioServiceProcessActivity.this, "Deadline invalid", Toast.LENGTH_SHORT).show();
				}
				else if (process.getInstruction().length() > 4096)
				{
					Toast.makeText(AudioServiceProcessActivity.this, "Max. 4096 characters allowed for message", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// launch uploading task
					ServiceRequestTask task = new ServiceRequestTask(AudioServiceProcessActivity.this);
					task.execute(process);
				}
				 
			}
        });
        
        
        
        // Once the state reaches 2 or is negative, every input is disabled. The deadline click
        // listeners are removed so taps no longer open the pickers.
        if (process.getState() >= 2 ||
        		process.getState() < 0)
        {
        	spinner.setEnabled(false);
        	spinnerFromLang.setEnabled(false);
        	spinnerToLang.setEnabled(false);
        	etFile.setEnabled(false);
        	ibChooseFromFile.setEnabled(false);
        	etDeadlineDate.setOnClickListener(null);
        	etDeadlineDate.setEnabled(false);
        	etDeadlineTime.setOnClickListener(null);
        	etDeadlineTime.setEnabled(false);
        	
        	etInstruction.setEnabled(false);
        	bSendRequest.setEnabled(false);
        }
	}
	
	
	/**
	 * Opens the calendar activity in pick mode, seeded with d. The chosen date returns through
	 * onActivityResult as a "date" string.
	 */
	private void requestPickDate(long d)
	{
		Intent intent = new Intent();
		intent.setClass(this, AudioEventScheduleCalendarActivity.class);
		intent.putExtra("pick_date", true);
		intent.putExtra("date", d);
		
		startActivityForResult(intent, PICK_DATE_RESULT);
	}
	
	
	/**
	 * Shows a 24-hour time picker seeded from the stored deadline and writes the chosen time back
	 * as a "kk:mm" string.
	 */
	private void requestPickTime()
	{
		View view = getLayoutInflater().inflate(R.layout.audio_pick_time, null);
		final TimePicker tp = (TimePicker) view.findViewById(R.id.timePickerTime);
		
		tp.setIs24HourView(true);
		
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(process.getDeadline());
		tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(cal.get(Calendar.MINUTE));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		dialog = builder.create();

		
		Button buttonOK = (Button) view.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				
				// Clearing focus lets the picker commit a value still being typed before it is
				// read.
				tp.clearFocus();
				
				cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
				cal.set(Calendar.MINUTE, tp.getCurrentMinute());
					
				
				
				
				// Example: picking 9:05 gives "09:05", because kk is the two-digit hour of day.
				final String str = DateFormat.format("kk:mm", cal).toString();
				
				// An unchanged time skips the update, so the process is not marked as edited.
				if (!process.getDeadlineTime().equals(str))
				{
					process.setDeadlineTime(str);
					
					redrawGUI();
					enterEditingState();
				}
				
				dialog.dismiss();
			}		
		});
		
		
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				
				dialog.dismiss();
			}		
		});
		
		dialog.show();
	}


	/**
	 * Type 3 shows a source and a target language. Other types show one language and hide the
	 * target row.
	 */
	private void switchLangGUI(View view) {

		TextView tvFromLang = (TextView) view.findViewById(R.id.textViewFromLang);
		TableRow trToLang = (TableRow) view.findViewById(R.id.tableRowToLang);
		
		if (process.getType() == 3)
		{
			tvFromLang.setText("From");
			trToLang.setVisibility(View.VISIBLE);
		}
		else
		{
			tvFromLang.setText("Language");
			trToLang.setVisibility(View.GONE);
		}
	
	}


	/**
	 * Fills a language spinner and binds it to either the from or the to language of the process,
	 * as chosen by the flag.
	 */
	private void fillSpinnerLang(Spinner spinnerLang, final boolean from) {
		
		spinnerLang.setAdapter(null);
				
        ArrayList<String> listLang = ServiceProcess.getListSupportedLanguages();
        
        ArrayAdapter<String> adapterLang = new ArrayAdapter<String>(this, R.layout.audio_service_process_spinner_item, listLang);
		adapterLang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLang.setAdapter(adapterLang);
		
		final int index;
        
        if (from)
        {
        	index = process.getFromLang() - 1;
        }
        else
        {
        	index = process.getToLang() - 1;
        }
        
        // Languages are stored from 1. A supported language selects index language-1, and an
        // unsupported one selects the last list entry. Example: from language 2 selects position
        // 1.
        spinnerLang.setSelection(from ? process.isFromLangSupported() ? index : listLang.size() - 1 : 
        							     process.isToLangSupported() ? index : listLang.size() - 1, true);

        spinnerLang.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				boolean changed = false;
				// Positions at or beyond NUM_LANG_SUPPORTED leave the process unchanged, so
				// picking such an entry keeps the stored language.
				if (pos < ServiceProcess.NUM_LANG_SUPPORTED)
				{
					if (from)
					{
						if (process.getFromLang() != pos + 1)
						{
							changed = true;
							process.setFromLang(pos + 1);
						}
					}
					else
					{
						if (process.getToLang() != pos + 1)
						{
							changed = true;
							process.setToLang(pos + 1);
						}
					}
				}
				
				
				if (changed)
				{
					enterEditingState();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
	}


	/**
	 * Only a fresh draft (state 0) moves to editing (1). Later states are never changed here, so
	 * edits made after sending do not roll the state back.
	 */
	private void enterEditingState() 
	{
		if (process.getState() == 0)
		{
			process.setState(1);
		}
	}
	
	
	/**
	 * Handles the result code of a request send. The body runs on the UI thread, so a caller on a
	 * worker thread may invoke it.
	 */
	public void finishSendingServiceRequest(final int errorCode) 
	{
    	runOnUiThread(new Runnable()
    	{
	    	public void run() 
	    	{       		
	    		switch (errorCode)
	    		{    		
	    		case ServiceRequestTask.ERROR_CODE_OK:	    					    			
	    			{
	    				// A process without an id (negative) has not been stored yet, so it is
	    				// inserted before its state and job id are updated.
	    				final boolean isNew = process.getId() < 0;
	    				
	    				if (isNew)
		    			{
		    				app.getDataSource().insertOrUpdateServiceAfterEditing(process);
		    			}
	    				
	    				app.getDataSource().updateServiceState(process);
	    				app.getDataSource().updateServiceIdJob(process);

		    			if (isNew)
		    			{
		    				app.updateServiceProcesses();
		    			}
		    			
		    			// After the stored state and job id are updated, the remote hub is started
		    			// and the list moves from group 0 to group 1.
		    			ServiceRemoteHub.start();
		    			
		    			Toast.makeText(AudioServiceProcessActivity.this, "Service requested successfully", Toast.LENGTH_SHORT).show();
		    			
		    			redrawGUI();
		    			mExpandableList.collapseGroup(0);
		    			mExpandableList.expandGroup(1);
	    			}
	    			
	    			break;
    					    		

	    		// Some codes are matched by number rather than by constant. Any code not listed
	    		// falls through to the generic upload failure toast.
	    		case 1: 
        			Toast.makeText(AudioServiceProcessActivity.this, "Error: Server failed", Toast.LENGTH_SHORT).show();  
        			break;

	    		case ServiceRequestTask.ERROR_CODE_FAIL_OFFLINE:
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: Server offline", Toast.LENGTH_SHORT).show();
	    			break;
	    			
	    		case ServiceRequestTask.ERROR_CODE_FAIL_JOB: 
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: Job generation error", Toast.LENGTH_SHORT).show();
	    			break;
	    			
	    		case 4: 
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: Move file failed", Toast.LENGTH_SHORT).show();
	    			break;
	    			
	    		case ServiceRequestTask.ERROR_CODE_FAIL_NO_RESPONSE:
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: No response from server", Toast.LENGTH_SHORT).show();
	    			break;
	    			
	    		case 6:    			
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: File upload failed", Toast.LENGTH_SHORT).show();	    			
	    			break;

	    		case 15: 
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: FTP IO failed", Toast.LENGTH_LONG).show();
	    			
	    			break;
	    			
	    		case 8: 
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: fail debug", Toast.LENGTH_LONG).show();
	    			
	    			break;
	    			
	    		case 11:
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: FTP Connection with server refused", Toast.LENGTH_LONG).show();
	    			
	    			break;

	    		case 12:
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: FTP fail to connect server", Toast.LENGTH_LONG).show();
	    			
	    			break;

	    		case 13:
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: FTP login failed", Toast.LENGTH_LONG).show();
	    			
	    			break;
	    			
	    		case 14:
	    			Toast.makeText(AudioServiceProcessActivity.this, "Error: FTP fail to close connection", Toast.LENGTH_LONG).show();
	    			
	    			break;
	    		
	    		default:
         			Toast.makeText(AudioServiceProcessActivity.this, "Error: Upload failed", Toast.LENGTH_SHORT).show();    
         			break;
	    		}
	    		

	    	}
	    });

	}
	
	/**
	 * Handles the results of the date picker, the file chooser and PayPal checkout, each
	 * identified by its request code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode)
		{
		case PICK_DATE_RESULT:
		{
			if (resultCode == Activity.RESULT_OK)
		    {
		    	final String date = data.getStringExtra("date");
		    	
		    	// An unchanged date is ignored, so the process is not marked as edited.
		    	if (!process.getDeadlineDate().equals(date))
		    	{
		    		process.setDeadlineDate(date);
		    		
		    		redrawGUI();
		    		enterEditingState();
		    	}
		    }
		    else
		    {
		    	Log.d("sonavera", "Warning: activity result not ok");			    	
		    }
		}
		break;
		
		case FILE_SELECT_RESULT:
		{
			if (resultCode == Activity.RESULT_OK)
		    {
				final String path = data.getStringExtra("file_name");
				// A null path, or the same path as before, leaves the process untouched.
				if (path != null && !path.equals(process.getFromPath()))
				{
					process.setFromPath(path);
					redrawGUI();
					enterEditingState();
				}
				
				
		    }
		    else
		    {
		    	Log.d("sonavera", "Warning: activity result not ok: " + resultCode);			    	
		    }
		}
		break;
		
		case PAYPAL_RESULT:
		{
			// The checkout button is refreshed after each checkout attempt, whatever the outcome.
			buttonPaypal.updateButton();

			// A post-paid report is sent for every checkout outcome; only its result code and, on
			// error, its message differ.
			ServicePostPaidTask task = new ServicePostPaidTask();
			
			switch (resultCode) {
            case Activity.RESULT_OK:
                // A successful advance payment moves state 4 to 5 and opens group 3, and a
                // successful final payment moves state 6 to 7. In other states the value is kept,
                // but the report is still sent with result 0.
                if (process.getState() == 4)
				{
					process.setState(5);
					app.getDataSource().updateServiceState(process);
					
					ServiceRemoteHub.start();
	                
					redrawGUI();
	    			mExpandableList.expandGroup(3);
				}
				else if (process.getState() == 6)
				{
					process.setState(7);
					app.getDataSource().updateServiceState(process);
					
					redrawGUI();
				}
                
                task.setPaymentResult(0);
                break;
            case Activity.RESULT_CANCELED:
                task.setPaymentResult(1);
                break;
            // Result code 2 carries the library's error ID and error message extras. Both are
            // shown and sent with the report as "(id) message".
            case 2:
                String errorID = data
                        .getStringExtra("com.paypal.android.ERROR_ID");
                String errorMessage = data
                        .getStringExtra("com.paypal.android.ERROR_MESSAGE");
                
            	
                Toast.makeText(this, "Payment Error: "
                        + errorMessage, Toast.LENGTH_LONG).show();
                
                task.setPaymentResult(2);
                task.setPaymentMessage("(" + errorID + ") " + errorMessage);
                break;
            }
			
			task.execute(process);
		}
			
		default: break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	

	/**
	 * Fills the quote group. It is hidden while the request is edited, shows a waiting note once
	 * the request is sent, and afterwards shows the terms, the quote list and the deny and confirm
	 * buttons.
	 */
	public void initServiceQuote(View view) 
	{	 
		TextView tvInfo = (TextView) view.findViewById(R.id.textViewInfo);
		RadioGroup rgQuote = (RadioGroup) view.findViewById(R.id.radioGroupQuote);
		LinearLayout llAction = (LinearLayout) view.findViewById(R.id.linearLayoutAction);
		
		// States 0 and 1 hide the whole group, and state 2 shows only the waiting note.
		if (process.getState() >= 0 && process.getState() < 2)
		{
			tvInfo.setVisibility(View.GONE);
			rgQuote.setVisibility(View.GONE);
			llAction.setVisibility(View.GONE);
			return;
		}
		else
		if (process.getState() >= 0 && process.getState() < 3)
		{
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setText("Waiting for quote ...");
			rgQuote.setVisibility(View.GONE);
			llAction.setVisibility(View.GONE);
			return;
		}
		
		
		
		tvInfo.setVisibility(View.VISIBLE);
		
		// Example: with an advance ratio of 30 the text reads "30% of the full price is to be paid
		// in advance."
		String t = "The price does not include value added tax (VAT). VAT (19%) shall apply to private customers residing in the European Union, to EU-based companies which do not have a VAT number, as well as to German private customers and companies. " +
					process.getAdvancePaymentRatio() + "% of the full price is to be paid in advance." +
					" You must confirm or deny the quote inside 24 hours after the receipt";
		
		// The acknowledgement deadline is stored as a setting keyed by job id. When present, it is
		// appended to the terms text.
		Setting setting = app.getDataSource().selectSettingByKey("service_process_quote_ack_deadline_" + process.getIdJob());
		
		if (setting != null)
		{
			t = t + ", i.e. before " + setting.getValue();
		}
		
		t = t + ".";		
		
		tvInfo.setText(t);
		
		boolean enable = false;
		// A quote can be chosen only in state 3. In later states the quotes are shown read-only.
		if (process.getState() == 3)
		{
			enable = true;
		}
		
		rgQuote.setVisibility(View.VISIBLE);
		// Old radio buttons are removed first, so repeated calls do not duplicate the quotes.
		rgQuote.removeAllViews();
		
		ArrayList<ServiceQuote> list = process.getListServiceQuotes();
		for (int i = 0; i < list.size(); i ++)
		{
			ServiceQuote sq = list.get(i);
			RadioButton rb = new RadioButton(this);
			if (i == process.getIndexQuoteSelected())
			{
				rb.setChecked(true);
			}
			
			// Each button's id is its list index, so the checkedId in the listener below is stored
			// in the process as the selected quote index.
			rb.setId(i);
			
			String text = sq.getTitle() + ": " + sq.getCurrency() + " " + AudioUtils.decimalFormatPayment.format(sq.getAmount());
			// The info text is appended after a period only when it is not empty.
			if(!sq.getInfo().equals(""))
			{
				text = text + ". " + sq.getInfo();
			}
			
			rb.setText(text);
			rb.setEnabled(enable);
			
			rgQuote.addView(rb);
		}
		
		llAction.setVisibility(View.VISIBLE);

		
		final Button bDenyQuote = (Button) view.findViewById(R.id.buttonDenyQuote);
		final Button bConfirmQuote = (Button) view.findViewById(R.id.buttonConfirmQuote);
		
		// Listeners are attached only while a quote may be chosen. Otherwise the group and both
		// buttons are disabled.
		if (process.getState() == 3)
		{
			rgQuote.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					process.setIndexQuoteSelected(checkedId);
				}
				
			});
		
			bDenyQuote.setOnClickListener(new Button.OnClickListener()
			{
	
				public void onClick(View v) {
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							AudioServiceProcessActivity.this);
					
					alertDialogBuilder.setTitle("Quote Denial");
					alertDialogBuilder
						.setMessage("The denial means you don't accept any quote from Sonavera. " + 
								    "The service request will be cancelled. Do you want to proceed?")
						.setCancelable(false)
						.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								
								showProgressDialog("Connecting with server ...");
								// A progress dialog is opened first; finishDenyingQuote dismisses
								// it.
								ServiceDenyQuoteTask task = new ServiceDenyQuoteTask(AudioServiceProcessActivity.this);
								task.execute(process);
								return;

							}
						  })
						.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

								
							}
						});
				
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
		
					// show it
					alertDialog.show();
					
				}
				
			});
			
			
			bConfirmQuote.setOnClickListener(new Button.OnClickListener()
			{
	
				public void onClick(View arg0) {
					

					// has the user selected a quote?
					if (process.getIndexQuoteSelected() < 0)
					{
						Toast.makeText(AudioServiceProcessActivity.this, "Choose a quote first", Toast.LENGTH_LONG).show();
						return;
					}
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							AudioServiceProcessActivity.this);
					
					alertDialogBuilder.setTitle("Quote Confirmation");
					alertDialogBuilder.setMessage("The confirmation of selected quote means the legal signing of the service contract between you and Sonavera. " + 
							    "Sonavera will start the work for you immediately after your advance payment, if any, and ensure you best service quality and highest confidentiality. If required advance is not paid inside 24 hours, the service request will be cancelled. Do you want to proceed?")
							    .setCancelable(false)
							    .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										
										if (process.getIndexQuoteSelected() < 0)
										{
											Toast.makeText(AudioServiceProcessActivity.this, "Select quote first!", Toast.LENGTH_SHORT).show();
										}
										else  	    									
										{			    									
											showProgressDialog("Connecting with server ...");
			    	    					ServiceConfirmQuoteTask task = new ServiceConfirmQuoteTask(AudioServiceProcessActivity.this);
			    	    					task.execute(process);
										}

										return;
		
									}
								  })
								.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
		
										
									}
								});
						
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
				
							// show it
							alertDialog.show();
				}
				
			});
			
		}
		else
		{
			rgQuote.setEnabled(false);
			bDenyQuote.setEnabled(false);
			bConfirmQuote.setEnabled(false);
		}
	}
	
	/**
	 * Handles the deny result on the UI thread and closes the progress dialog that was opened
	 * before the task ran.
	 */
	public void finishDenyingQuote(int code)
	{
		runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
		    	dismissProgressDialog();
		    	
		        switch(code)
		    	{
		    	// Code 0 only refreshes the list. Any code not listed shows the generic denial
		    	// failure.
		    	case 0: // success
		    		
		    		Toast.makeText(AudioServiceProcessActivity.this, "Quote denied!", Toast.LENGTH_SHORT).show();    
		    		redrawGUI();
		    		
	    			break;

		    	case 1:	    		
		    		Toast.makeText(AudioServiceProcessActivity.this, "Error: Server failed", Toast.LENGTH_SHORT).show();    
		    		break;
		    		
		    	case 2:	    		
		    		Toast.makeText(AudioServiceProcessActivity.this, "Error: Denial failed! Please retry!", Toast.LENGTH_SHORT).show();    
		    		break;
		    		    		
		    	case 6: 
            		Toast.makeText(AudioServiceProcessActivity.this, "Error: Quote denial failed", Toast.LENGTH_SHORT).show();		        			
            		break;
            		
            	default:
            		Toast.makeText(AudioServiceProcessActivity.this, "Error: Quote denial failed", Toast.LENGTH_SHORT).show();		        			
            		break;
		    	}
    		}
    	});
	}
	
	
	/**
	 * Handles the confirm result on the UI thread and closes the progress dialog opened before the
	 * task ran.
	 */
	public void finishConfirmingQuote(int code)
	{
		runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
		    	dismissProgressDialog();
		    	
		        switch(code)
		    	{
		    	case 0: // success
		    		
		    		Toast.makeText(AudioServiceProcessActivity.this, "Quote confirmed!", Toast.LENGTH_SHORT).show();    
		    		redrawGUI();
		            
		    		mExpandableList.collapseGroup(1);
		    		
		    		// With no advance to pay, the list skips group 2. Example: a ratio of 0 opens
		    		// group 3, and a ratio of 30 opens group 2.
		    		if (process.getAdvancePaymentRatio() != 0)
		    			mExpandableList.expandGroup(2);
		    		else		    		
		    			mExpandableList.expandGroup(3);
		    		break;

		    	case 1:	    		
		    		Toast.makeText(AudioServiceProcessActivity.this, "Error: Server failed", Toast.LENGTH_SHORT).show();    
		    		break;
		    		
		    	case 2:	    		
		    		Toast.makeText(AudioServiceProcessActivity.this, "Error: Confirmation failed! Please retry!", Toast.LENGTH_SHORT).show();    
		    		break;
		    		    		
		    	case 6: 
            		Toast.makeText(AudioServiceProcessActivity.this, "Error: Quote confirmation failed", Toast.LENGTH_SHORT).show();		        			
            		break;
            		
            	default:
            		Toast.makeText(AudioServiceProcessActivity.this, "Error: confirmation failed", Toast.LENGTH_SHORT).show();		        			
            		break;
		    	}
    		}
    	});
	}
	
	
	/**
	 * Fills a payment group. With advance set it covers the share paid before the work; otherwise
	 * it covers the share paid after delivery.
	 */
	public void initServicePayment(View view, final boolean advance) 
	{	
		TextView tvInfo = (TextView) view.findViewById(R.id.textViewInfo);
		
		tvInfo.setText("Waiting for quote ...");
		
		ServiceQuote sp = process.getSelectedServiceQuote();
		
		boolean pay = false;
		
		// Below state 4 the note is hidden and pay stays false, so neither the invoice panel nor
		// the action panel shows. The selected quote sp is read only from state 4 on.
		if (process.getState() < 4)
		{
			tvInfo.setVisibility(View.GONE);
		}
		else
		if (advance)
		{
			tvInfo.setVisibility(View.VISIBLE);
			
			if (process.getAdvancePaymentRatio() == 0)
			{
				tvInfo.setText("No advance payment needed!");
			}
			else
			{
				pay = true;
				// Example: amount 200, ratio 30 and tax rate 0.19 give a = 60 and tax = 11.4, so
				// the amount shown is 71.4.
				double a = sp.getAmount() * process.getAdvancePaymentRatio() / 100;
				double tax = a * process.getTaxRate();
				a += tax;
				tvInfo.setText("Advance payment: " + process.getAdvancePaymentRatio() + 
						"% of the full price, Amount: " + 
						sp.getCurrency() + " " + AudioUtils.decimalFormatPayment.format(a) +
						" (incl. VAT " + sp.getCurrency() + " " + AudioUtils.decimalFormatPayment.format(tax) + ")");
			}
		}
		else
		{
			tvInfo.setVisibility(View.VISIBLE);
			
			if (process.getAdvancePaymentRatio() == 100)
			{
				tvInfo.setText("No payment after delivery needed!");
			}
			else
			{
				pay = true;
				// Example: amount 200, ratio 30 and tax rate 0.19 give a = 140 and tax = 26.6, so
				// the total is 166.6. A ratio of 100 shows no payment.
				double a = sp.getAmount() * (100 - process.getAdvancePaymentRatio()) / 100;
				double tax = a * process.getTaxRate();
				a += tax;
				String text = "Payment after delivery: " + (100 - process.getAdvancePaymentRatio()) + 
						"% of the full price, Amount: " + 
						sp.getCurrency() + " " + AudioUtils.decimalFormatPayment.format(a) +
						" (incl. VAT " + sp.getCurrency() + " " + AudioUtils.decimalFormatPayment.format(tax) + ")";
		
				// The due date is shown only from state 6 on.
				if (process.getState() >= 6)
				{
					text += ", payment due: " + DateFormat.format("EEEE, yyyy/MM/dd kk:mm", process.getPaymentDue());
				}
				
				tvInfo.setText(text);
			}
			
		}
		
		LinearLayout panelInvoice = (LinearLayout) view.findViewById(R.id.linearLayoutInvoice);
		Button bDownloadInvoice = (Button) view.findViewById(R.id.buttonInvoice);
		bDownloadInvoice.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0) 
			{
				// An invoice already in the download folder opens directly. Otherwise the fetch
				// task is started with the same advance flag behind a progress dialog.
				File file = new File(ServiceProcess.getToPathRoot(), process.getInvoiceName(advance));
    			if (file.exists())
    			{
    				openFile(process.getInvoiceName(advance));
    			}
    			else
    			{
    				// not yet downloaded, fetch the invoice now
					showProgressDialog("Connecting with server ...");
					ServiceFetchInvoiceTask task = new ServiceFetchInvoiceTask(AudioServiceProcessActivity.this);
					task.setAdvance(advance);
					task.execute(process);
    			}									
			}
			
		});
		
		// Advance invoices appear after state 4 and after-delivery invoices from state 6, in both
		// cases only when a share is due.
		if (advance)
		{
			if (pay && process.getState() > 4)
			{
				panelInvoice.setVisibility(View.VISIBLE);
			}
			else
			{
				panelInvoice.setVisibility(View.GONE);
			}
		}
		else
		{
			if (pay && process.getState() >= 6)
			{
				panelInvoice.setVisibility(View.VISIBLE);
			}
			else
			{
				panelInvoice.setVisibility(View.GONE);
			}
		}
		
		
		
		LinearLayout panel = (LinearLayout) view.findViewById(R.id.linearLayoutAction);
		
		// The pay button goes only into the group whose payment is due now: the advance group at
		// state 4, the after-delivery group at state 6.
		if (advance)
		{
			if (pay && process.getState() == 4)
			{
				addPaymentAction(panel);
			}
			else
			{
				panel.setVisibility(View.GONE);
			}
					
		}
		else
		{
			if (pay && process.getState() == 6)
			{
				addPaymentAction(panel);
			}
			else 
			{
				panel.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Moves the one shared checkout button into panel. The panel is cleared, and the previous
	 * holder is emptied so the button has no parent. The button is added only if PayPal
	 * initialized.
	 */
	private void addPaymentAction(LinearLayout panel) 
	{
		
		panel.setVisibility(View.VISIBLE);		
		panel.removeAllViews();
		
		if (llParent != null)
		{
			llParent.removeAllViews();
		}
		
		if (initSucc)
		{
			panel.addView(buttonPaypal);
			llParent = panel;
		}
	}
	
	


	/**
	 * Dismisses the progress dialog opened for the fetch. Code 0 opens the invoice for the given
	 * share, and any other code shows a toast.
	 */
	public void callbackFetchInvoice(int code, boolean advance)
	{
		dismissProgressDialog();
		
		switch (code)
		{
		case 0:
			openFile(process.getInvoiceName(advance));
			break;
			
		case 1:
			Toast.makeText(this, "Error: token invalid", Toast.LENGTH_SHORT).show();
			break;
			
		case 2: 
			Toast.makeText(this, "Error: job not existed", Toast.LENGTH_SHORT).show();
			break;
			
		case 6:
			Toast.makeText(this, "Error: download failed", Toast.LENGTH_SHORT).show();
			break;
			
		default:
			Toast.makeText(this, "Error: download failed", Toast.LENGTH_SHORT).show();
			break;
		}
		
	}
	
	/**
	 * Handles the result of the availability check before a delivery download.
	 */
	public void callbackCheckDelivery(int code)
	{
		// on success the progress dialog stays open for the download
		if (code != 0)
		{
			dismissProgressDialog();
		}
		
		switch (code)
		{
		case 0:
			// On code 0 the same progress dialog gets a new label and the delivery download starts
			// at once.
			setProcessDialogInfo("Downloading deliverable ...");
			
			ServiceFetchDeliveryTask task = new ServiceFetchDeliveryTask(this);
			task.execute(process);
			break;
			
		case 1:
			Toast.makeText(this, "Error: token invalid", Toast.LENGTH_SHORT).show();
			break;
			
		case 2: 
			// Code 2 shows a dialog asking the user to wait instead of a toast.
			showInfoDialog("Delivery", 
					"The document to be delivered is still not available. Please wait!");
			break;
			
		case 6:
			Toast.makeText(this, "Error: download failed", Toast.LENGTH_SHORT).show();
			break;
			
		default:
			Toast.makeText(this, "Error: download failed", Toast.LENGTH_SHORT).show();
			break;
		}
		
	}


	/**
	 * Fills the delivery group. The download button and its note appear from state 5.
	 */
	public void initServiceDelivery(View view) 
	{			
		TextView tvInfo = (TextView) view.findViewById(R.id.textViewInfo);
		
		if (process.getState() < 5)
		{
			tvInfo.setVisibility(View.GONE);
		}
		
		Button bDownloadAndOpen = (Button) view.findViewById(R.id.buttonDownloadAndOpen);
		bDownloadAndOpen.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0) {
				
				// With no local path yet, a task checks availability instead of downloading.
				// callbackCheckDelivery starts the download when given code 0.
				if (process.getToPath() == null || process.getToPath().equals(""))
				{
					showProgressDialog("Check Availability ...");					
					ServiceCheckDeliveryTask task = new ServiceCheckDeliveryTask(AudioServiceProcessActivity.this);
					task.execute(process);
					
					return;
				}
									
    			File file = new File(ServiceProcess.getToPathRoot(), process.getToPath());
    			// If the file is on disk, the user chooses between reloading it from the server
    			// and opening the local copy.
    			if (file.exists())
    			{
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
    						AudioServiceProcessActivity.this);
    				
    				alertDialogBuilder.setTitle("Reload");
    				alertDialogBuilder
    					.setMessage("The deliverable has already been downloaded. Do you want to reload from server?")
    					.setCancelable(false)
    					.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,int id) {
    							
    							showProgressDialog("Downloading Data ...");
    							ServiceFetchDeliveryTask task = new ServiceFetchDeliveryTask(AudioServiceProcessActivity.this);
    							task.execute(process);
    							return;

    						}
    					  })
    					.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,int id) {

    							openFile(process.getToPath());
    						}
    					});
    			
    					// create alert dialog
    					AlertDialog alertDialog = alertDialogBuilder.create();
    		
    					// show it
    					alertDialog.show();    				
    			}
    			else
    			{
    				// no, download delivery right now
					showProgressDialog("Downloading Data ...");
					ServiceFetchDeliveryTask task = new ServiceFetchDeliveryTask(AudioServiceProcessActivity.this);
					task.execute(process);
    			}									
			}
			
		});
		
		
		// State 5 shows a waiting note, and from state 6 on the note asks the user to check
		// availability.
		if (process.getState() == 5)
		{
			tvInfo.setText("Waiting for delivery ...");
		}
		
		if (process.getState() >= 6)
		{
			tvInfo.setText("Check the availability of the deliverable. If available, go download and open it!");
		}
		
		if (process.getState() < 5)
		{
			bDownloadAndOpen.setVisibility(View.GONE);
		}
		else
		{
			bDownloadAndOpen.setVisibility(View.VISIBLE);
		}
		
	}

	
	/**
	 * Opens name from the download root in an external viewer chosen by MIME type.
	 */
	private void openFile(String name)
	{
		
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		
		String mimeType = null;
		// Example: "report.v2.pdf" gives the extension "pdf". A name with no dot, or with only a
		// leading dot such as ".pdf", gets no MIME type and ends in the no-viewer toast.
		int index = name.lastIndexOf(".");
		if (index > 0)
		{
			String ext = name.substring(index + 1);
			mimeType = mime.getMimeTypeFromExtension(ext);
		}

		File file = new File(ServiceProcess.getToPathRoot(), name);
		
		// A name with no file behind it under the download root shows a toast, and no viewer is
		// started.
		if (!file.exists())
		{
			// file system corrupt
			Toast.makeText(this, "File system corrupt", Toast.LENGTH_LONG).show();
			return;
		}
		
		
		if (mimeType != null)
		{		
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			
			try
			{
				// startActivity throws when no app handles the type, and the toast reports this
				// instead of crashing.
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(this, "No valid viewer to open delivered file: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, "No valid viewer to open delivered file: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Dismisses the progress dialog. Code 0 opens the delivered file at the process's to path, and
	 * any other code shows a toast.
	 */
	public void callbackFetchDelivery(int code)
	{
		dismissProgressDialog();
		
		switch (code)
		{
		case 0:
			openFile(process.getToPath());
			break;
			
		case 1:
			Toast.makeText(this, "Error: token invalid", Toast.LENGTH_SHORT).show();
			break;
			
		case 2: 
			Toast.makeText(this, "Error: job not existed", Toast.LENGTH_SHORT).show();
			break;
			
		case 6:
			Toast.makeText(this, "Error: download failed", Toast.LENGTH_SHORT).show();
			break;
			
		default:
			Toast.makeText(this, "Error: download failed", Toast.LENGTH_SHORT).show();
			break;
		}
		
	}

	
	/**
	 * Only the checkout button is handled. createPayment returns null outside states 4 and 6, and
	 * then no checkout starts.
	 */
	public void onClick(View v) {
		if(v  == buttonPaypal){
			PayPalPayment payment = createPayment();
            if(payment != null) {
                    // The checkout result comes back in onActivityResult under PAYPAL_RESULT.
                    Intent checkoutIntent = PayPal.getInstance().checkout(payment, AudioServiceProcessActivity.this, new PaymentResultDelegate());
                    startActivityForResult(checkoutIntent, PAYPAL_RESULT);
            }
		}
		
	}
	
	
	
    /**
     * Runs on the background thread started in onCreate. The library is set up only when
     * getInstance returns null, so an instance that already exists is reused as is.
     */
    private void initLibrary() {
 	   PayPal pp = PayPal.getInstance();
 	   if(pp == null){
 		  pp = PayPal.initWithAppID(this, appID, server); 
 		  pp.setLanguage("en_US"); // Sets the language for the library.
 	 	  pp.setFeesPayer(0);
 	 	  pp.setShippingEnabled(true);
 	 	  pp.setDynamicAmountCalculationEnabled(false);
 	   }

    }
    
    
    public void showInitFailure() {
		
		
	}


	/**
	 * Builds the checkout button once the library is ready and routes its clicks to onClick here.
	 * The button fills the width of whichever panel holds it.
	 */
	private void initCheckoutButton(){
    	buttonPaypal = PayPal.getInstance().getCheckoutButton(this, 1, 0);
    	buttonPaypal.setOnClickListener(this);
    	LayoutParams params = new LayoutParams(	LayoutParams.FILL_PARENT,
    	                                        LayoutParams.WRAP_CONTENT);
    	buttonPaypal.setLayoutParams(params);
    }
	
    
    /**
     * Builds the PayPal payment for the share now due: the advance share at state 4, or the
     * remaining share at state 6.
     */
    private PayPalPayment createPayment() {
        
		PayPalPayment payment;
        
        ServiceQuote sp = process.getSelectedServiceQuote();

        double a;
        
        if (process.getState() == 4)
        {        
        	a = sp.getAmount() * process.getAdvancePaymentRatio() / 100;
        }
        else
        if (process.getState() == 6)
        {        
        	a = sp.getAmount() * (100 - process.getAdvancePaymentRatio()) / 100;
        }
        else
		{
        	return null;
		}
		
		// Example: amount 200 and ratio 30 at state 4 give a subtotal of 60, and a tax rate of
		// 0.19 gives tax 11.4. These match the figures initServicePayment shows. The item is
		// priced at the subtotal, and the tax is carried on the invoice.
		double tax = a * process.getTaxRate();
        double b = a + tax;
        
    	payment = new PayPalPayment();
    	payment.setCurrencyType(sp.getCurrency());
        payment.setRecipient("payment@merchant.example"); 
        payment.setSubtotal(new BigDecimal(a));
        payment.setPaymentType(1);
        
        PayPalInvoiceData invoice = new PayPalInvoiceData();
        
        invoice.setTax(new BigDecimal(tax));
        invoice.setShipping(new BigDecimal("0"));
        
        PayPalInvoiceItem item1 = new PayPalInvoiceItem();

        // Type is stored from 1, so type 1 uses the first entries of typeDesc and serviceID.
        item1.setName(ServiceProcess.typeDesc[process.getType() - 1]);
        item1.setID(ServiceProcess.serviceID[process.getType() - 1]);
        item1.setTotalPrice(new BigDecimal(a));
        item1.setUnitPrice(new BigDecimal(a));
        item1.setQuantity(1);

        invoice.getInvoiceItems().add(item1);
        
        payment.setInvoiceData(invoice);
        payment.setMerchantName("Sonavera");

        return payment;
    }

    
}
