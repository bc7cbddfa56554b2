/*
 * Screen that only shows the about layout; it keeps no state of its own.
 */
package iot.arduino.control;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class about extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
