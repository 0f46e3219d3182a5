package com.selraRen.tasks;

import android.content.Context;

import com.selraRen.SurveyInstall;
import com.selraRen.beans.Question_Bean;
import com.selraRen.database.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19: RelevanceResolver on the installed survey 246810, with answers stored for the current respondent (pref RESPID). */
@RunWith(RobolectricTestRunner.class)
public class RelevanceResolverTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private DatabaseHandler db;

	@Before
	public void installAndStartRespondent() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install("246810");
		db = DatabaseHandler.getinstance(app, "246810");
		// as OTP_Validation_Activity / AboutSurveyActivity start a respondent
		app.getSharedPreferences("com.selraren", 0).edit().putString("RESPID", "1700000000000").commit();
		db.InitAnswerTable("246810", "1700000000000");
	}

	@Test
	public void relevanceOfTheSurveyFollowsStoredAnswers() {
		// TERMMSG: AGE.NAOK < 18, FAMILY: AGEGRP.NAOK == 2
		answer("AGE", "15");
		answer("AGEGRP", "1");
		assertTrue(shown("TERMMSG"));
		assertFalse(shown("FAMILY"));

		answer("AGE", "42");
		answer("AGEGRP", "2");
		assertFalse(shown("TERMMSG"));
		assertTrue(shown("FAMILY"));
	}

	@Test
	public void equationOfTheSurveyComputesFromStoredAnswers() {
		String equation = db.GetQuestionByTittle("AGECALC").getQuestion(); // {AGEGRP=if(AGE.NAOK >= 18, 2, 1)}
		answer("AGE", "18");
		assertEquals("2", resolver("AGECALC").solve_with_answers(equation).get("AGEGRP"));
		answer("AGE", "17");
		assertEquals("1", resolver("AGECALC").solve_with_answers(equation).get("AGEGRP"));
	}

	@Test
	public void gridCellComparedWithYFollowsItsStoredAnswer() {
		// USE is the ":" grid; a box left unticked is saved as ""
		db.InsertAnswer("246810", "246810X13X1017SQ001_1", "", "1700000000000");
		assertFalse(resolver("USE").ques_solve("USE_SQ001_1.NAOK == \"Y\""));
		db.InsertAnswer("246810", "246810X13X1017SQ001_1", "1", "1700000000000");
		assertTrue(resolver("USE").ques_solve("USE_SQ001_1.NAOK == \"Y\""));
	}

	@Test
	public void eachBlockIsEvaluatedOnItsOwn() {
		assertEquals("(AGE.NAOK == null ) or (AGEGRP.NAOK == null )",
				resolver("AGE").getSImplePiping("is_empty(AGE.NAOK) or is_empty(AGEGRP.NAOK)"));
		// the second block does not evaluate: it takes no value of the first
		assertEquals("", resolver("AGECALC").getAnswer("{A=if(1 == 1, 5, 6)} {B=if(1 ==, 7, 8)}").get("B"));
		assertEquals("No", resolver("AGECALC").getPipingAnswer("{if(1 == 1,Yes,No)} {if(1 ==,Yes,No)}").get("{if(1 ==,Yes,No)}"));
	}

	/** Stores an answer in the question's SGQ column, as the answer views and equations do. */
	private void answer(String title, String value) {
		Question_Bean q = db.GetQuestionByTittle(title);
		db.InsertAnswer(q, value, "1700000000000");
	}

	/** The visibility of a question, decided as the question views decide it. */
	private boolean shown(String title) {
		Question_Bean q = db.GetQuestionByTittle(title);
		return resolver(title).ques_solve(q.getRelevance());
	}

	private RelevanceResolver resolver(String title) {
		Question_Bean q = db.GetQuestionByTittle(title);
		return new RelevanceResolver(app, q, db.GetSubQuestions(q.getQid(), "en"), null);
	}
}
