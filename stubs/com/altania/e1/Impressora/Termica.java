// Stand-in for the receipt printer and its library: no device is driven. Each job is appended as a
// line to impressao.txt and each bitmap saved as a PNG beside it, in the folder that the system
// property "termica.dir" names, or else in the activity's files dir under "termica". A network
// connection (type 3) is a real TCP connection to ip:port. 0 means done; a negative code, refused.
package com.altania.e1.Impressora;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Termica {
    private static final int SEM_CONEXAO = -1;
    private static final int SEM_DADOS = -2;
    private static final int CONEXAO_REDE = 3;

    private static Activity activity;
    private static boolean aberta;
    private static Socket socket;
    private static int posicao;
    private static boolean gavetaAberta;
    private static int imagens;

    public static void setActivity(Activity mActivity) {
        activity = mActivity;
    }

    private static File pasta() {
        String dir = System.getProperty("termica.dir");
        File pasta = dir != null ? new File(dir) : new File(activity.getFilesDir(), "termica");
        pasta.mkdirs();
        return pasta;
    }

    public static int AbreConexaoImpressora(int tipo, String modelo, String conexao, int parametro) {
        FechaConexaoImpressora();
        if (tipo == CONEXAO_REDE) {
            socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(conexao, parametro), 3000);
            } catch (IOException e) {
                socket = null;
                throw new IllegalStateException("Impressora " + modelo + " sem resposta em " + conexao + ":" + parametro, e);
            }
        }
        aberta = true;
        return registra("CONEXAO tipo=" + tipo + " modelo=" + modelo + " " + conexao + ":" + parametro);
    }

    public static int FechaConexaoImpressora() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        aberta = false;
        return 0;
    }

    public static int ImpressaoTexto(String texto, int posicao, int estilo, int tamanho) {
        if (texto == null) {
            return SEM_DADOS;
        }
        return imprime("TEXTO posicao=" + posicao + " estilo=" + estilo + " tamanho=" + tamanho + ": " + texto);
    }

    public static int Corte(int linhas) {
        return imprime("CORTE " + linhas);
    }

    public static int AvancaPapel(int linhas) {
        return imprime("AVANCA " + linhas);
    }

    public static int DefinePosicao(int novaPosicao) {
        posicao = novaPosicao;
        return aberta ? 0 : SEM_CONEXAO;
    }

    public static int ImprimeBitmap(Bitmap bitmap) {
        if (!aberta) {
            return SEM_CONEXAO;
        }
        if (bitmap == null) {
            return SEM_DADOS;
        }
        File png = new File(pasta(), "imagem-" + (++imagens) + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return imprime("IMAGEM " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + png.getName());
    }

    public static int ImpressaoCodigoBarras(int tipo, String dados, int altura, int largura, int hri) {
        return imprimeDados("CODIGO_BARRAS tipo=" + tipo + " posicao=" + posicao + " altura=" + altura
                + " largura=" + largura + " hri=" + hri, dados);
    }

    public static int ImpressaoQRCode(String dados, int tamanho, int nivel) {
        return imprimeDados("QRCODE posicao=" + posicao + " tamanho=" + tamanho + " nivel=" + nivel, dados);
    }

    public static int ImprimeXMLNFCe(String xml, int indexcsc, String csc, int param) {
        return imprimeDados("NFCE indexcsc=" + indexcsc + " csc=" + csc + " param=" + param, xml);
    }

    public static int ImprimeXMLSAT(String xml, int param) {
        return imprimeDados("SAT param=" + param, xml);
    }

    public static int ImprimeCupomTEF(String base64) {
        return imprimeDados("TEF", base64);
    }

    /** 1: the drawer (1 open, 0 closed); 3: the paper sensor (1, paper present). */
    public static int StatusImpressora(int param) {
        if (!aberta) {
            return SEM_CONEXAO;
        }
        // Any param other than 1 always gives 1, meaning paper present, whereas a real printer's
        // paper sensor reports when the paper runs out.
        return param == 1 ? (gavetaAberta ? 1 : 0) : 1;
    }

    public static int AbreGavetaAltania() {
        int retorno = imprime("GAVETA");
        // gavetaAberta is never set back to false, so after one successful opening
        // StatusImpressora(1) reports the drawer open for the rest of the process, whereas a real
        // drawer's sensor reports it closed once it is pushed shut.
        gavetaAberta = retorno == 0;
        return retorno;
    }

    private static int imprimeDados(String trabalho, String dados) {
        if (dados == null || dados.isEmpty()) {
            return SEM_DADOS;
        }
        return imprime(trabalho + ": " + dados);
    }

    private static int imprime(String trabalho) {
        return aberta ? registra(trabalho) : SEM_CONEXAO;
    }

    private static int registra(String trabalho) {
        try (FileWriter out = new FileWriter(new File(pasta(), "impressao.txt"), true)) {
            out.write(trabalho.replace("\n", "\\n") + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }
}
