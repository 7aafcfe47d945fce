/*
 * Defines a fixed table of named Short codes, beginning with EOF at 0, together with NAMES, an
 * array that spells out each constant's identifier as a string in the same order as the
 * declarations. The object has no methods, so there is no call order to respect; all fields are
 * filled in together the first time any member of the object is read. Codes rise by one per
 * declaration from 0 to 402, skip 403 through 411, then run on from 412 to 456, so no two
 * constants share a value.
 */
package kiv.parserv11

/**
 * Every member is a plain val, not a final literal constant. A match such as case Terminals.T_IF
 * => is therefore a stable-identifier pattern that compares with equality when it runs. Each value
 * is a Short, and when it is compared with an Int it is widened first. So a code read as an Int
 * still equals the matching constant, for example 115 == T_IF.
 */
object Terminals {

  /**
   * EOF takes the lowest code, 0. Every later declaration up to T_APPLYRULE_ALWAYS is exactly one
   * above the one before it, so inserting a constant in the middle would renumber everything after
   * it.
   */
  val EOF : Short = 0
  /**
   * The infix constants come in L/R pairs per level, counting down from 15 to 1. For levels 15 to
   * 12 the L member is odd and the R member even: L15 = 1, R15 = 2, L12 = 7, R12 = 8.
   */
  val T_INFIXFCTL15 : Short = 1
  val T_INFIXFCTR15 : Short = 2
  val T_INFIXFCTL14 : Short = 3
  val T_INFIXFCTR14 : Short = 4
  val T_INFIXFCTL13 : Short = 5
  val T_INFIXFCTR13 : Short = 6
  val T_INFIXFCTL12 : Short = 7
  val T_INFIXFCTR12 : Short = 8
  /**
   * T_PUNKT takes 9 and sits inside the infix run. This shifts the parity of the remaining pairs,
   * so from level 11 down the L member is even: L11 = 10, R11 = 11, down to L1 = 30, R1 = 31. A
   * rule like "odd means L" holds only above T_PUNKT.
   */
  val T_PUNKT : Short = 9
  val T_INFIXFCTL11 : Short = 10
  val T_INFIXFCTR11 : Short = 11
  val T_INFIXFCTL10 : Short = 12
  val T_INFIXFCTR10 : Short = 13
  val T_INFIXFCTL9 : Short = 14
  val T_INFIXFCTR9 : Short = 15
  val T_INFIXFCTL8 : Short = 16
  val T_INFIXFCTR8 : Short = 17
  val T_INFIXFCTL7 : Short = 18
  val T_INFIXFCTR7 : Short = 19
  val T_INFIXFCTL6 : Short = 20
  val T_INFIXFCTR6 : Short = 21
  val T_INFIXFCTL5 : Short = 22
  val T_INFIXFCTR5 : Short = 23
  val T_INFIXFCTL4 : Short = 24
  val T_INFIXFCTR4 : Short = 25
  val T_INFIXFCTL3 : Short = 26
  val T_INFIXFCTR3 : Short = 27
  val T_INFIXFCTL2 : Short = 28
  val T_INFIXFCTR2 : Short = 29
  /**
   * T_INFIXFCTR1 = 31 closes the infix run. Every infix constant lies in 1..31, but so does
   * T_PUNKT = 9, so a plain range test over 1..31 also accepts it.
   */
  val T_INFIXFCTL1 : Short = 30
  val T_INFIXFCTR1 : Short = 31
  val T_TUPLEUPD : Short = 32
  /**
   * The identifiers ending in 12 and 9 reuse those digits only in their names. Their own codes are
   * 33 and 34, next to T_TUPLEUPD = 32, not next to the level-12 or level-9 infix codes.
   */
  val T_KREUZR12 : Short = 33
  val T_KREUZR9 : Short = 34
  /**
   * Identifiers with _AUF have _ZU partners far away in the numbering: KLAMMER 35/215, ECKIG
   * 39/226, DIA 41/244, SDIA 42/248. No fixed offset links a pair, so code that needs the partner
   * must name it directly.
   */
  val T_KLAMMER_AUF : Short = 35
  val T_IMPL : Short = 36
  val T_STRICH : Short = 37
  val T_LESS : Short = 38
  val T_ECKIG_AUF : Short = 39
  /**
   * The L-prefixed constants T_LGESCHW = 40 and T_LCEIL through T_LQUINE = 43..46 are close
   * together. Their R-prefixed counterparts are spread over several variants further down.
   */
  val T_LGESCHW : Short = 40
  val T_DIA_AUF : Short = 41
  val T_SDIA_AUF : Short = 42
  val T_LCEIL : Short = 43
  val T_LFLOOR : Short = 44
  val T_LSEM : Short = 45
  val T_LQUINE : Short = 46
  val T_OR : Short = 47
  /**
   * From 48 to 70 the POSTFIXFCT, METHODFCT, SORT, XOV and FCT combinations are interleaved with
   * unrelated codes such as T_XOV = 55, T_PLUS = 63 and T_GLEICH = 68. Identifiers containing
   * POSTFIXFCT land on 48, 49, 52, 56, 70, 74 and 93, so a range check cannot select them; each
   * has to be listed.
   */
  val T_POSTFIXFCT : Short = 48
  val T_XOV_POSTFIXFCT : Short = 49
  val T_METHODFCT : Short = 50
  val T_XOV_METHODFCT : Short = 51
  val T_SORT_POSTFIXFCT : Short = 52
  val T_SORT_XOV_METHODFCT : Short = 53
  val T_SORT_METHODFCT : Short = 54
  val T_XOV : Short = 55
  val T_FCT_POSTFIXFCT : Short = 56
  val T_FCT_METHODFCT : Short = 57
  val T_XOV_SYM : Short = 58
  val T_SORT_XOV : Short = 59
  val T_SORT : Short = 60
  val T_SORT_FCT_METHODFCT : Short = 61
  val T_NON_XOV_SYM : Short = 62
  val T_PLUS : Short = 63
  val T_STERN : Short = 64
  val T_FCT : Short = 65
  val T_PRAEFIXFCT : Short = 66
  val T_PRAEFIXPRD : Short = 67
  val T_GLEICH : Short = 68
  val T_TERMMV_SYM : Short = 69
  val T_SORT_FCT_POSTFIXFCT : Short = 70
  val T_TUPLESEL : Short = 71
  val T_PRIMEDXOV : Short = 72
  val T_PRIMED_XOV_SYM : Short = 73
  /**
   * T_QPOSTFIXFCT = 74 also contains POSTFIXFCT but lies outside the 48..70 cluster.
   */
  val T_QPOSTFIXFCT : Short = 74
  val T_LAMBDA : Short = 75
  val T_ALL : Short = 76
  val T_EX : Short = 77
  val T_XMV : Short = 78
  /**
   * The four NUM constants are contiguous: T_NUMNAT = 79, T_NUMSTRING = 80, T_NUMCHAR = 81,
   * T_NUMINT = 82. Here, unlike most groups, a range test over 79..82 selects exactly these four.
   */
  val T_NUMNAT : Short = 79
  val T_NUMSTRING : Short = 80
  val T_NUMCHAR : Short = 81
  val T_NUMINT : Short = 82
  val T_TLPREFIX : Short = 83
  val T_BLOCKED : Short = 84
  val T_OLDXOV : Short = 85
  val T_OLDXOV_SYM : Short = 86
  /**
   * The identifiers ending in MV are scattered rather than grouped: 78, 87, 88, 182, 191, 249,
   * 250, 255, 271, 309 and 413. Any membership test over them must list each one.
   */
  val T_EXPRMV : Short = 87
  val T_TERMMV : Short = 88
  val T_RETURNPROC : Short = 89
  val T_LASTEXC : Short = 90
  val T_LASTSTEP : Short = 91
  val T_PROC_SYM : Short = 92
  /**
   * T_SORT_XOV_POSTFIXFCT = 93 sits among procedure-related codes, far from the other SORT and
   * POSTFIXFCT combinations at 48..70.
   */
  val T_SORT_XOV_POSTFIXFCT : Short = 93
  val T_PROC : Short = 94
  val T_STRICHPUNKT : Short = 95
  val T_POR : Short = 96
  /**
   * T_STAR = 97 through T_AWAIT = 106 form one unbroken run of ten codes.
   */
  val T_STAR : Short = 97
  val T_UNLESS : Short = 98
  val T_UNTIL : Short = 99
  val T_ALWAYS : Short = 100
  val T_EVENTUALLY : Short = 101
  val T_SNX : Short = 102
  val T_WNX : Short = 103
  val T_PALL : Short = 104
  val T_PEX : Short = 105
  val T_AWAIT : Short = 106
  val T_DOPPELPUNKT : Short = 107
  val T_NOTGLEICH : Short = 108
  val T_SUSTAINS : Short = 109
  val T_KOMMA : Short = 110
  val T_WITH : Short = 111
  val T_ASSERT : Short = 112
  val T_PL_AUF : Short = 113
  val T_ATOMIC : Short = 114
  /**
   * T_IF = 115 through T_ITLLET = 121 are consecutive. The ITL-prefixed variants T_ITLIF = 117 and
   * T_ITLLET = 121 each sit one above their plain counterparts, but T_ITLCHOOSE = 184 and
   * T_ITLWHILE = 185 do not follow that pattern.
   */
  val T_IF : Short = 115
  val T_ITE : Short = 116
  val T_ITLIF : Short = 117
  val T_WHILE : Short = 118
  val T_LOOP : Short = 119
  val T_LET : Short = 120
  val T_ITLLET : Short = 121
  val T_ABORT : Short = 122
  val T_PBLOCKED : Short = 123
  val T_SKIP : Short = 124
  val T_KREUZ : Short = 125
  /**
   * The R-prefixed GESCHW constants begin here. T_RGESCHWOUT, OUTPRE, OUTPOST and OUTIN take
   * 126..129, and T_RGESCHW = 130 follows them.
   */
  val T_RGESCHWOUT : Short = 126
  val T_RGESCHWOUTPRE : Short = 127
  val T_RGESCHWOUTPOST : Short = 128
  val T_RGESCHWOUTIN : Short = 129
  val T_RGESCHW : Short = 130
  val T_COMMENT : Short = 131
  /**
   * Each R family has its variants spread out. For CEIL: T_RCEILOUTPOSTFCT = 132, T_RCEILOUTFCT =
   * 139, T_RCEILOUTPREFCT = 140, T_RCEILOUTINFCT = 150 and T_RCEILSYM = 155, five codes with no
   * common stride.
   */
  val T_RCEILOUTPOSTFCT : Short = 132
  val T_RFLOOROUTPOSTFCT : Short = 133
  val T_RSEMOUTPOSTFCT : Short = 134
  val T_RQUINEOUTPOSTFCT : Short = 135
  val T_RECKIGOUTPOSTFCT : Short = 136
  val T_RDIAOUTPOSTFCT : Short = 137
  val T_RSDIAOUTPOSTFCT : Short = 138
  val T_RCEILOUTFCT : Short = 139
  val T_RCEILOUTPREFCT : Short = 140
  val T_RFLOOROUTFCT : Short = 141
  val T_RFLOOROUTPREFCT : Short = 142
  val T_RSEMOUTFCT : Short = 143
  val T_RSEMOUTPREFCT : Short = 144
  val T_RQUINEOUTFCT : Short = 145
  val T_RQUINEOUTPREFCT : Short = 146
  val T_RGESCHWOUTFCT : Short = 147
  val T_RGESCHWOUTPREFCT : Short = 148
  val T_RGESCHWOUTPOSTFCT : Short = 149
  val T_RCEILOUTINFCT : Short = 150
  val T_RFLOOROUTINFCT : Short = 151
  val T_RSEMOUTINFCT : Short = 152
  val T_RQUINEOUTINFCT : Short = 153
  val T_RGESCHWOUTINFCT : Short = 154
  /**
   * The SYM members of the R families run contiguously from T_RCEILSYM = 155 to T_RSDIASYM = 162,
   * ordered CEIL, FLOOR, SEM, QUINE, GESCHW, ECKIG, DIA, SDIA.
   */
  val T_RCEILSYM : Short = 155
  val T_RFLOORSYM : Short = 156
  val T_RSEMSYM : Short = 157
  val T_RQUINESYM : Short = 158
  val T_RGESCHWSYM : Short = 159
  val T_RECKIGSYM : Short = 160
  val T_RDIASYM : Short = 161
  val T_RSDIASYM : Short = 162
  /**
   * T_IN = 163 splits the R block; the ECKIG, DIA and SDIA OUTFCT/OUTPREFCT variants resume at
   * 164.
   */
  val T_IN : Short = 163
  val T_RECKIGOUTFCT : Short = 164
  val T_RECKIGOUTPREFCT : Short = 165
  val T_RDIAOUTFCT : Short = 166
  val T_RDIAOUTPREFCT : Short = 167
  val T_RSDIAOUTFCT : Short = 168
  val T_RSDIAOUTPREFCT : Short = 169
  /**
   * T_USING = 170 likewise splits the R block. T_RDIAOUTINFCT and T_RSDIAOUTINFCT follow at 171
   * and 172, while T_RECKIGOUTINFCT is far off at 308.
   */
  val T_USING : Short = 170
  val T_RDIAOUTINFCT : Short = 171
  val T_RSDIAOUTINFCT : Short = 172
  val T_SORTS : Short = 173
  val T_RETURNASG : Short = 174
  val T_CHOOSE : Short = 175
  val T_LEMMAS : Short = 176
  val T_VARIABLES : Short = 177
  val T_BEGIN_ANNOTATION : Short = 178
  val T_WHEN : Short = 179
  val T_DO : Short = 180
  val T_INDUCTION : Short = 181
  val T_PARASGMV : Short = 182
  val T_TRY : Short = 183
  val T_ITLCHOOSE : Short = 184
  val T_ITLWHILE : Short = 185
  /**
   * The three FORALL variants are consecutive: T_FORALL_SPAR = 186, T_FORALL_PAR = 187,
   * T_FORALL_PAR_NF = 188.
   */
  val T_FORALL_SPAR : Short = 186
  val T_FORALL_PAR : Short = 187
  val T_FORALL_PAR_NF : Short = 188
  val T_RETURN : Short = 189
  val T_THROW : Short = 190
  val T_PROGMV : Short = 191
  val T_PATTERN : Short = 192
  val T_RESTRICTION : Short = 193
  val T_TARGET : Short = 194
  val T_NONDETERMINISTIC : Short = 195
  val T_EXPORT : Short = 196
  val T_IMPORT : Short = 197
  val T_RULE : Short = 198
  val T_EQUALITY : Short = 199
  /**
   * T_THEN = 200 and T_ELSE = 201 are adjacent, while T_IF is 115 and T_ITE is 116.
   */
  val T_THEN : Short = 200
  val T_ELSE : Short = 201
  val T_SIGNATURE : Short = 202
  val T_MORPHISM : Short = 203
  val T_MODULE : Short = 204
  val T_NONFUNCTIONAL : Short = 205
  val T_RECOVERY : Short = 206
  val T_INITIALIZATION : Short = 207
  val T_FORBIDDEN : Short = 208
  val T_TIMES : Short = 209
  val T_CONSTANTS : Short = 210
  val T_FUNCTIONS : Short = 211
  val T_PREDICATES : Short = 212
  val T_PROCEDURES : Short = 213
  val T_WEAKENING : Short = 214
  val T_KLAMMER_ZU : Short = 215
  val T_ITLOR : Short = 216
  val T_DDOPPELPUNKT : Short = 217
  val T_SPECIFICATION : Short = 218
  val T_RENAME : Short = 219
  val T_PARAMETER : Short = 220
  val T_ACTUALIZE : Short = 221
  val T_ASSIGN : Short = 222
  val T_INSTANTIATE : Short = 223
  val T_ENRICH : Short = 224
  val T_LABEL : Short = 225
  val T_ECKIG_ZU : Short = 226
  val T_DSTRICH : Short = 227
  val T_NFIPAR : Short = 228
  val T_IPARL : Short = 229
  val T_NFIPARL : Short = 230
  val T_IPARR : Short = 231
  val T_NFIPARR : Short = 232
  val T_IPARLB : Short = 233
  val T_NFIPARLB : Short = 234
  val T_IPARRB : Short = 235
  val T_NFIPARRB : Short = 236
  /**
   * T_RPAR = 237, T_SPAR = 238 and T_APAR = 239 close the PAR run that began at 228.
   */
  val T_RPAR : Short = 237
  val T_SPAR : Short = 238
  val T_APAR : Short = 239
  val T_DECLARATIONS : Short = 240
  val T_THEOREMS : Short = 241
  val T_AXIOMS : Short = 242
  val T_USEDFOR : Short = 243
  val T_DIA_ZU : Short = 244
  val T_ASSIGN_RANDOM : Short = 245
  val T_CHOOSE_ASSIGN : Short = 246
  val T_PARLABEL : Short = 247
  val T_SDIA_ZU : Short = 248
  val T_VLMV : Short = 249
  val T_OPMV : Short = 250
  val T_DEFAULT : Short = 251
  val T_STATE_VARIABLES : Short = 252
  val T_SEQUENT : Short = 253
  val T_ASSERTIONS : Short = 254
  val T_ESLMV : Short = 255
  val T_ABSTRACTION_RELATION : Short = 256
  val T_BY_MAPPING : Short = 257
  val T_DPRIME : Short = 258
  /**
   * T_PRIO_N_RIGHT = 259 comes before T_PRIO_N_LEFT = 260. T_PRIO_0 is declared much later, at
   * 332.
   */
  val T_PRIO_N_RIGHT : Short = 259
  val T_PRIO_N_LEFT : Short = 260
  val T_BY_MORPHISM : Short = 261
  val T_THREAD_ID : Short = 262
  val T_UNDERSCORE : Short = 263
  val T_DATAASM_OPTIONS : Short = 264
  val T_ATOMIC_GUARDS : Short = 265
  val T_FROM_SPECIFICATION : Short = 266
  val T_DATA_ASM_SPECIFICATION : Short = 267
  val T_END_RENAME : Short = 268
  val T_END_ANNOTATION : Short = 269
  val T_PRECONDITION : Short = 270
  val T_FLMV : Short = 271
  val T_INITIAL_STATE : Short = 272
  val T_EXTENDS : Short = 273
  val T_LOCAL_ABSTRACTION_RELATION : Short = 274
  val T_AUXILIARY : Short = 275
  val T_INVARIANTS : Short = 276
  val T_CASE : Short = 277
  val T_RELY_CONDITION : Short = 278
  /**
   * Opening and END_ identifiers are not paired by offset. For example, T_ASM_SPECIFICATION = 279
   * and T_END_ASM_SPECIFICATION = 320 are 41 apart, while T_AUTOMATON_SPECIFICATION = 281 and its
   * END_ form = 282 are adjacent.
   */
  val T_ASM_SPECIFICATION : Short = 279
  val T_WFBOUND : Short = 280
  val T_AUTOMATON_SPECIFICATION : Short = 281
  val T_END_AUTOMATON_SPECIFICATION : Short = 282
  val T_AUTOMATON_REFINEMENT : Short = 283
  val T_GENERIC_SPECIFICATION : Short = 284
  val T_END_GENERIC : Short = 285
  val T_CLASS_SPECIFICATION : Short = 286
  val T_WITH_INVARIANTS : Short = 287
  val T_END_ENRICH : Short = 288
  val T_MATCH : Short = 289
  val T_INVARIANT : Short = 290
  val T_REDUCE_VARIANT : Short = 291
  val T_DATA_TYPES : Short = 292
  val T_END_SPECIFICATION : Short = 293
  val T_RULE_SPECIFICATION : Short = 294
  val T_END_RULE_SPEC : Short = 295
  val T_DATA_SPECIFICATION : Short = 296
  val T_GENERIC_DATA_SPECIFICATION : Short = 297
  val T_AUTOMATON_PROOFS : Short = 298
  val T_GHOST_STATE_VARIABLES : Short = 299
  val T_LOCAL_STATE_VARIABLES : Short = 300
  val T_REDUCED_DATA_ASM : Short = 301
  val T_STRENGTHEN_PRECONDITION : Short = 302
  val T_STRENGTHEN_POSTCONDITION : Short = 303
  val T_STRENGTHEN_GUARANTEE : Short = 304
  val T_DEADLOCK_FREEDOM : Short = 305
  val T_ASM_REFINEMENT : Short = 306
  val T_ASM_REDUCTION : Short = 307
  val T_RECKIGOUTINFCT : Short = 308
  val T_VDLMV : Short = 309
  val T_PARTIAL_PREDICATES : Short = 310
  /**
   * T_ERROR takes 311, in the middle of the range rather than at either end. Code that treats the
   * highest or lowest value as special cannot rely on it.
   */
  val T_ERROR : Short = 311
  val T_RULES : Short = 312
  val T_ORDER_PREDICATES : Short = 313
  val T_SIZE_FUNCTIONS : Short = 314
  val T_SEQUENTIAL : Short = 315
  val T_CONCURRENT : Short = 316
  val T_FINAL_CONCURRENT : Short = 317
  /**
   * T_LEFT_N = 318 and T_RIGHT_N = 319 are adjacent, with LEFT first. Most LEFT_N/RIGHT_N pairs
   * near the end keep that order.
   */
  val T_LEFT_N : Short = 318
  val T_RIGHT_N : Short = 319
  val T_END_ASM_SPECIFICATION : Short = 320
  val T_STRUCTBOUND : Short = 321
  val T_LEFT_MOVER : Short = 322
  val T_RIGHT_MOVER : Short = 323
  val T_BOTH_MOVER : Short = 324
  val T_END_ACTUALIZE : Short = 325
  val T_END_DATA_ASM_SPECIFICATION : Short = 326
  val T_END_CLASS_SPECIFICATION : Short = 327
  val T_CRASH_PREDICATE : Short = 328
  val T_WITH_CRASH_NEUTRALITY : Short = 329
  val T_RUNS_WHEN : Short = 330
  val T_IFNONE : Short = 331
  val T_PRIO_0 : Short = 332
  val T_GENERATED_BY : Short = 333
  val T_FREELY_GENERATED_BY : Short = 334
  /**
   * Identifiers starting with T_DATAASM_ are spread over 264, 335..337, 363..369, 371 and 375, so
   * they cannot be picked out by one range.
   */
  val T_DATAASM_OPTION_GHOST_STATE_MOVERS : Short = 335
  val T_DATAASM_REDUCTION_OPTION_LABEL_DECLARATIONS : Short = 336
  val T_DATAASM_REDUCTION_OPTION_KEEP_LABELS : Short = 337
  val T_INTERFACE : Short = 338
  val T_GLOBAL : Short = 339
  val T_END_SIGNATURE : Short = 340
  val T_POSTCONDITION : Short = 341
  val T_END_MORPHISM : Short = 342
  val T_SUBMACHINE : Short = 343
  val T_INPUT_VARIABLES : Short = 344
  val T_END_DATA_SPECIFICATION : Short = 345
  val T_END_GENERIC_DATA_SPECIFICATION : Short = 346
  val T_END_AUTOMATON_PROOFS : Short = 347
  val T_END_REDUCED_DATA_ASM : Short = 348
  val T_IDLE_PREDICATE : Short = 349
  val T_LOCK_FREEDOM : Short = 350
  val T_INVARIANT_EXPRESSIONS : Short = 351
  val T_OWNED_BY : Short = 352
  val T_END_ASM_REFINEMENT : Short = 353
  val T_END_ASM_REDUCTION : Short = 354
  val T_PARSER_ABBREVIATIONS : Short = 355
  val T_SCALADEFSTRING : Short = 356
  val T_THROWS : Short = 357
  /**
   * T_AND_SKIP = 358, T_AND_CALL = 359 and T_AND_USE_CONTRACT = 360 have forms without AND_ much
   * later: T_CALL = 416, T_SKIP_CALL = 417, T_USE_CONTRACT = 418.
   */
  val T_AND_SKIP : Short = 358
  val T_AND_CALL : Short = 359
  val T_AND_USE_CONTRACT : Short = 360
  val T_PARTIAL_FUNCTIONS : Short = 361
  val T_RULE_OPS : Short = 362
  val T_DATAASM_OPTION_COMPLETE_STATE : Short = 363
  val T_DATAASM_OPTION_GUARANTEED_TERMINATION : Short = 364
  val T_DATAASM_OPTION_GHOST_FREE_DECLS : Short = 365
  val T_DATAASM_OPTION_RELYGUARINV : Short = 366
  val T_DATAASM_OPTION_STRONG_INVARIANTS : Short = 367
  val T_DATAASM_OPTION_SIMPLEGUARANTEE : Short = 368
  val T_DATAASM_OPTION_ATOMIC_DECLS : Short = 369
  val T_ESTABLISHED_CUT : Short = 370
  val T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS : Short = 371
  val T_OWNERSHIP_FIELDS : Short = 372
  val T_OWNERSHIP_HIERARCHY : Short = 373
  val T_ASM_OWNERSHIP_HIERARCHY : Short = 374
  val T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS : Short = 375
  val T_END_MODULE : Short = 376
  val T_AND_DISCARD : Short = 377
  val T_FINAL_STATE : Short = 378
  val T_ASM_RULE : Short = 379
  val T_CONTRACT : Short = 380
  val T_ACTION_MAPPING : Short = 381
  val T_END_AUTOMATON_REFINEMENT : Short = 382
  val T_CATCH : Short = 383
  val T_CASE_CONTRACT : Short = 384
  val T_END_INSTANTIATE : Short = 385
  val T_EXTERNAL_LABELS : Short = 386
  val T_WITHOUT_INVARIANTS : Short = 387
  val T_INTERNAL : Short = 388
  val T_FLEXIBLE : Short = 389
  val T_WITH_LABELS_FOR : Short = 390
  val T_SYNC_PREDICATE : Short = 391
  val T_INTRODUCING_SYNC_PREDICATE : Short = 392
  val T_WITH_FIXED : Short = 393
  val T_SPECIAL_ACTIONS : Short = 394
  val T_GUARANTEE : Short = 395
  val T_INTERNAL_EQUIVALENCE : Short = 396
  val T_CRASH_RESTRICTION : Short = 397
  /**
   * The five APPLYRULE constants are consecutive, 398..402. T_APPLYRULE_ALWAYS = 402 is the last
   * code in the unbroken run that started at 0.
   */
  val T_APPLYRULE_1 : Short = 398
  val T_APPLYRULE_11 : Short = 399
  val T_APPLYRULE_ONCE : Short = 400
  val T_APPLYRULE_UNIQUE : Short = 401
  val T_APPLYRULE_ALWAYS : Short = 402
  /**
   * Numbering jumps here. No constant in the object takes 403 through 411, and T_PATTERNS resumes
   * at 412. From here on each declaration is again one above the previous one.
   */
  val T_PATTERNS : Short = 412
  val T_EHLMV : Short = 413
  val T_GLEICH_RANDOM : Short = 414
  val T_ESTABLISH : Short = 415
  /**
   * T_CALL = 416 is numerically unrelated to T_CALL_LEFT_N = 442 and T_CALL_RIGHT_N = 443.
   */
  val T_CALL : Short = 416

