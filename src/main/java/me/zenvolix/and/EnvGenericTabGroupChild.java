package me.zenvolix.and;

/**
 * EnvGenericTabGroupContainer both implements this and forwards each call to its child fragments,
 * which it casts to this type.
 */
public interface EnvGenericTabGroupChild {
    /**
     * Called when the activity on display
     */
	void activityOnScreen();

    /**
     * Called to pass an input to an activity
     *
     * @param input the input to pass
     * @param other a boolean value that will be used by the recipient
     */
	void inputToActivity(String input, boolean other);

    /**
     * Called to pass an input to an activity
     *
     * @param input  the search string which will be passed to activity
     * @param delete a boolean value that will be used by the recipient
     */
	void actionSearch(String input, boolean delete);

    /**
     * Called to pass a new font to an activity
     */
    void fontChange();
    /**
     * Called when Back key pressed before given to the Activity
     * @return true if the corresponding action performed here
     */
    boolean onBackPressedKid();
}
