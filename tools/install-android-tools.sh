#!/usr/bin/env bash
# Installs aapt, Debian's framework-res.apk and unzip with apt-get when one of them is missing.
set -euo pipefail
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if command -v aapt >/dev/null 2>&1 && [ -f "$FRAMEWORK_RES" ] && command -v unzip >/dev/null 2>&1; then
  exit 0
fi
SUDO=""
if [ "$(id -u)" != "0" ]; then SUDO="sudo"; fi
echo "install-android-tools: installing aapt android-framework-res unzip" >&2
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -q >/dev/null
$SUDO apt-get install -y -q --no-install-recommends aapt android-framework-res unzip >/dev/null
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] && command -v unzip >/dev/null
