#!/usr/bin/env bash
# Makes the stand-in server's own certificate (stubs/robolectric/standin): a key store the server
# answers with and a trust store the app's JVM trusts (pom.xml standin.args). The certificate names
# every host in stubs/hosts; it is made again when that file changes.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
dir=$target/standin
hosts=$base/stubs/hosts
if [ -f "$dir/truststore.p12" ] && [ "$dir/truststore.p12" -nt "$hosts" ]; then exit 0; fi
rm -rf "$dir"
mkdir -p "$dir"
san=$(sed -e 's/#.*//' "$hosts" | tr -s ' \t' '\n' | grep -v '^127\.0\.0\.1$' | grep . | sort -u | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass standin -alias standin \
  -keyalg EC -validity 3650 -dname "CN=stand-in server" -ext "SAN=$san,ip:127.0.0.1" 2>/dev/null
keytool -exportcert -keystore "$dir/keystore.p12" -storepass standin -alias standin -file "$dir/standin.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass standin \
  -alias standin -file "$dir/standin.cer" 2>/dev/null
