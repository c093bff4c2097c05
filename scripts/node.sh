#!/usr/bin/env bash
# Installs Node 24 (and npm 11) from the npm registry into $NODE_DIR (default ~/.cache/valnotia-node24),
# laid out as <dir>/bin/node and <dir>/lib/node_modules/npm, for Vaadin's frontend build. Prints the dir.
set -euo pipefail
NODE_DIR=${NODE_DIR:-$HOME/.cache/valnotia-node24}
if [ ! -x "$NODE_DIR/bin/node" ] || [ ! -f "$NODE_DIR/lib/node_modules/npm/bin/npm-cli.js" ]; then
    case "$(uname -m)" in
        x86_64) arch=x64 ;;
        aarch64|arm64) arch=arm64 ;;
        *) echo "unsupported machine $(uname -m)" >&2; exit 1 ;;
    esac
    tmp=$(mktemp -d)
    (cd "$tmp" && npm pack -q "node-linux-$arch@24.17.0" "npm@11.13.0" >/dev/null)
    mkdir -p "$NODE_DIR/lib/node_modules/npm"
    tar -xzf "$tmp"/node-linux-$arch-*.tgz -C "$tmp"
    cp -r "$tmp/package/." "$NODE_DIR/"
    tar -xzf "$tmp"/npm-*.tgz -C "$NODE_DIR/lib/node_modules/npm" --strip-components=1
    ln -sf ../lib/node_modules/npm/bin/npm-cli.js "$NODE_DIR/bin/npm"
    ln -sf ../lib/node_modules/npm/bin/npx-cli.js "$NODE_DIR/bin/npx"
    rm -rf "$tmp"
fi
"$NODE_DIR/bin/node" --version >/dev/null
echo "$NODE_DIR"
