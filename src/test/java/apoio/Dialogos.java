/*
 * Runs a background thread that, every 50 ms on the event dispatch thread, finds showing JDialogs,
 * records their text and answers them from one queue. The queue is used in order across all dialog
 * kinds. A test opens it in try-with-resources before triggering the UI and reads mensagens by
 * index or through texto. On close, the thread is joined and any unused answer fails the test.
 * Static helpers run SQL on their own connections and seed a note with a fresh key.
 */
package apoio;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

/**
 * Apoio dos testes: responde e fecha os diálogos modais, guardando o texto de cada um. Um diálogo
 * de entrada recebe a próxima resposta (String), um de confirmação a próxima opção (Integer), uma
 * mensagem é fechada com OK. Também roda SQL no banco de testes.
 */
public final class Dialogos implements AutoCloseable {

    /**
     * Synchronized because the event dispatch thread appends while the test thread reads; it stays
     * readable after close.
     */
    public final List<String> mensagens = Collections.synchronizedList(new ArrayList<>());
    /**
     * Strings feed input dialogs and Integers feed confirmation dialogs, taken strictly in the
     * order given. The order must therefore follow the order in which the dialogs appear.
     */
    private final Deque<Object> respostas;
    private volatile boolean ativo = true;
    private final Thread vigia = new Thread(this::Vigiar, "dialogos");
    /** Diálogos já vistos abertos: só são respondidos na volta seguinte, quando o laço modal já começou. */
    private final java.util.Set<Window> vistos = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public Dialogos(Object... respostas) {
        this.respostas = new ArrayDeque<>(Arrays.asList(respostas));
        // A daemon thread, so a test that never closes this object does not keep the JVM alive.
        vigia.setDaemon(true);
        vigia.start();
    }

    private void Vigiar() {
        while (ativo) {
            try {
                // invokeAndWait runs the scan on the event dispatch thread, where Swing components
                // must be touched. The scan still runs while a modal dialog is open, because the
                // modal loop keeps pumping events.
                EventQueue.invokeAndWait(() -> {
                    for (Window janela : Window.getWindows()) {
                        // add returns false only on the second pass that finds the window showing.
                        // Removing it then makes a reused window wait one pass again the next time
                        // it shows.
                        if (janela instanceof JDialog && janela.isShowing() && !vistos.add(janela)) {
                            vistos.remove(janela);
                            Responder((JDialog) janela);
                        }
                    }
                });
                Thread.sleep(50);
            } catch (Exception e) {
                return;
            }
        }
    }

    private void Responder(JDialog dialogo) {
        JOptionPane pane = Procurar(dialogo, JOptionPane.class);
        if (pane == null) {
            // Janela do sistema: o texto que mostra, ou o título; com botão padrão, ele é clicado.
            JTextComponent texto = Procurar(dialogo, JTextComponent.class);
            // Records the first text component's text, or the title when there is none.
            mensagens.add(texto == null ? dialogo.getTitle() : texto.getText());
            if (dialogo.getRootPane().getDefaultButton() != null) {
                dialogo.getRootPane().getDefaultButton().doClick();
            } else {
                dialogo.dispose();
            }
            return;
        }
        mensagens.add(String.valueOf(pane.getMessage()));
        if (pane.getWantsInput()) {
            // With no answer left, the dialog is closed as cancelled and its input value is left
            // unset.
            Object resposta = respostas.poll();
            if (resposta == null) {
                pane.setValue(JOptionPane.CANCEL_OPTION);
                return;
            }
            pane.setInputValue(resposta);
            pane.setValue(JOptionPane.OK_OPTION);
        } else if (pane.getOptionType() != JOptionPane.DEFAULT_OPTION) {
            Object resposta = respostas.poll();
            pane.setValue(resposta == null ? JOptionPane.CLOSED_OPTION : resposta);
        } else {
            pane.setValue(JOptionPane.OK_OPTION);
        }
    }

