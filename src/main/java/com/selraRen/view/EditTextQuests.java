/*
 * Builds the on-screen input for one survey question that takes typed text: a single short field,
 * a numeric field, a group of fields for sub-questions, or a tall free-text box. getView picks the
 * builder from the type string, and each builder turns the question HTML into labels and wraps the
 * fields in a fresh vertical LinearLayout. Each field is tagged with its answer key, and its
 * TextWatcher writes every non-empty edit into DataHolder, colouring the text red or gray by
 * validation rules. Answer_Setter then loads stored answers for the tags in tags_list on a
 * background thread and writes them back into the fields. The shared fields Qlayout, tags_list,
 * answer, sub_answers and edit_list are all rebuilt or overwritten by each getView call.
 */
package com.selraRen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.gps.GPSTracker;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;
import com.selraRen.parser.Expression;
import com.selraRen.parser.URLImageParser;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Question view for text and number entry; every builder returns the layout it also stores in
 * Qlayout, so Answer_Setter can later find fields by tag inside it.
 */
@SuppressLint("NewApi")
public class EditTextQuests extends _C_Que_view {

	/**
	 * Text appearance applied to the question label and to each sub-question label.
	 */
	private static int GlobalTextStyle = R.style.TextStyle;
	private Context context;
	LinearLayout Qlayout = null;
	private GPSTracker gps_tracker;

	/**
	 * Type strings that getView compares with equals; any other type, including null-free unknown
	 * values, falls through to the short text builder.
	 */
	private static String NUMERIC = "NUMERIC";
	private static String LONG = "LONG_FREE";
	private static String HUGE = "HUGE_FREE";
	private SharedPreferences shared;
	
	/**
	 * Answers of a multi-field question keyed as "<question title>_<sub-question title>", read by
	 * replace_keywords when the last field is edited.
	 */
	private volatile HashMap<String,String> sub_answers ;
	ArrayList<Quest_attributes> q_attib;
	/**
	 * Set to true by either getView when an attribute "hidden" has value "1"; nothing in this
	 * class sets it back to false.
	 */
	private boolean is_hidden;
	/**
	 * Value shown, read-only, in a single field whose question title is "OTP"; only the
	 * three-argument getView assigns it.
	 */
	private String OTP;
	/**
	 * All fields of the current multi-field question, so one validation result can recolour the
	 * whole group.
	 */
	ArrayList<EditText> edit_list;
	/**
	 * Text of the field edited most recently; every TextWatcher of this instance writes to this
	 * one field before storing it.
	 */
	private  String answer;
	private String Resp_id;
	
	/**
	 * Tags of the fields whose stored answers Answer_Setter should load; fields prefilled
	 * read-only by the short text builder are left out so loading cannot overwrite them.
	 */
	ArrayList<TAG_Bean> tags_list;
	
	/**
	 * Field initialisers run after the superclass constructor, so getResources is reached only
	 * after super(context) has finished.
	 */
	float density = getResources().getDisplayMetrics().density;
	/**
	 * Converts dp to pixels rounding to nearest: at density 1.5, 5 * 1.5 + 0.5 = 8.0 gives 8 px
	 * and 10 dp gives 15 px.
	 */
	int padding_5dp = (int) (5 * density + 0.5f);
	int padding_10dp = (int) (10 * density + 0.5f);

