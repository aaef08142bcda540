@echo off
rem Stand-in for the game's build script (a host program that is not rebuilt here). It compiles the
rem stand-in assembler from tools\rasm_src when tools\rasm_w64.exe is missing, assembles the saved
rem sources with the Enhanced data in a temporary folder and copies the six game files into disk\.
setlocal
cd /d "%~dp0" || goto failed
if not defined CC set CC=cc
if not exist tools\rasm_w64.exe (
    echo Compiling tools\rasm_src\rasm.c
    pushd tools\rasm_src || goto failed
    %CC% rasm.c -O2 -DNO_3RD_PARTIES -DRASM_PRODUCTION_WITHOUT_AUTOTEST -o ..\rasm_w64.exe || (popd & goto failed)
    popd
)
set RASM=%~dp0tools\rasm_w64.exe
set WORK=%TEMP%\cauldron-build-%RANDOM%
xcopy /e /i /q src "%WORK%" >nul || goto failed
if not exist disk mkdir disk || goto failed
pushd "%WORK%" || goto failed
"%RASM%" hexenkueche.asm -DCOLOR=1 -o game -s || (popd & goto failed)
(for /f "tokens=1,2" %%a in (game.sym) do @echo %%a equ %%b) > b5_syms.inc
"%RASM%" bank5.asm -DCOLOR=1 -o bank5 || (popd & goto failed)
for %%f in (E1 G1 I1 X1 L1 Y1) do copy /y %%f.BIN "%~dp0disk\" >nul && echo Wrote disk\%%f.BIN || (popd & goto failed)
popd
rmdir /s /q "%WORK%"
echo Build complete
if not "%1"=="/nopause" pause
exit /b 0
:failed
echo Build fehlgeschlagen
if not "%1"=="/nopause" pause
exit /b 1
