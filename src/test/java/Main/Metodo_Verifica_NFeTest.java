/*
 * Exercises Menu_Principal.Verificar_Nota over seeded notes: a normal sale, a sale refused by the
 * GID, a purchase return, a key with only a reservation, and notes first stored as Recebida.
 * Helpers seed NFE_SAVE_DADOS, NFE_PROTOCOLO and RESERVA_ESTOQUE, and can authorize a note through
 * Class_Envia_XML_NFe and Class_Consulta_Retorno_XML. They run the check with the key as the only
 * answer, then read back status, GID flag, event sequence and leftover reservations.
 */
package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apoio.Dialogos;
import nfe.Class_Consulta_Retorno_XML;
import nfe.Class_Envia_XML_NFe;
import vendas.Menu_Vendas;

class Metodo_Verifica_NFeTest {

    @BeforeAll
    static void certificado() {
        // Set once before all tests, ahead of every Autorizar call.
        Menu_Principal.CERTIFICADO_DIGITAL = "desmanche-exemplo";
    }

    /** Autoriza a nota na SEFAZ e devolve o protocolo. */
    private static String Autorizar(String chave) {
        // Autorizar always sends as NF-e, model 55, matching the mod element in the minimal
        // enviNFe below.
        Menu_Vendas.NFE = true;
        try (Dialogos d = new Dialogos()) {
            new Class_Envia_XML_NFe().Envio("<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>1</idLote><indSinc>1</indSinc>"
                    + "<NFe><infNFe versao=\"4.00\" Id=\"NFe" + chave + "\"><ide><mod>55</mod></ide></infNFe></NFe></enviNFe>", "12345678".toCharArray());
            // The Dialogos block closes any dialog raised while sending or parsing; nProt is a
            // static field read after retorno has parsed xmlRetorno.
            new Class_Consulta_Retorno_XML().retorno(Class_Envia_XML_NFe.xmlRetorno);
        }
        return Class_Consulta_Retorno_XML.nProt.trim();
    }

    /** Nota gravada com status, protocolo e reserva dos itens; devolve a chave. */
    private static String Nota(int numero, String status, boolean autorizar, String finalidade, String tipo_operacao, String... itens) {
        String chave = Dialogos.nota(numero, "98.765.432/0001-10", "Venda de mercadoria", finalidade, tipo_operacao);
        Dialogos.sql("DELETE FROM NFE_PROTOCOLO WHERE NUMERO=?", numero);
        // An empty protocol is stored when the note is not authorized here.
        Dialogos.sql("INSERT INTO NFE_PROTOCOLO (NUMERO, CHAVE, PROTOCOLO, STATUS) VALUES (?, ?, ?, ?)", numero, chave,
                autorizar ? Autorizar(chave) : "", status);
        for (String item : itens) {
            Dialogos.sql("INSERT INTO RESERVA_ESTOQUE (R_CHAVE_NFE, R_CODIGO_OPERADOR, R_CODIGO_PRODUTO) VALUES (?, ?, ?)", chave, Menu_Principal.Codigo_Usuario, item);
        }
        return chave;
    }

    private static Dialogos Verificar(String chave) {
        // Closing before returning stops the watcher and checks that the single answer was used;
        // the recorded mensagens stay readable afterwards.
        try (Dialogos d = new Dialogos(chave)) {
            Menu_Principal.Verificar_Nota();
            return d;
        }
    }

    private static String Protocolo(String chave) {
        // One element per row, as in [Autorizada|S|1]: status, PRODUTOS_VENDIDOS_GID and
        // NUMERO_SEQ_EVENTO.
        return Dialogos.consulta("SELECT STATUS, PRODUTOS_VENDIDOS_GID, NUMERO_SEQ_EVENTO FROM NFE_PROTOCOLO WHERE CHAVE=?", chave).toString();
    }

    private static int Reservas(String chave) {
        return Dialogos.consulta("SELECT R_CODIGO_PRODUTO FROM RESERVA_ESTOQUE WHERE R_CHAVE_NFE=?", chave).size();
    }

