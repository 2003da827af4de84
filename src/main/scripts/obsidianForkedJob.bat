@echo off
rem Starts one forked job run (or a classpath scan) in its own JVM on Windows hosts. The scheduler runs
rem this script from the directory named by com.renvilia.obsidian.forkedJobScriptLocation when job forking is on:
rem
rem   obsidianForkedJob.bat <stackFile> -argumentsFile <file> (-jobHistoryId <id> | -classpathScan) [-classpathOverride "<classpath>"]
rem
rem and it runs: java %JAVA_OPTS% -cp <classpath> -Dcom.renvilia.obsidian.db.*=... com.renvilia.ops.job.ForkedJob <id|scanClasspath> <stackFile>
rem
rem The arguments file holds one line of -key "value" pairs. Its database keys (written when
rem com.renvilia.obsidian.jvmJobForkingIncludeDbSysParms=true) become -Dcom.renvilia.obsidian.db.* options;
rem otherwise the forked JVM reads its database settings the way the scheduler does.
rem Classpath: -classpathOverride, else %CLASSPATH%, else the classes and lib directories beside this
rem script's directory (a WEB-INF layout). Java: %JAVA_HOME%\bin\java, else java on the PATH.
setlocal
set "SCRIPT_DIR=%~dp0"
set "STACK_FILE=%~1"
shift
set "ARGS_FILE="
set "TARGET="
set "CP_OVERRIDE="

:args
if "%~1"=="" goto argsdone
if /i "%~1"=="-argumentsFile" (set "ARGS_FILE=%~2" & shift & shift & goto args)
if /i "%~1"=="-jobHistoryId" (set "TARGET=%~2" & shift & shift & goto args)
if /i "%~1"=="-classpathScan" (set "TARGET=scanClasspath" & shift & goto args)
if /i "%~1"=="-classpathOverride" (set "CP_OVERRIDE=%~2" & shift & shift & goto args)
shift
goto args
:argsdone

if "%STACK_FILE%"=="" goto usage
if "%TARGET%"=="" goto usage

if not "%CP_OVERRIDE%"=="" (
  set "FORK_CP=%CP_OVERRIDE%"
) else if not "%CLASSPATH%"=="" (
  set "FORK_CP=%CLASSPATH%"
) else (
  set "FORK_CP=%SCRIPT_DIR%..\classes;%SCRIPT_DIR%..\lib\*"
)

if not "%JAVA_HOME%"=="" (
  set "JAVA=%JAVA_HOME%\bin\java"
) else (
  set "JAVA=java"
)

rem database settings from the arguments file, one -D option each (empty values are left out)
set "DB_OPTS="
set "ARGLINE="
if not "%ARGS_FILE%"=="" if exist "%ARGS_FILE%" set /p ARGLINE=<"%ARGS_FILE%"
if defined ARGLINE call :dbopts %ARGLINE%

"%JAVA%" %JAVA_OPTS% -cp "%FORK_CP%" %DB_OPTS% com.renvilia.ops.job.ForkedJob "%TARGET%" "%STACK_FILE%"
exit /b %ERRORLEVEL%

:dbopts
if "%~1"=="" goto :eof
set "PROP="
if "%~1"=="-dbUrl" set "PROP=url"
if "%~1"=="-dbJndi" set "PROP=jndiType"
if "%~1"=="-dbUser" set "PROP=userId"
if "%~1"=="-dbPass" set "PROP=password"
if "%~1"=="-dbMaxConn" set "PROP=maxConnections"
if "%~1"=="-dbConnTimeout" set "PROP=connectionTimeout"
if "%~1"=="-dbUnusedConnTimeout" set "PROP=unusedPoolConnectionTimeoutSeconds"
if "%~1"=="-dbTablePrefix" set "PROP=tablePrefix"
if "%~1"=="-dbSchema" set "PROP=schema"
if defined PROP if not "%~2"=="" set DB_OPTS=%DB_OPTS% "-Dcom.renvilia.obsidian.db.%PROP%=%~2"
shift
shift
goto dbopts

:usage
echo Usage: obsidianForkedJob.bat stackFile -argumentsFile file (-jobHistoryId id ^| -classpathScan) [-classpathOverride classpath] 1>&2
exit /b 2
