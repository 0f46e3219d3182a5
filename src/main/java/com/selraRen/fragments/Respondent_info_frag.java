/*
 * Shows one respondent's details in a borderless dialog that grows out from its centre.
 * newInstance puts the Respondents_bean in the fragment's arguments under RESPONDENT, and
 * onCreateView reads it back and fills the text views. onCreateDialog removes the title and
 * background so that only the layout is drawn.
 */
package com.selraRen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.util.C_Lite_utillity;

public class Respondent_info_frag extends DialogFragment {

    private View v = null;
    /**
     * Length in milliseconds of the scale-in animation.
     */
    private static final int FADE_DURATION = 500;
    /**
     * Set in onCreateView from the arguments newInstance gives, which the system keeps when it
     * restores the dialog.
     */
    private static Respondents_bean r_bean;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.respondent_info_frag, container, false);
        // Arguments are set only by newInstance, so a fragment created any other way has none and
        // this line throws.
        r_bean = getArguments().getParcelable("RESPONDENT");

        ((TextView)v.findViewById(R.id.info_resp_name)).setText(r_bean.getResp_name());
        ((TextView)v.findViewById(R.id.info_resp_id)).setText(r_bean.getResp_id());
        ((TextView)v.findViewById(R.id.info_sid)).setText(r_bean.getS_id());
        ((TextView)v.findViewById(R.id.info_s_name)).setText(r_bean.getS_name());

        ((TextView)v.findViewById(R.id.info_start_time)).setText(C_Lite_utillity.getDateCurrentTimeZone(r_bean.getStart_time()));
        ((TextView)v.findViewById(R.id.info_last_update)).setText(C_Lite_utillity.getDateCurrentTimeZone(r_bean.getLast_update()));
        ((TextView)v.findViewById(R.id.info_status)).setText(r_bean.getStatus()+"\nLanguage : "+r_bean.getLanguage());

        // Scales the whole inflated layout, so every field appears together as the dialog opens.
        setScaleAnimation(v);

        return v;
    }

    private void setScaleAnimation(View view) {
        int[] screenLoc=new int[2];
        view.getLocationOnScreen(screenLoc);
        // Both axes go from 0 to 1 around a pivot at half the view's own width and height, so the
        // view grows out of its centre; the decelerate interpolator slows it as it reaches full
        // size.
        ScaleAnimation anim= new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(FADE_DURATION);
        view.startAnimation(anim);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With no title bar and a transparent window background, only the inflated layout is
        // visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public static Respondent_info_frag newInstance(Context cxt, Respondents_bean r_b) {
        
        // The bean goes in the arguments, so it is there again when the dialog is restored.
        final Respondent_info_frag f = new Respondent_info_frag();
        // onCreateView reads the bean back under this same RESPONDENT key, so the two keys must
        // match.
        Bundle args = new Bundle();
        args.putParcelable("RESPONDENT", r_b);
        f.setArguments(args);
        return f;
    }
}
