// Stands in for hellocharts' ValueShape (not served by any registry): how a line's points are drawn.
package lecho.lib.hellocharts.model;

public enum ValueShape {
	CIRCLE
}