	public EditTextQuests(Context context) {
		super(context);
		this.context = context;
		// Private preference store shared with the rest of the app; it supplies RESPID, IMEI, GPS
		// and other prefilled values.
		shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		Resp_id = shared.getString("RESPID", "__");
		Qlayout = new LinearLayout(context);
	}
	/**
	 * Entry point for a question with possible sub-questions: reads the hidden flag, resets
	 * tags_list, then replaces Qlayout with the layout from the builder that matches type.
	 */
	public View getView(Question_Bean qb ,String type,ArrayList<SubQuestionsBean> sub_lst,ArrayList<Quest_attributes> q_attr) {
		
		// The superclass receives the Qlayout that exists now; the builders below replace Qlayout
		// with a new layout, so that earlier instance is not the one returned.
		super.getView(qb,q_attr,Qlayout);
		
		q_attib=q_attr;
		
		if(q_attib!=null)
		{
			   
			// A hidden attribute is matched case-insensitively after trimming, but its value must
			// be exactly "1" once trimmed.
			for(Quest_attributes _attib:q_attib)
				{    
		         if(_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1"))
		            is_hidden=true;
			   }
		 }
		
		
		
		
		// A new list per call, so Answer_Setter only loads answers for fields built by this call.
		tags_list=new ArrayList<TAG_Bean>();
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);
		
		// Only the numeric path checks is_hidden here; the short text builder checks it itself,
		// and the long and huge types build a visible box whatever the flag says.
		if (type.equals(NUMERIC))
		
		
			Qlayout = (is_hidden)?new LinearLayout(context):CreateShortTextNumericQuestion(context, qb,sub_lst);
	    else if (type.equals(LONG))
			Qlayout = CreateLongFreeTextQuestion(context, qb);
	    else if (type.equals(HUGE))
			Qlayout = CreateLongFreeTextQuestion(context, qb);
		else
			Qlayout = CreateShortTextQuestion(context, qb,sub_lst);
		return Qlayout;
		
	}
	/**
	 * Variant for a question that carries an OTP value; it always builds a single short text
	 * field, because it passes an empty sub-question list.
	 */
	public View getView(Question_Bean qb ,String otp,ArrayList<Quest_attributes> q_attr) {
		
		
		
		super.getView(qb,q_attr,Qlayout);
		OTP=otp;
		
		q_attib=q_attr;
		
		if(q_attib!=null)
		{
			   
			for(Quest_attributes _attib:q_attib)
				{    
		         if(_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1"))
		            is_hidden=true;
			   }
		 }
		
		
		
		
		tags_list=new ArrayList<TAG_Bean>();
		
		

		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);
		
		
		// An empty list sends CreateShortTextQuestion into its single-field branch.
		ArrayList<SubQuestionsBean> sub_lst = new ArrayList<SubQuestionsBean>();

			Qlayout = (is_hidden)?new LinearLayout(context):CreateShortTextQuestion(context, qb,sub_lst);
		return Qlayout;
		
	}

	/**
	 * Builds a short text question: a label from the question HTML, then either one labelled field
	 * per sub-question or one field for the question itself. Known titles such as RESPID, IMEI,
	 * SID or GPS get prefilled values; other fields are registered for answer loading.
	 */
	public LinearLayout CreateShortTextQuestion(Context context,Question_Bean q_bean, ArrayList<SubQuestionsBean> sub_lst)
	{
		final TextView tv = new TextView(context);

		String Str = C_Lite_utillity.ParseQuestionString(q_bean.getQuestion());
		String title = C_Lite_utillity.ParseQuestionString(q_bean.getTitle());
		C_Lite_utillity.ParseQuestionString(q_bean.getHelp());
		// Supplies drawables for img tags met by Html.fromHtml, so images in the question text can
		// show inside the label.
		URLImageParser p = new URLImageParser(tv, context,
				q_bean.getSid() + "");
		Spanned htmlSpan = Html.fromHtml(Str, p, null);		
		tv.setText(htmlSpan);
		tv.setTextAppearance(context, GlobalTextStyle);
		  tv.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);
		// A fresh layout each time, so a view built earlier by this instance keeps its own
		// children.
		Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.addView(tv, lp);
       
