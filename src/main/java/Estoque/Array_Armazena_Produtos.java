package Estoque;

import java.util.ArrayList;
import java.util.List;

/**
 * Itens de estoque lidos do GID, um por elemento ESTOQUE. SetCodigo abre um item novo; os demais
 * setters preenchem o último item aberto.
 */
public class Array_Armazena_Produtos {

    /** Colunas de cada item, na ordem em que os setters são chamados. */
    public static final String[] COLUNAS = {"Código", "Nome", "Marca", "Modelo", "Situação", "Peça acoplada",
        "Tipo de veículo", "Código da nota", "Ano", "Placa", "Grupo", "Observações", "Chassi"};

    /**
     * Each row has COLUNAS.length slots, and any column whose setter was not called stays null.
     */
    private final List<String[]> produtos = new ArrayList<>();

    /**
     * This is the live list, so changes made by the caller change this object.
     */
    public List<String[]> Produtos() {
        return produtos;
    }

    /**
     * Always writes to the last row. Calling any setter before the first SetCodigo throws
     * IndexOutOfBoundsException, because the list is still empty.
     */
    private void Set(int coluna, String valor) {
        produtos.get(produtos.size() - 1)[coluna] = valor;
    }

    public void SetCodigo(String valor) {
        // Only SetCodigo appends a row, so it must come first for every item.
        produtos.add(new String[COLUNAS.length]);
        Set(0, valor);
    }

    public void SetNome(String valor) {
        Set(1, valor);
    }

    public void SetMarca(String valor) {
        Set(2, valor);
    }

    public void SetModelo(String valor) {
        Set(3, valor);
    }

    public void SetSituacao_Peca(String valor) {
        Set(4, valor);
    }

    public void SetPeca_Acoplada(String valor) {
        Set(5, valor);
    }

    public void SetTipo_Veiculo(String valor) {
        Set(6, valor);
    }

    public void SetCodigo_Nota(String valor) {
        Set(7, valor);
    }

    public void SetAno(String valor) {
        Set(8, valor);
    }

    public void SetPlaca(String valor) {
        Set(9, valor);
    }

    public void SetGrupo(String valor) {
        Set(10, valor);
    }

    public void SetObservacoes(String valor) {
        Set(11, valor);
    }

    public void SetChassi(String valor) {
        Set(12, valor);
    }
}
