package GID_Confirmar_Venda;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;
import GID_Cabecalho.Class_Cabecalho_GID;
import GID_Cabecalho.Class_Envio_GID;

import com.procergs.cdv.remote.ConfirmarVendaGid;
import com.procergs.cdv.remote.ConfirmarVendaParamXML;
import com.procergs.cdv.remote.InfVenda;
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
 * Confirma no GID a venda dos itens reservados para a NF-e (RESERVA_ESTOQUE da chave e do
 * operador). Verdadeiro quando o GID responde COD_STATUS 1.
 */
public class Class_Confirmar_Venda_Gid {

    public static String msgn;

    public boolean Confirmar_Venda_Gid(String chave, String protocolo, String data, String codigo_operador, String valor_nota) {
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, "sysdba", "masterkey");
                PreparedStatement ps = conn.prepareStatement("SELECT * FROM RESERVA_ESTOQUE WHERE R_CHAVE_NFE=? AND R_CODIGO_OPERADOR=?")) {
            ps.setString(1, chave);
            ps.setString(2, codigo_operador);
            ItensXML itens = new ItensXML();
            try (ResultSet res = ps.executeQuery()) {
                while (res.next()) {
                    ItemXML item = new ItemXML();
                    item.setCODESTOQUE(Long.parseLong(res.getString("R_CODIGO_PRODUTO").trim()));
                    itens.getITEM().add(item);
                }
            }
            InfVenda venda = new InfVenda();
            venda.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
            venda.setCHAVEACESSONFE(chave);
            venda.setPROTOCOLONFE(protocolo);
            venda.setDTHEMISSAONFE(data);
            venda.setCODOPERADOR(codigo_operador);
            venda.setVALORNOTA(valor_nota);
            venda.setITENS(itens);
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
