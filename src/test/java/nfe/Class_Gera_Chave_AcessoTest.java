/*
 * Tests key generation through Menu_Principal.Gerar_Chave_Acesso and the static helpers modulo11
 * and lpadTo. The Chave helper is also used by the other test classes. The note number and NFC-e
 * series come from NFE_NUMERO and NFCE_NUMERO, and the CNPJ comes from DADOS_EMPRESA.
 */
package nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Gera_Chave_AcessoTest {

    /**
     * Fails the calling test if no "Chave de acesso:" appears. \S* stops at the first whitespace,
     * so nothing after the key is taken.
     */
    static String Chave(Object... respostas) {
        try (Dialogos d = new Dialogos(respostas)) {
            Menu_Principal.Gerar_Chave_Acesso();
            Matcher m = Pattern.compile("Chave de acesso: (\\S*)").matcher(d.texto());
            assertTrue(m.find(), d.texto());
            return m.group(1);
        }
    }

    @Test
    void chaveNFeENFCeComProximoNumeroDoBanco() {
        Dialogos.sql("UPDATE NFE_NUMERO SET NUMERO=321");
        Dialogos.sql("UPDATE NFCE_NUMERO SET NUMERO_NFCE=77, NUMERO_SERIE='2'");
        String nfe = Chave("55", "", "1", "1");
        assertTrue(nfe.matches("\\d{44}"), nfe);
        // Characters 20 to 33 are the model 55, series 001 and number 000000321, the value just
        // set in NFE_NUMERO.
        assertEquals("55001000000321", nfe.substring(20, 34));
        assertEquals(Class_Gera_Chave_Acesso.modulo11(nfe.substring(0, 43)), Integer.valueOf(nfe.substring(43)));
        // With an empty second value, the number and series come from NFCE_NUMERO (77 and '2'), so
        // the '9' given does not show. Characters 6 to 19 are the CNPJ '12.345.678/0001-95'
        // without punctuation.
        String nfce = Chave("65", "", "9", "1");
        assertEquals("65002000000077", nfce.substring(20, 34));
        assertEquals("12345678000195", nfce.substring(6, 20));
        assertEquals(Class_Gera_Chave_Acesso.modulo11(nfce.substring(0, 43)), Integer.valueOf(nfce.substring(43)));
        // With '5' and '3' given, the key carries number 5 and series 003.
        assertEquals("65003000000005", Chave("65", "5", "3", "1").substring(20, 34));
        // Sem o CNPJ da empresa não há chave: o erro aparece e a chave anterior não é devolvida.
        Dialogos.sql("UPDATE DADOS_EMPRESA SET EMPRESA_CNPJ=NULL");
        try (Dialogos d = new Dialogos("55", "6", "1", "1")) {
            Menu_Principal.Gerar_Chave_Acesso();
            assertEquals(5, d.mensagens.size(), d.texto());
            assertTrue(d.mensagens.get(4).startsWith("Erro ao gerar a chave de acesso: java.lang.NullPointerException"), d.texto());
            // Null here shows the key from the previous call is not left in the static field.
            assertNull(Class_Gera_Chave_Acesso.chaveacesso);
        } finally {
            Dialogos.sql("UPDATE DADOS_EMPRESA SET EMPRESA_CNPJ='12.345.678/0001-95'");
        }
    }

    @Test
    void digitoModulo11EPreenchimento() {
        // For "12", from the right: 2×2 + 1×3 = 7, 7 % 11 = 7, and 11 − 7 = 4.
        assertEquals(4, Class_Gera_Chave_Acesso.modulo11("12"));
        assertEquals(0, Class_Gera_Chave_Acesso.modulo11("0"));   // resto 0
        assertEquals(0, Class_Gera_Chave_Acesso.modulo11("6"));   // resto 1
        // The 1 is the ninth digit from the right, so its weight is back to 2: 2 % 11 = 2, and 11
        // − 2 = 9.
        assertEquals(9, Class_Gera_Chave_Acesso.modulo11("100000000"));   // pesos voltam a 2 no nono dígito
        // Blanks are trimmed before padding, and a longer value is cut to its first characters.
        assertEquals("00042", Class_Gera_Chave_Acesso.lpadTo(" 42 ", 5, '0'));
        assertEquals("123", Class_Gera_Chave_Acesso.lpadTo("12345", 3, '0'));
    }
}
