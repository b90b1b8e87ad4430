/*
 * Runs one operation on a JC3 payment terminal and returns its outcome to the calling activity.
 * onCreate reads a serialized parameter map from the intent, builds an LmbJC3ApiInterface wired to
 * msgFromC3Handler_, and starts the operation chosen by the request code. The terminal's messages,
 * prompts and final response come back on that handler. The handler updates the display and
 * enables only the keys the terminal expects. Key handlers behave in one of three ways, depending
 * on the shared flags: they edit a locally typed amount (inputMode), build a string for the
 * terminal (stringMode), or forward raw key codes. The final response sets the result code from
 * ACTION_RESULT with the ticket and signature extras, then finishes the popup directly or through
 * a dialog.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.ingenico.LmbJC3ApiInterface;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic class for payment with JC3 protocol
 */
public class JC3PopUp extends Activity {
	
	//Input from the popup
	public static final String REQUEST_CODE = "requestCode";
	/**
	 * Result code used when the request code is neither an integer nor a non-blank string.
	 */
	public static final int REQUEST_CODE_FAIL = -1;
	public static final String REQUEST_PARAMS = "jc3_params";
	/**
	 * Result code used when the parameter map is missing, when a required amount, currency or user
	 * data value is blank, when a validated amount has no pending action, or when the request code
	 * matches no known action.
	 */
	public static final int REQUEST_PARAMS_FAIL = -2;

	//Possible actions
	//Init
	public static final int ACTION_INIT = 8;
	/**
	 * Each action's result codes are derived from its request code: success is action * 10 + 1 and
	 * failure is action * 10. For example, ACTION_INIT 8 gives 81 and 80, and ACTION_DEBITID 42
	 * gives 421 and 420.
	 */
	public static final int ACTION_INIT_OK = ACTION_INIT * 10 + 1;
	public static final int ACTION_INIT_FAIL = ACTION_INIT * 10;
	//Debit
	public static final int ACTION_DEBIT = 10;
	public static final int ACTION_DEBIT_OK = ACTION_DEBIT * 10 + 1;
	public static final int ACTION_DEBIT_FAIL = ACTION_DEBIT * 10;
	//DebitID
	public static final int ACTION_DEBITID = 42;
	public static final int ACTION_DEBITID_OK = ACTION_DEBITID * 10 + 1;
	public static final int ACTION_DEBITID_FAIL = ACTION_DEBITID * 10;
	//Credit
	public static final int ACTION_CREDIT = 7;
	public static final int ACTION_CREDIT_OK = ACTION_CREDIT * 10 + 1;
	public static final int ACTION_CREDIT_FAIL = ACTION_CREDIT * 10;
	//Cancel transaction
	public static final int ACTION_CANCELLATION = 9;
	public static final int ACTION_CANCELLATION_OK = ACTION_CANCELLATION * 10 + 1;
	public static final int ACTION_CANCELLATION_FAIL = ACTION_CANCELLATION * 10;
	//Download parameters
	public static final int ACTION_LOCALDOWNLOAD = 791;
	public static final int ACTION_LOCALDOWNLOAD_OK = ACTION_LOCALDOWNLOAD * 10 + 1;
	public static final int ACTION_LOCALDOWNLOAD_FAIL = ACTION_LOCALDOWNLOAD * 10;
	//Check version
	public static final int ACTION_VERSION = 808;
	public static final int ACTION_VERSION_OK = ACTION_VERSION * 10 + 1;
	public static final int ACTION_VERSION_FAIL = ACTION_VERSION * 10;
	//Reprint
	public static final int ACTION_TICKETREPRINT = 86;
	public static final int ACTION_TICKETREPRINT_OK = ACTION_TICKETREPRINT * 10 + 1;
	public static final int ACTION_TICKETREPRINT_FAIL = ACTION_TICKETREPRINT * 10;
    //Call terminal manager
	public static final int ACTION_CALLTMS = 101;
	public static final int ACTION_CALLTMS_OK = ACTION_CALLTMS * 10 + 1;
	public static final int ACTION_CALLTMS_FAIL = ACTION_CALLTMS * 10;
	//Axis ping
	public static final int ACTION_PINGAXIS = 913;
	public static final int ACTION_PINGAXIS_OK = ACTION_PINGAXIS * 10 + 1;
	public static final int ACTION_PINGAXIS_FAIL = ACTION_PINGAXIS * 10;
	//Autotest
	public static final int ACTION_AUTOTEST = 906;
	public static final int ACTION_AUTOTEST_OK = ACTION_AUTOTEST * 10 + 1;
	public static final int ACTION_AUTOTEST_FAIL = ACTION_AUTOTEST * 10;

