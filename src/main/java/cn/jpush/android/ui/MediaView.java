/*
 * Wraps one full-screen VideoView; the holding flag is set by play and cleared by exitFullScreen
 * and stop, and resume only restarts playback while that flag is set.
 */
package cn.jpush.android.ui;

import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.VideoView;

import cn.jpush.android.data.RichPushMessage;

/** The full-screen media view of a rich message. */
final class MediaView extends FrameLayout {
    private final VideoView video;
    /**
     * True from play until exitFullScreen or stop; holdsScreen reports it so that back can leave
     * full screen first.
     */
    private boolean holding = false;

    MediaView(PushActivity activity, RichPushMessage message) {
        super(activity);
        video = new VideoView(activity);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Plays the media at the path or address. */
    void play(String path) {
        video.setVideoURI(Uri.parse(path));
        video.start();
        holding = true;
    }

    /** Whether it holds the screen, so that back returns from it. */
    boolean holdsScreen() {
        return holding;
    }

    /** Returns from full screen. */
    void exitFullScreen() {
        video.pause();
        holding = false;
        setVisibility(GONE);
    }

    void resume() {
        // Skipped after exitFullScreen or stop, so a video that was left does not start again when
        // the activity comes back.
        if (holding) {
            video.resume();
        }
    }

    void pause() {
        video.pause();
    }

    void stop() {
        video.stopPlayback();
        holding = false;
    }
}
