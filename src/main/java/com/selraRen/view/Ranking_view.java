/*
 * Builds a drag-and-drop ranking question from an inflated layout with two boxes. Each answer
 * option starts as a card in the choices box, and the user ranks options by dragging cards into a
 * reorderable ranking box. Each card carries its AnswersBean as its tag, and a touch-down starts a
 * drag whose local state is the card itself. Drops move cards between boxes, swaps reorder the
 * ranking box, and a long press returns a ranked card; each of these calls update_map, which
 * stores the code at each rank position in DataHolder.
 */
package com.selraRen.view;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.custom_views.DragLinearLayout;
import com.selraRen.parser.URLImageParser;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.HashMap;

public class Ranking_view extends View{


	private Context context;

	private SharedPreferences shared;
	
 
	private ArrayList<AnswersBean> ans_list;
	private AnswersBean ans_bean;

	private HashMap<String, String[]> group_map;
	private HashMap<String, String> tags_map;

	private LinearLayout box_choices;
	private DragLinearLayout box_ranking;

	float density = getResources().getDisplayMetrics().density;

	int padding_3dp = (int) (3 * density + 0.5f);
	int padding_5dp = (int) (5 * density + 0.5f);
	int padding_7dp = (int) (7 * density + 0.5f);
	int padding_10dp = (int) (10 * density + 0.5f);
	int padding_20dp = (int) (20 * density + 0.5f);
	int padding_30dp = (int) (30 * density + 0.5f);
	int screenWidth, new_width;
	/**
	 * Base key for rank entries; update_map appends the rank index to it.
	 */
	private String P_SGQ;
	public Ranking_view(Context context) {
		super(context);
		this.context = context;

		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		
		shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

	}

