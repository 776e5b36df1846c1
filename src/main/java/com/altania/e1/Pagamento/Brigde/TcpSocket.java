/*
 * Wraps one java.net.Socket for a client that connects, writes a request and reads a reply. Each
 * blocking step runs on a new thread that the calling thread joins at once, so the caller still
 * waits for the outcome. Failures inside the thread are logged and kept in a flag, which the
 * caller turns into false, Constantes.ERROR or null. The socket field is the only shared state:
 * connect sets it, write and readAll use it, and close clears it, so connect must succeed before
 * the other calls.
 */
package com.altania.e1.Pagamento.Brigde;

import android.util.Log;

import com.altania.e1.Impressora.Utilidades.Utilidades;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

final class TcpSocket {
    public static final String TAG = "TcpSocket";
    /**
     * The field is null before connect, after a failed connect and after close. The worker thread
     * writes it and the caller reads it only after join, which makes the thread's write visible to
     * the caller.
     */
    private Socket socket;

    /**
     * Conecta-se no endereço designado
     *
     * @param ip    IPv4
     * @param port  Porta
     * @return Sucesso/Falha na conexão
     */
    boolean connect(String ip, int port) {
        class TcpConnect implements Runnable {
            private boolean error;

            public boolean isError() {
                return error;
            }

            @Override
            public void run() {
                try {
                    socket = new Socket();
                    // Waits at most TIMEOUT_SOCKET (3000 ms) for the connection, so an unreachable
                    // host ends in an exception and a false result instead of a long block.
                    socket.connect(new InetSocketAddress(ip, port), Constantes.TIMEOUT_SOCKET);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                    socket = null;
                    error = true;
                }
            }
        }
        TcpConnect r = new TcpConnect();
        Thread t = new Thread(r);

        t.start();
        boolean canJoin = true;
        try {
            Log.d(TAG, String.format("Conectando-se com %s:%d", ip, port));
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            canJoin = false;
        }

        // An interrupted join counts as a failure, just like a null socket or an error recorded by
        // the thread.
        if (!canJoin || socket == null || r.isError()) {
            Log.e(TAG, "Erro ao se conectar");
            return false;
        }

        Log.d(TAG, "Conexão bem-sucedida");
        return true;
    }

    /**
     * Fecha a porta atual
     */
    void close() {
        try {
            Log.d(TAG, "Encerrando conexão...");
            // If there is no socket, as after a failed connect or a second close, this throws a
            // NullPointerException that is caught and logged. The field is set to null in either
            // case.
            socket.close();
            Log.d(TAG, "Conexão encerrada com sucesso");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }
        socket = null;
    }

    /**
     * Transmite dados através da porta atual
     *
     * @param data Dados a serem transmitidos
     * @return sz: Tamanho real dos dados escritos.
     * Se <b>sz</b> for <= 0: ERRO.
     */
    int write(byte[] data) {
        class TcpWrite implements Runnable {
            private boolean error;
            private int sz;

            public int getSz() {
                return sz;
            }

            public boolean isError() {
                return error;
            }

            @Override
            public void run() {
                try {
                    // A new DataOutputStream wraps the stream on each call, so size() counts only
                    // this call's bytes. Writing 10 bytes returns 10, and an empty array returns
                    // 0, which the method contract treats as an error.
                    DataOutputStream os = new DataOutputStream(socket.getOutputStream());
                    os.write(data, 0, data.length);
                    os.flush();
                    sz = os.size();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                    error = true;
                }
            }
        }
        TcpWrite r = new TcpWrite();
        Thread t = new Thread(r);

        t.start();
        boolean canJoin = true;
        try {
            Log.d(TAG, "Escrevendo dados...");
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            canJoin = false;
        }

        if (!canJoin || r.isError()) {
            Log.e(TAG, "Erro ao escrever dados");
            return Constantes.ERROR;
        }

        Log.d(TAG, "Dados escritos com sucesso");
        return r.getSz();
    }

    /**
     * Lê todos os dados via um DataInputStream
     *
     * @param isTransactionResponse Informa se deve aguardar uma resposta de transação
     * @return wholeData: Bytes recebidos do buffer. Retorna <i>null</i> se ocorrer algum erro de leitura
     */
    byte[] readAll(boolean isTransactionResponse, int timeoutResposta) {
        class TcpReadAll implements Runnable {
            private byte[] rdBuffer;
            private int numReadTotal;
            private boolean error;

            public byte[] getRdBuffer() {
                return rdBuffer;
            }

            public int getNumReadTotal() {
                return numReadTotal;
            }

            public boolean isError() {
                return error;
            }

            @Override
            public void run() {
                try {
                    DataInputStream is = new DataInputStream(socket.getInputStream());
                    // Every call starts with the 3000 ms timeout, and a transaction reply replaces
                    // it with timeoutResposta. The timeout stays set on the socket until the next
                    // call changes it.
                    socket.setSoTimeout(Constantes.TIMEOUT_SOCKET);

                    int numReadInteractions;
                    int bufferSize = 8192;
                    byte[] buffer = new byte[bufferSize];

                    ArrayList<Byte> arr = new ArrayList<>();

                    // A transaction reply may arrive in pieces, so reads repeat while available()
                    // reports bytes after a 100 ms pause. For example, with 10000 bytes incoming,
                    // the first read may return 8192. If the other 1808 bytes arrive during the
                    // pause, a second read takes them and numReadTotal becomes 10000.
                    if (isTransactionResponse) {
                        socket.setSoTimeout(timeoutResposta);
                        do {
                            numReadInteractions = is.read(buffer);
                            if (numReadInteractions != -1) {
                                numReadTotal += numReadInteractions;
                                // copyOf trims each chunk to the bytes actually read, so unused
                                // buffer space is never appended.
                                arr.addAll(Utilidades.bytes2array(false, Arrays.copyOf(buffer, numReadInteractions)));
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.e(TAG, "Error: " + e.getMessage());
                                // An interrupted pause makes the call return null, although the
                                // loop keeps reading.
                                error = true;
                            }

                            Arrays.fill(buffer, (byte) 0);
                        } while (is.available() > 0);

                        rdBuffer = Utilidades.array2bytes(false, arr);
                    }
                    else {
                        // Any other reply gets a single read of at most 8192 bytes within 3000 ms,
                        // and any extra bytes stay in the stream for a later call.
                        numReadInteractions = is.read(buffer);
                        if (numReadInteractions != -1) {
                            numReadTotal = numReadInteractions;
                            rdBuffer = Arrays.copyOf(buffer, numReadTotal);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                    error = true;
                }
            }
        }
        TcpReadAll r = new TcpReadAll();
        Thread t = new Thread(r);

        t.start();
        boolean canJoin = true;
        try {
            Log.d(TAG, "Lendo dados...");
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            canJoin = false;
        }

        // A timeout arrives as an exception and an end of stream as zero bytes read. Both return
        // null, so callers never receive an empty array.
        if (!canJoin || r.isError() || r.getNumReadTotal() == 0) {
            Log.e(TAG, "Erro ao ler dados");
            return null;
        }

        Log.d(TAG, "Dados lidos com sucesso");
        return r.getRdBuffer();
    }

    /**
     * Informa se o socket interno está conectado
     *
     * @return <b>true</b> se está conectado. <b>false</b> se não está
     */
    boolean isConnected() {
        // Reflects only local state: a peer that has hung up still counts as connected until a
        // read or write fails.
        return socket != null && !socket.isClosed();
    }
}
