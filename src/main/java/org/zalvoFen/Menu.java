package org.zalvoFen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.syverix.certificateAccessObject.Cao;
import org.syverix.errorAccessObject.DeclareException;

/**
 * La clase <code>Menu</code> es la ventana principal de la aplicación: lista
 * los certificados del almacén personal de Windows, carga certificados desde
 * ficheros PKCS#12 y muestra los datos del certificado cargado.
 */
public class Menu extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final String ICONO = "/ic_info_black_18dp.png";
    /**
     * Filled once, when the field is initialised; the list is never refreshed afterwards. MenuTest
     * uses these package-private fields directly.
     */
    final JList<String> listaWindows = new JList<>(Cao.listarWindows().toArray(new String[0]));
    final JTextField campoFichero = new JTextField(20);
    final JPasswordField campoClave = new JPasswordField(10);
    final JButton botonCargar = new JButton("Cargar");
    final JLabel etiquetaDatos = new JLabel("Ningún certificado cargado.");
    private final JLabel etiquetaServidor = new JLabel("Servidor de sello de tiempo: comprobando...");

    /**
     * Constructor que muestra el menú centrado sobre la ventana indicada, o en
     * la pantalla si es null.
     *
     * @param ventana
     */
    public Menu(Component ventana) {
        super("Security");
        // Closing the window ends the JVM; tests call dispose instead.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JButton botonExaminar = new JButton("Examinar...");
        botonExaminar.addActionListener(evento -> examinar());
        botonCargar.addActionListener(evento -> cargarFichero());
        listaWindows.addListSelectionListener(evento -> {
            // Skipping adjusting events loads once per mouse selection instead of on every drag
            // step. Skipping an empty selection avoids loading when the list is cleared.
            if (!evento.getValueIsAdjusting() && !listaWindows.isSelectionEmpty()) {
                cargarWindows();
            }
        });
        JScrollPane almacen = new JScrollPane(listaWindows);
        almacen.setBorder(BorderFactory.createTitledBorder("Almacén personal de Windows"));
        JPanel fichero = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fichero.setBorder(BorderFactory.createTitledBorder("Fichero PKCS#12"));
        fichero.add(campoFichero);
        fichero.add(botonExaminar);
        fichero.add(new JLabel("Contraseña:"));
        fichero.add(campoClave);
        fichero.add(botonCargar);
        etiquetaDatos.setBorder(BorderFactory.createTitledBorder("Certificado cargado"));
        JPanel inferior = new JPanel(new BorderLayout());
        inferior.add(fichero, BorderLayout.NORTH);
        inferior.add(etiquetaDatos, BorderLayout.CENTER);
        inferior.add(etiquetaServidor, BorderLayout.SOUTH);
        add(almacen, BorderLayout.CENTER);
        add(inferior, BorderLayout.SOUTH);
        setSize(720, 440);
        setLocationRelativeTo(ventana);
        setVisible(true);
        // The time-stamp check may wait on the network, so it runs off the event thread. The label
        // is then updated through invokeLater, because Swing components are touched only on the
        // event thread.
        new Thread(() -> {
            String estado = Cao.estaActivadoAlgunServidorDeSelloDeTiempo() ? "accesible" : "no accesible";
            EventQueue.invokeLater(() -> etiquetaServidor.setText("Servidor de sello de tiempo: " + estado));
        }).start();
    }

    /**
     * El método examinar permite elegir el fichero PKCS#12 que se cargará.
     */
    private void examinar() {
        JFileChooser selector = new JFileChooser(campoFichero.getText());
        selector.setFileFilter(new FileNameExtensionFilter("Certificados PKCS#12 (.p12, .pfx)", "p12", "pfx"));
        if (selector.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            campoFichero.setText(selector.getSelectedFile().getPath());
            campoClave.requestFocusInWindow();
        }
    }

    /**
     * El método cargarWindows carga el certificado elegido en la lista del
     * almacén personal de Windows.
     */
    private void cargarWindows() {
        try {
            mostrar(new Cao(listaWindows.getSelectedValue()));
        } catch (GeneralSecurityException | DeclareException e) {
            // Mensaje is modal and blocks this listener until it closes, then gives focus back to
            // the list.
            new Mensaje(this, ICONO, "No se ha podido cargar el certificado del almacén de Windows.", "center",
                    listaWindows, 75);
        }
    }

    /**
     * El método cargarFichero carga el certificado del fichero PKCS#12 con la
     * contraseña indicada.
     */
    private void cargarFichero() {
        try {
            mostrar(new Cao(campoFichero.getText(), new String(campoClave.getPassword())));
        } catch (IOException | GeneralSecurityException | DeclareException e) {
            new Mensaje(this, ICONO, "No se ha podido cargar el certificado: compruebe el fichero y la contraseña.",
                    "center", campoClave, 75);
        }
    }

    /**
     * El método mostrar enseña el titular, el identificador, el emisor y la
     * validez del certificado.
     *
     * @param cao certificado cargado
     * @throws DeclareException
     */
    private void mostrar(Cao cao) throws DeclareException {
        // Expiry is checked first, so an expired certificate shows "caducado" even though
        // esCertificadoValido is also false for it.
        String estado = cao.esCertificadoCaducado() ? "caducado" : cao.esCertificadoValido() ? "válido" : "no válido";
        etiquetaDatos.setText("<html>Titular: " + cao.nombre() + "<br>Identificador: " + cao.cogerIdentificador()
                + "<br>Emisor: " + cao.emisor() + "<br>Estado: " + estado + "</html>");
    }
}
