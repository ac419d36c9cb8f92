package com.brabevia.kmlib.kmwidget.ui;

import com.facebook.rebound.SpringLooper;

/**
 * A looping implementation that lets a developer manually control when the loop step is run.
 * A method is exposed to allow this loop to step. 
 */
public class SteppingLooper extends SpringLooper {
  
  private boolean mStarted;
  private long mLastTime;
  
  @Override
  public void start() {
    mStarted = true;
    mLastTime = 0;
  }
  
  /**
   * Step the SpringSystem forward by time. deltaTime must be in MS.
   */
  public boolean step(long deltaTime) {
    if (mSpringSystem == null || !mStarted) {
      return false;
    }
    // Time is counted from 0 again after each start(), so two steps of 16 pass 16, then 32, to
    // loop().
    long newTime = mLastTime + deltaTime;
    mSpringSystem.loop(newTime);
    mLastTime = newTime;
    return mSpringSystem.getIsIdle();
  }

  @Override
  public void stop() {
    mStarted = false;
  }
}
