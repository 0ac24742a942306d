/*
 * Checks stock search through Menu_Principal, both paging through all results and filtering by
 * name. Dialogos supplies the search answers and the page choices.
 */
package GID_Pesquisar_Estoque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Pesquisar_Estoque_GidTest {

    private static final Object SIM = JOptionPane.YES_OPTION, NAO = JOptionPane.NO_OPTION;

    @Test
    void pesquisaPorNomeEPaginaComOCursor() {
        // Seven empty answers fill the prompts at indices 0 to 6. SIM and NAO then answer the
        // pages at 7 and 8, so a second page is shown and then the search stops.
        try (Dialogos d = new Dialogos("", "", "", "", "", "", "", SIM, NAO)) {
            Menu_Principal.Pesquisar_Estoque_Gid();
            String pagina1 = d.mensagens.get(7), pagina2 = d.mensagens.get(8);
            assertTrue(pagina1.startsWith("1001 | Nome: FAROL DIANTEIRO ESQUERDO | Marca: VOLKSWAGEN | Modelo: GOL"), pagina1);
            assertTrue(pagina1.contains("\n1002 ") && pagina1.contains("\n1003 | Nome: PORTA DIANTEIRA ESQUERDA / PORTA DIANT. ESQ. COMPLETA"), pagina1);
            assertTrue(pagina2.startsWith("1004 ") && pagina2.contains("\n1005 ") && pagina2.contains("\n1006 "), pagina2);
        }
        try (Dialogos d = new Dialogos("farol", "", "", "", "", "", "", SIM)) {
            Menu_Principal.Pesquisar_Estoque_Gid();
            // (?s) lets . match line breaks, so this page must list 1001, 1002 and 1006 in that
            // order.
            assertTrue(d.mensagens.get(7).matches("(?s)1001 .*\n1002 .*\n1006 .*"), d.texto());
            assertEquals("Erro no Arquivo XML de Pesquisar Estoque: \nMotivo: Nenhuma peca encontrada", d.mensagens.get(8));
        }
    }
}
