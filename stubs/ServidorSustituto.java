/*
 * Sustituto, en 127.0.0.1, de los servidores que nombra el programa: el servicio
 * SOAP de versiones (/tasa/tasa, operación valor: la versión publicada de la
 * aplicación de arg0, o un fallo SOAP si no la tiene) y los servidores de sello de
 * tiempo de ACCV (/tsa) y CATCERT (/psis/catcert/tsp), que solo responden para
 * verse accesibles. El programa llega a él como proxy HTTP:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PUERTO.
 * Uso: java ServidorSustituto PUERTO firma=1.0 [aplicación=versión ...]
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ServidorSustituto {

    private static final Pattern ARGUMENTO = Pattern.compile("<arg0>([^<]*)</arg0>");

    public static void main(String[] args) throws IOException {
        iniciar(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Arranca el servidor en el puerto indicado (0: uno libre) con las
     * versiones publicadas, cada una "aplicación=versión".
     */
    public static HttpServer iniciar(int puerto, String... versiones) throws IOException {
        Map<String, String> publicadas = new HashMap<>();
        for (String version : versiones) {
            String[] par = version.split("=", 2);
            publicadas.put(par[0], par[1]);
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/tasa/tasa", intercambio -> {
            Matcher argumento = ARGUMENTO.matcher(
                    new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String version = argumento.find() ? publicadas.get(argumento.group(1)) : null;
            String cuerpo = version != null
                    ? "<ns2:valorResponse xmlns:ns2=\"http://tasa.org/\"><return>" + version + "</return></ns2:valorResponse>"
                    : "<S:Fault><faultcode>S:Client</faultcode><faultstring>Aplicación desconocida</faultstring></S:Fault>";
            responder(intercambio, version != null ? 200 : 500,
                    "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + cuerpo
                    + "</S:Body></S:Envelope>");
        });
        HttpHandler selloDeTiempo = intercambio -> responder(intercambio, 200, "");
        servidor.createContext("/tsa", selloDeTiempo);
        servidor.createContext("/psis/catcert/tsp", selloDeTiempo);
        servidor.start();
        return servidor;
    }

    private static void responder(HttpExchange intercambio, int codigo, String cuerpo) throws IOException {
        byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        intercambio.sendResponseHeaders(codigo, datos.length == 0 ? -1 : datos.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(datos);
        }
    }
}
