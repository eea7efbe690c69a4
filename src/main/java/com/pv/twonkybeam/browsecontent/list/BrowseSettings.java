package com.pv.twonkybeam.browsecontent.list;

import com.pv.twonkybeam.browsecontent.BrowseLevelController;

/**
 * Contains browse settings.
 */
public final class BrowseSettings {
	/** View mode. */
	public BrowseLevelController.ViewMode viewMode;
	/** Root content layout. */
	public BrowseLevelController.ContentLayout contentLayout;
	/** Root selection mode. */
	public BrowseLevelController.SelectionMode selectionMode;
	/** Root content info. */
	public ContentInfo contentInfo;

	/** Empty constructor. */
	public BrowseSettings() {}

	/**
	 * Constructs the browse settings.
     *
	 * @param aViewMode view mode of the settings
	 * @param aContentLayout content layout of the settings
	 * @param aSelectionMode selection mode of the settings
	 */
	public BrowseSettings(final BrowseLevelController.ViewMode aViewMode, final BrowseLevelController.ContentLayout aContentLayout, final BrowseLevelController.SelectionMode aSelectionMode) {
		// contentInfo is not set here and stays null until assigned directly.
		viewMode = aViewMode;
		contentLayout = aContentLayout;
		selectionMode = aSelectionMode;
	}
}
