package me.zenvolix.and;

/**
 * The activity hosting EnvGenericTabGroupContainer must implement this; the container casts to it.
 */
public interface EnvMainTab {
	/**
	 * Called when Back button is pressed
	 */
	void goBack();
}