  val T_SKIP_CALL : Short = 417

  val T_USE_CONTRACT : Short = 418

  val T_CONTRACTS : Short = 419

  val T_INLINE_CALLS : Short = 420

  /**
   * The three CRASH constants from here are consecutive: INTRODUCIBLE = 421, RETRACTABLE = 422,
   * NEUTRAL = 423. T_CRASH_PREDICATE = 328 and T_CRASH_RESTRICTION = 397 lie outside this run.
   */
  val T_CRASH_INTRODUCIBLE : Short = 421

  val T_CRASH_RETRACTABLE : Short = 422

  val T_CRASH_NEUTRAL : Short = 423

  val T_APPLY_LEMMA : Short = 424

  val T_APPLY_ELIM_LEMMA : Short = 425

  val T_STRUCTURAL_INDUCTION : Short = 426

  val T_CONSTRUCTOR_CUT : Short = 427

  val T_DECOMPOSE : Short = 428

  val T_EXECUTE_CALL : Short = 429

  val T_CONTRACT_CALL_LEFT : Short = 430

  /**
   * From here the LEFT_N/RIGHT_N pairs put LEFT on the even code and RIGHT on the odd one: CHOOSE
   * 431/432 is the exception with LEFT odd, then IF 438/439, ASSIGN 440/441, CALL 442/443 and so
   * on to PROC_OMEGA 450/451.
   */
  val T_CHOOSE_LEFT_N : Short = 431

