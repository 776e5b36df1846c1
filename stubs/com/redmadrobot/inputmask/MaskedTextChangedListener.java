// Stand-in for input-mask-android's MaskedTextChangedListener, which no registry here serves. It
// reads the masks that SitefActivity writes: "[0...]" one digit per 0, any other character as it
// stands, "\" taking the next character as it stands. Typed digits are shown inside the mask.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue);
    }

    private static final char DIGITO = '\0';

    private final StringBuilder mascara = new StringBuilder();
    private final EditText field;
    private final ValueListener valueListener;
    private boolean editando;

    public MaskedTextChangedListener(String format, EditText field, ValueListener valueListener) {
        this.field = field;
        this.valueListener = valueListener;
        boolean colchete = false;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '\\' && i + 1 < format.length()) {
                mascara.append(format.charAt(++i));
            } else if (c == '[' || c == ']') {
                colchete = c == '[';
            } else {
                // Only a 0 inside brackets becomes a digit slot here and every other character is
                // kept as a literal, while the library also takes 9, A, a, _ and - inside brackets
                // as input slots.
                mascara.append(colchete && c == '0' ? DIGITO : c);
            }
        }
    }

    /** The mask as a user reads it, a 0 for each digit: "00/00/0000". */
    public String placeholder() {
        return mascara.toString().replace(DIGITO, '0');
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editando) {
            return;
        }
        String digitos = s.toString().replaceAll("\\D", "");
        StringBuilder formatado = new StringBuilder();
        StringBuilder extraido = new StringBuilder();
        int proximo = 0;
        for (int i = 0; i < mascara.length() && proximo < digitos.length(); i++) {
            if (mascara.charAt(i) == DIGITO) {
                char digito = digitos.charAt(proximo++);
                formatado.append(digito);
                extraido.append(digito);
            } else {
                formatado.append(mascara.charAt(i));
            }
        }
        if (!formatado.toString().equals(s.toString())) {
            editando = true;
            field.setText(formatado);
            // The caret always goes to the end here, while the library puts it back where the user
            // was editing.
            field.setSelection(formatado.length());
            editando = false;
        }
        boolean preenchida = formatado.length() == mascara.length();
        valueListener.onTextChanged(preenchida, extraido.toString(), formatado.toString());
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            afterTextChanged(field.getText());
        }
    }
}
