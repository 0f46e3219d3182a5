/*
 * Inflates a drag-and-drop question with ten shelf rows, each a FlexboxLayout holding one launcher
 * icon, and lets the user drag icons between shelves. getView sets the question text, resets the
 * maps and calls init_views to build the rows. MyTouchListener starts a drag on touch-down with
 * the touched view as local state and hides it. MyDragListener, set on each container, moves that
 * view into the target container on drop and makes it visible again when the drag ends.
 */
package com.selraRen.view;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.SubQuestionsBean;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class Drag_drop extends View {
    private Context context;
    private HashMap<String,String> tags_map;
    private ArrayList<AnswersBean> ans_list;
    private AnswersBean ans_bean;
    private HashMap<String, String[]> group_map;
    /**
     * Field initializers run after super(context) returns, so getResources is usable here.
     */
    float density = getResources().getDisplayMetrics().density;
    int padding_3dp = (int) (3 * density + 0.5f);
    int padding_5dp = (int) (5 * density + 0.5f),padding_7dp = (int) (7 * density + 0.5f);
    int padding_10dp = (int) (10 * density + 0.5f);
    int padding_20dp = (int) (20 * density + 0.5f);
    int padding_30dp = (int) (30 * density + 0.5f);
    private SharedPreferences shared;
    int new_width;
    int screenWidth;

    public Drag_drop(Context context) {

        super(context);
        this.context=context;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
    }

    /**
     * Inflates without attaching to parent; the caller adds the returned view. The sub-question
     * loop has an empty body, so sub_lst has no effect on the result.
     */
    public View getView(ViewGroup parent, Question_Bean ques, ArrayList<SubQuestionsBean> sub_lst, ArrayList<AnswersBean> ans_lst){
        View view = LayoutInflater.from(context).inflate(R.layout.dragdrop_view, parent, false);
        TextView tv_quest = (TextView) view.findViewById(R.id.ques_text);
        tv_quest.setText(ques.getQuestion());

        tags_map=new HashMap<>();
        ans_list=ans_lst;
        group_map=new HashMap<>();

       for(SubQuestionsBean bean:sub_lst){
       }
        init_views(view);
        return  view;
    }


    private void init_views(View view){
        LinearLayout shelf_holder=view.findViewById(R.id.shelf_holder);
        LayoutInflater inflater = LayoutInflater.from(context);


        // Always builds ten rows, labelled "Category : 0" through "Category : 9".
        for(int i=0;i<10;i++){
            View row_view=inflater.inflate(R.layout.shelf_container,null);
            FlexboxLayout container=(FlexboxLayout)row_view.findViewById(R.id.container);
            TextView des=row_view.findViewById(R.id.container_des);

            ImageView img =new ImageView(context);
            img.setImageResource(R.mipmap.ic_launcher);


            container.addView(img);

            des.setText("Category : "+i);
            container.setOnDragListener(new MyDragListener());
            img.setOnTouchListener(new MyTouchListener());

            // The container tag "0" to "9" is what the drop handler checks; a target with a null
            // tag only makes the icon visible again.
            container.setTag(""+i);
            des.setTag(""+i);
            shelf_holder.addView(row_view);

        }




    }

    private final class MyTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean inner = false;
            Log.e("motionEvent.getAction()",""+motionEvent.getAction());
            // Only touch-down starts a drag and returns true to consume the event; other actions
            // return false.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                // The dragged view itself is passed as local state, which the drop and end
                // handlers read back.
                view.startDrag(data, shadowBuilder, view, 0);
                view.setVisibility(View.INVISIBLE);
                inner = true;

            } else {
                inner = false;
            }
            return inner;
        }
    }

    class MyDragListener implements View.OnDragListener {

        /**
         * Both shapes load the same drawable, so entering and leaving a shelf set the same
         * background.
         */
        Drawable enterShape = ContextCompat.getDrawable(context,
                R.drawable.self_back);

        Drawable normalShape = ContextCompat.getDrawable(context,
                R.drawable.self_back);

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

                    // The view is removed from its current parent before being added, since a view
                    // can have only one parent; the target is assumed to be a FlexboxLayout.
                    if(v.getTag()!=null) {
                        Log.e("DragEvent.ACTION_DROP", "" + v.getTag());
                        ViewGroup owner = (ViewGroup) view.getParent();
                        owner.removeView(view);
                        FlexboxLayout container = (FlexboxLayout) v;
                        container.addView(view);
                        view.setVisibility(View.VISIBLE);

                    } else
                        view.setVisibility(View.VISIBLE);

                    break;
                // Reached on every drag end, including drops outside any shelf, so the hidden icon
                // is always shown again; it falls through to default harmlessly.
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackground(normalShape);
                    view = (View) event.getLocalState();
                    view.setVisibility(View.VISIBLE);

                default:
                    break;
            }
            // Returning true for each event, including DRAG_STARTED, keeps this container
            // receiving the rest of the drag.
            return true;
        }
    }
    

	
}
