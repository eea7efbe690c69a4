/*
 * Draws a wizard step bar of up to three step slots, plus an optional info button, inside a
 * LinearLayout the caller binds. One shared instance holds the steps built from WizardAction
 * descriptions, the current step index and the container. setActions must come before any step
 * operation, and setContainer redraws only when steps exist. Each slot has an active button, an
 * icon-only inactive button shown once the step is completed, and an arrow; clicks and completions
 * move the current index and notify registered listeners.
 */
package com.pv.twonkybeam.wizard;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pv.twonkybeam.R;

import java.util.ArrayList;
import java.util.List;

public class WizardNavigationBarViewController {
	/**
	 * onStepSelected receives the WizardAction at the clicked position; onAllCompleted fires when
	 * the last step is completed.
	 */
	public interface NavBarListener {
		public void onStepSelected(WizardAction action);
		public void onAllCompleted();
	}
	
	/**
	 * Created on the first getInstance call and then shared; setActions resets the steps, info
	 * step and current index, but listeners, showInfo, compactLabels and visibility carry over to
	 * the next flow.
	 */
	private static WizardNavigationBarViewController instance;
	
	/**
	 * Listeners are appended without a duplicate check, so one added twice is notified twice.
	 */
	private final ArrayList<NavBarListener> listeners = new ArrayList<WizardNavigationBarViewController.NavBarListener>();
	
	/**
	 * The three ID arrays are parallel: position i in each names the active, inactive and arrow
	 * views of step i, so a flow may have at most three steps or the lookups go out of bounds.
	 */
	private final int[] mActiveButtons = new int[] {
			R.id.wizard_navbar_button_active_1,
			R.id.wizard_navbar_button_active_2,
			R.id.wizard_navbar_button_active_3};
	
	private final int[] mInactiveButtons = new int[] {
			R.id.wizard_navbar_button_inactive_1,
			R.id.wizard_navbar_button_inactive_2,
			R.id.wizard_navbar_button_inactive_3};
	
	private final int[] mArrowButtons = new int[] {
			R.id.wizard_navbar_button_arrow_1,
			R.id.wizard_navbar_button_arrow_2,
			R.id.wizard_navbar_button_arrow_3};
	
	private final int stepCount = 3;
	private LinearLayout container = null;
	private List<NavStep> steps = null;
	private NavStep infoStep = null;
	private List<WizardAction> actions = null;
	private boolean showInfo = false;
	private int currentIndex = 0;
	private boolean compactLabels = false;
	private boolean visible = true;
	
	private enum NavBarButtonState {
		INITIAL,
		SELECTED,
		COMPLETED
	};
	
	// Singleton, use getInstance()
	private WizardNavigationBarViewController() {
	}
	
	public static WizardNavigationBarViewController getInstance() {
		if (instance == null) {
			instance = new WizardNavigationBarViewController();
		}
		return instance;
	}
	
	public void addListener(NavBarListener listener) {
		listeners.add(listener);
	}
	
	public void setCompactLabels(boolean compactLabels) {
		this.compactLabels = compactLabels;
	}
	
	/**
	 * Sets the actions that the navigation bar represents.  Steps are automatically created
	 * from actions.
	 */
	public void setActions(List<WizardAction> actions) {
		// Keeps the caller's list itself, which notifyStepSelected later reads by position; step
		// indices match action positions. Nothing is redrawn here, only when a container is set.
		this.actions = actions;
		this.steps = new ArrayList<WizardNavigationBarViewController.NavStep>();
		int index = 0;
		for (WizardAction action : actions) {
			NavStep step = new NavStep(action.getDescription(), false);
			step.index = index;
			this.steps.add(step);
			index++;
		}
		this.infoStep = null;
		this.currentIndex = 0;
	}
	
	/** Shows or hides the bar; applied to the bar's container now or once it is set. */
	public void setVisible(boolean visible) {
		this.visible = visible;
		applyVisibility();
	}

