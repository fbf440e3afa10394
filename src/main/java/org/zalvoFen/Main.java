package org.zalvoFen;

import java.awt.EventQueue;

import org.syverix.errorAccessObject.DeclareException;
import org.syverix.essential.Parameter;
import org.syverix.essential.StringFast;
import org.syverix.serviceAcessObject.Sao;

public class Main {

    public static void main(String[] args) {
        // The Swing windows are created on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                iniciar();
            }
        });
    }

    /**
     * El método iniciar se encarga de llamar al método
     * <code>esVersionActual</code> y en el caso de ser verdadera abrira la
     * ventana del menú de la aplicación y en el caso de la versión en desuso
     * muestra un mensaje informativo sobre ello.
     *
     */
    private static void iniciar() {
        // The version check makes a web service call on the event thread. The window appears only
        // after that call returns.
        if (esVersionActual()) {
            new Menu(null);
        } else {
            new Mensaje(null, "/ic_info_black_18dp.png", "Se ha detectado una nueva versión de la aplicación"
                    + " por lo que debe proceder a descargarla desde la página oficial.", "center", null, 75);
        }
    }

    /**
     * El método esVersionActual se encarga de realizar el proceso del método
     * <code>esVersionActualProceso</code> y en el caso que exista alguna
     * excepción de declaración devolverá true.
     *
     * @return boolean
     */
    private static boolean esVersionActual() {
        try {
            return esVersionActualProceso();
        } catch (DeclareException e) {
            // When the version cannot be read, the application is treated as current, so it still
            // opens without the service.
            return true;
        }
    }

    /**
     * El método esVersionActualProceso se encarga de cargar un servicio web,
     * coger la versión publicada, cargar la versión de la aplicación y
     * comparar las dos versiones.
     *
     * @return boolean
     * @throws DeclareException
     */
    private static boolean esVersionActualProceso() throws DeclareException {
        Sao sao = new Sao("http://version.servicio.example:8080/tasa/tasa", "http://tasa.org/", "valor", "firma");
        StringFast versionActual = new StringFast(sao.cogerValor());
        Parameter parameter = new Parameter();
        String versionPrograma = parameter.propiedadCfg("version");
        // The published version must match the "version" property from the configuration for the
        // menu to open.
        return versionActual.esIgualA(versionPrograma);
    }
}
