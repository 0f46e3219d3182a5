/*
 * Robolectric tests that work the array questions of the Grids page (group 4) and the drag ranking
 * on the Household page (group 3), all for a new household respondent. Each test opens a group
 * through SurveyInstall, finds answer views by their tags and clicks, drags or long-clicks them.
 * It then presses Next and reads what was saved, or reopens the group to see the answers given
 * back. The respondent and the current activity controller are shared by the helpers. open
 * destroys any earlier activity first, so a test can reopen a page partway through. drag sends a
 * touch and then drag events through the window's decor view, so the page's own listeners make the
 * move.
 */
package com.selraRen.view;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.ui.LaunchSurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.selraRen.SurveyInstall.pressNext;
import static com.selraRen.SurveyInstall.savedAnswer;
import static com.selraRen.TestSupport.findTagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18, array questions of survey 246810: F, H and ':' grids and the {SHELF} of group Grids, the R ranking of group Household. */
@RunWith(RobolectricTestRunner.class)
public class GridQuestionsTest {

	/**
	 * Built anew before each test; savedAnswer reads the stored answers of this respondent by
	 * question tag.
	 */
	private Respondents_bean respondent;
	/**
	 * The activity now on screen, replaced by each open call and read by shown, rankedCard and
	 * drag.
	 */
	private ActivityController<LaunchSurveyActivity> survey;

	@Before
	public void newRespondent() throws Exception {
		respondent = SurveyInstall.newHouseholdRespondent();
	}

	@Test
	public void gridAnswersAreSavedOnNextAndGivenBackOnResume() throws Exception {
		// Group 4 is the Grids page, the page whose title the validation test checks.
		ViewGroup page = open(4);
		assertEquals("How often do you drink these", ((TextView) page.findViewById(R.id.question_text)).getText().toString());
		// Radio grid rows are tagged with question and row, and their buttons with the answer
		// code.
		click(page, "246810X13X1015_SQ001", "A1");
		click(page, "246810X13X1015_SQ002", "A2");
		click(page, "246810X13X1016_SQ001", "A3");
		click(page, "246810X13X1016_SQ002", "A1");
		// Checkbox grid boxes carry one tag each, made of question, row and column code.
		page.findViewWithTag("246810X13X1017SQ001_1").performClick();
		page.findViewWithTag("246810X13X1017SQ001_2").performClick();
		CheckBox work = page.findViewWithTag("246810X13X1017SQ002_2");
		work.performClick();
		// 99 (Nowhere) is exclusive: it clears and locks the rest of its row
		page.findViewWithTag("246810X13X1017SQ002_99").performClick();
		// The box is both unchecked and disabled, so the exclusive option undid the earlier click.
		assertFalse(work.isChecked() || work.isEnabled());

		pressNext();
		// Waiting for group 5 shows that Next passed validation and saved group 4 before the
		// answers are read.
		shown(5);
		assertEquals("A1", savedAnswer(respondent, "246810X13X1015_SQ001"));
		assertEquals("A2", savedAnswer(respondent, "246810X13X1015_SQ002"));
		assertEquals("A3", savedAnswer(respondent, "246810X13X1016_SQ001"));
		assertEquals("A1", savedAnswer(respondent, "246810X13X1016_SQ002"));
		assertEquals("1", savedAnswer(respondent, "246810X13X1017SQ001_1"));
		assertEquals("1", savedAnswer(respondent, "246810X13X1017SQ001_2"));
		// The box cleared by the exclusive option is saved as an empty string, not left out.
		assertEquals("", savedAnswer(respondent, "246810X13X1017SQ002_2"));

		// Reopening destroys the activity and builds group 4 again from the saved answers.
		page = open(4);
		assertTrue(((RadioButton) findTagged(page, "246810X13X1015_SQ002").findViewWithTag("A2")).isChecked());
		assertTrue(((RadioButton) findTagged(page, "246810X13X1016_SQ001").findViewWithTag("A3")).isChecked());
		assertTrue(((CheckBox) page.findViewWithTag("246810X13X1017SQ001_2")).isChecked());
		assertTrue(((CheckBox) page.findViewWithTag("246810X13X1017SQ002_99")).isChecked());
		// The exclusive option's lock on the rest of its row is given back on resume as well as
		// the checks.
		assertFalse(((CheckBox) page.findViewWithTag("246810X13X1017SQ002_1")).isEnabled());
	}

