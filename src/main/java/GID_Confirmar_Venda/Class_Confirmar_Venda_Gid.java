/*
 * Builds a CONFIRMAR_VENDA request from the NF-e key, protocol, emission time, operator and note
 * value. Only the items that operator reserved for the key are attached. The payload is wrapped
 * with Id "CDV" and sent through Class_Envio_GID. The status name is copied to msgn, and database
 * or product-code errors are shown and return false without sending.
 */
package GID_Confirmar_Venda;

import GID_Cabecalho.Class_Cabecalho_GID;
import GID_Cabecalho.Class_Envio_GID;

import com.procergs.cdv.remote.ConfirmarVendaGid;
import com.procergs.cdv.remote.ConfirmarVendaParamXML;
import com.procergs.cdv.remote.InfVenda;
import com.procergs.cdv.remote.ObjectFactory;

import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Confirma no GID a venda dos itens reservados para a NF-e (RESERVA_ESTOQUE da chave e do
 * operador). Verdadeiro quando o GID responde COD_STATUS 1.
 */
public class Class_Confirmar_Venda_Gid {

    /**
     * Static, so it keeps the status name of the most recent confirmation across instances.
     */
    public static String msgn;

    public boolean Confirmar_Venda_Gid(String chave, String protocolo, String data, String codigo_operador, String valor_nota) {
        try {
            InfVenda venda = new InfVenda();
            venda.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
            venda.setCHAVEACESSONFE(chave);
            venda.setPROTOCOLONFE(protocolo);
            venda.setDTHEMISSAONFE(data);
            venda.setCODOPERADOR(codigo_operador);
            venda.setVALORNOTA(valor_nota);
            // Passing the operator narrows the items to that operator's reservations.
            // Itens_Reserva trims the key for the query, while the key above is sent as given.
            venda.setITENS(Class_Envio_GID.Itens_Reserva(chave, codigo_operador));
            ConfirmarVendaParamXML param = new ConfirmarVendaParamXML();
            param.setId("CDV");
            param.setInfVenda(venda);
            ConfirmarVendaGid confirma = new ConfirmarVendaGid();
            confirma.setCONFIRMARVENDA(param);

            Class_Envio_GID envio = new Class_Envio_GID();
            boolean retorno = envio.Enviar(new ObjectFactory().createConfirmarVendaGid(confirma), "CONFIRMAR_VENDA", "Confirmar_Venda", "Confirmação da Venda");
            msgn = envio.nome_status;
            return retorno;
        } catch (SQLException | NumberFormatException e) {
            JOptionPane.showMessageDialog(null, e.toString());
            return false;
        }
    }
}
