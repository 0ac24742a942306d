/*
 * Main window with three menus, each item running one static routine on the Swing event thread;
 * main also starts the contingency resend. Each routine asks for its inputs in input dialogs and
 * stops quietly when the user cancels. It then calls the NF-e, pre-sale or GID class that does the
 * work and shows the result in a message dialog. Codigo_Usuario, sent as the operator on GID
 * requests, and CERTIFICADO_DIGITAL, the store alias used for signing and SSL, are shared with the
 * rest of the program. The GID search and lookup routines reset their class's static product list
 * before each call and read it back afterwards.
 */
package Main;

import Estoque.Array_Armazena_Produtos;
import GID_Cadastrar_Nota_Entrada.Class_Cadastrar_Nota_Entrada_Gid;
import GID_Consultar_Estoque.Class_Consultar_Estoque_Gid;
import GID_Devolver_Compra.Class_Devolucar_Compra_Gid;
import GID_Pesquisar_Estoque.Class_Pesquisar_Estoque_Gid;
import RalleLio.Class_Salva_RalleLio;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import nfe.Class_Consulta_Retorno_XML;
import nfe.Class_Envia_XML_NFe;
import nfe.Class_Gera_Chave_Acesso;
import nfe.Class_Limpa_Dados_XML;
import nfe.Class_Valida_CFOP_Estorno;
import vendas.Menu_Vendas;

/**
 * Tela principal: um item de menu para cada rotina. Cada rotina pede os dados com JOptionPane e
 * mostra o que voltou.
 */
public class Menu_Principal extends JFrame {

    /** Código do operador logado, enviado ao GID como codigo_operador. */
    public static String Codigo_Usuario = "1";
    /** Alias do certificado digital escolhido no repositório do Windows. */
    public static String CERTIFICADO_DIGITAL = null;

    public Menu_Principal() {
        super("Sistema de Notas Fiscais, GID e Pré-Vendas");
        JMenuBar barra = new JMenuBar();
        JMenu notas = new JMenu("NF-e / NFC-e");
        Item(notas, "Gerar Chave de Acesso", Menu_Principal::Gerar_Chave_Acesso);
        Item(notas, "CFOP de Devolução", Menu_Principal::CFOP_Devolucao);
        Item(notas, "Limpar Dados do XML", Menu_Principal::Limpar_Dados_XML);
        Item(notas, "Ler Retorno da Autorização", Menu_Principal::Ler_Retorno_Autorizacao);
        Item(notas, "Enviar NF-e / NFC-e à SEFAZ", Menu_Principal::Enviar_NFe);
        Item(notas, "Verificar Nota e Reserva de Estoque", Menu_Principal::Verificar_Nota);
        barra.add(notas);
        JMenu pre_venda = new JMenu("Pré-Venda");
        Item(pre_venda, "Salvar Pré-Venda", Menu_Principal::Salvar_Pre_Venda);
        Item(pre_venda, "Imprimir Pré-Venda", Menu_Principal::Imprimir_Pre_Venda);
        barra.add(pre_venda);
        JMenu gid = new JMenu("GID");
        Item(gid, "Pesquisar Estoque", Menu_Principal::Pesquisar_Estoque_Gid);
        Item(gid, "Consultar Peça", Menu_Principal::Consultar_Estoque_Gid);
        Item(gid, "Cadastrar Nota de Entrada", Menu_Principal::Cadastrar_Nota_Entrada_Gid);
        Item(gid, "Devolução de Compra", Menu_Principal::Devolucao_Compra_Gid);
        barra.add(gid);
        setJMenuBar(barra);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(640, 400);
        setLocationRelativeTo(null);
    }

    /**
     * The listener runs the routine on the event thread, so its modal dialogs block the window
     * until answered.
     */
    private static void Item(JMenu menu, String texto, Runnable rotina) {
        JMenuItem item = new JMenuItem(texto);
        item.addActionListener(e -> rotina.run());
        menu.add(item);
    }

    public static void main(String[] args) {
        // Only window creation is queued on the event thread. main continues at once, so the call
        // below runs alongside the interface.
        EventQueue.invokeLater(() -> new Menu_Principal().setVisible(true));
        // Reenvio ao GID, a cada cinco minutos, das vendas emitidas em contingência.
        Class_Enviar_NFe_Contingencia_GID.Enviar_NFe_Contingencia_GID();
    }

