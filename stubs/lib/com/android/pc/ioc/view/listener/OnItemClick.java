// Stands in for the android-pc ioc framework's OnItemClick (not served by any registry): names the item click
// listener (AdapterView.setOnItemClickListener) in @InjectBinder.listeners.
package com.android.pc.ioc.view.listener;

public interface OnItemClick {
}
