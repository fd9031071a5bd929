/*
 * Java binding for the native library named image; every method is implemented in native code and
 * the class keeps no Java-side state. Multichoice passes a bitmap's pixels as a row-major ARGB int
 * array along with its height and width, and gets a new int array back. It then calls
 * GetOutputRowSize and GetOutputColSize to learn the result's height and width.
 */
package zenvara.ImageStudio;

public class NativeLib {
	
	static {
		// Runs once, when the class is first initialised and before any native method can be
		// called. If the library cannot be found, this throws UnsatisfiedLinkError.
		System.loadLibrary("image");
	}
	
	public native int add(int a, int b);
	public native int divide(int a, int b);
	public native int mul(int a, int b);
	
	public native int[] Emboss(int InArray[], int height, int width, int ColorMode);
	
	public native int[] Lomography(int InArray[], int height, int width, int ColorMode);
	
	public native int[] LocalBlur(int InArray[], int height, int width, int kernal, int magnitude, int mask);
	
    public native int[] AddNoise(int InArray[], int height, int width, int Mode);
    
    public native int[] BrightnessContrast(int InArray[], int height, int width, int Brightness, int Contrast);
    
    public native int[] Blur(int InArray[], int height, int width, int kernal);
    
    public native int[] Sharpen(int InArray[], int height, int width);
    
    public native int[] HueSaturation(int InArray[], int height, int width, int Hue, int Saturation);
    
    public native int[] Threshold(int InArray[], int height, int width, int Level);
	           
    /**
     * Multichoice calls these right after a filter call. It passes the column count as width and
     * the row count as height to Bitmap.createBitmap.
     */
    public native int GetOutputRowSize();
    public native int GetOutputColSize();
    
    public native byte[] Sketch2(byte InArray[], int height, int width);
    
    public native int[] Sketch(int InArray[], int height, int width, int sigma);
    
    public native int[] HDR(int InArray[], int height, int width, int Magnitude);
    
    public native int PainterPreProcessing(int InArray[], int height, int width, int blurwidth, int PainterIdx, int polypixelregion, int FinalBrightness, int FinalContrast, int OutputSize);
	public native int PainterProcessing();
    public native int GetPaintState();
	public native int[] GetPaintArray();
	public native int PainterPostProcessing();
	public native int PainterTerminate();
	
	public native int[] RGBMixer(int InArray[], int height, int width, int color, int value, int relative);
	public native int RGBPreprocessing(int InArray[], int height, int width, int color, int value, int relative);
	public native int RGBProcessing();
	public native int GetProgress();
	public native int[] GetRGBArray();
	public native int RGBPostProcessing();
	
	public native int[] OneViewtoTwoView(int InArray[], int height, int width, int separation, int ColorMode);
	public native int[] OneViewtoEightView(int InArray[], int height, int width, int separation, int ColorMode);
}
