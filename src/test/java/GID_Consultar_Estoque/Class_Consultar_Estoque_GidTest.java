/*
 * Checks stock lookup by part code through Menu_Principal. A known part lists its fields, while an
 * unknown code and a SOAP fault each become an error dialog carrying the service's reason. For the
 * fault case, the WEB_SERVICE_GID address points at a local HTTP server while the test runs.
 */
package GID_Consultar_Estoque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import Main.Menu_Principal;
import apoio.Dialogos;

class Class_Consultar_Estoque_GidTest {

    @Test
    void consultaPecaPorCodigoECodigoDesconhecido() {
        try (Dialogos d = new Dialogos("1003")) {
            Menu_Principal.Consultar_Estoque_Gid();
            // Index 0 holds the code prompt, so the part listing is the second dialog.
            assertTrue(d.mensagens.get(1).startsWith("1003 | Nome: PORTA DIANTEIRA ESQUERDA / PORTA DIANT. ESQ. COMPLETA | Marca: FIAT | Modelo: UNO"
                    + " | Situação: 1 | Peça acoplada: S | Tipo de veículo: AUTOMOVEL | Código da nota: NF-502 | Ano: 2010"), d.texto());
        }
        try (Dialogos d = new Dialogos("9999")) {
            Menu_Principal.Consultar_Estoque_Gid();
            assertEquals("[Código da peça no estoque:, Erro no Arquivo XML de Consulta de Estoque: \nMotivo: Peca 9999 nao encontrada no estoque]",
                    d.mensagens.toString());
        }
    }

    @Test
    void falhaSoapViraMensagemDeErro() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the service
        // address.
        HttpServer falha = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        falha.createContext("/", troca -> {
            byte[] corpo = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                    + "<faultcode>soap:Server</faultcode><faultstring>Servico em manutencao</faultstring></soap:Fault></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            // Replies with status 500 and a SOAP Fault body; the expected message below carries
            // its faultstring as the reason.
            troca.sendResponseHeaders(500, corpo.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(corpo);
            }
        });
        falha.start();
        Dialogos.sql("UPDATE WEB_SERVICE_GID SET WEB_SERVICE=?", "http://localhost:" + falha.getAddress().getPort() + "/gid");
        try (Dialogos d = new Dialogos("1001")) {
            Menu_Principal.Consultar_Estoque_Gid();
            assertEquals("Erro no Arquivo XML de Consulta de Estoque: \nMotivo: Servico em manutencao", d.mensagens.get(1));
        } finally {
            // The address is restored and the server stopped even when the assertion fails, so
            // later tests reach the usual service.
            Dialogos.sql("UPDATE WEB_SERVICE_GID SET WEB_SERVICE='https://localhost:8443/gid'");
            falha.stop(0);
        }
    }
}
