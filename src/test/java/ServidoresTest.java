/*
 * Runs the application against a local ServidorSustituto server that is reached as an HTTP proxy,
 * or against a proxy port where nothing listens, and checks which window start-up opens, how Sao
 * reports a SOAP fault, and which time-stamp server Cao picks. Each test sets the proxy system
 * properties itself, and they are never cleared, so every test depends on the proxy values it
 * sets.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.syverix.certificateAccessObject.Cao;
import org.syverix.errorAccessObject.DeclareException;
import org.syverix.serviceAcessObject.Sao;
import org.zalvoFen.Main;
import org.zalvoFen.Mensaje;
import org.zalvoFen.Menu;
import org.zalvoFen.Ventanas;

/**
 * Pruebas con el servidor sustituto de stubs/ como proxy HTTP: el arranque
 * según la versión publicada y los servidores de sello de tiempo.
 */
class ServidoresTest {

    /**
     * Set only by proxy, so it stays null in a test that only calls proxySinServidor.
     */
    private HttpServer servidor;

    @AfterEach
    void pararServidor() {
        if (servidor != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            servidor.stop(0);
        }
    }

    /**
     * Port 0 makes the server bind any free port, which is then read back for http.proxyPort so
     * that plain http URLs are sent through it.
     */
    private void proxy(String... versiones) throws Exception {
        servidor = ServidorSustituto.iniciar(0, versiones);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
    }

    private static void proxySinServidor() throws Exception {
        // The socket only reserves a free port number and is closed on leaving the block, so the
        // proxy points at a port with no listener and connections are refused.
        try (ServerSocket libre = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(libre.getLocalPort()));
        }
    }

    @Test
    void arrancaElMenuConLaVersionPublicada() throws Exception {
        // The server publishes version 1.0 for the application firma, and the test expects the
        // main Menu window.
        proxy("firma=1.0");
        Main.main(new String[0]);
        Ventanas.esperar(Menu.class).dispose();
    }

    @Test
    void avisaDeUnaVersionNueva() throws Exception {
        // With version 2.0 published, the test expects a Mensaje dialog instead of the menu.
        proxy("firma=2.0");
        Main.main(new String[0]);
        Ventanas.esperar(Mensaje.class).dispose();
    }

    @Test
    void arrancaElMenuSinServicioDeVersiones() throws Exception {
        proxySinServidor();
        Main.main(new String[0]);
        Ventanas.esperar(Menu.class).dispose();
    }

    @Test
    void unFalloDelServicioNoEsUnaVersion() throws Exception {
        // Only otra is published, so the server answers arg0 firma with a fault and status 500;
        // getInputStream then throws IOException, which cogerValor wraps in DeclareException.
        proxy("otra=1.0");
        assertThrows(DeclareException.class,
                () -> new Sao("http://version.servicio.example:8080/tasa/tasa", "http://tasa.org/", "valor", "firma").cogerValor());
    }

    @Test
    void servidorDeSelloDeTiempo() throws Exception {
        proxy();
        // tsaURL is private in TSAClientBouncyCastle, so it is read through reflection.
        Field url = TSAClientBouncyCastle.class.getDeclaredField("tsaURL");
        url.setAccessible(true);
        assertEquals("http://tss.accv.es:8318/tsa", url.get(Cao.servidorDeSelloDeTiempo()));
        proxySinServidor();
        // With nothing listening on the proxy port, no time-stamp server is expected.
        assertNull(Cao.servidorDeSelloDeTiempo());
    }
}