		// Multi-field branch: one label and one EditText per sub-question, all stored under keys
		// built from the parent question id.
		if(sub_lst.size()>=1)
		{
			sub_answers=new HashMap<String,String>();
		int len = sub_lst.size();
		edit_list = new ArrayList<EditText>();	
		for (int i=0;i<len;i++) 
		{
			SubQuestionsBean sub_bean=sub_lst.get(i);
			final EditText edit_option = new EditText(context);
			edit_option.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);
			edit_option.setBackgroundResource(R.drawable.card_selector);
			edit_option.setInputType(InputType.TYPE_CLASS_TEXT);
			
			String text = C_Lite_utillity.ParseQuestionString(sub_bean.getQuestion());
			// Answer key for a sub-question: sid 12, gid 3, parent qid 45 and title "SQ001" give
			// "12X3X45SQ001", with no separator before the title.
			String sgq = sub_bean.getSid() + "X" + sub_bean.getGid() + "X"
					+ sub_bean.getParent_qid()+sub_bean.getTitle();
			TAG_Bean tag = new TAG_Bean();
			tag.setTag_name(sgq);
			// The index lets a watcher tell whether its field is the last one (count == len - 1),
			// which is where group validation runs.
			tag.setCount(i);
			// Every sub-question field is tagged mandatory, whatever the parent question's
			// mandatory setting is.
			tag.setMendatory(1);
			edit_option.setTag(tag);
			
			// The prefill checks use the parent question's title for RESPID, IMEI, SID,
			// InterviewerID and GPS, but the sub-question's own text for Device, Browser and
			// Operating system.
			if (title.equalsIgnoreCase("RESPID")) {
				edit_option.setText(shared.getString("RESPID", "__"));
				// A null key listener keeps the field from taking typed input while its prefilled
				// text still shows.
				edit_option.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("IMEI")) {
				edit_option.setText(shared.getString("IMEI", "Not_Captured"));
				edit_option.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("SID")) {
				edit_option.setText("" + q_bean.getSid());
				edit_option.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("InterviewerID")) {
				edit_option.setText(shared.getString("USER_Interviewer_NAME", "___"));
				edit_option.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("GPS")) {
				// Shows the last location saved by Checkimg_GPS, or "0.0,0.0" if none was saved;
				// tapping the field starts a new capture.
				edit_option.setText(shared.getString("GPS", "0.0,0.0"));
				edit_option.setFocusable(false);
				edit_option.setClickable(true);
				edit_option.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setGps(edit_option);
					}
				});

			} 
			else if (text.equalsIgnoreCase("Device")) {
				edit_option.setText("-" + android.os.Build.MODEL);
				edit_option.setKeyListener(null);
			} 
			else if (text.equalsIgnoreCase("Browser")) {
				edit_option.setText("C-Lite Android App");
				edit_option.setKeyListener(null);
			}
			else if (text.equalsIgnoreCase("Operating system")) {
				edit_option.setText("-" + Build.VERSION.RELEASE);
				edit_option.setKeyListener(null);
			} 
			else {
				// Only fields without a prefilled value are registered, so Answer_Setter never
				// replaces a prefilled value with a stored one.
				tags_list.add( tag);
			}
			edit_option.setId(sub_bean.getQid());
			// Records the starting text (prefilled or empty) before the watcher is attached, so
			// this initial value is stored without going through validation.
			String ans=edit_option.getText().toString();
			DataHolder.getInstance().putRes(sgq, ans);
			DataHolder.getInstance().putSGQ(sgq, ans);
			edit_list.add(edit_option);
			
			edit_option.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
									
					// An emptied field fires no update, so DataHolder keeps the last non-empty
					// value typed there.
					if (s.length() != 0) {
						
						answer=edit_option.getText().toString();
						// Keyed by titles, e.g. question "Q1" and sub-question "SQ002" give
						// "Q1_SQ002", which is the form the group expression refers to.
						sub_answers.put(q_bean.getTitle()+"_"+sub_bean.getTitle(),answer);
						
						// Group validation runs only on edits to the last field, after the earlier
						// fields have normally been filled; edits to other fields only store their
						// answer.
						if(((TAG_Bean)edit_option.getTag()).getCount()==len-1)
					    {
					       if(q_attib!=null)
					       {
					         for( Quest_attributes _attib:q_attib)
					    	   {    
						         if(_attib.getAttribute().trim().equalsIgnoreCase("em_validation_sq"))
							       try
							        {
								    Log.e("Regex found",""+_attib.getValue());
								
								    String expression=_attib.getValue();
								   // The collected sub-answers are put into the expression before
								   // evaluation; a result of "0" means the rule failed.
								   expression=C_Lite_utillity.replace_keywords(expression,sub_answers);
								    String res=new Expression(expression).eval("custom");
								    Log.e("SOLVED ",""+res);
								     // One result colours every field in the group: all red on
								     // "0", all gray otherwise.
								     if(res.equals("0"))
								      for(EditText text:edit_list)
								    	  text.setTextColor(Color.RED);
								     else
								    	 for(EditText text:edit_list)  
									      text.setTextColor(Color.GRAY);
								     
							         }
						            catch(Exception ex)
						            {
						          Log.e("Edit excp",""+ex.getMessage());
						            }
						           }
					    	   }
					       
					    }
						
										
						// Rebuilt inside the watcher with the same formula as the outer sgq,
						// giving the same key as the initial store.
						String sgq = sub_bean.getSid() + "X" + sub_bean.getGid() + "X"
								+ sub_bean.getParent_qid()+sub_bean.getTitle();
						DataHolder.getInstance().putRes(sgq, answer);
						DataHolder.getInstance().putSGQ(sgq, answer);
						Log.e("ans " + sgq, "" + answer);

					}
				}
			});

			final TextView tv1 = new TextView(context);

			URLImageParser p1 = new URLImageParser(tv1, context,
					q_bean.getSid() + "");
			htmlSpan = Html.fromHtml(text, p1, null);
			tv1.setText(htmlSpan);

			tv1.setTextAppearance(context, GlobalTextStyle);
			  tv1.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);
		
		   // For a hidden question the method returns an empty layout on the first sub-question,
		   // before any label or field is added and before Answer_Setter runs.
		   if(is_hidden)
		   {
			   Log.e("Hidden Ques",q_bean.getTitle()+" "+q_bean.getQuestion());	
			   return new LinearLayout(context);
		   }
			else
			{
		  Qlayout.addView(tv1, lp);
		  Qlayout.addView(edit_option, lp);
		  
			}
		
		}


		}
		
		else

		{

			// Single-field branch, keyed "sidXgidXqid", e.g. sid 12, gid 3, qid 45 give "12X3X45".
			final EditText edit = new EditText(context);
			edit.setInputType(InputType.TYPE_CLASS_TEXT);
			edit.setId(q_bean.getQid());

			edit.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);
			edit.setBackgroundResource(R.drawable.card_selector);

			Log.e("StrStrStr", "" + Str);
			
			String sgq = q_bean.getSid() + "X" + q_bean.getGid() + "X"
					+ q_bean.getQid();
			TAG_Bean tag = new TAG_Bean();
			tag.setTag_name(sgq);
			tag.setCount(0);
			// Mandatory comes from the question's "Y" flag here, unlike sub-question fields, which
			// are always mandatory.
			tag.setMendatory((q_bean.getMandatory().equalsIgnoreCase("Y")) ? 1
					: 0);
			edit.setTag(tag);

			if (title.equalsIgnoreCase("RESPID")) {
				edit.setText(shared.getString("RESPID", "__"));
				edit.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("IMEI")) {
				edit.setText(shared.getString("IMEI", "Not_Captured"));
				edit.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("SID")) {
				edit.setText("" + q_bean.getSid());
				edit.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("InterviewerID")) {
				edit.setText(shared.getString("USER_Interviewer_NAME", "___"));
				edit.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("OTP")) {
				
				// Shows the value passed to the OTP variant of getView; the "" + turns a null OTP
				// into the text "null".
				edit.setText(""+OTP);
				edit.setKeyListener(null);
			}
			else if (title.equalsIgnoreCase("GPS")) {
				// A mandatory GPS field starts empty so it has no answer until a fix arrives; an
				// optional one starts at "0.0,0.0".
				edit.setHint("click here to capture GPS");
				if(tag.getMendatory()==1)
					edit.setText(null);
				else
				edit.setText("0.0,0.0");
				
				// Adds a line to the label telling the user to tap the field if capture did not
				// happen on its own.
				tv.setText(tv.getText() + "\n(click below if not auto captured)");
				edit.setFocusable(false);
				edit.setClickable(true);
				edit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_gray, 0, 0, 0);
				edit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setGps(edit);
					}
				});

				// Starts a capture as soon as the view is built; the click listener lets the user
				// retry.
				setGps(edit);
			} 
			else if (title.equalsIgnoreCase("Device")) {
				edit.setText("-" + android.os.Build.MODEL);
				edit.setKeyListener(null);
			} 
			else if (title.equalsIgnoreCase("Browser")) {
				edit.setText("C-Lite Android App");
				edit.setKeyListener(null);
			}
			else if (title.equalsIgnoreCase("Operating system")) {
				edit.setText("-" + Build.VERSION.RELEASE);
				edit.setKeyListener(null);
			}
			else if (title.equalsIgnoreCase("APPVERSION")) {
				// Read-only field showing the stored app version with a leading "-", or
				// "-APP_version" when none is stored.
				edit.setText("-" + shared.getString("APPVERSION", "APP_version"));
				      edit.setKeyListener(null);
			}
			else {
				
				tags_list.add(tag);
			}
			// Stores the prefilled or empty starting text as the answer before any edit happens.
			final String ans=edit.getText().toString();
			DataHolder.getInstance().putRes(sgq, ans);
			DataHolder.getInstance().putSGQ(sgq, ans);
			
			edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {

					
					if (s.length() != 0) 
					{
						 answer=edit.getText().toString();
						
						
						// The regex rule is applied only when the question has a non-blank
						// pattern.
						if (q_bean.getPreg() != null
								&& !(q_bean.getPreg().trim().equals(""))) {

							
									String regex = q_bean.getPreg().trim();

									// strip the surrounding "/.../" delimiters
									if(regex.length()>1&&regex.startsWith("/")&&regex.endsWith("/"))
									{
										regex = regex.substring(1, regex.length()-1);
									}
									
									// matches() needs the whole answer to fit: with pattern
									// "/^[0-9]{4}$/" stripped to "^[0-9]{4}$", "1234" turns gray
									// and "12345" turns red.
									Pattern ptrn = Pattern.compile(regex);
									
									
										if(ptrn.matcher(answer).matches())
									   {
										edit.setTextColor(Color.GRAY);
									   }
									
										
											else
										   {
										  edit.setTextColor(Color.RED);
										   }
						}
						
						// These rules run after the regex check, so a matching em_validation_sq
						// result sets the final colour.
						if(q_attib!=null)
						{
							for( Quest_attributes _attib:q_attib)
							{    
								if(_attib.getAttribute().trim().equalsIgnoreCase("em_validation_sq"))
									try
									{
										Log.e("Regex found",""+_attib.getValue());

										String expression=_attib.getValue();

										// The single field puts its answer in place of "this".
										expression=C_Lite_utillity.replace_keywords(expression,answer);

										String res=new Expression(expression).eval("custom");
										Log.e("SOLVED ",""+res);
										if(res.equals("0"))
											edit.setTextColor(Color.RED);
										else
											edit.setTextColor(Color.GRAY);

									}
								catch(Exception ex)
								{
									Log.e("Edit excp",""+ex.getMessage());
								}
							}
						}
						
						// The answer is stored even when validation turned the text red; colour is
						// the only feedback given.
						String sgq = q_bean.getSid() + "X" + q_bean.getGid() + "X"
								+ q_bean.getQid();
						DataHolder.getInstance().putRes(sgq, answer);
						DataHolder.getInstance().putSGQ(sgq, answer);
						Log.e("ans " + sgq, "" + answer);

					}
				}
			});
			
			// Hidden questions return an empty layout, so the field, label and watcher built above
			// are never shown.
			if(is_hidden)
			{
				Log.e("Hidden Ques",q_bean.getTitle()+" "+q_bean.getQuestion());	
				   return new LinearLayout(context);
			}
			else
			{
				// Loads the stored answer for the tags collected so far; setting the text fires
				// the watcher, which revalidates and stores it again.
				new Answer_Setter(q_bean).execute();
		      Qlayout.addView(edit, lp);
			}
			
			
		}
		

		
		// Reached after the multi-field loop and the visible single field; it queries every tag in
		// tags_list and fills any matching field found in Qlayout.
		new Answer_Setter(q_bean).execute();
		
		return Qlayout;
	}
	
	
	
	/**
	 * Builds a numeric question: one number-only field, or one per sub-question; it has no prefill
	 * or hidden handling, since getView handles hidden before calling it.
	 */
	public LinearLayout CreateShortTextNumericQuestion(Context context,
			Question_Bean q_bean, ArrayList<SubQuestionsBean> sub_lst) {

		final TextView tv = new TextView(context);

		String Str = C_Lite_utillity.ParseQuestionString(q_bean.getQuestion());

		tv.setTextAppearance(context, GlobalTextStyle);

		URLImageParser p = new URLImageParser(tv, context,
				q_bean.getSid() + "");
		Spanned htmlSpan = Html.fromHtml(Str, p, null);
		tv.setText(htmlSpan);

		  tv.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);

		Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.addView(tv, lp);

		if(sub_lst.size()<1)
		{
		final EditText edit = new EditText(context);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setId(q_bean.getQid());

		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(q_bean.getSid() + "X" + q_bean.getGid() + "X"
				+ q_bean.getQid());
		tag.setMendatory((q_bean.getMandatory().equalsIgnoreCase("Y")) ? 1 : 0);
		tag.setCount(0);
		edit.setTag(tag);
		 edit.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);
		  edit.setBackgroundResource(R.drawable.card_selector);
		// Every numeric field is registered, so a stored answer always replaces its starting text.
		tags_list.add(tag);
		
		// When the title equals Constants.CRespID, losing focus with a length other than 15 or 17
		// clears the field; 16 digits, for example, are erased.
		if (q_bean.getTitle().equals(Constants.CRespID)) {
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						int len = edit.getText().length();
						if (len != 15) {
							if (len != 17) {
								edit.setText("");
							}
						}
					}

				}
			});
		}

		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() != 0) {

					// The same 15-or-17 rule gives live colour feedback while typing, before focus
					// leaves the field.
					if (q_bean.getTitle().equals(Constants.CRespID)) {
						int len = edit.getText().length();
						if (len == 15) {
							edit.setTextColor(Color.GRAY);
						} else if (len == 17) {
							edit.setTextColor(Color.GRAY);
						} else {
							edit.setTextColor(Color.RED);
						}
					}
					
					answer=edit.getText().toString();
					
					if(q_attib!=null)
					{
					for( Quest_attributes _attib:q_attib)
					{    
						// Checks attributes in list order, so if both max_num_value_n and
						// em_validation_sq are present, the one listed later sets the final
						// colour.
						if(_attib.getAttribute().trim().equalsIgnoreCase("max_num_value_n"))
							try
							{
							   // An answer of 150 against a maximum of "100" turns red and 100
							   // turns gray; text Integer.valueOf cannot parse throws, is logged,
							   // and leaves the colour unchanged.
							   int num=Integer.valueOf(answer);
							    if(num>Integer.valueOf(_attib.getValue()))
							       {
								 edit.setTextColor(Color.RED);
							      }
							    else
							      edit.setTextColor(Color.GRAY);
							}
						    catch(Exception ex)
						    {
						      Log.e("Edit excp",""+ex.getMessage());
						    }
						else if(_attib.getAttribute().trim().equalsIgnoreCase("em_validation_sq"))
							try
							{
								Log.e("Regex found",""+_attib.getValue());

								// The single answer is placed into the rule before evaluation; a
								// result of "0" marks the field red.
								String expression=_attib.getValue();

								expression=C_Lite_utillity.replace_keywords(expression,answer);

								String res=new Expression(expression).eval("custom");
								Log.e("SOLVED ",""+res);
								if(res.equals("0"))
									edit.setTextColor(Color.RED);
								else
									edit.setTextColor(Color.GRAY);

							}
						catch(Exception ex)
						{
							Log.e("Edit excp",""+ex.getMessage());
						}
					}
					}

					String sgq = q_bean.getSid() + "X" + q_bean.getGid() + "X"
							+ q_bean.getQid();
					DataHolder.getInstance().putRes(sgq, answer);
					DataHolder.getInstance().putSGQ(sgq, answer);
					Log.e("ans " + sgq, "" + answer);

				}
			}
		});
		// Stores the starting empty text under the question key so the key exists in DataHolder
		// before any input.
		final String ans=edit.getText().toString();
		String sgq = q_bean.getSid() + "X" + q_bean.getGid() + "X"
				+ q_bean.getQid();
		DataHolder.getInstance().putRes(sgq, ans);
		DataHolder.getInstance().putSGQ(sgq, ans);    
		
		new Answer_Setter(q_bean).execute();
		Qlayout.addView(edit, lp);
		
		}
		else
		{
			// Multi-field numeric branch, keyed like the short text sub-questions; all fields
			// share sub_answers and edit_list.
			sub_answers=new HashMap<String,String>();
			int len = sub_lst.size();
			edit_list = new ArrayList<EditText>();
		for (int i=0;i<len;i++)  
		{
			
				final SubQuestionsBean sub_bean=sub_lst.get(i);
				final EditText edit_option = new EditText(context);
				edit_option.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);
				String text = C_Lite_utillity.ParseQuestionString(sub_bean.getQuestion());
				edit_option.setId(sub_bean.getQid());

								
				// The field is new and empty here, so an empty answer is stored for each
				// sub-question key.
				String ans=edit_option.getText().toString();
				String sgq = sub_bean.getSid() + "X" + sub_bean.getGid() + "X"
						+ sub_bean.getParent_qid()+sub_bean.getTitle();
				DataHolder.getInstance().putRes(sgq, ans);
				DataHolder.getInstance().putSGQ(sgq, ans);
				
				
				TAG_Bean tag = new TAG_Bean();
				tag.setTag_name(sgq);
				tag.setCount(i);
				tag.setMendatory(1);
				edit_option.setTag(tag);
				
				edit_option.setInputType(InputType.TYPE_CLASS_NUMBER);
				
                edit_list.add(edit_option);
				// Unlike the short text builder, every sub-question field is registered for answer
				// loading.
				tags_list.add(tag);
				edit_option.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {

						
						if (s.length() != 0) 
						{
							
							Log.e("sub_answers ", ""+sub_answers);
							
							answer=edit_option.getText().toString();
							sub_answers.put(q_bean.getTitle()+"_"+sub_bean.getTitle(),answer);
							
							// As in the short text group, the group rule is checked only when the
							// last field changes, and it colours all fields.
							if(((TAG_Bean)edit_option.getTag()).getCount()==len-1)
						    {
						       if(q_attib!=null)
						       {
						         for( Quest_attributes _attib:q_attib)
						    	   {    
							         if(_attib.getAttribute().trim().equalsIgnoreCase("em_validation_sq"))
								       try
								        {
									    Log.e("Regex found",""+_attib.getValue());
									
									    String expression=_attib.getValue();
									   expression=C_Lite_utillity.replace_keywords(expression,sub_answers);
									    String res=new Expression(expression).eval("custom");
									    Log.e("SOLVED ",""+res);
									     if(res.equals("0"))
									      for(EditText text:edit_list)
									    	  text.setTextColor(Color.RED);
									     else
									    	 for(EditText text:edit_list)  
										      text.setTextColor(Color.GRAY);
									     
								         }
							            catch(Exception ex)
							            {
							          Log.e("Edit excp",""+ex.getMessage());
							            }
							           }
						    	   }
						       
						    }
							
											
							String sgq = sub_bean.getSid() + "X" + sub_bean.getGid() + "X"
									+ sub_bean.getParent_qid()+sub_bean.getTitle();
							DataHolder.getInstance().putRes(sgq, answer);
							DataHolder.getInstance().putSGQ(sgq, answer);
							Log.e("ans " + sgq, "" + answer);
							
							
						}
					}
				});
				
			

			final TextView tv1 = new TextView(context);

			URLImageParser p1 = new URLImageParser(tv1, context,
					q_bean.getSid() + "");
			htmlSpan = Html.fromHtml(text, p1, null);
			tv1.setText(htmlSpan);

			tv1.setTextAppearance(context, GlobalTextStyle);
		   tv1.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_5dp);

				
			  // Label and field are added in pairs, so each sub-question's text sits right above
			  // its input.
			  Qlayout.addView(tv1, lp);			
			Qlayout.addView(edit_option, lp);			
						
		  }
		  // One loader run after the loop fills every sub-question field from its stored answer.
		  new Answer_Setter(q_bean).execute();
		}
	
		
		
		return Qlayout;
	}

	/**
	 * Builds a ten-line multi-line text box with no validation; each non-empty edit is stored
	 * under "sidXgidXqid".
	 */
	@SuppressLint("RtlHardcoded")
	public LinearLayout CreateLongFreeTextQuestion(Context context,
			Question_Bean q_bean) {
		

		final TextView tv = new TextView(context);

		String Str = C_Lite_utillity.ParseQuestionString(q_bean.getQuestion());

		URLImageParser p = new URLImageParser(tv, context,
				q_bean.getSid() + "");
		Spanned htmlSpan = Html.fromHtml(Str, p, null);
		tv.setText(htmlSpan);
		tv.setTextAppearance(context, GlobalTextStyle);

		final EditText edit = new EditText(context);
		// Text starts at the top left of the tall box instead of being centred vertically.
		edit.setGravity(Gravity.TOP | Gravity.LEFT);
		edit.setId(q_bean.getQid());
		edit.setLines(10);
		edit.setPadding(padding_5dp, padding_5dp, padding_5dp, padding_5dp);
		edit.setHorizontalScrollBarEnabled(false);
		edit.setVerticalScrollBarEnabled(true);
		edit.setSingleLine(false);
		// Without an enter action the keyboard's Enter key inserts a line break into the text.
		edit.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		edit.setBackgroundResource(R.drawable.card_selector);
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(q_bean.getSid() + "X" + q_bean.getGid() + "X"
				+ q_bean.getQid());
		tag.setMendatory((q_bean.getMandatory().equalsIgnoreCase("Y")) ? 1 : 0);
		tag.setCount(0);
		edit.setTag(tag);
		
		tags_list.add(tag);

		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Stores any non-empty text as typed; this box has no pattern or expression
				// checks.
				if (s.length() != 0) {

					Log.e("You have entered : ", "" + edit.getText());
					answer=edit.getText().toString();
					String sgq = q_bean.getSid() + "X" + q_bean.getGid() + "X"
							+ q_bean.getQid();
					DataHolder.getInstance().putRes(sgq, answer);
					DataHolder.getInstance().putSGQ(sgq, answer);
					Log.e("ans " + sgq, "" + answer);

				}
			}
		});
		Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The box uses a height that fills its parent, while the label only wraps its content.
		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		Qlayout.addView(tv, lp);
		Qlayout.addView(edit, lp1);

		new Answer_Setter(q_bean).execute();

		return Qlayout;
	}

	/**
	 * Checks that a location provider is on and a location can be read, then starts Checkimg_GPS;
	 * otherwise shows the tracker's settings prompt. Exceptions are logged and the field is left
	 * as it was.
	 */
	private void setGps(EditText _textView_GPS) {
		try {
			gps_tracker = new GPSTracker(context);
			if (gps_tracker.isProviderEnabled()) {
				if (gps_tracker.canGetLocation()) {
					new Checkimg_GPS(gps_tracker, _textView_GPS).execute();
				} else {
					gps_tracker.showSettingsAlert();
				}
			} else {
				gps_tracker.showSettingsAlert();
			}
		} catch (Exception e) {
			Log.e("Site Status >>GPS>> ", e.toString());
		}
	}

	/**
	 * Shows a blocking progress dialog, polls the tracker once a second until latitude is
	 * non-zero, then writes "lat,lng" into the field and saves it.
	 */
	private class Checkimg_GPS extends AsyncTask<Void, Void, Void> {
		Lite_Progress pd = null;
		GPSTracker gps;
		EditText _textView_GPS;

		public Checkimg_GPS(GPSTracker gps, EditText _textView_GPS) {
			this.gps = gps;
			this._textView_GPS = _textView_GPS;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new Lite_Progress(context);
			pd.setTitle("Getting Location");
			pd.setMessage("searching....");

			// Not cancellable, so the user waits until polling ends, up to 31 one-second sleeps.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// poll for a location fix, up to about 30 seconds
			for (int i = 0; i <= 30; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// Latitude 0 is taken as no fix, so a real position on the equator would look the
				// same as no fix.
				if (gps.getLatitude() != 0) {
					Log.e("Location found", ":" + gps.getLatitude() + " , "
							+ gps.getLongitude());
					break;
				}

				else {
					Log.e("Location Not found", ":" + gps.getLatitude());
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
			} catch (Exception e) {
			}

			// Same test as the loop: if latitude is still 0 after polling, only a toast is shown
			// and the field keeps its text.
			if (gps.getLatitude() == 0) {
				Toast.makeText(context, "Unable to find the Location",
						Toast.LENGTH_SHORT).show();
			} else {

				double latitude = gps.getLatitude();
				double longitude = gps.getLongitude();
				// Plain double concatenation, e.g. 1.5 and 2.25 give "1.5,2.25"; setting it fires
				// the field's watcher, which stores it as the answer.
				String lat_lng_string = latitude + "," + longitude;
				Log.e("Your Location is", latitude + "\nLong: " + longitude);


				if (_textView_GPS != null)
					_textView_GPS.setText(lat_lng_string);

				// Saved under "GPS", which the sub-question GPS prefill reads the next time such a
				// field is built.
				SharedPreferences.Editor ed = shared.edit();
				ed.putString("GPS", lat_lng_string);
				ed.commit();
			}

		}
	}

	/**
	 * validate, next and previous all report false; this view does no validation or navigation
	 * through these overrides.
	 */
	@Override
	boolean validate() {

		return false;
	}

	@Override
	boolean next() {
		return false;
	}

	@Override
	boolean previous() {
		return false;
	}
	
		
	/**
	 * Loads stored answers for every tag in tags_list: the database handle is taken on the UI
	 * thread, queries run in the background, and fields are filled back on the UI thread.
	 */
	private class Answer_Setter extends AsyncTask<Void, Void, Void> {

		Question_Bean q_bean;
		ArrayList<SubQuestionsBean> sub_lst;
		DatabaseHandler db = null;
		String answered;
		/**
		 * Results keyed by the same TAG_Bean objects that were set as view tags, so they can be
		 * used to look the views up again.
		 */
		HashMap<TAG_Bean, String> map = new HashMap<TAG_Bean, String>();

		public Answer_Setter(Question_Bean qb) {
			q_bean = qb;
			sub_lst=new ArrayList<SubQuestionsBean>();
		}

		public Answer_Setter(Question_Bean qb,
				ArrayList<SubQuestionsBean> sub_lst) {
			q_bean = qb;
			this.sub_lst = sub_lst;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The handle is chosen per survey id before doInBackground runs, since the background
			// loop uses it for every query.
			db = DatabaseHandler.getinstance(context, "" + q_bean.getSid());
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Unlike the Resp_id field, which defaults to "__", this read defaults to "" when no
			// respondent id is stored.
			String resp_id = shared.getString("RESPID", "");

			for (TAG_Bean tag : tags_list) {
				// The tag name is the answer column: "sidXgidXqid", or with the sub-question title
				// appended for a multi-field question.
				answered = db.getAnswerBySGQ(tag.getTag_name(), "" + q_bean.getSid(), resp_id);
				// Each tag gets an entry, even when the lookup finds nothing.
				map.put(tag, answered);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.e("MAP in OpnTxt", "" + map);
			// Runs on the UI thread; setting text fires each field's watcher, so loaded answers
			// are revalidated and copied into DataHolder.
			for (Map.Entry<TAG_Bean, String> entry : map.entrySet()) {

				// Searches whatever Qlayout holds when the task ends; a field that is not in that
				// layout is not found.
				EditText edit = (EditText) Qlayout.findViewWithTag(entry
						.getKey());
				// A tag with no matching EditText in the layout, such as one from a hidden
				// question, is skipped.
				if (edit != null)
					edit.setText("" + entry.getValue());

			}
		}
	}



}
