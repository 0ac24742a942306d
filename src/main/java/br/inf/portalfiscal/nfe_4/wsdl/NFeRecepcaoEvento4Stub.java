package br.inf.portalfiscal.nfe_4.wsdl;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

/**
 * Cliente Axis2 do serviço NFeRecepcaoEvento4: registro de eventos da NF-e (cancelamento).
 */
public class NFeRecepcaoEvento4Stub extends Servico4Stub {

    /**
     * The action is the namespace plus "/nfeRecepcaoEvento", and that namespace also becomes the
     * default one of nfeDadosMsg.
     */
    public NFeRecepcaoEvento4Stub(String url) throws AxisFault {
        super(url, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4", "nfeRecepcaoEvento");
    }

    public NfeResultMsg nfeRecepcaoEvento(NfeDadosMsg nfeDadosMsg) throws RemoteException {
        return Enviar(nfeDadosMsg);
    }
}
