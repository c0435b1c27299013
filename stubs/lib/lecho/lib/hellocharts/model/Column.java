// Stands in for hellocharts' Column (not served by any registry): one column of bars standing side by side.
package lecho.lib.hellocharts.model;

import java.util.List;

public class Column {
	private final List<SubcolumnValue> values;
	private boolean hasLabelsOnlyForSelected;

	public Column(List<SubcolumnValue> values) {
		this.values = values;
	}

	/** Value labels shown only for a touched column. */
	public Column setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
		this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
		return this;
	}

	public List<SubcolumnValue> getValues() {
		return values;
	}
}
