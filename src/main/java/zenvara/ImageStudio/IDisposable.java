/*
 * Contract for objects that release the resources they hold through dispose.
 */
package zenvara.ImageStudio;

public interface IDisposable {

	void dispose();
}
