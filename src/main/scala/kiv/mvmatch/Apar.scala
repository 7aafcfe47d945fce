package kiv.mvmatch

/**
 * Patterns of asynchronous parallel composition: the pattern-side type that corresponds to the
 * program class kiv.prog.Apar (PatApar is the pattern class). It is a type only, so a pattern
 * Apar(...) still refers to the program class where both packages are imported.
 */
trait Apar extends PatProg
