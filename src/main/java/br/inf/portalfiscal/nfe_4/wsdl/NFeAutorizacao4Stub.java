/*
 * Binds the shared SOAP client to the NFeAutorizacao4 namespace and the nfeAutorizacaoLote action.
 * nfeAutorizacaoLote only forwards the wrapped batch to Enviar, which posts it and returns the
 * reply.
 */
package br.inf.portalfiscal.nfe_4.wsdl;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

/**
 * Cliente Axis2 do serviço NFeAutorizacao4: autorização do lote de NF-e/NFC-e.
 */
public class NFeAutorizacao4Stub extends Servico4Stub {

    public NFeAutorizacao4Stub(String url) throws AxisFault {
        super(url, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4", "nfeAutorizacaoLote");
    }

    public NfeResultMsg nfeAutorizacaoLote(NfeDadosMsg nfeDadosMsg) throws RemoteException {
        return Enviar(nfeDadosMsg);
    }
}
