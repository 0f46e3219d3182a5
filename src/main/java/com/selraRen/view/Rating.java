/*
 * Builds a five-step rating question: the question text sits above an inflated rating layout whose
 * emoticon image follows the chosen rating. Each rating change maps the rating up to a whole value
 * from 1 to 5, with 0 counted as 1, shows the matching drawable, and stores that value on the
 * RatingBar's TAG_Bean and in DataHolder under the survey-group-question key. Nothing is stored
 * until the rating first changes, because the starting progress is set before the listener is
 * attached.
 */
package com.selraRen.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

public class Rating extends View {
	 
 
	
	private Context context;
     private volatile ImageView imoticon;
     private RatingBar ratingBar;
     private String ratedValue;
     Question_Bean quest_bean;
     
    
	public Rating(Context context, Question_Bean bean) {
		super(context);
		
		this.context = context;
		this.quest_bean = bean;
	}

	public View getView(ViewGroup parent) {

		 View view = LayoutInflater.from(context).inflate(R.layout.rating_view,parent, false);
		 imoticon = (ImageView) view.findViewById(R.id.imoticon);
		 // This is the drawable the listener shows for the middle value.
		 imoticon.setImageResource(R.drawable.c);
		 
		 String sgq =quest_bean.getSid()+"X"+quest_bean.getGid()+"X"+quest_bean.getQid();
			
		 
		 ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		 
		 ratingBar.setMax(5);
		 // Set before the listener is registered, so this starting value fires no change and
		 // stores nothing.
		 ratingBar.setProgress(3);
		 
		 // The TAG_Bean carries the key and later the chosen value on the bar itself.
		 TAG_Bean tag = new TAG_Bean();
			tag.setTag_name(sgq);
			ratingBar.setTag(tag);
		 
         ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
         {
             @Override
             public void onRatingChanged(RatingBar ratingBar, float rating,
                     boolean fromUser) {

                 // Overwritten below by the whole-number value whenever the rating falls between 0
                 // and 5.
                 ratedValue = String.valueOf(ratingBar.getRating());
 
                 float progress =  ratingBar.getRating();
                 // Each range is closed at the top, so 3.5 falls in (3, 4] and becomes "4" with
                 // drawable d, while exactly 3 stays "3".
                 if (progress >= 0 && progress <= 1) {
                	 imoticon.setImageResource(R.drawable.a);
                	 ratedValue = "1";
                 } else if (progress > 1 && progress <= 2) {

                	 imoticon.setImageResource(R.drawable.b);
                	 ratedValue = "2";
                 } else if (progress > 2 && progress <= 3) {
                	 imoticon.setImageResource(R.drawable.c);
                	 ratedValue = "3";
                 } else if (progress > 3 && progress <= 4) {
                	 imoticon.setImageResource(R.drawable.d);
                	 ratedValue = "4";
                 } else if (progress > 4 && progress <= 5) {
                	 imoticon.setImageResource(R.drawable.e);
                	 ratedValue = "5";
                 }
   
				TAG_Bean tag = (TAG_Bean) ratingBar.getTag();
				tag.setAnswer(""+ratedValue);
				ratingBar.setTag(tag);
				 Log.e("rating", ""+ratedValue);
				 
				 // The same value is stored as both the response and the answer for the key.
				 DataHolder.getInstance().putRes(sgq, ratedValue );
					DataHolder.getInstance().putSGQ(sgq, ratedValue);
                 
             }
         });

         
       //--------------------------------------------------------------------------------------------
		 


        LinearLayout Qlayout = new LinearLayout(context);
	    Qlayout.setOrientation(LinearLayout.VERTICAL);
	      
		   ViewGroup.LayoutParams  lp = new ViewGroup.LayoutParams(
		                ViewGroup.LayoutParams.MATCH_PARENT,
		                ViewGroup.LayoutParams.WRAP_CONTENT);
		  
		  Qlayout.setLayoutParams(lp);
		  
		  TextView text  = new TextView(context);
		   String Str = C_Lite_utillity. ParseQuestionString(quest_bean.getQuestion());	  
		   text.setText(Str);
		   // The fixed tag marks the question label apart from the answer views.
		   text.setTag("PlainText");
		   
		   Qlayout.addView(text, lp);
		   // The inflated rating layout goes below the question text, and the wrapping layout is
		   // what the caller receives.
		   Qlayout.addView(view);
		   
		 return Qlayout;
	}
}
