/*
 * Keeps a small floating text window over other apps that shows the top activity's name, and
 * optionally its added fragments, refreshed on a timer. A main-thread Handler schedules refresh.
 * Refresh runs the root `dumpsys activity top` on a new thread, parses the lines and posts the
 * text back to the main thread, where the next run is scheduled after interval ms. While it runs,
 * the local broadcast receiver and the touch listener change the interval, the text size and
 * dragging. The loop ends in onDestroy, which removes the pending run and nulls textView, so a
 * result still in flight is dropped.
 */
package cn.wq.myandroidtoolspro.recyclerview.fragment.current;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppUtils;

/**
 * An overlay window with the current top activity, and its fragments when "current_fragment_show"
 * is on, read from `dumpsys activity top` through the root shell every "current_fragment_interval"
 * ms. WatchingServiceSettings changes the interval, the text size and dragging by local broadcasts.
 */
public class FragmentWatchingService extends Service {
    /**
     * Set true once the window is added and the receiver registered, and false again in onDestroy;
     * being static, it can be read without a service instance.
     */
    public static boolean isRunning;
    /**
     * Group 1 is the token after "ACTIVITY " up to the next whitespace; the anchor lets it match
     * at the start of a trimmed line or after a space.
     */
    private static final Pattern ACTIVITY = Pattern.compile("(?:^|\\s)ACTIVITY (\\S+)");

    /**
     * Bound to the main looper, so text posted from the worker thread is applied to the view on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private TextView textView;
    private int interval;
    private boolean showFragments, move;
    private float touchX, touchY;

    /**
     * Each run starts a new thread because the root shell call blocks. The next run is scheduled
     * only after the text arrives, so runs are spaced by interval plus the command's own time.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    final String text = parse(AppUtils.readRootCommandOutput("dumpsys activity top"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // textView is null once onDestroy has run, so a late result neither
                            // touches the removed view nor restarts the loop.
                            if (textView != null) {
                                textView.setText(text);
                                // Removing first leaves a single pending run, even if the receiver
                                // already scheduled one.
                                handler.removeCallbacks(refresh);
                                handler.postDelayed(refresh, interval);
                            }
                        }
                    });
                }
            }.start();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_FRAGMENT_TIME":
                    // Keeps the current interval when the extra is missing. The pending run is
                    // replaced so the new delay applies now rather than after the old one.
                    interval = intent.getIntExtra("num", interval);
                    handler.removeCallbacks(refresh);
                    handler.postDelayed(refresh, interval);
                    break;
                case "ACTION_ACTIVITY_TEXTSIZE":
                    // Falls back to 14, the same default onCreate reads; the value is taken as sp.
                    textView.setTextSize(intent.getIntExtra("textsize", 14));
                    break;
                case "ACTION_ACTIVITY_MOVE":
                    // Only the touch listener reads this, so the change applies from the next
                    // touch.
                    move = intent.getBooleanExtra("enable", true);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are a 1500 ms refresh, fragments hidden and dragging on.
        interval = prefs.getInt("current_fragment_interval", 1500);
        showFragments = prefs.getBoolean("current_fragment_show", false);
        move = prefs.getBoolean("current_move", true);

        textView = new TextView(this);
        textView.setTextSize(prefs.getInt("current_activity_textsize", 14));
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0x99000000);
        textView.setPadding(8, 8, 8, 8);
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false when dragging is off leaves the touch unconsumed.
                if (!move) {
                    return false;
                }
                // Moves the window by how far the finger went since the last event. With touchX at
                // 100 and a move to raw x 130, params.x grows by 30.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    params.x += (int) (event.getRawX() - touchX);
                    params.y += (int) (event.getRawY() - touchY);
                    windowManager.updateViewLayout(textView, params);
                }
                // Stored on every event, ACTION_DOWN included, so the first move is measured from
                // where the finger landed.
                touchX = event.getRawX();
                touchY = event.getRawY();
                return true;
            }
        });
        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for overlays; older releases
        // take TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going to the window below.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Anchoring at top-start makes params.x and params.y offsets from the top-left corner,
        // which the drag arithmetic relies on.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(textView, params);

        IntentFilter filter = new IntentFilter("ACTION_FRAGMENT_TIME");
        filter.addAction("ACTION_ACTIVITY_TEXTSIZE");
        filter.addAction("ACTION_ACTIVITY_MOVE");
        // Local registration means only broadcasts sent inside this app through
        // LocalBroadcastManager reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        isRunning = true;
        // Starts the loop; refresh schedules every later run itself.
        handler.post(refresh);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Cancels only the queued run. A thread that is already running still posts, and the null
        // textView set below stops it there.
        handler.removeCallbacks(refresh);
        windowManager.removeView(textView);
        textView = null;
        super.onDestroy();
    }

    /**
     * The last ACTIVITY of the dump, and the fragments listed under "Added Fragments:" after it.
     */
    private String parse(List<String> lines) {
        // A null result from the root command gives empty text.
        if (lines == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        boolean added = false;
        for (String line : lines) {
            String trimmed = line.trim();
            Matcher activity = ACTIVITY.matcher(trimmed);
            if (activity.find()) {
                // Each ACTIVITY line clears what was collected, so only the last activity in the
                // dump and its fragments remain.
                text.setLength(0);
                text.append(activity.group(1));
            } else if (trimmed.equals("Added Fragments:")) {
                // The continue skips the check below, which would otherwise reset added on this
                // header line.
                added = true;
                continue;
            }
            // Inside a fragment list, entries start with # and contain a '{'; the first other line
            // ends the list. The entry "#0: MainFragment{1a2b}" yields the text between the first
            // space and the '{', which is "MainFragment".
            if (added && trimmed.startsWith("#") && trimmed.indexOf('{') > 0) {
                if (showFragments) {
                    text.append('\n').append(trimmed.substring(trimmed.indexOf(' ') + 1, trimmed.indexOf('{')));
                }
            } else {
                added = false;
            }
        }
        return text.toString();
    }
}
