/*
 * Sets non-default values on static fields of the sale and purchase XML generators, then runs
 * Menu_Principal.Limpar_Dados_XML. It checks that exactly one confirmation is shown and that each
 * field is back to its own reset value: an empty string, null, 0, "0" or "N".
 */
package nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import Compras.Class_Gera_XML_Envio_Compras;
import Main.Menu_Principal;
import apoio.Dialogos;
import vendas.Class_Gera_XML_Envio_Vendas;

class Class_Limpa_Dados_XMLTest {

    @Test
    void limpaOsGeradoresAntesDeUmaNovaNota() {
        Class_Gera_XML_Envio_Vendas.chaveAcesso = "43261212345678000195550010000003211000000001";
        Class_Gera_XML_Envio_Vendas.dhCont = "2026-12-12T10:00:00-03:00";
        Class_Gera_XML_Envio_Vendas.setaVEIC = 1;
        Class_Gera_XML_Envio_Vendas.Fatura = "1";
        Class_Gera_XML_Envio_Compras.possueIPI = "S";
        Class_Gera_XML_Envio_Compras.NomeCOL = "Coleta";
        // No values are handed to the dialogs, so the action must not ask for anything.
        try (Dialogos d = new Dialogos()) {
            Menu_Principal.Limpar_Dados_XML();
            assertEquals("[Dados dos XML de venda e compra limpos.]", d.mensagens.toString());
        }
        assertEquals("", Class_Gera_XML_Envio_Vendas.chaveAcesso);
        assertNull(Class_Gera_XML_Envio_Vendas.dhCont);
        assertEquals(0, Class_Gera_XML_Envio_Vendas.setaVEIC);
        assertEquals("0", Class_Gera_XML_Envio_Vendas.Fatura);
        assertEquals("N", Class_Gera_XML_Envio_Compras.possueIPI);
        assertEquals("", Class_Gera_XML_Envio_Compras.NomeCOL);
    }
}
