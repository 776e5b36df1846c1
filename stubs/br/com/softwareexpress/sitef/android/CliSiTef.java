// Stand-in for the SiTef client library together with the TEF server and the pinpad behind it: no
// network and no card. It runs the administrative menu (function 110) and debit (2) and credit (3)
// sales step by step, from what the operator answers, and keeps the approved sales' receipts for a
// reprint. Every call to the listener is posted through the message handler, never made from inside
// the call that caused it.
package br.com.softwareexpress.sitef.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CliSiTef {
    private static final int NENHUM_CAMPO = -1;
    private static final int NEGADA = -40;
    private static final int MODALIDADE_INVALIDA = -3;
    private static final int CANCELADA_OPERADOR = -2;
    private static final int NAO_CONFIGURADO = -1;

    private static CliSiTef instance;
    private static int ultimoNsu;
    private static String ultimoCupomCliente;
    private static String ultimoCupomEstabelecimento;

    private interface Passo {
        void continuar(String dados);
    }

    private Handler messageHandler;
    private Activity activity;
    private ICliSiTefListener listener;
    private Passo passo;
    private int stage;
    private String buffer = "";
    private int fieldId = NENHUM_CAMPO;

    public CliSiTef(Context context) {
    }

    public static CliSiTef getInstance() {
        return instance;
    }

    public int configure(String ip, String storeId, String terminalId, String params) {
        if (vazio(ip) || vazio(storeId) || vazio(terminalId)) {
            return NAO_CONFIGURADO;
        }
        instance = this;
        return 0;
    }

    public Handler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(Handler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getBuffer() {
        return buffer;
    }

    public int getFieldId() {
        return fieldId;
    }

    public int startTransaction(ICliSiTefListener listener, int functionId, String value, String taxInvoice,
                                String date, String time, String operator, String params) {
        this.listener = listener;
        stage = 1;
        if (functionId == 110) {
            menuAdministrativo();
        } else if (functionId == 2 || functionId == 3) {
            venda(functionId == 3, value);
        } else {
            resultado(MODALIDADE_INVALIDA);
        }
        return 0;
    }

    public int continueTransaction(String data) {
        Passo atual = passo;
        passo = null;
        if (atual != null) {
            atual.continuar(data == null ? "" : data);
        }
        return 0;
    }

    public int abortTransaction(int continua) {
        passo = null;
        resultado(CANCELADA_OPERADOR);
        return 0;
    }

    public int finishTransaction(int confirma, String taxInvoice, String date, String time, String params) {
        stage = 2;
        resultado(0);
        return 0;
    }

    private void menuAdministrativo() {
        passo(4, NENHUM_CAMPO, 0, 0, "Menu-Funcoes administrativas", d ->
                passo(21, NENHUM_CAMPO, 1, 1, "1:Teste de comunicacao;2:Reimpressao;3:Cancelamento;", opcao -> {
                    switch (opcao) {
                        case "1":
                            passo(0, 3203, 0, 0, "Comunicacao com o SiTef OK", x -> resultado(0));
                            break;
                        case "2":
                            reimpressao();
                            break;
                        case "3":
                            cancelamento();
                            break;
                        default:
                            resultado(MODALIDADE_INVALIDA);
                    }
                }));
    }

    private void reimpressao() {
        if (ultimoCupomCliente == null) {
            resultado(NEGADA);
            return;
        }
        passo(0, 121, 0, 0, ultimoCupomCliente, d ->
                passo(0, 122, 0, 0, ultimoCupomEstabelecimento, x -> resultado(0)));
    }

    private void cancelamento() {
        passo(30, 146, 1, 12, "Valor da transacao original", valor ->
                passo(30, 516, 1, 6, "NSU da transacao original", nsuOriginal -> {
                    long centavos = centavos(valor);
                    // Any positive value with any NSU that has a digit is approved as a
                    // cancellation, without looking for an earlier sale with that value and NSU,
                    // whereas a real host cancels only a transaction it has on record.
                    if (centavos <= 0 || nsuOriginal.replaceAll("\\D", "").isEmpty()) {
                        resultado(NEGADA);
                        return;
                    }
                    String titulo = "CANCELAMENTO\nNSU ORIGINAL: " + nsuOriginal.replaceAll("\\D", "");
                    aprovada("10", "", titulo, reais(centavos), () -> resultado(0));
                }));
    }

    private void venda(boolean credito, String valor) {
        String reais = reais(centavos(valor));
        passo(3, NENHUM_CAMPO, 0, 0, "Insira ou passe o cartao", d ->
                passo(23, NENHUM_CAMPO, 0, 0, "", x ->
                        passo(30, 512, 13, 16, "Digite o numero do cartao", numero -> {
                            String cartao = numero.replaceAll("\\D", "");
                            // Only the length of the number is checked here. Any 13 to 16 digits
                            // go on to approval with no card present, whereas a real sale is
                            // authorized or denied by the card's issuer through the TEF host.
                            if (cartao.length() < 13 || cartao.length() > 16) {
                                resultado(NEGADA);
                            } else if (!credito) {
                                confirma("01", cartao, "DEBITO", reais);
                            } else {
                                passo(21, NENHUM_CAMPO, 1, 1, "1:A vista;2:Parcelado;", forma -> {
                                    if (forma.equals("1")) {
                                        confirma("02", cartao, "CREDITO A VISTA", reais);
                                    } else if (forma.equals("2")) {
                                        passo(30, 505, 1, 2, "Numero de parcelas", parcelas -> {
                                            int n = parcelas.replaceAll("\\D", "").isEmpty() ? 0 : Integer.parseInt(parcelas.replaceAll("\\D", ""));
                                            if (n < 2) {
                                                resultado(NEGADA);
                                            } else {
                                                confirma("03", cartao, "CREDITO PARCELADO EM " + n + "X", reais);
                                            }
                                        });
                                    } else {
                                        resultado(MODALIDADE_INVALIDA);
                                    }
                                });
                            }
                        })));
    }

    private void confirma(String tipo, String cartao, String titulo, String reais) {
        passo(20, NENHUM_CAMPO, 1, 1, "Confirma R$ " + reais + "?", resposta -> {
            if (!resposta.equals("0")) {
                resultado(CANCELADA_OPERADOR);
                return;
            }
            aprovada(tipo, cartao, titulo, reais, () ->
                    passo(22, NENHUM_CAMPO, 0, 0, "Retire o cartao", x -> resultado(0)));
        });
    }

    /** Sends the data fields and both receipts of an approved transaction, then goes on to fim. */
    private void aprovada(String tipo, String cartao, String titulo, String reais, Runnable fim) {
        // The NSU and the authorization code are made up locally. The NSU counts up from 1 in a
        // static field that starts over with each process, and the authorization code is a hash of
        // the card, NSU and time, whereas in a real sale both come back from the TEF host.
        String nsu = String.format("%06d", ++ultimoNsu);
        Date agora = new Date();
        String autorizacao = String.format("%06d", Math.floorMod((cartao + nsu + agora.getTime()).hashCode(), 1000000));
        String mascarado = cartao.isEmpty() ? "" : cartao.substring(0, 6) + "******" + cartao.substring(cartao.length() - 4);
        String corpo = titulo + "\n"
                + (cartao.isEmpty() ? "" : "CARTAO: ************" + cartao.substring(cartao.length() - 4) + "\n")
                + "VALOR: R$ " + reais + "\n"
                + "NSU: " + nsu + " AUT: " + autorizacao + "\n"
                + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(agora);
        String cliente = "COMPROVANTE TEF\nVIA CLIENTE\n" + corpo;
        String estabelecimento = "COMPROVANTE TEF\nVIA ESTABELECIMENTO\n" + corpo;
        if (!cartao.isEmpty()) {
            ultimoCupomCliente = cliente;
            ultimoCupomEstabelecimento = estabelecimento;
        }
        String bandeira = cartao.startsWith("4") ? "00002" : cartao.startsWith("5") ? "00001" : cartao.startsWith("3") ? "00003" : "00000";
        passo(0, 100, 0, 0, tipo, a ->
        passo(0, 145, 0, 0, reais, v ->
        passo(0, 132, 0, 0, bandeira, b ->
        passo(0, 512, 0, 0, mascarado, c ->
        passo(0, 133, 0, 0, nsu, d ->
        passo(0, 134, 0, 0, String.format("%09d", 100000000 + ultimoNsu), e ->
        passo(0, 135, 0, 0, autorizacao, f ->
        passo(0, 105, 0, 0, new SimpleDateFormat("yyyyMMddHHmmss").format(agora), g ->
        passo(0, 121, 0, 0, cliente, h ->
        passo(0, 122, 0, 0, estabelecimento, i -> fim.run()))))))))));
    }

    private void passo(int command, int campo, int minLength, int maxLength, String texto, Passo proximo) {
        posta(() -> {
            buffer = texto;
            fieldId = campo;
            passo = proximo;
            listener.onData(stage, command, campo, minLength, maxLength, null);
        });
    }

    private void resultado(int resultCode) {
        int estagio = stage;
        posta(() -> listener.onTransactionResult(estagio, resultCode));
    }

    private void posta(Runnable chamada) {
        (messageHandler != null ? messageHandler : new Handler(Looper.getMainLooper())).post(chamada);
    }

    private static long centavos(String valor) {
        String digitos = valor == null ? "" : valor.replaceAll("\\D", "");
        return digitos.isEmpty() ? 0 : Long.parseLong(digitos);
    }

    private static String reais(long centavos) {
        return String.format("%d,%02d", centavos / 100, centavos % 100);
    }

    private static boolean vazio(String texto) {
        return texto == null || texto.isEmpty();
    }
}
