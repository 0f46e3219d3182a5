/*
 * Holds the string keys used in the QC history exchange with the server. SID and qccheckuser go
 * into the request. RESPID, RespondentName, InterviewerID, InterviewerName, qcrejection, qccheck
 * and qcdate are read from each history entry.
 */
package com.selraRen.ui.QC;

 public class QC {

     public static final String QC_check = "qccheck";
     /**
      * Also names the entry inside COUNTS whose Yes/No pair feeds the pie chart and its total.
      */
     public static final String QC_rejection = "qcrejection";
     public static final String QC_photo_sgq = "photosgq";
     public static final String QC_resp_photosgq = "resp_photosgq";
     public static final String QC_gps = "qcgps";
     public static final String QC_date = "qcdate";
     public static final String QC_checkuser = "qccheckuser";
     public static final String SUBMIT_DATE = "submitdate";
     public static final String SET = "SET";
     public static final String GET = "GET";
     public static final String DONE = "DONE";
     public static final String SID = "SID";
     public static final String RESPID = "RESPID";
     public static final String RESP_NAME = "RespondentName";
     public static final String INTER_ID = "InterviewerID";
     public static final String INTER_NAME = "InterviewerName";
     public static final String GPS = "GPS";
     public static final String TIME = "TIME";
     public static final String STATUS = "STATUS";

 }
