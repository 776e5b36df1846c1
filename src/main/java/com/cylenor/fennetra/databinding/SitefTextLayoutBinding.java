// Written as the view-binding generator writes it for res/layout/sitef_text_layout.xml.
package com.cylenor.fennetra.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenor.fennetra.R;

/**
 * Holds the title, the text and the single OK button of sitef_text_layout, found under a root the
 * caller inflated. That root must be a LinearLayout.
 */
public final class SitefTextLayoutBinding {
  private final LinearLayout rootView;

  public final TextView sitefTextTituloId;
  public final TextView sitefTextId;
  public final Button sitefTextBtnOkId;

  private SitefTextLayoutBinding(LinearLayout rootView, TextView sitefTextTituloId, TextView sitefTextId, Button sitefTextBtnOkId) {
    this.rootView = rootView;
    this.sitefTextTituloId = sitefTextTituloId;
    this.sitefTextId = sitefTextId;
    this.sitefTextBtnOkId = sitefTextBtnOkId;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Finds the title, then the text, then the OK button. Any one missing stops the search and
   * throws a NullPointerException that names it, so a partly matching layout never produces a
   * binding.
   */
  public static SitefTextLayoutBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.sitef_text_titulo_id;
      TextView sitefTextTituloId = rootView.findViewById(id);
      if (sitefTextTituloId == null) {
        break missingId;
      }

      id = R.id.sitef_text_id;
      TextView sitefTextId = rootView.findViewById(id);
      if (sitefTextId == null) {
        break missingId;
      }

      id = R.id.sitef_text_btn_ok_id;
      Button sitefTextBtnOkId = rootView.findViewById(id);
      if (sitefTextBtnOkId == null) {
        break missingId;
      }

      // The cast of the root happens last. A root of another type passes the lookups and then
      // throws a ClassCastException here.
      return new SitefTextLayoutBinding((LinearLayout) rootView, sitefTextTituloId, sitefTextId, sitefTextBtnOkId);
    }
    // The failing id is resolved to its resource name only on this error path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
