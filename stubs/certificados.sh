#!/usr/bin/env bash
# Makes the certificates the stand-ins use, with keytool (stand-in material, not real ones):
#  stubs/certificados/windows-my.p12  the company's e-CNPJ in the Windows-MY stand-in; its key opens
#                                     with the PIN stored in TIPO_CERTIFICADO_DIGITAL
#  stubs/certificados/servidor.p12    the stand-ins' TLS key for localhost, trusting that e-CNPJ
#  NFeCacerts                         truststore (JKS) in the working folder, trusting the stand-ins
set -eu
cd "$(dirname "$0")/.."
[ -f stubs/certificados/servidor.p12 ] && [ -f NFeCacerts ] && exit 0
PIN=$(echo "select SENHA_PIN from TIPO_CERTIFICADO_DIGITAL;" | isql-fb -q -user sysdba -password masterkey \
      localhost:/var/lib/firebird/3.0/data/ERP.FDB | grep -v -e '^ *$' -e '^SENHA_PIN' -e '^===' | head -1 | tr -d ' ')
D=stubs/certificados
rm -rf "$D" NFeCacerts && mkdir -p "$D"
keytool -genkeypair -alias "desmanche-exemplo" -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=DESMANCHE EXEMPLO LTDA:12345678000195, O=ICP-Brasil, C=BR" \
    -storetype PKCS12 -keystore "$D/windows-my.p12" -storepass "$PIN" -keypass "$PIN" \
    -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE
keytool -exportcert -alias "desmanche-exemplo" -keystore "$D/windows-my.p12" -storepass "$PIN" -file "$D/cliente.cer"
keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$D/servidor.p12" -storepass servidor
keytool -importcert -noprompt -alias cliente -file "$D/cliente.cer" -keystore "$D/servidor.p12" -storepass servidor
keytool -exportcert -alias servidor -keystore "$D/servidor.p12" -storepass servidor -file "$D/servidor.cer"
keytool -importcert -noprompt -alias servidor -file "$D/servidor.cer" -storetype JKS -keystore NFeCacerts -storepass changeit
