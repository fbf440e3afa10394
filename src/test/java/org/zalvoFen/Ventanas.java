package org.zalvoFen;

import java.awt.Window;

/**
 * Espera de las ventanas que abre la aplicación en las pruebas.
 */
public final class Ventanas {

    /**
     * Devuelve la primera ventana visible del tipo indicado, esperando hasta
     * diez segundos a que aparezca.
     */
    public static <T extends Window> T esperar(Class<T> tipo) throws InterruptedException {
        // 100 tries with 100 ms between them gives about ten seconds in all.
        for (int intento = 0; intento < 100; intento++) {
            for (Window ventana : Window.getWindows()) {
                // getWindows also lists disposed windows, so only visible ones count.
                if (tipo.isInstance(ventana) && ventana.isVisible()) {
                    return tipo.cast(ventana);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No se ha abierto ninguna ventana " + tipo.getSimpleName());
    }
}
