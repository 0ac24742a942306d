/*
 * Checks reading of an authorization return. Through the menu, it shows the result, the SEFAZ
 * status, the protocol and cStat, and it keeps the XML byte for byte in Xmls_GID/Retorno_NFE.xml.
 * Called directly on a rejection, it leaves the static fields retornoSEFAZ, cStat and Resultado
 * describing a refused note.
 */
package nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Consulta_Retorno_XMLTest {

    @Test
    void leORetornoDaAutorizacaoEGuardaOXml(@TempDir Path pasta) throws Exception {
        // The lot says 104 and the note says 100. The expected message joins both xMotivo texts
        // but shows only the note's cStat, 100.
        String xml = "<retEnviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><cStat>104</cStat><xMotivo>Lote processado</xMotivo>"
                + "<protNFe><infProt><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo><nProt>143260000012345</nProt></infProt></protNFe></retEnviNFe>";
        Path arquivo = pasta.resolve("retorno.xml");
        Files.write(arquivo, xml.getBytes(StandardCharsets.UTF_8));
        try (Dialogos d = new Dialogos(arquivo.toString())) {
            Menu_Principal.Ler_Retorno_Autorizacao();
            assertEquals("Resultado: Lote processado\nAutorizado o uso da NF-e\n\nSEFAZ: Autorizado\nProtocolo: 143260000012345\n\ncStat: 100",
                    d.mensagens.get(1));
        }
        // The path is relative, so the file is looked for under the folder the tests run from.
        assertEquals(xml, new String(Files.readAllBytes(Paths.get("Xmls_GID/Retorno_NFE.xml")), StandardCharsets.UTF_8));
    }

    @Test
    void rejeicaoNaoAutoriza() {
        // With no protNFe, the 225 and the Rejeicao text can only come from the lot's own cStat
        // and xMotivo.
        new Class_Consulta_Retorno_XML().retorno("<retEnviNFe><cStat>225</cStat><xMotivo>Rejeicao: Falha no Schema XML</xMotivo></retEnviNFe>");
        assertEquals("Não Autorizado", Class_Consulta_Retorno_XML.retornoSEFAZ);
        assertEquals("225", Class_Consulta_Retorno_XML.cStat);
        assertTrue(Class_Consulta_Retorno_XML.Resultado.startsWith("Rejeicao"));
    }
}
