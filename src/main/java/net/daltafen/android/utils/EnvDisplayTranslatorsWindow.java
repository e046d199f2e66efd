/*
 * Fragment that shows a checkbox list of translators, plus an optional Arabic checkbox, built from
 * its arguments bundle, and saves or returns the choice when the OK button is tapped.
 * onActivityCreated reads the bundle, builds one CheckBox per translator name and wires the
 * select-all toggle and the OK button. toggle sets every box at once, while done reads the boxes
 * back and, depending on mode, writes the chosen names and tables into
 * DaltafenKuranUygulamasi.Prefs or passes the chosen indices to an OnDoneListener. On success it
 * leaves through the tab container's goBack or the activity's back handling, and while resumed
 * inside a tab container it hides the search bar.
 */
package net.daltafen.android.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;
import me.zenvolix.and.EnvGenericTabGroupContainer;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.activities.EnvGenericFragment;

public class EnvDisplayTranslatorsWindow extends EnvGenericFragment implements EnvGenericTabGroupChild {
	private ToggleButton tb=null;
	private CheckBox arabic=null;
	/**
	 * Parallel to translators: translatorCB[i] is the box for translators[i], and done turns each
	 * checked position i back into a name and a table entry.
	 */
	private CheckBox translatorCB[]=null;
	/**
	 * translators holds display names and translatorsTables the matching entries at the same
	 * index, so translatorsTables must be at least as long as translators because done indexes
	 * both with one position.
	 */
	private String translators[]=null,translatorsTables[];
	private boolean toBeCheckedTranslators[]=null;
	private ArrayList<Integer> selectedTranslators=null;
	private boolean isArabicSelected=false;
	private int mode=0;
	private OnDoneListener onDoneListener=null;
	
