/*
 * Runs one quiz level as a sequence of three-choice questions, each with a countdown, and ends by
 * opening the score screen. onCreate wires the views and answer listeners and resets the level
 * held in QuizItalia.level; onResume starts the first question through setNextRequest.
 * setNextRequest fills the question and shuffled answers, then startTimerDomanda runs a background
 * countdown that posts through myHandler when time runs out. Both a tap and a timeout go through
 * ParameterSetAndControl, which scores the answer, updates the shared lives in QuizItaliaUser, and
 * either schedules the next question or closes the level. The answered list, blockNextRequest and
 * onPause are the state that keeps the timer thread, the animations and the lifecycle callbacks
 * from advancing the same question twice.
 */
package com.evrinix.quizitalia;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinix.Struct.Level;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;
import com.evrinix.utils.AsyncImageRetrieve;
import com.evrinix.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

public class ShowRequestActivity extends Activity {
	/**
	 * Number of 250 ms ticks since the current question started; written by the timer thread and
	 * read on the UI thread to draw the hourglass level.
	 */
	private int counter;
	/**
	 * Seconds allowed for the current question: Setup.answerTime, or twice that when a double-time
	 * credit is spent.
	 */
	private int timeForAnswer;
	
	/**
	 * Image downloads for the question and the three answer slots; each is cancelled before a new
	 * question loads and on every exit path so a late result does not land in a reused view.
	 */
	private AsyncImageRetrieve asyncImageRetrieveRequest = null;
	private AsyncImageRetrieve asyncImageRetrieveAnswer1 = null;
	private AsyncImageRetrieve asyncImageRetrieveAnswer2 = null;
	private AsyncImageRetrieve asyncImageRetrieveAnswer3 = null;
	
	private TextView textViewNumDomanda;
	private Thread timerDomanda;
	/**
	 * One flag per request in the level, indexed by nActualRequest; true once that question has
	 * been answered, which stops its timer loop and suppresses the timeout message.
	 */
	protected ArrayList<Boolean> answered = new ArrayList<Boolean>();
	
	/**
	 * Created in onCreate on the main thread, so the timeout message posted by the timer thread is
	 * handled on the UI thread.
	 */
	private Handler myHandler;
	/**
	 * Clip drawable of the hourglass bar; its level runs from 0 (empty) to 10000 (full) over the
	 * answer time.
	 */
	private ClipDrawable mImageDrawable;
	
	private TextView textViewCuoricino;
	private TextView textViewPreRequest;
	private TextView textViewRequest;
	private ImageView imageViewRequest;
	
	private TextView textViewAnswer1;
	private TextView textViewAnswer2;
	private TextView textViewAnswer3;
	
	private ImageView imageViewAnswer1;
	private ImageView imageViewAnswer2;
	private ImageView imageViewAnswer3;
	
	private View viewAdjustRisposte;
	/**
	 * Set while the activity is paused or destroyed so an expiring timer does not post a timeout;
	 * onResume clears it and restarts the flow if the timer has already ended.
	 */
	private Boolean onPause = false;
	private MediaPlayer audioBadAnswer = null;
	private MediaPlayer audioOkAnswer = null;
	private MediaPlayer audioNextRequest = null;
		
