/*
 * Plays a looping anthem with a frame animation as soon as the screen opens, and offers play,
 * pause and stop buttons plus a button and menu items that open URLs or a share chooser. The
 * player and the animation view are created once in onCreate and shared by every button handler
 * and lifecycle callback. Play and pause toggle which of the two buttons is visible, while stop
 * rewinds the track and swaps in a fresh animation background. Leaving the screen stops playback,
 * and destroying it releases the player.
 */
package com.jalrinia.anthem.poland;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.everbadge.connect.Everbadge;

import java.io.IOException;

public class AnthemActivity extends Activity {
    
    /**
     * Created once in initMediaPlayer and released in onDestroy, so no handler may use it after
     * onDestroy.
     */
    private MediaPlayer mp;
    
    /**
     * Assigned only inside the runnable posted by startAnimation, so it holds the drawable from
     * the latest started run.
     */
    private AnimationDrawable anim;

    private ImageView imgEventAnimation;
    
    private Button btnPlay;
    private Button btnPause;
    private Button btnStop;
    private Button btnGoToVubooo;
    
    private Intent browserIntent;
    
    /**
     * The IDs follow from Menu.NONE (0), so INVITE is 0, RATE is 1 and CONTACT is 2, keeping each
     * ID distinct for the switch in onOptionsItemSelected.
     */
    private static final int INVITE = Menu.NONE;
    private static final int RATE = INVITE + 1;
    private static final int CONTACT = RATE + 1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must run before initMediaPlayer, because that method resets and starts the animation on
        // imgEventAnimation.
        initAnimation();
        initMediaPlayer();
        initButtons();
        initBrowserIntent();
        initEverbadge();
    }
    
    @Override
    protected void onStop() {
    	// Stopping here leaves the player rewound and prepared, and the play button shown, when
    	// the user comes back.
    	try {
			stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// Frees the player's native resources; the field still points to the released player
    	// afterwards.
    	mp.release();
        super.onDestroy();
    }
    
    public void clickHandler(View v){}
    
    private void resetAnimation(){
    	imgEventAnimation.clearAnimation();
    	imgEventAnimation.setVisibility(View.VISIBLE);
		// Setting the background again gives the view a fresh animation drawable, ready for the
		// next startAnimation call.
		imgEventAnimation.setBackgroundResource(R.drawable.anim_goal_happy);
    }

	private void startAnimation() {
		// The background is read and started inside a posted runnable, so the drawable is fetched
		// only when the view's message queue runs it.
		imgEventAnimation.post(new Runnable() {

			@Override
			public void run() {
				anim = (AnimationDrawable) imgEventAnimation.getBackground();
				anim.start();
				
			}
		});

	}

	private void stopAnimation() {
		anim.stop();
	}

	private void hideAnimation() {
		// Skipped if the view is already gone, so a second call does nothing.
		if (imgEventAnimation.getVisibility() != View.GONE) {
			final AnimationDrawable bg = (AnimationDrawable) imgEventAnimation
					.getBackground();
			if (bg != null) {
				bg.stop();

				int count = bg.getNumberOfFrames();

				for (int i = 0; i < count; i++) {
					// Clearing each frame's callback and the drawable's own callback cuts the
					// links from the frames back to the view before the background is dropped.
					bg.getFrame(i).setCallback(null);
				}

				bg.setCallback(null);
			}

			imgEventAnimation.clearAnimation();
			imgEventAnimation.setVisibility(View.GONE);
			// The view is left without a background and gone until resetAnimation sets both again.
			imgEventAnimation.setBackgroundDrawable(null);

		}
	}
    
    private void initMediaPlayer(){
    	if(mp == null){
    		mp = MediaPlayer.create(this, R.raw.anthem);
            // Playback starts at once and loops until paused or stopped, and the animation starts
            // with it.
            mp.setLooping(true);
            mp.start();
            resetAnimation();
            startAnimation();
    	}
    }
    
    private void initButtons(){
    	// Each null check binds a button and its listener only once, so calling this again adds no
    	// second listener.
    	if(btnPlay == null){
    		btnPlay = (Button)findViewById(R.id.play);
    		btnPlay.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				play();
    			}
    		});
    	}
    	
    	if(btnPause == null){
    		btnPause = (Button)findViewById(R.id.pause);
    		btnPause.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				pause();
    			}
    		});
    	}
    	
    	if(btnStop == null){
    		btnStop = (Button)findViewById(R.id.stop);
    		btnStop.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				try {
    					stop();
    				} catch (IllegalStateException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
						e.printStackTrace();
					}
    			}
    		});
    	}
    	
    	if(btnGoToVubooo == null){
    		btnGoToVubooo = (Button)findViewById(R.id.goToVubooo);
    		btnGoToVubooo.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				startActivity(browserIntent);
    			}
    		});
    	}
    	
    }
    
    private void stop() throws IllegalStateException, IOException{
    	// A stopped MediaPlayer must be prepared again before start can be called, so prepare
    	// follows stop and seekTo rewinds to the beginning; prepare may throw IOException.
    	mp.stop();
        mp.prepare();
        mp.seekTo(0);
        btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
        hideAnimation();
        // Hiding first clears the old drawable's callbacks, then resetAnimation makes the view
        // visible again with a new background.
        resetAnimation();
    }
    
    private void play(){
    	mp.start();
    	btnPlay.setVisibility(View.GONE);
        btnPause.setVisibility(View.VISIBLE);
        // Plays from where pause left off or from the start after stop, and restarts the animation
        // from the current background.
        startAnimation();
    }
    
    private void pause(){
    	mp.pause();
    	btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
        stopAnimation();
    }
    
    private void initBrowserIntent(){
    	// Built once from a string resource and reused by the button's click handler for each
    	// ACTION_VIEW launch.
    	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getApplicationContext().getString(R.string.VUBOOO_URL)));
    }
    
    private void initAnimation(){
    	imgEventAnimation = (ImageView) findViewById(R.id.imgEventAnimation);
    }
    
    /**
     * *****
     * MENU
     * *****
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// All three items share order 10, so the order value does not decide which of them appears
    	// first.
    	menu.add(Menu.NONE, INVITE, 10, R.string.menu_invite).setIcon(android.R.drawable.ic_menu_share);
    	menu.add(Menu.NONE, RATE, 10, R.string.menu_rate).setIcon(android.R.drawable.ic_menu_sort_by_size);
    	menu.add(Menu.NONE, CONTACT, 10, R.string.menu_contact).setIcon(android.R.drawable.ic_menu_send);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three known items and is replaced by the superclass result for any
        // other ID.
        boolean result = true;
        Resources r = getResources();
        switch (item.getItemId()) {
        	case INVITE: {
        		Intent sendIntent = new Intent(Intent.ACTION_SEND);        
        		sendIntent.setType("plain/text");
        		sendIntent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.invite_email_subject));
        		sendIntent.putExtra(Intent.EXTRA_TEXT, r.getString(R.string.invite_email_text));
        		startActivity(Intent.createChooser(sendIntent, r.getString(R.string.invite_email_choose_title)));
                break;
            }
            case CONTACT: {
        		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getApplicationContext().getString(R.string.MAIL)));
        		startActivity(i);
                break;
            }
            case RATE: {
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getApplicationContext().getString(R.string.MARKET_URL)));
        		startActivity(i);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    private void initEverbadge(){
    	new Everbadge();
    }
}
