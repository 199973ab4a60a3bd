/*
 * Polls SpeedRadarCam.mOverlayHasChanged every 10 ms and calls doOverlay when set; this loop never
 * resets the flag, so it calls doOverlay on every pass while the flag stays true.
 */
package landavik.com.android.SpeedRadarCam;

public class SRCOverlayThread extends Thread
{
	private volatile boolean mStopped=false;

	@Override
	public void run() // this is the overlaythread
	{
		while (mStopped==false)
		{
			while ((SpeedRadarCam.mOverlayHasChanged==false) && (mStopped==false))
							try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
			if (mStopped) return;
								SpeedRadarCam.doOverlay();
		} // end of loop
	}	
	public void requestStopAndQuit()
	{
		 this.mStopped=true;
	}
}