	public View getView(ViewGroup parent, final Question_Bean ques, final ArrayList<AnswersBean> ans_lst, 
			ArrayList<Quest_attributes> q_attib) {
		
		
		// A hidden attribute of value 1 returns an empty layout instead of the inflated view.
		if(q_attib != null){
			for (Quest_attributes _attib : q_attib) {
				String attrb = _attib.getAttribute().trim();
				if (attrb.equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1")) {
					return new LinearLayout(context);
				}
			}
		}
		
		// Inflated against the parent for layout parameters but not attached; the caller adds the
		// returned view.
		View view = LayoutInflater.from(context).inflate(R.layout.ranking_view, parent, false);

		LayoutInflater inflater = LayoutInflater.from(context);

		// adding ques text view
		TextView tv_quest = (TextView) view.findViewById(R.id.ques_text);
		tv_quest.setText(Html.fromHtml(C_Lite_utillity.ParseQuestionString(ques.getQuestion())));

		tags_map = new HashMap<String, String>();
		 ans_list = ans_lst;
		group_map = new HashMap<String, String[]>();

		box_choices = (LinearLayout) view.findViewById(R.id.box_choices);
		box_ranking = (DragLinearLayout) view.findViewById(R.id.box_ranking);
		box_choices.setOnDragListener(new MyDragListener());
		box_ranking.setOnDragListener(new MyDragListener());

		P_SGQ = ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid();
		
		// Reordering inside the ranking box changes ranks without a drop, so the stored positions
		// are rewritten here too.
		box_ranking.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
			
			@Override
			public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
				
				update_map();
			} 
		});
		
		for (AnswersBean ans_option : ans_lst) {
			
				TextView cv = (TextView) inflater.inflate(R.layout.card_rank, box_choices, false);
		   	 cv.setOnTouchListener(new MyTouchListener());
		 
			
				// The option bean is kept on the card so update_map can read its code from
				// whichever box holds it.
				cv.setTag(ans_option);
		 
				String htmlTextStr = C_Lite_utillity.ParseQuestionString(ans_option.getAnswer());
				URLImageParser p = new URLImageParser(cv, context,ques.getSid()+"");
				Spanned htmlSpan = Html.fromHtml(htmlTextStr, p, null);
				cv.setText(htmlSpan);
			 
				box_choices.addView(cv);
		}

		return view;
	}

	/**
	 * This writes one entry per ranked card at its current index and empties the rest, and runs
	 * after every swap, drop and return.
	 */
	private void update_map() {
		
		// Child count is the number of ranked cards and so the first rank left empty.
		int childCount = box_ranking.getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			View v = box_ranking.getChildAt(i);
			
		if(v instanceof TextView) {
			if(  v.getTag() != null 	 &&  v.getTag() instanceof AnswersBean)
			{
			AnswersBean ans = (AnswersBean) v.getTag();
			
			Log.e("Item", ans + " ::::: is at : "+ i);
			
			// The rank index is appended directly; with P_SGQ "5X2X17", the top card is stored
			// under "5X2X170".
			String sgq = P_SGQ+i;
			DataHolder.getInstance().putRes(sgq, ans.getCode());
			DataHolder.getInstance().putSGQ(sgq, ans.getCode() );
		}
		}
	}
		// positions no card holds any more are emptied
		for (int i = childCount; i < ans_list.size(); i++) {
			// For example, with 4 options and 2 ranked cards, ranks 2 and 3 are written as empty
			// strings.
			DataHolder.getInstance().putRes(P_SGQ+i, "");
			DataHolder.getInstance().putSGQ(P_SGQ+i, "");
		}
	}
 
	

	/**
	 * Both boxes share this listener type, so a card can be dropped in either one; v is the box
	 * that received the drop.
	 */
	class MyDragListener implements OnDragListener {
		Drawable enterShape = ContextCompat.getDrawable(context, R.drawable.card_normal);
		Drawable normalShape = ContextCompat.getDrawable(context, R.drawable.card_normal);

		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				// do nothing
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				v.setBackground(enterShape);
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				v.setBackground(normalShape);
				break;
			case DragEvent.ACTION_DROP:
				// Dropped, reassign View to ViewGroup
				View view = (View) event.getLocalState();
				ViewGroup owner = (ViewGroup) view.getParent();
				owner.removeView(view);
		 
				if(v.getId()== R.id.box_ranking){
					DragLinearLayout container = (DragLinearLayout) v;
					// Registers the card with the ranking box so later swaps move it and trigger
					// the swap listener.
					container.addDragView(view,view);
					 
					 // Only ranked cards get the long press that sends them back to the choices
					 // box.
					 view.setOnLongClickListener(new onLongTouch());
					
				}
				else{
					LinearLayout container = (LinearLayout) v;
					container.addView(view);
				}
				
				// The card is already in its new box at this point, so the stored ranks match the
				// layout.
				update_map();
				view.setVisibility(View.VISIBLE);
				break;
			// Also runs when a drop lands outside both boxes, so a card hidden at drag start
			// becomes visible again.
			case DragEvent.ACTION_DRAG_ENDED:
				v.setBackground(normalShape);
				view = (View) event.getLocalState();
				view.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			return true;
		}

	}

	private final class MyTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			
			Log.e("motionEvent.getAction()" ,""+ motionEvent.getAction());
			 
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		         
		            ClipData data = ClipData.newPlainText("", "");
		            DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
		                view);
		            // Passes the card as local state, which the drop handler reads back.
		            view.startDrag(data, shadowBuilder, view, 0);
		            // Hides the original card while its shadow is dragged; drop or drag end shows
		            // it again.
		            view.setVisibility(View.INVISIBLE);
		            return true;
		        } else {
		            return false;
		        }
		}
	}

	private final class onLongTouch implements OnLongClickListener {
		
		public boolean onLongClick(View view) {
			
		 
		 
			// Ignores long presses on cards that are not in the ranking box.
			if (view.getParent() == box_ranking) {
				
		 
				box_ranking.removeDragView(view);
		 
				box_choices.addView(view);
				
				view.setOnTouchListener(new MyTouchListener());
				view.setOnLongClickListener(null);
				update_map();
			}
			
			// Returning false leaves the long press unconsumed.
			return false;
		}
	}
}
