/*
 * Confirms in the GID the sale of an NF-e issued in contingency: header, trimmed key, protocol,
 * emission time and value, with no items or operator. The payload is wrapped with Id "CDV", and
 * true means the reply had COD_STATUS 1.
 */
package GID_Venda_Contingencia;

import GID_Cabecalho.Class_Cabecalho_GID;
import GID_Cabecalho.Class_Envio_GID;

import com.procergs.cdv.remote.ConfirmarVendaContingenciaGid;
import com.procergs.cdv.remote.ConfirmarVendaParamXML;
import com.procergs.cdv.remote.InfVenda;
import com.procergs.cdv.remote.ObjectFactory;

/**
 * Confirma no GID a venda de uma NF-e emitida em contingência. Verdadeiro quando o GID responde
 * COD_STATUS 1.
 */
public class Class_Confirmar_Venda_Contingencia_Gid {

    public boolean Confirmar_Venda_Contingencia_Gid(String chave, String protocolo, String data, String valor) {
        InfVenda venda = new InfVenda();
        venda.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
        venda.setCHAVEACESSONFE(chave.trim());
        // A missing protocol is sent as an empty string, so a null here does not stop the request.
        venda.setPROTOCOLONFE(protocolo == null ? "" : protocolo.trim());
        venda.setDTHEMISSAONFE(data);
        venda.setVALORNOTA(valor);
        ConfirmarVendaParamXML param = new ConfirmarVendaParamXML();
        param.setId("CDV");
        param.setInfVenda(venda);
        ConfirmarVendaContingenciaGid confirma = new ConfirmarVendaContingenciaGid();
        confirma.setCONFIRMARVENDACONTINGENCIA(param);
        return new Class_Envio_GID().Enviar(new ObjectFactory().createConfirmarVendaContingenciaGid(confirma), "CONFIRMAR_VENDA_CONTINGENCIA",
                "Confirmar_Venda_Contingencia", "Confirmação da Venda em Contingência");
    }
}
