/*
 * Builds a CANCELAR_RESERVA request for one NF-e key: the CDV header, the trimmed key, and every
 * RESERVA_ESTOQUE item of that key from any operator. The payload is wrapped with Id "CDV" so the
 * signer can reference it, then handed to Class_Envio_GID. The reply's status name is copied to
 * the static msgn for the caller. Database errors and non-numeric product codes are shown in a
 * dialog and return false before anything is sent.
 */
package GID_Cancelar_Reserva_Estoque;

import GID_Cabecalho.Class_Cabecalho_GID;
import GID_Cabecalho.Class_Envio_GID;

import com.procergs.cdv.remote.CancelarReservaEstoqueGid;
import com.procergs.cdv.remote.CancelarReservaParamXML;
import com.procergs.cdv.remote.InfReserva;
import com.procergs.cdv.remote.ObjectFactory;

import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Cancela no GID a reserva de estoque da NF-e, com os itens de RESERVA_ESTOQUE da chave.
 * Verdadeiro quando o GID responde COD_STATUS 1.
 */
public class Class_Cancelar_Reserva_Estoque_Gid {

    /**
     * Shared by all callers. It holds the status name of the last cancel and is empty when that
     * reply had none.
     */
    public static String msgn;

    public boolean Cancelar_Reserva_Estoque_Gid(String chave) {
        try {
            InfReserva reserva = new InfReserva();
            reserva.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
            reserva.setCHAVEACESSONFE(chave.trim());
            reserva.setITENS(Class_Envio_GID.Itens_Reserva(chave, null));
            CancelarReservaParamXML param = new CancelarReservaParamXML();
            param.setId("CDV");
            param.setInfReserva(reserva);
            CancelarReservaEstoqueGid cancela = new CancelarReservaEstoqueGid();
            cancela.setCANCELARRESERVA(param);

            Class_Envio_GID envio = new Class_Envio_GID();
            boolean retorno = envio.Enviar(new ObjectFactory().createCancelarReservaEstoqueGid(cancela), "CANCELAR_RESERVA", "Cancelar_Reserva", "Cancelamento da Reserva");
            msgn = envio.nome_status;
            return retorno;
        } catch (SQLException | NumberFormatException e) {
            JOptionPane.showMessageDialog(null, e.toString());
            return false;
        }
    }
}