    @Test
    void vendaConfirmadaNoGid() {
        int numero = Integer.parseInt(Dialogos.consulta("SELECT NUMERO FROM NFE_NUMERO").get(0));
        String chave = Nota(8001, "Autorizada", false, "1 - Normal", "1 - Saida", "1009");
        assertEquals("[Chave de acesso da nota:, Venda confirmada com 1 itens\n]", Verificar(chave).mensagens.toString());
        assertEquals("[Autorizada|S|1]", Protocolo(chave));
        assertEquals(0, Reservas(chave));
        // A confirmed sale advances NFE_NUMERO by exactly one.
        assertEquals(String.valueOf(numero + 1), Dialogos.consulta("SELECT NUMERO FROM NFE_NUMERO").get(0));
    }

    @Test
    void gidRecusaCancelaReservaENotaNaSefaz() {
        // Selling piece 1012 on note 8006 first makes that piece unavailable for note 8002.
        Verificar(Nota(8006, "Autorizada", false, "1 - Normal", "1 - Saida", "1012"));
        // This note is authorized in SEFAZ so that the refusal path can cancel it there.
        String chave = Nota(8002, "Autorizada", true, "1 - Normal", "1 - Saida", "1012");
        Dialogos d = Verificar(chave);
        assertEquals("[Chave de acesso da nota:, Erro no Arquivo XML de Confirmação da Venda: \n\nMotivo: Peca 1012 nao disponivel para venda, "
                + "Reserva de estoque da NF-e " + chave + " cancelada\n, Nota Fiscal Eletrônica Número: 8002 Cancelada com Sucesso!]", d.mensagens.toString());
        // After cancellation the sequence is 2 and PRODUTOS_VENDIDOS_GID stays N.
        assertEquals("[Cancelada|N|2]", Protocolo(chave));
        assertEquals(0, Reservas(chave));
        // The stored PROTOCOLO_EDITA must be 14326 followed by ten digits, fifteen digits in all.
        assertTrue(Dialogos.consulta("SELECT PROTOCOLO_EDITA FROM NFE_PROTOCOLO WHERE CHAVE=?", chave).get(0).matches("14326\\d{10}"));
    }

    @Test
    void devolucaoDeCompra() {
        String chave = Nota(8003, "Autorizada", false, "4 - Devolucao", "1 - Saida", "1010");
        assertEquals("[Chave de acesso da nota:, Devolucao de compra registrada com 1 itens\n]", Verificar(chave).mensagens.toString());
        assertEquals("[Autorizada|S|1]", Protocolo(chave));
    }

    @Test
    void notaNaoEncontradaCancelaAReserva() {
        // This key is seeded only in RESERVA_ESTOQUE, with no note or protocol row.
        String chave = "43261212345678000195550010000080041000000000";
        Dialogos.sql("INSERT INTO RESERVA_ESTOQUE (R_CHAVE_NFE, R_CODIGO_OPERADOR, R_CODIGO_PRODUTO) VALUES (?, '1', '1003')", chave);
        assertEquals("[Chave de acesso da nota:, Reserva de estoque da NF-e " + chave + " cancelada]", Verificar(chave).mensagens.toString());
        assertEquals(0, Reservas(chave));
    }

    @Test
    void notaRecebidaAutorizadaNaSefazEVendida() {
        String chave = Nota(8005, "Recebida", false, "1 - Normal", "1 - Saida", "1011");
        String nProt = Autorizar(chave);
        assertEquals("[Chave de acesso da nota:, Venda confirmada com 1 itens\n]", Verificar(chave).mensagens.toString());
        assertEquals("[Autorizada|S|1]", Protocolo(chave));
        assertEquals(nProt, Dialogos.consulta("SELECT PROTOCOLO FROM NFE_PROTOCOLO WHERE CHAVE=?", chave).get(0));

        // Accented finalidade and tipo_operacao text must still be read as a return and an
        // outgoing note.
        String devolucao = Nota(8007, "Recebida", false, "4 - Devolução", "1 - Saída", "1013");
        Autorizar(devolucao);
        assertEquals("[Chave de acesso da nota:, Devolucao de compra registrada com 1 itens\n]", Verificar(devolucao).mensagens.toString());
        assertEquals("[Autorizada|S|1]", Protocolo(devolucao));

        String complementar = Nota(8008, "Recebida", false, "2 - Complementar", "1 - Saída", "1002");
        Autorizar(complementar);
        // A complementary note gets no GID message: only the key prompt is recorded, the GID flag
        // stays N and its reservation is kept.
        assertEquals("[Chave de acesso da nota:]", Verificar(complementar).mensagens.toString());
        assertEquals("[Autorizada|N|1]", Protocolo(complementar));
        assertEquals(1, Reservas(complementar));
    }
}
