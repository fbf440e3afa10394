#!/bin/bash
# Compila y arranca el programa con los sustitutos de stubs/: el almacén de
# Windows (AlmacenWindows, con el fichero PKCS#12 indicado como almacén
# personal) y el servidor de versiones y de sello de tiempo (ServidorSustituto).
# Uso: bash stubs/iniciar.sh personal.p12 clave [versión publicada, 1.0 por defecto]
set -e
almacen=$(realpath "$1")
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
puerto=8089
java -cp "$cp" ServidorSustituto "$puerto" "firma=${3:-1.0}" &
trap 'kill $!' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$puerto") 2>/dev/null; do sleep 0.2; done
java -cp "$cp" -Djava.security.properties=stubs/almacen.security \
    -Dwindows.my="$almacen" -Dwindows.my.clave="$2" \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$puerto" org.zalvoFen.Main
