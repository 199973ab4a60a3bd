/*
 * Background loop that polls SpeedRadarCam.mIsReadyToPaint every 10 ms, then runs calcMotions,
 * optionally the trace steps, and analyzeCircles while running, until requestStopAndQuit sets the
 * stop flag.
 */
package landavik.com.android.SpeedRadarCam;

public class SRCAnalyzeOverlayThread extends Thread
{
	private volatile boolean mStopped=false;

	@Override
	public void run()
	{
		while (mStopped==false)
		{
			// check if painting is ready
			// sleep or quit
			while ((SpeedRadarCam.mIsReadyToPaint==false) && (mStopped==false))
							try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
			if (mStopped) return;
			
			// Cleared before analyzing, so a frame flagged during analysis triggers another pass.
			SpeedRadarCam.mIsReadyToPaint=false;
			
			SpeedRadarCam.calcMotions();

			// analyzing...
			if (SpeedRadarCam.mShowMotionTraces)
			{
				SpeedRadarCam.doMotionTraces();				
				SpeedRadarCam.analyzeTraces();
			}
			
			if (SpeedRadarCam.mRunning) SpeedRadarCam.analyzeCircles();
		} // end of loop
	}
	public void requestStopAndQuit()
	{
		this.mStopped=true;
	}
}
