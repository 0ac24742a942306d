package GID_Cancelar_Reserva_Estoque;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;
import GID_Cabecalho.Class_Cabecalho_GID;
import GID_Cabecalho.Class_Envio_GID;

import com.procergs.cdv.remote.CancelarReservaEstoqueGid;
import com.procergs.cdv.remote.CancelarReservaParamXML;
import com.procergs.cdv.remote.InfReserva;
import com.procergs.cdv.remote.ItemXML;
import com.procergs.cdv.remote.ItensXML;
import com.procergs.cdv.remote.ObjectFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Cancela no GID a reserva de estoque da NF-e, com os itens de RESERVA_ESTOQUE da chave.
 * Verdadeiro quando o GID responde COD_STATUS 1.
 */
public class Class_Cancelar_Reserva_Estoque_Gid {

    public static String msgn;

    public boolean Cancelar_Reserva_Estoque_Gid(String chave) {
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, "sysdba", "masterkey");
                PreparedStatement ps = conn.prepareStatement("SELECT * FROM RESERVA_ESTOQUE WHERE R_CHAVE_NFE=?")) {
            ps.setString(1, chave.trim());
            ItensXML itens = new ItensXML();
            try (ResultSet res = ps.executeQuery()) {
                while (res.next()) {
                    ItemXML item = new ItemXML();
                    item.setCODESTOQUE(Long.parseLong(res.getString("R_CODIGO_PRODUTO").trim()));
                    itens.getITEM().add(item);
                }
            }
            InfReserva reserva = new InfReserva();
            reserva.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
            reserva.setCHAVEACESSONFE(chave.trim());
            reserva.setITENS(itens);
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
