/*
 * Callback the adapters use to pass on a tapped list item.
 */
package com.solritec.golivecast.adapter;

public interface OnRecyclerClickListener {
    void onClickListener(Object item);
}
