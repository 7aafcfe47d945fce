/*
 * Scanner of the v11 syntax: the source of the table resource Lexerv11.spec that
 * kiv.parserv11.Lexerv11 reads (see Lexerv11Tables.java beside this file for the build step).
 *
 * Each rule's action is "return K;" with K the case of Lexerv11's action switch that builds the
 * token (Lexerv11.scala, nextToken); Lexerv11Tables maps JFlex's action numbers to these K.
 * The lexical states are those of Lexerv11: YYINITIAL, dl (the state of a scanner with a
 * signature), comment (nested comments) and endstate, in this order and without ^ rules.
 *
 * For the specification grammar: the section keywords, priorities ("prio n [left|right]"),
 * "used for :", Unicode connectives, "}", meta-variables, primed names, the ITL/parallel program
 * symbols; "+", "*" and "<" have no literal rules (these symbols are classified by the signature
 * like any other operation symbol). For the patterns of the temporal calculus: the ASCII forms
 * \< \> [PL \X \W \E \A \G \F, pstar, forall, lastexc, the interleavings <|| ||> <||b ||b> ||nf
 * <||nf ||nf> <||nfb ||nfb>, the movers of atomic, the outfix closers, "parser abbreviations".
 *
 * The keyword and symbol rules below come from the texts that Lexerv11's actions give their
 * tokens (strlocation("...")); the rules for names, numbers, strings, white space and comments
 * are written from the actions that handle them. The cases whose lexeme the actions do not show
 * have no rule here (outfix brackets 58, 82, 83, 85; tuple selection/update 57, 103; the
 * *_LEFT_N / *_RIGHT_N / PRIO_N rule names with numbers but those written below; the parallel
 * operator 125; characters 94; Scala definition strings 91; the texts that two actions share).
 */

%%

%class Lexerv11Scan
%int
%unicode
%state dl
%state comment
%state endstate