	//Response result data
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Pair<Integer, Integer>> ACTION_RESULT = new HashMap<Integer, Pair<Integer, Integer>>() {{
        put(ACTION_INIT, new Pair<>(ACTION_INIT_OK, ACTION_INIT_FAIL));
        put(ACTION_DEBIT, new Pair<>(ACTION_DEBIT_OK, ACTION_DEBIT_FAIL));
        put(ACTION_CREDIT, new Pair<>(ACTION_CREDIT_OK, ACTION_CREDIT_FAIL));
        put(ACTION_CANCELLATION, new Pair<>(ACTION_CANCELLATION_OK, ACTION_CANCELLATION_FAIL));
        put(ACTION_AUTOTEST, new Pair<>(ACTION_AUTOTEST_OK, ACTION_AUTOTEST_FAIL));
        put(ACTION_LOCALDOWNLOAD, new Pair<>(ACTION_LOCALDOWNLOAD_OK, ACTION_LOCALDOWNLOAD_FAIL));
        put(ACTION_CALLTMS, new Pair<>(ACTION_CALLTMS_OK, ACTION_CALLTMS_FAIL));
        put(ACTION_VERSION, new Pair<>(ACTION_VERSION_OK, ACTION_VERSION_FAIL));
        put(ACTION_PINGAXIS, new Pair<>(ACTION_PINGAXIS_OK, ACTION_PINGAXIS_FAIL));
        put(ACTION_TICKETREPRINT, new Pair<>(ACTION_TICKETREPRINT_OK, ACTION_TICKETREPRINT_FAIL));
        put(ACTION_DEBITID, new Pair<>(ACTION_DEBITID_OK, ACTION_DEBITID_FAIL));
    }};

    /** The JC3 params map.
     *
     * <p>If a value is null, a default value is used.</p>
     */
	private Map<String, Object> jc3params;
	
	/**
	 * The JC3 action, taken from the request code of the jc3params map
	 */
	private Integer jc3action;

    /**
     * Set only when the request code does not parse as an integer. In that case jc3action stays
     * null, the switch in onCreate falls to its default branch, and this string is passed to
     * doRequest.
     */
    private String jc3uncommonAction;

	//Keys of the request params
	public static final String ACTION_EXTRA_TITLE = "jc3_title";
	/**
	 * Keys read from jc3params in onCreate. Missing values default to "" for amount and both user
	 * data fields, and to "EUR" for currency.
	 */
	public static final String ACTION_EXTRA_AMOUNT = "jc3_amount";
	public static final String ACTION_EXTRA_CURRENCY = "jc3_currency";
	public static final String ACTION_EXTRA_USERDATA1 = "jc3_userdata1";
	public static final String ACTION_EXTRA_USERDATA2 = "jc3_userdata2";

	//To return the result data
	public static final String ACTION_RESULT_TICKETS = "jc3_tickets";
    /**
     * Extra keys on the result intent. The ticket values stay null when no response carried them,
     * and the signature stays null unless onActivityResult stored one.
     */
    public static final String RESPONSE_TICKET_CUSTOMER = "jc3_ticket_customer";
    public static final String RESPONSE_TICKET_MERCHANT = "jc3_ticket_merchant";
    public static final String RESPONSE_SIGNATURE_BIN = "jc3_signature_bin";

	//The response tickets and signature
	private String ticket_client;
	/**
	 * Filled from a response only when it reports a ticket and the ticket is non-null, so a later
	 * response without tickets keeps the earlier ones.
	 */
	private String ticket_com;
    private byte[] signatureBin;

	//To receive the signature
	public static final int ACTIVITY_SIGNATURE = 0;

