// Replacement for the project's log server, which can't be had here: it answers the two endpoints
// that ServiceEndPoints posts to and keeps what arrives in a folder, one file a request with the
// pdv_idq, pdv_referencia and funcionario headers. Start: java stubs/logserver/LogServer.java PORT FOLDER
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogServer {
    private static final Pattern TEXTO = Pattern.compile("\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*", Pattern.DOTALL);
    private static final String NUMEROS = "\\[\\s*(?:-?\\d+\\s*(?:,\\s*-?\\d+\\s*)*)?\\]";
    private static final Pattern ARQUIVOS = Pattern.compile("\\s*\\[\\s*(?:" + NUMEROS + "\\s*(?:,\\s*" + NUMEROS + "\\s*)*)?\\]\\s*");
    private static final Pattern ARQUIVO = Pattern.compile("\\[([^\\[\\]]*)\\]");

    private final Path pasta;
    private final AtomicInteger pedidos = new AtomicInteger();

    private LogServer(Path pasta) {
        this.pasta = pasta;
    }

    public static void main(String[] args) throws IOException {
        Path pasta = Files.createDirectories(Paths.get(args[1]));
        LogServer logServer = new LogServer(pasta);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/postlogs", exchange -> logServer.atende(exchange, true));
        server.createContext("/enviar-arquivos", exchange -> logServer.atende(exchange, false));
        server.start();
        System.out.println("Log server on http://127.0.0.1:" + args[0] + "/ keeping requests in " + pasta.toAbsolutePath());
    }

    private void atende(HttpExchange exchange, boolean logs) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                responde(exchange, 405, erro("METHOD_NOT_ALLOWED", "Use POST"));
                return;
            }
            String corpo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher texto = TEXTO.matcher(corpo);
            if (logs ? !texto.matches() : !ARQUIVOS.matcher(corpo).matches()) {
                responde(exchange, 400, erro("BAD_REQUEST", logs ? "Esperado um texto JSON" : "Esperada uma lista de arquivos JSON"));
                return;
            }
            int numero = pedidos.incrementAndGet();
            StringBuilder registro = new StringBuilder();
            for (String header : new String[] {"pdv_idq", "pdv_referencia", "funcionario"}) {
                registro.append(header).append(": ").append(exchange.getRequestHeaders().getFirst(header)).append('\n');
            }
            if (logs) {
                registro.append('\n').append(textoJson(texto.group(1)));
            } else {
                Matcher arquivo = ARQUIVO.matcher(corpo.trim().substring(1));
                for (int i = 1; arquivo.find(); i++) {
                    Path destino = pasta.resolve("arquivo-" + numero + "-" + i + ".bin");
                    Files.write(destino, bytes(arquivo.group(1)));
                    registro.append("arquivo: ").append(destino.getFileName()).append('\n');
                }
            }
            Files.writeString(pasta.resolve((logs ? "postlogs-" : "enviar-arquivos-") + numero + ".txt"), registro);
            responde(exchange, 200, "OK");
        }
    }

    private static String textoJson(String escapado) {
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < escapado.length(); i++) {
            char c = escapado.charAt(i);
            if (c != '\\') {
                texto.append(c);
                continue;
            }
            char e = escapado.charAt(++i);
            switch (e) {
                case 'n': texto.append('\n'); break;
                case 'r': texto.append('\r'); break;
                case 't': texto.append('\t'); break;
                case 'b': texto.append('\b'); break;
                case 'f': texto.append('\f'); break;
                case 'u': texto.append((char) Integer.parseInt(escapado.substring(i + 1, i + 5), 16)); i += 4; break;
                default: texto.append(e);
            }
        }
        return texto.toString();
    }

    private static byte[] bytes(String numeros) {
        String[] partes = numeros.trim().isEmpty() ? new String[0] : numeros.split(",");
        byte[] bytes = new byte[partes.length];
        for (int i = 0; i < partes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(partes[i].trim());
        }
        return bytes;
    }

    private static String erro(String status, String mensagem) {
        return "{\"status\":\"" + status + "\",\"message\":\"" + mensagem + "\",\"errors\":[\"" + mensagem + "\"]}";
    }

    private static void responde(HttpExchange exchange, int codigo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", codigo == 200 ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
