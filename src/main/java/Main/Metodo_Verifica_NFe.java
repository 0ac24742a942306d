/*
 * Follows one NF-e, found by its access key, from its stored status to the matching stock
 * operation in the GID classes and, when that fails, to cancellation at SEFAZ.
 * Metodo_Consultar_Nota is the entry point: it loads the certificate PIN into the static SENHA_PIN
 * and reads the note joined with its stock reservation. It then sends 'Recebida' notes to a SEFAZ
 * status query and 'Autorizada' ones to sale confirmation or purchase return, and a key with no
 * joined row only has its reservation cancelled. The private methods share the connection and
 * statement opened by the constructor and rely on SENHA_PIN having been loaded first.
 */
package Main;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import GID_Cancelar_Reserva_Estoque.Class_Cancelar_Reserva_Estoque_Gid;

import GID_Confirmar_Venda.Class_Confirmar_Venda_Gid;

import GID_Devolver_Compra.Class_Devolucar_Compra_Gid;

import java.awt.HeadlessException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

import br.inf.portalfiscal.nfe_4.wsdl.NFeConsultaProtocolo4Stub;

import nfe.Class_Assina_XML_Evento;
import nfe.Class_Consulta_Retorno_XML;
import nfe.Class_Atualiza_Numero_NFE;
import nfe.Class_Envia_XML_Evento_NFe;
import nfe.Class_Gera_XML_Cancelamento;
import nfe.Class_Valida_XML_Evento;
import nfe.Class_Web_Service;
import nfe.SocketFactoryDinamico;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

import vendas.Class_Armazena_Reserva_Estoque;

public class Metodo_Verifica_NFe {

    /**
     * Opened once by the constructor and shared by the other methods. Because a new executeQuery
     * on a Statement closes its previous ResultSet, a result from stmt must be read before stmt
     * runs another query.
     */
    private Connection conn = null;
    private Statement stmt = null;
    String databaseURL = Class_Conexao_Banco_de_Dados.local;
    String user = Class_Conexao_Banco_de_Dados.usuario;
    String password = Class_Conexao_Banco_de_Dados.senha;
    String driverName = "org.firebirdsql.jdbc.FBDriver";
    /**
     * Static, so a PIN loaded by one instance is seen by all of them. Only Metodo_Consultar_Nota
     * fills it, and the earlier value is kept if TIPO_CERTIFICADO_DIGITAL has no row.
     */
    private static char[] SENHA_PIN;

    public Metodo_Verifica_NFe() {
        try {
            // A failure here is only shown in a dialog, and conn and stmt then stay null for the
            // life of the instance.
            Class.forName(driverName);
            conn = DriverManager.getConnection(databaseURL, user, password);
            stmt = conn.createStatement();
        } catch (ClassNotFoundException | SQLException exception) {
            JOptionPane.showMessageDialog(null, exception.toString());
        }
    }

