/*
 * Runnable that sets the holder's pause button image to the holder's play icon when run, whatever
 * value mode holds.
 */
package app.ui;

public final class DrawableSetter implements Runnable {

	public final int mode;
	public final AudioFragment holder;
	
	public DrawableSetter(AudioFragment holder, int mode) {
		this.mode = mode;
		this.holder = holder;		
	}

	@Override
	public void run() {
		switch (mode) {
		case 0: 
			holder.pauseButton.setImageDrawable(holder.playIcon);
			break;
		default:	
			holder.pauseButton.setImageDrawable(holder.playIcon);
			break;	
		}
	}
}
