/*
 * Stores four authorized notes, 9001 to 9004, each with one product CFOP, under keys that are
 * plain labels. It checks that Class_Valida_CFOP_Estorno.Valida_Cfop maps a note's stored CFOP to
 * its return CFOP. It also checks that an unmapped CFOP gives null with a message, and an unknown
 * key gives null silently.
 */
package nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Valida_CFOP_EstornoTest {

    @BeforeAll
    static void notas() {
        // Removing the rows first lets the class run again on the same database without duplicate
        // notes.
        Dialogos.sql("DELETE FROM NFE_PROTOCOLO WHERE NUMERO IN (9001, 9002, 9003, 9004)");
        Dialogos.sql("DELETE FROM NFE_SAVE_PROD WHERE PROD_NUMERO_NFE IN (9001, 9002, 9003, 9004)");
        Dialogos.sql("INSERT INTO NFE_PROTOCOLO (NUMERO, CHAVE, STATUS) VALUES (9001, 'CFOP-5102', 'Autorizada')");
        // The product row is tied to its note only through PROD_NUMERO_NFE and NUMERO.
        Dialogos.sql("INSERT INTO NFE_SAVE_PROD (PROD_NUMERO_NFE, PROD_CFOP) VALUES (9001, '5102')");
        Dialogos.sql("INSERT INTO NFE_PROTOCOLO (NUMERO, CHAVE, STATUS) VALUES (9002, 'CFOP-9999', 'Autorizada')");
        Dialogos.sql("INSERT INTO NFE_SAVE_PROD (PROD_NUMERO_NFE, PROD_CFOP) VALUES (9002, '9999')");
        Dialogos.sql("INSERT INTO NFE_PROTOCOLO (NUMERO, CHAVE, STATUS) VALUES (9003, 'CFOP-5104', 'Autorizada')");
        Dialogos.sql("INSERT INTO NFE_SAVE_PROD (PROD_NUMERO_NFE, PROD_CFOP) VALUES (9003, '5104')");
        Dialogos.sql("INSERT INTO NFE_PROTOCOLO (NUMERO, CHAVE, STATUS) VALUES (9004, 'CFOP-5915', 'Autorizada')");
        Dialogos.sql("INSERT INTO NFE_SAVE_PROD (PROD_NUMERO_NFE, PROD_CFOP) VALUES (9004, '5915')");
    }

    @Test
    void cfopDeDevolucaoDaNotaGravada() {
        try (Dialogos d = new Dialogos("CFOP-5102")) {
            Menu_Principal.CFOP_Devolucao();
            // The first message is the prompt answered with the key, and the second is the result
            // for 5102.
            assertEquals("[Chave de acesso da nota:, CFOP de devolução: 1202]", d.mensagens.toString());
        }
        // 5104 maps to the same 1202 as 5102, so different sale CFOPs can share one return code.
        assertEquals("1202", Class_Valida_CFOP_Estorno.Valida_Cfop("CFOP-5104"));   // venda fora do estabelecimento
        assertEquals("1916", Class_Valida_CFOP_Estorno.Valida_Cfop("CFOP-5915"));   // remessa para conserto no estado
    }

    @Test
    void cfopForaDaTabelaENotaNaoEncontrada() {
        try (Dialogos d = new Dialogos()) {
            // The note is found, but 9999 has no mapping, so there is null and exactly one
            // message.
            assertNull(Class_Valida_CFOP_Estorno.Valida_Cfop("CFOP-9999"));
            assertEquals("[CFOP de devolução não cadastrado!]", d.mensagens.toString());
        }
        try (Dialogos d = new Dialogos()) {
            assertNull(Class_Valida_CFOP_Estorno.Valida_Cfop("NAO-EXISTE"));
            // An unknown key shows nothing, so the not-registered message appears only for a note
            // that exists.
            assertTrue(d.mensagens.isEmpty(), d.texto());
        }
    }
}
