/*
 * Computes a cubic ease-out: start plus end times ((t/d-1)³+1), so at half the duration it gives
 * start + 0.875·end.
 */
package zenvara.ImageStudio;

public class Cubic {
	public static float easeOut(float time, float start, float end, float duration) {
		return end*((time=time/duration-1)*time*time + 1) + start;
	}
}
