package br.inf.portalfiscal.nfe_4.wsdl;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

/**
 * Cliente Axis2 do serviço NFeConsultaProtocolo4: situação de uma NF-e na SEFAZ.
 */
public class NFeConsultaProtocolo4Stub extends Servico4Stub {

    /**
     * The action sent is the service namespace followed by "/nfeConsultaNF", joined in
     * Servico4Stub.
     */
    public NFeConsultaProtocolo4Stub(String url) throws AxisFault {
        super(url, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeConsultaProtocolo4", "nfeConsultaNF");
    }

    public NfeResultMsg nfeConsultaNF(NfeDadosMsg nfeDadosMsg) throws RemoteException {
        return Enviar(nfeDadosMsg);
    }
}
