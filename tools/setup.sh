#!/usr/bin/env bash
# One-time machine setup (root): Debian's aapt and framework-res for the resources, iputils ping as the
# stand-in for the device's /system/bin/ping, iproute2 for the LAN tests' own test host.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v ping >/dev/null || need+=(iputils-ping)
command -v ip >/dev/null || need+=(iproute2)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
mkdir -p /system/bin
ln -sf "$(command -v ping)" /system/bin/ping
