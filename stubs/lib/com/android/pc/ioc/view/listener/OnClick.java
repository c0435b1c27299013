// Stands in for the android-pc ioc framework's OnClick (not served by any registry): names the click listener
// (View.setOnClickListener) in @InjectListener.listeners.
package com.android.pc.ioc.view.listener;

public interface OnClick {
}
