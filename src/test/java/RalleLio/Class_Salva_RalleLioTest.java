/*
 * Checks saving a pre-sale with two items and printing it with or without a second copy. Salvar
 * answers every save prompt and parses the new id from the dialog text. Imprimir counts PDF files
 * in the user's PDF folder before and after printing, and waits for the new files to appear.
 */
package RalleLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Salva_RalleLioTest {

    private static final File PDFS = new File(System.getProperty("user.home"), "PDF");

    private static int Salvar() {
        // Four header answers, two items of six answers each, and a final empty answer; close
        // fails if any of them is left unused.
        try (Dialogos d = new Dialogos("Oficina Central", "15", "Marta", "Retira na loja",
                "101", "Farol dianteiro", "150.00", "2", "85122011", "5001",
                "102", "Retrovisor", "80.50", "1", "87082999", "5002", "")) {
            Menu_Principal.Salvar_Pre_Venda();
            Matcher m = Pattern.compile("Pré-venda Nº (\\d+) gravada com 2 itens").matcher(d.texto());
            assertTrue(m.find(), d.texto());
            return Integer.parseInt(m.group(1));
        }
    }

    @Test
    void salvaPreVendaComDoisItens() {
        int id = Salvar();
        // The total 380.5 is 150.00 × 2 plus 80.50 × 1, that is 300 plus 80.5.
        assertEquals("[Oficina Central|Marta|380.5|N|15]", Dialogos.consulta("SELECT PRE_NOME_CLIENTE, PRE_NOME_RESPONSAVEL, PRE_VALOR_TOTAL,"
                + " RALLELIO_CONFIRMA, PRE_ID_CLIENTE FROM RALLELIO_DADOS WHERE ID_RALLELIO=?", id).toString());
        assertEquals("[101|Farol dianteiro|150.0|2.0|300.0|5001|NFe Nao Emitida, 102|Retrovisor|80.5|1.0|80.5|5002|NFe Nao Emitida]",
                Dialogos.consulta("SELECT PRE_ID_PRODUTO, PRE_NOME_PRODUTO, PRE_VALOR_UNITARIO, PRE_QUANTIDADE, PRE_SUB_TOTAL,"
                        + " PRE_PROD_GID, PRE_SITUACAO FROM RALLELIO_PRODUTOS WHERE PRE_ID_VENDA=? ORDER BY PRE_ID_PRODUTO", id).toString());
    }

    private static int Imprimir(int id, int resposta) throws InterruptedException {
        int antes = Pdfs();
        try (Dialogos d = new Dialogos(String.valueOf(id), resposta)) {
            Menu_Principal.Imprimir_Pre_Venda();
            assertEquals("Deseja imprimir a segunda via desta pré-venda??", d.mensagens.get(1));
        }
        // Waits up to 100 × 200 ms, 20 seconds in all, for one new PDF, or for two when the second
        // copy is requested.
        for (int i = 0; i < 100 && Pdfs() < antes + (resposta == JOptionPane.YES_OPTION ? 2 : 1); i++) {
            Thread.sleep(200);
        }
        // The extra second lets a late, unexpected file still be counted before the difference is
        // taken.
        Thread.sleep(1000);
        return Pdfs() - antes;
    }

    private static int Pdfs() {
        String[] nomes = PDFS.list((pasta, nome) -> nome.endsWith(".pdf"));
        // list returns null when the folder does not exist, which counts as no files.
        return nomes == null ? 0 : nomes.length;
    }

    @Test
    void imprimeESegundaViaSoQuandoPedida() throws Exception {
        int id = Salvar();
        Connection conexao = Class_Salva_RalleLio.getConexao();
        assertEquals(1, Imprimir(id, JOptionPane.NO_OPTION));
        assertEquals(2, Imprimir(id, JOptionPane.YES_OPTION));
        // As impressões e a pré-venda usam a mesma conexão, aberta, em vez de abrir outra a cada uma.
        assertSame(conexao, Class_Salva_RalleLio.getConexao());
        assertFalse(conexao.isClosed());
    }
}
