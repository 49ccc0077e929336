#!/usr/bin/env bash
# Starts the real RocketMQ name server (127.0.0.1:9876) and broker (127.0.0.1:10911) from the
# Maven Central jars of pom.xml, and creates the user sync topic. stop.sh ends them.
set -euo pipefail
cd "$(dirname "$0")"
[ -d lib ] || mvn -B -q dependency:copy-dependencies -DoutputDirectory=lib
run=$PWD/run
mkdir -p "$run"
cat > "$run/namesrv.conf" <<CONF
listenPort=9876
bindAddress=127.0.0.1
CONF
cat > "$run/broker.conf" <<CONF
namesrvAddr=127.0.0.1:9876
brokerIP1=127.0.0.1
bindAddress=127.0.0.1
autoCreateTopicEnable=true
autoCreateSubscriptionGroup=true
storePathRootDir=$run/store
storePathCommitLog=$run/store/commitlog
mappedFileSizeCommitLog=16777216
mappedFileSizeConsumeQueue=60000
timerWheelEnable=false
maxHashSlotNum=50000
maxIndexNum=200000
CONF
java=(java -Xmx256m -Duser.home="$run" -Drocketmq.home.dir="$run" -cp 'lib/*')
start() {
    "${java[@]}" "$2" -c "$run/$1.conf" > "$run/$1.log" 2>&1 &
    echo $! > "$run/$1.pid"
    for _ in $(seq 60); do
        grep -q "$3" "$run/$1.log" && return
        sleep 1
    done
    cat "$run/$1.log" >&2
    exit 1
}
start namesrv org.apache.rocketmq.namesrv.NamesrvStartup "The Name Server boot success"
start broker org.apache.rocketmq.broker.BrokerStartup "boot success"
"${java[@]}" org.apache.rocketmq.tools.command.MQAdminStartup updateTopic -n 127.0.0.1:9876 -b 127.0.0.1:10911 -t MXK_IDENTITY_USERINFO_TOPIC
