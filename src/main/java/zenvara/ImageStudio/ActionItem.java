package zenvara.ImageStudio;

/**
 * One entry of a QuickAction menu: the id its listener gets and the title it shows. A sticky item
 * keeps the menu open when tapped.
 */
public class ActionItem {

	int actionId;
	String title;
	/**
	 * Never set by the constructor, so an item closes the menu unless sticky is set to true.
	 */
	boolean sticky;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public boolean isSticky() {
		return sticky;
	}
}
