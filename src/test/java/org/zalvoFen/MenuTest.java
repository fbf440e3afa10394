/*
 * Loads a PKCS#12 file through the Menu window with the right password and then with a wrong one.
 * All Swing work runs on the event thread, while the test thread waits for windows with
 * Ventanas.esperar.
 */
package org.zalvoFen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syverix.certificateAccessObject.Certificados;

class MenuTest {

    @Test
    void cargaUnFicheroPkcs12YAvisaConLaClaveErronea(@TempDir Path carpeta) throws Exception {
        String fichero = Certificados.guardar(carpeta.resolve("firma.p12"), "firma",
                Certificados.crear("C=ES, O=ACCV, SERIALNUMBER=12345678Z, CN=MARIA GARCIA", 1, 30), "clave");
        EventQueue.invokeAndWait(() -> new Menu(null));
        Menu menu = Ventanas.esperar(Menu.class);
        EventQueue.invokeAndWait(() -> {
            menu.campoFichero.setText(fichero);
            menu.campoClave.setText("clave");
            // doClick runs cargarFichero on the event thread, so the label is updated before
            // invokeAndWait returns.
            menu.botonCargar.doClick();
        });
        assertTrue(menu.etiquetaDatos.getText().contains("Titular: MARIA GARCIA"), menu.etiquetaDatos.getText());

        EventQueue.invokeAndWait(() -> menu.campoClave.setText("mala"));
        // invokeLater, because the modal Mensaje blocks its caller until it is closed; the test
        // thread finds it and disposes of it.
        EventQueue.invokeLater(menu.botonCargar::doClick);
        Ventanas.esperar(Mensaje.class).dispose();
        menu.dispose();
    }
}
