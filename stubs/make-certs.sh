#!/bin/sh
# Stand-in for the search service's certificates: makes, at build time, a stand-in root (trusted
# only by the test JVM's trust store), an intermediate "CN=R3, O=Let's Encrypt, C=US" signed by it,
# and a server certificate for www.search-service.example signed by the intermediate. The server
# key store holds the server key with all three certificates. other.p12 holds a like chain under
# an intermediate of another organisation, which the pinning tests refuse. No key material is
# committed.
set -e
dir=$1
[ -f "$dir/other.p12" ] && exit 0
mkdir -p "$dir"
cd "$dir"
rm -f all.p12 truststore.p12 server.p12 other.p12
pass=stand-in
kt() { keytool -storetype PKCS12 -storepass $pass -keypass $pass "$@"; }
kt -keystore all.p12 -genkeypair -alias root -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in Root, O=Stand-in, C=US" -ext bc:c
kt -keystore all.p12 -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=R3, O=Let's Encrypt, C=US"
kt -keystore all.p12 -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.search-service.example"
kt -keystore all.p12 -exportcert -alias root -rfc -file root.pem
kt -keystore all.p12 -certreq -alias ca | kt -keystore all.p12 -gencert -alias root -validity 3650 -ext bc:c=ca:true,pathlen:0 -ext ku:c=keyCertSign,cRLSign -rfc > ca.pem
kt -keystore all.p12 -importcert -alias ca -file ca.pem
kt -keystore all.p12 -certreq -alias server | kt -keystore all.p12 -gencert -alias ca -validity 3650 -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth -ext san=dns:www.search-service.example -rfc > server.pem
cat root.pem ca.pem server.pem | kt -keystore all.p12 -importcert -alias server
kt -keystore all.p12 -genkeypair -alias otherca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Other CA, O=Other Issuer, C=US"
kt -keystore all.p12 -genkeypair -alias other -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.search-service.example"
kt -keystore all.p12 -certreq -alias otherca | kt -keystore all.p12 -gencert -alias root -validity 3650 -ext bc:c=ca:true,pathlen:0 -ext ku:c=keyCertSign,cRLSign -rfc > otherca.pem
kt -keystore all.p12 -importcert -alias otherca -file otherca.pem
kt -keystore all.p12 -certreq -alias other | kt -keystore all.p12 -gencert -alias otherca -validity 3650 -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth -ext san=dns:www.search-service.example -rfc > other.pem
cat root.pem otherca.pem other.pem | kt -keystore all.p12 -importcert -alias other
for alias in server other; do
  kt -importkeystore -srckeystore all.p12 -srcstorepass $pass -srcalias $alias -destkeystore $alias.p12 -deststorepass $pass -srcstoretype PKCS12 -deststoretype PKCS12
done
kt -keystore truststore.p12 -importcert -alias root -file root.pem -noprompt
rm -f all.p12
