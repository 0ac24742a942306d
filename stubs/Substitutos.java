/*
 * Stand-ins for the two web services that can't be had here, both HTTPS on localhost asking for
 * the client certificate (stubs/certificados.sh makes the keys). Run from the project folder:
 * java stubs/Substitutos.java   (GID on port 8443, SEFAZ on port 8444; state kept in memory)
 *
 * GID (stock control, SOAP 1.1): keeps the parts of stubs/gid/estoque.csv, refuses a request whose
 * XML signature doesn't verify (SOAP fault) and answers each operation from the request, with
 * COD_STATUS/NOME_STATUS, or COD_ERRO/NOME_ERRO when it can't be done: search, lookup, inbound
 * note, purchase return, sale (its items sold; one not in stock refuses it), reservation cancel
 * (refused for a part code it does not hold), availability, contingency sale (refused when the
 * key's check digit is wrong).
 *
 * SEFAZ (NF-e/NFC-e, SOAP 1.2): status service in operation; authorization of each NFe of a batch
 * (refused when the key's check digit is wrong, or an NFC-e has no QR code for its key), remembering
 * the notes it authorized; cancellation event of a note it authorized (cStat 135; an unknown or
 * already cancelled note, or another protocol, is refused); a note's situation.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Substitutos {

    public static void main(String[] args) throws Exception {
        Gid.Iniciar(8443);
        Sefaz.Iniciar(8444);
    }

    static HttpsServer Servidor(int porta) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/certificados/servidor.p12")) {
            ks.load(in, "servidor".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "servidor".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters p) {
                SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                sp.setNeedClientAuth(true);
                p.setSSLParameters(sp);
            }
        });
        return servidor;
    }

    static Document Ler(HttpExchange troca) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(troca.getRequestBody().readAllBytes()));
    }

    static void Responder(HttpExchange troca, int codigo, String tipo, String envelope) {
        try {
            byte[] corpo = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + envelope).getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
            troca.sendResponseHeaders(codigo, corpo.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(corpo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The first child element of e. */
    static Element Filho(Node e) {
        Node n = e.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    static String Texto(Element e, String nome) {
        NodeList l = e.getElementsByTagNameNS("*", nome);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static String Xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

class Gid {

    static final int PAGINA = 3;
    static final String[] CAMPOS = {"COD_ESTOQUE", "NOME_PECA", "NOME_MARCA", "NOME_MODELO", "SITUACAO_PECA", "PECA_ACOPLADA",
        "TXT_TIPO_VEICULO", "COD_NOTA", "ANO_MODELO", "PLACA_VEICULO", "NRO_GRUPO", "OBSERVACAO", "CHASSI_VEICULO", "NOME_ORIGINARIO"};
    /** Parts by code; each holds its fields by name, plus ESTADO (ESTOQUE, DEVOLVIDA, VENDIDA). */
    static final Map<Long, Map<String, String>> estoque = new TreeMap<>();
    static final Set<String> notasEntrada = new HashSet<>();

    static void Iniciar(int porta) throws Exception {
        List<String> linhas = Files.readAllLines(Paths.get("stubs/gid/estoque.csv"), StandardCharsets.UTF_8);
        for (String linha : linhas.subList(1, linhas.size())) {
            String[] v = linha.split(";", -1);
            Map<String, String> peca = new LinkedHashMap<>();
            for (int i = 0; i < CAMPOS.length; i++) {
                peca.put(CAMPOS[i], v[i]);
            }
            peca.put("ESTADO", "ESTOQUE");
            estoque.put(Long.parseLong(v[0]), peca);
        }
        HttpsServer servidor = Substitutos.Servidor(porta);
        servidor.createContext("/gid", Gid::Atender);
        servidor.start();
        System.out.println("GID (substituto) em https://localhost:" + porta + "/gid");
    }

    static synchronized void Atender(HttpExchange troca) {
        String resposta;
        int codigo = 200;
        try {
            Document doc = Substitutos.Ler(troca);
            Element operacao = Substitutos.Filho(doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0));
            if (!AssinaturaValida(doc)) {
                codigo = 500;
                resposta = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Assinatura digital invalida</faultstring></soap:Fault>";
            } else {
                resposta = "<ns2:" + operacao.getLocalName() + "Response xmlns:ns2=\"http://remote.cdv.procergs.com/\"><return>"
                        + Responder(operacao.getLocalName(), operacao) + "</return></ns2:" + operacao.getLocalName() + "Response>";
            }
        } catch (Exception e) {
            codigo = 500;
            resposta = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + Xml(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        Substitutos.Responder(troca, codigo, "text/xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + resposta + "</soap:Body></soap:Envelope>");
    }

    /** Checks the enveloped signature against the certificate in its KeyInfo. */
    static boolean AssinaturaValida(Document doc) throws Exception {
        NodeList assinaturas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (assinaturas.getLength() == 0) {
            return false;
        }
        Element assinada = (Element) assinaturas.item(0).getParentNode();
        assinada.setIdAttributeNS(null, "Id", true);
        NodeList certs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(certs.item(0).getTextContent())));
        DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), assinaturas.item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }

    static String Texto(Element e, String nome) {
        return Substitutos.Texto(e, nome);
    }

    static String Xml(String s) {
        return Substitutos.Xml(s);
    }

    static String Status(int cod, String nome) {
        return "<COD_STATUS>" + cod + "</COD_STATUS><NOME_STATUS>" + Xml(nome) + "</NOME_STATUS>";
    }

    static String Erro(int cod, String nome) {
        return "<COD_ERRO>" + cod + "</COD_ERRO><NOME_ERRO>" + Xml(nome) + "</NOME_ERRO>";
    }

    static String Estoque(Map<String, String> peca) {
        StringBuilder sb = new StringBuilder("<ESTOQUE>");
        for (String campo : CAMPOS) {
            if (!peca.get(campo).isEmpty()) {
                sb.append('<').append(campo).append('>').append(Xml(peca.get(campo))).append("</").append(campo).append('>');
            }
        }
        return sb.append("</ESTOQUE>").toString();
    }

    /** Codes (COD_ESTOQUE) of the request's items. */
    static List<Long> Codigos(Element pedido) {
        List<Long> codigos = new ArrayList<>();
        NodeList itens = pedido.getElementsByTagName("ITEM");
        for (int i = 0; i < itens.getLength(); i++) {
            codigos.add(Long.parseLong(Texto((Element) itens.item(i), "COD_ESTOQUE")));
        }
        return codigos;
    }

    /** First code the GID does not hold, or (em_estoque) whose part is no longer in stock; null if none. */
    static Long Falta(List<Long> codigos, boolean em_estoque) {
        for (Long codigo : codigos) {
            Map<String, String> peca = estoque.get(codigo);
            if (peca == null || (em_estoque && !peca.get("ESTADO").equals("ESTOQUE"))) {
                return codigo;
            }
        }
        return null;
    }

    static boolean Confere(Element pedido, String filtro, Map<String, String> peca, String campo) {
        String valor = Texto(pedido, filtro).toUpperCase();
        return valor.isEmpty() || peca.get(campo).toUpperCase().contains(valor);
    }

    static String Responder(String operacao, Element pedido) {
        switch (operacao) {
            case "pesquisarEstoqueGid": {
                long cursor = Long.parseLong(Texto(pedido, "ULTIMO_ITEM_PESQUISADO"));
                StringBuilder achados = new StringBuilder();
                int n = 0;
                for (Map.Entry<Long, Map<String, String>> e : estoque.entrySet()) {
                    Map<String, String> p = e.getValue();
                    if (e.getKey() > cursor && n < PAGINA && p.get("ESTADO").equals("ESTOQUE")
                            && Confere(pedido, "NOME_PECA", p, "NOME_PECA") && Confere(pedido, "NOME_MARCA", p, "NOME_MARCA")
                            && Confere(pedido, "NOME_MODELO", p, "NOME_MODELO") && Confere(pedido, "ANO_MODELO", p, "ANO_MODELO")
                            && Confere(pedido, "PLACA_VEICULO", p, "PLACA_VEICULO") && Confere(pedido, "COD_NOTA", p, "COD_NOTA")
                            && Confere(pedido, "CHASSI_VEICULO", p, "CHASSI_VEICULO")) {
                        achados.append(Estoque(p));
                        n++;
                    }
                }
                return n == 0 ? Status(2, "Nenhuma peca encontrada") : Status(1, "Pesquisa realizada com sucesso") + achados;
            }
            case "consultarEstoqueGid": {
                Map<String, String> peca = estoque.get(Long.parseLong(Texto(pedido, "COD_ESTOQUE")));
                return peca == null ? Erro(404, "Peca " + Texto(pedido, "COD_ESTOQUE") + " nao encontrada no estoque")
                        : Status(1, "Consulta realizada com sucesso") + Estoque(peca);
            }
            case "cadastrarNotaFiscalEntradaGid": {
                String chave = Texto(pedido, "CHAVE_ACESSO_NFE");
                if (!notasEntrada.add(chave)) {
                    return Erro(409, "Nota fiscal de entrada " + chave + " ja cadastrada");
                }
                return Status(1, "Nota fiscal de entrada cadastrada");
            }
            case "devolverNotaFiscalEntradaGid": {
                List<Long> itens = Codigos(pedido);
                if (itens.isEmpty()) {
                    return Erro(400, "Nenhum item informado para devolucao");
                }
                Long falta = Falta(itens, true);
                if (falta != null) {
                    return Erro(404, "Peca " + falta + " nao disponivel para devolucao");
                }
                itens.forEach(codigo -> estoque.get(codigo).put("ESTADO", "DEVOLVIDA"));
                return Status(1, "Devolucao de compra registrada com " + itens.size() + " itens");
            }
            case "confirmarVendaGid": {
                List<Long> itens = Codigos(pedido);
                if (itens.isEmpty()) {
                    return Status(2, "Nenhum item reservado para a venda");
                }
                Long falta = Falta(itens, true);
                if (falta != null) {
                    return Status(2, "Peca " + falta + " nao disponivel para venda");
                }
                itens.forEach(codigo -> estoque.get(codigo).put("ESTADO", "VENDIDA"));
                return Status(1, "Venda confirmada com " + itens.size() + " itens");
            }
            case "cancelarReservaEstoqueGid": {
                Long falta = Falta(Codigos(pedido), false);
                if (falta != null) {
                    return Status(2, "Peca " + falta + " nao encontrada no estoque");
                }
                return Status(1, "Reserva de estoque da NF-e " + Texto(pedido, "CHAVE_ACESSO_NFE") + " cancelada");
            }
            case "consultarDisponibilidadeGid":
                return Status(1, "GID disponivel");
            case "confirmarVendaContingenciaGid": {
                String chave = Texto(pedido, "CHAVE_ACESSO_NFE");
                if (!chave.matches("\\d{44}") || Sefaz.Modulo11(chave.substring(0, 43)) != chave.charAt(43) - '0') {
                    return Erro(422, "Chave de acesso " + chave + " invalida");
                }
                return Status(1, "Venda em contingencia confirmada");
            }
            default:
                return Erro(400, "Operacao desconhecida: " + operacao);
        }
    }
}

class Sefaz {

    static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    /** Authorized notes: key -> protocol number. */
    static final Map<String, String> autorizadas = new LinkedHashMap<>();
    static final Set<String> canceladas = new HashSet<>();
    static long sequencia = 0;

    static void Iniciar(int porta) throws Exception {
        HttpsServer servidor = Substitutos.Servidor(porta);
        servidor.createContext("/ws", Sefaz::Atender);
        servidor.start();
        System.out.println("SEFAZ (substituto) em https://localhost:" + porta + "/ws");
    }

    static String Agora() {
        return java.time.OffsetDateTime.now().withNano(0).toString();
    }

    static synchronized void Atender(HttpExchange troca) {
        String servico = troca.getRequestURI().getPath();
        try {
            Element dados = Substitutos.Filho(Substitutos.Ler(troca).getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body").item(0));
            Element pedido = Substitutos.Filho(dados);
            String retorno;
            // This reply is always cStat 107, whatever the request. The public SEFAZ status
            // service can also answer 108 or 109 when the service is stopped.
            if (servico.contains("StatusServico")) {
                retorno = "<retConsStatServ xmlns=\"" + NFE + "\" versao=\"4.00\"><tpAmb>" + Substitutos.Texto(pedido, "tpAmb")
                        + "</tpAmb><verAplic>SUBSTITUTO</verAplic><cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo><cUF>"
                        + Substitutos.Texto(pedido, "cUF") + "</cUF><dhRecbto>" + Agora() + "</dhRecbto></retConsStatServ>";
            } else if (servico.contains("Autorizacao")) {
                retorno = Autorizar(pedido);
            } else if (servico.contains("RecepcaoEvento")) {
                retorno = Evento(pedido);
            } else if (servico.contains("ConsultaProtocolo")) {
                retorno = Situacao(Substitutos.Texto(pedido, "chNFe"));
            } else {
                throw new IllegalArgumentException("Servico desconhecido: " + servico);
            }
            Substitutos.Responder(troca, 200, "application/soap+xml", "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                    + "<nfeResultMsg xmlns=\"" + dados.getNamespaceURI() + "\">" + retorno + "</nfeResultMsg></soap:Body></soap:Envelope>");
        } catch (Exception e) {
            Substitutos.Responder(troca, 500, "application/soap+xml", "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                    + "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt-BR\">"
                    + Substitutos.Xml(String.valueOf(e)) + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
        }
    }

    static int Modulo11(String codigo) {
        int total = 0;
        for (int i = 0, peso = 2; i < codigo.length(); i++, peso = peso == 9 ? 2 : peso + 1) {
            total += (codigo.charAt(codigo.length() - 1 - i) - '0') * peso;
        }
        int resto = total % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    /**
     * Only the key, and for model 65 the qrCode text, decide each note here. The public SEFAZ
     * authorization service also validates the batch against the schema and verifies each note's
     * XML signature. With indSinc 0 it answers cStat 103 with a receipt number, while this code
     * always answers the batch at once with cStat 104.
     */
    static String Autorizar(Element enviNFe) {
        StringBuilder protocolos = new StringBuilder();
        NodeList notas = enviNFe.getElementsByTagNameNS(NFE, "NFe");
        for (int i = 0; i < notas.getLength(); i++) {
            Element nota = (Element) notas.item(i);
            String chave = ((Element) nota.getElementsByTagNameNS(NFE, "infNFe").item(0)).getAttribute("Id").replace("NFe", "");
            String nProt = "";
            int cStat;
            String xMotivo;
            if (!chave.matches("\\d{44}") || Modulo11(chave.substring(0, 43)) != chave.charAt(43) - '0') {
                cStat = 253;
                xMotivo = "Rejeicao: Digito Verificador da chave de acesso composta invalida";
            } else if (chave.startsWith("65", 20) && !Substitutos.Texto(nota, "qrCode").contains("p=" + chave + "|")) {
                cStat = 394;
                xMotivo = "Rejeicao: Nota Fiscal sem a informacao do QR-Code";
            } else if (autorizadas.containsKey(chave)) {
                cStat = 204;
                xMotivo = "Rejeicao: Duplicidade de NF-e [nProt:" + autorizadas.get(chave) + "]";
            } else {
                nProt = String.format("1%s%s%010d", chave.substring(0, 2), chave.substring(2, 4), ++sequencia);
                autorizadas.put(chave, nProt);
                cStat = 100;
                xMotivo = "Autorizado o uso da NF-e";
            }
            protocolos.append("<protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><verAplic>SUBSTITUTO</verAplic><chNFe>").append(chave)
                    .append("</chNFe><dhRecbto>").append(Agora()).append("</dhRecbto>")
                    .append(nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>")
                    .append("<cStat>").append(cStat).append("</cStat><xMotivo>").append(xMotivo).append("</xMotivo></infProt></protNFe>");
        }
        return "<retEnviNFe xmlns=\"" + NFE + "\" versao=\"4.00\"><tpAmb>2</tpAmb><verAplic>SUBSTITUTO</verAplic><cStat>104</cStat>"
                + "<xMotivo>Lote processado</xMotivo><cUF>43</cUF><dhRecbto>" + Agora() + "</dhRecbto>" + protocolos + "</retEnviNFe>";
    }

    /**
     * No event signature is verified here, unlike the public SEFAZ event service.
     */
    static String Evento(Element envEvento) {
        StringBuilder eventos = new StringBuilder();
        NodeList infEventos = envEvento.getElementsByTagNameNS(NFE, "infEvento");
        for (int i = 0; i < infEventos.getLength(); i++) {
            Element evento = (Element) infEventos.item(i);
            String chave = Substitutos.Texto(evento, "chNFe");
            String nProt = "";
            int cStat;
            String xMotivo;
            if (!autorizadas.containsKey(chave)) {
                cStat = 217;
                xMotivo = "Rejeicao: NF-e nao consta na base de dados da SEFAZ";
            } else if (canceladas.contains(chave)) {
                cStat = 218;
                xMotivo = "Rejeicao: NF-e ja esta cancelada na base de dados da SEFAZ";
            } else if (!Substitutos.Texto(evento, "tpEvento").equals("110111")) {
                cStat = 490;
                xMotivo = "Rejeicao: Tipo do evento invalido";
            } else if (!Substitutos.Texto(evento, "nProt").equals(autorizadas.get(chave))) {
                cStat = 222;
                xMotivo = "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado";
            } else {
                canceladas.add(chave);
                nProt = String.format("1%s%s%010d", chave.substring(0, 2), chave.substring(2, 4), ++sequencia);
                cStat = 135;
                xMotivo = "Evento registrado e vinculado a NF-e";
            }
            eventos.append("<retEvento versao=\"1.00\"><infEvento><tpAmb>2</tpAmb><verAplic>SUBSTITUTO</verAplic><cOrgao>").append(chave, 0, 2)
                    .append("</cOrgao><cStat>").append(cStat).append("</cStat><xMotivo>").append(xMotivo).append("</xMotivo><chNFe>").append(chave)
                    .append("</chNFe><tpEvento>").append(Substitutos.Texto(evento, "tpEvento")).append("</tpEvento><nSeqEvento>")
                    .append(Substitutos.Texto(evento, "nSeqEvento")).append("</nSeqEvento><dhRegEvento>").append(Agora()).append("</dhRegEvento>")
                    .append(nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>").append("</infEvento></retEvento>");
        }
        return "<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\"><idLote>" + Substitutos.Texto(envEvento, "idLote")
                + "</idLote><tpAmb>2</tpAmb><verAplic>SUBSTITUTO</verAplic><cOrgao>43</cOrgao><cStat>128</cStat>"
                + "<xMotivo>Lote de Evento Processado</xMotivo>" + eventos + "</retEnvEvento>";
    }

    static String Situacao(String chave) {
        String inicio = "<retConsSitNFe xmlns=\"" + NFE + "\" versao=\"4.00\"><tpAmb>2</tpAmb><verAplic>SUBSTITUTO</verAplic>";
        if (!autorizadas.containsKey(chave)) {
            return inicio + "<cStat>217</cStat><xMotivo>Rejeicao: NF-e nao consta na base de dados da SEFAZ</xMotivo><cUF>43</cUF><chNFe>"
                    + chave + "</chNFe></retConsSitNFe>";
        }
        if (canceladas.contains(chave)) {
            return inicio + "<cStat>101</cStat><xMotivo>Cancelamento de NF-e homologado</xMotivo><cUF>43</cUF><chNFe>" + chave
                    + "</chNFe></retConsSitNFe>";
        }
        // Both dhRecbto values are the time of this query, not of the authorization as the public
        // service reports, because the authorization time is not kept.
        return inicio + "<cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo><cUF>43</cUF><dhRecbto>" + Agora() + "</dhRecbto><chNFe>" + chave + "</chNFe>"
                + "<protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><verAplic>SUBSTITUTO</verAplic><chNFe>" + chave + "</chNFe><dhRecbto>"
                + Agora() + "</dhRecbto><nProt>" + autorizadas.get(chave) + "</nProt><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo>"
                + "</infProt></protNFe></retConsSitNFe>";
    }
}
