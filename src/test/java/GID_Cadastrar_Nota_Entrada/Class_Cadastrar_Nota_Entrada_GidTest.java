/*
 * Drives inbound-note registration in the GID, with Dialogos answering the prompts and recording
 * each dialog's text. One test registers a stored note and expects the same key to be refused the
 * second time. The other reads the request XML left in Xmls_GID to check the supplier type derived
 * from the document's digits.
 */
package GID_Cadastrar_Nota_Entrada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Cadastrar_Nota_Entrada_GidTest {

    @Test
    void cadastraNotaGravadaERecusaASegundaVez() {
        String chave = Dialogos.nota(7001, "98.765.432/0001-10", "Compra para comercializacao", "1 - Normal", "0 - Entrada");
        try (Dialogos d = new Dialogos(chave, "143260000000701", "2026-12-10")) {
            Menu_Principal.Cadastrar_Nota_Entrada_Gid();
            // The three answered prompts come first, so the GID reply is the fourth recorded
            // dialog.
            assertEquals("Nota de entrada cadastrada no GID: Nota fiscal de entrada cadastrada", d.mensagens.get(3));
        }
        try (Dialogos d = new Dialogos(chave, "143260000000701", "2026-12-10")) {
            Menu_Principal.Cadastrar_Nota_Entrada_Gid();
            assertEquals("Erro no Arquivo XML de Cadastro da NFe: \n\nMotivo: Nota fiscal de entrada " + chave + " ja cadastrada", d.mensagens.get(3));
            assertEquals("Nota de entrada não cadastrada no GID.", d.mensagens.get(4));
        }
    }

    private static String Enviado(String documento) throws Exception {
        // nota makes a fresh random key on each call, so reusing number 7002 is not refused as
        // already registered.
        String chave = Dialogos.nota(7002, documento, "Compra", "1 - Normal", "0 - Entrada");
        try (Dialogos d = new Dialogos()) {
            assertTrue(new Class_Cadastrar_Nota_Entrada_Gid().Cadastra_Nota_Entrada_Gid(chave, "1", "2026-12-10", "1"), d.texto());
        }
        return new String(Files.readAllBytes(Paths.get("Xmls_GID/Envio_Cadastrar_Nfe.xml")), StandardCharsets.UTF_8);
    }

    @Test
    void tipoDoFornecedorPeloTamanhoDoDocumento() throws Exception {
        assertTrue(Enviado("123.456.789-09").contains("<CNPJ_CPF>12345678909</CNPJ_CPF><TIPO>F</TIPO>"));
        assertTrue(Enviado("98.765.432/0001-10").contains("<CNPJ_CPF>98765432000110</CNPJ_CPF><TIPO>J</TIPO>"));
        // Punctuation is stripped from the document. Eleven digits give F, fourteen give J, and
        // the five-digit 12345 gets no TIPO element at all.
        assertFalse(Enviado("12345").contains("<TIPO>"));
    }
}
