#!/bin/sh
# The browser the tests name through JALRIRO_BROWSER: Debian's chromium, which needs --no-sandbox
# when run as root, kept off the network and background services; headless when there is no display.
[ -n "$DISPLAY" ] || set -- --headless=new "$@"
exec /usr/bin/chromium --no-sandbox --disable-background-networking --disable-gpu \
  --disable-component-update --disable-sync --no-first-run "$@"
