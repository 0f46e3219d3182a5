/*
 * Builds one page of a survey. A background task loads every question of a group with its
 * subquestions, answer options, conditions and attributes, drops questions whose conditions or
 * relevance expression fail for the current respondent, and pipes earlier answers into the
 * question text. On the UI thread the remaining questions become custom views chosen by type code
 * and help tag, and a page with no visible tagged view is skipped in the direction of the last
 * navigation. Relevance, piping and equation questions share one scheme: placeholders such as
 * Q1.NAOK are replaced by stored answers or the markers BLNK, NULLL and XXXX, quotes are stripped,
 * and Expression evaluates the rest. Values passed to newInstance, the termination counter and the
 * working expression text are static, so every instance shares them.
 */
package com.selraRen.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.audio_rec.CustomAudioRecorder;
import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.ConditionsBean;
import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.GroupBean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.parser.Expression;
import com.selraRen.tasks.RelevanceResolver;
import com.selraRen.ui.LaunchSurveyActivity;
import com.selraRen.view.Audio;
import com.selraRen.view.Audio_recording;
import com.selraRen.view.CheckArrayView_v2;
import com.selraRen.view.DropDownlistSelect;
import com.selraRen.view.EditTextQuests;
import com.selraRen.view.GenderView;
import com.selraRen.view.Gps_capture;
import com.selraRen.view.GridViewRadio_Column;
import com.selraRen.view.GridViewRadio_V2;
import com.selraRen.view.GridView_CheckV2;
import com.selraRen.view.Hid_Or_equation;
import com.selraRen.view.ImagePartSelector;
import com.selraRen.view.InfoRespondent;
import com.selraRen.view.Information;
import com.selraRen.view.Photo;
import com.selraRen.view.PhotoGeoTag;
import com.selraRen.view.RadioArrayView;
import com.selraRen.view.Ranking_view;
import com.selraRen.view.Rating;
import com.selraRen.view.Drag_drop;
import com.selraRen.view.TapperText;
import com.selraRen.view.TapperTextColored;
import com.selraRen.view.YesNoView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hosting activity is cast both to LaunchSurveyActivity and to LoaderCallback, and the static
 * LaunchSurveyActivity.next button and LOGO are read directly.
 */
public class GlobalQuestFragment extends Fragment {
	/**
	 * Counts loads of non-empty groups whose name starts with "term"; static, so it survives
	 * between fragment instances. The first such load sets it to 1, and a second one while it is 1
	 * ends the survey in onPostExecute; an empty group or any other non-empty group resets it from
	 * 1 to 0.
	 */
	private static int HID_COUNTER=0;
	/**
	 * Equation question being processed by Equations, looked up in equation_array by qid.
	 */
	private Question_Bean q_bean ;

	private static final String NEXT = "NEXT";
	private static final String BACK = "BACK";

	/**
	 * Group to render, set by newInstance; being static, the latest call applies to every
	 * instance.
	 */
	private static GroupBean group_bean;
	/**
	 * Question container published by showUI once all views are added; public and static, so it is
	 * reachable without a fragment reference.
	 */
	public static ViewGroup View_Group;

	/**
	 * Placeholder map of the expression being resolved: a title, or title_code, mapped to the
	 * placeholder text it replaces. Relevance_solving, Equations and getPiping each refill it.
	 */
	private HashMap<String,String>quests_map;
	/**
	 * Working expression text shared by getPiping and Equations; each resets it from a question's
	 * text before substituting. Relevance_solving uses a local of the same name instead.
	 */
	private static String Equation = null; 

	/**
	 * Stores every argument in static fields rather than in the fragment's arguments, so the
	 * values of the latest call are seen by all instances. option is NEXT or BACK and decides
	 * where showUI navigates when the page shows nothing; s_id is the group's survey id as text.
	 */
	public static GlobalQuestFragment newInstance(String lang,GroupBean gp_bean,String option,Respondents_bean bean) {
		GlobalQuestFragment f = new GlobalQuestFragment();
		group_bean = gp_bean;
		ACTION = option;
		s_id=""+group_bean.getSid();
		Lang = lang;
		r_bean = bean;
		return f;
	}

