/*
 * Loads one row of WEB_SERVICE_SEFAZ by model and copies parts of it into static fields shared
 * across the program. Estado and Sefaz always read model 55, and each runs its own query.
 * Class_Web_Service_NFCe and the event sender call Configuracao directly with other models. The
 * static fields keep the last values loaded, so readers depend on one of these methods having run
 * first.
 */
package nfe;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Código do estado, ambiente e endereços dos web services da NF-e (modelo 55), lidos da tabela
 * WEB_SERVICE_SEFAZ.
 */
public class Class_Web_Service {

    public static String CodigoEstado;
    public static String Ambiente;
    public static String NfeAutorizacao;
    public static String NfeAutorizacaoContingencia;
    public static String NfeStatusServico;

    public void Estado() {
        String[] linha = Configuracao("55");
        CodigoEstado = linha[0];
        Ambiente = linha[1];
    }

    public void Sefaz() {
        String[] linha = Configuracao("55");
        NfeAutorizacao = linha[2];
        NfeAutorizacaoContingencia = linha[3];
        NfeStatusServico = linha[4];
    }

    /**
     * Linha do modelo (55 ou 65): código do estado, ambiente e os endereços de autorização,
     * contingência, status, recepção de evento e consulta da situação.
     */
    public static String[] Configuracao(String modelo) {
        // Slots follow the SELECT order: 0 state code, 1 environment, 2 authorization, 3
        // contingency, 4 status, 5 event reception, 6 protocol query.
        String[] linha = new String[7];
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                PreparedStatement ps = conn.prepareStatement("SELECT CODIGO_ESTADO, AMBIENTE, NFE_AUTORIZACAO, "
                        + "NFE_AUTORIZACAO_CONTINGENCIA, NFE_STATUS_SERVICO, NFE_RECEPCAO_EVENTO, NFE_CONSULTA_PROTOCOLO FROM WEB_SERVICE_SEFAZ WHERE MODELO=?")) {
            ps.setString(1, modelo);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read. With no row, or after a database error, the
                // slots that were not filled stay null.
                if (rs.next()) {
                    for (int i = 0; i < linha.length; i++) {
                        linha[i] = rs.getString(i + 1);
                    }
                }
            }
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
        return linha;
    }
}
