/*
 * Counts SpeedRadarCam.mPingPongThreadWaitTime down in 100 ms steps. Once it is zero or below, the
 * thread resets the ping-pong circle, sets the border to green and flags the overlay as changed.
 */
package landavik.com.android.SpeedRadarCam;

import android.graphics.Color;

public class SRCPingPongTimerThread extends Thread
{
	private volatile boolean mStopped=false;

	@Override
	public void run()
	{
		while (mStopped==false)
		{
		while ((SpeedRadarCam.mPingPongThreadWaitTime>0) && (mStopped==false))
		{
		 try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
		 SpeedRadarCam.mPingPongThreadWaitTime-=100;
		}
		if (mStopped) return;
					// The wait time stays at zero or below after a countdown, so this reset
					// repeats every 100 ms until the wait time is set positive again.
					SpeedRadarCam.mCirclePingPong=0;
					SpeedRadarCam.mBorderColor=Color.argb(SpeedRadarCam.mOverlayOpacity,0,255,0);
					SpeedRadarCam.mOverlayHasChanged=true;
					try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}					
		} // end of loop
	}
	public void requestStopAndQuit()
	{
		this.mStopped=true;
	}	
}
