/*
 * Modal dialog that shows the static Mensagen_Erro in a read-only, word-wrapped text area, with an
 * OK button that closes it. The text is read once in the constructor, so callers set the field
 * before creating the dialog.
 */
package Depuracao;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Janela modal que mostra a mensagem de erro guardada em Mensagen_Erro.
 */
public class Erros extends JDialog {

    public static String Mensagen_Erro;

    public Erros(Frame parent, boolean modal) {
        super(parent, "ERRO", modal);
        JTextArea texto = new JTextArea(Mensagen_Erro, 8, 50);
        texto.setEditable(false);
        texto.setLineWrap(true);
        texto.setWrapStyleWord(true);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> dispose());
        add(new JScrollPane(texto), BorderLayout.CENTER);
        add(ok, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }
}
