/*
 * Holds one whiteboard point as plain public fields and carries it between Android components as a
 * Parcel. writeToParcel writes the six fields in a fixed order, and CREATOR.createFromParcel reads
 * them back in that same order, so a field added or moved in one must be changed in the other too.
 */
package com.evvino.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a live-class whiteboard stroke (a 20-byte record on the wire).
 */
public class Point_Operation implements Parcelable {
	public int ToolID;
	public int OperationID;
	/** epoch ms */
	public long workTime;
	public int x;
	public int y;
	public int Parameter1;

	public Point_Operation() {
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order (int, int, long, int, int, int) is the wire order of the parcel;
		// createFromParcel must match it exactly.
		dest.writeInt(ToolID);
		dest.writeInt(OperationID);
		dest.writeLong(workTime);
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(Parameter1);
	}

	/**
	 * Android looks up a static field named CREATOR to rebuild the object, so neither the name nor
	 * the modifiers may change.
	 */
	public static final Creator<Point_Operation> CREATOR = new Creator<Point_Operation>() {
		@Override
		public Point_Operation createFromParcel(Parcel in) {
			Point_Operation point = new Point_Operation();
			point.ToolID = in.readInt();
			point.OperationID = in.readInt();
			point.workTime = in.readLong();
			point.x = in.readInt();
			point.y = in.readInt();
			point.Parameter1 = in.readInt();
			return point;
		}

		@Override
		public Point_Operation[] newArray(int size) {
			return new Point_Operation[size];
		}
	};

	@Override
	public String toString() {
		return "Point_Operation{ToolID=" + ToolID + ", OperationID=" + OperationID + ", workTime=" + workTime
				+ ", x=" + x + ", y=" + y + ", Parameter1=" + Parameter1 + "}";
	}
}
