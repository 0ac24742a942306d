/*
 * Resets the shared static state of the two XML generator classes, Class_Gera_XML_Envio_Vendas and
 * Class_Gera_XML_Envio_Compras, in one pass. These fields are static, so whatever an earlier use
 * stored in them stays visible to any later reader until something reassigns them, and Limpa_Dados
 * is the shown code that does so. Most fields go back to the empty string, but a few get a
 * different default: null for dhCont and xJustCont, 0 for the integer setaVEIC, "0" for Fatura and
 * "N" for possueIPI. The two halves follow the same pattern but cover somewhat different field
 * sets.
 */
package nfe;

import Compras.Class_Gera_XML_Envio_Compras;

import vendas.Class_Gera_XML_Envio_Vendas;

/**
 * Holds no fields of its own, so every instance behaves the same; a caller still has to create one
 * to reach Limpa_Dados, because that method is not static.
 */
public class Class_Limpa_Dados_XML {

    /**
     * Assigns every listed field unconditionally, with no checks and no return value, so calling
     * it twice in a row leaves the same state as calling it once. Code that is still reading these
     * statics when it runs will see the blank values from that point on.
     */
    public void Limpa_Dados() {
        // The sales block starts with the key and numbering fields, then the tax and value totals,
        // then the groups suffixed EMIT, ENTR, DEST, TRANS, FAT and VOL, and ends with possueIPI
        // and the SN credit fields.
        Class_Gera_XML_Envio_Vendas.chaveAcesso = "";
        Class_Gera_XML_Envio_Vendas.NFe_Gerada = "";
        Class_Gera_XML_Envio_Vendas.NFeAssinada = "";
        Class_Gera_XML_Envio_Vendas.conferePIN = "";
        Class_Gera_XML_Envio_Vendas.ID = "";
        Class_Gera_XML_Envio_Vendas.NUMERONFE = "";
        Class_Gera_XML_Envio_Vendas.MODELONFE = "";
        Class_Gera_XML_Envio_Vendas.SERIENFE = "";
        // Monetary totals are cleared to "" rather than to a numeric zero, so a reader that
        // converts them with a numeric parse after a reset, before they are filled again, receives
        // an empty string rather than a number.
        Class_Gera_XML_Envio_Vendas.BASE_CALC_ICMS = "";
        Class_Gera_XML_Envio_Vendas.VALOR_ICMS = "";
        Class_Gera_XML_Envio_Vendas.BASE_CALC_ICMS_ST = "";
        Class_Gera_XML_Envio_Vendas.VALOR_ICMS_ST = "";
        Class_Gera_XML_Envio_Vendas.COFINS = "";
        Class_Gera_XML_Envio_Vendas.VALOR_PRODUTO = "";
        Class_Gera_XML_Envio_Vendas.VALOR_ICMS_DEST = "";
        Class_Gera_XML_Envio_Vendas.VALOR_ICMS_REMET = "";
        Class_Gera_XML_Envio_Vendas.VaLOR_FUNDO_POBREZA = "";
        Class_Gera_XML_Envio_Vendas.VALOR_IPI = "";
        Class_Gera_XML_Envio_Vendas.VALOR_II = "";
        Class_Gera_XML_Envio_Vendas.VALOR_FRETE = "";
        Class_Gera_XML_Envio_Vendas.VALOR_SEGURO = "";
        Class_Gera_XML_Envio_Vendas.OUTRAS_DESPESAS = "";
        Class_Gera_XML_Envio_Vendas.PIS = "";
        Class_Gera_XML_Envio_Vendas.DESCONTO = "";
        Class_Gera_XML_Envio_Vendas.VALOR_TOTAL_NFE = "";
        Class_Gera_XML_Envio_Vendas.cDV = "";
        Class_Gera_XML_Envio_Vendas.DataEntrada = "";
        Class_Gera_XML_Envio_Vendas.DataSaida = "";
        Class_Gera_XML_Envio_Vendas.TpNF = "";
        Class_Gera_XML_Envio_Vendas.TipoOperacao = "";
        Class_Gera_XML_Envio_Vendas.TpIMP = "";
        Class_Gera_XML_Envio_Vendas.TpEMIS = "";
        Class_Gera_XML_Envio_Vendas.ProcEmin = "";
        Class_Gera_XML_Envio_Vendas.FinNFE = "";
        Class_Gera_XML_Envio_Vendas.indFinal = "";
        Class_Gera_XML_Envio_Vendas.indPres = "";
        Class_Gera_XML_Envio_Vendas.Natureza = "";
        // dhCont and xJustCont are the only fields in this block set to null instead of "", so
        // after a reset null, not the empty string, marks them as cleared; concatenating them into
        // text at that point would produce the word "null".
        Class_Gera_XML_Envio_Vendas.dhCont = null;
        Class_Gera_XML_Envio_Vendas.xJustCont = null;
        Class_Gera_XML_Envio_Vendas.Chave_NFe_Ref = "";
        // The EMIT group is wiped along with everything else, so after a reset no trace of the
        // previous emitter values remains in these statics.
        Class_Gera_XML_Envio_Vendas.CnpjEMIT = "";
        Class_Gera_XML_Envio_Vendas.IeEMIT = "";
        Class_Gera_XML_Envio_Vendas.RazaoEMIT = "";
        Class_Gera_XML_Envio_Vendas.FantasiaEMIT = "";
        Class_Gera_XML_Envio_Vendas.LogradouroEMIT = "";
        Class_Gera_XML_Envio_Vendas.NumeroEMIT = "";
        Class_Gera_XML_Envio_Vendas.ComplementoEMIT = "";
        Class_Gera_XML_Envio_Vendas.BairroEMIT = "";
        Class_Gera_XML_Envio_Vendas.IbgeEMIT = "";
        Class_Gera_XML_Envio_Vendas.CidadeEMIT = "";
        Class_Gera_XML_Envio_Vendas.UfEMIT = "";
        Class_Gera_XML_Envio_Vendas.CepEMIT = "";
        Class_Gera_XML_Envio_Vendas.FoneEMIT = "";
        Class_Gera_XML_Envio_Vendas.CrtEMIT = "";
        Class_Gera_XML_Envio_Vendas.CstEMIT = "";
        // The ENTR group exists only in the sales block; the purchase block below clears a
        // parallel COL group instead, so the two lists do not match line for line.
        Class_Gera_XML_Envio_Vendas.NomeENTR = "";
        Class_Gera_XML_Envio_Vendas.CnpjENTR = "";
        Class_Gera_XML_Envio_Vendas.CepENTR = "";
        Class_Gera_XML_Envio_Vendas.LogradouroENTR = "";
        Class_Gera_XML_Envio_Vendas.NumeroENTR = "";
        Class_Gera_XML_Envio_Vendas.ComplementoENTR = "";
        Class_Gera_XML_Envio_Vendas.BairroENTR = "";
        Class_Gera_XML_Envio_Vendas.IbgeENTR = "";
        Class_Gera_XML_Envio_Vendas.CidadeENTR = "";
        Class_Gera_XML_Envio_Vendas.UfENTR = "";
        Class_Gera_XML_Envio_Vendas.FoneENTR = "";
        Class_Gera_XML_Envio_Vendas.CnpjDEST = "";
        Class_Gera_XML_Envio_Vendas.IeDEST = "";
        Class_Gera_XML_Envio_Vendas.RazaoDEST = "";
        Class_Gera_XML_Envio_Vendas.FantasiaDEST = "";
        Class_Gera_XML_Envio_Vendas.LogradouroDEST = "";
        Class_Gera_XML_Envio_Vendas.NumeroDEST = "";
        Class_Gera_XML_Envio_Vendas.ComplementoDEST = "";
        Class_Gera_XML_Envio_Vendas.BairroDEST = "";
        Class_Gera_XML_Envio_Vendas.IbgeDEST = "";
        Class_Gera_XML_Envio_Vendas.CidadeDEST = "";
        Class_Gera_XML_Envio_Vendas.UfDEST = "";
        Class_Gera_XML_Envio_Vendas.CepDEST = "";
        Class_Gera_XML_Envio_Vendas.FoneDEST = "";
        Class_Gera_XML_Envio_Vendas.PaisDEST = "";
        Class_Gera_XML_Envio_Vendas.CodPaisDEST = "";
        // IndicadorIE is cleared next to the DEST fields; UF_Exportacao and Local_Exportacao,
        // which follow, appear only in the sales block.
        Class_Gera_XML_Envio_Vendas.IndicadorIE = "";
        Class_Gera_XML_Envio_Vendas.UF_Exportacao = "";
        Class_Gera_XML_Envio_Vendas.Local_Exportacao = "";
        Class_Gera_XML_Envio_Vendas.InfADD = "";
        Class_Gera_XML_Envio_Vendas.ModoFRETE = "";
        Class_Gera_XML_Envio_Vendas.CnpjTRANS = "";
        Class_Gera_XML_Envio_Vendas.RazaoTRANS = "";
        Class_Gera_XML_Envio_Vendas.LogradouroTRANS = "";
        Class_Gera_XML_Envio_Vendas.CidadeTRANS = "";
        Class_Gera_XML_Envio_Vendas.UfTRANS = "";
        Class_Gera_XML_Envio_Vendas.IeTRANS = "";
        // setaVEIC is the only numeric field reset here, and it goes to 0 rather than "" to match
        // its non-String type.
        Class_Gera_XML_Envio_Vendas.setaVEIC = 0;
        Class_Gera_XML_Envio_Vendas.UfPLACA = "";
        Class_Gera_XML_Envio_Vendas.PlacaTRANS = "";
        // Fatura is reset to the string "0", not to "", so unlike the FAT values after it, it
        // still holds a non-empty value after a reset; comparing it against "0" right after
        // Limpa_Dados will match.
        Class_Gera_XML_Envio_Vendas.Fatura = "0";
        Class_Gera_XML_Envio_Vendas.NumFAT = "";
        Class_Gera_XML_Envio_Vendas.ValOriFAT = "";
        Class_Gera_XML_Envio_Vendas.ValDescFAT = "";
        Class_Gera_XML_Envio_Vendas.ValLiqFAT = "";
        Class_Gera_XML_Envio_Vendas.EspVOL = "";
        Class_Gera_XML_Envio_Vendas.MarcaVOL = "";
        Class_Gera_XML_Envio_Vendas.NumVOL = "";
        Class_Gera_XML_Envio_Vendas.PesoBVOL = "";
        Class_Gera_XML_Envio_Vendas.PesoLVOL = "";
        Class_Gera_XML_Envio_Vendas.QntVOL = "";
        // possueIPI also gets a non-empty default, "N", and reads as "N" after a reset until
        // something assigns another value.
        Class_Gera_XML_Envio_Vendas.possueIPI = "N";
        
        // pCredSN and vCredSN are the last sales fields cleared. A static added to the sales class
        // later is not reset by this method unless a line for it is added here.
        Class_Gera_XML_Envio_Vendas.pCredSN = "";
        Class_Gera_XML_Envio_Vendas.vCredSN = "";
        
        // The purchase block applies the same reset to the Compras class's fields, using the same
        // defaults as the sales block for the fields the two share.
        Class_Gera_XML_Envio_Compras.chaveAcesso = "";
        Class_Gera_XML_Envio_Compras.NFe_Gerada = "";
        Class_Gera_XML_Envio_Compras.NFeAssinada = "";
        Class_Gera_XML_Envio_Compras.conferePIN = "";
        Class_Gera_XML_Envio_Compras.ID = "";
        Class_Gera_XML_Envio_Compras.NUMERONFE = "";
        Class_Gera_XML_Envio_Compras.MODELONFE = "";
        Class_Gera_XML_Envio_Compras.SERIENFE = "";
        Class_Gera_XML_Envio_Compras.BASE_CALC_ICMS = "";
        Class_Gera_XML_Envio_Compras.VALOR_ICMS = "";
        Class_Gera_XML_Envio_Compras.BASE_CALC_ICMS_ST = "";
        Class_Gera_XML_Envio_Compras.VALOR_ICMS_ST = "";
        Class_Gera_XML_Envio_Compras.COFINS = "";
        Class_Gera_XML_Envio_Compras.VALOR_PRODUTO = "";
        Class_Gera_XML_Envio_Compras.VALOR_IPI = "";
        Class_Gera_XML_Envio_Compras.VALOR_II = "";
        Class_Gera_XML_Envio_Compras.VALOR_FRETE = "";
        Class_Gera_XML_Envio_Compras.VALOR_SEGURO = "";
        Class_Gera_XML_Envio_Compras.OUTRAS_DESPESAS = "";
        Class_Gera_XML_Envio_Compras.PIS = "";
        Class_Gera_XML_Envio_Compras.DESCONTO = "";
        Class_Gera_XML_Envio_Compras.VALOR_TOTAL_NFE = "";
        // In this block the ICMS_DEST, ICMS_REMET and VaLOR_FUNDO_POBREZA fields come after
        // VALOR_TOTAL_NFE, a different position from the sales block. This does not matter,
        // because each assignment is independent of the others.
        Class_Gera_XML_Envio_Compras.VALOR_ICMS_DEST = "";
        Class_Gera_XML_Envio_Compras.VALOR_ICMS_REMET = "";
        Class_Gera_XML_Envio_Compras.VaLOR_FUNDO_POBREZA = "";
        Class_Gera_XML_Envio_Compras.cDV = "";
        Class_Gera_XML_Envio_Compras.DataEntrada = "";
        Class_Gera_XML_Envio_Compras.DataSaida = "";
        Class_Gera_XML_Envio_Compras.TpNF = "";
        Class_Gera_XML_Envio_Compras.TipoOperacao = "";
        Class_Gera_XML_Envio_Compras.TpIMP = "";
        Class_Gera_XML_Envio_Compras.TpEMIS = "";
        Class_Gera_XML_Envio_Compras.ProcEmin = "";
        Class_Gera_XML_Envio_Compras.FinNFE = "";
        Class_Gera_XML_Envio_Compras.indFinal = "";
        Class_Gera_XML_Envio_Compras.indPres = "";
        Class_Gera_XML_Envio_Compras.Natureza = "";
        Class_Gera_XML_Envio_Compras.dhCont = null;
        Class_Gera_XML_Envio_Compras.xJustCont = null;
        // In place of ENTR, this block clears the COL group, and it has no UF_Exportacao or
        // Local_Exportacao lines.
        Class_Gera_XML_Envio_Compras.NomeCOL = "";
        Class_Gera_XML_Envio_Compras.CnpjCOL = "";
        Class_Gera_XML_Envio_Compras.CepCOL = "";
        Class_Gera_XML_Envio_Compras.LogradouroCOL = "";
        Class_Gera_XML_Envio_Compras.NumeroCOL = "";
        Class_Gera_XML_Envio_Compras.ComplementoCOL = "";
        Class_Gera_XML_Envio_Compras.BairroCOL = "";
        Class_Gera_XML_Envio_Compras.IbgeCOL = "";
        Class_Gera_XML_Envio_Compras.CidadeCOL = "";
        Class_Gera_XML_Envio_Compras.UfCOL = "";
        Class_Gera_XML_Envio_Compras.FoneCOL = "";
        Class_Gera_XML_Envio_Compras.Chave_NFe_Ref = "";
        Class_Gera_XML_Envio_Compras.CnpjEMIT = "";
        Class_Gera_XML_Envio_Compras.IeEMIT = "";
        Class_Gera_XML_Envio_Compras.RazaoEMIT = "";
        Class_Gera_XML_Envio_Compras.FantasiaEMIT = "";
        Class_Gera_XML_Envio_Compras.LogradouroEMIT = "";
        Class_Gera_XML_Envio_Compras.NumeroEMIT = "";
        Class_Gera_XML_Envio_Compras.ComplementoEMIT = "";
        Class_Gera_XML_Envio_Compras.BairroEMIT = "";
        Class_Gera_XML_Envio_Compras.IbgeEMIT = "";
        Class_Gera_XML_Envio_Compras.CidadeEMIT = "";
        Class_Gera_XML_Envio_Compras.UfEMIT = "";
        Class_Gera_XML_Envio_Compras.CepEMIT = "";
        Class_Gera_XML_Envio_Compras.FoneEMIT = "";
        Class_Gera_XML_Envio_Compras.CrtEMIT = "";
        Class_Gera_XML_Envio_Compras.CstEMIT = "";
        Class_Gera_XML_Envio_Compras.CnpjDEST = "";
        Class_Gera_XML_Envio_Compras.IeDEST = "";
        Class_Gera_XML_Envio_Compras.RazaoDEST = "";
        Class_Gera_XML_Envio_Compras.FantasiaDEST = "";
        Class_Gera_XML_Envio_Compras.LogradouroDEST = "";
        Class_Gera_XML_Envio_Compras.NumeroDEST = "";
        Class_Gera_XML_Envio_Compras.ComplementoDEST = "";
        Class_Gera_XML_Envio_Compras.BairroDEST = "";
        Class_Gera_XML_Envio_Compras.IbgeDEST = "";
        Class_Gera_XML_Envio_Compras.CidadeDEST = "";
        Class_Gera_XML_Envio_Compras.UfDEST = "";
        Class_Gera_XML_Envio_Compras.CepDEST = "";
        Class_Gera_XML_Envio_Compras.FoneDEST = "";
        Class_Gera_XML_Envio_Compras.PaisDEST = "";
        Class_Gera_XML_Envio_Compras.CodPaisDEST = "";
        Class_Gera_XML_Envio_Compras.IndicadorIE = "";
        Class_Gera_XML_Envio_Compras.InfADD = "";
        Class_Gera_XML_Envio_Compras.ModoFRETE = "";
        Class_Gera_XML_Envio_Compras.CnpjTRANS = "";
        Class_Gera_XML_Envio_Compras.RazaoTRANS = "";
        Class_Gera_XML_Envio_Compras.LogradouroTRANS = "";
        Class_Gera_XML_Envio_Compras.CidadeTRANS = "";
        Class_Gera_XML_Envio_Compras.UfTRANS = "";
        Class_Gera_XML_Envio_Compras.IeTRANS = "";
        // The special defaults match the sales side: 0 for setaVEIC, "0" for Fatura a few lines
        // down, and "N" for possueIPI.
        Class_Gera_XML_Envio_Compras.setaVEIC = 0;
        Class_Gera_XML_Envio_Compras.UfPLACA = "";
        Class_Gera_XML_Envio_Compras.PlacaTRANS = "";
        Class_Gera_XML_Envio_Compras.Fatura = "0";
        Class_Gera_XML_Envio_Compras.NumFAT = "";
        Class_Gera_XML_Envio_Compras.ValOriFAT = "";
        Class_Gera_XML_Envio_Compras.ValDescFAT = "";
        Class_Gera_XML_Envio_Compras.ValLiqFAT = "";
        Class_Gera_XML_Envio_Compras.EspVOL = "";
        Class_Gera_XML_Envio_Compras.MarcaVOL = "";
        Class_Gera_XML_Envio_Compras.NumVOL = "";
        Class_Gera_XML_Envio_Compras.PesoBVOL = "";
        Class_Gera_XML_Envio_Compras.PesoLVOL = "";
        Class_Gera_XML_Envio_Compras.QntVOL = "";
        Class_Gera_XML_Envio_Compras.possueIPI = "N";
        
        // These are the last assignments of the method; it returns nothing, so callers get no
        // signal of what was cleared.
        Class_Gera_XML_Envio_Compras.pCredSN = "";
        Class_Gera_XML_Envio_Compras.vCredSN = "";
    }

}
