// Written as the view-binding generator writes it for res/layout/sitef_input_layout.xml.
package com.cylenor.fennetra.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenor.fennetra.R;

/**
 * Holds the title, the EditText and the OK and cancel buttons of sitef_input_layout. This class
 * offers only bind, so the caller must inflate the layout and pass in its root. That root must be
 * a LinearLayout.
 */
public final class SitefInputLayoutBinding {
  private final LinearLayout rootView;

  public final TextView sitefInputTituloId;
  public final EditText sitefInputId;
  public final Button sitefInputBtnOkId;
  public final Button sitefInputBtnCancelarId;

  private SitefInputLayoutBinding(LinearLayout rootView, TextView sitefInputTituloId, EditText sitefInputId, Button sitefInputBtnOkId, Button sitefInputBtnCancelarId) {
    this.rootView = rootView;
    this.sitefInputTituloId = sitefInputTituloId;
    this.sitefInputId = sitefInputId;
    this.sitefInputBtnOkId = sitefInputBtnOkId;
    this.sitefInputBtnCancelarId = sitefInputBtnCancelarId;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Finds the four views in a fixed order: title, input, OK, then cancel. findViewById searches
   * the root and all of its descendants, so the views may sit at any depth. The first view not
   * found ends the search, and id then holds that view's resource id.
   */
  public static SitefInputLayoutBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.sitef_input_titulo_id;
      TextView sitefInputTituloId = rootView.findViewById(id);
      if (sitefInputTituloId == null) {
        break missingId;
      }

      id = R.id.sitef_input_id;
      EditText sitefInputId = rootView.findViewById(id);
      if (sitefInputId == null) {
        break missingId;
      }

      id = R.id.sitef_input_btn_ok_id;
      Button sitefInputBtnOkId = rootView.findViewById(id);
      if (sitefInputBtnOkId == null) {
        break missingId;
      }

      id = R.id.sitef_input_btn_cancelar_id;
      Button sitefInputBtnCancelarId = rootView.findViewById(id);
      if (sitefInputBtnCancelarId == null) {
        break missingId;
      }

      // The root is cast only after every lookup has succeeded, so a missing view is reported
      // before a wrong root type.
      return new SitefInputLayoutBinding((LinearLayout) rootView, sitefInputTituloId, sitefInputId, sitefInputBtnOkId, sitefInputBtnCancelarId);
    }
    // id keeps the last value assigned, which is the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
