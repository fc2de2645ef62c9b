/*
 * Each timer run flips blinkOn and asks the FormulaView to redraw from the timer thread with
 * postInvalidate.
 */
package jp.co.quaralia.z3dv.widget;

import java.util.TimerTask;

final class CursorBlinkTask extends TimerTask {
	boolean blinkOn = false;
	private FormulaView view;
	CursorBlinkTask(FormulaView view){
	    super();
	    this.view = view;
	}
	
	@Override
	  public final synchronized void run() {
	    blinkOn = !blinkOn;
	    this.view.postInvalidate();
	  }
}