	/**
	 * Question being rendered by the showUI loop.
	 */
	private Question_Bean quest_bean;
	private static Respondents_bean r_bean;
	/**
	 * Last condition read in doInBackground; it is not cleared between questions.
	 */
	private ConditionsBean cond_bean = null;
	private RadioArrayView radioView;
	private ArrayList<Quest_attributes> q_attibutes;
	/**
	 * quest_list holds the questions to show and shrinks as conditions or relevance fail;
	 * quest_list_temp is a copy that is iterated instead, so removals do not shift the loop index.
	 */
	private ArrayList<Question_Bean> quest_list,quest_list_temp;
	private ArrayList<ConditionsBean> cond_list;
	private ArrayList<AnswersBean> ans_list;	
	private ArrayList<SubQuestionsBean> sub_list;
	/**
	 * Attributes per question, keyed by qid as a string, while the other maps are SparseArrays
	 * keyed by int qid.
	 */
	private HashMap<String,ArrayList<Quest_attributes>> attrib_map;
	/**
	 * Equation questions (type *) of the current page by qid; rebuilt by each showUI and read by
	 * Equations.
	 */
	private SparseArray<Question_Bean> equation_array;
	private SparseArray<ArrayList<SubQuestionsBean>> sub_quest_map ;
	private SparseArray<ArrayList<AnswersBean>> ans_option_map ;
	private SparseArray<ArrayList<ConditionsBean>> cond_map;	
	/**
	 * Container that showUI adds views to; set to parent_layout in onViewCreated before the task
	 * starts.
	 */
	private ViewGroup view_gruop = null;	
	private View v=null;
	private Context context;
	private SharedPreferences shared;
	/**
	 * Input modes passed to EditTextQuests; types K and N both use NUMERIC.
	 */
	private static final String NUMERIC="NUMERIC";
	private static final String LONG="LONG_FREE";
	private static final String HUGE="HUGE_FREE";
	private static final String SHORT="SHORT_FREE";
	/**
	 * Hosting activity seen as LoaderCallback; assigned in onViewCreated before the task's
	 * onPreExecute calls showLoader.
	 */
	private LoaderCallback loaderCallback;
	private LinearLayout parent_layout = null;
	private ImageView survey_logo;
	/**
	 * Direction of the navigation that opened this page, compared case-insensitively against NEXT
	 * and BACK.
	 */
	private static String ACTION="";
	private static String s_id;
	/**
	 * Kept so that onResume and onActivityResult can reach the photo views created by showUI; only
	 * the most recent of each kind is held.
	 */
	private Photo _photo_view = null;
	private PhotoGeoTag _geo_photo = null;
	/**
	 * Last value evaluated by getAnswer; reset to null before each evaluation.
	 */
	private String result = null;
	private static String Lang="en";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.frag_host_quest, container, false);
		context = getActivity();
		parent_layout = (LinearLayout) v.findViewById(R.id.QuestionLinearLayout);
		survey_logo = (ImageView)v.findViewById(R.id.survey_logo);
		return v;
	}




	@Override
	public void onResume() {
		super.onResume();
		Log.e("onResume","onResume");

		// Photo views are told that the fragment resumed; a failure there is only logged.
		try{ 
			if(_photo_view != null)
				_photo_view.Resume();
			if(_geo_photo != null)
				_geo_photo.Resume();
		}catch(Exception ex){
			Log.e("onResume Photo",""+ex.getMessage());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("onActivityResult","onActivityResult fragment");
		// Activity results go only to the plain Photo view, not to the geo-tagged one.
		if(_photo_view != null)
			_photo_view.seleceted(requestCode, resultCode, data);
	}

	/**
	 * Runs on the UI thread from onPostExecute, after the background task has filled the lists and
	 * maps. It maps each question's type code, and for S the help text used as a tag, to a view,
	 * records the page as in progress, then counts visible tagged views. That count is returned,
	 * and 0 triggers automatic navigation.
	 */
	private int showUI(){
		ViewGroup view_grp = view_gruop;

		// Reset so that Equations only sees equation questions of this page.
		equation_array = new SparseArray<Question_Bean>();
		for (int i = 0; i < quest_list.size(); i++) {
			quest_bean = quest_list.get(i);
			ans_list = ans_option_map.get(quest_bean.getQid());
			sub_list = sub_quest_map.get(quest_bean.getQid());
			if(attrib_map != null)
				q_attibutes = attrib_map.get(""+quest_bean.getQid());
			else
				q_attibutes = null;
			String type = quest_bean.getType();
			// The help field doubles as a custom tag that selects the view variant for types F and
			// S.
			String CustomTag = quest_bean.getHelp();
			// Types with empty branches (5, O, B, A, E, ;, C, 1, D, |, I, P) add no view and so
			// add nothing to the visible count.
			if(type.equalsIgnoreCase("5")){
			}
			else if(type.equalsIgnoreCase("!")){
				view_grp.addView(new DropDownlistSelect(context).getView(quest_bean,ans_list,q_attibutes));			
			}
			else if(type.equalsIgnoreCase("L")){
				radioView = new RadioArrayView(context);
				view_grp.addView(radioView.getView(quest_bean,ans_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("O")){}
			else if(type.equalsIgnoreCase("F")){

				// Grid-style views (F, :, H, R) first remove the side margins of the parent
				// layout.
				adjust_grid(parent_layout);
				// {SHELF} selects the drag-and-drop view; any other help text gives the radio
				// grid.
				if(CustomTag.equalsIgnoreCase("{SHELF}"))
					view_grp.addView(new Drag_drop(context).getView(view_grp,quest_bean,sub_list,ans_list));		
				else
					view_grp.addView(new GridViewRadio_V2(context).getView(view_grp, quest_bean, sub_list,ans_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("B") || type.equalsIgnoreCase("A") || type.equalsIgnoreCase("E")){}
			else if(type.equalsIgnoreCase(":")){			
				adjust_grid(parent_layout);
				view_grp.addView(new GridView_CheckV2(context).getView(view_grp, quest_bean, sub_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase(";")|| type.equalsIgnoreCase("C")){	
			}
			else if(type.equalsIgnoreCase("H")){
				adjust_grid(parent_layout);
				view_grp.addView(new GridViewRadio_Column(context).getView(view_grp, quest_bean, sub_list,ans_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("1") || type.equalsIgnoreCase("D")){}
			else if(type.equalsIgnoreCase("*")){
				// Registered before the view is built, so Equations can later find it by qid.
				equation_array.put(quest_bean.getQid(), quest_bean);
				// A null view means the equation has nothing to display: the activity is told to
				// advance and the loop stops, so questions after it on this page get no views.
				// Hid_Or_equation is constructed a second time for the view that is actually
				// added.
				if(new Hid_Or_equation(context,quest_bean).getView() == null){
					((LaunchSurveyActivity)getActivity()).next_clicked();
					break;
				}
				else	
					view_grp.addView(new Hid_Or_equation(context,quest_bean).getView());		
			}
			else if(type.equalsIgnoreCase("|")){}
			else if(type.equalsIgnoreCase("G")){	
				view_grp.addView(new GenderView(context).getView(quest_bean));
			}
			else if(type.equalsIgnoreCase("I")){}
			else if(type.equalsIgnoreCase("K")){
				view_grp.addView(new EditTextQuests(context).getView(quest_bean, NUMERIC, sub_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("N")){
				view_grp.addView(new EditTextQuests(context).getView(quest_bean, NUMERIC, sub_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("R")){
				adjust_grid(parent_layout);

				view_grp.addView(new Ranking_view(context).getView(view_grp,  quest_bean, ans_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("X")){
				view_grp.addView(new Information(context,quest_bean.getQuestion(),""+quest_bean.getSid()).getView(q_attibutes));
			}
			else if(type.equalsIgnoreCase("Y")){
				view_grp.addView(new YesNoView(context).getView(quest_bean));
			}
			else if(type.equalsIgnoreCase("U")){
				view_grp.addView(new EditTextQuests(context).getView(quest_bean, HUGE, sub_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("T")){
				view_grp.addView(new EditTextQuests(context).getView(quest_bean, LONG, sub_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("Q")){				
				view_grp.addView(new EditTextQuests(context).getView(quest_bean, SHORT, sub_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("S")){
				// S questions choose their view by help tag, matched case-insensitively; {OTP_ is
				// a prefix match, and any unknown tag falls back to a short text field.
				if(CustomTag.equalsIgnoreCase("{VO}"))
					view_grp.addView(new Audio(context,quest_bean).getView(view_grp));
				else if(CustomTag.equalsIgnoreCase("{TEXT_SELECT}")){ 
					view_grp.addView(new TapperText(context,quest_bean).getView());		
				}
				else if(CustomTag.equalsIgnoreCase("{TEXT_SELECT_COLOR}")){
					view_grp.addView(new TapperTextColored(context,quest_bean).getView(view_grp));
				}
				else if(CustomTag.equalsIgnoreCase("resp_info")){ 
					view_grp.addView(new InfoRespondent(context,quest_bean.getQuestion(),""+quest_bean.getSid()).getView(view_grp));
				}
				else if(CustomTag.equalsIgnoreCase("{IMAGE_SELECT}"))
					view_grp.addView(new ImagePartSelector(context,quest_bean.getQuestion()).getView(view_grp));
				else if(CustomTag.equalsIgnoreCase("{RATING}")){ 
					view_grp.addView(new Rating(context,quest_bean).getView(view_grp));
				}
				else if(CustomTag.equalsIgnoreCase("{PHOTOS}")){			
					Log.e("Photo","Photo");
					_photo_view = new Photo(context,quest_bean);
					view_grp.addView(_photo_view.getView(view_grp));				
				}
				else if(CustomTag.equalsIgnoreCase("{GEO_PHOTOS}")){			
					Log.e("Photo","Photo");
					_geo_photo = new PhotoGeoTag(context,quest_bean);
					view_grp.addView(_geo_photo.getView(view_grp));				
				}
				else if(CustomTag.equalsIgnoreCase("{AUDIO}")){
					Log.e("Audio_recording","Audio_recording");

					view_grp.addView(new Audio_recording(context,quest_bean).getView(view_grp));
				}
				else if(CustomTag.equalsIgnoreCase("{GPS}")){
					Log.e("Gps_capture","Gps_capture");

					view_grp.addView(new Gps_capture(context,quest_bean).getView(view_grp));
				}
				else if(CustomTag.startsWith("{OTP_")){
					// The OTP comes from the respondent passed to newInstance and is handed to
					// EditTextQuests in place of an input mode.
					String otp = r_bean.getOtp();					
					Log.e("OTP","OTP"+" :: "+otp);					
					view_grp.addView(new EditTextQuests(context).getView(quest_bean, otp, q_attibutes));
				}				
				else{ 
					view_grp.addView(new EditTextQuests(context).getView(quest_bean, SHORT, sub_list,q_attibutes));
				}
			}
			else if(type.equalsIgnoreCase("M")){
				view_grp.addView(new CheckArrayView_v2(context).getView(quest_bean,sub_list,q_attibutes));
			}
			else if(type.equalsIgnoreCase("P")){
			}
			else{
				// Unknown type codes add no view; they only show a short toast.
				Toast.makeText(context," OOps ! Unrecognised question type ",Toast.LENGTH_SHORT).show();
			}

		}

		// Marks the respondent as in progress (INC) with the current time each time a page is
		// shown.
		String Resp_id = shared.getString("RESPID", "");
		DatabaseHandler db = DatabaseHandler.getinstance(context,s_id);
		db.Update_Respondents(s_id, Resp_id, System.currentTimeMillis(),"INC");
		View_Group = view_grp;			
		int count = 0;
		// Only visible views that carry a tag are counted, so untagged layout containers do not
		// keep the page open.
		for (View view : getAllChildrens(view_grp)){  
			Log.e("View",""+view.getTag()+" id : "+view.getId());				
			if(view.getVisibility() == View.VISIBLE){			
				if(view.getTag()!=null)
					count++;	
			}
		}
		// nothing visible on this page: move on in the current direction
		if(count <= 0){
			// A failure here is swallowed; because onPostExecute hides the loader only when count
			// > 0, the loader remains shown.
			try{
				if(ACTION.equalsIgnoreCase(NEXT))
					((LaunchSurveyActivity)getActivity()).handle_next();
				else if(ACTION.equalsIgnoreCase(BACK))
					((LaunchSurveyActivity)getActivity()).backButton();
			}catch(Exception ex){
				ex.getMessage();
			}
		}
		return count;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The static player and visualizer of any playing Audio view are released and the player
		// is set to null, so audio stops when the page leaves the screen.
		try{if(Audio.mMediaPlayer != null){
			Audio.mVisualizer.release();
			Audio.mMediaPlayer.release();
			Audio.mMediaPlayer = null;			
		}}catch(Exception ex){
		}

		// If a manual or automatic recording is active, its timer is stopped through the running
		// recorder instance.
		if(CustomAudioRecorder.isManualRecordingOn || CustomAudioRecorder.isAutoRecordingOn){ 
			try{
				CustomAudioRecorder recorder = CustomAudioRecorder.getRunningInstance();
				if(recorder != null)
					recorder.Stop_recording_timer();			
			}catch(Exception ex){
				Log.e("Audio Stop excpt","" +":: "+ex.getMessage());									
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The logo is read from local storage. The file name is the last path segment of LOGO,
		// under files/_images/<survey id>/; for example, .../img/logo.png for survey 12 gives
		// <filesDir>/_images/12/logo.png.
		String url = LaunchSurveyActivity.LOGO;
		if(url != null && !url.equalsIgnoreCase("")){
			String location_img="";
			String img_dir = context.getFilesDir().getAbsolutePath()+"/"+ "_images" + "/" ;
			String [] arr= url.split("/");
			int len = arr.length;
			String Image_name=arr[len-1];
			location_img= img_dir+s_id+"/"+Image_name;
			File file = new File(location_img);
			Update_Survey_logo(file);
		}	


		// Next stays disabled until onPostExecute has built the page.
		try{
			loaderCallback = (LoaderCallback)getActivity() ;
			LaunchSurveyActivity.next.setEnabled(false);
		}catch(Exception ex){
			Log.e("next btn excpt",""+ex.getMessage());
		}
		// Must be set before the task starts, because showUI adds its views to view_gruop.
		view_gruop = parent_layout;
		new Questaire_Task().execute();
	}

	/**
	 * first is the condition value and Second the stored answer. For type M, membership is tested
	 * when the answer is a comma list; for F, the value is matched with a leading colon; otherwise
	 * == and != compare case-insensitively and <, <=, >, >= compare as ints. An unknown operator
	 * yields false, and a non-numeric operand of an ordering operator throws NumberFormatException
	 * to the caller.
	 */
	private boolean compare(String first,String Second,String Operator,String type){
		boolean result = false;
		if(type != null && type.equalsIgnoreCase("M")){	
			// Lists are split with surrounding spaces trimmed, and list membership is
			// case-sensitive while a single answer compares case-insensitively. Example: Second
			// "A1, A3", first "A3", == gives true.
			if(Second.contains(",")){
				List<String> items = Arrays.asList(Second.split("\\s*,\\s*"));		
				if(Operator.equalsIgnoreCase("!=")){				
					if(!items.contains(first))	
						result = true;
					else
						result = false;
					Log.e("Second.contains(first)", Second+" contains "+first+" = "+result);
				}
				else if(Operator.equalsIgnoreCase("==")){
					if(items.contains(first))	
						result = true;
					else
						result= false;

				}
			}
			else{
				if(Operator.equalsIgnoreCase("!=")){			
					if(!Second.equalsIgnoreCase(first))	
						result = true;
					else
						result = false;
					Log.e("Second.contains(first)", Second+" contains "+first+" = "+result);	
				}
				else if(Operator.equalsIgnoreCase("==")){			
					if(Second.equalsIgnoreCase(first))	
						result = true;
					else
						result= false;

				}
			}
		}
		else if(type != null && type.equalsIgnoreCase("F")){	
			// The value gets a colon in front before matching, so first "A2" matches only an
			// answer item exactly equal to ":A2".
			if(Second.contains(",")){
				List<String> items = Arrays.asList(Second.split("\\s*,\\s*"));		
				if(Operator.equalsIgnoreCase("!=")){				
					if(!items.contains(":"+first))	
						result = true;
					else
						result = false;
					Log.e("Second.contains(first)", Second+" contains "+first+" = "+result);
				}
				else if(Operator.equalsIgnoreCase("==")){
					if(items.contains(":"+first))	
						result = true;
					else
						result= false;

				}
			}
			else{
				if(Operator.equalsIgnoreCase("!=")){			
					if(!Second.equalsIgnoreCase(":"+first))	
						result = true;
					else
						result = false;
					Log.e("Second.contains(first)", Second+" contains "+first+" = "+result);	
				}
				else if(Operator.equalsIgnoreCase("==")){			
					if(Second.equalsIgnoreCase(":"+first))	
						result = true;
					else
						result= false;

				}
			}
		}
		else {
			if(Operator.equalsIgnoreCase("!=")){			
				if(!first.equalsIgnoreCase(Second))	
					result = true;
				else
					result = false;
			}
			else if(Operator.equalsIgnoreCase("==")){			
				if(first.equalsIgnoreCase(Second))	
					result = true;
				else
					result= false;

			}
			else if(Operator.equalsIgnoreCase("<=")){
				// Example: first "5", Second "3" with > gives true; Integer.parseInt rejects
				// decimals such as "2.5".
				if(Integer.parseInt(first) <= Integer.parseInt(Second))	
					result = true;
				else
					result= false;
			}
			else if(Operator.equalsIgnoreCase(">=")){
				if(Integer.parseInt(first) >= Integer.parseInt(Second))	
					result = true;
				else
					result= false;
			}
			else if(Operator.equalsIgnoreCase(">")){
				if(Integer.parseInt(first) > Integer.parseInt(Second))	
					result = true;
				else
					result= false;
			}
			else if(Operator.equalsIgnoreCase("<")){
				if(Integer.parseInt(first) < Integer.parseInt(Second))	
					result = true;
				else
					result= false;
			}
		}
		return result;
	}


	/**
	 * Loads and filters the group's questions off the UI thread, then builds the page in
	 * onPostExecute. doInBackground writes the fragment's lists and maps, and showUI reads them
	 * afterwards.
	 */
	private class Questaire_Task extends AsyncTask<Void, Void, Void>
	{
		DatabaseHandler db;
		/**
		 * Verdict for the question being filtered; it is set to true once per run, not once per
		 * question.
		 */
		boolean show=false;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The host shows its loader; onPostExecute hides it only when the page has visible
			// views or the survey is terminated.
			loaderCallback.showLoader();
			db = DatabaseHandler.getinstance(context,""+group_bean.getSid());
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {

			show = true;
			// The respondent id comes from the shared preferences key RESPID, or is empty when
			// none is stored.
			shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

			String resp_id = shared.getString("RESPID", "");
			sub_quest_map = new SparseArray<ArrayList<SubQuestionsBean>>();
			ans_option_map = new SparseArray<ArrayList<AnswersBean>>();
			cond_map = new SparseArray<ArrayList<ConditionsBean>>();
			// quest_list is filtered in place while the loop walks quest_list_temp, a copy, so
			// removals do not disturb index i.
			quest_list = db.GetQuestionsOfGroup(group_bean.getGid(),Lang);
			attrib_map = new HashMap<String, ArrayList<Quest_attributes>>();
			quest_list_temp = new ArrayList<Question_Bean>(quest_list);
			for (int i = 0; i < quest_list_temp.size(); i++) {
				int key = quest_list_temp.get(i).getQid();
				sub_quest_map.put(key, db.GetSubQuestions(key,Lang));
				ans_option_map.put(key, db.GetAnswerOptions(key,Lang));
				cond_list = db.GetConditions(key);
				attrib_map.put(""+key, db.GetAllAttributes(""+key));
				Log.e("condition list size",key+" "+cond_list.size());
				// Questions with conditions ignore their relevance expression; questions without
				// conditions are checked by Relevance_solving instead.
				if(cond_list != null && cond_list.size() > 0){
					cond_map.put(key, cond_list);	
					// Conditions are tested in order against the stored answer of the question
					// each one refers to. A blank answer sets show to false and moves on, and a
					// later condition can still set it back.
					for(int j=0; j < cond_list.size(); j++){
						cond_bean = cond_list.get(j);
						GlobalAnswer_Bean ans_bean = db.getAnswerByQid(""+cond_bean.getCqid(),resp_id);
						Log.e("ans_bean", ""+ans_bean.toString());
						String answered=ans_bean.getAnswer();
						String method = cond_bean.getMethod();
						String value = cond_bean.getValue();
						if(answered == null || answered.trim().equalsIgnoreCase("")){
							show = false;
						}
						else{
							try{
								// A value of Y means the code is taken from the condition's field
								// name: the third X-separated part, with the referenced qid
								// stripped from its front. Example: field 123X4X56A2 with cqid 56
								// gives code A2. These conditions must all hold; the first false
								// one stops the loop.
								if(value.equalsIgnoreCase("Y")){
									String field = cond_bean.getCfieldname();
									String arr[] = field.split("X");
									String code = arr[2].substring((""+cond_bean.getCqid()).length());
									Log.e("condition code", ""+code);							
									value = code;
									try{show = compare(value, answered, method, ans_bean.getType());}catch(Exception ex){Log.e("compare",""+ex.getMessage());}

									if(!show){			
										break;
									}
								}
								else if(ans_bean.getType().equals("M")){								
									try{show = compare(value, answered, method, ans_bean.getType());}catch(Exception ex){Log.e("compare",""+ex.getMessage());}
									if(show){
										break;
									}
								}
								else{
									try{show = compare(value, answered, method, ans_bean.getType());}catch(Exception ex){Log.e("compare",""+ex.getMessage());}
									if(show){															
										break;
									}
								}
							}catch(Exception ex){
								Log.e("compare",""+ex.getMessage());
							}
						}						
					}
					// Only the verdict left after the loop counts; a false one removes the
					// question from quest_list.
					if(!show)
						quest_list.remove(quest_list_temp.get(i));
				}
				else{
					String relenance  = quest_list_temp.get(i).getRelevance();
					// A relevance of 1, or an empty one, always shows the question. If evaluation
					// throws, show is not reassigned and the question stays.
					if(relenance != null && !relenance.trim().equalsIgnoreCase("1") && !relenance.trim().equalsIgnoreCase("")){
						try{
							show = Relevance_solving(quest_list_temp.get(i));					
							if(!show)
								quest_list.remove(quest_list_temp.get(i));
						}catch(Exception ex){
							ex.getMessage();
						}
					}				
				}
				// Every question except equations (*) gets earlier answers piped into its text.
				// For a question already removed, indexOf returns -1, set throws, and the empty
				// catch ignores it.
				if(!quest_list_temp.get(i).getType().equals("*")){
					String question = getPiping(quest_list_temp.get(i));
					Question_Bean qb = quest_list_temp.get(i);
					qb.setQuestion(question);
					try{
						quest_list.set(quest_list.indexOf(quest_list_temp.get(i)), qb);
					}catch(Exception ex){};					
					if(cond_bean != null){
						db.getAnswerByQid(""+cond_bean.getCqid(),resp_id);
					}
				}				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Tag _ marks an ordinary page; term marks a termination group.
			LaunchSurveyActivity.next.setTag("_");
			// An empty group resets a pending termination count.
			if (quest_list != null && quest_list.size() <= 0) {
				if(HID_COUNTER == 1){
					HID_COUNTER = 0;
				}
			} else{
				// A non-empty group named term... is shown once. If another one loads while
				// HID_COUNTER is 1, the survey stops without rendering: a toast, thres_hold reset
				// to 0, loader hidden and activity finished.
				if(group_bean.getGroup_name().startsWith("term")){		
					LaunchSurveyActivity.next.setTag("term");
					if(HID_COUNTER == 1){
						Toast.makeText(context," Terminated  ",Toast.LENGTH_SHORT).show();							
						LaunchSurveyActivity.thres_hold = 0;	
						loaderCallback.hideLoader();							
						getActivity().finish();
						return;
					}
					else
						HID_COUNTER = HID_COUNTER+1; 
				}
				else if(HID_COUNTER == 1){		
					HID_COUNTER = 0;
				}
			}

			// With count 0, showUI has already navigated away, so the loader is left showing.
			int count = showUI();
			try{LaunchSurveyActivity.next.setEnabled(true);}catch(Exception ex){Log.e("next btn excpt",""+ex.getMessage());}
			if(count > 0)
				loaderCallback.hideLoader();			
		}
	}

	/**
	 * Implemented by the hosting activity to show and hide its progress indicator around question
	 * loading.
	 */
	public interface LoaderCallback{
		boolean showLoader();
		boolean hideLoader();	
	}



	/**
	 * Evaluates a question's relevance for the current respondent. Each title.NAOK placeholder
	 * from getRelevanceTitles is replaced by an answer value or a marker, quotes are stripped, and
	 * Expression evaluates the result. Only a result of 1 shows the question, and an evaluation
	 * error leaves it empty and so hides the question. Example: Q1.NAOK == "A2" with Q1 answered
	 * A2 becomes A2 == A2.
	 */
	private boolean Relevance_solving(Question_Bean q_bean){		
		// Shadows the static Equation, which this method leaves untouched.
		String Equation=q_bean.getRelevance();
		shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		DatabaseHandler db = DatabaseHandler.getinstance(context,""+q_bean.getSid());
		String resp_id = shared.getString("RESPID", "");
		quests_map = getRelevanceTitles(Equation);

		for (Map.Entry<String, String> entry : quests_map.entrySet()) {
			String key = entry.getKey() + ""; 
			String ques,sub_ques;
			Log.e("entry : ", entry.getKey()+"/"+entry.getValue());

			// Titles containing an underscore address part of a question: the part before the
			// first underscore is the question title, and the next part is the subquestion or
			// option code.
			if(key.contains("_")){
				String keys [] = key.split("_");
				ques = keys[0];
				sub_ques = keys[1];

				Question_Bean qb = db.GetQuestionByTittle(ques);
				// For array questions, each subquestion's answer column sid X gid X qid _ subtitle
				// is fetched in one call, and the placeholder takes the answer whose column ends
				// in _ plus the requested code. Empty answers become BLNK; a null value, turned
				// into the text null by string concatenation, becomes NULLL.
				if(qb.getType().equals("F"))// if array 
				{
					ArrayList<SubQuestionsBean>subQues = db.GetSubQuestions(qb.getQid(),"en");
					HashMap<String, String>tags_map = new HashMap<String, String>();
					for (SubQuestionsBean sub_bean : subQues) {
						String SGQ = qb.getSid()+"X"+qb.getGid()+"X"+qb.getQid()+"_"+sub_bean.getTitle();			
						tags_map.put(SGQ, "");
					}
					tags_map = db.getAnswerBySGQMap(tags_map, qb.getSid()+"", resp_id );
					Log.e("tags_map : ",tags_map+"");

					for (Map.Entry<String, String> answers : tags_map.entrySet()) {
						String qsgq = answers.getKey()+"";
						String answer = answers.getValue()+"";			
						if(qsgq.endsWith("_"+sub_ques)){						
							if(answer.equals(""))
								answer="BLNK";
							else if(answer.equals("null"))
								answer="NULLL";
							// replaceAll reads the placeholder as a regex, so its dot matches any
							// character.
							Equation  = Equation.replaceAll(entry.getValue(),answer);
							Log.e("Equation Grid "+answer, Equation);							
						}
					}
				}// end Array
				else if(qb.getType().equals(":")) // if array sub
				{
					// Dual-scale keys need three parts, title_row_column; scale 1 subquestions are
					// the columns and all others are the rows.
					String s = keys[2];
					ArrayList<SubQuestionsBean>subQues = db.GetSubQuestions(qb.getQid(),"en");

					ArrayList<SubQuestionsBean> list_scale_0 = new ArrayList<SubQuestionsBean>();
					ArrayList<SubQuestionsBean> list_scale_1 = new ArrayList<SubQuestionsBean>();

					for (SubQuestionsBean sub_bean : subQues) {
						if(sub_bean.getScale_id().equalsIgnoreCase("1"))
							list_scale_1.add(sub_bean);
						else
							list_scale_0.add(sub_bean);
					}

					HashMap<String, String>tags_map = new HashMap<String, String>();//for scale 0
					for (SubQuestionsBean sub_bean : list_scale_0) {
						// Row columns have no underscore between qid and row title: sid 12, gid 3,
						// qid 45, row R1 and column C2 give 12X3X45R1_C2.
						String Pre_SGQ = qb.getSid()+"X"+qb.getGid()+"X"+qb.getQid()+sub_bean.getTitle();			
						for (SubQuestionsBean ans_bean : list_scale_1) {
							tags_map.put(Pre_SGQ+"_"+ans_bean.getTitle(), "");	
						}
					}

					tags_map = db.getAnswerBySGQMap(tags_map, qb.getSid()+"", resp_id );
					Log.e("tags_map : ",tags_map+"");

					for (SubQuestionsBean sub_bean : list_scale_0) {
						String Pre_SGQ = qb.getSid()+"X"+qb.getGid()+"X"+qb.getQid()+""+sub_bean.getTitle();			
						for (SubQuestionsBean ans_bean : list_scale_1) {
							String ans_sgq = Pre_SGQ+"_"+ans_bean.getTitle();

							String answer = tags_map.get(ans_sgq);
							String title= qb.getTitle()+"_"+sub_bean.getTitle()+"_"+ans_bean.getTitle();
							Log.e("tit : ", title+" , key : "+key);
							if(title.equals(key)){
								if(answer==null)
									answer="NULLL";
								else if(answer.equals(""))
									answer="BLNK";
								else if(answer.equals("null"))
									answer="NULLL";
								// When the expression compares with the literal "Y", any real
								// answer becomes Y, so the comparison only checks that the cell is
								// answered.
								if(Equation.contains("\"Y\"") && !answer.equals("BLNK") && !answer.equals("NULLL"))
									Equation  = Equation.replaceAll(entry.getValue(),"Y");
								else
									Equation  = Equation.replaceAll(entry.getValue(),answer);
								Log.e("Equation Grid "+answer, Equation+"");							
							}
						}					
					}
				}
				else
				{
					// Other types check through isExist whether the code is among the stored
					// answers. Example: Q1_A2.NAOK == "A2" becomes A2 == A2 when Q1 holds A2, and
					// Q1 == A2 otherwise; with a "Y" literal in the expression, a found code
					// becomes Y.
					GlobalAnswer_Bean ans_bean = db.getAnswerByQid(""+qb.getQid(), resp_id);
					Log.e("ans_bean", ""+ans_bean.toString());
					String answered = ans_bean.getAnswer();
					if(answered!=null && answered.equals(""))
						answered="BLNK";
					else if(answered==null)
						answered="NULLL";
					boolean exists = isExist( sub_ques,  answered);
					if(exists){
						if(Equation.contains("\"Y\"") )
							Equation  = Equation.replaceAll(entry.getValue(),"Y");
						else
							Equation  = Equation.replaceAll(entry.getValue(),sub_ques);
					}
					else{
						Equation  = Equation.replaceAll(entry.getValue(),ques);
						Log.e("Equation "+answered, Equation);
					}
				}			
			}
			else{
				// Plain titles are looked up by title; replace is literal here, unlike the regex
				// replaceAll in the branches above.
				String answered = db.getAnswerByTittle(key, q_bean,resp_id );		
				if(answered!=null && answered.equals(""))
					answered="BLNK";
				else if(answered==null)
					answered="NULLL";		
				Equation = Equation.replace(entry.getValue(),answered);	
				Log.e("Equation "+answered, Equation);
			}

			// Logical words become the operators that Expression evaluates; the required spaces
			// keep names containing or/and intact.
			Equation = Equation.replaceAll(" or ", " || ");
			Equation = Equation.replaceAll(" and ", " && ");

		}

		Equation = Equation.replaceAll("\n", "");			
		Equation = Equation.replaceAll("\\s+", " ");

		// Empty quoted strings become the XXXX marker before all remaining quotes are removed, so
		// a comparison with "" still has an operand.
		Equation = Equation.replaceAll("\"\"", "XXXX");
		Equation = Equation.replaceAll("\"", "");
		Equation = Equation.replaceAll("''", "XXXX");
		Equation = Equation.replaceAll("'", "");		

		String result = "";
		try{
			result = new Expression(Equation).eval("custom");
		}catch(Exception ex){
			Log.e("Relevance_ exception ","exception : "+ex.getMessage());
		}
		Log.e("Relevance_ resss"," "+result+"");
		// result stays empty when eval throws, which counts as not relevant.
		return  (result.equalsIgnoreCase("1"));
	}


	/**
	 * Collects the titles written as title.NAOK, each mapped to that placeholder text, and skips
	 * names in column form such as 123X45X678. The inner loop runs once per match, since the
	 * pattern has one group. A title that appears several times is stored once.
	 */
	private HashMap<String,String> getRelevanceTitles(String str){	
		HashMap<String,String> map = new HashMap<String,String>();
		String s;
		s = str.replaceAll("\n", "");			
		s = s.replaceAll("\\s+", " ");
		Log.e("str  ",s);
		Pattern key_finder = Pattern.compile("(\\w*?)\\.NAOK");
		Matcher m = key_finder.matcher(s);
		while(m.find()){
			for (int i = 0; i < m.groupCount(); i++) {
				String key = m.group(1);
				// \d*X\d*X matches two X separated only by digits anywhere in the name, so a title
				// containing XX is skipped as well.
				Pattern SGQA = Pattern.compile("\\d*X\\d*X.*");
				Matcher match = SGQA.matcher(key);				
				if(match.find())
					Log.e("SGQ  ",key);
				else
				{
					Log.e("tittle ",key);
					if(!map.containsKey(key))	
						map.put(key,key+".NAOK");
				}
			}
		}
		return map;
	}


	/**
	 * Re-evaluates equation question qid from the last showUI and saves its results. Its text is
	 * cleaned by replace_keywords, placeholders from getAllQuestions are replaced as in
	 * Relevance_solving, then getAnswer evaluates each {name=if(...)} assignment and every result
	 * is stored. qid must be one of the page's equation questions.
	 */
	public void Equations(int qid){

		if(equation_array != null && equation_array.size() > 0){
			q_bean  = equation_array.get(qid);		
			Equation = q_bean.getQuestion();
			Log.e("startup Equation : ",""+Equation);
			Equation = replace_keywords(Equation);
			shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
			DatabaseHandler db = DatabaseHandler.getinstance(context,""+q_bean.getSid());
			String resp_id = shared.getString("RESPID", "");

			quests_map = getAllQuestions(Equation);

			for (Map.Entry<String, String> entry : quests_map.entrySet()) {
				String key = entry.getKey() + ""; 
				String ques,sub_ques;
				Log.e("entry : ", entry.getKey()+"/"+entry.getValue());

				if(key.contains("_")){
					String keys [] = key.split("_");
					ques = keys[0];
					sub_ques = keys[1];

					Question_Bean qb = db.GetQuestionByTittle(ques);	

					// An unknown title is reported on the UI thread and its placeholder is left in
					// place.
					if(qb == null){ 
						final String err_ques = ques;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), "Undefined question "+err_ques, Toast.LENGTH_SHORT).show();
							}
						});
						continue;

					}
					else if(qb.getType().equals("F"))// if array 
					{
						ArrayList<SubQuestionsBean>subQues = db.GetSubQuestions(qb.getQid(),"en");
						HashMap<String, String>tags_map = new HashMap<String, String>();
						for (SubQuestionsBean sub_bean : subQues) {
							String SGQ = qb.getSid()+"X"+qb.getGid()+"X"+qb.getQid()+"_"+sub_bean.getTitle();			
							tags_map.put(SGQ, "");
						}
						tags_map = db.getAnswerBySGQMap(tags_map, qb.getSid()+"", resp_id );
						Log.e("tags_map : ",tags_map+"");

						for (Map.Entry<String, String> answers : tags_map.entrySet()) {
							String qsgq = answers.getKey()+"";
							String answer = answers.getValue()+"";			
							if(qsgq.endsWith("_"+sub_ques)){						
								if(answer.equals(""))
									answer="BLNK";
								else if(answer.equals("null"))
									answer="NULLL";
								Equation  = Equation.replaceAll(entry.getValue(),answer);
								Log.e("Equation Grid "+answer, Equation);							
							}
						}
					}// end Array
					else if(qb.getType().equals(":")) // if array sub
					{
						ArrayList<SubQuestionsBean>subQues = db.GetSubQuestions(qb.getQid(),"en");

						ArrayList<SubQuestionsBean> list_scale_0 = new ArrayList<SubQuestionsBean>();
						ArrayList<SubQuestionsBean> list_scale_1 = new ArrayList<SubQuestionsBean>();

						for (SubQuestionsBean sub_bean : subQues) {
							if(sub_bean.getScale_id().equalsIgnoreCase("1"))
								list_scale_1.add(sub_bean);
							else
								list_scale_0.add(sub_bean);
						}

						HashMap<String, String>tags_map = new HashMap<String, String>();//for scale 0
						for (SubQuestionsBean sub_bean : list_scale_0) {
							String Pre_SGQ = qb.getSid()+"X"+qb.getGid()+"X"+qb.getQid()+sub_bean.getTitle();			
							for (SubQuestionsBean ans_bean : list_scale_1) {
								tags_map.put(Pre_SGQ+"_"+ans_bean.getTitle(), "");	
							}
						}

						tags_map = db.getAnswerBySGQMap(tags_map, qb.getSid()+"", resp_id );
						Log.e("tags_map : ",tags_map+"");

						for (SubQuestionsBean sub_bean : list_scale_0) {
							String Pre_SGQ = qb.getSid()+"X"+qb.getGid()+"X"+qb.getQid()+""+sub_bean.getTitle();			
							for (SubQuestionsBean ans_bean : list_scale_1) {
								String ans_sgq = Pre_SGQ+"_"+ans_bean.getTitle();

								String answer = tags_map.get(ans_sgq);
								String title= qb.getTitle()+"_"+sub_bean.getTitle()+"_"+ans_bean.getTitle();
								Log.e("tit : ", title+" , key : "+key);
								if(title.equals(key)){
									if(answer==null)
										answer="NULLL";
									else if(answer.equals(""))
										answer="BLNK";
									else if(answer.equals("null"))
										answer="NULLL";
									// Unlike Relevance_solving, a "Y" in the expression turns the
									// placeholder into Y even for a blank cell.
									if(Equation.contains("\"Y\"") )
										Equation  = Equation.replaceAll(entry.getValue(),"Y");
									else
										Equation  = Equation.replaceAll(entry.getValue(),answer);
									Log.e("Equation Grid "+answer, Equation+"");							
								}
							}					
						}
					}
					else
					{
						GlobalAnswer_Bean ans_bean = db.getAnswerByQid(""+qb.getQid(), resp_id);
						Log.e("ans_bean", ""+ans_bean.toString());
						String answered = ans_bean.getAnswer();
						String VAL;
						if(answered!=null && answered.equals(""))
							answered="BLNK";
						else if(answered==null)
							answered="NULLL";

						// The code other yields the text after other_ in the answer, via
						// isExistOther; other codes give Y when selected and the question title
						// otherwise. An empty result becomes XXXX, and quoteReplacement keeps $
						// and \ in answer text literal.
						if(sub_ques.equals("other"))
							VAL = isExistOther( sub_ques,  answered);					
						else{
							boolean exists = isExist( sub_ques,  answered);
							if(exists){
								VAL="Y";	
							}
							else
								VAL = ques;
						}

						if(VAL.equals(""))
							VAL="XXXX";

						Equation  = Equation.replaceAll(entry.getValue(),Matcher.quoteReplacement(VAL));
						Log.e("Equation "+answered, Equation);
					}			
				}
				else{
					String answered = db.getAnswerByTittle(key, q_bean,resp_id );
					if(answered!=null && answered.equals("")) 
						answered="BLNK";	
					else if(answered==null)
						answered="NULLL";
					Equation = Equation.replace(entry.getValue(),answered);	
					Log.e("Equation "+answered, Equation);
				}

				Equation = Equation.replaceAll(" or ", " || ");
				Equation = Equation.replaceAll(" and ", " && ");
			}

			// Each assignment result is written back. A title_code target goes to column sid X gid
			// X qid _ code, and its code is also gathered per question column in sparse; a plain
			// title is stored through its question bean. Targets with unknown titles are skipped.
			HashMap<String,String> answer = getAnswer(Equation);
			HashMap<String,String> sparse = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : answer.entrySet()) {
				String title = entry.getKey().trim();
				String answered_value = entry.getValue().trim();
				Log.e("answer entry : ", entry.getKey()+"/"+entry.getValue());
				if(title.contains("_")){
					String temp []=title.split("_");
					title = temp[0];
					String code = temp[1];
					Question_Bean temp_q_bean = db.GetQuestionByTittle(title);
					if(temp_q_bean == null)
						continue;
					String column = temp_q_bean.getSid()+"X"+temp_q_bean.getGid()+"X"+temp_q_bean.getQid();
					String options = sparse.get(column);
					if(options!=null && !options.equals(""))
					{
						options+=","+code;
						sparse.put(column, options);					
					}
					else
						sparse.put(column, code);

					column+="_"+code;					

					if(temp_q_bean != null){
						db.InsertAnswer(""+temp_q_bean.getSid(),column,answered_value,resp_id);
					}
				}
				else{
					Question_Bean temp_q_bean = db.GetQuestionByTittle(title);
					if(temp_q_bean != null){
						db.InsertAnswer(temp_q_bean,answered_value,resp_id);
					}
				}
			}
			/**
			 * this is loop for Codes ie. Answer column in db 
			 */
			for (Map.Entry<String, String> entry : sparse.entrySet()) {
				// Each question column receives its gathered codes joined by commas, e.g. 12X3X45
				// gets A3,A4, under the equation question's survey id; the order of codes follows
				// HashMap iteration.
				if(q_bean != null){
					db.InsertAnswer(""+q_bean.getSid(),entry.getKey(),entry.getValue(),resp_id);
				}
				Log.e("answer codes : ", entry.getKey()+"/"+entry.getValue());
			}		

		}
	}


	/**
	 * Answered is either one code or a comma list. A list is split with surrounding spaces trimmed
	 * and matched exactly; a single value matches case-insensitively. Example: "A1, A2" with
	 * option A2 gives true, and a lone "a2" also matches A2.
	 */
	private boolean isExist(String option,String Answered){
		boolean result ;

		if(Answered.contains(",")){
			List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
			result = items.contains(option);
		}
		else
			result = Answered.equalsIgnoreCase(option);
		return result;
	}


	/**
	 * Returns the text between other_ and the next underscore, from the first item that starts
	 * with other_, or empty when there is none. Example: "A1,other_blue" gives blue, and
	 * "other_dark_blue" gives dark.
	 */
	private String isExistOther(String option,String Answered){
		String result = "";
		if(Answered.contains(",")){
			List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
			for (String item : items) {
				if(item.startsWith("other_")){
					String texts [] = item.split("_");
					result = texts[1];
					break;
				}
			}
		}
		else{
			if(Answered.startsWith("other_"))
			{
				String texts [] = Answered.split("_");
				result = texts[1];

			}
		}
		return result;
	}

	/**
	 * True when Integer.parseInt accepts the text: "12" and "-3" pass, while "1.5", "BLNK" and
	 * values beyond int range fail.
	 */
	private boolean isInteger(String str){
		boolean result = false;
		try{
			Integer.parseInt(str);
			result = true;
		}catch(NumberFormatException ex){};
		return result;

	}

	/**
	 * Returns the question text with earlier answers piped in. With no placeholders, the text
	 * returns after replace_keywords only. Otherwise each placeholder is substituted, dots become
	 * underscores, quotes are handled as in Relevance_solving, RelevanceResolver supplies further
	 * replacements, and XXXX markers are removed. Writes the static Equation field.
	 */
	private String getPiping(Question_Bean q_bean){
		Equation = q_bean.getQuestion();
		Equation = replace_keywords(Equation);
		shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		DatabaseHandler db = DatabaseHandler.getinstance(context,""+q_bean.getSid());
		String resp_id = shared.getString("RESPID", "");


		quests_map = getAllQuestions(Equation);
		if(quests_map == null || quests_map.size() < 1)
			return Equation;

		Log.e("Piping found", quests_map+"");
		for (Map.Entry<String, String> entry : quests_map.entrySet()) {
			String key = entry.getKey() + ""; 
			String ques,sub_ques;
			Log.e("entry : ", entry.getKey()+"/"+entry.getValue());

			if(key.contains("_")){
				String keys [] = key.split("_");
				ques = keys[0];
				sub_ques = keys[1];

				// title_code placeholders read the whole answer of the title and resolve as in
				// Equations: other text, Y if selected, otherwise the title. An empty other result
				// stays empty here.
				String answered = db.getAnswerByTittle(ques, q_bean,resp_id );

				if(answered!=null && answered.equals("")) 
					answered="BLNK";	
				else if(answered==null)
					answered="NULLL";



				String VAL;
				if(sub_ques.equals("other"))
					VAL = isExistOther( sub_ques,  answered);					
				else{
					boolean exists = isExist( sub_ques,  answered);
					if(exists){
						VAL="Y";	
					}
					else
						VAL = ques;
				}

				Equation  = Equation.replaceAll(entry.getValue(),Matcher.quoteReplacement(VAL));
				Log.e("Equation "+answered, Equation);
			}
			else{
				// Plain placeholders must be written in braces, e.g. {Q1.NAOK}. A numeric answer
				// is swapped for the answer text from getAnswerTextByTittle.
				String answered = db.getAnswerByTittle(key, q_bean,resp_id );
				if(answered!=null && answered.equals("")) 
					answered="BLNK";	
				else if(answered==null)
					answered="NULLL";
				if(isInteger(answered)){
					answered = db.getAnswerTextByTittle(key, q_bean,resp_id );	
					Log.e("Answer Text piping "+answered, Equation);
				}
				Equation = Equation.replace("{"+entry.getValue()+"}",answered);	
				Log.e("Equation "+answered, Equation);
			}
		}



		// Runs after substitution, so dots inside piped answers become underscores too: 2.5
		// becomes 2_5.
		Equation = Equation.replaceAll("\\.", "_");

		Equation = Equation.replaceAll("\"\"", "XXXX");
		Equation = Equation.replaceAll("\"", "");
		Equation = Equation.replaceAll("''", "XXXX");
		Equation = Equation.replaceAll("'", "");

		RelevanceResolver resolver = new RelevanceResolver(context,q_bean);
		HashMap<String, String> EQs = resolver.getPipingAnswer(Equation);
		Log.e("EQs ", EQs+"");
		Log.e("Equation ", Equation+"");
		// Replacements are literal, and their order follows HashMap iteration.
		for (Map.Entry<String, String> entry : EQs.entrySet()) {
			Log.e("replace ","<"+entry.getKey() + "> :: <" + entry.getValue()+"> : found "+Equation.contains(entry.getKey()));
			Equation = Equation.replace(entry.getKey(),entry.getValue());
		}

		// The marker is first removed together with a preceding comma, so "A, XXXX" becomes "A".
		Equation = Equation.replaceAll(", XXXX","");
		Equation = Equation.replaceAll("XXXX","");

		return Equation;
	}


	/**
	 * Flattens the text to one line, collapses whitespace and removes <p>, </p>, <br> and </br>,
	 * so later patterns can match across former line breaks.
	 */
	private String replace_keywords(String str){
		String s="";
		s = str.replaceAll("\n", "");			
		s = s.replaceAll("\\s+", " ");
		s = s.replaceAll("<p>", "");
		s= s.replaceAll("</p>", "");
		s = s.replaceAll("<br>", "");
		s= s.replaceAll("</br>", "");

		// each is_empty(x) becomes (x == null )
		String s_ = s.replaceAll("is_empty\\((.*?)\\)","($1 == null )");	
		Log.e("Final String  ",s_);
		return s_;
	}


	/**
	 * Finds each {name=...} block and keeps those whose value starts with if( and contains a
	 * comma; it evaluates the value with Expression and maps the name to the result. Results equal
	 * to BLNK, NULLL or XXXX, and failed evaluations, are left out. Example: {Q5_A3=if(Q1 == Y, 1,
	 * 0)} gives key Q5_A3 and evaluates if(Q1 == Y, 1, 0).
	 */
	private HashMap<String,String> getAnswer(String s) {

		String s1="",st="";
		s1 = s.replaceAll("\n", "");			
		st = s1.replaceAll("\\s+", " ");

		st = st.replaceAll("\"\"", "XXXX");
		st = st.replaceAll("\"", "");
		st = st.replaceAll("''", "XXXX");
		st = st.replaceAll("'", "");

		HashMap<String,String> map = new HashMap<String,String>();
		Pattern expr_finder = Pattern.compile("(\\{(.*?)=)(if(.*?\\,.*)\\})");
		// key_finder ends each block at its first }, so a value containing } is cut there.
		Pattern key_finder = Pattern.compile("(\\{(.*?)=)((.*?)\\})");
		Matcher m = key_finder.matcher(st);
		while(m.find()){			
			String VALUE_group   = m.group(0);
			Matcher key_matcher = expr_finder.matcher(VALUE_group);
			while(key_matcher.find()){
				String key,exp;
				key = m.group(2);
				Log.e("group_key  ", key);
				exp = m.group(4);
				Log.e("group_valuuueess  ", exp);
				// an assignment that fails to evaluate stores nothing, not the previous result
				result = null;
				try{
					result = new Expression(exp).eval("custom");
				}catch(Exception ex){
					Log.e("exception ","exception : "+ex.getMessage());
				}
				if(result!=null && !result.equals("BLNK") && !result.equals("NULLL") && !result.equals("XXXX")){
					Log.e("Found ","Found : "+result);
					map.put(key, result);
				}
			}
		}
		return map;
	}

	/**
	 * Maps each title used as title.NAOK or title.shown to its first placeholder text. .NAOK is
	 * scanned first, so when both forms of a title occur only title.NAOK is kept; \w excludes the
	 * dot, so the key is exactly the name.
	 */
	public HashMap<String, String> getAllQuestions(String s) {

		HashMap<String, String> map = new HashMap<String, String>();
		String s1="";
		Pattern p = Pattern.compile("(\\w*?)\\.NAOK");
		Pattern p1 = Pattern.compile("(\\w*?)\\.shown"); 
		s1 = s.replaceAll("\n", "");			
		s1 = s1.replaceAll("\\s+", " ");

		String key;
		String value;
		Matcher m = p.matcher(s1);
		while(m.find()){
			String []array = m.group().split("\\.");
			key = array[0];
			value = m.group();
			if(!map.containsKey(key))	
				map.put(key, value);
		}

		Matcher m1 = p1.matcher(s1);
		while(m1.find()){
			String []array = m1.group().split("\\.");
			key = array[0];
			value = m1.group();
			if(!map.containsKey(key))	
				map.put(key, value);

		}

		return map;
	}


	/**
	 * Breadth-first list of v and all its descendants, v first; a view that is not a ViewGroup
	 * yields a list holding only itself. Duplicates are screened with indexOf, which scans the
	 * whole list for each view.
	 */
	private List<View> getAllChildrens(View v) {

		if (!(v instanceof ViewGroup)) {
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}

		ArrayList<View> result = new ArrayList<View>();

		List<View> visitedList = new ArrayList<View>();
		List<View> unvisitedList = new ArrayList<View>();
		unvisitedList.add(v);

		while (!unvisitedList.isEmpty()) {
			View child = unvisitedList.remove(0);
			visitedList.add(child);
			if(result.indexOf(child) == -1)
				result.add(child);
			if (!(child instanceof ViewGroup)){
				if(result.indexOf(child) == -1)
					result.add(child);
				continue;
			}
			ViewGroup group = (ViewGroup) child;
			final int childCount = group.getChildCount();

			for (int i=0; i<childCount; i++) unvisitedList.add(group.getChildAt(i));
		}
		return result;
	}

	/**
	 * Picasso loads the file into the logo view asynchronously and shows ic_logo if the file
	 * cannot be loaded.
	 */
	private void Update_Survey_logo(File file){
		float density = getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (40*density + 0.5f);
		Picasso.with(getActivity()).load(file).error(R.drawable.ic_logo).into(survey_logo);
	}

	/**
	 * Sets the parent layout's left and right margins to 0 on the UI thread; the view must already
	 * have LinearLayout.LayoutParams, as the cast requires.
	 */
	private void adjust_grid(final LinearLayout view){
		getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams();
				param.leftMargin = 0;
				param.rightMargin = 0;
				view.setLayoutParams(param);			
			}
		});
	}





}