	//The amount view
	@InjectView(R.id.amt)
    EditText payAmt;

	//Global view entities
	@InjectView(R.id.input)
    EditText input;
    @InjectView(R.id.display)
    TextView display;
    @InjectView(R.id.pad_validate)
    Button validate;
    @InjectView(R.id.pad_correct)
    Button correct;
    @InjectView(R.id.pad_annuler)
    Button cancel;

    /**
     * Keypad digit buttons. Their label text is what pad() appends or converts into a terminal key
     * code.
     */
    @InjectView(R.id.pad_1)
    Button pad_1;
    @InjectView(R.id.pad_2)
    Button pad_2;
    @InjectView(R.id.pad_3)
    Button pad_3;
    @InjectView(R.id.pad_4)
    Button pad_4;
    @InjectView(R.id.pad_5)
    Button pad_5;
    @InjectView(R.id.pad_6)
    Button pad_6;
    @InjectView(R.id.pad_7)
    Button pad_7;
    @InjectView(R.id.pad_8)
    Button pad_8;
    @InjectView(R.id.pad_9)
    Button pad_9;
    @InjectView(R.id.pad_0)
    Button pad_0;
    @InjectView(R.id.pad_00)
    Button pad_00;
    @InjectView(R.id.pad_dot)
    Button pad_dot;

    @InjectView(R.id.jc3_title)
    TextView title;

	//The JC3 API wrapper
    private LmbJC3ApiInterface jc3;

  	//Booleans for used mode
    private boolean stringMode;
    /**
     * inputMode means a local amount is being typed into payAmt, and stringMode means the terminal
     * asked for text typed into input. Every key handler tests inputMode first, so it takes
     * precedence when both are true.
     */
    private boolean inputMode;

