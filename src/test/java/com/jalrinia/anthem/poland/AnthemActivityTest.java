/*
 * Robolectric tests that drive AnthemActivity through launch, clicks, menu items and its
 * lifecycle. They check the media player's state, which of the pause and play buttons is visible,
 * whether the animation runs, and the intents the activity starts. Before every test, launch makes
 * the shadow player report a 60-second clip, brings the activity up to resumed and drains the main
 * looper. Helpers read the player from the activity's field "mp" by reflection and the animation
 * from the image's background. Started intents are queued on the shadow activity, and each check
 * takes the next one in order.
 */
package com.jalrinia.anthem.poland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnthemActivityTest {

    /**
     * Kept beside the activity so tests can drive the lifecycle steps (pause, stop, destroy)
     * themselves.
     */
    private ActivityController<AnthemActivity> controller;
    private AnthemActivity activity;

    @Before
    public void launch() {
        // The host's part: Robolectric's MediaPlayer plays only media it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // setup() runs create, start, postCreate and resume and makes the window visible, so the
        // options menu and views exist before any test looks.
        controller = Robolectric.buildActivity(AnthemActivity.class).setup();
        activity = controller.get();
        // Runs what the main looper has queued at time zero, so the player has reached its started
        // state before any assertion.
        idle(0);
    }

    @Test
    public void launchPlaysTheAnthemOnALoopWithTheAnimation() {
        assertEquals(State.STARTED, player().getState());
        assertTrue(mediaPlayer().isLooping());
        // While playing, the pause button must show and the play button must be gone.
        assertShows(R.id.pause, R.id.play);
        assertTrue(animation().isRunning());
    }

    @Test
    public void pauseThenPlay() {
        click(R.id.pause);
        assertEquals(State.PAUSED, player().getState());
        assertShows(R.id.play, R.id.pause);
        assertFalse(animation().isRunning());

        click(R.id.play);
        assertEquals(State.STARTED, player().getState());
        assertShows(R.id.pause, R.id.play);
        assertTrue(animation().isRunning());
    }

    @Test
    public void stopRewindsAndShowsAFreshAnimation() {
        // The reference is held so the check after the stop can require a new drawable object, not
        // the old one merely stopped.
        AnimationDrawable before = animation();
        click(R.id.stop);
        assertRewound();
        assertShows(R.id.play, R.id.pause);
        ImageView image = activity.findViewById(R.id.imgEventAnimation);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotSame(before, animation());
        assertFalse(animation().isRunning());
    }

    @Test
    public void leavingTheScreenStopsTheAnthem() {
        // After 1.5 seconds of playback the position is about 1500 ms, so the later check for 0
        // proves a real rewind.
        idle(1500);
        controller.pause().stop();
        idle(0);
        assertRewound();
        controller.destroy();
        // END is the shadow state after release(), so destroy must free the player.
        assertEquals(State.END, player().getState());
    }

    @Test
    public void linkButtonOpensTheSite() {
        click(R.id.goToVubooo);
        // getNextStartedActivity removes the intent it returns, so each check sees only the next
        // launch.
        assertView(R.string.VUBOOO_URL, shadow().getNextStartedActivity());
    }

    @Test
    public void optionsMenuHasInviteRateContact() {
        Menu menu = shadow().getOptionsMenu();
        assertEquals(3, menu.size());
        int[] titles = {R.string.menu_invite, R.string.menu_rate, R.string.menu_contact};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), menu.getItem(i).getTitle().toString());
        }
    }

    @Test
    public void menuItemsStartTheirActivities() {
        Menu menu = shadow().getOptionsMenu();
        // clickMenuItem returns what the activity's item handler returned, so true means the item
        // was handled.
        assertTrue(shadow().clickMenuItem(menu.getItem(0).getItemId()));
        Intent chooser = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.invite_email_choose_title),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the actual send intent inside EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.invite_email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.invite_email_text), send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadow().clickMenuItem(menu.getItem(1).getItemId()));
        assertView(R.string.MARKET_URL, shadow().getNextStartedActivity());

        assertTrue(shadow().clickMenuItem(menu.getItem(2).getItemId()));
        assertView(R.string.MAIL, shadow().getNextStartedActivity());
    }

    @Test
    public void unknownMenuItemIsNotHandled() {
        // 99 matches none of the three menu ids, so the handler must return false and start
        // nothing.
        assertFalse(shadow().clickMenuItem(99));
        assertNull(shadow().getNextStartedActivity());
    }

    private void assertRewound() {
        // Prepared at position 0 means the anthem is back at its start and ready to play again.
        assertEquals(State.PREPARED, player().getState());
        assertEquals(0, mediaPlayer().getCurrentPosition());
    }

    private void assertView(int url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(activity.getString(url)), intent.getData());
    }

    private void assertShows(int shown, int gone) {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(gone).getVisibility());
    }

    private void click(int id) {
        // Some of the anthem plays first, so that a rewind shows.
        idle(1500);
        assertTrue(activity.findViewById(id).performClick());
        idle(0);
    }

    private void idle(long millis) {
        // idleFor moves the shadow clock forward and runs every task due by then; with 0 only the
        // tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AnimationDrawable animation() {
        // The cast throws ClassCastException if the image's background is not an
        // AnimationDrawable.
        return (AnimationDrawable) activity.findViewById(R.id.imgEventAnimation).getBackground();
    }

    private MediaPlayer mediaPlayer() {
        // The field is found by name at run time, so renaming "mp" breaks these tests only when
        // they run, not when they compile.
        return ReflectionHelpers.getField(activity, "mp");
    }

    private ShadowMediaPlayer player() {
        return shadowOf(mediaPlayer());
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }
}