    public void Metodo_Consultar_Nota(String chave) {

        // Busca Senha Pin na base de dados
        try {
            String sqlCertificado = "SELECT * FROM TIPO_CERTIFICADO_DIGITAL";
            ResultSet res = stmt.executeQuery(sqlCertificado);
            if (res.next()) {
                // Only the first row's SENHA_PIN is taken.
                SENHA_PIN = res.getString("SENHA_PIN").toCharArray();
            }
        } catch (SQLException exception) {
            JOptionPane.showMessageDialog(null, exception.toString());
        }

        try {
            // The inner joins return a row only when the key has a reservation and a protocol row
            // whose NUMERO matches a saved note. Only the first matching row is used.
            String sql = "SELECT * FROM NFE_PROTOCOLO INNER JOIN RESERVA_ESTOQUE ON NFE_PROTOCOLO.CHAVE = RESERVA_ESTOQUE.R_CHAVE_NFE inner join NFE_SAVE_DADOS on NFE_SAVE_DADOS.DADOS_NUMERO = NFE_PROTOCOLO.NUMERO WHERE RESERVA_ESTOQUE.R_CHAVE_NFE=?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, chave);
            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                String numero_nfe = rs.getString("NUMERO");
                String protocolo_nfe = rs.getString("PROTOCOLO");
                String status_nfe = rs.getString("STATUS");
                String codigo_nfe = rs.getString("CODIGO");
                String numero_evento = rs.getString("NUMERO_SEQ_EVENTO");
                // Two decimals in the default locale, e.g. 89.9 becomes "89.90".
                String valor_nota = String.format("%.02f", rs.getDouble("DADOS_VALOR_NOTA"));
                // Only the first character of each stored value is parsed, e.g. a value beginning
                // "4" gives 4. A non-digit first character throws NumberFormatException, which the
                // SQLException handler below does not catch.
                Integer finalidade = Integer.parseInt(rs.getString("DADOS_FINALIDADE_EMISSAO").substring(0, 1));
                Integer tipo_operacao = Integer.parseInt(rs.getString("DADOS_TIPO_OPERACAO").substring(0, 1));

                // Trata a nota conforme o status gravado
                switch (status_nfe) {
                    // Statuses other than these two cases fall to default and leave the note
                    // unchanged.
                    case "Recebida": {
                        Consultar_Situacao_Nota(chave, protocolo_nfe, numero_nfe, numero_evento, codigo_nfe, valor_nota);
                        break;
                    }
                    // Se a nota foi Autorizada - Confirma a venda no Gid.
                    case "Autorizada": {
                        // Finalidade 1 confirms the sale and finalidade 4 with operation type 1
                        // returns a purchase; every other combination does nothing.
                        if (finalidade == 1) {
                            Confirmar_Venda_Gid(chave, protocolo_nfe, numero_nfe, numero_evento, codigo_nfe, valor_nota);
                        } else if (finalidade == 4 && tipo_operacao == 1) {
                            Devolucao_Compra_Gid(chave, protocolo_nfe, numero_nfe, numero_evento, codigo_nfe, valor_nota);
                        }
                        break;
                    }
                    default:
                        break;
                }

            } else {
                // Se a nota nao for encontrada sera cancelado o registro na Reserva de estoque
                Cancela_Reserva_Estoque(chave);
            }
            pst.close();
        } catch (SQLException exception) {
            exception.printStackTrace();
            JOptionPane.showMessageDialog(null, exception.toString());
        }
    }

    /**
     * Asks SEFAZ for the situation of a note still 'Recebida'. Once authorized, its protocol and
     * status are stored and the note is looked up again, so it goes on by its finalidade and
     * operation as an 'Autorizada' note does.
     */
    private void Consultar_Situacao_Nota(String chave, String protocolo, String numero_nfe, String numero_evento, String codigo_nfe, String valor_nota) {
        try {
            // The two characters after the first twenty of the key are passed to Configuracao.
            // Index 1 of the returned array is written as tpAmb, and index 6 is the endpoint given
            // to the stub.
            String[] sefaz = Class_Web_Service.Configuracao(chave.substring(20, 22));
            // Registers https on port 443 with a socket factory built from the certificate PIN, so
            // SENHA_PIN must already be loaded.
            Protocol.registerProtocol("https", new Protocol("https", SocketFactoryDinamico.Do_Certificado(String.valueOf(SENHA_PIN)), 443));
            NFeConsultaProtocolo4Stub.NfeDadosMsg dados = new NFeConsultaProtocolo4Stub.NfeDadosMsg();
            dados.setExtraElement(AXIOMUtil.stringToOM("<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><tpAmb>"
                    + sefaz[1] + "</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + chave.trim() + "</chNFe></consSitNFe>"));
            Class_Consulta_Retorno_XML retorno = new Class_Consulta_Retorno_XML();
            retorno.retorno(new NFeConsultaProtocolo4Stub(sefaz[6]).nfeConsultaNF(dados).getExtraElement().toString());
            // Only an exact "Autorizado" result stores the protocol. Any other result is only
            // reported, and the note stays 'Recebida' for a later check.
            if ("Autorizado".equals(retorno.retornaResultadoSEFAZ())) {
                String nProt = retorno.retornonProt().trim();
                try (PreparedStatement pst = conn.prepareStatement("UPDATE NFE_PROTOCOLO SET STATUS='Autorizada', PROTOCOLO=? WHERE CODIGO=?")) {
                    pst.setString(1, nProt);
                    pst.setString(2, codigo_nfe);
                    pst.executeUpdate();
                }
                // The update above has to come first; otherwise this lookup would still read
                // 'Recebida' and query SEFAZ again.
                Metodo_Consultar_Nota(chave);
            } else {
                JOptionPane.showMessageDialog(null, "Nota Fiscal Eletrônica Número: " + numero_nfe + " não autorizada na SEFAZ:\n" + retorno.retornaResultado());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            JOptionPane.showMessageDialog(null, "Erro na Consulta da NF-e -> " + exception.toString());
        }
    }

    private void Confirmar_Venda_Gid(String chave, String protocolo, String numero_nfe, String numero_evento, String codigo_nfe, String valor_nota) {

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = new GregorianCalendar();
            // Today's date as yyyy-MM-dd is sent with the trimmed key and protocol and the user
            // code held in Menu_Principal.
            String data = df.format(c.getTime());
            Class_Confirmar_Venda_Gid confirma = new Class_Confirmar_Venda_Gid();
            if (confirma.Confirmar_Venda_Gid(chave.trim(), protocolo.trim(), data, Menu_Principal.Codigo_Usuario, valor_nota)) {
                // msgn is static, so it is cleared once shown.
                JOptionPane.showMessageDialog(null, Class_Confirmar_Venda_Gid.msgn + "\n");
                Class_Confirmar_Venda_Gid.msgn = "";
                // Marks the note's products as sold ('S'), then advances the stored next NF-e
                // number and drops the local reservation.
                try (PreparedStatement pst = conn.prepareStatement("UPDATE NFE_PROTOCOLO SET PRODUTOS_VENDIDOS_GID='S' WHERE NUMERO=?")) {
                    pst.setString(1, numero_nfe);
                    pst.executeUpdate();
                }
                // Atualizar o numero da proxima NFe
                Class_Atualiza_Numero_NFE novo_numero = new Class_Atualiza_Numero_NFE();
                // Novo_Numero returns the stored NUMERO plus one, e.g. 150 gives "151".
                novo_numero.Update(String.valueOf(Novo_Numero()));
                // Remove os dados da Reserva de Estoque
                Class_Armazena_Reserva_Estoque armazenar = new Class_Armazena_Reserva_Estoque();
                armazenar.Remove_Reserva_Estoque_Geral(chave);

            } else {
                // When confirmation fails, the GID reservation is cancelled. Only if that succeeds
                // are the local reservation removed, the flag set to 'N' and the note cancelled at
                // SEFAZ; if the cancel also fails, this method changes nothing.
                Class_Cancelar_Reserva_Estoque_Gid cancel = new Class_Cancelar_Reserva_Estoque_Gid();
                if (cancel.Cancelar_Reserva_Estoque_Gid(chave)) {
                    JOptionPane.showMessageDialog(null, Class_Cancelar_Reserva_Estoque_Gid.msgn + "\n");
                    Class_Cancelar_Reserva_Estoque_Gid.msgn = "";
                    // Remove os dados da Reserva de Estoque
                    Class_Armazena_Reserva_Estoque armazenar = new Class_Armazena_Reserva_Estoque();
                    armazenar.Remove_Reserva_Estoque_Geral(chave);

                    // Atualiza a coluna PRODUTOS_VENDIDOS_GID para N
                    try (PreparedStatement pst = conn.prepareStatement("UPDATE NFE_PROTOCOLO SET PRODUTOS_VENDIDOS_GID='N' WHERE NUMERO=?")) {
                        pst.setString(1, numero_nfe);
                        pst.executeUpdate();
                    }

                    // Cancela Nota na SEFAZ
                    Cancelar_Nota(chave, protocolo, numero_evento, codigo_nfe, numero_nfe);
                }
            }
        } catch (HeadlessException | SQLException exception) {
            exception.printStackTrace();
            JOptionPane.showMessageDialog(null, exception.toString());
        }
    }

    /**
     * Same steps as Confirmar_Venda_Gid, but the call goes through Class_Devolucar_Compra_Gid.
     * Success and failure set the same PRODUTOS_VENDIDOS_GID flag and reservation.
     */
    private void Devolucao_Compra_Gid(String chave, String protocolo, String numero_nfe, String numero_evento, String codigo_nfe, String valor_nota) {

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = new GregorianCalendar();
            String data = df.format(c.getTime());
            Class_Devolucar_Compra_Gid devolucao = new Class_Devolucar_Compra_Gid();
            if (devolucao.Devolucao_Compra_Gid(chave.trim(), protocolo.trim(), data, Menu_Principal.Codigo_Usuario, valor_nota)) {
                JOptionPane.showMessageDialog(null, Class_Devolucar_Compra_Gid.msgn + "\n");
                Class_Devolucar_Compra_Gid.msgn = "";
                try (PreparedStatement pst = conn.prepareStatement("UPDATE NFE_PROTOCOLO SET PRODUTOS_VENDIDOS_GID='S' WHERE NUMERO=?")) {
                    pst.setString(1, numero_nfe);
                    pst.executeUpdate();
                }
                // Atualizar o numero da proxima NFe
                Class_Atualiza_Numero_NFE novo_numero = new Class_Atualiza_Numero_NFE();
                novo_numero.Update(String.valueOf(Novo_Numero()));
                // Remove os dados da Reserva de Estoque
                Class_Armazena_Reserva_Estoque armazenar = new Class_Armazena_Reserva_Estoque();
                armazenar.Remove_Reserva_Estoque_Geral(chave);

            } else {
                Class_Cancelar_Reserva_Estoque_Gid cancel = new Class_Cancelar_Reserva_Estoque_Gid();
                if (cancel.Cancelar_Reserva_Estoque_Gid(chave)) {
                    JOptionPane.showMessageDialog(null, Class_Cancelar_Reserva_Estoque_Gid.msgn + "\n");
                    Class_Cancelar_Reserva_Estoque_Gid.msgn = "";
                    // Remove os dados da Reserva de Estoque
                    Class_Armazena_Reserva_Estoque armazenar = new Class_Armazena_Reserva_Estoque();
                    armazenar.Remove_Reserva_Estoque_Geral(chave);

                    // Atualiza a coluna PRODUTOS_VENDIDOS_GID para N
                    try (PreparedStatement pst = conn.prepareStatement("UPDATE NFE_PROTOCOLO SET PRODUTOS_VENDIDOS_GID='N' WHERE NUMERO=?")) {
                        pst.setString(1, numero_nfe);
                        pst.executeUpdate();
                    }

                    // Cancela Nota na SEFAZ
                    Cancelar_Nota(chave, protocolo, numero_evento, codigo_nfe, numero_nfe);
                }
            }
        } catch (HeadlessException | SQLException exception) {
            exception.printStackTrace();
            JOptionPane.showMessageDialog(null, exception.toString());
        }
    }

    /**
     * Builds, signs, validates and sends a cancellation event. NFE_PROTOCOLO changes only when
     * SEFAZ answers "Autorizado".
     */
    private void Cancelar_Nota(String chave, String protocolo, String numero_evento, String codigo, String numero_nfe) {
        try {

            // These static fields must be set before GeraXML is called below, and the motive is a
            // fixed text.
            Class_Gera_XML_Cancelamento.chave = chave;
            Class_Gera_XML_Cancelamento.protocolo = protocolo;
            // retorna_CNPJ uses stmt here, before the certificate query below, so it cannot close
            // that query's result.
            Class_Gera_XML_Cancelamento.cnpj = retorna_CNPJ();
            Class_Gera_XML_Cancelamento.motivo = "Problema na transmissão ou na confirmação da venda dos produtos pelo GID Desmanches";
            Class_Gera_XML_Cancelamento.NumeroSeqEvento = numero_evento;

            Class_Gera_XML_Cancelamento canc = new Class_Gera_XML_Cancelamento();

            // Verifica se existe certificado cadastrado
            String sql = "SELECT * FROM TIPO_CERTIFICADO_DIGITAL";
            ResultSet rs = stmt.executeQuery(sql);
            // With no certificate row, nothing is signed or sent and the method returns without a
            // message.
            if (rs.next()) {
                // Gera a Assinatura do XML.
                Class_Assina_XML_Evento assina = new Class_Assina_XML_Evento();
                String xml = assina.Assina_XML_Evento(String.valueOf(SENHA_PIN), canc.GeraXML(), "cancelamento");

                // Valida a Assinatura
                Class_Valida_XML_Evento valida = new Class_Valida_XML_Evento();
                valida.valida(xml);
                String validar = valida.rotornaInfo();
                // Sending needs this exact message text; any other validation result skips the
                // send.
                if (validar.equals("XML Validado com Sucesso")) {
                    // Envia o XML da NFe para a Sefaz
                    Class_Envia_XML_Evento_NFe enviar = new Class_Envia_XML_Evento_NFe();
                    enviar.Envio(xml, SENHA_PIN, "cancelamento");
                    if (enviar.retornoSefaz().equals("Autorizado")) {
                        // atualizar a tabela NFe_Protocolo no campo Status = Cancelada
                        String nProt = enviar.retornaNProt();
                        // The stored event sequence goes up by one, e.g. "1" becomes "2".
                        Integer novo_numero_seq = Integer.parseInt(Class_Gera_XML_Cancelamento.NumeroSeqEvento) + 1;
                        try (PreparedStatement pst = conn.prepareStatement("UPDATE NFE_PROTOCOLO SET STATUS='Cancelada',PROTOCOLO_EDITA=?, NUMERO_SEQ_EVENTO=? WHERE CODIGO=?")) {
                            pst.setString(1, nProt);
                            pst.setString(2, String.valueOf(novo_numero_seq));
                            pst.setString(3, codigo);
                            pst.executeUpdate();
                        }

                        // Atualizar o numero da proxima NFe
                        Class_Atualiza_Numero_NFE novo_numero = new Class_Atualiza_Numero_NFE();
                        // Novo_Numero reuses stmt, which closes rs; rs is not read after this
                        // point.
                        novo_numero.Update(String.valueOf(Novo_Numero()));

                        JOptionPane.showMessageDialog(null, "Nota Fiscal Eletrônica Número: " + numero_nfe + " Cancelada com Sucesso!");

                    }
                    // The static SEFAZ reply is cleared after every send, authorized or not. msgn
                    // below is cleared whenever a certificate row was found.
                    Class_Envia_XML_Evento_NFe.RetornoSefaz = "";
                }
                Class_Valida_XML_Evento.msgn = "";
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
            JOptionPane.showMessageDialog(null, exception.toString());
        }
    }

    /**
     * Only when the GID cancel returns true are its message shown and the local reservation, under
     * the trimmed key, removed.
     */
    private void Cancela_Reserva_Estoque(String Chave_NFe) {
        Class_Cancelar_Reserva_Estoque_Gid cancel = new Class_Cancelar_Reserva_Estoque_Gid();
        if (cancel.Cancelar_Reserva_Estoque_Gid(Chave_NFe)) {
            JOptionPane.showMessageDialog(null, Class_Cancelar_Reserva_Estoque_Gid.msgn);
            Class_Cancelar_Reserva_Estoque_Gid.msgn = "";
            Class_Armazena_Reserva_Estoque armazenar = new Class_Armazena_Reserva_Estoque();
            armazenar.Remove_Reserva_Estoque_Geral(Chave_NFe.trim());
        }
    }

    /**
     * Reads the first row of NFE_NUMERO and adds one, e.g. 150 gives 151. On an SQLException the
     * error is shown and 0 is returned.
     */
    private Integer Novo_Numero() {
        Integer numero = 0;
        try {
            String sqlNumero = "SELECT * FROM NFE_NUMERO";
            ResultSet res = stmt.executeQuery(sqlNumero);
            res.next();
            numero = res.getInt("NUMERO") + 1;

        } catch (SQLException exception) {
            exception.printStackTrace();
            JOptionPane.showMessageDialog(null, exception.toString());
        }

        return numero;
    }

    /**
     * Strips every non-digit from the first row's EMPRESA_CNPJ, e.g. "12.345.678/0001-90" becomes
     * "12345678000190". Returns an empty string when there is no row or the query fails.
     */
    private String retorna_CNPJ() {
        String cnpj = "";
        try {
            ResultSet rs = stmt.executeQuery("SELECT * FROM DADOS_EMPRESA");
            if (rs.next()) {
                cnpj = rs.getString("EMPRESA_CNPJ").replaceAll("[^0-9]", "");
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
            JOptionPane.showMessageDialog(null, exception.toString());
        }

        return cnpj;
    }
}