    private static <T> T Procurar(Container raiz, Class<T> tipo) {
        for (Component c : raiz.getComponents()) {
            // Searches depth-first in component order, checking each component before its
            // children; returns null when nothing matches.
            if (tipo.isInstance(c)) {
                return tipo.cast(c);
            }
            if (c instanceof Container) {
                T achado = Procurar((Container) c, tipo);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** Todas as mensagens vistas, numa só linha para as asserções. */
    public String texto() {
        return String.join(" | ", mensagens);
    }

    @Override
    public void close() {
        // Stops the loop; join then waits for the current pass, so no dialog is answered after
        // close returns.
        ativo = false;
        try {
            vigia.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Also fails when the code showed fewer prompts than the answers supplied.
        if (!respostas.isEmpty()) {
            throw new AssertionError("Respostas não usadas: " + respostas + "; diálogos: " + texto());
        }
    }

    /** Executa um comando SQL com parâmetros no banco de testes. */
    public static void sql(String comando, Object... valores) {
        try (Connection con = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                PreparedStatement ps = con.prepareStatement(comando)) {
            for (int i = 0; i < valores.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds the first placeholder.
                ps.setObject(i + 1, valores[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            // SQL failures become AssertionError, so the test fails instead of going on with
            // missing data.
            throw new AssertionError(e);
        }
    }

    /** Linhas da consulta, com as colunas separadas por "|". */
    public static List<String> consulta(String comando, Object... valores) {
        List<String> linhas = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                PreparedStatement ps = con.prepareStatement(comando)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 1, valores[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A null column reads as the text null, both in the first column and in the
                    // rest.
                    StringBuilder linha = new StringBuilder(String.valueOf(rs.getString(1)));
                    for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                        linha.append('|').append(rs.getString(i));
                    }
                    linhas.add(linha.toString());
                }
            }
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
        return linhas;
    }

    /** Grava uma nota (NFE_SAVE_DADOS e NFE_SAVE_DEST) com chave nova e devolve a chave. */
    public static String nota(int numero, String documento, String natureza, String finalidade, String tipo_operacao) {
        // A fixed 25-digit prefix, the number in nine digits, a 1 and eight random digits make 43
        // characters, and the check digit below makes 44. The random part gives each call a new
        // key.
        String chave = String.format("4326121234567800019555001%09d1%08d", numero, (int) (Math.random() * 99999999));
        chave += nfe.Class_Gera_Chave_Acesso.modulo11(chave);
        // Rows from an earlier run with the same number are removed first, so numbers can be
        // reused across tests.
        sql("DELETE FROM NFE_SAVE_DADOS WHERE DADOS_NUMERO=?", numero);
        sql("DELETE FROM NFE_SAVE_DEST WHERE DEST_NUMERO_NFE=?", numero);
        sql("INSERT INTO NFE_SAVE_DADOS (DADOS_NUMERO, DADOS_SERIE, DADOS_CHAVE_ACESSO, DADOS_NATUREZA_OPERACAO, DADOS_FINALIDADE_EMISSAO,"
                + " DADOS_TIPO_OPERACAO, DADOS_CODIGO_IDENT, DADOS_VALOR_NOTA, DADOS_DATA_EMISSAO) VALUES (?, '1', ?, ?, ?, ?, 'ID1', 250.75, CURRENT_DATE)",
                numero, chave, natureza, finalidade, tipo_operacao);
        sql("INSERT INTO NFE_SAVE_DEST (DEST_NUMERO_NFE, DEST_RAZAO, DEST_CPF, DEST_LOGRADOURO, DEST_NUMERO, DEST_BAIRRO, DEST_IBGE, DEST_UF)"
                + " VALUES (?, 'Auto Peças São João', ?, 'Rua das Oficinas', '100', 'Centro', '4314902', 'RS')", numero, documento);
        return chave;
    }
}
