/*
 * Checks the GID availability probe and the delayed resend of notes flagged
 * DADOS_CONTINGENCIA_GID='S'. Notes are seeded as authorized with a fixed protocol, one of them
 * with a corrupted check digit so the GID refuses it. The flag is then read back to tell which
 * notes were sent.
 */
package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import GID_Consultar_Disponibilidade.Class_Consultar_Disponibilidade_Gid;
import apoio.Dialogos;

class Class_Enviar_NFe_Contingencia_GIDTest {

    private static String Nota_Contingencia(int numero, boolean digito_certo) {
        String chave = Dialogos.nota(numero, "98.765.432/0001-10", "Venda", "1 - Normal", "1 - Saida");
        if (!digito_certo) {
            // Bumps the last digit, the check digit added by nota, by one modulo 10: 7 becomes 8
            // and 9 becomes 0.
            String errada = chave.substring(0, 43) + (char) ('0' + (chave.charAt(43) - '0' + 1) % 10);
            Dialogos.sql("UPDATE NFE_SAVE_DADOS SET DADOS_CHAVE_ACESSO=? WHERE DADOS_CHAVE_ACESSO=?", errada, chave);
            chave = errada;
        }
        Dialogos.sql("UPDATE NFE_SAVE_DADOS SET DADOS_CONTINGENCIA_GID='S' WHERE DADOS_CHAVE_ACESSO=?", chave);
        // Removing any old protocol row for this number first means the insert leaves exactly one
        // row.
        Dialogos.sql("DELETE FROM NFE_PROTOCOLO WHERE NUMERO=?", numero);
        Dialogos.sql("INSERT INTO NFE_PROTOCOLO (NUMERO, CHAVE, PROTOCOLO, STATUS) VALUES (?, ?, '143261234567890', 'Autorizada')", numero, chave);
        return chave;
    }

    private static String Situacao(String chave) {
        return Dialogos.consulta("SELECT DADOS_CONTINGENCIA_GID FROM NFE_SAVE_DADOS WHERE DADOS_CHAVE_ACESSO=?", chave).get(0);
    }

    @Test
    void gidIndisponivelNaoRecebeNada() {
        // With the address pointed at port 9, the probe must return false without showing any
        // dialog.
        Dialogos.sql("UPDATE WEB_SERVICE_GID SET WEB_SERVICE='https://localhost:9/gid'");
        try (Dialogos d = new Dialogos()) {
            assertFalse(new Class_Consultar_Disponibilidade_Gid().Consultar_Disponibilidade());
            assertTrue(d.mensagens.isEmpty(), d.texto());
        } finally {
            Dialogos.sql("UPDATE WEB_SERVICE_GID SET WEB_SERVICE='https://localhost:8443/gid'");
        }
        assertTrue(new Class_Consultar_Disponibilidade_Gid().Consultar_Disponibilidade());
    }

    @Test
    void reenviaAsVendasEmContingenciaCincoMinutosDepoisDoInicio() throws Exception {
        String aceita = Nota_Contingencia(9101, true);
        String recusada = Nota_Contingencia(9102, false);
        try (Dialogos d = new Dialogos()) {
            Menu_Principal.main(new String[0]);
            // 290 seconds is just under five minutes, so the accepted note must still be flagged
            // S.
            Thread.sleep(290000);
            assertEquals("S", Situacao(aceita));
            // Polls once a second for up to 120 seconds, until the accepted note is cleared to N
            // and the refusal message has appeared.
            for (int i = 0; i < 120 && (Situacao(aceita).equals("S") || !d.texto().contains("invalida")); i++) {
                Thread.sleep(1000);
            }
            assertEquals("N", Situacao(aceita));
            assertEquals("S", Situacao(recusada));
            assertTrue(d.texto().contains("Motivo: Chave de acesso " + recusada + " invalida"), d.texto());
        } finally {
            Dialogos.sql("UPDATE NFE_SAVE_DADOS SET DADOS_CONTINGENCIA_GID='N' WHERE DADOS_NUMERO IN (9101, 9102)");
        }
    }
}
