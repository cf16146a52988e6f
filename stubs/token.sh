#!/usr/bin/env bash
# Stand-in for the taxpayer's USB token: a SoftHSM2 token made afresh in target/token/ (SOFTHSM2_CONF=
# target/token/softhsm2.conf) with one RSA 2048 key and its self-signed certificate, left in cert.pem.
set -euo pipefail
dir="$(cd "$(dirname "$0")/.." && pwd)/target/token"
rm -rf "$dir" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
printf 'name=token\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n' > "$dir/pkcs11.cfg"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label taxpayer --so-pin 87654321 --pin 12345678
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -set_serial 123456789 -days 7300 \
    -subj "/C=VN/UID=MST:0101234567/CN=CONG TY MAU" -keyout "$dir/key.pem" -out "$dir/cert.pem"
openssl pkcs12 -export -inkey "$dir/key.pem" -in "$dir/cert.pem" -passout pass:12345678 -out "$dir/key.p12"
keytool -importkeystore -noprompt -srckeystore "$dir/key.p12" -srcstoretype PKCS12 -srcstorepass 12345678 \
    -destkeystore NONE -deststoretype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" \
    -deststorepass 12345678
rm "$dir/key.pem" "$dir/key.p12"
