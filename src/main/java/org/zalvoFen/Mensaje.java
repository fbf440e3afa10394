package org.zalvoFen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * La clase <code>Mensaje</code> es el diálogo modal con el que la aplicación
 * informa al usuario. Se muestra al construirse y se destruye al cerrarse.
 */
public class Mensaje extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final int ANCHO = 320;

    /**
     * Constructor que muestra el mensaje y espera a que se cierre.
     *
     * @param propietario ventana propietaria, o null si no tiene
     * @param icono ruta del icono en el classpath
     * @param texto texto del mensaje
     * @param alineacion alineación del texto ("center", "left"...)
     * @param foco componente que recupera el foco al cerrarse, o null
     * @param alto alto en píxeles del área del texto
     */
    public Mensaje(Window propietario, String icono, String texto, String alineacion, Component foco, int alto) {
        // APPLICATION_MODAL makes setVisible below block until the dialog is disposed, so the
        // constructor returns only after the user closes it.
        super(propietario, "Información", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // texto and alineacion go into the HTML as given. The fixed width makes long text wrap at
        // 320 px.
        JLabel etiqueta = new JLabel("<html><div style='width:" + ANCHO + "px;text-align:" + alineacion + "'>"
                + texto + "</div></html>", new ImageIcon(Mensaje.class.getResource(icono)), JLabel.LEFT);
        etiqueta.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Only the height is forced, so text taller than alto is cut off.
        etiqueta.setPreferredSize(new Dimension(etiqueta.getPreferredSize().width, alto));
        JButton aceptar = new JButton("Aceptar");
        aceptar.addActionListener(evento -> dispose());
        JPanel botones = new JPanel(new FlowLayout(FlowLayout.CENTER));
        botones.add(aceptar);
        add(etiqueta, BorderLayout.CENTER);
        add(botones, BorderLayout.SOUTH);
        // Enter presses Aceptar.
        getRootPane().setDefaultButton(aceptar);
        pack();
        setLocationRelativeTo(propietario);
        setVisible(true);
        // Runs only after the dialog has closed, because setVisible blocks until then.
        if (foco != null) {
            foco.requestFocusInWindow();
        }
    }
}
