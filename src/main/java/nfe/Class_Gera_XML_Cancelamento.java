/*
 * Builds one envEvento holding a single cancellation evento from the static fields, which must be
 * set beforehand; chave, protocolo and NumeroSeqEvento cannot be null. Estado runs first so that
 * Ambiente holds the NF-e environment, and cOrgao is taken from the key's first two digits.
 */
package nfe;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Monta o XML do evento de cancelamento da NF-e (envEvento, tpEvento 110111) a partir dos campos
 * estáticos, preenchidos por quem pede o cancelamento.
 */
public class Class_Gera_XML_Cancelamento {

    public static String chave;
    public static String protocolo;
    public static String cnpj;
    public static String motivo;
    public static String NumeroSeqEvento;

    public String GeraXML() {
        Class_Web_Service web_service = new Class_Web_Service();
        web_service.Estado();
        // The sequence is padded to two digits for the Id, so 1 gives ID110111 plus chave plus 01,
        // while nSeqEvento gets the plain 1. idLote is the current time as twelve digits, and a
        // non-numeric sequence throws NumberFormatException.
        String sequencia = String.format("%02d", Integer.parseInt(NumeroSeqEvento.trim()));
        return "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>"
                + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + "</idLote>"
                + "<evento versao=\"1.00\"><infEvento Id=\"ID110111" + chave + sequencia + "\">"
                + "<cOrgao>" + chave.substring(0, 2) + "</cOrgao><tpAmb>" + Class_Web_Service.Ambiente + "</tpAmb>"
                + "<CNPJ>" + cnpj + "</CNPJ><chNFe>" + chave + "</chNFe>"
                + "<dhEvento>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()) + "</dhEvento>"
                + "<tpEvento>110111</tpEvento><nSeqEvento>" + Integer.parseInt(sequencia) + "</nSeqEvento><verEvento>1.00</verEvento>"
                + "<detEvento versao=\"1.00\"><descEvento>Cancelamento</descEvento><nProt>" + protocolo.trim() + "</nProt>"
                + "<xJust>" + motivo + "</xJust></detEvento></infEvento></evento></envEvento>";
    }
}
