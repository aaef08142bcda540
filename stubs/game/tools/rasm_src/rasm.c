/*
 * Plain stand-in for the game's Z80 assembler, a host program that is not rebuilt here.
 * It assembles what the stand-in game sources use and no more: include, incbin, labels, equ,
 * org, db / dw / defs, ifdef / else / endif with -D, save "NAME",start,length, and the
 * instructions ld r,n / ld rr,nn / ld a,(nn) / ld (nn),a / call nn / jp nn / xor a / nop / ret.
 * Names are case-insensitive. With -s it writes <out>.sym, one "NAME #HEX" line per symbol.
 * Anything else stops it with a message and a non-zero exit.
 *
 * usage: rasm file.asm [-DNAME=VALUE]... [-o out] [-s]
 */
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_SYMBOLS 8192
#define MAX_SAVES 32

static unsigned char memory[65536];
static char names[MAX_SYMBOLS][64];
static long values[MAX_SYMBOLS];
static int symbol_count, pass, address;
static char defines[64][64];
static int define_count;
static struct { char name[256]; long start, length; } saves[MAX_SAVES];
static int save_count;
static const char *current_file = "";
static int current_line;

static void fail(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    fprintf(stderr, "%s:%d: error: ", current_file, current_line);
    vfprintf(stderr, format, args);
    fprintf(stderr, "\n");
    va_end(args);
    exit(1);
}

static void upper(char *text) { for (; *text; text++) *text = (char) toupper((unsigned char) *text); }

static int find(const char *name)
{
    for (int i = 0; i < symbol_count; i++) if (!strcmp(names[i], name)) return i;
    return -1;
}

static void define(const char *name, long value)
{
    int index = find(name);
    if (index >= 0 && pass == 1) fail("symbol defined twice: %s", name);
    if (index < 0) {
        if (symbol_count == MAX_SYMBOLS) fail("too many symbols");
        index = symbol_count++;
        snprintf(names[index], sizeof names[index], "%s", name);
    }
    values[index] = value;
}

static const char *cursor;

static void skip(void) { while (*cursor == ' ' || *cursor == '\t') cursor++; }

static long expression(void);

/* A number (#hex, $hex, &hex, 0x.., %bin, decimal), a symbol, $ for the address, or (expr). */
static long factor(void)
{
    skip();
    char *end;
    long value;
    if (*cursor == '-') { cursor++; return -factor(); }
    if (*cursor == '(') {
        cursor++;
        value = expression();
        skip();
        if (*cursor++ != ')') fail("missing )");
        return value;
    }
    if ((*cursor == '#' || *cursor == '&' || *cursor == '$') && isxdigit((unsigned char) cursor[1]))
        value = strtol(cursor + 1, &end, 16);
    else if (*cursor == '%') value = strtol(cursor + 1, &end, 2);
    else if (*cursor == '$') { cursor++; return address; }
    else if (isdigit((unsigned char) *cursor)) value = strtol(cursor, &end, 0);
    else if (isalpha((unsigned char) *cursor) || *cursor == '_') {
        char name[64];
        int length = 0;
        while ((isalnum((unsigned char) *cursor) || *cursor == '_' || *cursor == '.') && length < 63) name[length++] = *cursor++;
        name[length] = 0;
        upper(name);
        int index = find(name);
        if (index < 0) {
            if (pass == 2) fail("unknown symbol: %s", name);
            return 0;
        }
        return values[index];
    }
    else fail("cannot read expression: %s", cursor);
    cursor = end;
    return value;
}

static long term(void)
{
    long value = factor();
    for (skip(); *cursor == '*' || *cursor == '/'; skip()) {
        char op = *cursor++;
        long right = factor();
        if (op == '/' && right == 0) { if (pass == 2) fail("division by zero"); right = 1; }
        value = op == '*' ? value * right : value / right;
    }
    return value;
}

static long expression(void)
{
    long value = term();
    for (skip(); *cursor == '+' || *cursor == '-'; skip()) value = *cursor++ == '+' ? value + term() : value - term();
    return value;
}

static long evaluate(const char *text)
{
    cursor = text;
    long value = expression();
    skip();
    if (*cursor && *cursor != ',') fail("unexpected text: %s", cursor);
    return value;
}

static void emit(long value)
{
    if (address < 0 || address > 0xFFFF) fail("address out of range");
    if (pass == 2) memory[address] = (unsigned char) value;
    address++;
}

static void word(long value) { emit(value & 255); emit((value >> 8) & 255); }

