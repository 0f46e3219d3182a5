/*
 * Shows a layout and, when extras are present, a short toast greeting the value of the "User_name"
 * extra.
 */
package com.selraRen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.selraRen.R;

public class ActivityBooglaSurvey extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boogla_survey);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			// If the key is missing, getString returns null and the toast reads "Hi null".
			String user = bundle.getString("User_name");
			Toast.makeText(getApplicationContext(),"Hi "+user+", this is an Activity.",Toast.LENGTH_SHORT).show();
		}
	}
}
