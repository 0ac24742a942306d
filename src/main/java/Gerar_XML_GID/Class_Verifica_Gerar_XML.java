package Gerar_XML_GID;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JOptionPane;

/**
 * Guarda uma cópia de cada XML trocado em Xmls_GID/, criando a pasta quando ela não existe.
 */
public class Class_Verifica_Gerar_XML {

    public void Gerar_XML_GID(String tipo, String xml, String nome) {
        try {
            File pasta = new File("Xmls_GID");
            pasta.mkdirs();
            // A repeated nome overwrites the earlier file, and a null xml is saved as the text
            // "null".
            Files.write(new File(pasta, nome + ".xml").toPath(), String.valueOf(xml).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Erro ao gravar o XML " + tipo + ": " + e.toString());
        }
    }
}