    /**
     * The back key is swallowed, so the popup stays open until one of the finish() paths runs.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Handler for events from the C3
     * The messages are received using android.os.Message,
     *  using the JC3 specific code for C3 actions,
     *  capturing user input and sending it to the C3 when necessary
     */
    Handler msgFromC3Handler_ = new Handler(Looper.myLooper()) {
        // The handler was built on the looper of the thread that created the activity, so this
        // method may touch views directly. msg.what selects the event: 0 is a message, 1 a
        // request, 2 a print, 3 the final response and 4 the connection state.
        @Override
        public void handleMessage(Message msg) {
        	
        	int what = msg.what;
        	LMBLog.d("JC3", "Code received : " + what);
            // Every event first disables all keys except cancel. Each branch then re-enables only
            // what the terminal is waiting for.
            setKeysEnabled(false, false, false, false, true);
        	if (what == 0) //message
        	{
            	String text = (String)msg.obj;
                LMBLog.i("JC3", "Message : " + text);
                // New text is prepended, so the newest line is always at the top of the scrolling
                // display.
                display.setText(text.trim() + "\n" + display.getText().toString());
        		// arg1 gives the key mode. Modes 0 and 4 keep the keys disabled, 1 asks for
        		// confirmation and 2 needs nothing. With bit 0x80 set, the flags are 0x08 for
        		// digits, 0x04 for correct, 0x02 for cancel and 0x01 for validate. For example,
        		// 0x89 enables the digits and validate, while 0x89 & 0x84 is 0x80, so correct
        		// stays off.
        		int mode = msg.arg1;
        		if ((mode != 0)  && (mode != 4)) {
        			if (mode == 1) { //correct cancel validate
                        setKeysEnabled(true, false, true, true, true);
                        display.setText(CommonsCore.getResourceString(R.string.please_confirm) + " : " + text.trim() + "\n" + display.getText().toString());
        			} else if (mode == 2) { //nothing
        			} else if ((mode & 0x80) == 0x80) { //acquitment: the low bits tell which keys are expected
            			// The digits are enabled one by one instead of through setKeysEnabled, so
            			// the 00 and dot keys stay disabled. The typed input is still cleared
            			// here.
            			if ((mode & 0x88) == 0x88) { //digits
                            input.setText("");
                            pad_0.setEnabled(true);
                            pad_1.setEnabled(true);
                            pad_2.setEnabled(true);
                            pad_3.setEnabled(true);
                            pad_4.setEnabled(true);
                            pad_5.setEnabled(true);
                            pad_6.setEnabled(true);
                            pad_7.setEnabled(true);
                            pad_8.setEnabled(true);
                            pad_9.setEnabled(true);
                        }
            			if ((mode & 0x84) == 0x84) correct.setEnabled(true);
            			if ((mode & 0x82) == 0x82) cancel.setEnabled(true);
            			if ((mode & 0x81) == 0x81) validate.setEnabled(true);
        			}
    			
        		}
        		if (text.trim().startsWith("SIGNATURE")) {
        		}
            	return;
        	} else if (what == 1) { //request
    			int arg = msg.arg1;
    			// Security and sales-confirmation requests only enable validate besides cancel, so
    			// the user can only accept or cancel.
    			if (arg == 1) { //security
    				display.setText("GET SECURITY\n" + display.getText().toString());
    				setKeysEnabled(false, false, true, false, true);
                } else if (arg == 2) { //sales confirmation
    				display.setText("GET SALES CONFIRMATION\n" + display.getText().toString());
    				setKeysEnabled(false, false, true, false, true);
                } else if (arg == 3) { //string input
    				
    				// arg2 is the maximum length the terminal accepts, and the LengthFilter below
    				// applies it to the input field.
    				int maxlen = msg.arg2;
    				String str = (String)msg.obj;
    				// For this prompt, a ticket file left on external storage is shown in the
    				// display and in a dialog, then deleted so it appears once. The string entry
    				// below is armed in every case.
    				if (str.trim().startsWith("NUM AUTO ?")) {
    					String ticketName = "ticket";
    					String phPath = "/sdcard/com.alnolix.c3driver/" + ticketName + ".aut";
                        LMBLog.i("JC3", "Lecture de " + phPath);
    					File exists = new File(phPath);
    					if (exists.exists()) {
    						try {
    							// new String(byte[]) decodes the file with the platform default
    							// charset.
    							String ticket = new String(ByteBuffer.createFromFile(phPath).getArray());
    							display.setText(ticket + "\n" + display.getText().toString());
    							exists.delete();
                                LMBLog.i("JC3", "Contenu : " + ticket);
    							AlertDialog alertDialog = new AlertDialog.Builder(JC3PopUp.this).create();
    							alertDialog.setTitle("Ticket Appel Phonie");
    							alertDialog.setMessage(ticket);
    							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
    								  public void onClick(DialogInterface dialog, int which) {
    								    dialog.dismiss();
    								  }
    								});
    						    alertDialog.show();
    						} catch (IOException e) {
                                LMBLog.exception("Exception", e.getMessage(), e);
    						}
    					}
    		    	}
    		    	// Arms string entry. Text is capped at maxlen characters, and digits, validate
    		    	// and correct are enabled, while 00 and dot stay off because pad() parses each
    		    	// label as an integer in this mode.
    		    	InputFilter[] filterArray = new InputFilter[1];
    		    	filterArray[0] = new InputFilter.LengthFilter(maxlen);
    		    	stringMode = true;
    		    	input.setText("");
    		    	input.setFilters(filterArray);
    		    	display.setText(str.trim() + "\n" + display.getText().toString());
    		    	setKeysEnabled(true, false, true, true, true);
                }
    			return;
        	} else if (what == 2) { //print
        		// A print event only shows the text in a dialog. The popup stays open and waits
        		// for the response.
        		String text = (String)msg.obj;
                LMBLog.d("JC3", "Ticket : " + text);
        		AlertDialog alertDialog = new AlertDialog.Builder(JC3PopUp.this).create();
        		alertDialog.setTitle("Ticket Appel Phonie");
				alertDialog.setMessage(text);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
					    dialog.dismiss();
					  }
					});
			    alertDialog.show();
        	} else if (what == 3) { //response
        		JC3ApiC3Rspn response = (JC3ApiC3Rspn)msg.obj;
                // A null response finishes without calling setResult, so the caller receives the
                // activity's default result.
                if (response == null) {finish(); return;}
        		int reponseCode = response.getcC3ErrorInt();
                LMBLog.d("JC3", "Response code : " + reponseCode);
                if (response.isTicketAvailable()) {
	        		if (response.getCustomerTicket() != null) ticket_client = response.getCustomerTicket();
	        		if (response.getMerchantTicket() != null) ticket_com = response.getMerchantTicket();
                }
        		// For a string action the lookup returns null, so success reports 0 and failure
        		// reports -1. The extras are put on the launching intent, which is then returned
        		// as the result data.
        		Pair<Integer, Integer> result = ACTION_RESULT.get(jc3action);
                if (reponseCode == 0) {
                    setResult(result == null ? 0 : result.first, getIntent()
                            .putExtra(RESPONSE_TICKET_CUSTOMER, ticket_client).putExtra(RESPONSE_TICKET_MERCHANT, ticket_com)
                            .putExtra(RESPONSE_SIGNATURE_BIN, signatureBin));
                    // On success, printGIE decides whether to finish at once or after a dialog.
                    printGIE();
                } else {
                    LMBLog.d("JC3", "Error message : " + response.getStrError());
                    setResult(result == null ? -1 : result.second, getIntent()
                            .putExtra(RESPONSE_TICKET_CUSTOMER, ticket_client).putExtra(RESPONSE_TICKET_MERCHANT, ticket_com)
                            .putExtra(RESPONSE_SIGNATURE_BIN, signatureBin));
			        // On failure the result is already set, but the popup only finishes when the
			        // user presses the dialog's button.
			        AlertDialog.Builder builder = new AlertDialog.Builder(JC3PopUp.this);
			        builder.setTitle("Error").setMessage(response.getStrError()).setPositiveButton("Abandon", new DialogInterface.OnClickListener() {
			          @Override
			          public void onClick(DialogInterface dialog, int which) {
			              finish();
			          }
			        });
			        AlertDialog alert = builder.create();
			        alert.show();
                }
        	} else if (what == 4) { //connection state
        		Boolean connected = (Boolean)msg.obj;
        	} else {
        		// Codes outside 0 to 4 go to the base handler.
        		super.handleMessage(msg);
        	}
        }
    }; 


	@OnClick(R.id.pad_validate)
	public void validate() {
		// In amount entry, the typed text must parse as BigDecimal. For example, "" throws
		// NumberFormatException and only a toast is shown. A valid amount is stored and the
		// pending action runs, and with no pending action the popup fails with
		// REQUEST_PARAMS_FAIL.
		if (inputMode) {
			String textAmt = payAmt.getText().toString();
			try {
				new BigDecimal(textAmt);
				amount = textAmt;
				inputMode = false;
				if (futureAction == null) {
					setResult(REQUEST_PARAMS_FAIL);
					finish();
					return;
				} else {
					futureAction.run();
				}
			} catch (NumberFormatException e) {
				Toast.makeText(this, CommonsCore.getResourceString(R.string.invalid_amt), Toast.LENGTH_SHORT).show();
			}
        } else if (stringMode) {
    		// Sends the whole typed string to the terminal in one call, then leaves string mode.
    		jc3.postStringToC3Handler(input.getText().toString());
    		input.setText("");
    		stringMode = false;
    	} else jc3.postKeyToC3Handler(0, 18);
		// This runs on every path that does not return, leaving only cancel enabled until the next
		// terminal event.
		setKeysEnabled(false, false, false, false, true);
		
	}
	
	@OnClick(R.id.pad_correct)
	public void correct() {
		if (inputMode) {
			String textAmt = payAmt.getText().toString();
			// Deletes the last character. If that empties the amount (length was 1), validate and
			// correct are disabled again and the keys return to the state set by
			// requestAmountInput.
			if (textAmt.length() > 0) {
				payAmt.setText(textAmt.substring(0, textAmt.length() - 1));
				if (textAmt.length() == 1) {
		    		setKeysEnabled(true, true, false, false, true);
				}
			}
        } else if (stringMode) {
			String textAmt = input.getText().toString();
			if (textAmt.length() > 0) input.setText(textAmt.substring(0, textAmt.length() - 1));
		} else {
			// Outside both entry modes, correct is forwarded to the terminal as key code 69.
			jc3.postKeyToC3Handler(0, 69);
			setKeysEnabled(false, false, false, false, true);
		}
	}
	
	@OnClick(R.id.pad_annuler)
	public void annuler() {
        if (!inputMode) {
            // Outside amount entry, cancel sends key code 65 to the terminal and drops any pending
            // string entry.
            jc3.postKeyToC3Handler(0, 65);
            stringMode = false;
        } else {
        	close();
        }
	}
	
	@OnClick({R.id.pad_1, R.id.pad_2, R.id.pad_3, R.id.pad_4, R.id.pad_5, R.id.pad_6, R.id.pad_7, R.id.pad_8, R.id.pad_9, R.id.pad_00, R.id.pad_dot, R.id.pad_0})
	public void pad(Button button) {
        // The button label identifies the key: "0" to "9", "00" or ".".
        String c3keyTxt = button.getText().toString();
		if (inputMode) {
			try {
				// The key is kept only if the extended text still parses as BigDecimal. For
				// example, "1.5" + "." gives "1.5.", which throws, so the press is ignored. "12" +
				// "00" gives "1200", which is kept.
				new BigDecimal(payAmt.getText().toString() + c3keyTxt);
				payAmt.setText(payAmt.getText().toString() + c3keyTxt);
				// A valid press enables every key, including validate and correct.
				setKeysEnabled(true, true, true, true, true);
			} catch (NumberFormatException e) { }
        } else if (stringMode) {
			// Integer.parseInt turns "00" into "0". The dot key is disabled in string mode,
			// because parseInt would throw on it.
			input.setText(input.getText().toString() + Integer.parseInt(c3keyTxt));
		} else {
			// Adding 48 turns the digit into its ASCII character code. For example, "5" is sent as
			// 53.
			jc3.postKeyToC3Handler(0, Integer.parseInt(c3keyTxt) + 48);
			setKeysEnabled(false, false, false, false, true);
		}
	}
	
	@OnClick(R.id.cross)
	public void close() {
		// jc3 is null when onCreate returned before building it. In that case, and during amount
		// entry, nothing is sent.
		if ((jc3 != null && (!inputMode))) {
			jc3.postKeyToC3Handler(0, 65);
			stringMode = false;
		}
	}

    /**
     * Generate the JC3 popup activity
     */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.popup_pay_cb_jc3);
	    ButterKnife.inject(this);
	    // The parameters must arrive as a Serializable Map under REQUEST_PARAMS. Anything else
	    // ends the popup with REQUEST_PARAMS_FAIL in the final else branch.
	    Serializable sObject = getIntent().getExtras().getSerializable(REQUEST_PARAMS);

		if (sObject != null && sObject instanceof Map<?, ?>){
	    	jc3params = (Map<String, Object>) sObject;
            try {
                // A numeric request code selects one of the ACTION_* cases. Any other text is kept
                // as a raw action name for doRequest, and a blank one fails with
                // REQUEST_CODE_FAIL.
                jc3action = Integer.parseInt(jc3params.get(REQUEST_CODE).toString());
            } catch (Exception e1) {
                jc3uncommonAction = jc3params.get(REQUEST_CODE).toString();
                if (StringUtils.isBlank(jc3uncommonAction)){
                    setResult(REQUEST_CODE_FAIL);
                    finish();
                    return;
                }
            }
            Object title = jc3params.get(ACTION_EXTRA_TITLE);
            if (title != null) {
                // The local variable shadows the field, so this.title is needed to reach the view.
                this.title.setText(title.toString());
            }

			Object amount = jc3params.get(ACTION_EXTRA_AMOUNT) == null ? "" : jc3params.get(ACTION_EXTRA_AMOUNT);
			Object currency = jc3params.get(ACTION_EXTRA_CURRENCY) == null ? "EUR" : jc3params.get(ACTION_EXTRA_CURRENCY);
			Object userdata1 = jc3params.get(ACTION_EXTRA_USERDATA1) == null ? "" : jc3params.get(ACTION_EXTRA_USERDATA1);
            Object userdata2 = jc3params.get(ACTION_EXTRA_USERDATA2) == null ? "" : jc3params.get(ACTION_EXTRA_USERDATA2);
			
			// The field keeps the amount as a string, so a blank value can trigger amount entry
			// and the debit runnable reads the final typed value.
			this.amount = amount.toString();
			payAmt.setText(this.amount);

			// The on-screen keypad replaces the soft keyboard, so the keyboard is kept hidden.
			getWindow().setSoftInputMode(
				    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			String tpvNumber = new MappingManager().getVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER);
			// Demo mode replaces the configured terminal number with a fixed one and switches the
			// protocol to "sim" after construction.
			if(RoverCashConfig.isDemoModeActivated())
				tpvNumber = "00000001";
			// The terminal interface is given msgFromC3Handler_, which is where all its events
			// arrive.
			jc3 = new LmbJC3ApiInterface(getApplicationContext(), msgFromC3Handler_, tpvNumber);
			if (RoverCashConfig.isDemoModeActivated()) jc3.setProtocol("sim");
			
            display.setMovementMethod(new ScrollingMovementMethod());
            setKeysEnabled(false, false, false, false, true);
			
			//Available Actions; a non-numeric request code goes to the default branch
			switch (jc3action == null ? -1 : jc3action) {
			case JC3PopUp.ACTION_LOCALDOWNLOAD:
				jc3.doLocalDownload();
				break;
			case JC3PopUp.ACTION_VERSION:
				jc3.doCheckVersion();
				break;
			case JC3PopUp.ACTION_DEBITID:
                try {
                    // A blank required value throws a NullPointerException on purpose, so it ends
                    // in the shared catch that reports REQUEST_PARAMS_FAIL. Debit with id also
                    // requires userdata1.
                    if (StringUtils.isBlank(amount.toString()) || StringUtils.isBlank(currency.toString()) || StringUtils.isBlank(userdata1.toString()))
                        throw new NullPointerException("amount or currency or userdata1 for jc3 debit is blank");
                    jc3.doDebitWithId(amount.toString(), currency.toString(), userdata1.toString());
                } catch (NullPointerException e1) {
                    setResult(REQUEST_PARAMS_FAIL);
                    finish();
                    return;
                }
                break;
            case JC3PopUp.ACTION_DEBIT:
                try {
                    final Object o = currency;
                    // The runnable reads this.amount only when it runs. After amount entry it
                    // therefore uses the amount typed and validated in validate(), not the empty
                    // starting value.
                    Runnable doDebit = new Runnable() {
                        @Override
                        public void run() {
                            jc3.doDebit(JC3PopUp.this.amount, o.toString());
                        }
                    };
                    // A blank amount switches the popup to local amount entry with the debit
                    // pending. Otherwise the debit starts at once.
                    if (StringUtils.isBlank(this.amount)) {
                        requestAmountInput(doDebit);
                    } else {
                        doDebit.run();
                    }
                } catch (NullPointerException e1) {
                    setResult(REQUEST_PARAMS_FAIL);
                    finish();
                    return;
                }
				break;
			case JC3PopUp.ACTION_CREDIT:
                try {
                    // Credit and cancellation both require a non-blank amount and currency, and
                    // fail with REQUEST_PARAMS_FAIL otherwise.
                    if (StringUtils.isBlank(amount.toString()) || StringUtils.isBlank(currency.toString()))
                        throw new NullPointerException("amount or currency for jc3 debit is blank");
                    jc3.doCredit(amount.toString(), currency.toString());
                } catch (NullPointerException e1) {
                    setResult(REQUEST_PARAMS_FAIL);
                    finish();
                    return;
                }
				break;
			case JC3PopUp.ACTION_CANCELLATION:
                try {
                    if (StringUtils.isBlank(amount.toString()) || StringUtils.isBlank(currency.toString()))
                        throw new NullPointerException("amount or currency for jc3 debit is blank");
                    jc3.doAnnulation(amount.toString(), currency.toString());
                } catch (NullPointerException e1) {
                    setResult(REQUEST_PARAMS_FAIL);
                    finish();
                    return;
                }
				break;
			case JC3PopUp.ACTION_CALLTMS:
				jc3.doCallTms();
				break;
            case JC3PopUp.ACTION_PINGAXIS:
                jc3.doPingAxis();
                break;
			case JC3PopUp.ACTION_TICKETREPRINT:
				jc3.doTicketReprint();
				break;
			case JC3PopUp.ACTION_INIT:
				jc3.doInit();
				break;
			case JC3PopUp.ACTION_AUTOTEST:
				jc3.doAutotest();
				break;
			default:
                // A numeric code that matches no case arrives here with jc3uncommonAction null,
                // which counts as blank and fails. A string code is sent as a raw request, with ""
                // concatenation turning every value into text.
                if (StringUtils.isBlank(jc3uncommonAction)) {
                    setResult(REQUEST_PARAMS_FAIL);
                    finish();
                    return;
                }
                jc3.doRequest(jc3uncommonAction, "" + amount, "" + currency, "", "" +userdata1, "" + userdata2);
				break;
			}
	    } else {
            setResult(REQUEST_PARAMS_FAIL);
            finish();
        }
	}

    //Amount related
    private String amount;
    private Runnable futureAction;
    /**
     * Stores the action that validate() runs once a valid amount is typed. Digits and decimal keys
     * are enabled, validate and correct stay off until a key is accepted, and inputMode routes all
     * keys to payAmt.
     */
    private void requestAmountInput(Runnable futureAction) {
        this.futureAction = futureAction;
        payAmt.setHint(CommonsCore.getResourceString(R.string.amount));
        setKeysEnabled(true, true, false, false, true);
        inputMode = true;
    }

	/**
	 * Enable/disable buttons
	 */
	public void setKeysEnabled(boolean nums, boolean decimal, boolean validate, boolean correct, boolean cancel) {
        // Enabling the digits also clears the terminal string field, so each time the handler
        // enables digits, any earlier partial entry is discarded.
        if (nums) {
            input.setText("");
        }
		pad_0.setEnabled(nums);
		pad_1.setEnabled(nums);
		pad_2.setEnabled(nums);
		pad_3.setEnabled(nums);
		pad_4.setEnabled(nums);
		pad_5.setEnabled(nums);
		pad_6.setEnabled(nums);
		pad_7.setEnabled(nums);
		pad_8.setEnabled(nums);
		pad_9.setEnabled(nums);
		pad_00.setEnabled(decimal);
		pad_dot.setEnabled(decimal);
		this.validate.setEnabled(validate);
		this.correct.setEnabled(correct);
		this.cancel.setEnabled(cancel);
	}
	
	/**
	 * Starts printing GIE results
	 */
	private void printGIE() {
        LMBLog.d("JC3", "Operation finished : start print results");
        // mDevice is always null here. With no ticket at all the popup finishes at once, and with
        // any ticket the no-printer dialog is shown and finishes on its button.
        BluetoothDevice mDevice = null;
        LMBLog.i("JC3", "Printing result to printer device " + (mDevice != null ? mDevice.getName() : null));
        if (ticket_com == null && ticket_client == null) {
            LMBLog.i("JC3", "Nothing to print, finishing popup");
            finish();
        } else if (mDevice == null) {
            LMBLog.w("JC3", "Printer device not found, finishing popup");
            generateGEIDialog(R.string.no_printer_found, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    /**
     * Shows a dialog titled with the R.string.gie resource and the given message, and its single
     * button runs continueAction.
     */
    private void generateGEIDialog(int stringResMessage, DialogInterface.OnClickListener continueAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(JC3PopUp.this);
        builder.setTitle(CommonsCore.getResourceString(R.string.gie)).setMessage(CommonsCore.getResourceString(stringResMessage))
                .setPositiveButton(CommonsCore.getResourceString(R.string.go_on), continueAction);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A signature is stored only for the ACTIVITY_SIGNATURE request, with RESULT_CANCELED as
        // the result code and non-null data. The bytes come from the "SIGNATURE" extra and are
        // attached to the result intent when the response arrives.
        if (requestCode == ACTIVITY_SIGNATURE && resultCode == RESULT_CANCELED && data != null) {
            LMBLog.d("JC3", "Get non-null signature as SignatureActivity result data");
            signatureBin = data.getByteArrayExtra("SIGNATURE");
        }
    }
}
