/*
 * Draws the game board on a SurfaceView from a background thread and passes touch gestures to the
 * GemBoard renderer. init creates the renderer and registers the surface callbacks. surfaceCreated
 * starts the render thread, surfaceChanged sizes the board to the area left of the right panel,
 * and surfaceDestroyed stops and joins the thread. The render loop draws a frame when the board is
 * animating or a redraw is flagged, and otherwise sleeps on lock for up to two seconds. Touch and
 * scroll handlers wake the thread through the same lock.
 */
package com.sylelor.gemmover;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sylelor.gemmover.board.GemBoard;
import com.sylelor.gemmover.data.Callback;

public class BoardSurfaceView extends SurfaceView implements
				GestureDetector.OnGestureListener, SurfaceHolder.Callback, Runnable {

  private GestureDetector	 gestureDetector;
  
  private SurfaceHolder		 surfaceHolder;
  private Thread		 gameThread;
  /**
   * This is the render thread's loop condition. It is volatile so the thread sees a stop written
   * from the UI thread.
   */
  private volatile boolean	 running;
  
  /**
   * The board model and renderer are created once in init and released when the view leaves its
   * window.
   */
  private GemBoard	mRenderer;
  
  /**
   * Set when the surface is created or resized, so the next loop pass draws even while the board
   * is idle. It is cleared at the start of each drawn pass.
   */
  private boolean         mRedrawNeeded;
  
  private View rightPanel;

  public BoardSurfaceView(Context context) {
    super(context);
    init();
  }

  public BoardSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BoardSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    gestureDetector = new GestureDetector(this);
    surfaceHolder = this.getHolder();
    surfaceHolder.addCallback(this);
    
    // Create the renderer
    this.mRenderer = new GemBoard(getContext());
    
    mRedrawNeeded = true;
  }

  /**
   * Must be called before the surface is sized, because surfaceChanged reads this panel's measured
   * width.
   */
  public void setRightPanel(View rightPanel){
	  this.rightPanel= rightPanel;
	  mRenderer.bindCells(this.rightPanel);
  }
  
  public void setOnLevelEndListener(Callback levelEnded){
	  this.mRenderer.setLevelListener(levelEnded);
  }
  
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // running is set before start so the new thread does not leave its loop at once.
    gameThread = new Thread(this, "MainGameThread");
    running = true;
    gameThread.start();
    mRedrawNeeded = true;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width,
      int height) {
	mRedrawNeeded = true;
    // The board gets the width left of the right panel. For a 1280-pixel surface and a 320-pixel
    // panel, the first argument is 960, and the full size is passed as well.
    this.mRenderer.layout(width - rightPanel.getMeasuredWidth(), 
    						height, width, height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The render loop checks this flag and leaves after its current pass. The thread is woken and
    // joined, so it no longer draws once the surface is gone.
    synchronized(lock){
    	running = false;
    	lock.notifyAll();
    }
    try {
      gameThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Replay and the end of the activity detach the view and discard its board.
    super.onDetachedFromWindow();
    mRenderer.release();
  }

  @Override
  public void run() {
    while (running) {
      // The loop idles when nothing animates and no redraw is flagged. wait(2000) returns on a
      // notify or after two seconds, and the loop then re-checks both flags and running.
      if (!mRenderer.isAnimating() && !this.mRedrawNeeded) {
        // Wait until there is something to do
        try {
        	synchronized(lock){
        		// running is re-checked under the lock, so a stop made by surfaceDestroyed just
        		// before this point is not slept through.
        		if (running)
        			lock.wait(2000);
        	}
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // If no need to redraw then continue (block again)
        continue;
      }

      // Redraw required
      this.mRedrawNeeded = false;
      Canvas c = null;
      
      try {
        // Ask for the canvas
        if (surfaceHolder != null) 
        	c = surfaceHolder.lockCanvas();
        if (c!=null) 
        	// Render if canvas available
        	mRenderer.draw(c);
      } catch(Exception e){
        // A failed draw is logged and the loop goes on. The finally block still posts the locked
        // canvas, so the surface is not left locked.
        Log.e("GemmoverView", "Exception", e);
      } finally {
        // Send the buffer back
        if (surfaceHolder != null && c != null) {
          surfaceHolder.unlockCanvasAndPost(c);
        }
      }
    }
  }

  /**
   * Monitor shared by the render thread and the UI-thread handlers. Waiting and notifying on it
   * idles and wakes the loop.
   */
  private Object lock = new Object();
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	// Every touch wakes the render thread after the detector has dispatched it. A frame is then
	// drawn only if the board animates or a redraw is flagged.
	gestureDetector.onTouchEvent(event);
    
    // notify waiting thread
    synchronized(lock){
    	lock.notifyAll();
    }
    
    return true;
  }
  
  @Override
  public boolean onDown(MotionEvent e) {
    // Returning false here does not stop gesture detection, because onTouchEvent itself returns
    // true and keeps receiving the gesture.
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    Log.d("GemmoverView", "onLongPress");
    // A long press is passed to the board as a tap at the view coordinates.
    this.mRenderer.onTap(e.getX(), e.getY());
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {
	  
    // GestureDetector reports distanceX and distanceY as the movement since the previous scroll
    // event.
    this.mRenderer.scrollBoard(distanceX, distanceY);

    // notify waiting thread
    synchronized(lock){
    	lock.notifyAll();
    }
    
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    Log.d("GemmoverView", "onSingleTapUp");
    // A single tap asks the board to place its current selection at the touch coordinates.
    this.mRenderer.placeSelected(e.getX(), e.getY());
    return true;
  }

}
