package com.selraRen.beans;

/**
 * One sub-question: an array row or column, or a multiple-choice option (a row of subquestions_<sid>).
 * It has the same columns as a question.
 */
public class SubQuestionsBean extends Question_Bean {
}