    /** Pergunta o texto; null quando o usuário cancela. */
    private static String Pergunta(String texto, String inicial) {
        // The third argument is the text already filled in the field.
        return JOptionPane.showInputDialog(null, texto, inicial);
    }

    public static void Gerar_Chave_Acesso() {
        String modelo = Pergunta("Modelo (55 NF-e ou 65 NFC-e):", "55");
        // A cancel on the model stops before any other prompt. The remaining three are asked
        // together and checked together.
        if (modelo == null) {
            return;
        }
        String numero = Pergunta("Número da nota (em branco: próximo número):", "");
        String serie = Pergunta("Série:", "1");
        String tpEmis = Pergunta("Tipo de emissão (1 normal):", "1");
        if (numero == null || serie == null || tpEmis == null) {
            return;
        }
        // Any model other than a trimmed "65" counts as NF-e, e.g. "55" or " 55 " gives true and
        // "65" gives false.
        Menu_Vendas.NFE = !modelo.trim().equals("65");
        Class_Gera_Chave_Acesso chave = new Class_Gera_Chave_Acesso();
        // A blank number is passed as null.
        chave.ChaveAcesso(numero.trim().isEmpty() ? null : numero.trim(), tpEmis, serie);
        // Nothing is shown when no key was produced.
        if (chave.retornaChave() != null) {
            JOptionPane.showMessageDialog(null, "Chave de acesso: " + chave.retornaChave()
                    + "\nNúmero: " + chave.retornaNumero() + "  Série: " + chave.retornaSerie());
        }
    }

    public static void CFOP_Devolucao() {
        String chave = Pergunta("Chave de acesso da nota:", "");
        if (chave == null) {
            return;
        }
        String cfop = Class_Valida_CFOP_Estorno.Valida_Cfop(chave.trim());
        // A null CFOP gets its own message instead of being printed as "null".
        JOptionPane.showMessageDialog(null, cfop == null ? "Nenhum CFOP de devolução retornado." : "CFOP de devolução: " + cfop);
    }

    public static void Limpar_Dados_XML() {
        new Class_Limpa_Dados_XML().Limpa_Dados();
        JOptionPane.showMessageDialog(null, "Dados dos XML de venda e compra limpos.");
    }

    public static void Ler_Retorno_Autorizacao() {
        String arquivo = Pergunta("Arquivo XML do retorno da SEFAZ:", "");
        if (arquivo == null) {
            return;
        }
        try {
            // The file is read whole and decoded as UTF-8 before being handed to the reply reader.
            Mostrar_Retorno(new String(Files.readAllBytes(Paths.get(arquivo.trim())), StandardCharsets.UTF_8));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Erro ao ler o arquivo: " + e.toString());
        }
    }

    /** Mostra o que Class_Consulta_Retorno_XML lê do retorno da SEFAZ. */
    private static void Mostrar_Retorno(String xml) {
        Class_Consulta_Retorno_XML retorno = new Class_Consulta_Retorno_XML();
        retorno.retorno(xml);
        // retorno(xml) must run first, since the four getters read what it parsed.
        JOptionPane.showMessageDialog(null, "Resultado: " + retorno.retornaResultado()
                + "\nSEFAZ: " + retorno.retornaResultadoSEFAZ()
                + "\nProtocolo: " + retorno.retornonProt()
                + "\ncStat: " + retorno.retorno_cStat());
    }

