// Written as the view-binding generator writes it for res/layout/sitef_list_layout.xml.
package com.cylenor.fennetra.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenor.fennetra.R;

/**
 * Holds the RecyclerView and the cancel button of sitef_list_layout. It is built only through bind
 * on a root the caller inflated, and that root must be a LinearLayout.
 */
public final class SitefListLayoutBinding {
  private final LinearLayout rootView;

  public final RecyclerView sitefListId;
  public final Button sitefListBtnCancelarId;

  private SitefListLayoutBinding(LinearLayout rootView, RecyclerView sitefListId, Button sitefListBtnCancelarId) {
    this.rootView = rootView;
    this.sitefListId = sitefListId;
    this.sitefListBtnCancelarId = sitefListBtnCancelarId;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Checks the list first and the cancel button second. If either is absent, the lookup jumps to
   * the error, naming the first missing id.
   */
  public static SitefListLayoutBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.sitef_list_id;
      RecyclerView sitefListId = rootView.findViewById(id);
      if (sitefListId == null) {
        break missingId;
      }

      id = R.id.sitef_list_btn_cancelar_id;
      Button sitefListBtnCancelarId = rootView.findViewById(id);
      if (sitefListBtnCancelarId == null) {
        break missingId;
      }

      // Both views were found. A root that is not a LinearLayout still fails at this cast.
      return new SitefListLayoutBinding((LinearLayout) rootView, sitefListId, sitefListBtnCancelarId);
    }
    // getResourceName turns the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
