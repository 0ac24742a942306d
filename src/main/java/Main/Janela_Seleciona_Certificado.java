/*
 * Modal dialog listing every alias in the Windows certificate store, with the first one
 * preselected. Selecionar stores the selected alias in Menu_Principal.CERTIFICADO_DIGITAL, where
 * the signer and the SSL setup read it, and closes the dialog. It is the default button, so Enter
 * triggers it too. A failure to read the store is shown and leaves the list empty.
 */
package Main;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.security.KeyStore;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Janela modal com os certificados do repositório do Windows; o escolhido vai para
 * Menu_Principal.CERTIFICADO_DIGITAL.
 */
public class Janela_Seleciona_Certificado extends JDialog {

    public Janela_Seleciona_Certificado(Frame parent, boolean modal) {
        super(parent, "Selecione o Certificado Digital", modal);
        JList<String> certificados = new JList<>();
        try {
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            ks.load(null, null);
            certificados.setListData(Collections.list(ks.aliases()).toArray(new String[0]));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Erro ao ler os certificados: " + e.toString());
        }
        // On an empty list this selects nothing, so the button stays inert. Closing the dialog
        // without choosing keeps the previous alias.
        certificados.setSelectedIndex(0);
        JButton selecionar = new JButton("Selecionar");
        selecionar.addActionListener(e -> {
            if (certificados.getSelectedValue() != null) {
                Menu_Principal.CERTIFICADO_DIGITAL = certificados.getSelectedValue();
                dispose();
            }
        });
        add(new JScrollPane(certificados), BorderLayout.CENTER);
        add(selecionar, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(selecionar);
        setSize(420, 240);
        setLocationRelativeTo(parent);
    }
}