    public static void Enviar_NFe() {
        String modelo = Pergunta("Modelo (55 NF-e ou 65 NFC-e):", "55");
        String arquivo = Pergunta("Arquivo XML do lote (enviNFe) assinado:", "");
        // Both prompts appear before either is checked, so the user answers the file prompt even
        // after cancelling the model.
        if (modelo == null || arquivo == null) {
            return;
        }
        Menu_Vendas.NFE = !modelo.trim().equals("65");
        // The PIN comes from the first row of TIPO_CERTIFICADO_DIGITAL and stays empty when there
        // is none.
        String senha_pin = "";
        try (Statement stmt = Class_Salva_RalleLio.getConexao().createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM TIPO_CERTIFICADO_DIGITAL")) {
            if (rs.next()) {
                senha_pin = rs.getString("SENHA_PIN");
            }
            Class_Envia_XML_NFe envio = new Class_Envia_XML_NFe();
            envio.Envio(new String(Files.readAllBytes(Paths.get(arquivo.trim())), StandardCharsets.UTF_8), senha_pin.toCharArray());
            // The reply reader runs only when the send returned some text.
            if (!envio.retornoXML().isEmpty()) {
                Mostrar_Retorno(envio.retornoXML());
            }
        } catch (SQLException | IOException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }

    public static void Salvar_Pre_Venda() {
        String cliente = Pergunta("Nome do cliente:", "");
        String codigo_cliente = Pergunta("Código do cliente:", "0");
        String responsavel = Pergunta("Nome do responsável:", "");
        String inf_add = Pergunta("Informações adicionais:", "");
        if (cliente == null || codigo_cliente == null || responsavel == null || inf_add == null) {
            return;
        }
        List<String[]> itens = new ArrayList<>();
        double total = 0.0;
        String codigo;
        // The loop ends on a cancel or a blank code. Each item holds code, name, unit value,
        // quantity, NCM and GID code, in that order.
        while ((codigo = Pergunta("Código do produto (em branco: encerrar):", "")) != null && !codigo.trim().isEmpty()) {
            String[] item = {codigo.trim(), Pergunta("Nome do produto:", ""), Pergunta("Valor unitário:", "0.00"),
                Pergunta("Quantidade:", "1"), Pergunta("NCM:", ""), Pergunta("Código GID:", "")};
            // A comma is accepted as the decimal mark, e.g. "12,50" × "2" adds 25.0 to the total.
            total += Double.parseDouble(item[2].replace(',', '.')) * Double.parseDouble(item[3].replace(',', '.'));
            itens.add(item);
        }
        Class_Salva_RalleLio salva = new Class_Salva_RalleLio();
        String data = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The header is saved before any item. When it fails, no items are saved and nothing more
        // is shown here.
        if (!salva.Salva_Dados_RalleLio(cliente, responsavel, total, Integer.parseInt(codigo_cliente.trim()), data, inf_add)) {
            return;
        }
        Integer id = null;
        // The new pre-sale's id is read as the highest ID_RALLELIO right after the header is
        // saved.
        try (Statement stmt = Class_Salva_RalleLio.getConexao().createStatement();
                ResultSet rs = stmt.executeQuery("SELECT MAX(ID_RALLELIO) FROM RALLELIO_DADOS")) {
            if (rs.next()) {
                // getInt returns 0 when MAX is NULL, as it is for an empty table.
                id = rs.getInt(1);
            }
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
            return;
        }
        // Only successfully saved items are counted, so the final message shows partial failures
        // as a smaller count.
        int gravados = 0;
        for (String[] item : itens) {
            double valor = Double.parseDouble(item[2].replace(',', '.'));
            double quantidade = Double.parseDouble(item[3].replace(',', '.'));
            // The line total is unit value × quantity, and the product code is converted to
            // Integer here.
            if (salva.Salva_Produtos_RalleLio(id, Integer.valueOf(item[0]), item[1], valor, valor * quantidade, quantidade, item[4], item[5], "")) {
                gravados++;
            }
        }
        JOptionPane.showMessageDialog(null, "Pré-venda Nº " + id + " gravada com " + gravados + " itens.");
    }

    public static void Imprimir_Pre_Venda() {
        String id = Pergunta("Número da pré-venda:", "");
        // A cancel or a blank number does nothing.
        if (id != null && !id.trim().isEmpty()) {
            new Class_Salva_RalleLio().Imprime_Condicional(Integer.valueOf(id.trim()));
        }
    }

    /** Uma linha por peça: código, nome, marca, modelo e as demais colunas preenchidas. */
    private static String Lista_Produtos(Array_Armazena_Produtos produtos) {
        StringBuilder lista = new StringBuilder();
        // Each line starts with the code, followed by every non-empty column under its COLUNAS
        // name, e.g. {"7","Farol",null,…} gives "7 | Nome: Farol".
        for (String[] produto : produtos.Produtos()) {
            StringBuilder linha = new StringBuilder(produto[0]);
            for (int i = 1; i < produto.length; i++) {
                if (produto[i] != null && !produto[i].isEmpty()) {
                    linha.append(" | ").append(Array_Armazena_Produtos.COLUNAS[i]).append(": ").append(produto[i]);
                }
            }
            lista.append(linha).append('\n');
        }
        return lista.toString();
    }

    public static void Pesquisar_Estoque_Gid() {
        String nome = Pergunta("Nome da peça:", "");
        String marca = Pergunta("Marca:", "");
        String modelo = Pergunta("Modelo:", "");
        String ano = Pergunta("Ano:", "");
        String placa = Pergunta("Placa:", "");
        String codigo_nota = Pergunta("Código da nota:", "");
        String chassi = Pergunta("Chassi:", "");
        // All seven prompts are asked first. A cancel on any of them aborts before searching.
        if (nome == null || marca == null || modelo == null || ano == null || placa == null || codigo_nota == null || chassi == null) {
            return;
        }
        // Paging starts from "0". After each page, the code of its last item becomes the starting
        // point of the next request.
        String ultimo = "0";
        Class_Pesquisar_Estoque_Gid pesquisa = new Class_Pesquisar_Estoque_Gid();
        while (true) {
            // The list is reset before each call so it holds only the page just fetched. An empty
            // page ends the paging.
            Class_Pesquisar_Estoque_Gid.armazena_produtos = new Array_Armazena_Produtos();
            pesquisa.Pesquisar_Estoque_Gid(nome, marca, modelo, ano, placa, codigo_nota, chassi, ultimo);
            if (Class_Pesquisar_Estoque_Gid.armazena_produtos.Produtos().isEmpty()) {
                return;
            }
            List<String[]> produtos = Class_Pesquisar_Estoque_Gid.armazena_produtos.Produtos();
            // Column 0 of the last item is its code.
            ultimo = produtos.get(produtos.size() - 1)[0];
            if (JOptionPane.showConfirmDialog(null, Lista_Produtos(Class_Pesquisar_Estoque_Gid.armazena_produtos) + "\nVer a próxima página?",
                    "ESTOQUE GID", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
        }
    }

    public static void Consultar_Estoque_Gid() {
        String codigo = Pergunta("Código da peça no estoque:", "");
        if (codigo == null) {
            return;
        }
        // The list is reset before the lookup. An empty result shows nothing.
        Class_Consultar_Estoque_Gid.armazena_produtos = new Array_Armazena_Produtos();
        new Class_Consultar_Estoque_Gid().Consultar_Estoque_Gid(codigo.trim());
        if (!Class_Consultar_Estoque_Gid.armazena_produtos.Produtos().isEmpty()) {
            JOptionPane.showMessageDialog(null, Lista_Produtos(Class_Consultar_Estoque_Gid.armazena_produtos), "ESTOQUE GID", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static void Cadastrar_Nota_Entrada_Gid() {
        String chave = Pergunta("Chave de acesso da nota de entrada:", "");
        String protocolo = Pergunta("Protocolo de autorização:", "");
        String data = Pergunta("Data de emissão (aaaa-mm-dd):", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        if (chave == null || protocolo == null || data == null) {
            return;
        }
        // The key is trimmed, the protocol and date go as typed, and the operator is the logged-in
        // Codigo_Usuario. msgn is read only after success.
        if (new Class_Cadastrar_Nota_Entrada_Gid().Cadastra_Nota_Entrada_Gid(chave.trim(), protocolo, data, Codigo_Usuario)) {
            JOptionPane.showMessageDialog(null, "Nota de entrada cadastrada no GID: " + Class_Cadastrar_Nota_Entrada_Gid.msgn);
        } else {
            JOptionPane.showMessageDialog(null, "Nota de entrada não cadastrada no GID.");
        }
    }

    public static void Devolucao_Compra_Gid() {
        String chave = Pergunta("Chave de acesso da nota de devolução:", "");
        String protocolo = Pergunta("Protocolo de autorização:", "");
        String data = Pergunta("Data de emissão (aaaa-mm-dd):", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        String valor = Pergunta("Valor da nota:", "0,00");
        if (chave == null || protocolo == null || data == null || valor == null) {
            return;
        }
        // The value is passed as typed, comma included. msgn holds the status name set by that
        // call.
        if (new Class_Devolucar_Compra_Gid().Devolucao_Compra_Gid(chave.trim(), protocolo, data, Codigo_Usuario, valor)) {
            JOptionPane.showMessageDialog(null, "Devolução de compra registrada no GID: " + Class_Devolucar_Compra_Gid.msgn);
        } else {
            JOptionPane.showMessageDialog(null, "Devolução de compra não registrada no GID.");
        }
    }

    public static void Verificar_Nota() {
        String chave = Pergunta("Chave de acesso da nota:", "");
        // A cancelled or blank key starts no check.
        if (chave != null && !chave.trim().isEmpty()) {
            new Metodo_Verifica_NFe().Metodo_Consultar_Nota(chave.trim());
        }
    }
}
