package landavik.com.android.SpeedRadarCam;

import android.hardware.Camera;

public class SRCPreviewGetter implements Camera.PreviewCallback
{	
	public void onPreviewFrame(byte[] data, Camera camera)
	{
// copy the new frame unless the buffer is locked

		if (SpeedRadarCam.mPreviewBufferLock==false)
		{
				for (int n=0;(n<SpeedRadarCam.mPreviewSize) && (n<data.length);n++)
				{
					SpeedRadarCam.mPreviewByteBuffer[n]=data[n];
				}
		SpeedRadarCam.doPainting();
		}
	}
}
