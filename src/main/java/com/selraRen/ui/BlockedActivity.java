/*
 * Shows a blocked screen whose reason text comes from the shared "com.selraren" preferences, with
 * a quit button that closes it.
 */
package com.selraRen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.selraRen.R;

public class BlockedActivity extends AppCompatActivity{
    private Context context;

    private SharedPreferences shared;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        context= this;
        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        boolean is_blocked = shared.getBoolean("IS_BLOCKED",false);
        // The reason is filled in only when IS_BLOCKED is true; a missing BLOCKED_REASON yields
        // just "Reason : ".
        if(is_blocked){
            String reason ="Reason : "+shared.getString("BLOCKED_REASON","");
            ((TextView) findViewById(R.id.blocked_reason)).setText(reason);
        }

        findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
