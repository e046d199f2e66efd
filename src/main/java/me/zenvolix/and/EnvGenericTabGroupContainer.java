package me.zenvolix.and;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.daltafen.android.R;
import net.daltafen.android.activities.EnvGenericFragment;

/**
 * Hosts a stack of child fragments in container_framelayout. childrenIds holds the back stack tags
 * in push order, so its last entry is the top child; every push and pop must update both.
 */
public class EnvGenericTabGroupContainer extends EnvGenericFragment implements EnvGenericTabGroupChild {

	private EnvMainTab mta = null;

	private boolean isViewInited;

	private String startingClassName = null;
	private String tabGroupId;
	private Bundle initialArguments;
	private List<String> childrenIds;


	/**
	 * Called to have the fragment instantiate its user interface view.
	 * This will be called between onCreate(android.os.Bundle) and onActivityCreated(android.os.Bundle).
	 *
	 * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
	 * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The
	 *                           fragment should not add the view itself, but this can be used to generate the
	 *                           LayoutParams of the view.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 *                           from a previous saved state as given here.
	 * @return Return the View for the fragment's UI, or null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters are not resolved against
		// container.
		return inflater.inflate(R.layout.container_fragment, null);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated can run again for the same instance; the flag keeps the starting
		// fragment from being pushed twice.
		if (!isViewInited) {
			isViewInited = true;
			initView();
		}
	}

	private void initView() {
		// Arguments must hold tabGroupId and startingClass, a fully qualified EnvGenericFragment
		// class name with a public no-argument constructor.
		initialArguments = getArguments();
		tabGroupId = initialArguments.getString("tabGroupId");
		// The host activity must implement EnvMainTab, or this cast fails.
		mta = (EnvMainTab) getActivity();
		childrenIds = new ArrayList<>();
		// A container restored with its child back stack reads the tags back from it instead of
		// pushing the starting fragment again.
		for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {
			childrenIds.add(getChildFragmentManager().getBackStackEntryAt(i).getName());
		}
		startingClassName = getArguments().getString("startingClass");
		if (childrenIds.isEmpty()) {
			replaceFragment(startingClassName, true, initialArguments);
		}
	}


	private void replaceFragment(Class<? extends EnvGenericFragment> nextFragment, Bundle args) {
		try {
			replaceFragment(nextFragment.getName(), nextFragment.newInstance(), true, args);
		} catch (java.lang.InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private void replaceFragment(String nextFragmentName, boolean addBackStack, Bundle args) {
		EnvGenericFragment nextFragment = null;
		try {
			// If the class cannot be loaded or instantiated, the error is printed and the current
			// child stays.
			nextFragment = (EnvGenericFragment) Class.forName(nextFragmentName).newInstance();
			replaceFragment(nextFragmentName, nextFragment, addBackStack, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void replaceFragment(String nextFragmentName, EnvGenericFragment nextFragment, boolean addBackStack,
	                             Bundle args) {
		// e.g. group "g1", class "x.Y" at depth 2 gives "g1x.Y_2", distinct per depth within the
		// group; depth is -1 when not added.
		String id = tabGroupId + nextFragmentName + "_" + getBackStackEntryCount();

		FragmentTransaction tran = getChildFragmentManager().beginTransaction();

		if (addBackStack) {
			tran.addToBackStack(id);
		}

		// The first child appears without a slide animation.
		if (childrenIds.size() > 0) {
			tran.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
					R.anim.enter_from_left, R.anim.exit_to_right);
		}

		tran.replace(R.id.container_framelayout, nextFragment, id);

		// Arguments are set before commit, while the fragment is not yet added.
		nextFragment.setArguments(args);
		nextFragment.setRetainInstance(true);

		// Allowing state loss lets the push happen after state was saved; executing at once makes
		// the new child visible to getChildOnTop as soon as this returns.
		tran.commitAllowingStateLoss();
		getChildFragmentManager().executePendingTransactions();
		// Back-stacked children are recorded, keeping childrenIds index-aligned with back stack
		// entries; a child that replaces the top without one takes over the top's slot.
		if (addBackStack) {
			childrenIds.add(id);
		} else if (!childrenIds.isEmpty()) {
			childrenIds.set(childrenIds.size() - 1, id);
		}
	}

	public boolean popFragment() {
		boolean result = false;
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			result = getChildFragmentManager().popBackStackImmediate();
			// Drops the matching tag so childrenIds stays aligned with the back stack.
			childrenIds.remove(childrenIds.size() - 1);
		}
		return result;
	}

	public int getBackStackEntryCount() {
		if (!isAdded()) {
			// -1 when detached, which makes getChildOnTop find no child.
			return -1;
		}
		return getChildFragmentManager().getBackStackEntryCount();
	}

	public void replaceContentView(String nextFragmentName, Bundle args) {
		replaceFragment(nextFragmentName, true, args);
	}

	public void replaceContentView(Class<? extends EnvGenericFragment> nextFragment, Bundle args) {
		replaceFragment(nextFragment, args);
	}

	public void replaceContentView(Class<? extends EnvGenericFragment> nextFragment, Bundle args, boolean addBackStack) {
		replaceFragment(nextFragment.getName(), addBackStack, args);
	}

	public synchronized void goBack() {
		mta.goBack();
	}

	public void bringToFirst() {
		// Pops down to the starting fragment, which stays as the single back stack entry.
		while (getBackStackEntryCount() > 1) {
			popFragment();
		}

	}

	@Override
	public void setArguments(Bundle args) {
		// Null is ignored. Once a child is on top, its existing arguments absorb the new ones;
		// otherwise they are merged into this fragment's own bundle, or become it.
		if (args != null) {
			EnvGenericFragment topChild = (EnvGenericFragment) getChildOnTop();
			if (topChild != null) {
				if (topChild.getArguments() != null) {
					topChild.getArguments().putAll(args);
				}
			} else {
				Bundle myBundle = super.getArguments();
				if (myBundle != null) {
					myBundle.putAll(args);
				} else {
					super.setArguments(args);
				}
			}
		}
	}
	private EnvGenericTabGroupChild findChildrenById(String id) {
		return (EnvGenericTabGroupChild) getChildFragmentManager().findFragmentByTag(id);
	}

	private EnvGenericTabGroupChild getChildOnTop() {
		EnvGenericTabGroupChild result = null;
		// The top child's tag sits at index count-1; a detached container or an index out of range
		// yields null.
		final int stackPos = getBackStackEntryCount() - 1;
		if (stackPos >= 0 && stackPos < childrenIds.size()) {
			result = findChildrenById(childrenIds.get(stackPos));
		}
		return result;
	}

	/**
	 * Called when the activity on display
	 */
	@Override
	public void activityOnScreen() {
		try {
			final EnvGenericTabGroupChild child = getChildOnTop();
			if (child != null) {
				child.activityOnScreen();
			}
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called to pass an input to an activity
	 *
	 * @param input the input to pass
	 * @param other a boolean value that will be used by the recipient
	 */
	@Override
	public void inputToActivity(String input, boolean other) {
		try {
			final EnvGenericTabGroupChild child = getChildOnTop();
			if (child != null) {
				child.inputToActivity(input, other);
			}
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called to pass an input to an activity
	 *
	 * @param input  the search string which will be passed to activity
	 * @param delete a boolean value that will be used by the recipient
	 */
	@Override
	public void actionSearch(String input, boolean delete) {
		try {
			final EnvGenericTabGroupChild child = getChildOnTop();
			if (child != null) {
				child.actionSearch(input, delete);
			}
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called to pass a new font to an activity
	 */
	@Override
	public void fontChange() {
		// Every tracked child gets the font change, not only the top one; a tag with no fragment
		// is skipped through the caught NullPointerException.
		for (String childId : childrenIds) {
			try {
				final EnvGenericTabGroupChild child = findChildrenById(childId);
				child.fontChange();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called when Back key pressed before given to the Activity
	 *
	 * @return true if the corresponding action performed here
	 */
	@Override
	public boolean onBackPressedKid() {
		final EnvGenericTabGroupChild child = getChildOnTop();
		if (child != null) {
			// With no child this returns false, leaving Back to the caller.
			return child.onBackPressedKid();
		}
		return false;
	}

	public String getTabGroupId(){
		return tabGroupId;
	}

}
