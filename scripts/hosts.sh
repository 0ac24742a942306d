#!/usr/bin/env bash
# Instala (Debian) e inicia os hosts do sistema: Firebird 3 com o banco ERP.FDB e o CUPS com a
# impressora PDF como destino padrão. Pode ser rodado de novo: o que já existe é mantido.
set -eu
cd "$(dirname "$0")/.."
PACOTES="firebird3.0-server firebird3.0-utils cups cups-bsd printer-driver-cups-pdf xvfb"
if ! dpkg -s $PACOTES >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $PACOTES
fi

# Firebird
if ! (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; then
    /usr/sbin/fbguard -daemon -forever
    for i in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break; sleep 1; done
fi
BANCO=/var/lib/firebird/3.0/data/ERP.FDB
if ! gsec -user sysdba -password masterkey -display >/dev/null 2>&1; then
    . /etc/firebird/3.0/SYSDBA.password
    gsec -user sysdba -password "$ISC_PASSWORD" -modify sysdba -pw masterkey
    sed -i 's/^ISC_PASSWORD=.*/ISC_PASSWORD="masterkey"/' /etc/firebird/3.0/SYSDBA.password
fi
# O banco é (re)criado quando falta ou quando src/main/sql/schema.sql mudou desde a criação.
ESQUEMA=$(md5sum src/main/sql/schema.sql | cut -d' ' -f1)
if [ ! -f "$BANCO" ] || [ "$(cat "$BANCO.esquema" 2>/dev/null)" != "$ESQUEMA" ]; then
    rm -f "$BANCO"
    { echo "CREATE DATABASE 'localhost:$BANCO' USER 'sysdba' PASSWORD 'masterkey' DEFAULT CHARACTER SET UTF8;"
      cat src/main/sql/schema.sql; echo "COMMIT;"; } | isql-fb -q -bail -user sysdba -password masterkey
    echo "$ESQUEMA" > "$BANCO.esquema"
fi

# CUPS com a impressora PDF
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
    /usr/sbin/cupsd
    for i in $(seq 30); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 1; done
fi
if ! lpstat -d 2>/dev/null | grep -q ": PDF"; then
    lpadmin -p PDF -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd -E
    lpadmin -d PDF
fi