	/**
	 * Hidden means GONE, so the bar takes no layout space.
	 */
	private void applyVisibility() {
		if (container != null) {
			container.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
	}
	
	public void setContainer(LinearLayout container) {
		this.container = container;
		applyVisibility();
		if (this.container != null && this.steps != null && this.steps.size() > 0) {
			/** 
			 * Update the nav bar immediately after binding if actions were previously
			 * set and the step details are valid.
			 */
			updateNavBar();
		}
	}
	
	/**
	 * Requires setActions and a bound container. The current slot shows its completed icon, then
	 * the next slot is selected; on the last step listeners get onAllCompleted and currentIndex
	 * stays put, so with three steps at index 2, slot 2 ends completed and none is selected.
	 */
	public void completeCurrentStep(String completedLabel, Drawable icon) {
		/** 
		 * Called on step completion.
		 */
		NavStep currentStep = this.steps.get(currentIndex);
		currentStep.completedLabel = completedLabel;
		currentStep.icon = icon;
		applyButtonState(currentIndex, currentStep, NavBarButtonState.COMPLETED);
		if (currentIndex < steps.size()-1) {
			currentIndex++;
			NavStep nextStep = this.steps.get(currentIndex);
			applyButtonState(currentIndex, nextStep, NavBarButtonState.SELECTED);
		} else {
			notifyAllCompleted();
		}
	}
	
	/**
	 * selectStep reads currentIndex to reset the old slot, so the decrement must come after it.
	 * From index 2, slot 2 returns to INITIAL, slot 1 is selected and currentIndex becomes 1.
	 * Listeners are not notified.
	 */
	public void goToPreviousStep() {
		if (currentIndex > 0) {
			NavStep previousStep = steps.get(currentIndex - 1);
			selectStep(currentIndex - 1, previousStep);
			currentIndex--;
		}
	}
	
	/**
	 * Shown only while showInfo is also true, and only from the next full redraw.
	 */
	public void setInfoStep(String label, Drawable icon) {
		this.infoStep = new NavStep(label, icon);
	}
	
	public void setInfoIcon(Drawable icon) {
		// Updates the button at once only when showInfo is on; otherwise the icon is stored for
		// the next redraw.
		if (this.infoStep != null) {
			this.infoStep.icon = icon;
			if (showInfo) {
				applyInfoIcon(icon);
			}
		}
	}
	
	public void clearInfoStep() {
		this.infoStep = null;
	}
	
	private class NavStep {
		public String label;
		public String completedLabel;
		public int index;
		public Drawable icon;
		public boolean enabled;
		public NavStep(String label, boolean enabled) {
			this.label = label;
			this.enabled = enabled;
		}
		public NavStep(String label, Drawable icon) {
			this.label = label;
			this.icon = icon;
		}
	}
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the step index set in updateNavBar; selectStep runs before currentIndex
			// changes so the previously current slot is reset.
			int index = (Integer)v.getTag();
			NavStep step = steps.get(index);
			selectStep(index, step);
			currentIndex = index;
			notifyStepSelected(index);
		}
	};
	
	private void selectStep(int index, NavStep step) {
		// The step being left is drawn as INITIAL, even if it had been completed.
		applyButtonState(currentIndex, steps.get(currentIndex), NavBarButtonState.INITIAL);
		applyButtonState(index, step, NavBarButtonState.SELECTED);
	}
	
	private void updateNavBar() {
		if (steps != null && steps.size() != 0) {
			int index = 0;
			// With the info button shown, the last step also gets an arrow pointing to it; for two
			// steps without info, arrow 0 is shown and arrow 1 hidden.
			int maxArrows = isInfoShown() ? steps.size() : steps.size() - 1;
			for (NavStep step : steps) {
				getActiveButton(index).setTag(index);
				getActiveButton(index).setOnClickListener(clickListener);
				if (index < maxArrows) {
					getArrowButton(index).setVisibility(View.VISIBLE);
				} else {
					getArrowButton(index).setVisibility(View.GONE);
				}
				// Steps before the current one are drawn completed and later ones initial; with
				// currentIndex 1 of three, slots 0, 1 and 2 become COMPLETED, SELECTED and
				// INITIAL.
				applyButtonState(index, step,
						index == currentIndex ? NavBarButtonState.SELECTED : 
							index > currentIndex ? NavBarButtonState.INITIAL : NavBarButtonState.COMPLETED);
				index++;
			}
			// Unused slots are hidden, so a two-step flow hides slot 2.
			while (index < stepCount) {
				getActiveButton(index).setVisibility(View.GONE);
				getInactiveButton(index).setVisibility(View.GONE);
				getArrowButton(index).setVisibility(View.GONE);
				index++;
			}
			
			Button infoButton = (Button)container.findViewById(R.id.wizard_navbar_info_button);
			if (isInfoShown()) {
				infoButton.setVisibility(View.VISIBLE);
				infoButton.setText(infoStep.label);
				applyInfoIcon(infoStep.icon);
			} else {
				infoButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only the shown button's layout weight changes. A selected step takes 0.6 with its label,
	 * unless the info button is shown without compact labels, when it shrinks to 0.2 with no text;
	 * initial and completed steps take 0.2.
	 */
	private void applyButtonState(final int index, NavStep step, final NavBarButtonState state) {
		LinearLayout.LayoutParams activeLayoutParams = (LinearLayout.LayoutParams)getActiveButton(index).getLayoutParams();
		LinearLayout.LayoutParams inactiveLayoutParams = (LinearLayout.LayoutParams)getInactiveButton(index).getLayoutParams();
		
		String label = step.label;
		Button activeButton = getActiveButton(index);
		ImageButton inactiveButton = getInactiveButton(index);
		ImageView arrowButton = getArrowButton(index);
		
		switch (state) {
		case SELECTED:
			activeButton.setVisibility(View.VISIBLE);
			inactiveButton.setVisibility(View.GONE);
			activeButton.setSelected(true);
			arrowButton.setSelected(true);
			if (isInfoShown() && !compactLabels) {
				activeButton.setText("");
				activeLayoutParams.weight = 0.2f;
			} else {
				activeButton.setText(label);
				activeLayoutParams.weight = 0.6f;
			}
			break;
		case INITIAL:
			activeButton.setVisibility(View.VISIBLE);
			inactiveButton.setVisibility(View.GONE);
			activeButton.setSelected(false);
			arrowButton.setSelected(false);

			activeButton.setEnabled(false);
			arrowButton.setEnabled(false);
			activeLayoutParams.weight = 0.2f;
			activeButton.setText("");
			break;
		case COMPLETED:
			activeButton.setVisibility(View.GONE);
			inactiveButton.setVisibility(View.VISIBLE);
			inactiveButton.setSelected(false);
			arrowButton.setSelected(false);
			inactiveLayoutParams.weight = 0.2f;
			// The completed slot shows only the step's icon; a null icon leaves it blank.
			inactiveButton.setImageDrawable(step.icon);
			break;
		}
	}
	
	/**
	 * A null icon keeps whatever drawable the info button already has.
	 */
	private void applyInfoIcon(Drawable icon) {
		if (icon != null) {
			Button infoButton = (Button)container.findViewById(R.id.wizard_navbar_info_button);
			infoButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}
	
	private void notifyStepSelected(int position) {
		for (NavBarListener listener : listeners) {
			listener.onStepSelected(actions.get(position));
		}
	}
	
	private void notifyAllCompleted() {
		for (NavBarListener listener : listeners) {
			listener.onAllCompleted();
		}
	}
	
	private Button getActiveButton(int index) {
		return container == null ? null : (Button)container.findViewById(mActiveButtons[index]);
	}
	
	private ImageButton getInactiveButton(int index) {
		return container == null ? null : (ImageButton)container.findViewById(mInactiveButtons[index]);
	}
	
	private ImageView getArrowButton(int index) {
		return container == null ? null : (ImageView)container.findViewById(mArrowButtons[index]);
	}
	
	private boolean isInfoShown() {
		return (infoStep != null && showInfo);
	}
}