	/**
	 * Values for the mode argument: each picks which preference keys done writes, or for
	 * MEAL_DOWNLOAD that the indices go to the listener; any other value saves nothing and just
	 * closes.
	 */
	public final static int DISPLAY_SURE=1, SEARCH=2, MEAL_LIST_SETTING=3,MEAL_DOWNLOAD=4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
		return inflater.inflate(R.layout.display_translator,container,false);
	}
	
	/**
	 * Expects arguments holding the translators array; isArabic adds the Arabic box,
	 * toBeCheckedTranslators gives per-row starting states, and when that is absent isCheckedAll
	 * is used for every row.
	 */
	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Bundle bundle=getArguments();
		boolean displayArabic=bundle.getBoolean("isArabic",false);
		boolean arabicChecked=bundle.getBoolean("isArabicChecked",false);
		translators=bundle.getStringArray("translators");
		translatorsTables=bundle.getStringArray("translatorsTables");
		boolean checkedTranslators[]=bundle.getBooleanArray("toBeCheckedTranslators");
		boolean isCheckedAll=bundle.getBoolean("isCheckedAll");
		mode=bundle.getInt("mode");
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.display_translator_rellay);
		rl.setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
		LinearLayout linlay = (LinearLayout) findViewById(R.id.display_translator_linlay);
		ViewGroup.LayoutParams lpFF=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		int textColor=this.getResources().getColor(R.color.white);
		if(displayArabic){
			arabic=new CheckBox(ctx);
			arabic.setPadding(32, 32, 32, 32);
			arabic.setCompoundDrawablePadding(16);
			arabic.setLayoutParams(lpFF);
			arabic.setChecked(arabicChecked);
			arabic.setButtonDrawable(R.drawable.checkbox_beyaz_background);
			arabic.setText(R.string.arabic_hat);
			arabic.setTextColor(textColor);
			arabic.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
			isArabicSelected=arabic.isChecked();
			linlay.addView(arabic);
		}
		selectedTranslators=new ArrayList<Integer>();
		toBeCheckedTranslators=checkedTranslators;
		// Without an explicit array every row starts as isCheckedAll, e.g. three translators and
		// isCheckedAll true give {true,true,true}; a supplied array must be at least
		// translators.length long.
		if(toBeCheckedTranslators==null){
			toBeCheckedTranslators=new boolean[translators.length];
			for(int i=0;i<toBeCheckedTranslators.length;i++)
				toBeCheckedTranslators[i]=isCheckedAll;
		}
		tb=(ToggleButton)findViewById(R.id.selectAllNoneButton);
		tb.setChecked(isCheckedAll);
		tb.setOnClickListener(view -> toggle());
		translatorCB=new CheckBox[translators.length];
		for(int i=0;i < translators.length;i++){
			CheckBox cb=new CheckBox(ctx);
			cb.setLayoutParams(lpFF);
			cb.setButtonDrawable(R.drawable.checkbox_beyaz_background);
			cb.setPadding(32, 32, 32, 32);
			cb.setCompoundDrawablePadding(16);
			cb.setChecked(toBeCheckedTranslators[i]);
			cb.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
			// This starting list only mirrors the initial states, since done rebuilds it from the
			// boxes.
			if(toBeCheckedTranslators[i]) selectedTranslators.add(i);
			cb.setText(translators[i]);
			cb.setTextColor(textColor);
			linlay.addView(cb);
			translatorCB[i]=cb;
		}
		
		Button btn=(Button)findViewById(R.id.translatorsokbutton);
		btn.setOnClickListener(view -> done());
	}

	@Override
	public void actionSearch(String word, boolean isSimple) {
	}

	@Override
	public void fontChange() {
	}

	@Override
	public void inputToActivity(String data, boolean isFinished) {
		
	}

	@Override
	public boolean onBackPressedKid() {
		return false;
	}

	@Override
	public void activityOnScreen() {
		
	}
	
	/**
	 * hideSearchBar here pairs with showSearchBar in onPause, and both run only when a tab
	 * container is present.
	 */
	@Override
	public void onResume(){
		super.onResume();
		EnvGenericTabGroupContainer tabContainer=getTabGroupContainer();
		if(tabContainer!=null) AnaTabEkrani.hideSearchBar();
	}
		
	@Override
	public void onPause(){
		EnvGenericTabGroupContainer tabContainer=getTabGroupContainer();
		if(tabContainer!=null) AnaTabEkrani.showSearchBar();
		super.onPause();
	}
	
	/**
	 * Rebuilds the selection from the current box states, because toggle and direct taps change
	 * the boxes without updating selectedTranslators.
	 */
	private void done(){
		selectedTranslators=new ArrayList<Integer>();
		boolean isOk=true;
		isArabicSelected=false;
		if(arabic!=null) isArabicSelected=arabic.isChecked();
		for(int i=0;i<translatorCB.length;i++) 
			if(translatorCB[i].isChecked()) selectedTranslators.add(i);
		switch(mode){
		case DISPLAY_SURE:
			// Arabic alone is accepted and leaves both arrays empty. Example: with names {A,B,C}
			// and boxes 0 and 2 checked, selectedTranslators is [0,2], names become {A,C} and
			// tables {translatorsTables[0],translatorsTables[2]}.
			if((selectedTranslators!=null && selectedTranslators.size() > 0) || isArabicSelected){
				String translatorsTable[]=null,translators[]=null;
				if(selectedTranslators!=null){
					translators=new String[selectedTranslators.size()];
					translatorsTable=new String[selectedTranslators.size()];
					for(int i=0;i<selectedTranslators.size();i++){
						translators[i]=this.translators[selectedTranslators.get(i)];
						translatorsTable[i]=this.translatorsTables[selectedTranslators.get(i)];
					}
				}
				DaltafenKuranUygulamasi.Prefs.updateTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.SURE_TRANSLATOR, translatorsTable);
				DaltafenKuranUygulamasi.Prefs.updateTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.SURE_TRANSLATOR_NAME, translators);
				DaltafenKuranUygulamasi.Prefs.updateArabicDisplayForSure(isArabicSelected);
			}else{
				// With nothing chosen in this mode the screen stays open, because isOk becomes
				// false.
				Toast.makeText(ctx,getResources().getString(R.string.please_select_at_least_one),Toast.LENGTH_LONG).show();
				isOk=false;
			}
			break;
		case SEARCH:
			if(selectedTranslators!=null && selectedTranslators.size()>0){
				String translatorsTable[]=new String[selectedTranslators.size()],
						translators[]=new String[selectedTranslators.size()];
				for(int i=0;i<selectedTranslators.size();i++){
					translators[i]=this.translators[selectedTranslators.get(i)];
					translatorsTable[i]=this.translatorsTables[selectedTranslators.get(i)];
				}
				DaltafenKuranUygulamasi.Prefs.updateTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.SEARCH_TRANSLATOR, translatorsTable);
				DaltafenKuranUygulamasi.Prefs.updateTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.SEARCH_TRANSLATOR_NAME, translators);
			}else{
				// With nothing chosen the stored search choice is left as it was, yet isOk stays
				// true so the screen still closes.
				Toast.makeText(ctx,getResources().getString(R.string.no_change_because_of_nothing_choosed),Toast.LENGTH_LONG).show();
				isOk=true;
			}
			break;
		case MEAL_LIST_SETTING:
			if(selectedTranslators!=null && selectedTranslators.size()>0){
				String translatorsTable[]=new String[selectedTranslators.size()],
						translators[]=new String[selectedTranslators.size()];
				for(int i=0;i<selectedTranslators.size();i++){
					translators[i]=this.translators[selectedTranslators.get(i)];
					translatorsTable[i]=this.translatorsTables[selectedTranslators.get(i)];
				}
				DaltafenKuranUygulamasi.Prefs.updateTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR, translatorsTable);
				DaltafenKuranUygulamasi.Prefs.updateTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR_NAME, translators);
			}else{
				Toast.makeText(ctx,R.string.no_change_because_of_nothing_choosed,Toast.LENGTH_LONG).show();
				isOk=true;
			}
			break;
		case MEAL_DOWNLOAD:
			// The listener must be set through setOnDoneListener before OK is tapped; it receives
			// indices into the translators array, not names.
			onDoneListener.done(selectedTranslators);
			break;
		}
		// Inside a tab group, navigation goes back within the group; otherwise the host activity
		// handles it as a back press.
		if(isOk){
			EnvGenericTabGroupContainer tabGroupContainer=getTabGroupContainer();
			if(tabGroupContainer!=null) tabGroupContainer.goBack();
			else getActivity().onBackPressed();
		}
	}
	
	/**
	 * Copies the toggle's state to the Arabic box and every translator box; done reads these
	 * states later.
	 */
	private void toggle(){
		boolean state=tb.isChecked();
		if(arabic!=null) arabic.setChecked(state);
		for(CheckBox cb:translatorCB) cb.setChecked(state);
	}
	
	public void setOnDoneListener(OnDoneListener onDoneListener){
		this.onDoneListener=onDoneListener;
	}
	
	public static interface OnDoneListener{
		void done(List<Integer> selectedTranslators);
	}
	
}
