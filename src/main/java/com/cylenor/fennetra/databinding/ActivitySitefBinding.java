// Written as the view-binding generator writes it for res/layout/activity_sitef.xml.
package com.cylenor.fennetra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylenor.fennetra.R;

/**
 * Holds the three views of the activity_sitef layout, each found once by id, so callers reach them
 * as fields. The root must be a LinearLayout, or the cast in bind throws a ClassCastException even
 * after all three lookups succeed.
 */
public final class ActivitySitefBinding {
  private final LinearLayout rootView;

  public final ProgressBar progressBarSitefId;
  public final TextView progressBarSitefTextId;
  public final Button sitefBtnCancelarId;

  private ActivitySitefBinding(LinearLayout rootView, ProgressBar progressBarSitefId, TextView progressBarSitefTextId, Button sitefBtnCancelarId) {
    this.rootView = rootView;
    this.progressBarSitefId = progressBarSitefId;
    this.progressBarSitefTextId = progressBarSitefTextId;
    this.sitefBtnCancelarId = sitefBtnCancelarId;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivitySitefBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivitySitefBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The layout is never inflated with attach set to true, because that would return the parent
    // instead of the layout root. Adding the root by hand afterwards means bind always receives
    // the layout itself.
    View root = inflater.inflate(R.layout.activity_sitef, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the views in order inside the labelled block. The first one missing breaks out with
   * id still holding its resource id, so the message names that view. For example, if
   * progress_bar_sitef_text_id is absent, the message ends with that id's resource name.
   */
  public static ActivitySitefBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.progress_bar_sitef_id;
      ProgressBar progressBarSitefId = rootView.findViewById(id);
      if (progressBarSitefId == null) {
        break missingId;
      }

      id = R.id.progress_bar_sitef_text_id;
      TextView progressBarSitefTextId = rootView.findViewById(id);
      if (progressBarSitefTextId == null) {
        break missingId;
      }

      id = R.id.sitef_btn_cancelar_id;
      Button sitefBtnCancelarId = rootView.findViewById(id);
      if (sitefBtnCancelarId == null) {
        break missingId;
      }

      return new ActivitySitefBinding((LinearLayout) rootView, progressBarSitefId, progressBarSitefTextId, sitefBtnCancelarId);
    }
    // This is reached only through a break, when one required view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
