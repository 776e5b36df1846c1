// Written as the view-binding generator writes it for res/layout/item_sitef.xml.
package com.cylenor.fennetra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylenor.fennetra.R;

/**
 * In the item_sitef layout the root is itself the TextView, so getRoot and sitefItemTextId return
 * the same view.
 */
public final class ItemSitefBinding {
  private final TextView rootView;

  public final TextView sitefItemTextId;

  private ItemSitefBinding(TextView rootView, TextView sitefItemTextId) {
    this.rootView = rootView;
    this.sitefItemTextId = sitefItemTextId;
  }

  public TextView getRoot() {
    return rootView;
  }

  public static ItemSitefBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_sitef, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemSitefBinding bind(View rootView) {
    // No lookup would fail on a null root here, so it is checked explicitly and rejected with the
    // message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root that is not a TextView fails at this cast with a ClassCastException.
    TextView sitefItemTextId = (TextView) rootView;
    return new ItemSitefBinding(sitefItemTextId, sitefItemTextId);
  }
}
