/*
 * Prints one line of typed text on a serial printer with left, right or centre alignment. Each of
 * three text fields pairs with a button. The activity listens to all three buttons and, on a
 * click, hands that field's text and an alignment code to one Printer built on the inherited
 * serial port.
 */
package android_serialport_api.sample;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalmetro.printer.Printer;

public class MainActivity extends SerialPortActivity implements View.OnClickListener {

	private EditText editTextCenter,editTextLeft,editTextRight;
	private Button buttonCenter,buttonLeft,buttonRight;
	private Printer printer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		editTextCenter = (EditText)findViewById(R.id.editTextCenter);
		editTextLeft = (EditText)findViewById(R.id.editTextLeft);
		editTextRight = (EditText)findViewById(R.id.editTextRight);
		
		buttonCenter = (Button)findViewById(R.id.buttonCenter);
		buttonLeft = (Button)findViewById(R.id.buttonLeft);
		buttonRight = (Button)findViewById(R.id.buttonRight);

		// This runs after super.onCreate, so the Printer gets whatever port the parent activity
		// has put in mSerialPort by then.
		printer = new Printer(mSerialPort);
		
		buttonCenter.setOnClickListener(this);
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Alignment codes: 0 = left, 1 = right, 2 = center
		if(v.getId()==buttonCenter.getId()) {
			String textCenter = editTextCenter.getText().toString();
			// The text and alignment are staged first, and print() is called only afterwards, so
			// it works on the values just set.
			printer.setText(textCenter,2);
			printer.print();
		} else if (v.getId()==buttonLeft.getId()) {
			String textLeft = editTextLeft.getText().toString();
			printer.setText(textLeft,0);
			printer.print();
		} else if (v.getId()==buttonRight.getId()) {
			String textRight = editTextRight.getText().toString();
			printer.setText(textRight,1);
			printer.print();
		}

	}



	/**
	 * Bytes arriving from the port are ignored here.
	 */
	@Override
	protected void onDataReceived(byte[] buffer, int size) {
	}
}
