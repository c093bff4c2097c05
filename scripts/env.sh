# Sourced by the other scripts: Temurin 25 (x86 or Arm, found by glob) for Maven.
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1)
[ -n "$JAVA_HOME" ] || { echo "Temurin 25 not found under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
export ROOT
