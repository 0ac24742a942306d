/*
 * Shows a modal information dialog titled MENSAGEM DO SISTEMA over the given parent, returning
 * once the user closes it.
 */
package personalizados;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Mensagem do sistema ao usuário.
 */
public class IbrOptionpane {

    public static void Show(Component parent, String mensagem) {
        JOptionPane.showMessageDialog(parent, mensagem, "MENSAGEM DO SISTEMA", JOptionPane.INFORMATION_MESSAGE);
    }
}
