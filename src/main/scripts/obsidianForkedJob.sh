#!/bin/sh
# Starts one forked job run (or a classpath scan) in its own JVM. The scheduler runs this script from
# the directory named by com.renvilia.obsidian.forkedJobScriptLocation when job forking is on:
#
#   obsidianForkedJob.sh <stackFile> -argumentsFile <file> (-jobHistoryId <id> | -classpathScan) [-classpathOverride "<classpath>"]
#
# and it runs: java $JAVA_OPTS -cp <classpath> -Dcom.renvilia.obsidian.db.*=... com.renvilia.ops.job.ForkedJob <id|scanClasspath> <stackFile>
#
# The arguments file holds key=value lines. Its database keys (written when
# com.renvilia.obsidian.jvmJobForkingIncludeDbSysParms=true) become -Dcom.renvilia.obsidian.db.* options;
# otherwise the forked JVM reads its database settings the way the scheduler does (com.renvilia.properties,
# -Drenvilia.properties.file given in JAVA_OPTS).
# Classpath: -classpathOverride (com.renvilia.obsidian.forkedJobscriptClasspathOverride), else $CLASSPATH,
# else the classes and lib directories beside this script's directory (a WEB-INF layout).
# Java: $JAVA_HOME/bin/java, else java on the PATH.

unquote() {
  printf '%s\n' "$1" | sed -e 's/^"//' -e 's/"$//'
}

STACK_FILE=$(unquote "$1")
shift
ARGS_FILE=
TARGET=
CP_OVERRIDE=
while [ $# -gt 0 ]; do
  case "$1" in
    -argumentsFile) ARGS_FILE=$(unquote "$2"); shift ;;
    -jobHistoryId) TARGET=$(unquote "$2"); shift ;;
    -classpathScan) TARGET=scanClasspath ;;
    -classpathOverride) CP_OVERRIDE=$(unquote "$2"); shift ;;
  esac
  shift
done

if [ -z "$STACK_FILE" ] || [ -z "$TARGET" ]; then
  echo "Usage: $0 stackFile -argumentsFile file (-jobHistoryId id | -classpathScan) [-classpathOverride classpath]" >&2
  exit 2
fi

if [ -n "$CP_OVERRIDE" ]; then
  FORK_CP="$CP_OVERRIDE"
elif [ -n "$CLASSPATH" ]; then
  FORK_CP="$CLASSPATH"
else
  BASE=$(cd "$(dirname "$0")/.." && pwd)
  FORK_CP="$BASE/classes:$BASE/lib/*"
fi

if [ -n "$JAVA_HOME" ]; then
  JAVA="$JAVA_HOME/bin/java"
else
  JAVA=java
fi

# database settings from the arguments file, one -D option each (empty values are left out)
set --
if [ -n "$ARGS_FILE" ] && [ -f "$ARGS_FILE" ]; then
  while IFS= read -r line || [ -n "$line" ]; do
    key=${line%%=*}
    value=${line#*=}
    case "$key" in
      dbUrl) prop=url ;;
      dbJndi) prop=jndiType ;;
      dbUser) prop=userId ;;
      dbPass) prop=password ;;
      dbMaxConn) prop=maxConnections ;;
      dbConnTimeout) prop=connectionTimeout ;;
      dbUnusedConnTimeout) prop=unusedPoolConnectionTimeoutSeconds ;;
      dbTablePrefix) prop=tablePrefix ;;
      dbSchema) prop=schema ;;
      *) prop= ;;
    esac
    if [ -n "$prop" ] && [ -n "$value" ]; then
      set -- "$@" "-Dcom.renvilia.obsidian.db.$prop=$value"
    fi
  done < "$ARGS_FILE"
fi

# JAVA_OPTS is split on spaces on purpose, like other launcher scripts
exec "$JAVA" $JAVA_OPTS -cp "$FORK_CP" "$@" com.renvilia.ops.job.ForkedJob "$TARGET" "$STACK_FILE"