/* Splits a comma list in place, keeping quoted text whole. */
static int split(char *text, char **parts, int most)
{
    int count = 0, quoted = 0;
    parts[count++] = text;
    for (; *text; text++) {
        if (*text == '"') quoted = !quoted;
        else if (*text == ',' && !quoted) {
            *text = 0;
            if (count == most) fail("too many operands");
            parts[count++] = text + 1;
        }
    }
    for (int i = 0; i < count; i++) {
        while (isspace((unsigned char) *parts[i])) parts[i]++;
        char *end = parts[i] + strlen(parts[i]);
        while (end > parts[i] && isspace((unsigned char) end[-1])) *--end = 0;
    }
    return count;
}

static char *quoted(char *text)
{
    char *start = strchr(text, '"'), *end = start ? strchr(start + 1, '"') : NULL;
    if (!end) fail("expected a quoted file name");
    *end = 0;
    return start + 1;
}

static void assemble_file(const char *file);

static int register_code(const char *name, const char *const *list)
{
    for (int i = 0; list[i]; i++) if (!strcmp(name, list[i])) return i;
    return -1;
}

static void instruction(char *mnemonic, char *operands)
{
    static const char *const r8[] = { "B", "C", "D", "E", "H", "L", "(HL)", "A", NULL };
    static const char *const r16[] = { "BC", "DE", "HL", "SP", NULL };
    char *parts[256];
    int count = *operands ? split(operands, parts, 256) : 0;
    if (!strcmp(mnemonic, "NOP") && !count) emit(0x00);
    else if (!strcmp(mnemonic, "RET") && !count) emit(0xC9);
    else if (!strcmp(mnemonic, "CALL") && count == 1) { emit(0xCD); word(evaluate(parts[0])); }
    else if (!strcmp(mnemonic, "JP") && count == 1) { emit(0xC3); word(evaluate(parts[0])); }
    else if (!strcmp(mnemonic, "XOR") && count == 1 && !strcasecmp(parts[0], "A")) emit(0xAF);
    else if (!strcmp(mnemonic, "LD") && count == 2) {
        char target[64], source[64];
        snprintf(target, sizeof target, "%s", parts[0]);
        snprintf(source, sizeof source, "%s", parts[1]);
        upper(target);
        upper(source);
        int r = register_code(target, r8), rr = register_code(target, r16);
        if (r == 7 && source[0] == '(') { emit(0x3A); word(evaluate(parts[1])); }
        else if (r >= 0 && r != 6 && register_code(source, r8) < 0) { emit(0x06 + r * 8); emit(evaluate(parts[1])); }
        else if (rr >= 0 && source[0] != '(') { emit(0x01 + rr * 16); word(evaluate(parts[1])); }
        else if (target[0] == '(' && r < 0 && !strcmp(source, "A")) { emit(0x32); word(evaluate(parts[0])); }
        else fail("unsupported instruction: LD %s,%s", target, source);
    }
    else fail("unsupported instruction: %s", mnemonic);
}

static int active(int *stack, int depth)
{
    for (int i = 0; i < depth; i++) if (!stack[i]) return 0;
    return 1;
}