	/**
	 * Guards the six answer listeners so a second tap is ignored while ParameterSetAndControl
	 * handles the first.
	 */
	private boolean lockButton;
	/**
	 * True while the delay animation before the next question runs; setNextRequest does nothing
	 * while it is set, so an onResume in that window cannot skip ahead.
	 */
	private boolean blockNextRequest = false;
	/** Request codes for startActivityForResult, read back in onActivityResult. */
	protected static final int BUY_PACKAGE = 10000;
	protected static final int OPEN_SETTINGS = 10001;
	private Typeface typeface;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.request_layout); 
    	
    	// All three sounds are created once here and released in onDestroy; playback is gated on
    	// QuizItalia.audio each time.
    	audioBadAnswer = MediaPlayer.create(this, R.raw.bad_answer);
    	audioOkAnswer = MediaPlayer.create(this, R.raw.answer_ok);
    	audioNextRequest = MediaPlayer.create(this, R.raw.next_request);
    	audioBadAnswer.setVolume(1.0f, 1.0f);
    	audioOkAnswer.setVolume(1.0f, 1.0f);
    	audioNextRequest.setVolume(1.0f, 1.0f);
    	
    	ImageButton imageButtonOption = (ImageButton) findViewById (R.id.imageButtonOption);
    	imageButtonOption.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(ShowRequestActivity.this, ImpostazioniActivity.class);
				startActivityForResult(i, OPEN_SETTINGS);
			}
			
		});
    	
    	typeface = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");
    	
    	textViewPreRequest = (TextView) findViewById(R.id.textViewPreRequest);
    	textViewPreRequest.setTypeface(typeface);
    	textViewRequest = (TextView) findViewById(R.id.textViewRequest);
    	textViewRequest.setTypeface(typeface);
    	textViewAnswer1 = (TextView) findViewById(R.id.textViewAnswer1);
    	textViewAnswer1.setTypeface(typeface);
    	textViewAnswer2 = (TextView) findViewById(R.id.textViewAnswer2);
    	textViewAnswer2.setTypeface(typeface);
    	textViewAnswer3 = (TextView) findViewById(R.id.textViewAnswer3);
    	textViewAnswer3.setTypeface(typeface);
    	imageViewRequest = (ImageView) findViewById(R.id.imageViewRequest);
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
		// On screens with a density of 240 dpi and a Utils.screenSize below 425000, the question
		// image is forced to a fixed height of 110 px; setNextRequest applies the same test to
		// hide the spacer view.
		if (metrics.densityDpi==DisplayMetrics.DENSITY_HIGH && Utils.screenSize(this)<425000) {
    		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 110);
    		imageViewRequest.setLayoutParams(parms);
    	}
    	
    	imageViewAnswer1 = (ImageView) findViewById(R.id.imageViewAnswer1);
    	imageViewAnswer2 = (ImageView) findViewById(R.id.imageViewAnswer2);
    	imageViewAnswer3 = (ImageView) findViewById(R.id.imageViewAnswer3);
    	
    	textViewNumDomanda = (TextView) findViewById(R.id.textViewNumDomanda);
    	
    	// Only the "nextRequest" message is handled; it scores the timed-out question as choice 0,
    	// which matches none of the three slots, so no answer is highlighted. Like a tap, it counts
    	// only while the question is not locked, so a tap that came first is not scored again.
    	myHandler = new Handler() { 
			public void handleMessage(Message msg) { 
				if (msg.getData().getString("risposta").equals("nextRequest") && !lockButton) {
					lockButton = true;
					ParameterSetAndControl(0);
				}
			} 
		};
		
		ImageView imageViewClessidraTime = (ImageView) findViewById(R.id.imageViewClessidraTime);
		
		ImageView imageViewClessidra = (ImageView) findViewById(R.id.imageViewClessidra);
		imageViewClessidra.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		    	Intent i = new Intent(ShowRequestActivity.this, BuyDoubleTimeActivity.class);
		        startActivityForResult(i, BUY_PACKAGE);
		    }
			
		});
		
		// The hourglass drawable is assumed to be a ClipDrawable; the cast fails otherwise.
		mImageDrawable = (ClipDrawable) imageViewClessidraTime.getDrawable();
		mImageDrawable.setLevel(0);
		
		viewAdjustRisposte = (View) findViewById(R.id.viewAdjustRisposte);
		
		textViewCuoricino = (TextView) this.findViewById(R.id.textViewCuoricino);
		textViewCuoricino.setTypeface(typeface);
		// The counter shows free and bought lives together.
		textViewCuoricino.setText((QuizItaliaUser.lifes+QuizItaliaUser.lifes_buied)+"");
		textViewCuoricino.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(ShowRequestActivity.this, BuyInAppActivity.class);
		        startActivityForResult(i, BUY_PACKAGE);
			}
		});
    	
    	// With no level loaded the answer listeners are never set; onResume then shows the warning
    	// dialog and closes the activity.
    	if (QuizItalia.level!=null) {
			QuizItalia.level.numRightAnswer = 0;
			QuizItalia.level.setStatus(Level.Status.started);
	
			// Sized to the request count so answered.get and set by nActualRequest stay in range;
			// an index beyond the list would throw.
			for (int i=0;i<QuizItalia.level.getRequests().size();i++)
				answered.add(false);
			// Starts at -1 so the first setNextRequest increments it to 0.
			QuizItalia.level.nActualRequest = -1;
	    	// Text and image views for the same slot report the same choice number, since only one
	    	// of the pair is visible per question.
	    	textViewAnswer1.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!lockButton) {
						lockButton = true;
						ParameterSetAndControl(1);
					}
				}
			});
	    	textViewAnswer2.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!lockButton) {
						lockButton = true;
						ParameterSetAndControl(2);
					}
				}
			});
	    	textViewAnswer3.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!lockButton) {
						lockButton = true;
						ParameterSetAndControl(3);
					}
				}
			});
	    	
	    	imageViewAnswer1.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!lockButton) {
						lockButton = true;
						ParameterSetAndControl(1);
					}
				}
			});
	    	imageViewAnswer2.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!lockButton) {
						lockButton = true;
						ParameterSetAndControl(2);
					}
				}
			});
	    	imageViewAnswer3.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!lockButton) {
						lockButton = true;
						ParameterSetAndControl(3);
					}
				}
			});
    	}
    	
    	ManageSetupLayout ();
	}
    
    /**
     * Starts a question only when no timer thread exists or the previous one has ended, so
     * returning from another screen while a countdown runs resumes it instead of loading a new
     * question.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	onPause = false;
    	
    	if (QuizItalia.level!=null && QuizItalia.level.getRequests().size()>0) {
			if (timerDomanda!=null) {
		    	if (!timerDomanda.isAlive())
		    		setNextRequest();
		    }else
		    	setNextRequest();
		}else {
			// Reached when the level is null or has no requests; the only way out is the Ok
			// button, which closes the activity.
			new AlertDialog.Builder(this)
			.setTitle("Warning")
			.setMessage("No request retrieved. Reopen QuizItalia.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ShowRequestActivity.this.finish();
				}
			})
			.show();    	
		}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Stops the timer thread from posting a timeout while another screen is on top; the thread
    	// still runs until its loop ends.
    	onPause = true;
    }


    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Also set here so a timer still counting cannot post to a destroyed activity.
    	onPause = true;
    	audioBadAnswer.release();
    	audioOkAnswer.release();
    	audioNextRequest.release();
    }

    /**
     * After a purchase only a successful result refreshes the lives counter; returning from
     * settings always refreshes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case BUY_PACKAGE:
                if (resultCode == Activity.RESULT_OK) 
                	textViewCuoricino.setText((QuizItaliaUser.lifes+QuizItaliaUser.lifes_buied)+"");
                break;
            case OPEN_SETTINGS:
            	textViewCuoricino.setText((QuizItaliaUser.lifes+QuizItaliaUser.lifes_buied)+"");
                break;
        }
    }
    
    
    /**
     * Builds the settings menu from the shared QuizItalia.setupClosed flag so it keeps its open or
     * closed state across screens, then wires the toggle, exit, audio and info buttons.
     */
    public void ManageSetupLayout () {
    	final ImageView iamgeViewSetupOpen = (ImageView) findViewById(R.id.iamgeViewSetupOpen);
    	final ImageView imageViewOpenCircle = (ImageView) findViewById(R.id.imageViewOpenCircle);
        final ImageView imageViewExit = (ImageView) findViewById(R.id.imageViewExit);
        final ImageView imageViewAudio = (ImageView) findViewById(R.id.imageViewAudio);
        final ImageView imageViewInfo = (ImageView) findViewById(R.id.imageViewInfo);
        final RelativeLayout buttonSetup = (RelativeLayout) findViewById(R.id.buttonSetup);
        
        // The audio icon's selected state mirrors QuizItalia.audio and is the value the click
        // handler toggles.
        imageViewAudio.setSelected(QuizItalia.audio);
        
        // The initial state is applied without animation; alpha is set together with visibility so
        // the first toggle animates from the matching value.
        if (!QuizItalia.setupClosed) {
        	buttonSetup.setVisibility(View.VISIBLE);
        	imageViewOpenCircle.setVisibility(View.VISIBLE);
        	imageViewOpenCircle.setAlpha(1.0f);
        	imageViewExit.setVisibility(View.VISIBLE);
        	imageViewExit.setAlpha(1.0f);
        	imageViewAudio.setVisibility(View.VISIBLE);
        	imageViewAudio.setAlpha(1.0f);
        	imageViewInfo.setVisibility(View.VISIBLE);
        	imageViewInfo.setAlpha(1.0f);
        }else {
        	buttonSetup.setVisibility(View.GONE);
        	imageViewOpenCircle.setVisibility(View.GONE);
        	imageViewOpenCircle.setAlpha(0.0f);
        	imageViewExit.setAlpha(0.0f);
        	imageViewExit.setVisibility(View.GONE);
        	imageViewAudio.setAlpha(0.0f);
        	imageViewAudio.setVisibility(View.GONE);
        	imageViewInfo.setAlpha(0.0f);
        	imageViewInfo.setVisibility(View.GONE);
        }
        
        // Opening makes the views visible first and then fades them in; closing fades them out and
        // hides them only when the circle's fade ends, so the tap targets vanish after the
        // animation rather than before.
        iamgeViewSetupOpen.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (QuizItalia.setupClosed ) {
					QuizItalia.setupClosed = false;
					buttonSetup.setVisibility(View.VISIBLE);
		        	
					imageViewOpenCircle.setVisibility(View.VISIBLE);
					
					imageViewOpenCircle.animate().alpha(1.0f)
		             .setStartDelay(100)
		             .setDuration(300);
					
					imageViewExit.setVisibility(View.VISIBLE);
					imageViewAudio.setVisibility(View.VISIBLE);
					imageViewInfo.setVisibility(View.VISIBLE);
					
					imageViewExit.animate().alpha(1.0f)
		             .setStartDelay(300)
		             .setDuration(300);
					
					imageViewAudio.animate().alpha(1.0f)
		             .setStartDelay(300)
		             .setDuration(300);
					
					imageViewInfo.animate().alpha(1.0f)
		             .setStartDelay(300)
		             .setDuration(300);
				}else {
					QuizItalia.setupClosed=true;
					// The circle fades with a 300 ms delay while the icons fade after 100 ms, so
					// its end listener fires last, after every icon has faded.
					imageViewOpenCircle.animate().alpha(0.0f)
		             .setStartDelay(300)
		             .setDuration(300)
		             .setListener(new Animator.AnimatorListener () {
						public void onAnimationCancel(Animator animation) {	}
						public void onAnimationEnd(Animator animation) {
							// animate() returns the same animator for the view each time, so the
							// listener is removed here; otherwise a later opening animation would
							// run it again and hide the menu.
							imageViewOpenCircle.animate().setListener(null);
							buttonSetup.setVisibility(View.GONE);
				        	imageViewOpenCircle.setVisibility(View.GONE);
				        	imageViewExit.setVisibility(View.GONE);
				        	imageViewAudio.setVisibility(View.GONE);
				        	imageViewInfo.setVisibility(View.GONE);
						}
						public void onAnimationRepeat(Animator animation) {	}
						public void onAnimationStart(Animator animation) { }
		             });
		        	imageViewExit.animate().alpha(0.0f)
		             .setStartDelay(100)
		             .setDuration(300);
		        	imageViewAudio.animate().alpha(0.0f)
		             .setStartDelay(100)
		             .setDuration(300);
		        	imageViewInfo.animate().alpha(0.0f)
		             .setStartDelay(100)
		             .setDuration(300);
				}
			}
		});
        
        // Cancels any pending image downloads before closing the level.
        imageViewExit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (asyncImageRetrieveRequest!=null)
		    		asyncImageRetrieveRequest.cancel(true);
		    	if (asyncImageRetrieveAnswer1!=null)
		    		asyncImageRetrieveAnswer1.cancel(true);
		    	if (asyncImageRetrieveAnswer2!=null)
		    		asyncImageRetrieveAnswer2.cancel(true);
		    	if (asyncImageRetrieveAnswer3!=null)
		    		asyncImageRetrieveAnswer3.cancel(true);
				
				ShowRequestActivity.this.finish();
			}
		});
        
        imageViewAudio.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Flips the shared audio flag, read by every later sound in this activity.
				if (imageViewAudio.isSelected()) {
					QuizItalia.audio = false;
					imageViewAudio.setSelected(false);
				}else {
					QuizItalia.audio = true;
					imageViewAudio.setSelected(true);
				}
			}
		});
        
        imageViewInfo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent info = new Intent(ShowRequestActivity.this, RegulationsActivity.class);
				startActivity(info);
			}
		});
    }
    
	/**
	 * Scores a choice for the current question: numRisposta is the on-screen slot 1 to 3, or 0
	 * when time ran out, and the slot's tag maps it back to the request's own answer number.
	 * Afterwards it ends the level when lives reach zero or five answers are wrong, otherwise it
	 * schedules the next question.
	 */
	protected void ParameterSetAndControl(int numRisposta) {
		// Marking the question answered first makes its timer loop exit and keeps that thread from
		// posting a timeout for it.
		answered.set(QuizItalia.level.nActualRequest, true);
		// Clears the image borders of the three slots before the new result is drawn.
		imageViewAnswer1.setBackgroundResource(0);
		imageViewAnswer2.setBackgroundResource(0);
		imageViewAnswer3.setBackgroundResource(0);
		
		//Controllo se è corretta
		int risposta = 0;
		// Tags were set in setNextRequest; for example a shuffle of {3,1,2} gives slot 1 tag 3, so
		// tapping slot 1 checks answer 3.
		if (numRisposta==1)
			risposta = (Integer) textViewAnswer1.getTag();
		else if (numRisposta==2)
			risposta = (Integer) textViewAnswer2.getTag();
		else if (numRisposta==3)
			risposta = (Integer) textViewAnswer3.getTag();
		if (QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getIfChoosedIsCorrect(risposta))
        {
			if (QuizItalia.audio)
				audioOkAnswer.start();
        	QuizItalia.level.numRightAnswer++;
			// The colour goes on whichever view of the slot is showing: a background on the text
			// view, a border on the image view.
			if (numRisposta==1) {
				if (textViewAnswer1.getVisibility() == View.VISIBLE)
					textViewAnswer1.setBackgroundResource(R.drawable.sfondo_risposta_verde);
				else 
					imageViewAnswer1.setBackgroundResource(R.drawable.border_risposta_corretta);
			}else if (numRisposta==2) {
				if (textViewAnswer2.getVisibility() == View.VISIBLE)
					textViewAnswer2.setBackgroundResource(R.drawable.sfondo_risposta_verde);
				else 
					imageViewAnswer2.setBackgroundResource(R.drawable.border_risposta_corretta);
			}else if (numRisposta==3){
				if (textViewAnswer3.getVisibility() == View.VISIBLE)
					textViewAnswer3.setBackgroundResource(R.drawable.sfondo_risposta_verde);
				else 
					imageViewAnswer3.setBackgroundResource(R.drawable.border_risposta_corretta);
			}
        }else 
        {
        	// The bad-answer count is what ends the level at five and also stops a running timer
        	// loop.
        	QuizItalia.level.numBadAnswer++;
        	if (QuizItalia.audio)
        		audioBadAnswer.start();
        	if (numRisposta==1) {
        		if (textViewAnswer1.getVisibility() == View.VISIBLE)
        			textViewAnswer1.setBackgroundResource(R.drawable.sfondo_risposta_rosso);
				else 
					imageViewAnswer1.setBackgroundResource(R.drawable.border_risposta_errata);
        	}else if (numRisposta==2) {
        		if (textViewAnswer2.getVisibility() == View.VISIBLE)
        			textViewAnswer2.setBackgroundResource(R.drawable.sfondo_risposta_rosso);
        		else 
					imageViewAnswer2.setBackgroundResource(R.drawable.border_risposta_errata);
        	}else if (numRisposta==3) {
        		if (textViewAnswer3.getVisibility() == View.VISIBLE)
        			textViewAnswer3.setBackgroundResource(R.drawable.sfondo_risposta_rosso);
        		else 
					imageViewAnswer3.setBackgroundResource(R.drawable.border_risposta_errata);
        	}
        	// Free lives are spent before bought ones; with both at zero nothing is taken, and the
        	// check below ends the level.
        	if (QuizItaliaUser.lifes>0) {
        		QuizItaliaUser.lifes--;
        		// lostFreeLife is called only when timestampforNewLife still equals
        		// Long.MAX_VALUE.
        		if (QuizItalia.timestampforNewLife==Long.MAX_VALUE) {
            		QuizItalia app = (QuizItalia) getApplication();
                    app.lostFreeLife(this);
            	}
        	}else if (QuizItaliaUser.lifes_buied>0) 
        		QuizItaliaUser.lifes_buied--;
        	
        	// The new life counts are saved locally and then sent to the server on every wrong
        	// answer.
        	QuizItaliaUser.putIntoSharedPreferences(this);
        	QuizItaliaUser.sendHttpChangeLifesRequest();
        }
		
		// Checked before the bad-answer limit, so running out of lives goes straight to the score
		// screen with no dialog.
		if ((QuizItaliaUser.lifes+QuizItaliaUser.lifes_buied)<=0) {//Send score and finish
			QuizItalia.level.setStatus(Level.Status.finished);
			// Clamps both counters at zero before the score screen opens.
			QuizItaliaUser.lifes = 0;
			QuizItaliaUser.lifes_buied = 0;
			
			if (asyncImageRetrieveRequest!=null)
	    		asyncImageRetrieveRequest.cancel(true);
	    	if (asyncImageRetrieveAnswer1!=null)
	    		asyncImageRetrieveAnswer1.cancel(true);
	    	if (asyncImageRetrieveAnswer2!=null)
	    		asyncImageRetrieveAnswer2.cancel(true);
	    	if (asyncImageRetrieveAnswer3!=null)
	    		asyncImageRetrieveAnswer3.cancel(true);
			
			Intent i = new Intent(ShowRequestActivity.this, ShowMyScoreActivity.class);
			startActivity(i);
			ShowRequestActivity.this.finish();
		}else if (QuizItalia.level.numBadAnswer>=5) {
        	QuizItalia.level.setStatus(Level.Status.finished);
        	
            View dialoglayout = this.getLayoutInflater().inflate(R.layout.dialog_layout_lost_life, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialoglayout);
            final AlertDialog dialog = builder.create();
            dialog.show();
        	dialog.setCancelable(false);
            
            Button buttonLostLife = (Button) dialoglayout.findViewById(R.id.buttonLostLife);
            buttonLostLife.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View view) {
    				
    				if (asyncImageRetrieveRequest!=null)
    		    		asyncImageRetrieveRequest.cancel(true);
    		    	if (asyncImageRetrieveAnswer1!=null)
    		    		asyncImageRetrieveAnswer1.cancel(true);
    		    	if (asyncImageRetrieveAnswer2!=null)
    		    		asyncImageRetrieveAnswer2.cancel(true);
    		    	if (asyncImageRetrieveAnswer3!=null)
    		    		asyncImageRetrieveAnswer3.cancel(true);
    		    	
    		    	dialog.dismiss();
    		    	Intent i = new Intent(ShowRequestActivity.this, ShowMyScoreActivity.class);
    				startActivity(i);
    				ShowRequestActivity.this.finish();
    			}
    		});
		}else if ((QuizItalia.level.nActualRequest+1)<Setup.numRequestForLevel) {
			// The animation serves mainly as a 400 ms pause (100 ms delay plus 300 ms) so the
			// coloured result stays visible; its end listener loads the next question.
			textViewAnswer1.animate().alpha(1.0f)
	         .setStartDelay(100)
	         .setDuration(300)
	         .setListener(new Animator.AnimatorListener () {
					public void onAnimationCancel(Animator animation) { }
					public void onAnimationEnd(Animator animation) {
						// Cleared before the call, because setNextRequest does nothing while the
						// flag is set.
						blockNextRequest = false;
						setNextRequest();
					}
					public void onAnimationRepeat(Animator animation) {	}
					public void onAnimationStart(Animator animation) {
						blockNextRequest = true;
					}
	         });
			
		}else {
        	// Last question answered: close the level, stop downloads and show the score.
        	QuizItalia.level.setStatus(Level.Status.finished);
    		
    		if (asyncImageRetrieveRequest!=null)
        		asyncImageRetrieveRequest.cancel(true);
        	if (asyncImageRetrieveAnswer1!=null)
        		asyncImageRetrieveAnswer1.cancel(true);
        	if (asyncImageRetrieveAnswer2!=null)
        		asyncImageRetrieveAnswer2.cancel(true);
        	if (asyncImageRetrieveAnswer3!=null)
        		asyncImageRetrieveAnswer3.cancel(true);
			
			Intent i = new Intent(ShowRequestActivity.this, ShowMyScoreActivity.class);
			startActivity(i);
			ShowRequestActivity.this.finish();
        }
		// Runs on every path, including the ones that just called finish, so the counter always
		// reflects the new totals.
		textViewCuoricino.setText((QuizItaliaUser.lifes+QuizItaliaUser.lifes_buied)+"");
	}
	
	/**
	 * Loads the next request into the views, or closes the level after the last one. Each text,
	 * whether question or answer, is shown as an image when it starts with "http" or ends in jpg
	 * or png (case-insensitive), otherwise as HTML-stripped text; it ends by starting the
	 * countdown.
	 */
	protected void setNextRequest() {
		if (!blockNextRequest) {
			
			if (QuizItalia.audio)
				audioNextRequest.start();
			
			// Resets the colours left by the previous answer before new content is shown.
			imageViewAnswer1.setBackgroundResource(0);
			imageViewAnswer2.setBackgroundResource(0);
			imageViewAnswer3.setBackgroundResource(0);
			
			textViewAnswer1.setBackgroundResource(R.drawable.sfondo_risposta);
			textViewAnswer2.setBackgroundResource(R.drawable.sfondo_risposta);
			textViewAnswer3.setBackgroundResource(R.drawable.sfondo_risposta);
			
			// Cancels downloads for the previous question so they cannot fill views now showing
			// this one.
			if (asyncImageRetrieveRequest!=null)
	    		asyncImageRetrieveRequest.cancel(true);
	    	if (asyncImageRetrieveAnswer1!=null)
	    		asyncImageRetrieveAnswer1.cancel(true);
	    	if (asyncImageRetrieveAnswer2!=null)
	    		asyncImageRetrieveAnswer2.cancel(true);
	    	if (asyncImageRetrieveAnswer3!=null)
	    		asyncImageRetrieveAnswer3.cancel(true);
			
			// Image URLs are this prefix followed by the stored value, or the value alone when it
			// is a full address starting with "http"; the value's last path segment is passed as
			// the file name, so "x/y/pic.png" is stored as "pic.png" under QuizItalia.dirLavoro.
			String URLImageReq = QuizItalia.TARGET_URL + "images/med/";
			
			if ((QuizItalia.level.nActualRequest+1)<Setup.numRequestForLevel){
	    		QuizItalia.level.nActualRequest++;
	    		// Released only now, so the next question accepts taps and none during the pause.
	    		lockButton=false;
				
	    		// The counter is 1-based: index 0 shows "1/" plus the level size.
	    		textViewNumDomanda.setText((QuizItalia.level.nActualRequest+1)+"/"+Setup.numRequestForLevel);
	    		
	    		textViewPreRequest.setText(Html.fromHtml(QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getPreRequest()).toString());
				
	    		String requestTitle = QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getRequest();
	    		if (requestTitle.startsWith("http") || requestTitle.toLowerCase().endsWith("jpg") || requestTitle.toLowerCase().endsWith("png")) {
	    			imageViewRequest.setVisibility(View.VISIBLE);
	    			// An image question hides the spacer so the image and answers fit; a text
	    			// question shows it except on the small-screen case tested below.
	    			viewAdjustRisposte.setVisibility(View.GONE);
	    			textViewRequest.setVisibility(View.GONE);
		    		
		    		asyncImageRetrieveRequest = new AsyncImageRetrieve(null, imageViewRequest,QuizItalia.dirLavoro,true);
					asyncImageRetrieveRequest.execute(AsyncImageRetrieve.imageUrl(URLImageReq, requestTitle),requestTitle.split("/")[requestTitle.split("/").length-1]);
					
				}else {
					imageViewRequest.setVisibility(View.GONE);
					
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					if (metrics.densityDpi==DisplayMetrics.DENSITY_HIGH && Utils.screenSize(this)<425000) {
			    		viewAdjustRisposte.setVisibility(View.GONE);
			    	}else
			    		viewAdjustRisposte.setVisibility(View.VISIBLE);
					
					textViewRequest.setVisibility(View.VISIBLE);
					textViewRequest.setText(Html.fromHtml(QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getRequest()).toString());
				}
				
				//Invece di prendere il primo elemento corretto mettiamo la risposta corretta in maniera casuale 
				//tra le tre.
				int[] scramblingRisposte	=getScrambling();
				String requestAnswer1="";
				String requestAnswer2="";
				String requestAnswer3="";
				if (scramblingRisposte[0]==1) {
					requestAnswer1=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer1().getRisposta();
					textViewAnswer1.setTag(1);
				}else if (scramblingRisposte[0]==2) {
					requestAnswer1=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer2().getRisposta();
					textViewAnswer1.setTag(2);
				}else {
					requestAnswer1=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer3().getRisposta();
					textViewAnswer1.setTag(3);
				}
				if (scramblingRisposte[1]==1) {
					requestAnswer2=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer1().getRisposta();
					textViewAnswer2.setTag(1);
				}else if (scramblingRisposte[1]==2) {
					requestAnswer2=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer2().getRisposta();
					textViewAnswer2.setTag(2);
				}else {
					requestAnswer2=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer3().getRisposta();
					textViewAnswer2.setTag(3);
				}
				if (scramblingRisposte[2]==1) {
					requestAnswer3=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer1().getRisposta();
					textViewAnswer3.setTag(1);
				}else if (scramblingRisposte[2]==2) {
					requestAnswer3=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer2().getRisposta();
					textViewAnswer3.setTag(2);
				}else {
					requestAnswer3=QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest).getAnswer3().getRisposta();
					textViewAnswer3.setTag(3);
				}
				
				// Any image answer hides the spacer as well, even if the question was text.
				if (requestAnswer1.startsWith("http") || requestAnswer1.toLowerCase().endsWith("jpg") || requestAnswer1.toLowerCase().endsWith("png")) {
					imageViewAnswer1.setVisibility(View.VISIBLE);
					viewAdjustRisposte.setVisibility(View.GONE);
					textViewAnswer1.setVisibility(View.GONE);
					// in questo caso siamo in presenza di una immagine
			    	asyncImageRetrieveAnswer1 = new AsyncImageRetrieve(null, imageViewAnswer1,QuizItalia.dirLavoro,true);
					asyncImageRetrieveAnswer1.execute(AsyncImageRetrieve.imageUrl(URLImageReq, requestAnswer1),requestAnswer1.split("/")[requestAnswer1.split("/").length-1]);
				}else {
					imageViewAnswer1.setVisibility(View.GONE);
					textViewAnswer1.setVisibility(View.VISIBLE);
					textViewAnswer1.setText(Html.fromHtml(requestAnswer1).toString());
				}
				if (requestAnswer2.startsWith("http") || requestAnswer2.toLowerCase().endsWith("jpg") || requestAnswer2.toLowerCase().endsWith("png")) {
					// in questo caso siamo in presenza di una immagine
					textViewAnswer2.setVisibility(View.GONE);
					imageViewAnswer2.setVisibility(View.VISIBLE);
					asyncImageRetrieveAnswer2 = new AsyncImageRetrieve(null, imageViewAnswer2,QuizItalia.dirLavoro,true);
					asyncImageRetrieveAnswer2.execute(AsyncImageRetrieve.imageUrl(URLImageReq, requestAnswer2),requestAnswer2.split("/")[requestAnswer2.split("/").length-1]);
				}else {
					textViewAnswer2.setVisibility(View.VISIBLE);
					imageViewAnswer2.setVisibility(View.GONE);
					textViewAnswer2.setText(Html.fromHtml(requestAnswer2).toString());
				}
				if (requestAnswer3.startsWith("http") || requestAnswer3.toLowerCase().endsWith("jpg") || requestAnswer3.toLowerCase().endsWith("png")) {
					textViewAnswer3.setVisibility(View.GONE);
					imageViewAnswer3.setVisibility(View.VISIBLE);
					// in questo caso siamo in presenza di una immagine
					asyncImageRetrieveAnswer3 = new AsyncImageRetrieve(null, imageViewAnswer3,QuizItalia.dirLavoro,true);
					asyncImageRetrieveAnswer3.execute(AsyncImageRetrieve.imageUrl(URLImageReq, requestAnswer3),requestAnswer3.split("/")[requestAnswer3.split("/").length-1]);
				}else {
					imageViewAnswer3.setVisibility(View.GONE);
					textViewAnswer3.setVisibility(View.VISIBLE);
					textViewAnswer3.setText(Html.fromHtml(requestAnswer3).toString());
				}
				
				// Started last, after the content is in place, so the countdown covers only the
				// time the question is on screen.
				startTimerDomanda();
				
			}else{
	        	// Reached only if the index is already at the last question when this is called.
	        	QuizItalia.level.setStatus(Level.Status.finished);
	        	if (asyncImageRetrieveRequest!=null)
		    		asyncImageRetrieveRequest.cancel(true);
		    	if (asyncImageRetrieveAnswer1!=null)
		    		asyncImageRetrieveAnswer1.cancel(true);
		    	if (asyncImageRetrieveAnswer2!=null)
		    		asyncImageRetrieveAnswer2.cancel(true);
		    	if (asyncImageRetrieveAnswer3!=null)
		    		asyncImageRetrieveAnswer3.cancel(true);
	    		
				Intent i = new Intent(ShowRequestActivity.this, ShowMyScoreActivity.class);
				startActivity(i);
				ShowRequestActivity.this.finish();
	        }
		}
	}
	
	/**
	 * Picks one of the six orderings of 1, 2 and 3 uniformly: nextInt(6)+1 gives 1 to 6, and 1
	 * falls through the switch to keep {1,2,3}. For example num 5 returns {3,2,1}, putting answer
	 * 3 in the first slot.
	 */
	private int[] getScrambling() {
		Random random= new Random();
		  int num = random.nextInt(6)+1;
		  
		  int[] arNum1={1,2,3};
		  int[] arNum2={3,1,2};
		  int[] arNum3={2,3,1};  
		  int[] arNum4={1,3,2};
		  int[] arNum5={3,2,1};
		  int[] arNum6={2,1,3};  
		  switch (num) {
		  case 2: arNum1=arNum2;
				  break;
		  case 3: arNum1=arNum3;
				  break;
		  case 4: arNum1=arNum4;
				  break;
		  case 5: arNum1=arNum5;
				  break;					  
		  case 6: arNum1=arNum6;
				  break;
		  }	  
		  return arNum1;
	}

	/**
	 * Resets the hourglass, sets the time allowed, and starts a thread that fills the bar and, if
	 * no answer arrives, posts a timeout.
	 */
	private void startTimerDomanda() {
		
		mImageDrawable.setLevel(0);
        timeForAnswer=Setup.answerTime;
        
        // Each question started while double-time credits remain uses one credit, and the new
        // count is sent to the server.
        if (QuizItaliaUser.getAnswerDoubletime()>0) {
        	timeForAnswer=Setup.answerTime*2;
        	QuizItaliaUser.setAnswerDoubletime(QuizItaliaUser.getAnswerDoubletime()-1);
        	QuizItaliaUser.sendHttpChangeAnswersDoubleTimeRequest();
        }
        counter = 0;
        // Resets the flag because a question reached again must be able to time out.
        answered.set(QuizItalia.level.nActualRequest, false);        
        timerDomanda = new Thread(){
		    public void run(){
		    	// The index is captured at start, so this thread watches only its own question
		    	// even after nActualRequest moves on.
		    	int myReq = QuizItalia.level.nActualRequest;
		    	// Ticks every 250 ms, so timeForAnswer seconds give timeForAnswer*4 ticks
		        while ((!answered.get(myReq)&& QuizItalia.level.numBadAnswer<5) && (counter<(timeForAnswer*4))){
		            counter++;
		            ShowRequestActivity.this.runOnUiThread(new Runnable() {
	            		public void run() {
	            			// Integer arithmetic maps ticks onto the 0 to 10000 clip range: with
	            			// 10 seconds, tick 20 gives 20*10000/10/4 = 5000, half full, and tick
	            			// 40 gives 10000.
	            			double perc = counter*10000/timeForAnswer/4;
	            			mImageDrawable.setLevel((int)perc);
	            		}
	            	});
		            try {
						Thread.sleep(250);
					} catch (InterruptedException e) {}
		        }
		        // A question answered during the last tick, or time running out while paused,
		        // posts nothing; onResume then sees the dead thread and moves on.
		        if (!answered.get(myReq) && !onPause)
		        	showMessageOnOutput("nextRequest");
		    }
		};
		timerDomanda.start();
		
	}
	
	/**
	 * Hands a string to myHandler so the timer thread's result is acted on by the UI thread; the
	 * handler reads it under the key "risposta".
	 */
	private void showMessageOnOutput(String message) {
		Message messageToSend = myHandler.obtainMessage(); 
		Bundle b = new Bundle(); 
		b.putString("risposta",message); 
		messageToSend.setData(b); 
		myHandler.sendMessage(messageToSend);
	}
}
