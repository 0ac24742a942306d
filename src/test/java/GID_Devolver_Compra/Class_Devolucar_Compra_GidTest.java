/*
 * Checks purchase returns sent to the GID through Menu_Principal, with notes and stock
 * reservations seeded directly in the test database. It inspects both the dialogs and the request
 * XML left in Xmls_GID. This includes checking that a key with no stored note does not send data
 * left from an earlier note.
 */
package GID_Devolver_Compra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Devolucar_Compra_GidTest {

    @Test
    void devolveCompraComOsDoisItensDaReserva() throws Exception {
        String chave = Dialogos.nota(7101, "123.456.789-09", "Devolucao de compra", "4 - Devolucao", "1 - Saida");
        // These two reservation rows on the same key are the two items counted in the success
        // message.
        Dialogos.sql("INSERT INTO RESERVA_ESTOQUE (R_CHAVE_NFE, R_CODIGO_OPERADOR, R_CODIGO_PRODUTO) VALUES (?, ?, '1007')", chave, Menu_Principal.Codigo_Usuario);
        Dialogos.sql("INSERT INTO RESERVA_ESTOQUE (R_CHAVE_NFE, R_CODIGO_OPERADOR, R_CODIGO_PRODUTO) VALUES (?, ?, '1008')", chave, Menu_Principal.Codigo_Usuario);
        try (Dialogos d = new Dialogos(chave, "143260000007101", "2026-12-11", "250,75")) {
            Menu_Principal.Devolucao_Compra_Gid();
            assertEquals("Devolução de compra registrada no GID: Devolucao de compra registrada com 2 itens", d.mensagens.get(4));
        }
        String enviado = new String(Files.readAllBytes(Paths.get("Xmls_GID/Envio_Devolucao_Compra.xml")), StandardCharsets.UTF_8);
        // The supplier document 123.456.789-09 has 11 digits, so the request marks it as F.
        assertTrue(enviado.contains("<TIPO>F</TIPO>"), enviado);
    }

    @Test
    void chaveSemNotaNaoEnviaOsDadosDeOutraNota() throws Exception {
        // A primeira devolução lê a nota e para no código de produto não numérico da reserva.
        String chave = Dialogos.nota(7102, "123.456.789-09", "Devolucao de compra", "4 - Devolucao", "1 - Saida");
        Dialogos.sql("INSERT INTO RESERVA_ESTOQUE (R_CHAVE_NFE, R_CODIGO_OPERADOR, R_CODIGO_PRODUTO) VALUES (?, ?, 'X1')", chave, Menu_Principal.Codigo_Usuario);
        // Keeps the 25-digit prefix and the tail from index 34, and swaps the nine-digit note
        // number for 000007199. The result is a key with no stored note.
        String sem_nota = chave.substring(0, 25) + "000007199" + chave.substring(34);
        // Eight answers, four for each of the two runs, consumed in order.
        try (Dialogos d = new Dialogos(chave, "1", "2026-12-11", "0,00", sem_nota, "1", "2026-12-11", "0,00")) {
            Menu_Principal.Devolucao_Compra_Gid();
            Menu_Principal.Devolucao_Compra_Gid();
            assertEquals("Devolução de compra não registrada no GID.", d.mensagens.get(d.mensagens.size() - 1));
        }
        String enviado = new String(Files.readAllBytes(Paths.get("Xmls_GID/Envio_Devolucao_Compra.xml")), StandardCharsets.UTF_8);
        assertFalse(enviado.contains(sem_nota), enviado);
    }
}