static void statement(char *line, int *conditions, int *depth)
{
    char word_text[64];
    int length = 0;
    char *text = line;
    while (isspace((unsigned char) *text)) text++;
    while ((isalnum((unsigned char) text[length]) || text[length] == '_' || text[length] == '.') && length < 63) length++;
    memcpy(word_text, text, length);
    word_text[length] = 0;
    upper(word_text);
    char *rest = text + length;
    while (isspace((unsigned char) *rest)) rest++;
    if (!strcmp(word_text, "IFDEF")) {
        char name[64];
        snprintf(name, sizeof name, "%s", rest);
        upper(name);
        int found = 0;
        for (int i = 0; i < define_count; i++) if (!strcmp(defines[i], name)) found = 1;
        conditions[(*depth)++] = found;
        return;
    }
    if (!strcmp(word_text, "ELSE")) { if (!*depth) fail("else without ifdef"); conditions[*depth - 1] = !conditions[*depth - 1]; return; }
    if (!strcmp(word_text, "ENDIF")) { if (!*depth) fail("endif without ifdef"); (*depth)--; return; }
    if (!active(conditions, *depth)) return;
    if (!length) { if (*text) fail("cannot read line: %s", text); return; }
    /* A label starts the line (with a colon) or names an equ. */
    if (text == line && *rest == ':') { define(word_text, address); statement(rest + 1, conditions, depth); return; }
    if (text == line && !strncasecmp(rest, "equ", 3) && isspace((unsigned char) rest[3])) { define(word_text, evaluate(rest + 4)); return; }
    char *parts[4096];
    if (!strcmp(word_text, "ORG")) address = (int) evaluate(rest);
    else if (!strcmp(word_text, "INCLUDE")) {
        const char *file = current_file;
        int number = current_line;
        char name[256];
        snprintf(name, sizeof name, "%s", quoted(rest));
        assemble_file(name);
        current_file = file;
        current_line = number;
    }
    else if (!strcmp(word_text, "INCBIN")) {
        FILE *input = fopen(quoted(rest), "rb");
        if (!input) fail("cannot open %s", rest);
        for (int value; (value = fgetc(input)) != EOF; ) emit(value);
        fclose(input);
    }
    else if (!strcmp(word_text, "DB") || !strcmp(word_text, "DEFB")) {
        int count = split(rest, parts, 4096);
        for (int i = 0; i < count; i++)
            if (parts[i][0] == '"') for (char *c = parts[i] + 1; *c && *c != '"'; c++) emit(*c);
            else emit(evaluate(parts[i]));
    }
    else if (!strcmp(word_text, "DW") || !strcmp(word_text, "DEFW")) {
        int count = split(rest, parts, 4096);
        for (int i = 0; i < count; i++) word(evaluate(parts[i]));
    }
    else if (!strcmp(word_text, "DEFS") || !strcmp(word_text, "DS")) {
        int count = split(rest, parts, 2);
        long size = evaluate(parts[0]), fill = count > 1 ? evaluate(parts[1]) : 0;
        if (size < 0) fail("negative size");
        for (long i = 0; i < size; i++) emit(fill);
    }
    else if (!strcmp(word_text, "SAVE")) {
        if (pass == 1) return;
        if (save_count == MAX_SAVES) fail("too many saves");
        char *name = quoted(rest);
        snprintf(saves[save_count].name, sizeof saves[save_count].name, "%s", name);
        char *numbers = strchr(name + strlen(name) + 1, ',');
        if (!numbers || split(numbers + 1, parts, 3) != 2) fail("save needs \"NAME\",start,length");
        saves[save_count].start = evaluate(parts[0]);
        saves[save_count].length = evaluate(parts[1]);
        if (saves[save_count].start < 0 || saves[save_count].length < 0 || saves[save_count].start + saves[save_count].length > 65536)
            fail("save range out of memory");
        save_count++;
    }
    else instruction(word_text, rest);
}

static void assemble_file(const char *file)
{
    FILE *input = fopen(file, "rb");
    if (!input) fail("cannot open %s", file);
    char line[65536];
    int conditions[64], depth = 0;
    current_file = file;
    current_line = 0;
    while (fgets(line, sizeof line, input)) {
        current_line++;
        int quoted_text = 0;
        for (char *c = line; *c; c++) {
            if (*c == '"') quoted_text = !quoted_text;
            if ((*c == ';' && !quoted_text) || *c == '\r' || *c == '\n') { *c = 0; break; }
        }
        statement(line, conditions, &depth);
    }
    if (depth) fail("ifdef without endif");
    fclose(input);
}

int main(int argc, char **argv)
{
    const char *source = NULL, *output = "rasmoutput";
    int symbols = 0;
    for (int i = 1; i < argc; i++) {
        if (!strncmp(argv[i], "-D", 2)) {
            snprintf(defines[define_count], sizeof defines[0], "%s", argv[i] + 2);
            char *equals = strchr(defines[define_count], '=');
            if (equals) *equals = 0;
            upper(defines[define_count++]);
        }
        else if (!strcmp(argv[i], "-o") && i + 1 < argc) output = argv[++i];
        else if (!strcmp(argv[i], "-s")) symbols = 1;
        else if (argv[i][0] != '-' && !source) source = argv[i];
        else { fprintf(stderr, "unknown option: %s\n", argv[i]); return 1; }
    }
    if (!source) { fprintf(stderr, "usage: rasm file.asm [-DNAME=VALUE]... [-o out] [-s]\n"); return 1; }
    for (pass = 1; pass <= 2; pass++) {
        address = 0;
        assemble_file(source);
    }
    for (int i = 0; i < save_count; i++) {
        FILE *file = fopen(saves[i].name, "wb");
        if (!file || fwrite(memory + saves[i].start, 1, saves[i].length, file) != (size_t) saves[i].length) {
            fprintf(stderr, "cannot write %s\n", saves[i].name);
            return 1;
        }
        fclose(file);
        printf("Saved %s (#%04lX, %ld bytes)\n", saves[i].name, saves[i].start, saves[i].length);
    }
    if (symbols) {
        char name[512];
        snprintf(name, sizeof name, "%s.sym", output);
        FILE *file = fopen(name, "w");
        if (!file) { fprintf(stderr, "cannot write %s\n", name); return 1; }
        for (int i = 0; i < symbol_count; i++) fprintf(file, "%s #%04lX\n", names[i], values[i] & 0xFFFF);
        fclose(file);
    }
    return 0;
}