  val T_CHOOSE_RIGHT_N : Short = 432

  val T_CUT_FORMULA : Short = 433

  /**
   * T_ALL_LEFT_N = 434 and T_EXISTS_RIGHT_N = 435 are adjacent but share no stem, unlike the other
   * LEFT/RIGHT pairs.
   */
  val T_ALL_LEFT_N : Short = 434

  val T_EXISTS_RIGHT_N : Short = 435

  val T_APPLY_NEG_REWRITELEMMA : Short = 436

  val T_APPLY_POS_REWRITELEMMA : Short = 437

  val T_IF_LEFT_N : Short = 438

  val T_IF_RIGHT_N : Short = 439

  val T_ASSIGN_LEFT_N : Short = 440

  val T_ASSIGN_RIGHT_N : Short = 441

  val T_CALL_LEFT_N : Short = 442

  val T_CALL_RIGHT_N : Short = 443

  val T_SPLIT_LEFT_N : Short = 444

  val T_SPLIT_RIGHT_N : Short = 445

  val T_LOOPUNWIND_LEFT_N : Short = 446

  val T_LOOPUNWIND_RIGHT_N : Short = 447

  val T_LOOPEXIT_LEFT_N : Short = 448

  val T_LOOPEXIT_RIGHT_N : Short = 449

