// Written as the view-binding generator writes it for res/layout/sitef_sim_nao_layout.xml.
package com.cylenor.fennetra.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenor.fennetra.R;

/**
 * Holds the title, the message and the OK and cancel buttons of sitef_sim_nao_layout. Every field
 * is final and set once in bind, and the root passed in must be a LinearLayout.
 */
public final class SitefSimNaoLayoutBinding {
  private final LinearLayout rootView;

  public final TextView sitefSimNaoTextTituloId;
  public final TextView sitefSimNaoTextId;
  public final Button sitefSimNaoTextBtnOkId;
  public final Button sitefSimNaoTextBtnCancelarId;

  private SitefSimNaoLayoutBinding(LinearLayout rootView, TextView sitefSimNaoTextTituloId, TextView sitefSimNaoTextId, Button sitefSimNaoTextBtnOkId, Button sitefSimNaoTextBtnCancelarId) {
    this.rootView = rootView;
    this.sitefSimNaoTextTituloId = sitefSimNaoTextTituloId;
    this.sitefSimNaoTextId = sitefSimNaoTextId;
    this.sitefSimNaoTextBtnOkId = sitefSimNaoTextBtnOkId;
    this.sitefSimNaoTextBtnCancelarId = sitefSimNaoTextBtnCancelarId;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up title, message, OK button and cancel button, in that order. A null result breaks out
   * of the labelled block with id left on the failing view. For example, if only
   * sitef_sim_nao_text_btn_ok_id is missing, the title and message are found first, and the
   * exception then names the OK button.
   */
  public static SitefSimNaoLayoutBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.sitef_sim_nao_text_titulo_id;
      TextView sitefSimNaoTextTituloId = rootView.findViewById(id);
      if (sitefSimNaoTextTituloId == null) {
        break missingId;
      }

      id = R.id.sitef_sim_nao_text_id;
      TextView sitefSimNaoTextId = rootView.findViewById(id);
      if (sitefSimNaoTextId == null) {
        break missingId;
      }

      id = R.id.sitef_sim_nao_text_btn_ok_id;
      Button sitefSimNaoTextBtnOkId = rootView.findViewById(id);
      if (sitefSimNaoTextBtnOkId == null) {
        break missingId;
      }

      id = R.id.sitef_sim_nao_text_btn_cancelar_id;
      Button sitefSimNaoTextBtnCancelarId = rootView.findViewById(id);
      if (sitefSimNaoTextBtnCancelarId == null) {
        break missingId;
      }

      // The binding is built only once all four views exist, so none of its fields is ever null.
      return new SitefSimNaoLayoutBinding((LinearLayout) rootView, sitefSimNaoTextTituloId, sitefSimNaoTextId, sitefSimNaoTextBtnOkId, sitefSimNaoTextBtnCancelarId);
    }
    // This runs only after a break, so id is always the id of a view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