Letter = [a-zA-Z\u00C0-\u00D6\u00D8-\u00F6\u00F8-\u00FF\u0370-\u03FF]
Digit = [0-9]
Name = {Letter} ({Letter} | {Digit} | "_" | "-" ({Letter} | {Digit}))* "#"?
Sym = [[+\-*/<>\\%\^~!?&@#\u00B1\u00B7\u2190-\u21FF\u2200-\u22FF\u2A00-\u2AFF\u25A0-\u25FF]--[\u2192\u2194\u2200\u2203\u2227\u2228\u2260\u2283\u22A6\u25A1\u25C7\u25CB\u25CF]]+
White = [ \t\r\n\u000B\u000C\u0085\u2028\u2029\uFEFF]

%%

<YYINITIAL, dl> {
  "_"                                      { return 3; }   /* T_UNDERSCORE */
  ":"                                      { return 6; }   /* T_DOPPELPUNKT */
  ";"                                      { return 8; }   /* T_STRICHPUNKT */
  "|"                                      { return 13; }   /* T_STRICH */
  "="                                      { return 19; }   /* T_GLEICH */
  "->"                                     { return 21; }   /* T_IMPL */
  "<->"                                    { return 23; }   /* T_INFIXFCTR1 */
  "\u2200"                                 { return 24; }   /* T_ALL */
  "\u2203"                                 { return 25; }   /* T_EX */
  "not"                                    { return 26; }   /* T_PRAEFIXPRD */
  "and"                                    { return 27; }   /* T_INFIXFCTR4 */
  "or"                                     { return 28; }   /* T_OR: the disjunction (priority 3) and the choice of programs */
  "\u2260"                                 { return 34; }   /* T_NOTGLEICH */
  "\u03BB"                                 { return 40; }   /* T_LAMBDA */
  ":-"                                     { return 60; }   /* T_LABEL */
  "do"                                     { return 64; }   /* T_DO */
  "ex"                                     { return 67; }   /* T_EX */
  "/*"                                     { return 68; }   /* T_BEGIN_ANNOTATION */
  "*/"                                     { return 69; }   /* T_END_ANNOTATION */
  "in"                                     { return 74; }   /* T_IN */
  "if"                                     { return 75; }   /* T_IF */
  "or*"                                    { return 92; }   /* T_ITLOR */
  "try"                                    { return 93; }   /* T_TRY */
  "\u298A"                                 { return 96; }   /* T_SDIA_ZU */
  "all"                                    { return 97; }   /* T_ALL */
  "let"                                    { return 98; }   /* T_LET */
  "if*"                                    { return 99; }   /* T_ITLIF */
  "call"                                   { return 104; }   /* T_CALL */
  "case"                                   { return 105; }   /* T_CASE */
  "else"                                   { return 106; }   /* T_ELSE */
  "then"                                   { return 107; }   /* T_THEN */
  "loop"                                   { return 109; }   /* T_LOOP */
  "let*"                                   { return 110; }   /* T_ITLLET */
  "star"                                   { return 111; }   /* T_STAR */
  "skip"                                   { return 112; }   /* T_SKIP */
  "with"                                   { return 113; }   /* T_WITH */
  "when"                                   { return 114; }   /* T_WHEN */
  "Last"                                   { return 115; }   /* T_LASTSTEP */
  "catch"                                  { return 121; }   /* T_CATCH */
  "times"                                  { return 123; }   /* T_TIMES */
  "throw"                                  { return 124; }   /* T_THROW */
  "abort"                                  { return 126; }   /* T_ABORT */
  "await"                                  { return 127; }   /* T_AWAIT */
  "rule"                                   { return 128; }   /* T_RULE */
  "rules"                                  { return 129; }   /* T_RULES */
  "until"                                  { return 130; }   /* T_UNTIL */
  "using"                                  { return 131; }   /* T_USING */
  "sorts"                                  { return 132; }   /* T_SORTS */
  "while"                                  { return 133; }   /* T_WHILE */
  "module"                                 { return 138; }   /* T_MODULE */
  "enrich"                                 { return 139; }   /* T_ENRICH */
  "export"                                 { return 140; }   /* T_EXPORT */
  "target"                                 { return 141; }   /* T_TARGET */
  "throws"                                 { return 142; }   /* T_THROWS */
  "atomic"                                 { return 143; }   /* T_ATOMIC */
  "assert"                                 { return 144; }   /* T_ASSERT */
  "axioms"                                 { return 145; }   /* T_AXIOMS */
  "rename"                                 { return 146; }   /* T_RENAME */
  "return"                                 { return 147; }   /* T_RETURN */
  "unless"                                 { return 148; }   /* T_UNLESS */
  "lemmas"                                 { return 149; }   /* T_LEMMAS */
  "lambda"                                 { return 159; }   /* T_LAMBDA */
  "import"                                 { return 160; }   /* T_IMPORT */
  "ifnone"                                 { return 161; }   /* T_IFNONE */
  "while*"                                 { return 172; }   /* T_ITLWHILE */
  "global"                                 { return 173; }   /* T_GLOBAL */
  "default"                                { return 174; }   /* T_DEFAULT */
  "options"                                { return 176; }   /* T_DATAASM_OPTIONS */
  "extends"                                { return 177; }   /* T_EXTENDS */
  "blocked"                                { return 178; }   /* T_BLOCKED */
  "forall||"                               { return 189; }   /* T_FORALL_PAR */
  "wfbound"                                { return 197; }   /* T_WFBOUND */
  "Lastexc"                                { return 198; }   /* T_LASTEXC */
  "contract"                               { return 199; }   /* T_CONTRACT */
  "owned by"                               { return 200; }   /* T_OWNED_BY */
  "morphism"                               { return 201; }   /* T_MORPHISM */
  "equality"                               { return 202; }   /* T_EQUALITY */
  "theorems"                               { return 204; }   /* T_THEOREMS */
  "and call"                               { return 205; }   /* T_AND_CALL */
  "and skip"                               { return 206; }   /* T_AND_SKIP */
  "asm rule"                               { return 207; }   /* T_ASM_RULE */
  "recovery"                               { return 208; }   /* T_RECOVERY */
  "internal"                               { return 209; }   /* T_INTERNAL */
  "forall||s"                              { return 211; }   /* T_FORALL_SPAR */
  "flexible"                               { return 212; }   /* T_FLEXIBLE */
  "pattern"                                { return 213; }   /* T_PATTERN */
  "patterns"                               { return 214; }   /* T_PATTERNS */
  "pblocked"                               { return 215; }   /* T_PBLOCKED */
  "contracts"                              { return 217; }   /* T_CONTRACTS */
  "constants"                              { return 218; }   /* T_CONSTANTS */
  "establish"                              { return 220; }   /* T_ESTABLISH */
  "thread id"                              { return 221; }   /* T_THREAD_ID */
  "auxiliary"                              { return 223; }   /* T_AUXILIARY */
  "runs when"                              { return 225; }   /* T_RUNS_WHEN */
  "induction"                              { return 228; }   /* T_INDUCTION */
  "interface"                              { return 229; }   /* T_INTERFACE */
  "invariant"                              { return 230; }   /* T_INVARIANT */
  "forall||nf"                             { return 239; }   /* T_FORALL_PAR_NF */
  "functions"                              { return 240; }   /* T_FUNCTIONS */
  "signature"                              { return 241; }   /* T_SIGNATURE */
  "skip call"                              { return 242; }   /* T_SKIP_CALL */
  "parameter"                              { return 243; }   /* T_PARAMETER */
  "weakening"                              { return 244; }   /* T_WEAKENING */
  "guarantee"                              { return 245; }   /* T_GUARANTEE */
  "variables"                              { return 246; }   /* T_VARIABLES */
  "data types"                             { return 247; }   /* T_DATA_TYPES */
  "concurrent"                             { return 248; }   /* T_CONCURRENT */
  "end module"                             { return 250; }   /* T_END_MODULE */
  "end enrich"                             { return 251; }   /* T_END_ENRICH */
  "end rename"                             { return 252; }   /* T_END_RENAME */
  "assertions"                             { return 262; }   /* T_ASSERTIONS */
  "by mapping"                             { return 263; }   /* T_BY_MAPPING */
  "invariants"                             { return 265; }   /* T_INVARIANTS */
  "forbidden"                              { return 274; }   /* T_FORBIDDEN */
  "sequential"                             { return 275; }   /* T_SEQUENTIAL */
  "procedures"                             { return 277; }   /* T_PROCEDURES */
  "with fixed"                             { return 279; }   /* T_WITH_FIXED */
  "cut formula"                            { return 288; }   /* T_CUT_FORMULA */
  "end generic"                            { return 290; }   /* T_END_GENERIC */
  "apply lemma"                            { return 294; }   /* T_APPLY_LEMMA */
  "by morphism"                            { return 295; }   /* T_BY_MORPHISM */
  "restriction"                            { return 296; }   /* T_RESTRICTION */
  "instantiate"                            { return 298; }   /* T_INSTANTIATE */
  "final state"                            { return 299; }   /* T_FINAL_STATE */
  "structbound"                            { return 300; }   /* T_STRUCTBOUND */
  "submachines"                            { return 301; }   /* T_SUBMACHINE */
  "decompose"                              { return 312; }   /* T_DECOMPOSE */
  "declarations"                           { return 313; }   /* T_DECLARATIONS */
  "crash states"                           { return 322; }   /* T_CRASH_RESTRICTION */
  "end morphism"                           { return 325; }   /* T_END_MORPHISM */
  "execute call"                           { return 326; }   /* T_EXECUTE_CALL */
  "use contract"                           { return 330; }   /* T_USE_CONTRACT */
  "lock freedom"                           { return 331; }   /* T_LOCK_FREEDOM */
  "precondition"                           { return 340; }   /* T_PRECONDITION */
  "generated by"                           { return 347; }   /* T_GENERATED_BY */
  "case contract"                          { return 348; }   /* T_CASE_CONTRACT */
  "nonfunctional"                          { return 367; }   /* T_NONFUNCTIONAL */
  "atomic guards"                          { return 368; }   /* T_ATOMIC_GUARDS */
  "asm reduction"                          { return 369; }   /* T_ASM_REDUCTION */
  "apply rule: 1"                          { return 378; }   /* T_APPLYRULE_1 */
  "initial state"                          { return 379; }   /* T_INITIAL_STATE */
  "specification"                          { return 380; }   /* T_SPECIFICATION */
  "postcondition"                          { return 389; }   /* T_POSTCONDITION */
  "extended atoms"                         { return 398; }   /* T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS */
  "action mapping"                         { return 415; }   /* T_ACTION_MAPPING */
  "asm refinement"                         { return 416; }   /* T_ASM_REFINEMENT */
  "apply rule: 1 1"                        { return 425; }   /* T_APPLYRULE_11 */
  "rely condition"                         { return 426; }   /* T_RELY_CONDITION */
  "rule operators"                         { return 427; }   /* T_RULE_OPS */
  "idle predicate"                         { return 429; }   /* T_IDLE_PREDICATE */
  "initialization"                         { return 430; }   /* T_INITIALIZATION */
  "constructor cut"                        { return 433; }   /* T_CONSTRUCTOR_CUT */
  "crash predicate"                        { return 434; }   /* T_CRASH_PREDICATE */
  "end instantiate"                        { return 435; }   /* T_END_INSTANTIATE */
  "established cut"                        { return 436; }   /* T_ESTABLISHED_CUT */
  "external labels"                        { return 437; }   /* T_EXTERNAL_LABELS */
  "apply induction"                        { return 438; }   /* T_APPLY_INDUCTION */
  "input variables"                        { return 440; }   /* T_INPUT_VARIABLES */
  "state variables"                        { return 441; }   /* T_STATE_VARIABLES */
  "special actions"                        { return 442; }   /* T_SPECIAL_ACTIONS */
  "with labels for"                        { return 444; }   /* T_WITH_LABELS_FOR */
  "with invariants"                        { return 445; }   /* T_WITH_INVARIANTS */
  "deadlock freedom"                       { return 446; }   /* T_DEADLOCK_FREEDOM */
  "case distinction"                       { return 447; }   /* T_CASE_DISTINCTION */
  "ownership fields"                       { return 450; }   /* T_OWNERSHIP_FIELDS */
  "nondeterministic"                       { return 451; }   /* T_NONDETERMINISTIC */
  "and use contract"                       { return 452; }   /* T_AND_USE_CONTRACT */
  "automaton proofs"                       { return 453; }   /* T_AUTOMATON_PROOFS */
  "apply elim lemma"                       { return 454; }   /* T_APPLY_ELIM_LEMMA */
  "apply rule: once"                       { return 455; }   /* T_APPLYRULE_ONCE */
  "final concurrent"                       { return 465; }   /* T_FINAL_CONCURRENT */
  "simple guarantee"                       { return 474; }   /* T_DATAASM_OPTION_SIMPLEGUARANTEE */
  "end asm reduction"                      { return 477; }   /* T_END_ASM_REDUCTION */
  "end specification"                      { return 478; }   /* T_END_SPECIFICATION */
  "partial functions"                      { return 489; }   /* T_PARTIAL_FUNCTIONS */
  "data specification"                     { return 498; }   /* T_DATA_SPECIFICATION */
  "contract call left"                     { return 499; }   /* T_CONTRACT_CALL_LEFT */
  "end asm refinement"                     { return 500; }   /* T_END_ASM_REFINEMENT */
  "complete state"                         { return 501; }   /* T_DATAASM_OPTION_COMPLETE_STATE */
  "apply rule: always"                     { return 502; }   /* T_APPLYRULE_ALWAYS */
  "apply rule: unique"                     { return 503; }   /* T_APPLYRULE_UNIQUE */
  /* patterns file (patterns.md): the apply clause of a pattern entry, as kiv.command.Patterns prints it */
  "apply" {White}+ "once"                  { return 455; }   /* T_APPLYRULE_ONCE */
  "apply" {White}+ "unique"                { return 503; }   /* T_APPLYRULE_UNIQUE */
  "apply" {White}+ "always"                { return 502; }   /* T_APPLYRULE_ALWAYS */
  "rule specification"                     { return 504; }   /* T_RULE_SPECIFICATION */
  "from specification"                     { return 513; }   /* T_FROM_SPECIFICATION */
  "partial predicates"                     { return 514; }   /* T_PARTIAL_PREDICATES */
  "without invariants"                     { return 523; }   /* T_WITHOUT_INVARIANTS */
  "ghost state movers"                     { return 524; }   /* T_DATAASM_OPTION_GHOST_STATE_MOVERS */
  "class specification"                    { return 525; }   /* T_CLASS_SPECIFICATION */
  "ownership hierarchy"                    { return 526; }   /* T_OWNERSHIP_HIERARCHY */
  "atomic declarations"                    { return 527; }   /* T_DATAASM_OPTION_ATOMIC_DECLS */
  "freely generated by"                    { return 537; }   /* T_FREELY_GENERATED_BY */
  "reduce variant"                         { return 538; }   /* T_REDUCE_VARIANT */
  "with RGI predicates"                    { return 539; }   /* T_DATAASM_OPTION_RELYGUARINV */
  "end automaton proofs"                   { return 540; }   /* T_END_AUTOMATON_PROOFS */
  "abstraction relation"                   { return 541; }   /* T_ABSTRACTION_RELATION */
  "automaton refinement"                   { return 542; }   /* T_AUTOMATON_REFINEMENT */
  "internal equivalence"                   { return 543; }   /* T_INTERNAL_EQUIVALENCE */
  "strengthen guarantee"                   { return 544; }   /* T_STRENGTHEN_GUARANTEE */
  "structural induction"                   { return 545; }   /* T_STRUCTURAL_INDUCTION */
  "end asm specification"                  { return 546; }   /* T_END_ASM_SPECIFICATION */
  "local state variables"                  { return 547; }   /* T_LOCAL_STATE_VARIABLES */
  "invariant expressions"                  { return 548; }   /* T_INVARIANT_EXPRESSIONS */
  "with crash neutrality"                  { return 550; }   /* T_WITH_CRASH_NEUTRALITY */
  "generic specification"                  { return 551; }   /* T_GENERIC_SPECIFICATION */
  "ghost state variables"                  { return 552; }   /* T_GHOST_STATE_VARIABLES */
  "data asm specification"                 { return 553; }   /* T_DATA_ASM_SPECIFICATION */
  "end data specification"                 { return 554; }   /* T_END_DATA_SPECIFICATION */
  "end rule specification"                 { return 555; }   /* T_END_RULE_SPEC */
  "synchronized predicate"                 { return 556; }   /* T_SYNC_PREDICATE */
  "automaton specification"                { return 557; }   /* T_AUTOMATON_SPECIFICATION */
  "asm ownership hierarchy"                { return 558; }   /* T_ASM_OWNERSHIP_HIERARCHY */
  "strengthen precondition"                { return 559; }   /* T_STRENGTHEN_PRECONDITION */
  "end automaton refinement"               { return 560; }   /* T_END_AUTOMATON_REFINEMENT */
  "sophisticated reductions"               { return 561; }   /* T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS */
  "strengthen postcondition"               { return 562; }   /* T_STRENGTHEN_POSTCONDITION */
  "end data asm specification"             { return 563; }   /* T_END_DATA_ASM_SPECIFICATION */
  "guaranteed termination"                 { return 564; }   /* T_DATAASM_OPTION_GUARANTEED_TERMINATION */
  "local abstraction relation"             { return 565; }   /* T_LOCAL_ABSTRACTION_RELATION */
  "label reduced declarations"             { return 566; }   /* T_DATAASM_REDUCTION_OPTION_LABEL_DECLARATIONS */
  "generate strong invariants"             { return 567; }   /* T_DATAASM_OPTION_STRONG_INVARIANTS */
  "generic data specification"             { return 568; }   /* T_GENERIC_DATA_SPECIFICATION */
  "end automaton specification"            { return 569; }   /* T_END_AUTOMATON_SPECIFICATION */
  "keep labels of declarations"            { return 571; }   /* T_DATAASM_REDUCTION_OPTION_KEEP_LABELS */
  "end generic data specification"         { return 572; }   /* T_END_GENERIC_DATA_SPECIFICATION */
  "reduced data asm specification"         { return 573; }   /* T_REDUCED_DATA_ASM */
  "generate ghost-free declarations"       { return 574; }   /* T_DATAASM_OPTION_GHOST_FREE_DECLS */
  "end reduced data asm specification"     { return 575; }   /* T_END_REDUCED_DATA_ASM */
  "introducing synchronized predicate"     { return 576; }   /* T_INTRODUCING_SYNC_PREDICATE */

  "}"                                      { return 49; }   /* T_RGESCHW (no outfix operation of the signature closes with it) */
  "predicates"                             { return 278; }  /* T_PREDICATES */
  "size functions"                         { return 432; }  /* T_SIZE_FUNCTIONS */
  "actualize"                              { return 222; }  /* T_ACTUALIZE */
  "end actualize"                          { return 357; }  /* T_END_ACTUALIZE */
  "tlprefix"                               { return 203; }  /* T_TLPREFIX */
  "sustains"                               { return 116; }  /* T_SUSTAINS */
  "choose*"                                { return 175; }  /* T_ITLCHOOSE (the printer writes choose*) */
  ":=" {White}* "?"                        { return 90; }   /* T_ASSIGN_RANDOM: x := ? */
  "=" {White}* "?"                         { return 81; }   /* T_GLEICH_RANDOM: let x = ? */
  "||"                                     { return 77; }   /* T_RPAR: the fair interleaving (IntPar) */
  "||s"                                    { return 78; }   /* T_SPAR */
  "||a"                                    { return 76; }   /* T_APAR */
  "\u27E6"                                 { return 35; }   /* T_LSEM */
  "\u27E7"                                 { return 45; }   /* the closing semantic bracket (T_RSEM... by signature) */
  "[]"                                     { return 2; }    /* the symbol [] (e.g. the empty list), classified by the signature */
  "{}"                                     { return 2; }    /* the symbol {} (e.g. the empty set), classified by the signature */
  "order predicates"                       { return 449; }  /* T_ORDER_PREDICATES */
  "used for" {White}* ":"                  { return 226; }  /* T_USEDFOR (the printer writes "used for :") */
  "|-"                                     { return 12; }   /* T_DSTRICH */
  "\u2192"                                 { return 21; }   /* T_IMPL: the arrow of function types and implication */
  "\u2194"                                 { return 23; }   /* <-> */
  "\u00AC"                                 { return 26; }   /* not */
  "\u2227"                                 { return 27; }   /* and */
  "\u2228"                                 { return 28; }   /* or */
  "prio" {White}+ "0"                      { return 162; }  /* T_PRIO_0 */
  "prio" {White}+ "1" ({White}+ "right")?  { return 163; }  /* T_PRIO_N_RIGHT 1 */
  "prio" {White}+ "2" ({White}+ "right")?  { return 164; }  /* T_PRIO_N_RIGHT 2 */
  "prio" {White}+ "3" ({White}+ "right")?  { return 165; }  /* T_PRIO_N_RIGHT 3 */
  "prio" {White}+ "4" ({White}+ "right")?  { return 166; }  /* T_PRIO_N_RIGHT 4 */
  "prio" {White}+ "5" ({White}+ "right")?  { return 167; }  /* T_PRIO_N_RIGHT 5 */
  "prio" {White}+ "6" ({White}+ "right")?  { return 168; }  /* T_PRIO_N_RIGHT 6 */
  "prio" {White}+ "7" ({White}+ "right")?  { return 169; }  /* T_PRIO_N_RIGHT 7 */
  "prio" {White}+ "8" ({White}+ "right")?  { return 170; }  /* T_PRIO_N_RIGHT 8 */
  "prio" {White}+ "9" ({White}+ "right")?  { return 171; }  /* T_PRIO_N_RIGHT 9 */
  "prio" {White}+ "10" ({White}+ "right")?  { return 190; }  /* T_PRIO_N_RIGHT 10 */
  "prio" {White}+ "11" ({White}+ "right")?  { return 191; }  /* T_PRIO_N_RIGHT 11 */
  "prio" {White}+ "12" ({White}+ "right")?  { return 192; }  /* T_PRIO_N_RIGHT 12 */
  "prio" {White}+ "13" ({White}+ "right")?  { return 193; }  /* T_PRIO_N_RIGHT 13 */
  "prio" {White}+ "14" ({White}+ "right")?  { return 194; }  /* T_PRIO_N_RIGHT 14 */
  "prio" {White}+ "15" ({White}+ "right")?  { return 195; }  /* T_PRIO_N_RIGHT 15 */
  "prio" {White}+ "16" ({White}+ "right")?  { return 196; }  /* T_PRIO_N_RIGHT 16 */
  "prio" {White}+ "1" {White}+ "left"      { return 303; }  /* T_PRIO_N_LEFT 1 */
  "prio" {White}+ "2" {White}+ "left"      { return 304; }  /* T_PRIO_N_LEFT 2 */
  "prio" {White}+ "3" {White}+ "left"      { return 305; }  /* T_PRIO_N_LEFT 3 */
  "prio" {White}+ "4" {White}+ "left"      { return 306; }  /* T_PRIO_N_LEFT 4 */
  "prio" {White}+ "5" {White}+ "left"      { return 307; }  /* T_PRIO_N_LEFT 5 */
  "prio" {White}+ "6" {White}+ "left"      { return 308; }  /* T_PRIO_N_LEFT 6 */
  "prio" {White}+ "7" {White}+ "left"      { return 309; }  /* T_PRIO_N_LEFT 7 */
  "prio" {White}+ "8" {White}+ "left"      { return 310; }  /* T_PRIO_N_LEFT 8 */
  "prio" {White}+ "9" {White}+ "left"      { return 311; }  /* T_PRIO_N_LEFT 9 */
  "prio" {White}+ "10" {White}+ "left"      { return 341; }  /* T_PRIO_N_LEFT 10 */
  "prio" {White}+ "11" {White}+ "left"      { return 342; }  /* T_PRIO_N_LEFT 11 */
  "prio" {White}+ "12" {White}+ "left"      { return 343; }  /* T_PRIO_N_LEFT 12 */
  "prio" {White}+ "13" {White}+ "left"      { return 344; }  /* T_PRIO_N_LEFT 13 */
  "prio" {White}+ "14" {White}+ "left"      { return 345; }  /* T_PRIO_N_LEFT 14 */
  "prio" {White}+ "15" {White}+ "left"      { return 346; }  /* T_PRIO_N_LEFT 15 */
  "match"                                  { return 122; }  /* T_MATCH (match x with { case pattern : prog ... }) */
  "choose"                                 { return 137; }  /* T_CHOOSE (175 T_ITLCHOOSE has the same text) */
  /* asm, automaton and rule specifications */
  "asm specification"                      { return 479; }  /* T_ASM_SPECIFICATION */
  /* the ASCII forms of the calculus' patterns (kiv.tl): \<: ... \> (rely-guarantee diamond), [PL phi]
     (formula as program), \X / \W (strong / weak next), \E / \A (path quantifiers), pstar, interleavings */
  "\\<"                                  { return 73; }   /* T_DIA_AUF */
  "\\>"                                  { return 30; }   /* T_DIA_ZU */
  "[PL"                                    { return 120; }  /* T_PL_AUF */
  "\\G"                                  { return 41; }   /* T_ALWAYS (Hashval's name of always) */
  "\\F"                                  { return 42; }   /* T_EVENTUALLY */
  "\\X"                                  { return 43; }   /* T_SNX */
  "\\W"                                  { return 44; }   /* T_WNX */
  "\\E"                                  { return 71; }   /* T_PEX */
  "\\A"                                  { return 72; }   /* T_PALL */
  "pstar"                                  { return 111; }  /* T_STAR (of a program) */
  "forall"                                 { return 211; }  /* T_FORALL_SPAR: forall vl with b do p (not interleaved, as printed) */
  "parser abbreviations"                   { return 549; }  /* T_PARSER_ABBREVIATIONS (the parser abbreviations file) */
  "lastexc"                                { return 198; }  /* T_LASTEXC (the patterns write lastexc(), lastexc($op)) */
  "left mover"                             { return 227; }  /* T_LEFT_MOVER (atomic left mover b { p }) */
  "right mover"                            { return 264; }  /* T_RIGHT_MOVER */
  "both mover"                             { return 224; }  /* T_BOTH_MOVER */
  "inline calls"                           { return 297; }  /* T_INLINE_CALLS (asm reduction specifications: inline calls f#, g#;) */
  "crash neutral"                          { return 323; }  /* T_CRASH_NEUTRAL (asm reduction specifications: crash neutral f#;) */
  "crash retractable"                      { return 448; }  /* T_CRASH_RETRACTABLE */
  "crash introducible"                     { return 476; }  /* T_CRASH_INTRODUCIBLE */
  "<|"                                     { return 31; }   /* T_SDIA_AUF: <| p |> phi (Hashval's name of the strong diamond) */
  "|>"                                     { return 32; }   /* T_SDIA_ZU */
  "<||"                                    { return 80; }   /* T_IPARL */
  "||>"                                    { return 79; }   /* T_IPARR */
  "<||b"                                   { return 102; }  /* T_IPARLB */
  "||b>"                                   { return 101; }  /* T_IPARRB */
  "||nf"                                   { return 100; }  /* T_NFIPAR */
  "<||nf"                                  { return 118; }  /* T_NFIPARL */
  "||nf>"                                  { return 117; }  /* T_NFIPARR */
  "<||nfb"                                 { return 135; }  /* T_NFIPARLB */
  "||nfb>"                                 { return 134; }  /* T_NFIPARRB */
  "("                                      { return 9; }    /* T_KLAMMER_AUF */
  ")"                                      { return 10; }   /* T_KLAMMER_ZU */
  "["                                      { return 20; }   /* T_ECKIG_AUF */
  "]"                                      { return 5; }    /* T_ECKIG_ZU */
  "{"                                      { return 14; }   /* T_LGESCHW */
  ","                                      { return 17; }   /* T_KOMMA */
  "."                                      { return 18; }   /* T_PUNKT */
  "\u22A6"                                 { return 12; }   /* T_DSTRICH: the turnstile */
  "\u27E8"                                 { return 29; }   /* T_DIA_AUF */
  "\u27E9"                                 { return 30; }   /* T_DIA_ZU */
  "\u2989"                                 { return 31; }   /* T_SDIA_AUF */
  "\u2308"                                 { return 36; }   /* T_LCEIL */
  "\u230A"                                 { return 37; }   /* T_LFLOOR */
  "\u231C"                                 { return 38; }   /* T_LQUINE */
  "\u2309"                                 { return 46; }   /* ⌉: an outfix operation's closing symbol (by signature) */
  "\u230B"                                 { return 47; }   /* ⌋ */
  "\u231D"                                 { return 48; }   /* ⌝ */
  "\u00D7"                                 { return 33; }   /* T_KREUZ... by signature */
  "\u2260"                                 { return 34; }   /* T_NOTGLEICH */
  "\u2283"                                 { return 39; }   /* T_ITE */
  "\u25A1"                                 { return 41; }   /* T_ALWAYS */
  "\u25C7"                                 { return 42; }   /* T_EVENTUALLY */
  "\u25CB"                                 { return 43; }   /* T_SNX */
  "\u25CF"                                 { return 44; }   /* T_WNX */
  ":="                                     { return 61; }   /* T_ASSIGN */
  "::"                                     { return 59; }   /* T_DDOPPELPUNKT */
  "/*"                                     { return 68; }   /* T_BEGIN_ANNOTATION */
  "*/"                                     { return 69; }   /* T_END_ANNOTATION */
  {Digit}+                                 { return 4; }    /* T_NUMNAT */
  "-" {Digit}+                             { return 70; }   /* T_NUMINT: a negative number (the printer writes -5) */
  \" [^\"\n]* \"                           { return 63; }   /* T_NUMSTRING (quotes dropped by the action) */
  {Name}                                   { return 2; }    /* names: classified by the signature */
  "$" {Name}                               { return 84; }   /* meta-variables: classified by the signature */
  {Name} "'"+                              { return 56; }   /* a name with primes: a name of the signature or a primed variable */
  "'"                                      { return 2; }    /* the prime as a (postfix) operation symbol */
  {Sym}                                    { return 2; }    /* operation symbols: classified by the signature */
  ";;" [^\n]*                              { return 7; }    /* line comment: no token */
  "(:"                                     { return 65; }   /* a (nested) comment begins */
}

<dl> {
  {White}+                                 { return 7; }    /* white space: no token */
}

<YYINITIAL> {
  {White}+                                 { return 54; }   /* white space: no token, the next one starts after it */
}

<comment> {
  "(:"                                     { return 87; }   /* nested comment */
  ":)"                                     { return 86; }   /* end of a comment (back to dl at depth 0) */
  [^]                                      { return 7; }
}

<endstate> {
  [^]                                      { return 7; }
}

/* anything else: the scanner's error */
[^]                                        { return 1; }
