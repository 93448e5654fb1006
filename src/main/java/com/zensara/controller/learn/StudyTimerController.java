/*
 * Keeps a study clock on the main thread. A Handler-posted ticker updates an attached TextView
 * once per second with the total elapsed time, and it stops itself after the idle timeout passes
 * without activity. Elapsed time is mEscapeTime, which holds the closed run periods, plus the
 * current run since mStartTime. pressTimer records the seconds between answers, which
 * getLearnSeconds sums. active restarts a stopped ticker and backdates the last press.
 */
package com.zensara.controller.learn;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Vector;

public class StudyTimerController {
    private Handler mHandler;
    private Runnable mTicker;

    private long mStartTime;
    private long mLastPressTime;
    private long mLastActiveTime;
    private long mEscapeTime;

    private Vector<Integer> mLearnTimes;
    /**
     * Idle seconds after which the ticker stops; a value of 0 or less disables idle stopping,
     * pause and resume.
     */
    private int m_idelTimeout;

    private TextView mTextView = null;
    private boolean mTickerStopped;
    /**
     * Consecutive idle restarts since the last start or press; it scales how far active backdates
     * mLastPressTime.
     */
    private int mIdleCount;

    public StudyTimerController(int idleTimeout) {
        m_idelTimeout = 30;
        m_idelTimeout = idleTimeout;
        mLearnTimes = new Vector<Integer>();
        reset();
        // reset leaves the ticker stopped, so init's first run does nothing until start or active
        // posts it again.
        init();
    }

    public void attachTextView(TextView tv) {
        mTextView = tv;
    }

    public void dettachTextView() {
        mTextView = null;
    }

    private void init() {
        mHandler = new Handler();

        mTicker = new Runnable() {
            public void run() {
                if(!mTickerStopped) {
                    long now = SystemClock.uptimeMillis();
                    int seconds = (int) ((mEscapeTime + now - mStartTime) / 1000);
                    String str = formatTime(seconds);
                    if (mTextView != null)
                        mTextView.setText(str);

                    int curSecond = (int) ((now - mLastActiveTime) / 1000);
                    // Inactivity for at least the timeout stops the clock and ends the
                    // rescheduling.
                    if (m_idelTimeout > 0 && curSecond >= m_idelTimeout) {
                        stop();
                    } else {
                        // Schedules the next run on the next whole second of uptime; for example,
                        // now 12345 ms gives 13000.
                        long next = now + (1000 - now % 1000);
                        mHandler.postAtTime(mTicker, next);
                    }
                }
            }
        };
        mTicker.run();
    }

    public void reset() {
        mTickerStopped = true;
        mStartTime = 0;
        mEscapeTime = 0;
        mLastPressTime = 0;
        mIdleCount = 0;
        mLastActiveTime = 0;
        mLearnTimes.clear();
    }

    public void start() {
        mLastActiveTime  = SystemClock.uptimeMillis();
        mLastPressTime = mLastActiveTime;
        mIdleCount = 0;
        if(mStartTime == 0)
            mStartTime = mLastPressTime;
        // Posts only while stopped, so repeated starts do not queue a second ticker.
        if(mTickerStopped) {
            mTickerStopped = false;
            mHandler.post(mTicker);
        }
    }

    public void resume() {
        // Restarts only when idle stopping is enabled and some time has already accumulated.
        if (m_idelTimeout > 0 && mEscapeTime > 0) {
            start();
        }
    }

    public void pause() {
        if(m_idelTimeout > 0) {
            stop();
        }
    }

    public void stop() {
        mTickerStopped = true;
        // Adds the current run to mEscapeTime only while a run is open, so a second stop adds
        // nothing.
        if(mStartTime > 0) {
            mEscapeTime += SystemClock.uptimeMillis() - mStartTime;
            mStartTime = 0;
            mLastPressTime = 0;
            mLastActiveTime = 0;
        }
    }

    public int getLearnSeconds() {
        int seconds = 0;
        for(int i=0; i<mLearnTimes.size(); i++ ) {
            seconds += mLearnTimes.elementAt(i).intValue();
        }
        return seconds;
    }

    /**
     * Formats as HH:MM:SS with uncapped hours; for example, 3725 gives 01:02:05.
     */
    public String formatTime(int seconds) {
        String str = "";
        int hour = seconds / 3600;
        int minute = (seconds % 3600) / 60;
        int second = seconds % 60;
        if(hour < 10)
            str += "0" + hour;
        else
            str += hour;

        if(minute < 10)
            str += ":0" + minute;
        else
            str += ":" + minute;

        if(second < 10)
            str += ":0" + second;
        else
            str += ":" + second;
        return str;
    }
    
    public int pressTimer() {
        long now = SystemClock.uptimeMillis();
        
        // get learn seconds
        int curSecond = (int) ((now - mLastPressTime) / 1000);
        mLastPressTime = now;
        mIdleCount = 0;
        if(curSecond > 0)      // no add 0 second information.
            mLearnTimes.add(curSecond);
        
        return curSecond;
    }
    
    public void active() {
        mLastActiveTime= SystemClock.uptimeMillis();
        if(mTickerStopped) {
            mIdleCount++;
            // Backdates the last press by the timeout times the idle count, so the next press
            // counts those idle seconds. For example, with timeout 30 after one idle stop, a press
            // 5 s later records 35.
            mLastPressTime = mLastActiveTime - m_idelTimeout*mIdleCount*1000;
            // A new run starts now, so the time spent stopped is not added to the displayed clock.
            mStartTime = mLastActiveTime;
            mTickerStopped = false;
            mHandler.post(mTicker);
        }
    }
}