	@Test
	public void arrayValidationAndEmptyRowsKeepThePage() throws Exception {
		ViewGroup page = open(4);
		// BRAND's em_validation_q: Tea and Coffee may not both be "Never"
		click(page, "246810X13X1015_SQ001", "A3");
		RadioGroup coffee = findTagged(page, "246810X13X1015_SQ002");
		click(page, "246810X13X1015_SQ002", "A3");
		// The rejected choice raises a toast, and then -1 below shows that no button in the Coffee
		// row stays checked.
		assertEquals("Please choose proper answer options", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, coffee.getCheckedRadioButtonId());
		click(page, "246810X13X1015_SQ002", "A2");
		click(page, "246810X13X1016_SQ001", "A1");
		click(page, "246810X13X1016_SQ002", "A1");
		// Only the first device row gets a box, which leaves the second row empty.
		page.findViewWithTag("246810X13X1017SQ001_1").performClick();

		// the second device row has no box checked
		pressNext();
		assertEquals("Please answer all questions", ShadowToast.getTextOfLatestToast());
		// The title still names Grids, so Next left the page in place.
		assertEquals("Household Survey\n(Grids)", ((TextView) survey.get().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void shelfItemIsDroppedOnAnotherShelf() throws Exception {
		ViewGroup page = open(4);
		assertEquals("Where is each brand kept in the shop", ((TextView) page.findViewById(R.id.ques_text)).getText().toString());
		ViewGroup shelves = page.findViewById(R.id.shelf_holder);
		// The shelf page lays out ten shelves, each holding its items in a child with id
		// container.
		assertEquals(10, shelves.getChildCount());
		ViewGroup first = shelves.getChildAt(0).findViewById(R.id.container);
		ViewGroup fourth = shelves.getChildAt(3).findViewById(R.id.container);
		// The first item on the first shelf, which is moved to the fourth shelf.
		View item = first.getChildAt(0);

		drag(item, fourth);
		assertEquals(0, first.getChildCount());
		assertSame(fourth, item.getParent());
		assertEquals(View.VISIBLE, item.getVisibility());
	}

	@Test
	public void rankingIsSavedInDropOrder() throws Exception {
		// Group 3 is opened with its earlier required questions answered, so Next can leave it.
		ViewGroup page = openRanking();
		assertEquals("Rank these drinks from most to least liked", ((TextView) page.findViewById(R.id.ques_text)).getText().toString());
		ViewGroup choices = page.findViewById(R.id.box_choices);
		ViewGroup ranking = page.findViewById(R.id.box_ranking);
		// Choices start as Tea, Coffee and Juice at positions 0, 1 and 2, and Coffee's code is A2.
		View coffee = choices.getChildAt(1), juice = choices.getChildAt(2);
		drag(coffee, ranking);
		drag(juice, ranking);
		// Each card's tag is the AnswersBean whose code is saved for its rank.
		assertEquals("A2", ((AnswersBean) ranking.getChildAt(0).getTag()).getCode());
		// Dragged cards leave the choices box: three cards minus two dragged leaves one.
		assertEquals(1, choices.getChildCount());
		nextSavesCoffeeThenJuice();
	}

	@Test
	public void rankingDraggedBackLeavesNoStaleRank() throws Exception {
		ViewGroup choices = rankTeaCoffeeJuice();
		// With Tea back among the choices, Coffee and Juice move up to ranks 0 and 1, and the
		// third rank column must then be saved empty.
		drag(rankedCard(0), choices); // Tea back to the choices
		nextSavesCoffeeThenJuice();
	}

	@Test
	public void rankingLongClickedBackIsLeftOut() throws Exception {
		rankTeaCoffeeJuice();
		// A long click on a ranked card sends it back to the choices, with the same saved result
		// as dragging it.
		rankedCard(0).performLongClick(); // Tea back to the choices
		nextSavesCoffeeThenJuice();
	}

	/** Page Household with its questions before the ranking answered and Tea, Coffee, Juice ranked in that order; answers the choices box. */
	private ViewGroup rankTeaCoffeeJuice() throws Exception {
		ViewGroup page = openRanking();
		ViewGroup choices = page.findViewById(R.id.box_choices);
		ViewGroup ranking = page.findViewById(R.id.box_ranking);
		View tea = choices.getChildAt(0), coffee = choices.getChildAt(1), juice = choices.getChildAt(2);
		drag(tea, ranking);
		drag(coffee, ranking);
		drag(juice, ranking);
		assertEquals(3, ranking.getChildCount());
		// The choices box is returned so that the caller can drag a ranked card back into it.
		return choices;
	}

	/** Page Household with the questions before the ranking, which must be answered, answered. */
	private ViewGroup openRanking() throws Exception {
		ViewGroup page = open(3);
		click(page, "246810X12X1009", "A1");
		((Spinner) findTagged(page, "246810X12X1010")).setSelection(2);
		page.findViewWithTag("246810X12X1011_SQ002").performClick();
		return page;
	}

	/** Next, then the ranking is found saved as Coffee first, Juice second and no third. */
	private void nextSavesCoffeeThenJuice() throws Exception {
		pressNext();
		// Waiting for group 4 shows that Next passed the Household page and saved its answers.
		shown(4);
		// the first rank goes into column ...0 (M20)
		assertEquals("A2", savedAnswer(respondent, "246810X12X10130"));
		assertEquals("A3", savedAnswer(respondent, "246810X12X10131"));
		assertEquals("", savedAnswer(respondent, "246810X12X10132"));
	}

	private View rankedCard(int position) {
		// Read from the current activity, so the card at that rank is found after the earlier
		// drags.
		return ((ViewGroup) survey.get().findViewById(R.id.box_ranking)).getChildAt(position);
	}

	@Test
	public void gridsWithHiddenZeroAndNoRepeatedHeadingsAreShown() throws Exception {
		// BRAND, TIMECOL and USE have hidden = 0 (shown) and repeat_headings = 0 (no repeated headings)
		ViewGroup page = open(4);
		// Each second row is found with its answer view, so the grids were built despite those
		// settings.
		assertTrue(findTagged(page, "246810X13X1015_SQ002") instanceof RadioGroup);
		assertTrue(findTagged(page, "246810X13X1016_SQ002") instanceof RadioGroup);
		assertTrue(page.findViewWithTag("246810X13X1017SQ002_99") instanceof CheckBox);
	}

	/**
	 * Native graphics measure text for real, so line counts and view heights reflect the wrapped
	 * labels.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void longRowLabelsWrapAndTheirRowsKeepLevel() throws Exception {
		// the second row of each grid has a label longer than the screen is wide
		ViewGroup page = open(4);
		// The second row's answer in each of the three grids.
		for (View answer : new View[] { findTagged(page, "246810X13X1015_SQ002"), findTagged(page, "246810X13X1016_SQ002"),
				page.findViewWithTag("246810X13X1017SQ002_1") }) {
			// Answer rows sit in a rows container inside a scroller, and the scroller's parent
			// holds the label column as its first child.
			View row = (View) answer.getParent();
			ViewGroup rows = (ViewGroup) row.getParent();
			View scroller = (View) rows.getParent();
			// The label at the same index as the row in its container belongs to that row.
			View label = ((ViewGroup) ((ViewGroup) scroller.getParent()).getChildAt(0)).getChildAt(rows.indexOfChild(row));
			assertTrue(((TextView) label).getLineCount() > 1);
			// Equal heights keep each answer row level with its wrapped label.
			assertEquals(label.getHeight(), row.getHeight());
			// The scroller still gets a width beside the wide label column.
			assertTrue(scroller.getWidth() > 0);
		}
	}

	@Test
	public void columnLeftOutByTheHelpEquationHasNoButtons() throws Exception {
		// TIMECOL's help leaves out its Coffee column (A2) once BRAND says coffee is never drunk
		ViewGroup page = open(4);
		click(page, "246810X13X1015_SQ001", "A1");
		// Coffee is answered with A3 (never), which makes TIMECOL's help equation drop its A2
		// column.
		click(page, "246810X13X1015_SQ002", "A3");
		// A2 is chosen for the morning row while that column is still shown.
		click(page, "246810X13X1016_SQ001", "A2");
		click(page, "246810X13X1016_SQ002", "A1");
		page.findViewWithTag("246810X13X1017SQ001_1").performClick();
		page.findViewWithTag("246810X13X1017SQ002_2").performClick();
		pressNext();
		shown(5);

		page = open(4);
		RadioGroup morning = findTagged(page, "246810X13X1016_SQ001");
		// The header row is the first child of the first child of the grid holding the morning
		// row.
		ViewGroup headers = (ViewGroup) ((ViewGroup) ((ViewGroup) morning.getParent().getParent()).getChildAt(0)).getChildAt(0);
		assertEquals(2, headers.getChildCount());
		assertEquals(2, morning.getChildCount());
		assertNull(morning.findViewWithTag("A2"));
		// The saved A2 has no button after reopening, so nothing is checked in the morning row.
		assertEquals(-1, morning.getCheckedRadioButtonId());
		assertTrue(((RadioButton) findTagged(page, "246810X13X1016_SQ002").findViewWithTag("A1")).isChecked());
	}

	private ViewGroup open(int group) throws Exception {
		// Tearing down the earlier activity keeps a single survey activity alive at a time.
		if (survey != null)
			survey.pause().stop().destroy();
		survey = SurveyInstall.openGroup(respondent, group);
		// Returns the question page of the opened group.
		return shown(group);
	}

	private ViewGroup shown(int group) throws Exception {
		// Hands the current activity to SurveyInstall to get the page of the given group.
		return SurveyInstall.householdGroupShown(survey.get(), group);
	}

	private static void click(ViewGroup page, String question, String code) {
		// The question's view is found by its tag, then the option within it by its code.
		findTagged(page, question).findViewWithTag(code).performClick();
	}

	/** A finger on the item, moved onto the target and lifted: the touch, then the drag events the window sends. */
	private void drag(View item, View target) {
		// Lets posted work on the main looper run before the touch starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long now = SystemClock.uptimeMillis();
		// A press at (1, 1) in the item's own coordinates, the touch the item's listeners look for
		// before a drag.
		item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// scrolled to where the target shows
		target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View root = survey.get().getWindow().getDecorView();
		int[] at = new int[2];
		// Window coordinates of the target, because the decor view routes drag events by window
		// position.
		target.getLocationInWindow(at);
		// Every event carries the item as local state, so the drop listener knows which view is
		// moving.
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(item).build());
		// The drop point is 2 px inside the target's bottom-right corner, so it falls within the
		// target's bounds.
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(item)
				.setX(at[0] + target.getWidth() - 2).setY(at[1] + target.getHeight() - 2).build());
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(item).build());
		// Runs what the drop posted to the main looper before the test looks at the views.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
