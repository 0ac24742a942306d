/*
 * Sends a one-note batch through Menu_Principal.Enviar_NFe to the SEFAZ substitute on
 * localhost:8444, using a key made by the key-generation test helper. Each test reads back the cUF
 * and URL the send wrote to Xmls_GID/Dados_Envio_NFe.txt. The tests cover asking for a certificate
 * when none is set, the NFC-e QR code, closing the connection left by the previous send, and the
 * contingency URL when the status service does not answer. The tests share static state
 * (Menu_Principal.CERTIFICADO_DIGITAL, Class_Envia_XML_NFe.QR_CODE and conn) and the
 * WEB_SERVICE_SEFAZ table.
 */
package nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Envia_XML_NFeTest {

    @TempDir
    Path pasta;

    /** Envia pelo menu o lote com a nota da chave e devolve os diálogos. */
    private Dialogos Enviar(String modelo, String chave) throws Exception {
        // The batch carries no qrCode. For model 65 the send must add one, since the substitute
        // refuses an NFC-e whose qrCode lacks "p=" plus its key (cStat 394).
        Path lote = pasta.resolve("lote.xml");
        Files.write(lote, ("<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>1</idLote><indSinc>1</indSinc>"
                + "<NFe><infNFe versao=\"4.00\" Id=\"NFe" + chave + "\"><ide><cUF>43</cUF><mod>" + modelo + "</mod></ide></infNFe></NFe></enviNFe>")
                .getBytes(StandardCharsets.UTF_8));
        // The Dialogos is closed on return, but callers still read its mensagens and texto
        // afterwards.
        try (Dialogos d = new Dialogos(modelo, lote.toString())) {
            Menu_Principal.Enviar_NFe();
            return d;
        }
    }

    private static String Endereco() throws Exception {
        return new String(Files.readAllBytes(Paths.get("Xmls_GID/Dados_Envio_NFe.txt")), StandardCharsets.UTF_8);
    }

    @Test
    void nfeAutorizadaComOCertificadoEscolhidoNaJanela() throws Exception {
        File xmls = new File("Xmls_GID"); // como num checkout novo: a pasta ainda não existe
        // File.delete does not remove a non-empty directory, so the files go first. listFiles is
        // called only when the folder exists, since it gives null otherwise.
        for (File f : xmls.exists() ? xmls.listFiles() : new File[0]) f.delete();
        xmls.delete();
        Menu_Principal.CERTIFICADO_DIGITAL = null;
        Dialogos d = Enviar("55", Class_Gera_Chave_AcessoTest.Chave("55", "", "1", "1"));
        assertTrue(d.mensagens.contains("Selecione o Certificado Digital"), d.texto());
        assertEquals("desmanche-exemplo", Menu_Principal.CERTIFICADO_DIGITAL);
        // The protocol is "1", then the key's cUF 43 and the two key characters after it (26
        // here), then a 10-digit sequence from the substitute.
        assertTrue(d.texto().matches("(?s).*Resultado: Lote processado\nAutorizado o uso da NF-e\n\nSEFAZ: Autorizado\nProtocolo: 14326\\d{10}\n\ncStat: 100"), d.texto());
        assertEquals("cUF = 43\nUrl = https://localhost:8444/ws/NfeAutorizacao4", Endereco());
    }

    @Test
    void nfceAutorizadaComQrCode() throws Exception {
        String chave = Class_Gera_Chave_AcessoTest.Chave("65", "", "1", "1");
        Dialogos d = Enviar("65", chave);
        assertTrue(d.texto().contains("SEFAZ: Autorizado"), d.texto());
        // The key is followed by three fixed fields and 40 upper-case hex digits.
        assertTrue(Class_Envia_XML_NFe.QR_CODE.matches("https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx\\?p=" + chave + "\\|2\\|2\\|1\\|[0-9A-F]{40}"),
                Class_Envia_XML_NFe.QR_CODE);
        assertEquals("cUF = 43\nUrl = https://localhost:8444/ws/NfceAutorizacao4", Endereco());
        // O envio seguinte fecha a conexão que a busca do QR Code deste abriu.
        Field conn = Class_Envia_XML_NFe.class.getDeclaredField("conn");
        conn.setAccessible(true);
        Connection anterior = (Connection) conn.get(null);
        Enviar("65", Class_Gera_Chave_AcessoTest.Chave("65", "", "1", "1"));
        // The second send must close the earlier connection, not just replace the field.
        assertTrue(anterior.isClosed());
    }

    @Test
    void enderecoDeContingenciaComOServicoFora() throws Exception {
        // No substitute listens on this port, so the status check fails and the send must switch
        // to the Contingencia endpoint.
        Dialogos.sql("UPDATE WEB_SERVICE_SEFAZ SET NFE_STATUS_SERVICO='https://localhost:9/ws/NfeStatusServico4' WHERE MODELO='55'");
        try {
            Dialogos d = Enviar("55", Class_Gera_Chave_AcessoTest.Chave("55", "", "1", "1"));
            assertTrue(d.texto().contains("SEFAZ: Autorizado"), d.texto());
            assertEquals("cUF = 43\nUrl = https://localhost:8444/ws/NfeAutorizacao4Contingencia", Endereco());
        } finally {
            // The 8444 URL is put back even on failure, because other tests read the same table.
            Dialogos.sql("UPDATE WEB_SERVICE_SEFAZ SET NFE_STATUS_SERVICO='https://localhost:8444/ws/NfeStatusServico4' WHERE MODELO='55'");
        }
    }
}