  val T_PROC_OMEGA_LEFT_N : Short = 450

  val T_PROC_OMEGA_RIGHT_N : Short = 451

  /**
   * The EXPAND pair reverses the usual order: T_EXPAND_RIGHT_N = 452 comes before T_EXPAND_LEFT_N
   * = 453. Deriving a RIGHT code by adding one to its LEFT code gives the wrong answer here.
   */
  val T_EXPAND_RIGHT_N : Short = 452

  val T_EXPAND_LEFT_N : Short = 453

  val T_CASE_DISTINCTION : Short = 454

  val T_APPLY_INDUCTION : Short = 455

  /**
   * T_SUBST_EQUATION_N = 456 is the highest code declared. A new constant placed after it would
   * naturally take 457, and any Short literal up to 32767 compiles, while a larger literal is
   * rejected as a type mismatch.
   */
  val T_SUBST_EQUATION_N : Short = 456

  /**
   * NAMES holds each identifier as a string, in the same sequence as the declarations above, from
   * "EOF" through "T_SUBST_EQUATION_N". Adding, removing or reordering a constant needs the same
   * change at the corresponding place in this list to keep the two in step. Scala infers the type
   * as Array[String].
   */
  val NAMES = Array(
    "EOF",
    "T_INFIXFCTL15",
    "T_INFIXFCTR15",
    "T_INFIXFCTL14",
    "T_INFIXFCTR14",
    "T_INFIXFCTL13",
    "T_INFIXFCTR13",
    "T_INFIXFCTL12",
    "T_INFIXFCTR12",
    "T_PUNKT",
    "T_INFIXFCTL11",
    "T_INFIXFCTR11",
    "T_INFIXFCTL10",
    "T_INFIXFCTR10",
    "T_INFIXFCTL9",
    "T_INFIXFCTR9",
    "T_INFIXFCTL8",
    "T_INFIXFCTR8",
    "T_INFIXFCTL7",
    "T_INFIXFCTR7",
    "T_INFIXFCTL6",
    "T_INFIXFCTR6",
    "T_INFIXFCTL5",
    "T_INFIXFCTR5",
    "T_INFIXFCTL4",
    "T_INFIXFCTR4",
    "T_INFIXFCTL3",
    "T_INFIXFCTR3",
    "T_INFIXFCTL2",
    "T_INFIXFCTR2",
    "T_INFIXFCTL1",
    "T_INFIXFCTR1",
    "T_TUPLEUPD",
    "T_KREUZR12",
    "T_KREUZR9",
    "T_KLAMMER_AUF",
    "T_IMPL",
    "T_STRICH",
    "T_LESS",
    "T_ECKIG_AUF",
    "T_LGESCHW",
    "T_DIA_AUF",
    "T_SDIA_AUF",
    "T_LCEIL",
    "T_LFLOOR",
    "T_LSEM",
    "T_LQUINE",
    "T_OR",
    "T_POSTFIXFCT",
    "T_XOV_POSTFIXFCT",
    "T_METHODFCT",
    "T_XOV_METHODFCT",
    "T_SORT_POSTFIXFCT",
    "T_SORT_XOV_METHODFCT",
    "T_SORT_METHODFCT",
    "T_XOV",
    "T_FCT_POSTFIXFCT",
    "T_FCT_METHODFCT",
    "T_XOV_SYM",
    "T_SORT_XOV",
    "T_SORT",
    "T_SORT_FCT_METHODFCT",
    "T_NON_XOV_SYM",
    "T_PLUS",
    "T_STERN",
    "T_FCT",
    "T_PRAEFIXFCT",
    "T_PRAEFIXPRD",
    "T_GLEICH",
    "T_TERMMV_SYM",
    "T_SORT_FCT_POSTFIXFCT",
    "T_TUPLESEL",
    "T_PRIMEDXOV",
    "T_PRIMED_XOV_SYM",
    "T_QPOSTFIXFCT",
    "T_LAMBDA",
    "T_ALL",
    "T_EX",
    "T_XMV",
    "T_NUMNAT",
    "T_NUMSTRING",
    "T_NUMCHAR",
    "T_NUMINT",
    "T_TLPREFIX",
    "T_BLOCKED",
    "T_OLDXOV",
    "T_OLDXOV_SYM",
    "T_EXPRMV",
    "T_TERMMV",
    "T_RETURNPROC",
    "T_LASTEXC",
    "T_LASTSTEP",
    "T_PROC_SYM",
    "T_SORT_XOV_POSTFIXFCT",
    "T_PROC",
    "T_STRICHPUNKT",
    "T_POR",
    "T_STAR",
    "T_UNLESS",
    "T_UNTIL",
    "T_ALWAYS",
    "T_EVENTUALLY",
    "T_SNX",
    "T_WNX",
    "T_PALL",
    "T_PEX",
    "T_AWAIT",
    "T_DOPPELPUNKT",
    "T_NOTGLEICH",
    "T_SUSTAINS",
    "T_KOMMA",
    "T_WITH",
    "T_ASSERT",
    "T_PL_AUF",
    "T_ATOMIC",
    "T_IF",
    "T_ITE",
    "T_ITLIF",
    "T_WHILE",
    "T_LOOP",
    "T_LET",
    "T_ITLLET",
    "T_ABORT",
    "T_PBLOCKED",
    "T_SKIP",
    "T_KREUZ",
    "T_RGESCHWOUT",
    "T_RGESCHWOUTPRE",
    "T_RGESCHWOUTPOST",
    "T_RGESCHWOUTIN",
    "T_RGESCHW",
    "T_COMMENT",
    "T_RCEILOUTPOSTFCT",
    "T_RFLOOROUTPOSTFCT",
    "T_RSEMOUTPOSTFCT",
    "T_RQUINEOUTPOSTFCT",
    "T_RECKIGOUTPOSTFCT",
    "T_RDIAOUTPOSTFCT",
    "T_RSDIAOUTPOSTFCT",
    "T_RCEILOUTFCT",
    "T_RCEILOUTPREFCT",
    "T_RFLOOROUTFCT",
    "T_RFLOOROUTPREFCT",
    "T_RSEMOUTFCT",
    "T_RSEMOUTPREFCT",
    "T_RQUINEOUTFCT",
    "T_RQUINEOUTPREFCT",
    "T_RGESCHWOUTFCT",
    "T_RGESCHWOUTPREFCT",
    "T_RGESCHWOUTPOSTFCT",
    "T_RCEILOUTINFCT",
    "T_RFLOOROUTINFCT",
    "T_RSEMOUTINFCT",
    "T_RQUINEOUTINFCT",
    "T_RGESCHWOUTINFCT",
    "T_RCEILSYM",
    "T_RFLOORSYM",
    "T_RSEMSYM",
    "T_RQUINESYM",
    "T_RGESCHWSYM",
    "T_RECKIGSYM",
    "T_RDIASYM",
    "T_RSDIASYM",
    "T_IN",
    "T_RECKIGOUTFCT",
    "T_RECKIGOUTPREFCT",
    "T_RDIAOUTFCT",
    "T_RDIAOUTPREFCT",
    "T_RSDIAOUTFCT",
    "T_RSDIAOUTPREFCT",
    "T_USING",
    "T_RDIAOUTINFCT",
    "T_RSDIAOUTINFCT",
    "T_SORTS",
    "T_RETURNASG",
    "T_CHOOSE",
    "T_LEMMAS",
    "T_VARIABLES",
    "T_BEGIN_ANNOTATION",
    "T_WHEN",
    "T_DO",
    "T_INDUCTION",
    "T_PARASGMV",
    "T_TRY",
    "T_ITLCHOOSE",
    "T_ITLWHILE",
    "T_FORALL_SPAR",
    "T_FORALL_PAR",
    "T_FORALL_PAR_NF",
    "T_RETURN",
    "T_THROW",
    "T_PROGMV",
    "T_PATTERN",
    "T_RESTRICTION",
    "T_TARGET",
    "T_NONDETERMINISTIC",
    "T_EXPORT",
    "T_IMPORT",
    "T_RULE",
    "T_EQUALITY",
    "T_THEN",
    "T_ELSE",
    "T_SIGNATURE",
    "T_MORPHISM",
    "T_MODULE",
    "T_NONFUNCTIONAL",
    "T_RECOVERY",
    "T_INITIALIZATION",
    "T_FORBIDDEN",
    "T_TIMES",
    "T_CONSTANTS",
    "T_FUNCTIONS",
    "T_PREDICATES",
    "T_PROCEDURES",
    "T_WEAKENING",
    "T_KLAMMER_ZU",
    "T_ITLOR",
    "T_DDOPPELPUNKT",
    "T_SPECIFICATION",
    "T_RENAME",
    "T_PARAMETER",
    "T_ACTUALIZE",
    "T_ASSIGN",
    "T_INSTANTIATE",
    "T_ENRICH",
    "T_LABEL",
    "T_ECKIG_ZU",
    "T_DSTRICH",
    "T_NFIPAR",
    "T_IPARL",
    "T_NFIPARL",
    "T_IPARR",
    "T_NFIPARR",
    "T_IPARLB",
    "T_NFIPARLB",
    "T_IPARRB",
    "T_NFIPARRB",
    "T_RPAR",
    "T_SPAR",
    "T_APAR",
    "T_DECLARATIONS",
    "T_THEOREMS",
    "T_AXIOMS",
    "T_USEDFOR",
    "T_DIA_ZU",
    "T_ASSIGN_RANDOM",
    "T_CHOOSE_ASSIGN",
    "T_PARLABEL",
    "T_SDIA_ZU",
    "T_VLMV",
    "T_OPMV",
    "T_DEFAULT",
    "T_STATE_VARIABLES",
    "T_SEQUENT",
    "T_ASSERTIONS",
    "T_ESLMV",
    "T_ABSTRACTION_RELATION",
    "T_BY_MAPPING",
    "T_DPRIME",
    "T_PRIO_N_RIGHT",
    "T_PRIO_N_LEFT",
    "T_BY_MORPHISM",
    "T_THREAD_ID",
    "T_UNDERSCORE",
    "T_DATAASM_OPTIONS",
    "T_ATOMIC_GUARDS",
    "T_FROM_SPECIFICATION",
    "T_DATA_ASM_SPECIFICATION",
    "T_END_RENAME",
    "T_END_ANNOTATION",
    "T_PRECONDITION",
    "T_FLMV",
    "T_INITIAL_STATE",
    "T_EXTENDS",
    "T_LOCAL_ABSTRACTION_RELATION",
    "T_AUXILIARY",
    "T_INVARIANTS",
    "T_CASE",
    "T_RELY_CONDITION",
    "T_ASM_SPECIFICATION",
    "T_WFBOUND",
    "T_AUTOMATON_SPECIFICATION",
    "T_END_AUTOMATON_SPECIFICATION",
    "T_AUTOMATON_REFINEMENT",
    "T_GENERIC_SPECIFICATION",
    "T_END_GENERIC",
    "T_CLASS_SPECIFICATION",
    "T_WITH_INVARIANTS",
    "T_END_ENRICH",
    "T_MATCH",
    "T_INVARIANT",
    "T_REDUCE_VARIANT",
    "T_DATA_TYPES",
    "T_END_SPECIFICATION",
    "T_RULE_SPECIFICATION",
    "T_END_RULE_SPEC",
    "T_DATA_SPECIFICATION",
    "T_GENERIC_DATA_SPECIFICATION",
    "T_AUTOMATON_PROOFS",
    "T_GHOST_STATE_VARIABLES",
    "T_LOCAL_STATE_VARIABLES",
    "T_REDUCED_DATA_ASM",
    "T_STRENGTHEN_PRECONDITION",
    "T_STRENGTHEN_POSTCONDITION",
    "T_STRENGTHEN_GUARANTEE",
    "T_DEADLOCK_FREEDOM",
    "T_ASM_REFINEMENT",
    "T_ASM_REDUCTION",
    "T_RECKIGOUTINFCT",
    "T_VDLMV",
    "T_PARTIAL_PREDICATES",
    "T_ERROR",
    "T_RULES",
    "T_ORDER_PREDICATES",
    "T_SIZE_FUNCTIONS",
    "T_SEQUENTIAL",
    "T_CONCURRENT",
    "T_FINAL_CONCURRENT",
    "T_LEFT_N",
    "T_RIGHT_N",
    "T_END_ASM_SPECIFICATION",
    "T_STRUCTBOUND",
    "T_LEFT_MOVER",
    "T_RIGHT_MOVER",
    "T_BOTH_MOVER",
    "T_END_ACTUALIZE",
    "T_END_DATA_ASM_SPECIFICATION",
    "T_END_CLASS_SPECIFICATION",
    "T_CRASH_PREDICATE",
    "T_WITH_CRASH_NEUTRALITY",
    "T_RUNS_WHEN",
    "T_IFNONE",
    "T_PRIO_0",
    "T_GENERATED_BY",
    "T_FREELY_GENERATED_BY",
    "T_DATAASM_OPTION_GHOST_STATE_MOVERS",
    "T_DATAASM_REDUCTION_OPTION_LABEL_DECLARATIONS",
    "T_DATAASM_REDUCTION_OPTION_KEEP_LABELS",
    "T_INTERFACE",
    "T_GLOBAL",
    "T_END_SIGNATURE",
    "T_POSTCONDITION",
    "T_END_MORPHISM",
    "T_SUBMACHINE",
    "T_INPUT_VARIABLES",
    "T_END_DATA_SPECIFICATION",
    "T_END_GENERIC_DATA_SPECIFICATION",
    "T_END_AUTOMATON_PROOFS",
    "T_END_REDUCED_DATA_ASM",
    "T_IDLE_PREDICATE",
    "T_LOCK_FREEDOM",
    "T_INVARIANT_EXPRESSIONS",
    "T_OWNED_BY",
    "T_END_ASM_REFINEMENT",
    "T_END_ASM_REDUCTION",
    "T_PARSER_ABBREVIATIONS",
    "T_SCALADEFSTRING",
    "T_THROWS",
    "T_AND_SKIP",
    "T_AND_CALL",
    "T_AND_USE_CONTRACT",
    "T_PARTIAL_FUNCTIONS",
    "T_RULE_OPS",
    "T_DATAASM_OPTION_COMPLETE_STATE",
    "T_DATAASM_OPTION_GUARANTEED_TERMINATION",
    "T_DATAASM_OPTION_GHOST_FREE_DECLS",
    "T_DATAASM_OPTION_RELYGUARINV",
    "T_DATAASM_OPTION_STRONG_INVARIANTS",
    "T_DATAASM_OPTION_SIMPLEGUARANTEE",
    "T_DATAASM_OPTION_ATOMIC_DECLS",
    "T_ESTABLISHED_CUT",
    "T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS",
    "T_OWNERSHIP_FIELDS",
    "T_OWNERSHIP_HIERARCHY",
    "T_ASM_OWNERSHIP_HIERARCHY",
    "T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS",
    "T_END_MODULE",
    "T_AND_DISCARD",
    "T_FINAL_STATE",
    "T_ASM_RULE",
    "T_CONTRACT",
    "T_ACTION_MAPPING",
    "T_END_AUTOMATON_REFINEMENT",
    "T_CATCH",
    "T_CASE_CONTRACT",
    "T_END_INSTANTIATE",
    "T_EXTERNAL_LABELS",
    "T_WITHOUT_INVARIANTS",
    "T_INTERNAL",
    "T_FLEXIBLE",
    "T_WITH_LABELS_FOR",
    "T_SYNC_PREDICATE",
    "T_INTRODUCING_SYNC_PREDICATE",
    "T_WITH_FIXED",
    "T_SPECIAL_ACTIONS",
    "T_GUARANTEE",
    "T_INTERNAL_EQUIVALENCE",
    "T_CRASH_RESTRICTION",
    "T_APPLYRULE_1",
    "T_APPLYRULE_11",
    "T_APPLYRULE_ONCE",
    "T_APPLYRULE_UNIQUE",
    "T_APPLYRULE_ALWAYS",
    "T_PATTERNS",
    "T_EHLMV",
    "T_GLEICH_RANDOM",
    "T_ESTABLISH",
    "T_CALL",
    "T_SKIP_CALL",
    "T_USE_CONTRACT",
    "T_CONTRACTS",
    "T_INLINE_CALLS",
    "T_CRASH_INTRODUCIBLE",
    "T_CRASH_RETRACTABLE",
    "T_CRASH_NEUTRAL",
    "T_APPLY_LEMMA",
    "T_APPLY_ELIM_LEMMA",
    "T_STRUCTURAL_INDUCTION",
    "T_CONSTRUCTOR_CUT",
    "T_DECOMPOSE",
    "T_EXECUTE_CALL",
    "T_CONTRACT_CALL_LEFT",
    "T_CHOOSE_LEFT_N",
    "T_CHOOSE_RIGHT_N",
    "T_CUT_FORMULA",
    "T_ALL_LEFT_N",
    "T_EXISTS_RIGHT_N",
    "T_APPLY_NEG_REWRITELEMMA",
    "T_APPLY_POS_REWRITELEMMA",
    "T_IF_LEFT_N",
    "T_IF_RIGHT_N",
    "T_ASSIGN_LEFT_N",
    "T_ASSIGN_RIGHT_N",
    "T_CALL_LEFT_N",
    "T_CALL_RIGHT_N",
    "T_SPLIT_LEFT_N",
    "T_SPLIT_RIGHT_N",
    "T_LOOPUNWIND_LEFT_N",
    "T_LOOPUNWIND_RIGHT_N",
    "T_LOOPEXIT_LEFT_N",
    "T_LOOPEXIT_RIGHT_N",
    "T_PROC_OMEGA_LEFT_N",
    "T_PROC_OMEGA_RIGHT_N",
    "T_EXPAND_RIGHT_N",
    "T_EXPAND_LEFT_N",
    "T_CASE_DISTINCTION",
    "T_APPLY_INDUCTION",
    "T_SUBST_EQUATION_N")

}
