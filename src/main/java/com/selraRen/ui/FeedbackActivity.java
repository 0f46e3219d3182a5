package com.selraRen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.services.CrashReportingService;

/**
 * The user types feedback and sends it. It goes to the server through CrashReportingService, the
 * app's one report channel, which adds the sender and device footer to it.
 */
public class FeedbackActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		final EditText text = (EditText) findViewById(R.id.feedback_text);
		findViewById(R.id.send_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String feedback = text.getText().toString().trim();
				if (feedback.isEmpty()) {
					text.setError("Please, write your feedback");
					return;
				}
				Intent report = new Intent(FeedbackActivity.this, CrashReportingService.class);
				report.putExtra("error", "FEEDBACK :- " + feedback);
				startService(report);
				Toast.makeText(FeedbackActivity.this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
