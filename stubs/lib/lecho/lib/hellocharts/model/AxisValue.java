// Stands in for hellocharts' AxisValue (not served by any registry): a labelled position on an axis.
package lecho.lib.hellocharts.model;

public class AxisValue {
	private final float value;
	private String label;

	public AxisValue(float value) {
		this.value = value;
	}

	public AxisValue setLabel(String label) {
		this.label = label;
		return this;
	}

	public float getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
