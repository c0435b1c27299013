// Stands in for hellocharts' SubcolumnValue (not served by any registry): one bar of a column, with its colour.
package lecho.lib.hellocharts.model;

public class SubcolumnValue {
	private final float value;
	private final int color;

	public SubcolumnValue(float value, int color) {
		this.value = value;
		this.color = color;
	}

	public float getValue() {
		return value;
	}

	public int getColor() {
		return color;
	}
}
