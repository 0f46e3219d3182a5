/*
 * Records microphone audio into a 3GPP file encoded as AMR-NB, using one MediaRecorder held in a
 * static field and shared by the whole process. Instances only carry the respondent and session
 * ids used to build file paths, and getInstance hands out a single shared instance.
 * startRecordManual builds and configures the recorder only while none exists and picks the output
 * file. It then either starts an open-ended recording or a timed one whose CountDownTimer calls
 * stopManualRecording when it runs out. stopManualRecording releases the recorder and clears both
 * flags, which re-enables the next start.
 */
package com.selraRen.audio_rec;

import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.selraRen._application.C_Lite_Application;
import com.selraRen.constant.Constants;
import com.selraRen.log.Log;

import java.io.File;
import java.io.IOException;

public class CustomAudioRecorder
{
	/**
	 * Null means no recording is set up; startRecordManual does nothing and returns null while
	 * this is non-null.
	 */
	public static MediaRecorder myAudioRecorder;

	/**
	 * Written only under the class lock in getInstance; volatile so getRunningInstance sees the
	 * latest assignment from another thread.
	 */
	private volatile static CustomAudioRecorder recorder;

	/**
	 * Assigned by TimerRecording and cancelled by Stop_recording_timer.
	 */
	static CountDownTimer audio_timer;

	public static boolean stopThread = false;
	/**
	 * Set for recordings started without a time limit; cleared in the finally block of
	 * stopManualRecording.
	 */
	public volatile static boolean isManualRecordingOn = false;
	/**
	 * Set for timed recordings; it also decides whether starting sends and stopping cancels the
	 * background notification.
	 */
	public volatile static boolean isAutoRecordingOn = false;
	String RESP_ID = "__";
	String S_ID = "__";
	/**
	 * Base folder with a trailing slash; getFileNameInManual appends audio_dir to it.
	 */
	String path = Constants.SD_CARD_AUDIO_Dir + "/";

	private String audio_dir;


	private CustomAudioRecorder(String resp_id, String sid)
	{
		RESP_ID = resp_id;
		// audio_dir repeats the respondent id and names both the subfolder and part of the file
		// name.
		audio_dir = RESP_ID;
		S_ID = sid;
	}

	/**
	 * A call with other ids than the current instance's builds a new instance for them; the
	 * recorder and flags are static, so a running recording carries on.
	 */
	public static CustomAudioRecorder getInstance(String resp_id, String sid)
	{
		synchronized (CustomAudioRecorder.class)
		{
			// Example: if the current ids are ("R1","S1"), a call with ("R1","S1") returns the
			// same object, and ("R1","S2") replaces it.
			if (recorder == null || !recorder.RESP_ID.equals(resp_id) || !recorder.S_ID.equals(sid))
			{
				recorder = new CustomAudioRecorder(resp_id, sid);
			}
		}
		return recorder;
	}

	/**
	 * Returns null until getInstance has been called once.
	 */
	public static CustomAudioRecorder getRunningInstance()
	{
		return recorder;
	}

	/*
	 * Starts recording into the given file (or a generated one); a positive time
	 * in seconds stops the recording automatically */
    public String startRecordManual(int time, String file)
    {
        // Stays null, and is returned as null, when a recorder already exists.
        String file_name = null;

        if (myAudioRecorder == null)
        {
            myAudioRecorder = new MediaRecorder();
            // Source, then format, then encoder must be set in this order, and before
            // setOutputFile and prepare, to follow the MediaRecorder state sequence.
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try
            {
	           	 	if(file==null)
		           	 {
		                file_name = getFileNameInManual();
		           	 }
	           	 	else
	           	 	{
	           	 		file_name = file;
	           	 	}

	                myAudioRecorder.setOutputFile(file_name);

	                // Example: time 30 takes the timed branch and records for 30000 ms; time 0 or
	                // any negative value records until stopManualRecording is called.
	                if (time <= 0)
	                {
	                    // Normal recording start
	                    isManualRecordingOn = true;
	                    startManualRecording();
	                }
	                else
		            {
	                    // scheduled recording with timer
	                    isAutoRecordingOn = true;
	                    TimerRecording(time);
	                }


            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return file_name;
    }


    /**
     * Both flags are already set by the caller, so a failed prepare or start goes through
     * stopManualRecording, which clears them and frees the recorder for another attempt.
     */
    private void startManualRecording()
    {
        showToastMessage("startManualRecording");
        try
        {
            myAudioRecorder.prepare();
            myAudioRecorder.start();
            if (isAutoRecordingOn)
            {
                C_Lite_Application.getInstance().sendNotification(
                        "Audio Recording in background.");
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            stopManualRecording();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            stopManualRecording();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stopManualRecording();
        }
    }

    public void stopManualRecording()
    {
        showToastMessage("stopManualRecording");
        if (myAudioRecorder != null)
        {
            try
            {
                // stop, reset and release must run in this order. Nulling the field lets the next
                // startRecordManual build a new recorder. If stop throws, the finally block
                // releases the recorder and nulls the field.
                myAudioRecorder.stop();
                myAudioRecorder.reset();
                myAudioRecorder.release();
                myAudioRecorder = null;
                // Still true at this point, because the flags are only cleared in the finally
                // block below.
                if (isAutoRecordingOn)
                {
                    C_Lite_Application.getInstance().CancelNotification();
                }

                Log.e(" Recording", " Stopped ");
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.getMessage();
            }
            finally
            {
                // Both flags are cleared and the recorder released whether or not stopping
                // succeeded.
                if (myAudioRecorder != null)
                {
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                }
                isManualRecordingOn = false;
                isAutoRecordingOn = false;
            }
        }
    }

    private String getFileNameInManual()
    {
        // mkdirs also creates missing parent folders; its result is not checked.
        File dir = new File(path + audio_dir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        // Example: with S_ID "S1", audio_dir "R1" and a clock value of 12345, this gives
        // <path>R1/S1_R1_12345.mp3.
        return dir + "/" + S_ID + "_" + audio_dir + "_" + System.currentTimeMillis() + ".mp3";
    }

    private void showToastMessage(String message)
    {
        // Concatenating with "" turns a null message into the text "null".
        Toast.makeText(C_Lite_Application.getInstance().getApplicationContext(), "" + message, Toast.LENGTH_SHORT)
                .show();
    }


    /**
     * Recording starts before the timer is built, so the length counts from the moment recording
     * starts.
     */
    private void TimerRecording(int length)
    {
        startManualRecording();
        Log.e("Auto Recording", " Running ");
        int interval = 5000;// 5secs

        // Example: length 60 gives a 60000 ms countdown that ticks every 5000 ms.
        audio_timer = new CountDownTimer(length * 1000, interval)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Logs the remaining time divided by 5000, so 20000 ms left logs 4.
                Log.e("Auto Recording", " onTick " + millisUntilFinished / interval + " Seconds remaining.");
            }

            @Override
            public void onFinish()
            {
                // Runs on expiry; if the recorder was already stopped, stopManualRecording finds
                // it null and does nothing.
                stopManualRecording();
            }
        };
        audio_timer.start();
    }

    /**
     * Cancelling the timer keeps its onFinish from later stopping a recording that started after
     * this one.
     */
    public void Stop_recording_timer()
    {
        stopManualRecording();
        audio_timer.cancel();
    }

}
