#!/usr/bin/env bash
# Prepares this machine as the bridge's deployment expects: MariaDB with the schema, RabbitMQ with
# TLS on 443, a test CA with the keystores the code names, and the log folder.
# Run as root, with no input; safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
base=/app01/haven/rabbitprojects/HAVENESBSERVICES
tls=/etc/rabbitmq/tls

if ! command -v rabbitmqctl >/dev/null || ! command -v mariadb >/dev/null; then
	apt-get update -q
	apt-get install -y -q mariadb-server rabbitmq-server openssl
fi
mkdir -p $base/RESPONSE/logs $base/truststore $tls

# A test CA, with a server certificate for RabbitMQ and a client certificate for the bridge.
if [ ! -f $tls/client.pem ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=TestCA -keyout $tls/ca.key -out $tls/ca.pem
	for n in server client; do
		openssl req -newkey rsa:2048 -nodes -subj /CN=$n -keyout $tls/$n.key -out $tls/$n.csr
		openssl x509 -req -in $tls/$n.csr -CA $tls/ca.pem -CAkey $tls/ca.key -CAcreateserial -days 3650 -out $tls/$n.pem
	done
fi
rm -f $base/truststore/rabbit-jms.p12 $base/truststore/rabbitmq.jks
openssl pkcs12 -export -in $tls/client.pem -inkey $tls/client.key -passout pass:KEYSTORE_PASSPHRASE -out $base/truststore/rabbit-jms.p12
keytool -importcert -noprompt -alias testca -file $tls/ca.pem -keystore $base/truststore/rabbitmq.jks -storetype JKS -storepass TRUSTSTORE_PASSPHRASE

# MariaDB: the database, user and table the code uses.
pgrep -x mariadbd >/dev/null || service mariadb start
mariadb < src/main/resources/schema.sql

# RabbitMQ: TLS listener on 443 that requires a client certificate. Debian's wrapper drops to the
# rabbitmq user, which cannot bind 443, so the package's own script starts it as root.
cat > /etc/rabbitmq/rabbitmq.conf <<CONF
listeners.ssl.default = 443
ssl_options.cacertfile = $tls/ca.pem
ssl_options.certfile = $tls/server.pem
ssl_options.keyfile = $tls/server.key
ssl_options.verify = verify_peer
ssl_options.fail_if_no_peer_cert = true
CONF
# A node that the package started without this listener is stopped first.
if rabbitmqctl -q status >/dev/null 2>&1 && ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
	rabbitmqctl stop
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
	HOME=/var/lib/rabbitmq $(ls -d /usr/lib/rabbitmq/lib/rabbitmq_server-*/sbin | tail -n 1)/rabbitmq-server -detached
fi
for t in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 2; done
rabbitmqctl await_startup
rabbitmqctl add_user RMQ_USERNAME RMQ_PASSWORD 2>/dev/null || rabbitmqctl change_password RMQ_USERNAME RMQ_PASSWORD
rabbitmqctl set_permissions -p / RMQ_USERNAME '.*' '.*' '.*'
rabbitmqctl eval 'rabbit_amqqueue:declare(rabbit_misc:r(<<"/">>, queue, <<"IRS_ResponseQueue_RMQ">>), true, false, [], none, <<"setup">>).'
