package com.gardenix.msgs;

/**
 * Bottom choice sheet of the chat pages. ReportDialog reports its two buttons through
 * OnDialogChooseListener.
 */
public class BottomDialog {

	/**
	 * onChooseOk for the action button, onChooseCancel for the cancel button.
	 */
	public interface OnDialogChooseListener {
		void onChooseOk();

		void onChooseCancel();
	}
}
