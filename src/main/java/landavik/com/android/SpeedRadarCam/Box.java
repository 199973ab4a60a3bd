/*
 * Plain holder of four public int fields, each starting at zero.
 */
package landavik.com.android.SpeedRadarCam;

public class Box
{
	public	int ORIGINI			=0;
	public	int WIDTHL			=0;
	public	int WIDTHR			=0;
	public	int HEIGHT			=0;
	
	public Box()
	{
	}
}
